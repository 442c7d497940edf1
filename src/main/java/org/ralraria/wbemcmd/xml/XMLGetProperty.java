/*
 * Handles the GetProperty operation on both sides of the wire. On the serving side, execute reads
 * the property name and the InstanceName IPARAMVALUE from the request, fills the caller's path
 * with that instance name, asks the handle for the value and prints its XML. On the client side,
 * getProperty sends the path's keys plus a PropertyName parameter through
 * XMLOperationGeneric.intrinsicMethod and builds a CIMValue from the reply node.
 */
package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMValue;
import org.ralraria.wbem.client.CIMOMHandle;

public class XMLGetProperty extends XMLClass
{
	static int allowedElements[] =
	{
	XMLNode.XML_ELEMENT_IPARAMVALUE
	};

	static String commandName = "GetProperty";
	static Vector allowedAttrs = new Vector();
	static
	{
		// Runs once when the class loads and pairs the parameter-name attribute with the
		// PropertyName value.
		allowedAttrs.addElement( new XMLAttribute(
		  XMLParameters.paramName,XMLParameters.XMLP_PROPERTYNAME) );
	}

	/** 
	 * Execute a GetProperty command.
	 * @param pw The PrintWriter to return the results.
	 * @param propNode This XML node should be a PROPERTYNAME IPARAMVALUE.
	 * @param path The objectPath to get the property for.
	 * @param hdl The CIMOMHandle to use.
	 */
        public void execute(HTTPWriter pw, XMLNode propNode, CIMObjectPath path, 
		CIMOMHandle hdl) 
		throws MalformedURLException , CIMException
	{
		String propertyName;
		propertyName =
		  propNode.mustExtractParameterValue(
		     XMLParameters.XMLP_PROPERTYNAME); 
       		// propNode is replaced by the IPARAMVALUE carrying the InstanceName argument; a null
       		// result is reported below as an invalid parameter.
       		propNode = propNode.findElementAndParameter(
		     XMLParameters.XMLP_INSTANCENAME); 
		if( null == propNode )
		{
			throw new CIMException("CIM_ERR_INVALID_PARAMETER",
				"Could not find a <IPARAMVALUE> with an InstanceName argument");
		}
		// The same path object is handed to getInstanceName and then used as the lookup key, so
		// the instance named in the request reaches the handle through it.
		XMLClass.getInstanceName(propNode,path);
		CIMValue cv = hdl.getProperty(path,propertyName);
		// A null value prints nothing, so the reply body stays empty instead of raising an error.
		if( null != cv ) pw.println(cv.toXml());
	}

	public static CIMValue getProperty(HTTPOutput output, CIMObjectPath path,
		    String propName) throws CIMException
	{

        Vector params = new Vector();

        output.setMethod(commandName);
        params.addElement(new Param(XMLParameters.XMLP_PROPERTYNAME,propName));

        XMLNode result = XMLOperationGeneric.intrinsicMethod(output,path,
	    commandName,params,instanceNameToKey(path,"InstanceName"));
	// A missing reply node is a failure here, whereas GetInstance returns null in that case.
	if( null == result ) throw new CIMException("CIM_ERR_FAILED");
        return new CIMValue(result);
	}


}
