package org.ralraria.wbem.cim;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbemcmd.xml.XMLNode;

/**
 * An instance of a CIM class: the class name and the properties with their values. The
 * instance store keeps these on disk and they cross RMI, so they must stay serializable.
 */
public class CIMInstance implements java.io.Serializable {

    /**
     * Changing this number makes instances serialized with the current one unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String className;
    private Vector properties = new Vector();
    private Vector qualifiers = new Vector();
    private String alias;

    /**
     * An instance of the class without properties; CIMClass.newInstance fills them in.
     */
    CIMInstance(String className) {
        // Package-private; outside this package, instances come from CIMClass.newInstance or from
        // XML.
        this.className = className;
    }

    /**
     * Reads an INSTANCE element: the CLASSNAME attribute, then its qualifiers and properties.
     * Property values are converted to the Java classes of their types.
     */
    public CIMInstance(XMLNode node) throws CIMException {
        node.mustElement(XMLNode.XML_ELEMENT_INSTANCE);
        className = node.mustGetAttribute("CLASSNAME");
        XMLNode child = node.getChild();
        // Qualifiers are read separately; the loop below picks only property nodes, so other
        // children are ignored.
        qualifiers = CIMElement.readQualifiers(child);
        for (XMLNode n = child; n != null; n = n.getNext()) {
            int token = n.getToken();
            if (token == XMLNode.XML_ELEMENT_PROPERTY || token == XMLNode.XML_ELEMENT_PROPERTY_ARRAY
                || token == XMLNode.XML_ELEMENT_PROPERTY_REF)
                properties.addElement(CIMProperty.fromXml(n));
        }
    }

    public String getClassName() {
        return className;
    }

    /**
     * The key properties, in property order, never null. Each is a copy holding the name, type,
     * value and Key qualifier; a key without a value gets a CIMValue that wraps null.
     */
    public Vector getKeyValuePairs() {
        Vector keys = new Vector();
        for (int i = 0; i < properties.size(); i++) {
            CIMProperty cp = (CIMProperty) properties.elementAt(i);
            if (cp.isKey()) {
                // The copy is made without qualifiers and only Key is added back. The caller's
                // pairs carry no other qualifiers, and changing them leaves the instance
                // untouched.
                CIMProperty key = cp.copy(false, false);
                key.addQualifier(CIMElement.findQualifier(cp.getQualifiers(), CIMQualifier.CIM_QUAL_KEY));
                if (key.getValue() == null)
                    key.setValue(new CIMValue(null, cp.getType()));
                keys.addElement(key);
            }
        }
        return keys;
    }

    /**
     * The property with this name, ignoring case, or null. It is the instance's own object, so
     * changing it changes the instance.
     */
    public CIMProperty getProperty(String name) {
        if (name == null)
            return null;
        for (int i = 0; i < properties.size(); i++) {
            CIMProperty cp = (CIMProperty) properties.elementAt(i);
            if (name.equalsIgnoreCase(cp.getName()))
                return cp;
        }
        return null;
    }

    /**
     * The properties (CIMProperty) of the instance.
     */
    public Vector getProperties() {
        return properties;
    }

    /**
     * Sets the value of a property; a property the instance does not have is added with the
     * value's type.
     */
    public void setProperty(String name, CIMValue value) {
        // Names match ignoring case, so "name" updates a property "Name" instead of adding a
        // second one.
        CIMProperty cp = getProperty(name);
        if (cp == null)
            properties.addElement(new CIMProperty(name, value));
        else
            cp.setValue(value);
    }

    /**
     * A new instance with copies of the properties that this instance's class itself declares,
     * or whose class is unknown.
     */
    public CIMInstance localElements() {
        CIMInstance ci = copyHeader(true);
        for (int i = 0; i < properties.size(); i++) {
            CIMProperty cp = (CIMProperty) properties.elementAt(i);
            String origin = cp.getOriginClass();
            // For example, for class X a property whose origin is superclass Y is dropped, while
            // one whose origin is "x" is kept.
            if (origin == null || origin.equalsIgnoreCase(className))
                ci.properties.addElement(cp.copy(true, true));
        }
        return ci;
    }

    /**
     * A new instance with copies of the properties named in propertyList (ignoring case; null
     * means all), without qualifiers unless includeQualifiers and without class origins unless
     * includeClassOrigin.
     */
    public CIMInstance filterProperties(String[] propertyList, boolean includeQualifiers,
        boolean includeClassOrigin) {
        // Instance qualifiers are also kept only when includeQualifiers is true.
        CIMInstance ci = copyHeader(includeQualifiers);
        for (int i = 0; i < properties.size(); i++) {
            CIMProperty cp = (CIMProperty) properties.elementAt(i);
            if (isListed(propertyList, cp.getName()))
                ci.properties.addElement(cp.copy(includeQualifiers, includeClassOrigin));
        }
        return ci;
    }

