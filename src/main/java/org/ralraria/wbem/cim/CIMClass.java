package org.ralraria.wbem.cim;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbemcmd.xml.XMLNode;

/**
 * A CIM class: name, superclass, qualifiers, properties and methods. The class store keeps
 * these on disk and they cross RMI, so they must stay serializable.
 */
public class CIMClass extends CIMElement {

    /**
     * Changing this number makes classes serialized with the current one unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String superClass;
    private Vector qualifiers = new Vector();
    private Vector properties = new Vector();
    private Vector methods = new Vector();
    private boolean isAssociation;

    public CIMClass() {
    }

    /**
     * Reads a CLASS element: NAME, SUPERCLASS, then its qualifiers, properties and methods.
     * Property values are converted to the Java classes of their types. A class with an
     * Association qualifier is an association.
     */
    public CIMClass(XMLNode node) throws CIMException {
        node.mustElement(XMLNode.XML_ELEMENT_CLASS);
        name = node.mustGetAttribute("NAME");
        setSuperClass(node.getAttribute("SUPERCLASS"));
        XMLNode child = node.getChild();
        // Qualifiers are read from the same child list; the loop below matches only property and
        // method tokens, so it passes over QUALIFIER nodes.
        qualifiers = readQualifiers(child);
        for (XMLNode n = child; n != null; n = n.getNext()) {
            int token = n.getToken();
            if (token == XMLNode.XML_ELEMENT_PROPERTY || token == XMLNode.XML_ELEMENT_PROPERTY_ARRAY
                || token == XMLNode.XML_ELEMENT_PROPERTY_REF)
                properties.addElement(CIMProperty.fromXml(n));
            else if (token == XMLNode.XML_ELEMENT_METHOD)
                methods.addElement(CIMMethod.fromXml(n));
        }
        // isAssociation is set only here and by setIsAssociation; replacing the qualifiers later
        // leaves it unchanged.
        isAssociation = isTrue(getQualifier("Association"));
    }

    /**
     * The superclass name, or null when there is none.
     */
    public String getSuperClass() {
        return superClass;
    }

    /**
     * Sets the superclass; null or "" means none.
     */
    public void setSuperClass(String superClass) {
        this.superClass = (superClass == null || superClass.length() == 0) ? null : superClass;
    }

    public void setQualifiers(Vector qualifiers) {
        // Null becomes an empty list, so the field is never null.
        this.qualifiers = qualifiers == null ? new Vector() : qualifiers;
    }

    /**
     * The class qualifier with this name, ignoring case, or null.
     */
    public CIMQualifier getQualifier(String name) {
        return findQualifier(qualifiers, name);
    }

    /**
     * The property with this name, ignoring case, or null.
     */
    public CIMProperty getProperty(String name) {
        return (CIMProperty) find(properties, name);
    }

    /**
     * Every property (CIMProperty) the class holds, its own and those it inherited.
     */
    public Vector getAllProperties() {
        // This is the class's own Vector, so changing it changes the class.
        return properties;
    }

    /**
     * The method with this name, ignoring case, or null.
     */
    public CIMMethod getMethod(String name) {
        return (CIMMethod) find(methods, name);
    }

    /**
     * The methods (CIMMethod) of the class.
     */
    public Vector getMethods() {
        // This is the class's own Vector, so changing it changes the class.
        return methods;
    }

    /**
     * Adds a method; one of the same name is replaced.
     */
    public void addMethod(CIMMethod method) {
        put(methods, method);
    }

    /**
     * Adds a property; one of the same name is replaced.
     */
    public void addProperty(CIMProperty property) {
        put(properties, property);
    }

    public void setIsAssociation(boolean isAssociation) {
        this.isAssociation = isAssociation;
    }

    public boolean isAssociation() {
        return isAssociation;
    }

    /**
     * A new instance of this class, holding a copy of every property with its type, default
     * value, qualifiers and class origin.
     */
    public CIMInstance newInstance() {
        CIMInstance ci = new CIMInstance(name);
        for (int i = 0; i < properties.size(); i++)
            ci.getProperties().addElement(((CIMProperty) properties.elementAt(i)).copy(true, true));
        return ci;
    }

    /**
     * The CLASS element, as CIMClass(XMLNode) reads it. includeQualifiers false leaves out the
     * qualifiers of the class, its properties and its methods.
     */
    public String toXml(boolean includeQualifiers) throws MalformedURLException {
        StringBuffer sb = new StringBuffer("<CLASS");
        sb.append(attr("NAME", name));
        // attr leaves SUPERCLASS out when it is null, and setSuperClass turns "" into null.
        sb.append(attr("SUPERCLASS", superClass));
        sb.append('>');
        if (includeQualifiers)
            sb.append(qualifiersToXml(qualifiers));
        for (int i = 0; i < properties.size(); i++)
            sb.append(((CIMProperty) properties.elementAt(i)).toXml(includeQualifiers, true));
        for (int i = 0; i < methods.size(); i++)
            sb.append(((CIMMethod) methods.elementAt(i)).toXml(includeQualifiers));
        sb.append("</CLASS>");
        return sb.toString();
    }

    /**
     * A null name finds nothing; otherwise the first case-insensitive match wins.
     */
    private static CIMElement find(Vector v, String name) {
        if (name == null)
            return null;
        for (int i = 0; i < v.size(); i++) {
            CIMElement e = (CIMElement) v.elementAt(i);
            if (name.equalsIgnoreCase(e.getName()))
                return e;
        }
        return null;
    }

    /**
     * The first element whose name matches, ignoring case, is replaced in place, so the order is
     * kept. An element with a null name is always appended.
     */
    private static void put(Vector v, CIMElement e) {
        String n = e.getName();
        for (int i = 0; i < v.size(); i++) {
            if (n != null && n.equalsIgnoreCase(((CIMElement) v.elementAt(i)).getName())) {
                v.setElementAt(e, i);
                return;
            }
        }
        v.addElement(e);
    }
}
