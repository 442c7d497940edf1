package org.ralraria.wbem.cim;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbemcmd.xml.XMLCIM;
import org.ralraria.wbemcmd.xml.XMLNode;

/**
 * A CIM value: a Java object and its CIMDataType. Scalars are kept as given (MOF and CIM-XML
 * hand over text, which CIMOMCast converts later); arrays are java.util.Vectors; a reference is a
 * CIMObjectPath and an embedded instance (type 42) a CIMInstance.
 */
public class CIMValue implements java.io.Serializable {

    private static final long serialVersionUID = -1582094113672541786L;

    private Object value;
    private CIMDataType type;

    /**
     * The type is inferred from the Java class of the value (see typeOf); null has type 43.
     */
    public CIMValue(Object value) {
        this(value, null);
    }

    /**
     * The value is stored as given, except that CIMValue elements of a Vector are replaced by
     * their values and a Java array becomes a Vector. A null type is inferred from the value.
     */
    public CIMValue(Object value, CIMDataType type) {
        this.value = toVector(value);
        // The type is inferred from the converted value, so a Java array gets an array code.
        this.type = (type != null) ? type : CIMDataType.getPredefinedType(typeOf(this.value));
    }

    private static Object toVector(Object value) {
        // Primitive arrays are boxed element by element, e.g. int[]{1, 2} becomes a Vector of
        // Integer, typed as an array of 6.
        if (value != null && value.getClass().isArray()) {
            Vector v = new Vector();
            for (int i = 0, n = java.lang.reflect.Array.getLength(value); i < n; i++)
                v.addElement(java.lang.reflect.Array.get(value, i));
            value = v;
        }
        if (value instanceof Vector) {
            Vector v = (Vector)value;
            for (int i = 0; i < v.size(); i++) {
                // A new Vector is built only when some element is a CIMValue; otherwise the
                // caller's Vector is stored as it is.
                if (v.elementAt(i) instanceof CIMValue) {
                    Vector unwrapped = new Vector(v.size());
                    for (int j = 0; j < v.size(); j++) {
                        Object o = v.elementAt(j);
                        // Only one level is unwrapped; a CIMValue that holds a CIMValue keeps the
                        // inner one.
                        unwrapped.addElement((o instanceof CIMValue) ? ((CIMValue)o).getValue() : o);
                    }
                    return unwrapped;
                }
            }
        }
        return value;
    }

    /**
     * The type code of a Java value: String 9, Boolean 10, Character 14, Byte 2, Short 4,
     * Integer 6, Long 8, Float 11, Double 12, UnsignedInt8/16/32/64 1/3/5/7, BigInteger 7,
     * CIMDateTime 13, CIMObjectPath 41, CIMInstance 42, null 43; a Vector has the array code
     * of its first non-null element (a string array when there is none).
     */
    static int typeOf(Object v) {
        if (v == null) return 43;
        if (v instanceof Vector) {
            Vector vect = (Vector)v;
            for (int i = 0; i < vect.size(); i++) {
                if (vect.elementAt(i) != null)
                    return CIMDataType.findArrayType(typeOf(vect.elementAt(i)));
            }
            return CIMDataType.findArrayType(9);
        }
        if (v instanceof String) return 9;
        if (v instanceof Boolean) return 10;
        if (v instanceof Character) return 14;
        if (v instanceof UnsignedInt8) return 1;
        if (v instanceof Byte) return 2;
        if (v instanceof UnsignedInt16) return 3;
        if (v instanceof Short) return 4;
        if (v instanceof UnsignedInt32) return 5;
        if (v instanceof Integer) return 6;
        // A BigInteger of any size or sign is typed as uint64.
        if (v instanceof UnsignedInt64 || v instanceof BigInteger) return 7;
        if (v instanceof Long) return 8;
        if (v instanceof Float) return 11;
        if (v instanceof Double) return 12;
        if (v instanceof CIMDateTime) return 13;
        if (v instanceof CIMObjectPath) return 41;
        if (v instanceof CIMInstance) return 42;
        // Any other class is typed as a string and written with its toString.
        return 9;
    }

