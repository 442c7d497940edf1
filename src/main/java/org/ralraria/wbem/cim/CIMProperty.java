package org.ralraria.wbem.cim;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbemcmd.xml.XMLNode;

/**
 * A property of a class or instance: name, data type, value and qualifiers, plus the class
 * that declares it and the property it overrides. Type and value are set separately; the value
 * stays null until one is set.
 */
public class CIMProperty extends CIMElement {

    private static final long serialVersionUID = 1L;

    private CIMDataType type;
    private CIMValue value;
    private Vector qualifiers = new Vector();
    private String overridingProperty;
    private String originClass;

    public CIMProperty() {
    }

    public CIMProperty(String name) {
        this.name = name;
    }

    /**
     * A property with a value (which may be null); its type is the value's.
     */
    public CIMProperty(String name, CIMValue value) {
        this.name = name;
        this.value = value;
        // A null value leaves the type null until setType is called.
        if (value != null)
            this.type = value.getType();
    }

    public CIMDataType getType() {
        return type;
    }

    public void setType(CIMDataType type) {
        this.type = type;
    }

    public CIMValue getValue() {
        return value;
    }

    public void setValue(CIMValue value) {
        this.value = value;
    }

    /**
     * The qualifiers (CIMQualifier), never null.
     */
    public Vector getQualifiers() {
        return qualifiers;
    }

    public void setQualifiers(Vector qualifiers) {
        // A null list becomes an empty one, so getQualifiers never returns null.
        this.qualifiers = qualifiers == null ? new Vector() : qualifiers;
    }

    public void addQualifier(CIMQualifier qualifier) {
        qualifiers.addElement(qualifier);
    }

    public void setOverridingProperty(String overridingProperty) {
        this.overridingProperty = overridingProperty;
    }

    public void setOriginClass(String originClass) {
        this.originClass = originClass;
    }

    String getOriginClass() {
        return originClass;
    }

    /**
     * True when a Key qualifier is present and its value is not false.
     */
    public boolean isKey() {
        // The lookup ignores case, so "Key" and "KEY" both mark a key property.
        return isTrue(findQualifier(qualifiers, CIMQualifier.CIM_QUAL_KEY));
    }

    public boolean isReference() {
        return type != null && type.isReferenceType();
    }

    /**
     * A copy with its own qualifier list, which holds the same qualifiers, or none when
     * withQualifiers is false; the class origin is kept only when withOrigin is true.
     */
    CIMProperty copy(boolean withQualifiers, boolean withOrigin) {
        CIMProperty cp = new CIMProperty(name);
        cp.type = type;
        cp.value = value;
        cp.overridingProperty = overridingProperty;
        // When withQualifiers is false, the copy keeps the empty list from the field initializer.
        if (withQualifiers)
            cp.qualifiers = (Vector) qualifiers.clone();
        if (withOrigin)
            cp.originClass = originClass;
        return cp;
    }

    /**
     * PROPERTY, PROPERTY.ARRAY or PROPERTY.REFERENCE with its qualifiers and value.
     */
    String toXml(boolean includeQualifiers, boolean includeClassOrigin) throws MalformedURLException {
        CIMDataType dt = type;
        // A type that was never set falls back to the value's type.
        if (dt == null && value != null)
            dt = value.getType();
        String element;
        StringBuffer sb = new StringBuffer();
        // A reference array has no element of its own here and is written as PROPERTY.ARRAY with a
        // TYPE attribute.
        if (dt != null && dt.isReferenceType() && !dt.isArrayType()) {
            element = "PROPERTY.REFERENCE";
            sb.append('<').append(element).append(attr("NAME", name));
        } else {
            element = (dt != null && dt.isArrayType()) ? "PROPERTY.ARRAY" : "PROPERTY";
            sb.append('<').append(element).append(attr("NAME", name));
            sb.append(attr("TYPE", typeName(dt)));
        }
        if (includeClassOrigin)
            sb.append(attr("CLASSORIGIN", originClass));
        sb.append('>');
        if (includeQualifiers)
            sb.append(qualifiersToXml(qualifiers));
        sb.append(valueToXml(value));
        sb.append("</").append(element).append('>');
        return sb.toString();
    }

    /**
     * Reads a PROPERTY, PROPERTY.ARRAY or PROPERTY.REFERENCE element; the value is converted to
     * the Java class of the TYPE. A property without a value element gets no value.
     */
    static CIMProperty fromXml(XMLNode node) throws CIMException {
        CIMProperty cp = new CIMProperty(node.mustGetAttribute("NAME"));
        int token = node.getToken();
        if (token == XMLNode.XML_ELEMENT_PROPERTY_REF) {
            String refClass = node.getAttribute("REFERENCECLASS");
            cp.type = refClass == null ? CIMDataType.getPredefinedType(REFERENCE)
                : new CIMDataType(refClass);
        } else {
            cp.type = readType(node.getAttribute("TYPE"), token == XMLNode.XML_ELEMENT_PROPERTY_ARRAY);
        }
        cp.originClass = node.getAttribute("CLASSORIGIN");
        XMLNode child = node.getChild();
        // Qualifiers and value are both read from the same child list.
        cp.qualifiers = readQualifiers(child);
        cp.value = readValue(child, cp.type);
        CIMQualifier override = findQualifier(cp.qualifiers, "OVERRIDE");
        // The text of an OVERRIDE qualifier becomes the overridden name, but only when it has a
        // non-null value.
        if (override != null && override.getValue() != null && override.getValue().getValue() != null)
            cp.overridingProperty = override.getValue().getValue().toString();
        return cp;
    }

    /**
     * The property as in MOF, e.g. {@code uint64 Size = 100}.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (type != null)
            sb.append(type).append(' ');
        sb.append(name);
        // A CIMValue that holds null prints no " = " part, the same as no value at all.
        if (value != null && value.getValue() != null)
            sb.append(" = ").append(value);
        return sb.toString();
    }
}
