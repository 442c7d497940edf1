/*
 * Dispatches one CIM-XML request: executeXML walks the envelope down to the method call, then
 * routes it either to a registered intrinsic operation or to the shared extrinsic handler.
 * Intrinsic calls are matched by case-insensitive name against a fixed table built once in the
 * static block, and each handler streams its output between response tags written here. Failures
 * after the message header is parsed become an ERROR element inside a SIMPLERSP reply. Failures
 * before that point are only logged, because the message ID the reply must echo is not yet known.
 */
package org.ralraria.wbemcmd.xml;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;
import org.ralraria.wbemcfg.GlobalConfig;
import org.ralraria.wbemcmd.cimom.CIMOMHandleLocal;
import org.ralraria.wbemcmd.utils.Log;

/**
 Executes a method request. Objects of this class are used to handle
 requests from the network.
 */

abstract class WBEMInput
{
    /**
     * Pairs an intrinsic method name with the single handler instance that serves every request of
     * that name.
     */
    private static class functionDecl
    {
	String name;
	XMLOperation oper;
	functionDecl(String iName, XMLOperation iOper)
	{
	    name = iName;
	    oper = iOper;
	}
    }
    /**
     CIM capabilities advertised to clients.
     */
    static final String SUPPORTED_CIM_FUNCTIONAL_GROUPS =
	"basic-read, basic-write, schema-manipulation, instance-manipulation, qualifier-declaration, association-traversal";
    static final String SUPPORTED_CIM_VALIDATION = "loosely-validating";

    /**
     * One extrinsic-method handler, shared by every request and every instance of this class.
     */
    private static XMLMethodCall xmlc = new XMLMethodCall();
    /**
     * Scanned linearly in insertion order and the first entry whose name matches wins, so a later
     * entry with a duplicate name would never be reached.
     */
    private static Vector registeredFunctions = new Vector();

    /**
     * Runs once at class load, so all 23 handlers exist before any request arrives and are reused
     * across requests.
     */
    static
    {
	registeredFunctions.addElement(new functionDecl("EnumerateClasses", new XMLEnumerateClasses()));
	registeredFunctions.addElement(new functionDecl("EnumerateInstances", new XMLEnumerateInstances()));
	registeredFunctions.addElement(new functionDecl("EnumerateClassNames", new XMLEnumerateClassNames()));
	registeredFunctions.addElement(new functionDecl("GetClass", new XMLGetClass()));
	registeredFunctions.addElement(new functionDecl("CreateClass", new XMLCreateClass()));
	registeredFunctions.addElement(new functionDecl("CreateInstance", new XMLCreateInstance()));
	registeredFunctions.addElement(new functionDecl("EnumerateInstanceNames", new XMLEnumerateInstanceNames()));
	registeredFunctions.addElement(new functionDecl("GetInstance", new XMLGetInstance()));
	registeredFunctions.addElement(new functionDecl("DeleteInstance", new XMLDeleteInstance()));
	registeredFunctions.addElement(new functionDecl("DeleteClass", new XMLDeleteClass()));
	registeredFunctions.addElement(new functionDecl("ModifyClass", new XMLModifyClass()));
	registeredFunctions.addElement(new functionDecl("ModifyInstance", new XMLModifyInstance()));
	registeredFunctions.addElement(new functionDecl("GetProperty", new XMLGetProperty()));
	registeredFunctions.addElement(new functionDecl("SetProperty", new XMLSetProperty()));
	registeredFunctions.addElement(new functionDecl("SetQualifier", new XMLSetQualifier()));
	registeredFunctions.addElement(new functionDecl("GetQualifier", new XMLGetQualifier()));
	registeredFunctions.addElement(new functionDecl("DeleteQualifier", new XMLDeleteQualifier()));
	registeredFunctions.addElement(new functionDecl("EnumerateQualifiers", new XMLEnumerateQualifiers()));
	registeredFunctions.addElement(new functionDecl("AssociatorNames", new XMLAssociatorNames()));
	registeredFunctions.addElement(new functionDecl("Associators", new XMLAssociators()));
	registeredFunctions.addElement(new functionDecl("ReferenceNames", new XMLReferenceNames()));
	registeredFunctions.addElement(new functionDecl("References", new XMLReferences()));
	registeredFunctions.addElement(new functionDecl("ExecQuery", new XMLQuery()));
    }

