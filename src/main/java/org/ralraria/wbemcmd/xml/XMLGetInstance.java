package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;

public class XMLGetInstance extends XMLClass
{
  static String commandName = "GetInstance";

  /**
   * Implementation of the getInstance opcode
   *
   * @param pw PrintWriter to write onto
   * @param node the XML node that preceeds the parameters
   * @param path the object path sent to the command
   * @param hdl The CIMOMHandle that will accept or reject the command
   */
  public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path,
	              CIMOMHandle hdl) throws MalformedURLException, CIMException
  {
    // All three flags and the property list are read from the starting node before the loop below
    // moves node along the sibling chain.
    String propertyList[] = node.extractParameterStringArray
	(XMLParameters.XMLP_PROPERTYLIST);
    boolean localOnly = node.extractParameterValue(XMLParameters.XMLP_LOCAL,
	true);
    boolean includeQualifiers = node.extractParameterValue
	(XMLParameters.XMLP_QUAL, true);
    boolean includeClassOrigin = node.extractParameterValue
	(XMLParameters.XMLP_ORIGIN, false);

    for (;node != null; node = node.getNext())
    {
       // Each pass jumps to the next IPARAMVALUE, so getNext continues after the one just
       // examined. Elements with no NAME attribute are skipped.
       node = node.mustFindElement(XMLNode.XML_ELEMENT_IPARAMVALUE);
       String name = node.getAttribute(XMLParameters.paramName);
       if(null == name )
       {
           continue;
       }

       if( name.equalsIgnoreCase(XMLParameters.XMLP_INSTANCENAME) )
       {
          node = node.getChild();
          if( null == node ) throw
	 		new CIMException("CIM_ERR_INVALID_PARAMETER",
				  "Could not find an element with <IPARAMVALUE>");
          XMLClass.getInstanceName(node,path);

          // Only localOnly reaches the handle. includeQualifiers, includeClassOrigin and
          // propertyList are applied when the instance is written out below.
          CIMInstance cimInstance = hdl.getInstance(path,localOnly);
          if( null == cimInstance )
          {
                throw new CIMException("CIM_ERR_NOT_FOUND",
				"Path="+path);
          }
          else
          {
              pw.println(cimInstance.toXml(null,localOnly, includeQualifiers,
		includeClassOrigin, propertyList));
          }
          // Only the first InstanceName parameter is handled; later IPARAMVALUEs are ignored.
          return;
       }
    }
    // Reached only when no IPARAMVALUE named InstanceName was found.
    throw new CIMException("CIM_ERR_INVALID_PARAMETER",
		"Could not find a parameter named " +
		XMLParameters.XMLP_INSTANCENAME);
  }

  /**
   * Helper to retrieve an instance of a class using http
   *
   * @param output The http stream to use
   * @param path   The path to get
   * @return The retrieved instance, or null if there was no result
   */
  public static CIMInstance getInstance(HTTPOutput output,
		CIMObjectPath path, boolean localOnly) throws CIMException
  {
        Vector params = new Vector();

        output.setMethod(commandName);
        params.addElement(new Param(XMLParameters.XMLP_LOCAL, localOnly));
        // IncludeQualifiers is always requested as true; the caller can only choose localOnly.
        params.addElement(new Param(XMLParameters.XMLP_QUAL, true));

        XMLNode result = XMLOperationGeneric.intrinsicMethod(output,path,
	     commandName,params,instanceNameToKey(path,"InstanceName"));
	if( null == result ) return null;

	// Named-object and named-instance responses carry INSTANCENAME followed by INSTANCE, so the
	// name is checked and skipped before the instance is parsed.
	if(result.getToken() == XMLNode.XML_ELEMENT_VALUE_NAMEDOBJECT ||
	   result.getToken() == XMLNode.XML_ELEMENT_VALUE_NAMEDINSTANCE )
	{
		XMLNode lresult = result.getChild();
	        if( null == lresult ||
		    lresult.getToken() != XMLNode.XML_ELEMENT_INSTANCENAME )
		{
			throw new 
			    CIMException("XMLERROR",
				"XMLGetInstance.getInstance", 
				"Need <INSTANCENAME>");
		}

		lresult = lresult.getNext();
		if( null == lresult )
		{
			throw new 
			    CIMException("XMLERROR",
				"XMLGetInstance.getInstance", 
				"Need <INSTANCE> - no node");
		}
		lresult = lresult.findElement(XMLNode.XML_ELEMENT_INSTANCE);
		if( null == lresult )
		{
			throw new 
			    CIMException("XMLERROR",
				"XMLGetInstance.getInstance", 
				"Need <INSTANCE> - no node found");
		}
		return(new CIMInstance(lresult));
	}

	if( null == result ) return null;

	// VALUE.OBJECT wraps the instance, so step into its child; any other result is searched for
	// INSTANCE directly.
	if( result.getToken() == XMLNode.XML_ELEMENT_VALUE_OBJECT  )
	{
		result = result.getChild();
	}

	result = result.mustFindElement(XMLNode.XML_ELEMENT_INSTANCE);
	return(new CIMInstance(result));
  }
}
