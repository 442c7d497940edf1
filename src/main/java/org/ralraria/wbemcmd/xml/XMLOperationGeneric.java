package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;

/**
 * Base of every operation: the server side execute stays abstract; the static methods build and
 * send client requests and unwrap the replies.
 */
public abstract class XMLOperationGeneric implements XMLOperation
{
    /**
     * Message ids start at 1001. The counter is shared by every request made through this class,
     * and past Integer.MAX_VALUE it wraps to negative numbers.
     */
    private static int messageCounter = 1000;

    /**
     * Extrinsic calls are served by XMLMethodCall; other operations have none.
     */
    public void extrinsicMethod(HTTPWriter pw, XMLNode node, String methodName, CIMOMHandle hdl)
	throws MalformedURLException, CIMException
    {
	throw new CIMException("CIM_ERR_NOT_SUPPORTED", methodName);
    }

    /**
     * Returns the first child of the CIM element of a parsed document.
     */
    static XMLNode XMLGetCIMElement(XMLNode root) throws CIMException
    {
	if (root == null) throw new CIMException("CIM_ERR_FAILED", "No XML document");
	// The reply root may be the CIM element itself or an element above it. In the second case, CIM
	// is looked for among the root's children.
	if (root.getToken() != XMLNode.XML_ELEMENT_CIM && root.getChild() != null)
	{
	    XMLNode cim = root.getChild().findElement(XMLNode.XML_ELEMENT_CIM);
	    if (cim != null) root = cim;
	}
	// Throws when no CIM element was found.
	return root.mustElementChild(XMLNode.XML_ELEMENT_CIM);
    }

    static XMLNode intrinsicMethod(HTTPOutput out, CIMObjectPath path, String method, String extraXml)
	throws CIMException
    {
	return intrinsicMethod(out, path, method, null, extraXml);
    }

    static XMLNode intrinsicMethod(HTTPOutput out, CIMObjectPath path, String method, Vector params)
	throws CIMException
    {
	return intrinsicMethod(out, path, method, params, null);
    }

    /**
     * Sends an IMETHODCALL in the path's namespace with one IPARAMVALUE per Param, then extraXml
     * as it is. Returns the first child of IRETURNVALUE, or null when it is empty; an ERROR reply
     * is thrown as a CIMException with the id of its code.
     */
    static XMLNode intrinsicMethod(HTTPOutput out, CIMObjectPath path, String method, Vector params,
				   String extraXml) throws CIMException
    {
	StringBuffer req = new StringBuffer();
	// The namespace is also sent with the post, alongside the XML.
	String nameSpace = path.getNameSpace();
	req.append("<SIMPLEREQ><IMETHODCALL NAME=\"" + method + "\">");
	// IMETHODCALL requires LOCALNAMESPACEPATH before any IPARAMVALUE.
	req.append(localNameSpacePath(path));
	if (params != null)
	{
	    for (int i = 0; i < params.size(); i++)
	    {
		Param p = (Param) params.elementAt(i);
		// The argument value is inserted as it is, so Param must supply ready XML.
		req.append("<IPARAMVALUE NAME=\"" + p.getArgName() + "\">" + p.getArgValue() + "</IPARAMVALUE>");
	    }
	}
	// extraXml follows the Param values, so the order of the request is params first, then
	// extraXml.
	if (extraXml != null) req.append(extraXml);
	req.append("</IMETHODCALL></SIMPLEREQ>");

	XMLNode rsp = send(out, req.toString(), nameSpace, XMLNode.XML_ELEMENT_IMETHODRESPONSE);
	XMLNode ret = rsp.getChild();
	// An empty response and an empty IRETURNVALUE both give null, which callers treat as an empty
	// result.
	if (ret == null) return null;
	ret = ret.findElement(XMLNode.XML_ELEMENT_IRETURNVALUE);
	if (ret == null) return null;
	// Only the first returned element is returned; the others are reached through getNext.
	return ret.getChild();
    }

    /**
     * Sends a METHODCALL; methodPathAndParamsXml holds the LOCALINSTANCEPATH or LOCALCLASSPATH and
     * the PARAMVALUEs. Returns the VALUE of the RETURNVALUE with the reply's PARAMVALUEs as its
     * following siblings; for a method without a return value the RETURNVALUE node itself (or the
     * first PARAMVALUE, or null).
     */
    static XMLNode extrinsicMethod(HTTPOutput out, CIMObjectPath path, String methodName,
				   String methodPathAndParamsXml) throws CIMException
    {
	out.setMethod(methodName);
	String req = "<SIMPLEREQ><METHODCALL NAME=\"" + methodName + "\">" + methodPathAndParamsXml
	    + "</METHODCALL></SIMPLEREQ>";
	String object = path.getNameSpace();
	// The object sent with the post is "namespace:ClassName" when the path names an object, for
	// example "root/a:Foo". Otherwise it is the namespace alone.
	if (path.getObjectName() != null) object = object + ":" + path.getObjectName();
	XMLNode rsp = send(out, req, object, XMLNode.XML_ELEMENT_METHODRESPONSE);
	XMLNode first = rsp.getChild();
	if (first == null) return null;
	if (first.getToken() == XMLNode.XML_ELEMENT_RETURNVALUE)
	{
	    XMLNode value = first.getChild();
	    if (value != null)
	    {
		// Splices the reply's PARAMVALUEs in behind the return VALUE, which changes the parsed
		// tree. Callers can then walk the value and the out parameters as one list.
		value.setNext(first.getNext());
		return value;
	    }
	}
	return first;
    }

