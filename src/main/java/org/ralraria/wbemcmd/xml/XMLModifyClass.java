/*
 * Handles the ModifyClass operation. On the serving side, execute expects the IPARAMVALUE named
 * ModifiedClass, parses its first child as a class, names the path after that class and stores it
 * through the handle's setClass. On the client side, modifyClass wraps the class XML in the same
 * IPARAMVALUE and sends it with an empty parameter list.
 */
package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;

public class XMLModifyClass extends XMLClass
{
  static String commandName = "ModifyClass";

  public void execute(HTTPWriter pw, XMLNode node,  CIMObjectPath path,
					  CIMOMHandle hdl)
					  throws MalformedURLException, CIMException
  {
	String name = node.mustGetAttribute(XMLParameters.paramName);
	// The name comparison ignores case; any other parameter name is rejected.
	if (!name.equalsIgnoreCase(XMLParameters.XMLP_MODIFIED_CLASS))
	{
		throw new CIMException(
		   "CIM_ERR_INVALID_PARAMETER",
			"Parameter name was " + name);
	}
	/* Parse a class from here */

	node = node.getChild();
	// An IPARAMVALUE with no child element has no class to parse.
	if( node == null )
	{
		throw new CIMException(
			"CIM_ERR_INVALID_PARAMETER",
			   "No element within <IPARAMVALUE>");
	}
	CIMClass cimClass = new CIMClass(node);
	// The target name comes from the parsed class, not from the request path.
	path.setObjectName(cimClass.getName());
	hdl.setClass(path, cimClass);
  }

  public static void modifyClass(HTTPOutput output, CIMObjectPath path,
	CIMClass cimClass) throws CIMException
  {
        Vector params = new Vector();

        path.getObjectName();
        output.setMethod(commandName);

	try
	{
	        // The reply node is discarded; failure shows up only as an exception.
	        XMLOperationGeneric.intrinsicMethod(output,
			path, commandName, params,
			"<IPARAMVALUE NAME=\"ModifiedClass\">" +
			 cimClass.toXml(true) + "</IPARAMVALUE>" );
	 }
	 catch (MalformedURLException mue)
	 {
        	// A MalformedURLException is turned into CIM_ERR_FAILED, the only kind of error this
        	// method declares.
        	throw new CIMException("CIM_ERR_FAILED");
	 }
  }
}
