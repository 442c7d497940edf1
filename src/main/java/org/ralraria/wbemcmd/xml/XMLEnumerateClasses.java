/*
 * Handles EnumerateClasses on both sides. execute serializes each class the handle returns into
 * the response body as CLASS XML. getClasses sends the request from a client and rebuilds CIMClass
 * objects from the reply. On the server, DeepInheritance defaults to false and LocalOnly and
 * IncludeQualifiers to true. The client sends all three explicitly, always with qualifiers.
 */
package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;
import org.ralraria.wbemcmd.utils.SimpleEnum;

/**
* Class to process WBEM EnumerateClasses requests.
**/
public class XMLEnumerateClasses extends XMLClass
{
    static String commandName = "EnumerateClasses";

    /**
     * ClassName (optional: the whole namespace), DeepInheritance (false), LocalOnly and IncludeQualifiers (true); writes CLASS*.
     */
    public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl)
	throws MalformedURLException, CIMException
    {
	String className = readClassName(node);
	boolean deep = node == null ? false : node.extractParameterValue("DeepInheritance", false);
	// A null node takes the same defaults as an absent parameter, so a bare request runs with
	// LocalOnly and IncludeQualifiers both true.
	boolean localOnly = node == null ? true : node.extractParameterValue(XMLParameters.XMLP_LOCAL, true);
	boolean includeQualifiers = node == null ? true : node.extractParameterValue(XMLParameters.XMLP_QUAL, true);

	path.setObjectName(className);
	Enumeration e = hdl.enumClass(path, deep, localOnly);
	if (e == null) return;
	while (e.hasMoreElements())
	{
	    // IncludeQualifiers only changes how each class is serialized; the handle call never
	    // receives it.
	    pw.println(((CIMClass) e.nextElement()).toXml(includeQualifiers));
	}
    }

    /**
     * Client side: the classes (CIMClass) below the class of path, or of the whole namespace when
     * path names none.
     */
    public static Enumeration getClasses(HTTPOutput output, CIMObjectPath path, boolean deep,
					 boolean localOnly) throws CIMException
    {
	Vector params = new Vector();
	output.setMethod(commandName);
	params.addElement(new Param("DeepInheritance", deep));
	params.addElement(new Param(XMLParameters.XMLP_LOCAL, localOnly));
	// IncludeQualifiers is always requested as true; callers of getClasses cannot turn it off.
	params.addElement(new Param(XMLParameters.XMLP_QUAL, true));
	String extra = null;
	String className = path.getObjectName();
	if (className != null && className.length() > 0)
	    extra = classNameParam(XMLParameters.XMLP_CLASSNAME, className);

	XMLNode result = XMLOperationGeneric.intrinsicMethod(output, path, commandName, params, extra);
	SimpleEnum se = new SimpleEnum();
	for (; result != null; result = result.getNext())
	{
	    // Only CLASS elements become results. Other sibling nodes in the reply are skipped, and a
	    // null reply gives an empty enumeration.
	    if (result.getToken() == XMLNode.XML_ELEMENT_CLASS) se.addElement(new CIMClass(result));
	}
	return se;
    }
}
