/*
 * Serves and sends EnumerateQualifiers. The server side writes every qualifier type the handle
 * returns for the request's namespace. The client side rebuilds CIMQualifierType objects from the
 * QUALIFIER.DECLARATION elements of the reply.
 */
package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Enumeration;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMQualifierType;
import org.ralraria.wbem.client.CIMOMHandle;
import org.ralraria.wbemcmd.utils.SimpleEnum;

/**
* Class to process WBEM EnumerateQualifiers requests.
**/
public class XMLEnumerateQualifiers extends XMLQualifier
{
    static String commandName = "EnumerateQualifiers";

    public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl)
	throws MalformedURLException, CIMException
    {
	Enumeration e = hdl.enumQualifierTypes(path);
	if (e == null) return;
	while (e.hasMoreElements())
	{
	    pw.println(((CIMQualifierType) e.nextElement()).toXml());
	}
    }

    /**
     * Client side: the qualifier types (CIMQualifierType) of the namespace of path.
     */
    public static Enumeration getQualifiers(HTTPOutput output, CIMObjectPath path) throws CIMException
    {
	output.setMethod(commandName);
	// The operation takes no parameters besides the namespace path, so no extra XML is sent; the
	// cast selects the String overload.
	XMLNode result = XMLOperationGeneric.intrinsicMethod(output, path, commandName, (String) null);
	SimpleEnum se = new SimpleEnum();
	for (; result != null; result = result.getNext())
	{
	    // Other sibling elements in IRETURNVALUE are skipped rather than failing the call.
	    if (result.getToken() != XMLNode.XML_ELEMENT_QUALIFIER_DECLARATION) continue;
	    CIMQualifierType cqt = new CIMQualifierType();
	    processQualifierDecl(result, cqt);
	    se.addElement(cqt);
	}
	return se;
    }
}
