package org.ralraria.wbem.cim;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbemcmd.xml.XMLNode;

/**
 * A qualifier declaration: name, data type, default value, flavors and scopes. The qualifier
 * store keeps these on disk, so they must stay serializable.
 */
public class CIMQualifierType extends CIMElement {

    private static final long serialVersionUID = 1L;

    private CIMDataType type;
    private CIMValue defaultValue;
    private Vector flavors = new Vector();
    private Vector scopes = new Vector();

    public CIMQualifierType() {
    }

    public void setType(CIMDataType type) {
        this.type = type;
    }

    CIMDataType getType() {
        return type;
    }

    /**
     * The value qualifiers of this type get when they give none; null for no default.
     */
    public void setDefaultValue(CIMValue defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void addFlavor(CIMFlavor flavor) {
        // Flavors are kept unique by equals, and a null flavor is ignored.
        if (flavor != null && !flavors.contains(flavor))
            flavors.addElement(flavor);
    }

    public void addScope(CIMScope scope) {
        // Duplicate and null scopes are ignored, as with flavors.
        if (scope != null && !scopes.contains(scope))
            scopes.addElement(scope);
    }

    boolean hasFlavor(int code) {
        for (int i = 0; i < flavors.size(); i++) {
            if (((CIMFlavor) flavors.elementAt(i)).code == code)
                return true;
        }
        return false;
    }

    private boolean hasScope(int code) {
        for (int i = 0; i < scopes.size(); i++) {
            int c = ((CIMScope) scopes.elementAt(i)).code;
            // ANY matches every code, so a declaration with ANY writes every scope attribute as
            // true.
            if (c == code || c == CIMScope.ANY)
                return true;
        }
        return false;
    }

    /**
     * Adds the flavors that the OVERRIDABLE, TOSUBCLASS and TRANSLATABLE attributes of a
     * QUALIFIER element set away from their defaults.
     */
    void readFlavors(XMLNode node) {
        if ("false".equalsIgnoreCase(node.getAttribute("OVERRIDABLE")))
            addFlavor(CIMFlavor.getFlavor(CIMFlavor.DISABLEOVERRIDE));
        if ("false".equalsIgnoreCase(node.getAttribute("TOSUBCLASS")))
            addFlavor(CIMFlavor.getFlavor(CIMFlavor.RESTRICTED));
        if ("true".equalsIgnoreCase(node.getAttribute("TRANSLATABLE")))
            addFlavor(CIMFlavor.getFlavor(CIMFlavor.TRANSLATABLE));
    }

    /**
     * The QUALIFIER.DECLARATION element: NAME, TYPE, ISARRAY and the three flavor attributes,
     * then the SCOPE (when any scope was added) and the default value.
     */
    public String toXml() throws MalformedURLException {
        CIMDataType dt = type;
        if (dt == null && defaultValue != null)
            dt = defaultValue.getType();
        StringBuffer sb = new StringBuffer("<QUALIFIER.DECLARATION");
        sb.append(attr("NAME", name));
        sb.append(attr("TYPE", dt == null ? "boolean" : typeName(dt)));
        // ISARRAY is always written, and it is false when no type is known.
        sb.append(" ISARRAY=\"").append(dt != null && dt.isArrayType()).append('"');
        // Unlike a QUALIFIER, a declaration always writes all three flavor attributes; the first
        // two are the inverse of DISABLEOVERRIDE and RESTRICTED.
        sb.append(" OVERRIDABLE=\"").append(!hasFlavor(CIMFlavor.DISABLEOVERRIDE)).append('"');
        sb.append(" TOSUBCLASS=\"").append(!hasFlavor(CIMFlavor.RESTRICTED)).append('"');
        sb.append(" TRANSLATABLE=\"").append(hasFlavor(CIMFlavor.TRANSLATABLE)).append('"');
        sb.append('>');
        // Without scopes no SCOPE element is written at all.
        if (!scopes.isEmpty()) {
            sb.append("<SCOPE");
            // Codes 0 and 1 (SCHEMA) have no attribute name, so the loop covers CLASS (2) through
            // PARAMETER (8).
            for (int i = 2; i < CIMScope.XML_NAMES.length; i++) {
                if (hasScope(i))
                    sb.append(' ').append(CIMScope.XML_NAMES[i]).append("=\"true\"");
            }
            sb.append("/>");
        }
        sb.append(valueToXml(defaultValue));
        sb.append("</QUALIFIER.DECLARATION>");
        return sb.toString();
    }
}
