/*
 * Handles CreateInstance. execute builds the instance from the request, creates it through the
 * CIMOM handle and writes the new instance's path as XML. createInstance sends an instance to a
 * server and reads the returned instance name into a path.
 */
package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMInstanceException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbem.client.CIMOMHandle;

/**
* Class to process WBEM CreateInstance requests.
**/
public class XMLCreateInstance extends XMLClass {
	static String commandName = "CreateInstance";

	public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl)
		throws MalformedURLException, CIMException
	{
		CIMInstance cimInstance;
		CIMObjectPath realPath;
		CIMProperty key;
		Vector keys;

		node.mustGetAttribute(XMLParameters.paramName);
		node = node.getChild();
		if (node == null) {
			throw new CIMException("CIM_ERR_INVALID_PARAMETER",
				"Could not find child on <IPARAMVALUE> element");
		}
		cimInstance = new CIMInstance(node);
		// A __Namespace instance creates the namespace its Name holds.
		if (XMLEnumerateInstanceNames.NAMESPACE_CLASS.equalsIgnoreCase(cimInstance.getClassName())) {
			String name = (String)cimInstance.getProperty("Name").getValue().getValue();
			hdl.createNameSpace(new org.ralraria.wbem.cim.CIMNameSpace("", name));
			pw.println(XMLEnumerateInstanceNames.nameSpaceName(name));
			return;
		}
	
		keys = cimInstance.getKeyValuePairs();
		// Every key property must carry a value. The first one that is null stops the request with
		// CIM_ERR_MISSING_KEY before anything is created.
		for (int i = 0; i < keys.size(); i++) {
			key = (CIMProperty)keys.elementAt(i);
			if (key.getValue().getValue() == null) {
				throw new CIMInstanceException("CIM_ERR_MISSING_KEY",
					"Key must be provided!");
			}
		}
		realPath = new CIMObjectPath(cimInstance.getClassName(),cimInstance.getKeyValuePairs());
		// The namespace comes from the request path, while the class name and keys come from the
		// instance itself.
		realPath.setNameSpace(path.getNameSpace());

		hdl.createInstance(realPath, cimInstance);

		CIMObjectPath newpath = new CIMObjectPath(cimInstance.getClassName(),cimInstance.getKeyValuePairs());
		newpath.setNameSpace(path.getNameSpace());
	
		pw.println(newpath.toXml());
	}
	

	public static CIMObjectPath createInstance(HTTPOutput output, CIMObjectPath path, 
												CIMInstance cimInstance) throws CIMException
	{
		path.getObjectName();
	
		output.setMethod(commandName);

		// Only the path's keys are checked here. A path without keys is refused before the request
		// is sent.
		Vector validKeys = path.getKeys();
		if((validKeys == null)||(validKeys.size() == 0)){
			throw new CIMException("CIM_ERR_INVALID_PARAMETER", "The path ("+path+") " +
				"for the instance does not specify any keys");
		}
	
		String instanceDefn;
		try {
			instanceDefn = cimInstance.toXml(null);
		} catch(java.net.MalformedURLException url) {
			throw new CIMException("CIM_ERR_FAILED", url);
		}
	
		XMLNode result = XMLOperationGeneric.intrinsicMethod(output, path, commandName, 
			"<IPARAMVALUE NAME=\"NewInstance\">" + instanceDefn + "</IPARAMVALUE>");
		
		
		if(result != null){
			CIMObjectPath cimPath = new CIMObjectPath();
			// getInstanceName finds the INSTANCENAME in the reply and sets only the class name and
			// keys, so the request path's namespace is added afterwards. A null reply throws
			// CIM_ERR_FAILED.
			getInstanceName(result, cimPath);
	
			cimPath.setNameSpace(path.getNameSpace());
			return cimPath;
		}else{
			throw new CIMException("CIM_ERR_FAILED", "Failed to create instance");
		}
	}
}
