package org.ralraria.wbem.cim;

import java.net.MalformedURLException;

import org.ralraria.wbemcmd.xml.XMLNode;

/**
 * A qualifier applied to a class, property, method or parameter: a name and a value. Its
 * qualifier type carries the data type and the flavors.
 */
public class CIMQualifier extends CIMElement {

    private static final long serialVersionUID = 1L;

    /** The name of the qualifier that marks key properties; compare it ignoring case. */
    public static final String CIM_QUAL_KEY = "key";

    private CIMQualifierType type;
    private CIMValue value;

    public CIMQualifier(String name, CIMQualifierType type) {
        this.name = name;
        this.type = type;
    }

    public CIMValue getValue() {
        return value;
    }

    public void setValue(CIMValue value) {
        this.value = value;
    }

    CIMQualifierType getType() {
        return type;
    }

    /**
     * The QUALIFIER element: NAME, TYPE and the flavors that differ from the defaults, then the
     * value.
     */
    String toXml() throws MalformedURLException {
        CIMDataType dt = null;
        if (value != null)
            dt = value.getType();
        // The value's type comes first, then the declared type; "boolean" is used when neither is
        // known.
        if (dt == null && type != null)
            dt = type.getType();
        StringBuffer sb = new StringBuffer("<QUALIFIER");
        sb.append(attr("NAME", name));
        sb.append(attr("TYPE", dt == null ? "boolean" : typeName(dt)));
        if (type != null) {
            // Only flavors that differ from the defaults are written: OVERRIDABLE true, TOSUBCLASS
            // true and TRANSLATABLE false are left out.
            if (type.hasFlavor(CIMFlavor.DISABLEOVERRIDE))
                sb.append(" OVERRIDABLE=\"false\"");
            if (type.hasFlavor(CIMFlavor.RESTRICTED))
                sb.append(" TOSUBCLASS=\"false\"");
            if (type.hasFlavor(CIMFlavor.TRANSLATABLE))
                sb.append(" TRANSLATABLE=\"true\"");
        }
        sb.append('>');
        sb.append(valueToXml(value));
        sb.append("</QUALIFIER>");
        return sb.toString();
    }

    /**
     * Reads a QUALIFIER element.
     */
    static CIMQualifier fromXml(XMLNode node) throws CIMException {
        XMLNode child = node.getChild();
        // A QUALIFIER element has no ISARRAY attribute, so the array flag comes from a VALUE.ARRAY
        // among its children.
        boolean isArray = child != null && child.findElement(XMLNode.XML_ELEMENT_VALUE_ARRAY) != null;
        CIMDataType dt = readType(node.getAttribute("TYPE"), isArray);
        // Each qualifier that is read gets its own new type object, holding only the data type and
        // the flavors of this element.
        CIMQualifierType qt = new CIMQualifierType();
        qt.setType(dt);
        qt.readFlavors(node);
        CIMQualifier q = new CIMQualifier(node.mustGetAttribute("NAME"), qt);
        q.setValue(readValue(child, dt));
        return q;
    }

    public String toString() {
        if (value == null || value.getValue() == null)
            return name;
        return name + "(" + value + ")";
    }
}
