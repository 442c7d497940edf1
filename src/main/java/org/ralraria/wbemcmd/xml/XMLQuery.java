package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;

/**
* Class to process WBEM ExecQuery requests. WQL is the only query language (number 1).
**/
public class XMLQuery extends XMLClass
{
    /**
     * The intrinsic method name, used both to send the request and to name the operation.
     */
    static String commandName = "ExecQuery";

    /**
     * QueryLanguage and Query (required); writes each instance found as VALUE.OBJECTWITHPATH.
     */
    public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl)
	throws MalformedURLException, CIMException
    {
	// A request without parameters is refused before any parameter is read.
	if (node == null) throw new CIMException("CIM_ERR_INVALID_PARAMETER", "Missing Query");
	String language = node.mustExtractParameterValue("QueryLanguage");
	String query = node.mustExtractParameterValue("Query");
	// Surrounding blanks and case are ignored, so " wql " is accepted; any other language is
	// refused with its own name as the message.
	if (!language.trim().equalsIgnoreCase("WQL"))
	    throw new CIMException("CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED", language);

	// 1 is the number of WQL, the only language that gets this far.
	Enumeration e = hdl.execQuery(path, query, 1);
	writeObjectsWithPath(pw, e, path, true, false, null);
    }

    /**
     * Client side: the instances (CIMInstance) the query selects in the namespace of path.
     */
    public static Enumeration execQuery(HTTPOutput output, CIMObjectPath path, String query,
					int queryLanguage) throws CIMException
    {
	Vector params = new Vector();
	output.setMethod(commandName);
	// Language 1 is sent by name as "WQL"; any other number is sent as its digits, e.g. 2 as "2",
	// which execute above refuses.
	String language = queryLanguage == 1 ? "WQL" : String.valueOf(queryLanguage);
	params.addElement(new Param("QueryLanguage", language));
	// The query is escaped so characters such as < and & keep the VALUE element well formed.
	params.addElement(new Param("Query", Param.VALUESET, "<VALUE>" + XMLCIM.xmlCIMEscape.XMLEscape(query) + "</VALUE>"));

	XMLNode result = XMLOperationGeneric.intrinsicMethod(output, path, commandName, params);
	return readObjectsWithPath(result);
    }
}