    private static boolean isListed(String[] propertyList, String name) {
        if (propertyList == null)
            return true;
        for (int i = 0; i < propertyList.length; i++) {
            // Null entries are skipped. An empty list keeps nothing, whereas a null list keeps
            // everything.
            if (propertyList[i] != null && propertyList[i].equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    private CIMInstance copyHeader(boolean withQualifiers) {
        CIMInstance ci = new CIMInstance(className);
        // The alias is carried over, so the MOF of a copy keeps "as alias".
        ci.alias = alias;
        if (withQualifiers)
            ci.qualifiers = (Vector) qualifiers.clone();
        return ci;
    }

    /**
     * The INSTANCE element with every property, qualifier and class origin; with a path, the
     * INSTANCEPATH element comes first.
     */
    public String toXml(CIMObjectPath path) throws MalformedURLException {
        return toXml(path, false, true, true, null);
    }

    /**
     * The INSTANCE element, preceded by the INSTANCEPATH of path when path is not null. The
     * properties are limited as localElements and filterProperties limit them.
     */
    public String toXml(CIMObjectPath path, boolean localOnly, boolean includeQualifiers,
        boolean includeClassOrigin, String[] propertyList) throws MalformedURLException {
        // localOnly is applied before propertyList; together they keep only the local properties
        // that are listed.
        CIMInstance ci = localOnly ? localElements() : this;
        ci = ci.filterProperties(propertyList, includeQualifiers, includeClassOrigin);
        StringBuffer sb = new StringBuffer();
        if (path != null) {
            CIMNameSpace ns = path.getFullNameSpace();
            String host = ns.getHost();
            sb.append("<INSTANCEPATH><NAMESPACEPATH><HOST>");
            // HOST is always written; a missing or empty host becomes localhost.
            sb.append(CIMElement.esc(host == null || host.length() == 0 ? "localhost" : host));
            sb.append("</HOST>").append(ns.toXml(true)).append("</NAMESPACEPATH>");
            sb.append(path.toXml()).append("</INSTANCEPATH>");
        }
        // The class name comes from this instance, and the content from the filtered copy.
        sb.append("<INSTANCE").append(CIMElement.attr("CLASSNAME", className)).append('>');
        // These qualifiers are empty unless includeQualifiers is set, because copyHeader copies
        // them only then.
        sb.append(CIMElement.qualifiersToXml(ci.qualifiers));
        for (int i = 0; i < ci.properties.size(); i++)
            sb.append(((CIMProperty) ci.properties.elementAt(i)).toXml(includeQualifiers, includeClassOrigin));
        sb.append("</INSTANCE>");
        return sb.toString();
    }

    /**
     * The alias the MOF compiler gave this instance, or null.
     */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * The instance in MOF: {@code instance of Class as $alias { Name = "x"; Size = 5; };}. Strings,
     * characters, dates and references are quoted, arrays are listed in braces and properties
     * without a value are left out.
     */
    public String toMOF() {
        StringBuffer sb = new StringBuffer("instance of ").append(className);
        if (alias != null)
            sb.append(" as ").append(alias);
        sb.append("\n{\n");
        for (int i = 0; i < properties.size(); i++) {
            CIMProperty cp = (CIMProperty) properties.elementAt(i);
            CIMValue v = cp.getValue();
            // A property without a value is left out rather than written as NULL, while a null
            // element inside an array is written as NULL.
            if (v == null || v.getValue() == null)
                continue;
            sb.append("    ").append(cp.getName()).append(" = ");
            Object o = v.getValue();
            if (o instanceof Vector) {
                Vector items = (Vector) o;
                sb.append('{');
                for (int j = 0; j < items.size(); j++) {
                    if (j > 0)
                        sb.append(", ");
                    sb.append(mofConstant(items.elementAt(j)));
                }
                sb.append('}');
            } else {
                sb.append(mofConstant(o));
            }
            sb.append(";\n");
        }
        sb.append("};\n");
        return sb.toString();
    }

    private static String mofConstant(Object o) {
        if (o == null)
            return "NULL";
        // Numbers and booleans are written bare, without quotes.
        if (o instanceof Number || o instanceof Boolean)
            return o.toString();
        String s = o.toString();
        // For example, the char A becomes 'A' and the string a"b becomes "a\"b".
        char quote = (o instanceof Character) ? '\'' : '"';
        StringBuffer sb = new StringBuffer().append(quote);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Both kinds of quote and the backslash are escaped, whichever delimiter is used;
            // control characters other than newline and tab pass through unchanged.
            if (c == '"' || c == '\'' || c == '\\')
                sb.append('\\').append(c);
            else if (c == '\n')
                sb.append("\\n");
            else if (c == '\t')
                sb.append("\\t");
            else
                sb.append(c);
        }
        return sb.append(quote).toString();
    }

    public String toString() {
        return toMOF();
    }
}
