/*
 * Implements Associators on both sides of the wire. execute reads the role, property-list and flag
 * parameters and the ObjectName source path, then fetches associated instances from the CIMOM
 * handle. It prints each instance inside VALUE.OBJECTWITHPATH, with a path rebuilt from the
 * instance's keys. getNames builds the matching client request, sends it, and collects the
 * CIMInstance objects found in the reply.
 */
package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;
import org.ralraria.wbemcmd.utils.SimpleEnum;

public
class XMLAssociators extends XMLClass
{
    static String commandName = "Associators";

    public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl)
        throws MalformedURLException, CIMException
    {
	String role =
	    node.extractParameterValue(XMLParameters.XMLP_ROLE, null);
	String resultRole = 
 	    node.extractParameterValue(XMLParameters.XMLP_RESULTROLE, null);

	// The same list is passed to both the query and the serialization, so it shapes both what is
	// fetched and what is printed.
	String[] propertyList = node.extractParameterStringArray(
	    XMLParameters.XMLP_PROPERTYLIST);

	// When the request leaves these out, qualifiers are included and class origin is excluded.
	boolean includeQualifiers = node.extractParameterValue(
	    XMLParameters.XMLP_QUAL, true);

	boolean includeClassOrigin = node.extractParameterValue(
	    XMLParameters.XMLP_ORIGIN, false);

        // Build the source path from the ObjectName parameter
        for(
            XMLNode tmpNode = node;
            tmpNode != null;
            tmpNode = tmpNode.getNext())
        {
            // Same ObjectName scan as in AssociatorNames: first match only; a CLASSNAME replaces
            // path and an INSTANCENAME fills its keys into it.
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

	// The handle is always asked with includeQualifiers set to true; the client's choice takes
	// effect only when each instance is turned into XML below.
	Enumeration enumeration = hdl.associators(path, assocClass,
	    resultClass, role, resultRole, true /* includeQualifiers */,
	    includeClassOrigin, propertyList);
	if (enumeration != null)
	{
	    while(enumeration.hasMoreElements())
	    {
		CIMInstance ci = (CIMInstance) enumeration.nextElement();
		pw.println("<VALUE.OBJECTWITHPATH>");
		// The path is built from the instance's class name and key values and then set to the
		// request's namespace.
		CIMObjectPath cop = new CIMObjectPath(ci.getClassName(),
			ci.getKeyValuePairs());
		cop.setNameSpace(path.getNameSpace());
		pw.println(ci.toXml(cop, false, includeQualifiers,
		    includeClassOrigin, propertyList));
		pw.println("</VALUE.OBJECTWITHPATH>");
	    }
	}
    }

    /**
     * Client side: returns a SimpleEnum of CIMInstance, which is empty when the reply has no
     * result.
     */
    public static Enumeration getNames(HTTPOutput output, CIMObjectPath path,
	String assocClass, String resultClass, String role, String resultRole,
	boolean includeQualifiers, boolean includeClassOrigin,
	String[] propertyList)
	throws CIMException
    {
	Vector params = new Vector();
	output.setMethod(commandName);
	if (role != null)
	{
	    params.addElement(new Param(XMLParameters.XMLP_ROLE, role));
	}
	if (resultRole != null)
	{
	    params.addElement(new Param(XMLParameters.XMLP_RESULTROLE,
							       resultRole));
	}
	// Both flags are always sent, unlike the roles, which are sent only when non-null.
	params.addElement(new Param(XMLParameters.XMLP_QUAL,
					    includeQualifiers));
	params.addElement(new Param(XMLParameters.XMLP_ORIGIN,
					    includeClassOrigin));
	// Starts empty because every parameter below is appended to it. A null propertyList leaves the
	// parameter out, while an empty array sends an empty VALUE.ARRAY.
	String extra = "";
	if (propertyList != null)
	{
	    extra = "<IPARAMVALUE NAME=\""+XMLParameters.XMLP_PROPERTYLIST+
		    "\"><VALUE.ARRAY>";
	    // For {"Name","Size"} this gives <VALUE>Name</VALUE><VALUE>Size</VALUE> inside the array.
	    for(int i=0; i<propertyList.length; i++)
	    {
		extra += "<VALUE>"+propertyList[i]+"</VALUE>";
	    }
	    extra += "</VALUE.ARRAY></IPARAMVALUE>";
	}

        // Keyless paths are sent as a CLASSNAME and keyed paths as their full XML; a serialization
        // failure becomes CIM_ERR_INVALID_PARAMETER.
        if (path.getKeys() == null || path.getKeys().size() <= 0)
            {
            // No keys: reference the class by name
            extra += "<IPARAMVALUE NAME=\""+XMLParameters.XMLP_OBJECTNAME+"\">"+
		"<CLASSNAME NAME=\"" + path.getObjectName() + "\"/></IPARAMVALUE>";

            }
            else
            {
        	try
		{
        	    extra += "<IPARAMVALUE NAME=\""+XMLParameters.XMLP_OBJECTNAME+"\">"+path.toXml()+"</IPARAMVALUE>";
		}
                catch(MalformedURLException mue)
		{
                    throw new CIMException(
                        "CIM_ERR_INVALID_PARAMETER",
                        mue);
		}
            }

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

	Vector v = new Vector();
	CIMObjectPath cop;
	// getObjectWithPath decodes each result sibling into v, which is cleared first so that each
	// pass sees only its own object.
	while (result != null)
	{
	    v.removeAllElements();
	    cop = XMLClass.getObjectWithPath(result, v);
	    // A sibling that yields no path or no object is skipped, more than one object raises an
	    // error, and an object that is not an instance is dropped without notice.
	    if (cop != null && v.size() > 0)
	    {
		if (v.size() > 1) 
		    throw new CIMException("CIM_ERR_FAILED",
			    "getObjectWithPath returned multiple values");
		Object obj = v.elementAt(0);
		if (obj instanceof CIMInstance)
		    se.addElement(obj);
	    }

	    result = result.getNext();
	}
	return se;
    }
}
