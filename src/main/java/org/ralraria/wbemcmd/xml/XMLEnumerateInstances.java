/*
 * Serves and sends the EnumerateInstances operation. On the server, execute reads the class name
 * and flags from the request, asks the CIMOM handle for the instances and writes each one as a
 * VALUE.NAMEDINSTANCE with a rebuilt path. On the client, getInstances posts the request through
 * XMLOperationGeneric and turns the returned elements back into CIMInstance objects.
 */
package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;
import org.ralraria.wbemcmd.utils.SimpleEnum;

/**
* Class to process WBEM EnumerateInstances requests.
**/
public class XMLEnumerateInstances extends XMLClass
{
    static String commandName = "EnumerateInstances";

    /**
     * ClassName (required), LocalOnly (true), DeepInheritance (true), IncludeQualifiers (true),
     * IncludeClassOrigin (false), PropertyList; writes VALUE.NAMEDINSTANCE*.
     */
    public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl)
	throws MalformedURLException, CIMException
    {
	String className = readClassName(node);
	if (className == null) throw new CIMException("CIM_ERR_INVALID_PARAMETER", "Missing ClassName");
	String[] propertyList = node.extractParameterStringArray(XMLParameters.XMLP_PROPERTYLIST);
	boolean localOnly = node.extractParameterValue(XMLParameters.XMLP_LOCAL, true);
	boolean deep = node.extractParameterValue("DeepInheritance", true);
	boolean includeQualifiers = node.extractParameterValue(XMLParameters.XMLP_QUAL, true);
	boolean includeClassOrigin = node.extractParameterValue(XMLParameters.XMLP_ORIGIN, false);

	path.setObjectName(className);
	// localOnly goes both to the handle and to the serializer below, so it affects what is fetched
	// and what is written.
	Enumeration e = hdl.enumInstances(path, deep, localOnly);
	if (e == null) return;
	while (e.hasMoreElements())
	{
	    CIMInstance ci = (CIMInstance) e.nextElement();
	    // The path is built from the instance's own class name and key values, not from the
	    // requested class, so each instance is named by the class it reports; the namespace comes
	    // from the request path.
	    CIMObjectPath cop = new CIMObjectPath(ci.getClassName(), ci.getKeyValuePairs());
	    cop.setNameSpace(path.getNameSpace());
	    pw.println("<VALUE.NAMEDINSTANCE>");
	    pw.println(cop.toXml());
	    // null is passed where writeObjectsWithPath passes the path, because the name was already
	    // written on the line before.
	    pw.println(ci.toXml(null, localOnly, includeQualifiers, includeClassOrigin, propertyList));
	    pw.println("</VALUE.NAMEDINSTANCE>");
	}
    }

    /**
     * Client side: the instances (CIMInstance) of the class of path, qualifiers included.
     */
    public static Enumeration getInstances(HTTPOutput output, CIMObjectPath path, boolean deep,
					   boolean localOnly) throws CIMException
    {
	Vector params = new Vector();
	output.setMethod(commandName);
	params.addElement(new Param(XMLParameters.XMLP_LOCAL, localOnly));
	params.addElement(new Param("DeepInheritance", deep));
	// IncludeQualifiers is always sent as true, so callers of this method cannot turn qualifiers
	// off.
	params.addElement(new Param(XMLParameters.XMLP_QUAL, true));

	XMLNode result = XMLOperationGeneric.intrinsicMethod(output, path, commandName, params,
	    classNameParam(XMLParameters.XMLP_CLASSNAME, path.getObjectName()));
	SimpleEnum se = new SimpleEnum();
	// A reply may hold VALUE.NAMEDINSTANCE wrappers or bare INSTANCE elements. For a wrapper, the
	// INSTANCE is searched among its children, past the name. Other elements, and wrappers without
	// an INSTANCE, are dropped without error.
	for (; result != null; result = result.getNext())
	{
	    XMLNode inst = result;
	    if (result.getToken() == XMLNode.XML_ELEMENT_VALUE_NAMEDINSTANCE)
	    {
		inst = result.getChild();
		// continue still advances result through the loop's update step.
		if (inst == null) continue;
		inst = inst.findElement(XMLNode.XML_ELEMENT_INSTANCE);
	    }
	    if (inst != null && inst.getToken() == XMLNode.XML_ELEMENT_INSTANCE)
		se.addElement(new CIMInstance(inst));
	}
	return se;
    }
}
