package org.ralraria.wbem.cim;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbemcmd.xml.XMLNode;

/**
 * A method of a class: name, return type, parameters in declaration order and qualifiers,
 * plus the class that declares it and the method it overrides.
 */
public class CIMMethod extends CIMElement {

    private static final long serialVersionUID = 1L;

    private CIMDataType type;
    private Vector parameters = new Vector();
    private Vector qualifiers = new Vector();
    private String overridingMethod;
    private String originClass;

    public CIMMethod() {
    }

    /**
     * The return type.
     */
    public CIMDataType getType() {
        return type;
    }

    public void setType(CIMDataType type) {
        this.type = type;
    }

    /**
     * The parameters (CIMParameter) in declaration order; empty, never null, when there are none.
     */
    public Vector getParameters() {
        return parameters;
    }

    public void setParameters(Vector parameters) {
        // A null list is replaced by an empty one, so getParameters and toXml never meet null.
        this.parameters = parameters == null ? new Vector() : parameters;
    }

    public void setQualifiers(Vector qualifiers) {
        // Qualifiers follow the same rule: null becomes an empty Vector.
        this.qualifiers = qualifiers == null ? new Vector() : qualifiers;
    }

    public void setOverridingMethod(String overridingMethod) {
        this.overridingMethod = overridingMethod;
    }

    public void setOriginClass(String originClass) {
        this.originClass = originClass;
    }

    /**
     * The METHOD element with its qualifiers (when includeQualifiers) and parameters.
     */
    String toXml(boolean includeQualifiers) throws MalformedURLException {
        StringBuffer sb = new StringBuffer("<METHOD");
        sb.append(attr("NAME", name));
        // With no return type, TYPE is left out, and fromXml reads a missing TYPE back as none.
        if (type != null)
            sb.append(attr("TYPE", typeName(type)));
        sb.append(attr("CLASSORIGIN", originClass));
        sb.append('>');
        // Qualifiers come before parameters, the order the METHOD element's content takes in
        // CIM-XML.
        if (includeQualifiers)
            sb.append(qualifiersToXml(qualifiers));
        for (int i = 0; i < parameters.size(); i++)
            sb.append(((CIMParameter) parameters.elementAt(i)).toXml());
        sb.append("</METHOD>");
        return sb.toString();
    }

    /**
     * Reads a METHOD element; a method without TYPE has no return type.
     */
    static CIMMethod fromXml(XMLNode node) throws CIMException {
        CIMMethod m = new CIMMethod();
        m.name = node.mustGetAttribute("NAME");
        String typeName = node.getAttribute("TYPE");
        if (typeName != null)
            m.type = readType(typeName, false);
        m.originClass = node.getAttribute("CLASSORIGIN");
        XMLNode child = node.getChild();
        m.qualifiers = readQualifiers(child);
        // Every child is scanned, but only the four parameter element kinds are kept, in document
        // order, so qualifiers and other children are skipped.
        for (XMLNode n = child; n != null; n = n.getNext()) {
            int token = n.getToken();
            if (token == XMLNode.XML_ELEMENT_PARAMETER || token == XMLNode.XML_ELEMENT_PARAMETER_ARRAY
                || token == XMLNode.XML_ELEMENT_PARAMETER_REFERENCE
                || token == XMLNode.XML_ELEMENT_PARAMETER_REFARRAY)
                m.parameters.addElement(CIMParameter.fromXml(n));
        }
        // The overridden method's name comes from the OVERRIDE qualifier's value; without the
        // qualifier or a value it stays null.
        CIMQualifier override = findQualifier(m.qualifiers, "OVERRIDE");
        if (override != null && override.getValue() != null && override.getValue().getValue() != null)
            m.overridingMethod = override.getValue().getValue().toString();
        return m;
    }
}