    /**
     * LOCALNAMESPACEPATH of the path's namespace.
     */
    static String localNameSpacePath(CIMObjectPath path) throws CIMException
    {
	try
	{
	    return path.getFullNameSpace().toXml(true);
	}
	catch(MalformedURLException e)
	{
	    // A namespace that cannot be turned into a path is reported as an invalid namespace.
	    throw new CIMException("CIM_ERR_INVALID_NAMESPACE", e);
	}
    }

    /**
     * Wraps the request in CIM and MESSAGE, posts it and returns the (I)METHODRESPONSE element.
     */
    private static XMLNode send(HTTPOutput out, String simpleReq, String cimObject, int responseToken)
	throws CIMException
    {
	String id;
	// The class lock keeps concurrent requests from getting the same id.
	synchronized (XMLOperationGeneric.class)
	{
	    id = Integer.toString(++messageCounter);
	}
	String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
	    + "<CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\"><MESSAGE ID=\"" + id + "\" PROTOCOLVERSION=\"1.0\">"
	    + simpleReq + "</MESSAGE></CIM>\n";
	XMLNode root = out.post(xml, cimObject);
	if (root == null) throw new CIMException("CIM_ERR_FAILED", "Empty reply from server");
	XMLNode node = XMLGetCIMElement(root);
	// Each must* call throws when its element is missing, so a reply is either fully shaped or
	// rejected.
	node = node.mustFindElement(XMLNode.XML_ELEMENT_MESSAGE);
	node = node.mustChildFindElement(XMLNode.XML_ELEMENT_SIMPLERSP);
	node = node.mustChildFindElement(responseToken);
	XMLNode child = node.getChild();
	if (child != null)
	{
	    // An ERROR anywhere among the response's children takes precedence over any return value.
	    XMLNode error = child.findElement(XMLNode.XML_ELEMENT_ERROR);
	    if (error != null) throw errorToException(error);
	}
	return node;
    }

    /**
     * Rebuilds the CIMException an ERROR element carries: CODE gives the id back.
     */
    static CIMException errorToException(XMLNode error)
    {
	String code = error.getAttribute("CODE");
	String description = error.getAttribute("DESCRIPTION");
	String id = "CIM_ERR_FAILED";
	try
	{
	    // A missing CODE (null), a non-number, or any runtime failure of getID leaves
	    // CIM_ERR_FAILED.
	    int n = Integer.parseInt(code.trim());
	    id = CIMException.getID(n);
	}
	catch(RuntimeException e)
	{
	    // no or bad code: CIM_ERR_FAILED
	}
	if (description == null) return new CIMException(id);
	// Drops a leading copy of the id, so the id is not carried twice. For example, with id
	// CIM_ERR_NOT_FOUND, "CIM_ERR_NOT_FOUND: Class Foo" becomes "Class Foo". The 2 is the length
	// of ": ".
	if (description.startsWith(id + ": ")) description = description.substring(id.length() + 2);
	return new CIMException(id, description);
    }

    /**
     * An IPARAMVALUE holding a CLASSNAME.
     */
    static String classNameParam(String paramName, String className)
    {
	return "<IPARAMVALUE NAME=\"" + paramName + "\"><CLASSNAME NAME=\"" + className + "\"/></IPARAMVALUE>";
    }

    /**
     * The ObjectName IPARAMVALUE: a CLASSNAME for a path without keys, else its INSTANCENAME.
     */
    static String objectNameParam(CIMObjectPath path) throws CIMException
    {
	// Null and empty key lists both count as a class path.
	if (path.getKeys() == null || path.getKeys().size() == 0)
	    return classNameParam(XMLParameters.XMLP_OBJECTNAME, path.getObjectName());
	return XMLClass.instanceNameToKey(path, XMLParameters.XMLP_OBJECTNAME);
    }

