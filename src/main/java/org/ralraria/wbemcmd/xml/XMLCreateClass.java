/*
 * Handles CreateClass in both directions. execute builds a CIMClass from the IPARAMVALUE's child
 * and passes it to the CIMOM handle with the request path. createClass serializes a class into a
 * NewClass IPARAMVALUE and sends it through intrinsicMethod under the CreateClass method name.
 */
package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;

/**
* Class to process WBEM CreateClass requests.
**/
public class XMLCreateClass extends XMLGetClass {
	static String commandName = "CreateClass";

	public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl)
		throws MalformedURLException, CIMException
	{
		CIMClass cimClass;

		node = node.getChild();
		if (node == null) {
			throw new CIMException("CIM_ERR_INVALID_PARAMETER",
				"Could not find child on <IPARAMVALUE> element");
		}

		cimClass = new CIMClass(node);

		hdl.createClass(path, cimClass);
	}


public static void createClass(HTTPOutput output, CIMObjectPath path, CIMClass cimClass) throws CIMException 
{
	String classDefn;

	output.setMethod(commandName);

	try {
		// A MalformedURLException from serialization is reported as CIM_ERR_FAILED.
		classDefn = cimClass.toXml(true);
	} catch(java.net.MalformedURLException url) {
		throw new CIMException("CIM_ERR_FAILED", "Could not convert class to XML " + url);
	}

	XMLOperationGeneric.intrinsicMethod(output, path, commandName, 
		"<IPARAMVALUE NAME=\"NewClass\">" + classDefn + "</IPARAMVALUE>");
}
}
