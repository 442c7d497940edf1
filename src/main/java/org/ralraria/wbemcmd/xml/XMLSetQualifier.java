/*
 * Creates a qualifier type, or replaces it if it exists. execute parses the QualifierDeclaration
 * into a CIMQualifierType and first tries to create it. It falls back to setQualifierType only
 * when the create fails with CIM_ERR_ALREADY_EXISTS. setQualifier sends the declaration's XML from
 * the client side.
 */
package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMQualifierType;
import org.ralraria.wbem.client.CIMOMHandle;

/**
* Class to process WBEM SetQualifier requests: creates the qualifier type, or replaces it.
**/
public class XMLSetQualifier extends XMLQualifier
{
    static String commandName = "SetQualifier";

    public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl)
	throws MalformedURLException, CIMException
    {
	XMLNode child = node == null ? null : node.findElementAndParameter("QualifierDeclaration");
	if (child == null) throw new CIMException("CIM_ERR_INVALID_PARAMETER", "Missing QualifierDeclaration");
	CIMQualifierType cqt = new CIMQualifierType();
	processQualifierDecl(child, cqt);
	// The qualifier's name becomes the object name of the path object the caller passed in, so the
	// caller's path is changed too.
	path.setObjectName(cqt.getName());
	try
	{
	    hdl.createQualifierType(path, cqt);
	}
	catch(CIMException ce)
	{
	    // Any other error ID is rethrown unchanged, so the replace runs only for an existing
	    // qualifier.
	    if (!"CIM_ERR_ALREADY_EXISTS".equals(ce.getID())) throw ce;
	    hdl.setQualifierType(path, cqt);
	}
    }

    public static void setQualifier(HTTPOutput output, CIMObjectPath path, CIMQualifierType cqt)
	throws CIMException
    {
	output.setMethod(commandName);
	String extra;
	try
	{
	    extra = "<IPARAMVALUE NAME=\"QualifierDeclaration\">" + cqt.toXml() + "</IPARAMVALUE>";
	}
	catch(Exception e)
	{
	    throw failed(e);
	}
	XMLOperationGeneric.intrinsicMethod(output, path, commandName, extra);
    }
}
