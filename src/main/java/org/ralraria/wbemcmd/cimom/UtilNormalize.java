package org.ralraria.wbemcmd.cimom;

import java.util.Locale;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbem.cim.CIMValue;

/**
 * Turns class names, qualifier names and instance paths into the keys the stores use. A class
 * or qualifier key is also a file name, so it is lower case (CIM names ignore case) and holds
 * only [a-z0-9_]; any other character becomes '_' and four hex digits. Applying it again gives
 * the same key.
 */
abstract class UtilNormalize {

    /**
     * Key and file name of a class.
     */
    static String normalizeClassPath(String className) {
        return normalizeName(className);
    }

    /**
     * Key and file name of a qualifier type.
     */
    static String normalizeQualPath(String qualifierName) {
        return normalizeName(qualifierName);
    }

    /**
     * Key of the qualifier type a path names by its object name.
     */
    static String normalizeQualPath(CIMObjectPath path) {
        return normalizeName(path.getObjectName());
    }

    /**
     * Identity of an instance: its class key, then the keys sorted by name, with values as text.
     * Host and namespace do not count, nor the order of the keys; a number and its text are the
     * same value.
     */
    static String normalizePath(CIMObjectPath path) {
        // The class part is the same key normalizeClassPath gives, so an instance key starts with
        // its class key.
        StringBuffer sb = new StringBuffer(normalizeClassPath(path.getObjectName()));
        Vector keys = path.getKeys();
        // A path with no keys is identified by its class alone.
        if (keys == null || keys.isEmpty()) {
            return sb.toString();
        }
        String[] pairs = new String[keys.size()];
        for (int i = 0; i < keys.size(); i++) {
            CIMProperty key = (CIMProperty)keys.elementAt(i);
            pairs[i] = normalizeName(key.getName()) + "=" + normalizeValue(key.getValue());
        }
        // Sorting happens after the pairs are built, so key order in the path does not matter.
        // Example: CIM_X with Name="a", Id=7 gives cim_x.id="7",name="a".
        java.util.Arrays.sort(pairs);
        for (int i = 0; i < pairs.length; i++) {
            sb.append(i == 0 ? "." : ",").append(pairs[i]);
        }
        return sb.toString();
    }

    private static String normalizeValue(CIMValue cv) {
        Object o = (cv == null) ? null : cv.getValue();
        if (o == null) {
            // A missing value is written without quotes, so it differs from the text "null", which
            // is written as "\"null\"".
            return "null";
        }
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled. A reference is normalized recursively and braced.
        String s = (o instanceof CIMObjectPath) ? "{" + normalizePath((CIMObjectPath)o) + "}" : o.toString();
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String normalizeName(String name) {
        if (name == null) {
            // A null name gives an empty key.
            return "";
        }
        // A fixed locale keeps the key the same whatever the default locale is; a Turkish locale,
        // for example, would lower 'I' to a dotless i.
        String s = name.toLowerCase(Locale.ENGLISH);
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_') {
                sb.append(c);
            } else {
                // A char is at most 0xffff, so the padding always gives four digits. Example: '.'
                // (0x2e) gives "_002e", so "CIM.Foo" becomes "cim_002efoo". '_' and hex digits are
                // kept, so normalizing again changes nothing.
                String hex = Integer.toHexString(c);
                sb.append('_').append("0000".substring(hex.length())).append(hex);
            }
        }
        return sb.toString();
    }
}
