package org.ralraria.wbem.cim;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbemcmd.cimom.CIMOMCast;
import org.ralraria.wbemcmd.xml.XMLCIM;
import org.ralraria.wbemcmd.xml.XMLNode;

/**
 * The named parts of the CIM model: properties, methods, parameters, qualifiers, qualifier
 * types and classes. Also holds the CIM-XML helpers those parts share.
 */
public abstract class CIMElement implements java.io.Serializable {

    /**
     * Changing this number makes elements serialized with the current one unreadable.
     */
    private static final long serialVersionUID = 1L;

    /** CIM-XML type names, indexed by the data type code 1..14. */
    static final String[] TYPE_NAMES = { null, "uint8", "sint8", "uint16", "sint16", "uint32",
        "sint32", "uint64", "sint64", "string", "boolean", "real32", "real64", "datetime", "char16" };

    /** Type code of references. */
    static final int REFERENCE = 41;

    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The qualifier of the list with this name, ignoring case, or null.
     */
    static CIMQualifier findQualifier(Vector qualifiers, String name) {
        if (qualifiers == null || name == null)
            return null;
        for (int i = 0; i < qualifiers.size(); i++) {
            CIMQualifier q = (CIMQualifier) qualifiers.elementAt(i);
            if (name.equalsIgnoreCase(q.getName()))
                return q;
        }
        return null;
    }

    /**
     * True when the qualifier is present and its value is not false; a qualifier without a
     * value counts as true, as in MOF.
     */
    static boolean isTrue(CIMQualifier q) {
        if (q == null)
            return false;
        CIMValue v = q.getValue();
        if (v == null || v.getValue() == null)
            return true;
        // Only the text "false", in any case, counts as false; "0" or "no" count as true.
        return !"false".equalsIgnoreCase(v.getValue().toString());
    }

    // ---- writing CIM-XML

    /** Escapes text for an attribute or element content. */
    static String esc(String s) {
        // Null is written as empty text.
        return XMLCIM.xmlCIMEscape.XMLEscape(s == null ? "" : s);
    }

    /** ` NAME="value"` with the value escaped, or "" for a null value. */
    static String attr(String name, String value) {
        if (value == null)
            return "";
        return " " + name + "=\"" + esc(value) + "\"";
    }

    /**
     * The CIM-XML TYPE name of a data type; an array gives its element's name, a missing type
     * "string".
     */
    static String typeName(CIMDataType type) {
        if (type == null)
            return "string";
        int code = type.getType();
        if (type.isArrayType())
            code = CIMDataType.findSimpleType(code);
        // Reference codes 41 and 51 fall outside 1..14 and are caught by the next test.
        if (code > 0 && code < TYPE_NAMES.length)
            return TYPE_NAMES[code];
        if (type.isReferenceType())
            return "reference";
        // Embedded instances, embedded objects, null (42-44) and unknown codes all come out as
        // string.
        return "string";
    }

    /** The VALUE, VALUE.ARRAY or VALUE.REFERENCE of a value, or "" when it holds nothing. */
    static String valueToXml(CIMValue value) throws MalformedURLException {
        if (value == null || value.getValue() == null)
            return "";
        return value.toXml();
    }

    /** The QUALIFIER elements of a list. */
    static String qualifiersToXml(Vector qualifiers) throws MalformedURLException {
        StringBuffer sb = new StringBuffer();
        if (qualifiers != null) {
            for (int i = 0; i < qualifiers.size(); i++)
                sb.append(((CIMQualifier) qualifiers.elementAt(i)).toXml());
        }
        return sb.toString();
    }

    // ---- reading CIM-XML

    /**
     * The data type named by a TYPE attribute, as an array type when array is true. A missing
     * name means string.
     */
    static CIMDataType readType(String typeName, boolean array) throws CIMException {
        int code = 0;
        if (typeName == null) {
            // Code 9 is string.
            code = 9;
        } else if (typeName.equalsIgnoreCase("reference")) {
            code = REFERENCE;
        } else {
            // Names match ignoring case. No match leaves code 0, which throws below.
            for (int i = 1; i < TYPE_NAMES.length; i++) {
                if (TYPE_NAMES[i].equalsIgnoreCase(typeName))
                    code = i;
            }
        }
        if (code == 0)
            throw new CIMException("CIM_ERR_INVALID_PARAMETER", "Unknown TYPE " + typeName);
        // For example, "uint8" with array true gives code 15.
        if (array)
            return new CIMDataType(CIMDataType.findArrayType(code));
        return new CIMDataType(code);
    }

    /**
     * Reads the value among a node's children (VALUE, VALUE.ARRAY or VALUE.REFERENCE) and
     * converts it to the Java class of the type. No value element gives null.
     */
    static CIMValue readValue(XMLNode firstChild, CIMDataType type) throws CIMException {
        // The first value element among the children is used; any later one is not read.
        for (XMLNode n = firstChild; n != null; n = n.getNext()) {
            int token = n.getToken();
            if (token == XMLNode.XML_ELEMENT_VALUE_REFERENCE) {
                // Wrapped again so that the value carries the declared type.
                return new CIMValue(new CIMValue(n).getValue(), type);
            }
            if (token == XMLNode.XML_ELEMENT_VALUE_ARRAY) {
                // a Vector of String, null for VALUE.NULL, or CIMObjectPath for references
                Vector items = (Vector) new CIMValue(n).getValue();
                // A VALUE.ARRAY under a scalar type is still read as an array of that type.
                CIMDataType arrayType = type.isArrayType() ? type
                    : new CIMDataType(CIMDataType.findArrayType(type.getType()));
                int element = CIMDataType.findSimpleType(arrayType.getType());
                // String and reference items are kept as they were read; other element types go
                // through castDataType.
                if (element == 9 || element == REFERENCE)
                    return new CIMValue(items, arrayType);
                return CIMOMCast.castDataType(new CIMValue(items, arrayType), arrayType);
            }
            if (token == XMLNode.XML_ELEMENT_VALUE) {
                String text = text(n);
                if (type.getType() == 9)
                    return new CIMValue(text, type);
                CIMValue v = CIMOMCast.castDataType(
                    new CIMValue(text, CIMDataType.getPredefinedType(9)), type);
                // A failed conversion still gives a value that holds null with the declared type.
                // This keeps an unconvertible VALUE apart from an absent one, which returns null.
                return v == null ? new CIMValue(null, type) : v;
            }
        }
        // Without a value element the result is null, not an empty CIMValue.
        return null;
    }

    /** The unescaped text of a VALUE; an empty element gives "". */
    private static String text(XMLNode valueNode) {
        String t = valueNode.getUnescapeText();
        // An empty VALUE gives "", not null, so a string property keeps an empty value.
        return t == null ? "" : t;
    }

    /**
     * The QUALIFIER children of a node, in order.
     */
    static Vector readQualifiers(XMLNode firstChild) throws CIMException {
        Vector v = new Vector();
        for (XMLNode n = firstChild; n != null; n = n.getNext()) {
            if (n.getToken() == XMLNode.XML_ELEMENT_QUALIFIER)
                v.addElement(CIMQualifier.fromXml(n));
        }
        return v;
    }
}
