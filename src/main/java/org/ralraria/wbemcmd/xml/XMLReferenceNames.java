/*
 * Handles the ReferenceNames operation on both sides of the wire. execute reads the request's
 * object name, role and result class, asks the CIMOM handle for the paths of the referring
 * associations and prints each path's XML. getNames builds the same parameters on the client side,
 * sends them through XMLOperationGeneric.intrinsicMethod under the shared commandName and reads
 * the reply back into paths.
 */
package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;

/**
* Class to process WBEM ReferenceNames requests.
**/
public class XMLReferenceNames extends XMLClass
{
    static String commandName = "ReferenceNames";

    /**
     * ObjectName (required), ResultClass, Role; writes the INSTANCENAME of each association.
     */
    public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl)
	throws MalformedURLException, CIMException
    {
	path = readObjectName(node, path);
	String role = node.extractParameterValue(XMLParameters.XMLP_ROLE, null);
	String resultClass = node.extractParameterValueAttr(XMLParameters.XMLP_RESULTCLASS,
	    XMLNode.XML_ELEMENT_CLASSNAME, XMLParameters.paramName);

	Enumeration e = hdl.referenceNames(path, resultClass, role);
	// When the handle returns no enumeration at all, nothing is written and the reply body stays
	// empty.
	if (e == null) return;
	while (e.hasMoreElements())
	{
	    pw.println(((CIMObjectPath) e.nextElement()).toXml());
	}
    }

    /**
     * Client side: the paths (CIMObjectPath) of the associations that refer to path.
     */
    public static Enumeration getNames(HTTPOutput output, CIMObjectPath path, String resultClass,
				       String role) throws CIMException
    {
	Vector params = new Vector();
	output.setMethod(commandName);
	// Role travels in params only when it is set, while the object name and the optional result
	// class are concatenated into extra as text.
	if (role != null) params.addElement(new Param(XMLParameters.XMLP_ROLE, role));
	String extra = objectNameParam(path);
	if (resultClass != null) extra += classNameParam(XMLParameters.XMLP_RESULTCLASS, resultClass);

	XMLNode result = XMLOperationGeneric.intrinsicMethod(output, path, commandName, params, extra);
	return readPaths(result, path);
    }
}
