package org.ralraria.wbem.cim;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.ralraria.wbemcmd.xml.XMLCIM;
import org.ralraria.wbemcmd.xml.XMLNode;

/**
 * The name of a CIM class or instance: an optional host and namespace, a class name and, for an
 * instance, its keys (a Vector of CIMProperty, each with a name and a CIMValue).
 * <p>
 * The text form (toString, read back by parse) is <code>Class.key="v",key2=5</code> with the
 * keys in the order of their lower-cased names, no host and no namespace. Strings, chars and
 * datetimes are quoted with '\' before '"' and '\'; numbers and booleans are bare; a reference key
 * is written <code>key=(reference)"Class.k=\"v\""</code>; a null value is NULL. parse also accepts
 * a <code>//host/namespace:</code> or <code>namespace:</code> prefix.
 * <p>
 * Two paths are equal when their class names match ignoring case, their namespaces match
 * ignoring case (compared only when both paths have one) and they have the same key names
 * (ignoring case) with the same values; the host is ignored. Values are compared by their text,
 * so the String "5" and the number 5 are the same key value.
 */
public class CIMObjectPath implements java.io.Serializable {

    private static final long serialVersionUID = 4593259690658425064L;

    private static final String REFERENCE_MARK = "(reference)";

    /** The class name; null or "" means no class. */
    private String objectName;
    /** The namespace without leading or trailing '/'; null means none. */
    private String nameSpace;
    /** The host as given to setHost, or null. */
    private String host;
    /** The keys: CIMProperty objects; never null. */
    private Vector keys = new Vector();

    public CIMObjectPath() {
    }

    public CIMObjectPath(String className) {
        objectName = className;
    }

    public CIMObjectPath(String className, String nameSpace) {
        objectName = className;
        setNameSpace(nameSpace);
    }

    /**
     * @param keys CIMProperty objects; null means no keys
     */
    public CIMObjectPath(String className, Vector keys) {
        objectName = className;
        setKeys(keys);
    }

    /**
     * Reads a CLASSPATH, INSTANCEPATH, LOCALCLASSPATH, LOCALINSTANCEPATH, OBJECTPATH,
     * INSTANCENAME or CLASSNAME element (only the node and its children, never its siblings).
     */
    public CIMObjectPath(XMLNode node) throws CIMException {
        int token = node.getToken();
        if (token == XMLNode.XML_ELEMENT_INSTANCENAME) {
            readInstanceName(node);
        } else if (token == XMLNode.XML_ELEMENT_CLASSNAME) {
            objectName = node.mustGetAttribute("NAME");
        } else if (token == XMLNode.XML_ELEMENT_CLASSPATH || token == XMLNode.XML_ELEMENT_INSTANCEPATH
                   || token == XMLNode.XML_ELEMENT_LOCALCLASSPATH
                   || token == XMLNode.XML_ELEMENT_LOCALINSTANCEPATH
                   || token == XMLNode.XML_ELEMENT_NAMESPACEPATH) {
            readChildren(node);
        } else {
            throw new CIMException("CIM_ERR_FAILED", "Not an object path element, token " + token);
        }
    }

    /** Reads the children of a path element; NAMESPACEPATH and OBJECTPATH share a token. */
    private void readChildren(XMLNode node) throws CIMException {
        for (XMLNode c = node.getChild(); c != null; c = c.getNext()) {
            int t = c.getToken();
            if (t == XMLNode.XML_ELEMENT_HOST) {
                String text = c.getUnescapeText();
                host = (text == null) ? null : text.trim();
            } else if (t == XMLNode.XML_ELEMENT_LOCALNAMESPACEPATH) {
                setNameSpace(readNameSpace(c));
            } else if (t == XMLNode.XML_ELEMENT_CLASSNAME) {
                objectName = c.mustGetAttribute("NAME");
            } else if (t == XMLNode.XML_ELEMENT_INSTANCENAME) {
                readInstanceName(c);
            } else if (t == XMLNode.XML_ELEMENT_NAMESPACEPATH || t == XMLNode.XML_ELEMENT_CLASSPATH
                       || t == XMLNode.XML_ELEMENT_INSTANCEPATH || t == XMLNode.XML_ELEMENT_LOCALCLASSPATH
                       || t == XMLNode.XML_ELEMENT_LOCALINSTANCEPATH) {
                readChildren(c);
            }
        }
    }

    /** The NAMESPACE names under a LOCALNAMESPACEPATH, joined with '/'. */
    private static String readNameSpace(XMLNode localNameSpacePath) {
        StringBuffer sb = new StringBuffer();
        for (XMLNode c = localNameSpacePath.getChild(); c != null; c = c.getNext()) {
            if (c.getToken() == XMLNode.XML_ELEMENT_NAMESPACE) {
                String name = c.getAttribute("NAME");
                if (name != null && name.length() > 0) {
                    if (sb.length() > 0)
                        sb.append('/');
                    sb.append(name);
                }
            }
        }
        return sb.toString();
    }

