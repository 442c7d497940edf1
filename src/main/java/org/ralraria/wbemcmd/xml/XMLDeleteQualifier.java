/*
 * Handles DeleteQualifier. On the server, the qualifier name from the request becomes path's
 * object name before the handle deletes that qualifier type. On the client, path's object name
 * travels the other way, as the qualifier name parameter.
 */
package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;

/**
* Class to process WBEM DeleteQualifier requests.
**/
public class XMLDeleteQualifier extends XMLQualifier
{
    static String commandName = "DeleteQualifier";

    public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl)
	throws MalformedURLException, CIMException
    {
	path.setObjectName(getQualifierName(node));
	hdl.deleteQualifierType(path);
    }

    /**
     * Client side: deletes the qualifier type named by path's object name.
     */
    public static void deleteQualifier(HTTPOutput output, CIMObjectPath path) throws CIMException
    {
	Vector params = new Vector();
	// The name is recorded on output so HTTPOutput.post can send it as the CIMMethod header. It
	// stays set until the next setMethod.
	output.setMethod(commandName);
	params.addElement(new Param(XMLP_QUALIFIERNAME, path.getObjectName()));
	XMLOperationGeneric.intrinsicMethod(output, path, commandName, params);
    }
}
