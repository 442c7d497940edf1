/*
 * Models one method parameter and converts it to and from its CIM-XML element. fromXml takes the
 * data type from which of the four PARAMETER tokens the node carries: REFERENCECLASS for the
 * reference forms and TYPE for the others. It then reads the child qualifiers. toXml chooses the
 * element name back from the type's reference and array flags, so a parameter read and written
 * again keeps its element form.
 */
package org.ralraria.wbem.cim;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbemcmd.xml.XMLNode;

/**
 * A parameter of a method: name, data type and qualifiers. The IN and OUT qualifiers give its
 * direction.
 */
public class CIMParameter extends CIMElement {

    private static final long serialVersionUID = 1L;

    private CIMDataType type;
    private Vector qualifiers = new Vector();

    public CIMParameter() {
    }

    public CIMDataType getType() {
        return type;
    }

    public void setType(CIMDataType type) {
        this.type = type;
    }

    public void setQualifiers(Vector qualifiers) {
        // Null becomes an empty Vector, so toXml and getQualifier never meet a null list.
        this.qualifiers = qualifiers == null ? new Vector() : qualifiers;
    }

    /**
     * The qualifier with this name, ignoring case, or null.
     */
    public CIMQualifier getQualifier(String name) {
        return findQualifier(qualifiers, name);
    }

    /**
     * PARAMETER, PARAMETER.ARRAY, PARAMETER.REFERENCE or PARAMETER.REFARRAY with its qualifiers.
     */
    String toXml() throws MalformedURLException {
        String element;
        StringBuffer sb = new StringBuffer();
        // A null type counts as neither array nor reference and is written as a plain PARAMETER.
        boolean array = type != null && type.isArrayType();
        if (type != null && type.isReferenceType()) {
            element = array ? "PARAMETER.REFARRAY" : "PARAMETER.REFERENCE";
            // Reference elements carry only NAME here, with no TYPE attribute.
            sb.append('<').append(element).append(attr("NAME", name));
        } else {
            element = array ? "PARAMETER.ARRAY" : "PARAMETER";
            sb.append('<').append(element).append(attr("NAME", name));
            sb.append(attr("TYPE", typeName(type)));
        }
        sb.append('>');
        sb.append(qualifiersToXml(qualifiers));
        sb.append("</").append(element).append('>');
        return sb.toString();
    }

    /**
     * Reads one of the four PARAMETER elements.
     */
    static CIMParameter fromXml(XMLNode node) throws CIMException {
        CIMParameter p = new CIMParameter();
        p.name = node.mustGetAttribute("NAME");
        int token = node.getToken();
        if (token == XMLNode.XML_ELEMENT_PARAMETER_REFERENCE || token == XMLNode.XML_ELEMENT_PARAMETER_REFARRAY) {
            String refClass = node.getAttribute("REFERENCECLASS");
            // Without REFERENCECLASS, the type falls back to the predefined REFERENCE type.
            p.type = refClass == null ? CIMDataType.getPredefinedType(REFERENCE)
                : new CIMDataType(refClass);
            // For REFARRAY the scalar reference code is mapped to its array code, and a new type
            // is built from it.
            if (token == XMLNode.XML_ELEMENT_PARAMETER_REFARRAY)
                p.type = new CIMDataType(CIMDataType.findArrayType(p.type.getType()));
        } else {
            // The ARRAY token makes readType return the array form of TYPE.
            p.type = readType(node.getAttribute("TYPE"), token == XMLNode.XML_ELEMENT_PARAMETER_ARRAY);
        }
        p.qualifiers = readQualifiers(node.getChild());
        return p;
    }
}
