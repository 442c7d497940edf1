/*
 * Serves and sends ModifyInstance. The server reads the ModifiedInstance parameter, takes the
 * target path either from its INSTANCENAME or from the instance's own keys, and passes path and
 * instance to the handle's setInstance. The client sends path and instance wrapped in a
 * VALUE.NAMEDINSTANCE.
 */
package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;

/**
* Class to process WBEM ModifyInstance requests.
**/
public class XMLModifyInstance extends XMLClass
{
    static String commandName = "ModifyInstance";

    /**
     * ModifiedInstance (required): a VALUE.NAMEDINSTANCE, or a bare INSTANCE whose keys give the path.
     */
    public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl)
	throws MalformedURLException, CIMException
    {
	XMLNode child = node == null ? null : node.findElementAndParameter("ModifiedInstance");
	if (child == null) throw new CIMException("CIM_ERR_INVALID_PARAMETER", "Missing ModifiedInstance");

	CIMInstance ci;
	if (child.getToken() == XMLNode.XML_ELEMENT_VALUE_NAMEDINSTANCE)
	{
	    XMLNode name = child.mustGetChild();
	    // getInstanceName fills the request path in place with the class and keys of the
	    // INSTANCENAME, which must be the wrapper's first child.
	    getInstanceName(name, path);
	    XMLNode inst = name.getNext();
	    if (inst == null) throw new CIMException("CIM_ERR_INVALID_PARAMETER", "Missing INSTANCE");
	    ci = new CIMInstance(inst.mustFindElement(XMLNode.XML_ELEMENT_INSTANCE));
	}
	else
	{
	    ci = new CIMInstance(child.mustFindElement(XMLNode.XML_ELEMENT_INSTANCE));
	    String nameSpace = path.getNameSpace();
	    // A bare INSTANCE supplies its own class name and key values as the path, kept in the
	    // request's namespace.
	    path = new CIMObjectPath(ci.getClassName(), ci.getKeyValuePairs());
	    path.setNameSpace(nameSpace);
	}
	hdl.setInstance(path, ci);
    }

    /**
     * Client side: replaces the instance at path (its keys, or the instance's own when it has none).
     */
    public static void modifyInstance(HTTPOutput output, CIMObjectPath path, CIMInstance ci)
	throws CIMException
    {
	output.setMethod(commandName);
	String extra;
	try
	{
	    extra = "<IPARAMVALUE NAME=\"ModifiedInstance\"><VALUE.NAMEDINSTANCE>" + path.toXml()
		+ ci.toXml(null) + "</VALUE.NAMEDINSTANCE></IPARAMVALUE>";
	}
	catch(Exception e)
	{
	    // failed returns a CIMException unchanged and wraps any other serializer error as
	    // CIM_ERR_FAILED.
	    throw failed(e);
	}
	XMLOperationGeneric.intrinsicMethod(output, path, commandName, extra);
    }
}
