/*
 * Handles DeleteInstance on both sides. execute passes the InstanceName element and path to
 * getInstanceName, then deletes path through the handle. deleteInstance sends the same operation
 * from a client, with path's keys as that parameter.
 */
package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;

/**
* Class to process WBEM DeleteInstance requests.
**/
public class XMLDeleteInstance extends XMLClass
{
    static String commandName = "DeleteInstance";

    /**
     * InstanceName (required).
     */
    public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl)
	throws MalformedURLException, CIMException
    {
	// A null node, as for a request with no parameters, counts as a missing InstanceName and fails
	// with CIM_ERR_INVALID_PARAMETER.
	XMLNode child = node == null ? null : node.findElementAndParameter(XMLParameters.XMLP_INSTANCENAME);
	if (child == null)
	    throw new CIMException("CIM_ERR_INVALID_PARAMETER", "Missing " + XMLParameters.XMLP_INSTANCENAME);
	getInstanceName(child, path);
	hdl.deleteInstance(path);
    }

    public static void deleteInstance(HTTPOutput output, CIMObjectPath path) throws CIMException
    {
	output.setMethod(commandName);
	XMLOperationGeneric.intrinsicMethod(output, path, commandName,
	    instanceNameToKey(path, XMLParameters.XMLP_INSTANCENAME));
    }
}
