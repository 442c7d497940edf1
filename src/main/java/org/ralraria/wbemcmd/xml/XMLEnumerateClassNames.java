/*
 * Handles EnumerateClassNames on both sides. execute writes one CLASSNAME element per class path
 * the handle returns for the requested class. getNames sends the request from a client and reads
 * the reply back into object paths relative to path.
 */
package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;

/**
* Class to process WBEM EnumerateClassNames requests.
**/
public class XMLEnumerateClassNames extends XMLClass
{
    static String commandName = "EnumerateClassNames";

    /**
     * ClassName (optional), DeepInheritance (false); writes CLASSNAME*.
     */
    public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl)
	throws MalformedURLException, CIMException
    {
	String className = readClassName(node);
	// With no parameters (null node) or no DeepInheritance value, false is used.
	boolean deep = node == null ? false : node.extractParameterValue("DeepInheritance", false);

	path.setObjectName(className);
	Enumeration e = hdl.enumClass(path, deep);
	// A null enumeration writes no names, so the response body holds an empty result.
	if (e == null) return;
	while (e.hasMoreElements())
	{
	    CIMObjectPath cop = (CIMObjectPath) e.nextElement();
	    pw.println("<CLASSNAME NAME=\"" + cop.getObjectName() + "\"/>");
	}
    }

    /**
     * Client side: the class names (CIMObjectPath) below the class of path.
     */
    public static Enumeration getNames(HTTPOutput output, CIMObjectPath path, boolean deep)
	throws CIMException
    {
	Vector params = new Vector();
	output.setMethod(commandName);
	params.addElement(new Param("DeepInheritance", deep));
	String extra = null;
	String className = path.getObjectName();
	// A null or empty class name sends no ClassName parameter at all rather than an empty one.
	if (className != null && className.length() > 0)
	    extra = classNameParam(XMLParameters.XMLP_CLASSNAME, className);

	XMLNode result = XMLOperationGeneric.intrinsicMethod(output, path, commandName, params, extra);
	return readPaths(result, path);
    }
}