    /**
     * Parses the envelope and writes a reply on out. The intrinsic, messageId and functionName
     * parameters are overwritten from the request. intrinsic is only ever forced to false, when no
     * IMETHODCALL exists, so an IMETHODCALL request keeps whatever value the caller passed.
     */
    protected void executeXML(XMLNode node, HTTPWriter out, boolean intrinsic, String messageId, String functionName)
	throws IOException
    {
	CIMObjectPath path = null;
	XMLNode newnode;
	try
	{
	    // Each step narrows node by one level: the CIM element, then MESSAGE, then the child
	    // inside SIMPLEREQ.
	    node = XMLOperationGeneric.XMLGetCIMElement(node);

	    if (GlobalConfig.DEBUG_XML) Log.printlnTransaction("cim element obtained");

	    node = node.mustFindElement(node.XML_ELEMENT_MESSAGE);

	    // Read first because every error reply written later echoes this ID.
	    messageId = node.mustGetAttribute("ID");

	    node = node.mustChildFindElementChild(node.XML_ELEMENT_SIMPLEREQ);

	    if (GlobalConfig.DEBUG_XML) Log.printlnTransaction("simple request obtained");

	    // IMETHODCALL is tried first; only when it is absent is METHODCALL required and the call
	    // treated as extrinsic.
	    newnode = node.findElement(node.XML_ELEMENT_IMETHODCALL);
	    if (newnode == null)
	    {
		newnode = node.mustFindElement(node.XML_ELEMENT_METHODCALL);
		intrinsic = false;
	    }
	    if (newnode == null) throw new CIMException("CIM_ERR_FAILED",
							"No <METHODCALL> or <IMETHODCALL> element");

	    functionName = newnode.mustGetAttribute("NAME");

	    // From here newnode is the first child of the call element; for intrinsic calls it must be
	    // LOCALNAMESPACEPATH.
	    newnode = newnode.getChild();
	    if (newnode == null) throw new CIMException("CIM_ERR_FAILED",
							"No element in <METHODCALL> or <IMETHODCALL>");

	}
	catch(CIMException ce)
	{
	    // Not much we can do here since we do not know how to talk to the client
	    Log.println("ERROR: Failed to locate message header, couldn't send error to client"+ce);
	    // No response is written on this path; HTTPServer then answers 400 itself.
	    return;
	}

	if (intrinsic)
	{
	    CIMOMHandle hdl;
	    try
	    {
		// The namespace from LOCALNAMESPACEPATH feeds both the handle and the base path, so the
		// operation runs against the namespace the client named.
		String nameSpace =
		    XMLClass.getNameSpace(newnode.mustElementChild(node.XML_ELEMENT_LOCALNAMESPACEPATH));
		CIMNameSpace ns = new CIMNameSpace();
		ns.setNameSpace(nameSpace);

		path = new CIMObjectPath(null, nameSpace);	// set a path with no class name but with a 
							// namespace
		hdl = new CIMOMHandleLocal(ns);
	    }
	    catch(CIMException ce)
	    {
		outputError(messageId, intrinsic, functionName, ce, out);
		return;
	    }

	    // Steps past the namespace path; the remaining siblings are the parameters, or null when
	    // the call has none.
	    newnode = newnode.getNext();
	    try
	    {
		executeIntrinsic(newnode, hdl, messageId, path, functionName, out);
		return;
	    }
	    catch (Throwable e)
	    {
		// e has static type Throwable here, so the wrapping overload is chosen and the client sees
		// CIM_ERR_FAILED; CIMExceptions are already answered inside executeIntrinsic.
		outputError(messageId, intrinsic, functionName, e, out);
		System.err.println("Exception while handling request :"+e);
		e.printStackTrace();
		return;
	    }
	}
	else
	{
	    try
	    {
		executeExtrinsic(newnode, messageId, functionName, out);
		return;
	    }
	    catch (Throwable e)
	    {
		// Only non-CIM failures reach this point, because executeExtrinsic answers CIMExceptions
		// itself.
		outputError(messageId, intrinsic, functionName, e, out);
		return;
	    }
	}
    }

