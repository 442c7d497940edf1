/*
 * Handles the GetQualifier operation. On the serving side, execute puts the qualifier name into
 * the path and prints the handle's qualifier type as XML. On the client side, getQualifier sends
 * the path's object name as QualifierName and rebuilds a CIMQualifierType only from a
 * QUALIFIER.DECLARATION reply; any other reply, or none, raises CIM_ERR_FAILED.
 */
package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMQualifierType;
import org.ralraria.wbem.client.CIMOMHandle;

public class XMLGetQualifier extends XMLQualifier 
{
  static String commandName = "GetQualifier";

  public void execute(HTTPWriter pw,  XMLNode node, 
      CIMObjectPath path, CIMOMHandle hdl) 
		throws MalformedURLException , CIMException
  {
	// The path's object name is overwritten, so from here on it names the qualifier rather than a
	// class.
	path.setObjectName(
	  XMLQualifier.getQualifierName(node));
	CIMQualifierType qual = hdl.getQualifierType(path);
	// A null qualifier type prints nothing.
	if( null != qual ) pw.println(qual.toXml());
  }

  public static CIMQualifierType getQualifier(HTTPOutput output, 
	  	CIMObjectPath path) throws CIMException
  {
	// The qualifier name travels in the path's object name, the same slot that execute fills.
	String qualName = path.getObjectName();
        Vector params = new Vector();

        output.setMethod(commandName);
        params.addElement(new Param(XMLQualifier.XMLP_QUALIFIERNAME,qualName));

        // No instance key block is passed here, unlike the property and instance calls.
        XMLNode result = XMLOperationGeneric.intrinsicMethod(output,path,
   		commandName,params);
	if( null == result ) throw new CIMException("CIM_ERR_FAILED");

	if(null != result) 
	{
		// Any other reply token falls through to the CIM_ERR_FAILED below.
		if( result.getToken() == XMLNode.
		  XML_ELEMENT_QUALIFIER_DECLARATION )
		{
		  /**
		   * Fill a qualifier type from the declaration
		   */
		  CIMQualifierType cqt = new CIMQualifierType();
		  XMLQualifier.processQualifierDecl(result,cqt);
		  return cqt;
		}
	}
        throw new CIMException("CIM_ERR_FAILED");
  }


}