    /** Reads INSTANCENAME: the CLASSNAME attribute and the KEYBINDING (or one bare) values. */
    private void readInstanceName(XMLNode node) throws CIMException {
        objectName = node.getAttribute("CLASSNAME");
        keys = new Vector();
        for (XMLNode c = node.getChild(); c != null; c = c.getNext()) {
            int t = c.getToken();
            String name = null;
            XMLNode valueNode = c;
            if (t == XMLNode.XML_ELEMENT_KEYBINDING) {
                name = c.mustGetAttribute("NAME");
                valueNode = c.getChild();
                if (valueNode == null)
                    throw new CIMException("CIM_ERR_INVALID_PARAMETER", "KEYBINDING " + name + " has no value");
            } else if (t != XMLNode.XML_ELEMENT_KEYVALUE && t != XMLNode.XML_ELEMENT_VALUE_REFERENCE) {
                continue;
            }
            keys.addElement(makeKey(name, new CIMValue(valueNode)));
        }
    }

    private static CIMProperty makeKey(String name, CIMValue value) {
        CIMProperty p = new CIMProperty();
        p.setName(name);
        p.setType(value.getType());
        p.setValue(value);
        return p;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    /**
     * Leading and trailing '/' are dropped; null means no namespace.
     */
    public void setNameSpace(String nameSpace) {
        this.nameSpace = (nameSpace == null) ? null : CIMNameSpace.normalize(nameSpace);
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * A CIMNameSpace with this path's host and namespace ("" for those not set).
     */
    public CIMNameSpace getFullNameSpace() {
        return new CIMNameSpace(host, nameSpace);
    }

    /**
     * The live Vector of keys (CIMProperty); never null.
     */
    public Vector getKeys() {
        return keys;
    }

    /**
     * @param keys CIMProperty objects; null means no keys
     */
    public void setKeys(Vector keys) {
        this.keys = (keys == null) ? new Vector() : keys;
    }

    // ------------------------------------------------------------------ text form

    /**
     * Replaces the class name and keys with those of the text form (see the class comment);
     * a host or namespace prefix, when present, sets the host or namespace.
     *
     * @throws CIMException CIM_ERR_INVALID_PARAMETER for a malformed string
     */
    public void parse(String text) throws CIMException {
        if (text == null)
            throw new CIMException("CIM_ERR_INVALID_PARAMETER", "null object path");
        Parser p = new Parser(text);
        p.parsePath(this);
        p.skipBlanks();
        if (!p.atEnd())
            throw p.error("unexpected text");
    }

    /** A reader over the text form of a path. */
    private static class Parser {
        final String s;
        int pos;

        Parser(String s) {
            this.s = s;
        }

        boolean atEnd() {
            return pos >= s.length();
        }

        void skipBlanks() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
                pos++;
        }

        CIMException error(String what) {
            return new CIMException("CIM_ERR_INVALID_PARAMETER",
                "Bad object path (" + what + " at " + pos + "): " + s);
        }

        /** Reads [//host/][namespace:]Class[.key=value{,key=value}] up to the end of s. */
        void parsePath(CIMObjectPath path) throws CIMException {
            skipBlanks();
            String h = null, ns = null;
            if (s.startsWith("//", pos)) {
                int slash = s.indexOf('/', pos + 2);
                if (slash < 0)
                    throw error("host without namespace");
                h = s.substring(pos + 2, slash);
                pos = slash + 1;
            }
            int colon = s.indexOf(':', pos);
            if (colon >= 0 && colon < firstOf(".=\"", pos)) {
                ns = s.substring(pos, colon);
                pos = colon + 1;
            }
            skipBlanks();
            String cls = identifier(true);
            Vector newKeys = new Vector();
            skipBlanks();
            if (!atEnd() && s.charAt(pos) == '.') {
                pos++;
                while (true) {
                    skipBlanks();
                    String name = identifier(false);
                    skipBlanks();
                    if (atEnd() || s.charAt(pos) != '=')
                        throw error("'=' expected");
                    pos++;
                    skipBlanks();
                    newKeys.addElement(makeKey(name, value()));
                    skipBlanks();
                    if (atEnd() || s.charAt(pos) != ',')
                        break;
                    pos++;
                }
            }
            path.objectName = cls;
            path.keys = newKeys;
            if (h != null)
                path.host = h;
            if (ns != null)
                path.setNameSpace(ns);
        }

        private int firstOf(String chars, int from) {
            int min = s.length();
            for (int i = 0; i < chars.length(); i++) {
                int at = s.indexOf(chars.charAt(i), from);
                if (at >= 0 && at < min)
                    min = at;
            }
            return min;
        }

        private String identifier(boolean mayBeEmpty) throws CIMException {
            int start = pos;
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_'))
                pos++;
            if (pos == start && !mayBeEmpty)
                throw error("name expected");
            return s.substring(start, pos);
        }

        private String quoted() throws CIMException {
            if (atEnd() || s.charAt(pos) != '"')
                throw error("'\"' expected");
            StringBuffer sb = new StringBuffer();
            for (pos++; pos < s.length(); pos++) {
                char ch = s.charAt(pos);
                if (ch == '"') {
                    pos++;
                    return sb.toString();
                }
                if (ch == '\\' && pos + 1 < s.length())
                    ch = s.charAt(++pos);
                sb.append(ch);
            }
            throw error("unterminated string");
        }

        private CIMValue value() throws CIMException {
            if (s.startsWith(REFERENCE_MARK, pos)) {
                pos += REFERENCE_MARK.length();
                skipBlanks();
                CIMObjectPath ref = new CIMObjectPath();
                ref.parse(quoted());
                return new CIMValue(ref, CIMDataType.getPredefinedType(41));
            }
            if (!atEnd() && s.charAt(pos) == '"')
                return new CIMValue(quoted(), CIMDataType.getPredefinedType(9));
            int start = pos;
            while (pos < s.length() && s.charAt(pos) != ',' && !Character.isWhitespace(s.charAt(pos)))
                pos++;
            String word = s.substring(start, pos);
            if (word.equals("NULL"))
                return new CIMValue(null, CIMDataType.getPredefinedType(43));
            if (word.equalsIgnoreCase("true") || word.equalsIgnoreCase("false"))
                return new CIMValue(word, CIMDataType.getPredefinedType(10));
            int type = CIMValue.numericType(word);
            if (type == 0)
                throw error("value expected");
            return new CIMValue(word, CIMDataType.getPredefinedType(type));
        }
    }

    /**
     * The text form: <code>Class.key="v",key2=5</code>, keys in the order of their lower-cased
     * names, no host or namespace.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(objectName == null ? "" : objectName);
        Vector sorted = sortedKeys();
        for (int i = 0; i < sorted.size(); i++) {
            CIMProperty p = (CIMProperty)sorted.elementAt(i);
            sb.append(i == 0 ? '.' : ',');
            sb.append(p.getName()).append('=');
            appendValue(sb, p.getValue());
        }
        return sb.toString();
    }

    /** The keys sorted by lower-cased name, then by name; null entries are left out. */
    private Vector sortedKeys() {
        TreeMap tree = new TreeMap();
        for (int i = 0; i < keys.size(); i++) {
            CIMProperty p = (CIMProperty)keys.elementAt(i);
            if (p != null) {
                String name = (p.getName() == null) ? "" : p.getName();
                tree.put(name.toLowerCase() + "\u0000" + name + "\u0000" + i, p);
            }
        }
        return new Vector(tree.values());
    }

    private static void appendValue(StringBuffer sb, CIMValue cv) {
        Object v = (cv == null) ? null : cv.getValue();
        if (v == null) {
            sb.append("NULL");
        } else if (v instanceof CIMObjectPath) {
            sb.append(REFERENCE_MARK);
            appendQuoted(sb, v.toString());
        } else if (v instanceof Boolean || (v instanceof Number && CIMValue.numericType(v.toString()) != 0)) {
            sb.append(v.toString());
        } else if (v instanceof String && cv.getType() != null && isBare((String)v, cv.getType().getType())) {
            sb.append(v);
        } else {
            appendQuoted(sb, v.toString());
        }
    }

    /** Text of a numeric or boolean type that parse reads back as such. */
    private static boolean isBare(String text, int type) {
        if (type == 10)
            return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false");
        return ((type >= 1 && type <= 8) || type == 11 || type == 12) && CIMValue.numericType(text) != 0;
    }

    private static void appendQuoted(StringBuffer sb, String text) {
        sb.append('"');
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '"' || ch == '\\')
                sb.append('\\');
            sb.append(ch);
        }
        sb.append('"');
    }

    // ------------------------------------------------------------------ identity

    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof CIMObjectPath))
            return false;
        CIMObjectPath other = (CIMObjectPath)o;
        if (!className().equalsIgnoreCase(other.className()))
            return false;
        if (nameSpace != null && nameSpace.length() > 0 && other.nameSpace != null
            && other.nameSpace.length() > 0 && !nameSpace.equalsIgnoreCase(other.nameSpace))
            return false;
        return keyMap().equals(other.keyMap());
    }

    public int hashCode() {
        return className().toLowerCase().hashCode() * 31 + keyMap().hashCode();
    }

    private String className() {
        return (objectName == null) ? "" : objectName;
    }

    /** Lower-cased key name -> canonical value text. */
    private Map keyMap() {
        TreeMap map = new TreeMap();
        for (Enumeration e = keys.elements(); e.hasMoreElements();) {
            CIMProperty p = (CIMProperty)e.nextElement();
            if (p != null) {
                String name = (p.getName() == null) ? "" : p.getName().toLowerCase();
                map.put(name, canonical(p.getValue()));
            }
        }
        return map;
    }

    /**
     * The text by which key values compare: numbers in decimal, booleans in lower case,
     * references by class name (lower case) and keys, anything else by its toString.
     */
    private static String canonical(CIMValue cv) {
        Object v = (cv == null) ? null : cv.getValue();
        if (v == null)
            return "\u0000";
        if (v instanceof CIMObjectPath) {
            CIMObjectPath ref = (CIMObjectPath)v;
            return "\u0001" + ref.className().toLowerCase() + ref.keyMap();
        }
        if (v instanceof Boolean)
            return v.toString().toLowerCase();
        String text = v.toString();
        int type = (cv.getType() == null) ? 0 : cv.getType().getType();
        if (type == 10)
            return text.trim().toLowerCase();
        if ((v instanceof String) && type >= 1 && type <= 8) {
            try {
                return new BigInteger(text.trim().startsWith("+") ? text.trim().substring(1) : text.trim()).toString();
            } catch (NumberFormatException e) {
                return text;
            }
        }
        return text;
    }

    // ------------------------------------------------------------------ CIM-XML

    /**
     * An INSTANCENAME element: CLASSNAME attribute and one KEYBINDING per key, holding a KEYVALUE
     * (VALUETYPE string, boolean or numeric) or a VALUE.REFERENCE.
     */
    public String toXml() throws MalformedURLException {
        StringBuffer sb = new StringBuffer();
        appendInstanceName(sb);
        return sb.toString();
    }

    private void appendInstanceName(StringBuffer sb) {
        sb.append("<INSTANCENAME CLASSNAME=\"").append(escape(className())).append("\">");
        for (int i = 0; i < keys.size(); i++) {
            CIMProperty p = (CIMProperty)keys.elementAt(i);
            if (p == null)
                continue;
            sb.append("<KEYBINDING NAME=\"").append(escape(p.getName() == null ? "" : p.getName())).append("\">");
            CIMValue cv = p.getValue();
            Object v = (cv == null) ? null : cv.getValue();
            if (v instanceof CIMObjectPath) {
                sb.append("<VALUE.REFERENCE>");
                ((CIMObjectPath)v).appendPathXml(sb);
                sb.append("</VALUE.REFERENCE>");
            } else {
                String valueType = "string";
                int type = (cv == null || cv.getType() == null) ? 0 : cv.getType().getType();
                if (v instanceof Boolean || type == 10)
                    valueType = "boolean";
                else if (v instanceof Number || (type >= 1 && type <= 8) || type == 11 || type == 12)
                    valueType = "numeric";
                sb.append("<KEYVALUE VALUETYPE=\"").append(valueType).append("\">");
                if (v != null)
                    sb.append(escape(v.toString()));
                sb.append("</KEYVALUE>");
            }
            sb.append("</KEYBINDING>");
        }
        sb.append("</INSTANCENAME>");
    }

    /**
     * The path as the content of a VALUE.REFERENCE: INSTANCEPATH, LOCALINSTANCEPATH or
     * INSTANCENAME (CLASSPATH, LOCALCLASSPATH or CLASSNAME without keys), by what is set.
     */
    void appendPathXml(StringBuffer sb) {
        boolean instance = keys.size() > 0;
        boolean hasNs = nameSpace != null && nameSpace.length() > 0;
        boolean hasHost = hasNs && host != null && host.length() > 0;
        String element = hasHost ? (instance ? "INSTANCEPATH" : "CLASSPATH")
            : hasNs ? (instance ? "LOCALINSTANCEPATH" : "LOCALCLASSPATH") : null;
        if (element != null) {
            sb.append('<').append(element).append('>');
            if (hasHost)
                sb.append("<NAMESPACEPATH><HOST>").append(escape(host)).append("</HOST>");
            CIMNameSpace.appendLocalXml(sb, nameSpace);
            if (hasHost)
                sb.append("</NAMESPACEPATH>");
        }
        if (instance)
            appendInstanceName(sb);
        else
            sb.append("<CLASSNAME NAME=\"").append(escape(className())).append("\"/>");
        if (element != null)
            sb.append("</").append(element).append('>');
    }

    private static String escape(String s) {
        return XMLCIM.xmlCIMEscape.XMLEscape(s);
    }
}
