/*
 * Serves and sends GetClass. execute reads LocalOnly, IncludeQualifiers and the required
 * ClassName, sets the class name on the request path, fetches the class from the handle and writes
 * its CLASS element. getClass posts the same three parameters and builds a CIMClass from the
 * reply.
 */
package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;

/**
* Class to process WBEM GetClass requests.
**/
public class XMLGetClass extends XMLClass
{
    static String commandName = "GetClass";

    /**
     * Reads ClassName (required), LocalOnly and IncludeQualifiers (default true) and writes the CLASS.
     */
    public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl)
	throws MalformedURLException, CIMException
    {
	// A null node means the request had no IPARAMVALUEs, so ClassName is missing as well.
	if (node == null) throw new CIMException("CIM_ERR_INVALID_PARAMETER", "Missing ClassName");
	boolean localOnly = node.extractParameterValue(XMLParameters.XMLP_LOCAL, true);
	boolean includeQualifiers = node.extractParameterValue(XMLParameters.XMLP_QUAL, true);
	// The class name is the NAME attribute of the CLASSNAME element inside the ClassName
	// parameter.
	String className = node.extractParameterValueAttr(XMLParameters.XMLP_CLASSNAME,
	    XMLNode.XML_ELEMENT_CLASSNAME, XMLParameters.paramName);
	if (className == null) throw new CIMException("CIM_ERR_INVALID_PARAMETER", "Missing ClassName");

	path.setObjectName(className);
	CIMClass cc = hdl.getClass(path, localOnly);
	// A null class from the handle becomes CIM_ERR_NOT_FOUND instead of an empty reply.
	if (cc == null) throw new CIMException("CIM_ERR_NOT_FOUND", "Class " + className);
	pw.println(cc.toXml(includeQualifiers));
    }

    /**
     * Client side: fetches the class named by path's object name, qualifiers included.
     */
    public static CIMClass getClass(HTTPOutput output, CIMObjectPath path, boolean localOnly)
	throws CIMException
    {
	Vector params = new Vector();
	output.setMethod(commandName);
	params.addElement(new Param(XMLParameters.XMLP_CLASSNAME, Param.VALUESET,
	    "<CLASSNAME NAME=\"" + path.getObjectName() + "\"/>"));
	params.addElement(new Param(XMLParameters.XMLP_LOCAL, localOnly));
	params.addElement(new Param(XMLParameters.XMLP_QUAL, true));

	XMLNode result = XMLOperationGeneric.intrinsicMethod(output, path, commandName, params);
	// intrinsicMethod gives null for an empty IRETURNVALUE, which is reported as not found;
	// otherwise mustFindElement requires a CLASS among the returned elements.
	if (result == null)
	    throw new CIMException("CIM_ERR_NOT_FOUND", "Class " + path.getObjectName());
	return new CIMClass(result.mustFindElement(XMLNode.XML_ELEMENT_CLASS));
    }
}