    /**
     * Builds a whole error reply: purges out, writes a fresh header and SIMPLERSP, and puts one
     * ERROR inside the response element that matches the call kind. CODE is the exception's ID
     * mapped to a number by getXmlCode, and DESCRIPTION is the escaped exception text. A flush
     * failure is only logged, since no other channel to the client remains.
     */
    private void outputError(String messageId, boolean intrinsic, String functionName, CIMException ce,
				HTTPWriter out)
    {
	out.purge();
	out.makeHeader(messageId);
	out.println("<SIMPLERSP>");
	
	if (intrinsic)
	{
    	    out.println("<IMETHODRESPONSE NAME=\""+functionName+"\">");
	}
	else
	{
    	    out.println("<METHODRESPONSE NAME=\""+functionName+"\">");
	}

	String cimError = ce.getID();
	int s = ce.getXmlCode(cimError);
	out.println("<ERROR CODE=\""+s+"\" DESCRIPTION=\""+XMLCIM.xmlCIMEscape.XMLEscape(ce.toString())+"\"></ERROR>");

	if (intrinsic)
	{
    	    out.println("</IMETHODRESPONSE>");
	}
	else
	{
    	    out.println("</METHODRESPONSE>");
	}

	out.println("</SIMPLERSP></MESSAGE></CIM>");
	try
	{
	    out.flush();
	}
	catch(HTTPException ice)
	{
	    Log.println("Failed to write response, exception="+ice.toString());
	}
        Log.println("BAD METHOD, function not executed, exception="+ce);
    }

    /**
     * Wraps any throwable as CIM_ERR_FAILED so it is reported in the same error format.
     */
    private void outputError(String messageId, boolean intrinsic, String functionName, Throwable e, HTTPWriter out)
    {
	outputError(messageId, intrinsic, functionName, new CIMException("CIM_ERR_FAILED", e), out);
    }

    /**
     * Finds functionName, writes the header and opening tags, lets the handler write the return
     * value, then closes and flushes. Handler errors, flush errors and unknown names all end in a
     * single error reply through outputError.
     */
    private void executeIntrinsic(XMLNode node, CIMOMHandle hdl, String messageId, CIMObjectPath path, String functionName, HTTPWriter out) throws IOException
    {
	try
	{
	    // Moves to the first IPARAMVALUE, which handlers receive before walking its siblings; a
	    // call without parameters passes null.
	    if (node != null) node = node.mustFindElement(node.XML_ELEMENT_IPARAMVALUE);

	    int rSize = registeredFunctions.size();
	    for(int i=0; i<rSize; i++)
	    {
		functionDecl fd = (functionDecl) registeredFunctions.elementAt(i);
		if (fd.name.equalsIgnoreCase(functionName))
		{
		    // The opening tags go out before execute because handlers print their results straight
		    // into out, inside IRETURNVALUE.
		    out.makeHeader(messageId);
		    out.println("<SIMPLERSP><IMETHODRESPONSE NAME=\""+functionName+"\"><IRETURNVALUE>");
		    fd.oper.execute(out, node, path, hdl);
		    out.println("</IRETURNVALUE></IMETHODRESPONSE></SIMPLERSP></MESSAGE></CIM>");
		    try
			{
			out.flush();
			}
		    catch(HTTPException ce)
		    {
			// A failed flush becomes a CIMException so that the catch below writes the error
			// reply.
			throw new CIMException("CIM_ERR_NOT_SUPPORTED", ce.toString());
		    }

		    return;
		}
	    }

	    // Reached only when no registered name matches, for example a request named "Foo".
	    throw new CIMException("CIM_ERR_NOT_SUPPORTED", functionName);
	}
	catch(CIMException ce)
	{
	    Log.println("Exception during intrinsic function:"+ce);
	    outputError(messageId, true, functionName, ce, out);
	}
        catch(MalformedURLException ce)
	{
	    Log.println("Exception during intrinsic function:"+ce);
	    // The URL error's text is not passed on; the client gets a bare CIM_ERR_FAILED.
	    outputError(messageId, true, functionName, new CIMException("CIM_ERR_FAILED"), out);
	}
    }

    /**
     * Same shape as executeIntrinsic but with no lookup: the shared handler gets the first child
     * of METHODCALL and the name, and writes between the METHODRESPONSE tags.
     */
    private void executeExtrinsic(XMLNode node, String messageId, String functionName, HTTPWriter out) throws IOException
    {
	try
	{
	    if (GlobalConfig.DEBUG_XML) Log.println("wanting to execute :"+functionName);
	    out.makeHeader(messageId);
	    out.println("<SIMPLERSP><METHODRESPONSE NAME=\""+functionName+"\">");
	    xmlc.extrinsicMethod(out, node, functionName);
	    out.println("</METHODRESPONSE></SIMPLERSP></MESSAGE></CIM>");
	    try
	    {
	        out.flush();
	    }
	    catch(HTTPException ce)
	    {
		throw new CIMException("CIM_ERR_NOT_SUPPORTED", ce.toString());
	    }
	}
	catch(CIMException ce)
	{
	    outputError(messageId, false, functionName, ce, out);
	}
    }
}
