package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;
import org.ralraria.wbemcmd.utils.SimpleEnum;

/**
* Class to process WBEM EnumerateInstanceNames requests.
**/
public class XMLEnumerateInstanceNames extends XMLClass
{
    /**
     * Sent both as the HTTP method and as the IMETHODCALL name by getNames.
     */
    static String commandName = "EnumerateInstanceNames";

    /** The class whose instances stand for namespaces (Name holds the full namespace name). */
    public static final String NAMESPACE_CLASS = "__Namespace";

    /**
     * The INSTANCENAME of the __Namespace instance of a namespace.
     */
    static String nameSpaceName(String nameSpace)
    {
	// The namespace is escaped because it becomes element text; the class name is a constant and
	// goes in as it is.
	return "<INSTANCENAME CLASSNAME=\"" + NAMESPACE_CLASS + "\"><KEYBINDING NAME=\"Name\">"
	    + "<KEYVALUE VALUETYPE=\"string\">" + XMLCIM.xmlCIMEscape.XMLEscape(nameSpace)
	    + "</KEYVALUE></KEYBINDING></INSTANCENAME>";
    }

    /**
     * ClassName (required); writes the INSTANCENAME of every instance of the class and its subclasses.
     */
    public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl)
	throws MalformedURLException, CIMException
    {
	String className = readClassName(node);
	if (className == null) throw new CIMException("CIM_ERR_INVALID_PARAMETER", "Missing ClassName");

	// Matched ignoring case, so "__NAMESPACE" is also answered from the namespace list and never
	// reaches enumInstances.
	if (className.equalsIgnoreCase(NAMESPACE_CLASS))
	{
	    // the namespaces below the request's, one __Namespace name each (Name = full name)
	    Enumeration e = hdl.enumNameSpace(new CIMObjectPath("", path.getNameSpace()), true);
	    // A null enumeration writes nothing, leaving an empty reply.
	    while (e != null && e.hasMoreElements())
	    {
		pw.println(nameSpaceName((String) e.nextElement()));
	    }
	    return;
	}
	// This changes the caller's path object, which keeps its namespace and now names the requested
	// class.
	path.setObjectName(className);
	Enumeration e = hdl.enumInstances(path, true);
	// No instances means nothing is written; it is not an error.
	if (e == null) return;
	while (e.hasMoreElements())
	{
	    pw.println(((CIMObjectPath) e.nextElement()).toXml());
	}
    }

    /**
     * Client side: the instance names (CIMObjectPath) of the class of path.
     */
    public static Enumeration getNames(HTTPOutput output, CIMObjectPath path) throws CIMException
    {
	output.setMethod(commandName);
	XMLNode result = XMLOperationGeneric.intrinsicMethod(output, path, commandName,
	    classNameParam(XMLParameters.XMLP_CLASSNAME, path.getObjectName()));
	// Names without a namespace take the namespace of path.
	return readPaths(result, path);
    }

    /**
     * Client side: the full names (String) of the namespaces below the namespace of path.
     */
    public static Enumeration getNameSpaces(HTTPOutput output, CIMObjectPath path) throws CIMException
    {
	// Only the namespace of path is kept; its object name and keys are replaced.
	CIMObjectPath cop = new CIMObjectPath(NAMESPACE_CLASS, path.getNameSpace());
	Enumeration e = getNames(output, cop);
	SimpleEnum se = new SimpleEnum();
	while (e.hasMoreElements())
	{
	    Vector keys = ((CIMObjectPath) e.nextElement()).getKeys();
	    // Only the first key is read. A name without keys adds nothing, so the result can be
	    // shorter than the reply.
	    if (keys != null && keys.size() > 0)
		se.addElement(String.valueOf(((CIMProperty) keys.elementAt(0)).getValue().getValue()));
	}
	return se;
    }

    /**
     * Client side: creates a namespace (full name) as a __Namespace instance.
     */
    public static void createNameSpace(HTTPOutput output, CIMObjectPath path, String nameSpace)
	throws CIMException
    {
	// The instance is created in the namespace of path. Name carries the full new name, the same
	// form getNameSpaces returns.
	output.setMethod("CreateInstance");
	XMLOperationGeneric.intrinsicMethod(output, path, "CreateInstance",
	    "<IPARAMVALUE NAME=\"NewInstance\"><INSTANCE CLASSNAME=\"" + NAMESPACE_CLASS + "\">"
	    + "<PROPERTY NAME=\"Name\" TYPE=\"string\"><VALUE>" + XMLCIM.xmlCIMEscape.XMLEscape(nameSpace)
	    + "</VALUE></PROPERTY></INSTANCE></IPARAMVALUE>");
    }
}
