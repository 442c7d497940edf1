/*
 * Handles the SetProperty operation. execute reads the property name, the instance name and an
 * optional new value. When a value is given, it is cast to the type that the instance's current
 * property has, and then setProperty is called on the handle. The client-side setProperty sends
 * the property name, the instance keys and the value's XML.
 */
package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbem.cim.CIMValue;
import org.ralraria.wbem.client.CIMOMHandle;
import org.ralraria.wbemcmd.cimom.CIMOMCast;

/**
* Class to process WBEM SetProperty requests.
**/
public class XMLSetProperty extends XMLClass
{
    static String commandName = "SetProperty";

    /**
     * InstanceName and PropertyName (required), NewValue (optional: NULL). The value is cast to
     * the type of the instance's property.
     */
    public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl)
	throws MalformedURLException, CIMException
    {
	if (node == null) throw new CIMException("CIM_ERR_INVALID_PARAMETER", "Missing parameters");
	String propertyName = node.mustExtractParameterValue(XMLParameters.XMLP_PROPERTYNAME);
	XMLNode child = node.findElementAndParameter(XMLParameters.XMLP_INSTANCENAME);
	if (child == null)
	    throw new CIMException("CIM_ERR_INVALID_PARAMETER", "Missing " + XMLParameters.XMLP_INSTANCENAME);
	// The later getInstance and setProperty calls use path, not a return value from this call.
	getInstanceName(child, path);

	XMLNode valueNode = node.findElementAndParameter("NewValue");
	CIMValue cv = valueNode == null ? null : new CIMValue(valueNode);
	// When NewValue is absent, the lookup and the cast are skipped and the handle's setProperty
	// receives null. When it is present, a property missing from the instance fails with
	// CIM_ERR_NO_SUCH_PROPERTY.
	if (cv != null)
	{
	    CIMInstance ci = hdl.getInstance(path, false);
	    CIMProperty cp = ci == null ? null : ci.getProperty(propertyName);
	    if (cp == null) throw new CIMException("CIM_ERR_NO_SUCH_PROPERTY", propertyName);
	    // If the property has no type, the value is kept as it was parsed from the request.
	    if (cp.getType() != null) cv = CIMOMCast.castDataType(cv, cp.getType());
	}
	hdl.setProperty(path, propertyName, cv);
    }

    public static void setProperty(HTTPOutput output, CIMObjectPath path, String propertyName,
				   CIMValue cv) throws CIMException
    {
	Vector params = new Vector();
	output.setMethod(commandName);
	params.addElement(new Param(XMLParameters.XMLP_PROPERTYNAME, propertyName));
	String extra = instanceNameToKey(path, XMLParameters.XMLP_INSTANCENAME);
	// A null CIMValue, or one whose value is null, sends no NewValue element. The server side then
	// reads that as a null value.
	if (cv != null && cv.getValue() != null)
	{
	    try
	    {
		extra += "<IPARAMVALUE NAME=\"NewValue\">" + cv.toXml() + "</IPARAMVALUE>";
	    }
	    catch(Exception e)
	    {
		throw failed(e);
	    }
	}
	XMLOperationGeneric.intrinsicMethod(output, path, commandName, params, extra);
    }
}
