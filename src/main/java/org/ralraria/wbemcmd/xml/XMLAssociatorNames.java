/*
 * Implements AssociatorNames on both sides of the wire. execute serves a request: it reads the
 * optional role filters, rebuilds the source path from the ObjectName parameter, asks the CIMOM
 * handle for associated paths and prints each one as XML. getNames sends the same request as a
 * client, encoding the arguments as IPARAMVALUE elements, and turns each returned element back
 * into a CIMObjectPath.
 */
package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;
import org.ralraria.wbemcmd.utils.SimpleEnum;

public
class XMLAssociatorNames extends XMLClass
{
    static String commandName = "AssociatorNames";

    /**
     * node is the first IPARAMVALUE of the request, and path holds only the request namespace. A
     * parameter that is absent comes back as null and is passed to associatorNames as null.
     */
    public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl) throws MalformedURLException, CIMException
    {
	String role =
	    node.extractParameterValue(XMLParameters.XMLP_ROLE, null);
	String resultRole = 
 	    node.extractParameterValue(XMLParameters.XMLP_RESULTROLE, null);

        // Build the source path from the ObjectName parameter
        for(
            XMLNode tmpNode = node; 
            tmpNode != null; 
            tmpNode = tmpNode.getNext())
        {
            // Only the first IPARAMVALUE named ObjectName is used; other elements and parameters
            // are skipped.
            if (tmpNode.getToken() != XMLNode.XML_ELEMENT_IPARAMVALUE)
                continue;
            String attr = tmpNode.getAttribute(XMLParameters.paramName);
            if (attr != null && 
                attr.equalsIgnoreCase(XMLParameters.XMLP_OBJECTNAME))
            {
                tmpNode = tmpNode.getChild();
                if (null == tmpNode)
                    throw new CIMException("CIM_ERR_FAILED",
                        "Needed a child for <IPARAMVALUE> when handling "+
                        "AssociatorNames");

                int token = tmpNode.getToken();
                // A CLASSNAME replaces path with a class path in the same namespace, and an
                // INSTANCENAME fills its keys into the existing path. Any other child leaves path
                // holding only the namespace.
                if (token == XMLNode.XML_ELEMENT_CLASSNAME)
                {
                    path = new CIMObjectPath( 
                        tmpNode.mustGetAttribute("NAME"),
                        path.getNameSpace());
                }
                else if (token == XMLNode.XML_ELEMENT_INSTANCENAME)
                {
                    XMLClass.getInstanceName(tmpNode, path);
                }
                break;
            }
        }

	String resultClass = node.extractParameterValueAttr(
            XMLParameters.XMLP_RESULTCLASS, 
            XMLNode.XML_ELEMENT_CLASSNAME,
            XMLParameters.paramName);
	String assocClass = node.extractParameterValueAttr(
            XMLParameters.XMLP_ASSOCCLASS,
            XMLNode.XML_ELEMENT_CLASSNAME,
            XMLParameters.paramName);

	// A null enumeration writes nothing, which leaves the IRETURNVALUE empty.
	Enumeration enumeration = hdl.associatorNames(path, assocClass, resultClass, role, resultRole);
	if (enumeration != null)
	{
	    while(enumeration.hasMoreElements())
	    {
		CIMObjectPath cop = (CIMObjectPath) enumeration.nextElement();
		cop.getFullNameSpace();
		pw.println(cop.toXml());
	    }
	}
    }

    /**
     * Client side: sends the request through output and returns a SimpleEnum of CIMObjectPath,
     * which is empty when the reply has no result.
     */
    public static Enumeration getNames(HTTPOutput output, CIMObjectPath path,
	String assocClass, String resultClass, String role, String resultRole)
	throws CIMException
    {
	Vector params = new Vector();
	output.setMethod(commandName);
	// Roles are sent only when given, so a null role omits that parameter.
	if (role != null)
	{
	    params.addElement(new Param(XMLParameters.XMLP_ROLE, role));
	}
	if (resultRole != null)
	{
	    params.addElement(new Param(XMLParameters.XMLP_RESULTROLE,
							       resultRole));
	}
	String extra;

        // A path without keys is sent by name, so class CIM_Foo gives <CLASSNAME NAME="CIM_Foo"/>
        // inside the ObjectName IPARAMVALUE. A keyed path is serialized whole by toXml, and a
        // failure there is reported as CIM_ERR_INVALID_PARAMETER.
        if (path.getKeys() == null || path.getKeys().size() <= 0)
            {
            // No keys: reference the class by name
            extra = "<IPARAMVALUE NAME=\""+XMLParameters.XMLP_OBJECTNAME+"\">"+
		"<CLASSNAME NAME=\"" + path.getObjectName() + "\"/></IPARAMVALUE>";

            }
            else
            {
        	try
		{
        	    extra = "<IPARAMVALUE NAME=\""+XMLParameters.XMLP_OBJECTNAME+"\">"+path.toXml()+"</IPARAMVALUE>";
		}
                catch(MalformedURLException mue)
		{
                    throw new CIMException(
                        "CIM_ERR_INVALID_PARAMETER",
                        mue);
		}
            }

	// Each class filter is appended after ObjectName as a CLASSNAME, and only when it is non-null.
	if (assocClass != null)
	    extra += "<IPARAMVALUE NAME=\""+XMLParameters.XMLP_ASSOCCLASS+"\">"+
		"<CLASSNAME NAME=\"" + assocClass + "\"/></IPARAMVALUE>";
	if (resultClass != null)
	    extra += "<IPARAMVALUE NAME=\""+XMLParameters.XMLP_RESULTCLASS+"\">"+
		"<CLASSNAME NAME=\"" + resultClass + "\"/></IPARAMVALUE>";

	XMLNode result = XMLOperationGeneric.intrinsicMethod(output, path,
		commandName, params, extra);

	SimpleEnum se = new SimpleEnum();
	if (result == null) return se;

	CIMObjectPath cop;
	// Each result sibling becomes one path. An OBJECTPATH is unwrapped to its child and skipped if
	// it has none. A CLASSNAME or INSTANCENAME gets the request's namespace.
	for (; result != null; result = result.getNext())
	{
	    int token = result.getToken();
	    if (token == XMLNode.XML_ELEMENT_OBJECTPATH)
	    {
		XMLNode tmp = result.getChild();
		if (tmp == null) continue;
		cop = new CIMObjectPath(tmp);
	    }
	    else if (token == XMLNode.XML_ELEMENT_INSTANCEPATH)
	    {
		cop = new CIMObjectPath(result);
	    }
	    else if (token == XMLNode.XML_ELEMENT_CLASSNAME)
	    {
	        cop = new CIMObjectPath(result.mustGetAttribute("NAME"),
							   path.getNameSpace());
	    }
	    else if (token == XMLNode.XML_ELEMENT_INSTANCENAME)
	    {
		cop = new CIMObjectPath();
		cop.setNameSpace(path.getNameSpace());
		XMLClass.getInstanceName(result, cop);
	    }
	    else
	    {
		// Any other element aborts the whole result rather than being skipped.
		throw new CIMException("XMLERROR",
			    "XMLReferenceNames.getNames",
			    "Element cannot be used to extract a path");
	    }
	    se.addElement(cop);
	}
	return se;
    }
}