    /**
     * Reads VALUE (a String of type string), VALUE.ARRAY (a Vector of String, or of
     * CIMObjectPath for VALUE.REFERENCE elements), VALUE.REFERENCE (a CIMObjectPath) or KEYVALUE
     * (its text, typed by VALUETYPE: string, boolean, or numeric giving uint64, sint64 or real64).
     */
    public CIMValue(XMLNode node) throws CIMException {
        int token = node.getToken();
        if (token == XMLNode.XML_ELEMENT_VALUE) {
            value = node.getUnescapeText();
            // VALUE text is typed as string whatever the declared type is; it is converted later.
            type = CIMDataType.getPredefinedType(9);
        } else if (token == XMLNode.XML_ELEMENT_VALUE_REFERENCE) {
            value = readReference(node);
            type = CIMDataType.getPredefinedType(41);
        } else if (token == XMLNode.XML_ELEMENT_VALUE_ARRAY) {
            Vector v = new Vector();
            // The array stays a string array unless some element is a reference; a single
            // reference makes the whole array a reference array.
            int elementType = 9;
            for (XMLNode c = node.getChild(); c != null; c = c.getNext()) {
                if (c.getToken() == XMLNode.XML_ELEMENT_VALUE) {
                    v.addElement(c.getUnescapeText());
                } else if (c.getToken() == XMLNode.XML_ELEMENT_VALUE_REFERENCE) {
                    v.addElement(readReference(c));
                    elementType = 41;
                } else {
                    // Keeping a null element preserves the positions of the other elements.
                    v.addElement(null); // VALUE.NULL
                }
            }
            value = v;
            type = CIMDataType.getPredefinedType(CIMDataType.findArrayType(elementType));
        } else if (token == XMLNode.XML_ELEMENT_KEYVALUE) {
            String text = node.getUnescapeText();
            // An empty KEYVALUE gives "" so that a key value is never null.
            value = (text == null) ? "" : text;
            String valueType = node.getAttribute("VALUETYPE");
            int code = 9;
            if ("boolean".equalsIgnoreCase(valueType)) {
                code = 10;
            } else if ("numeric".equalsIgnoreCase(valueType)) {
                // For example "42" gives 7, "-42" gives 8, "4.2e1" gives 12, and "0x2A" gives 0
                // and is rejected.
                code = numericType(text == null ? "" : text.trim());
                if (code == 0)
                    throw new CIMException("CIM_ERR_INVALID_PARAMETER", "Not a number: " + text);
            }
            type = CIMDataType.getPredefinedType(code);
        } else {
            throw new CIMException("CIM_ERR_FAILED", "Not a value element, token " + token);
        }
    }

    private static CIMObjectPath readReference(XMLNode node) throws CIMException {
        XMLNode child = node.getChild();
        if (child == null)
            throw new CIMException("CIM_ERR_INVALID_PARAMETER", "Empty VALUE.REFERENCE");
        return new CIMObjectPath(child);
    }

    /**
     * The type code of numeric text: 7 (uint64) for a non-negative integer, 8 (sint64) for a
     * negative one, 12 (real64) for a real, 0 when the text is not a decimal number.
     */
    static int numericType(String text) {
        // "+5" is uint64 and "-0" is sint64; these two patterns are tried before the real pattern,
        // which would also match them.
        if (text.matches("[+]?[0-9]+"))
            return 7;
        if (text.matches("-[0-9]+"))
            return 8;
        // "5." and ".5" count as reals, but a lone "." does not.
        if (text.matches("[+-]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][+-]?[0-9]+)?"))
            return 12;
        return 0;
    }

    public Object getValue() {
        return value;
    }

    public CIMDataType getType() {
        return type;
    }

    /**
     * True when a scalar value equals o, or when an element of an array value does.
     */
    public boolean contains(Object o) {
        if (value instanceof Vector)
            return ((Vector)value).contains(o);
        // A null scalar contains only null.
        return (value == null) ? o == null : value.equals(o);
    }

    public boolean isArrayValue() {
        return value instanceof Vector;
    }

    public boolean isNullValue() {
        return value == null;
    }

    /**
     * True for an empty array and for the empty string.
     */
    public boolean isEmpty() {
        if (value instanceof Vector)
            return ((Vector)value).isEmpty();
        // A null value is not empty; use isNullValue for that.
        return "".equals(value);
    }

    /**
     * VALUE with the escaped text, VALUE.ARRAY of VALUE (VALUE.NULL for a null element,
     * VALUE.REFERENCE for a reference) or VALUE.REFERENCE holding the path. An embedded
     * instance is written as the escaped text of its INSTANCE element.
     */
    public String toXml() throws MalformedURLException {
        StringBuffer sb = new StringBuffer();
        if (value instanceof Vector) {
            Vector v = (Vector)value;
            sb.append("<VALUE.ARRAY>");
            for (int i = 0; i < v.size(); i++) {
                Object o = v.elementAt(i);
                if (o == null)
                    sb.append("<VALUE.NULL/>");
                else
                    appendScalar(sb, o);
            }
            sb.append("</VALUE.ARRAY>");
        } else if (value == null) {
            // A null scalar is written as an empty VALUE, not as VALUE.NULL.
            sb.append("<VALUE></VALUE>");
        } else {
            appendScalar(sb, value);
        }
        return sb.toString();
    }

    private static void appendScalar(StringBuffer sb, Object o) throws MalformedURLException {
        if (o instanceof CIMObjectPath) {
            sb.append("<VALUE.REFERENCE>");
            ((CIMObjectPath)o).appendPathXml(sb);
            sb.append("</VALUE.REFERENCE>");
            return;
        }
        // The instance's XML is escaped and becomes the text of VALUE, not a nested element.
        String text = (o instanceof CIMInstance) ? ((CIMInstance)o).toXml(null) : o.toString();
        sb.append("<VALUE>").append(XMLCIM.xmlCIMEscape.XMLEscape(text)).append("</VALUE>");
    }

    /**
     * String.valueOf of a scalar, without quotes; an array is "{e1, e2}".
     */
    public String toString() {
        if (value instanceof Vector) {
            StringBuffer sb = new StringBuffer("{");
            Vector v = (Vector)value;
            for (int i = 0; i < v.size(); i++) {
                if (i > 0)
                    sb.append(", ");
                sb.append(String.valueOf(v.elementAt(i)));
            }
            return sb.append('}').toString();
        }
        return String.valueOf(value);
    }
}
