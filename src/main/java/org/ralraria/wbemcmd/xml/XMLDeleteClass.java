/*
 * Handles DeleteClass. execute reads the class name from the request parameter, sets it as the
 * path's object name and deletes through the CIMOM handle. deleteClass sends the path's object
 * name to a server as the ClassName parameter.
 */
package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;

/**
* Class to process WBEM DeleteClass requests.
**/
public class XMLDeleteClass extends XMLClass {
	static String commandName = "DeleteClass";

public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl)
		throws MalformedURLException, CIMException
{
	String className = node.extractParameterValueAttr(XMLParameters.XMLP_CLASSNAME, XMLNode.XML_ELEMENT_CLASSNAME,
		XMLParameters.paramName);
	if (className == null) {
		throw new CIMException("CIM_ERR_INVALID_CLASS");
	}

	path.setObjectName(className);

	hdl.deleteClass(path);
}




	public static void deleteClass(HTTPOutput output, CIMObjectPath path) throws CIMException
	{
		Vector params = new Vector();

		path.getNameSpace();
		String className = path.getObjectName();
		
		output.setMethod(commandName);

		if(className == null) {
			throw new CIMException("CIM_ERR_INVALID_CLASS");
		}
	
		// The value is sent as a CLASSNAME element; for example, class CIM_Foo gives <CLASSNAME
		// NAME="CIM_Foo"/>.
		params.addElement(
			new Param(XMLParameters.XMLP_CLASSNAME, Param.VALUESET,
				"<CLASSNAME NAME=\"" + className + "\"/>"));
	
		XMLOperationGeneric.intrinsicMethod(output, path, commandName, params);
	}
}
