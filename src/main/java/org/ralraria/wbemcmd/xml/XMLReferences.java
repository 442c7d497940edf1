/*
 * Handles the References operation on both sides of the wire. execute reads the object name and
 * the filters from the request, fetches the referencing associations from the CIMOM handle and
 * writes them together with their paths. getNames sends the same parameters from the client side
 * through XMLOperationGeneric.intrinsicMethod and reads the returned objects with their paths.
 */
package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;

/**
* Class to process WBEM References requests.
**/
public class XMLReferences extends XMLClass
{
    static String commandName = "References";

    /**
     * ObjectName (required), ResultClass, Role, IncludeQualifiers (true), IncludeClassOrigin
     * (false), PropertyList; writes each association as VALUE.OBJECTWITHPATH.
     */
    public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl)
	throws MalformedURLException, CIMException
    {
	path = readObjectName(node, path);
	String role = node.extractParameterValue(XMLParameters.XMLP_ROLE, null);
	String[] propertyList = node.extractParameterStringArray(XMLParameters.XMLP_PROPERTYLIST);
	boolean includeQualifiers = node.extractParameterValue(XMLParameters.XMLP_QUAL, true);
	boolean includeClassOrigin = node.extractParameterValue(XMLParameters.XMLP_ORIGIN, false);
	String resultClass = node.extractParameterValueAttr(XMLParameters.XMLP_RESULTCLASS,
	    XMLNode.XML_ELEMENT_CLASSNAME, XMLParameters.paramName);

	// Qualifiers are always requested from the handle, passing true. The caller's
	// includeQualifiers goes to writeObjectsWithPath instead.
	Enumeration e = hdl.references(path, resultClass, role, true, includeClassOrigin, propertyList);
	writeObjectsWithPath(pw, e, path, includeQualifiers, includeClassOrigin, propertyList);
    }

    /**
     * Client side: the association instances (CIMInstance) that refer to path.
     */
    public static Enumeration getNames(HTTPOutput output, CIMObjectPath path, String resultClass,
				       String role, boolean includeQualifiers,
				       boolean includeClassOrigin, String[] propertyList)
	throws CIMException
    {
	Vector params = new Vector();
	output.setMethod(commandName);
	if (role != null) params.addElement(new Param(XMLParameters.XMLP_ROLE, role));
	// Both flags are sent whatever their values. Role, result class and property list are left out
	// when they are null.
	params.addElement(new Param(XMLParameters.XMLP_QUAL, includeQualifiers));
	params.addElement(new Param(XMLParameters.XMLP_ORIGIN, includeClassOrigin));
	String extra = objectNameParam(path);
	if (resultClass != null) extra += classNameParam(XMLParameters.XMLP_RESULTCLASS, resultClass);
	// A null list sends no PropertyList element at all. An empty array still sends an empty
	// VALUE.ARRAY. A list such as {"Name", "Size"} gives two VALUE elements, with each name
	// escaped.
	if (propertyList != null)
	{
	    extra += "<IPARAMVALUE NAME=\"" + XMLParameters.XMLP_PROPERTYLIST + "\"><VALUE.ARRAY>";
	    for (int i = 0; i < propertyList.length; i++)
		extra += "<VALUE>" + XMLCIM.xmlCIMEscape.XMLEscape(propertyList[i]) + "</VALUE>";
	    extra += "</VALUE.ARRAY></IPARAMVALUE>";
	}

	XMLNode result = XMLOperationGeneric.intrinsicMethod(output, path, commandName, params, extra);
	return readObjectsWithPath(result);
    }
}