    /**
     * Server side: the path the ObjectName parameter names (CLASSNAME or INSTANCENAME), in the
     * namespace of path.
     */
    static CIMObjectPath readObjectName(XMLNode node, CIMObjectPath path) throws CIMException
    {
	XMLNode child = node == null ? null : node.findElementAndParameter(XMLParameters.XMLP_OBJECTNAME);
	if (child == null)
	    throw new CIMException("CIM_ERR_INVALID_PARAMETER", "Missing " + XMLParameters.XMLP_OBJECTNAME);
	// A CLASSNAME gives a new path. An INSTANCENAME fills the caller's path and returns that same
	// object.
	if (child.getToken() == XMLNode.XML_ELEMENT_CLASSNAME)
	    return new CIMObjectPath(child.mustGetAttribute("NAME"), path.getNameSpace());
	XMLClass.getInstanceName(child, path);
	return path;
    }

    /**
     * Server side: the ClassName parameter, or null when absent.
     */
    static String readClassName(XMLNode node) throws CIMException
    {
	if (node == null) return null;
	return node.extractParameterValueAttr(XMLParameters.XMLP_CLASSNAME,
	    XMLNode.XML_ELEMENT_CLASSNAME, XMLParameters.paramName);
    }

    /**
     * Server side: writes each instance as VALUE.OBJECTWITHPATH, its path built from class name
     * and keys in the namespace of path.
     */
    static void writeObjectsWithPath(HTTPWriter pw, java.util.Enumeration e, CIMObjectPath path,
				     boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList)
	throws MalformedURLException, CIMException
    {
	// Null means no instances.
	if (e == null) return;
	while (e.hasMoreElements())
	{
	    org.ralraria.wbem.cim.CIMInstance ci = (org.ralraria.wbem.cim.CIMInstance) e.nextElement();
	    CIMObjectPath cop = new CIMObjectPath(ci.getClassName(), ci.getKeyValuePairs());
	    cop.setNameSpace(path.getNameSpace());
	    pw.println("<VALUE.OBJECTWITHPATH>");
	    // Here LocalOnly is always false, and the path is written inside the element.
	    pw.println(ci.toXml(cop, false, includeQualifiers, includeClassOrigin, propertyList));
	    pw.println("</VALUE.OBJECTWITHPATH>");
	}
    }

    /**
     * Client side: the instances of a list of VALUE.OBJECTWITHPATH elements.
     */
    static org.ralraria.wbemcmd.utils.SimpleEnum readObjectsWithPath(XMLNode result) throws CIMException
    {
	org.ralraria.wbemcmd.utils.SimpleEnum se = new org.ralraria.wbemcmd.utils.SimpleEnum();
	Vector v = new Vector();
	for (; result != null; result = result.getNext())
	{
	    // The vector is reused, so it is cleared for each element. Only an element yielding
	    // exactly one object is kept.
	    v.removeAllElements();
	    if (XMLClass.getObjectWithPath(result, v) != null && v.size() == 1)
		se.addElement(v.elementAt(0));
	}
	return se;
    }

    /**
     * Client side: the paths of a list of OBJECTPATH, INSTANCEPATH, CLASSNAME or INSTANCENAME
     * elements; names without a namespace get the namespace of path.
     */
    static org.ralraria.wbemcmd.utils.SimpleEnum readPaths(XMLNode result, CIMObjectPath path) throws CIMException
    {
	org.ralraria.wbemcmd.utils.SimpleEnum se = new org.ralraria.wbemcmd.utils.SimpleEnum();
	for (; result != null; result = result.getNext())
	{
	    int token = result.getToken();
	    CIMObjectPath cop;
	    if (token == XMLNode.XML_ELEMENT_OBJECTPATH)
	    {
		// An empty OBJECTPATH is skipped, while an unknown element aborts the whole list.
		if (result.getChild() == null) continue;
		cop = new CIMObjectPath(result.getChild());
	    }
	    else if (token == XMLNode.XML_ELEMENT_INSTANCEPATH)
	    {
		cop = new CIMObjectPath(result);
	    }
	    else if (token == XMLNode.XML_ELEMENT_CLASSNAME)
	    {
		cop = new CIMObjectPath(result.mustGetAttribute("NAME"), path.getNameSpace());
	    }
	    else if (token == XMLNode.XML_ELEMENT_INSTANCENAME)
	    {
		cop = new CIMObjectPath();
		cop.setNameSpace(path.getNameSpace());
		XMLClass.getInstanceName(result, cop);
	    }
	    else
	    {
		throw new CIMException("CIM_ERR_FAILED", "Element cannot be used to extract a path");
	    }
	    se.addElement(cop);
	}
	return se;
    }

    /**
     * toXml of an object whose serializer may declare checked exceptions: they become CIM_ERR_FAILED.
     */
    static CIMException failed(Exception e)
    {
	// A CIMException passes through unchanged and keeps its id.
	if (e instanceof CIMException) return (CIMException) e;
	return new CIMException("CIM_ERR_FAILED", e);
    }
}
