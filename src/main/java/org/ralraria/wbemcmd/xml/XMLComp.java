/*
 * Command-line tool that compiles a CIM-XML declaration file into calls on a CIM server.
 * XMLCompile parses the connection arguments and reads the file named by the last argument. It
 * then picks the kind of declaration group present and a target namespace, and walks the
 * declarations in order, creating qualifier types, classes and instances through cimClient. The
 * fields hold the connection and verbosity for one run, and main prints the stack trace and
 * message of any CIMException.
 */
package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMQualifierType;
import org.ralraria.wbem.client.CIMClient;
import org.ralraria.wbem.client.CIMOMHandle;
import org.ralraria.wbemcmd.cimom.CommandClient;

/**
* A class to create and send an object to the specified service.
**/
class XMLComp extends XMLQualifier {
	CIMClient cimClient;
	CommandClient cmdClient = new CommandClient();
	boolean verbose = false;
	/**
	 * Empty, so dispatching this class as a request handler does nothing; its work is in
	 * XMLCompile.
	 */
	public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path, CIMOMHandle hdl)
		throws MalformedURLException, CIMException
	{
	}
	protected void XMLCompile(String args[])
		throws CIMException
	{
		boolean dopath = false;
		boolean withname = false;
		boolean withpath = false;
		String fileName;

		// parseConnection reads the connection options. A null client ends the process with status
		// 1 before any file is read.
		cimClient = cmdClient.parseConnection(args, new Vector());
		if (cimClient == null) System.exit(1);
		if (cmdClient.getVerbose()) verbose = true;

		// Get the filename.
		int i = 0;
		for (i = 0; i < args.length-1; i++) {
			if (args[i] == null) continue;
		}
		// After the loop, i equals args.length-1, so the last argument is the file name. With no
		// arguments, the length test ends the run before args[i] is read.
		if ((i > args.length) || (args.length == 0) || (args[i] == null)) {
			System.err.println("A filename must be specified");
			System.exit(1);
		}

		fileName = args[i];

		if (verbose) System.err.println("Reading file " + fileName);

		XMLParse xml = new XMLParse();
		XMLNode node = xml.parse(fileName);
		// A file that does not parse to a node ends the run quietly, with nothing sent.
		if (node == null) return;
	
		// get the next CIM node
		node = XMLOperationGeneric.XMLGetCIMElement(node);
	
		node = node.mustFindElementChild(XMLNode.XML_ELEMENT_DECLARATION);

		// The first group kind found sets the mode for the whole file. A plain DECLGROUP sets
		// dopath, DECLGROUP.WITHNAME sets dopath and withname, and otherwise DECLGROUP.WITHPATH
		// must be present and sets withpath.
		XMLNode pnode = node.findElementChild(XMLNode.XML_ELEMENT_DECLGROUP);
		if (pnode != null) {
			dopath = true;
		} else {
			pnode = node.findElementChild(XMLNode.XML_ELEMENT_DECLGROUP_WITHNAME);
			if (pnode != null) {
				dopath = true;
				withname = true;
			} else {
				pnode = node.mustFindElementChild(XMLNode.XML_ELEMENT_DECLGROUP_WITHPATH);
				withpath = true;
			}
		}
		// Later DECLGROUPs (plain ones) follow the first; their objects use the same namespace.
		XMLNode group = (dopath && !withname) ? node.findElement(XMLNode.XML_ELEMENT_DECLGROUP) : null;
		node = pnode;

		CIMObjectPath cop = new CIMObjectPath();
		// The namespace defaults to the one given on the command line. A NAMESPACEPATH also points
		// cimClient at its host, while a LOCALNAMESPACEPATH changes only the namespace.
		String nameSpace = cmdClient.getNameSpace();
	

		if (dopath) {
			if (node.getToken() == XMLNode.XML_ELEMENT_NAMESPACEPATH) {
				XMLNode localNameNode = node.mustChildElement(XMLNode.XML_ELEMENT_HOST);
	
				String host = localNameNode.getUnescapeText();
				localNameNode = localNameNode.mustNextElement(XMLNode.XML_ELEMENT_LOCALNAMESPACEPATH);
	
				nameSpace = XMLClass.getNameSpace(localNameNode.getChild());
				cimClient = new CIMClient(new CIMNameSpace(host,nameSpace), null, null, cmdClient.getProtocol());
			} else if (node.getToken() == XMLNode.XML_ELEMENT_LOCALNAMESPACEPATH) {
				nameSpace = XMLClass.getNameSpace(node.getChild());
			}
		}
		cop.setNameSpace(nameSpace);

		int token;
		XMLNode childNode;
		// node walks one sibling list. When it runs out and a plain-group chain is being followed,
		// group moves to its next sibling, the next DECLGROUP from there is found, and node
		// restarts at that group's first child. Because of short-circuiting, group advances only
		// once node is null.
		while (node != null || (group != null && (group = group.getNext()) != null)) {
			if (node == null) {
				group = group.findElement(XMLNode.XML_ELEMENT_DECLGROUP);
				node = (group == null) ? null : group.getChild();
				continue;
			}
			CIMQualifierType cimQualifier = null;

			token = node.getToken();
			if (token == XMLNode.XML_ELEMENT_QUALIFIER_DECLARATION) {
				cimQualifier = new CIMQualifierType();
				// processQualifierDecl returns the node to continue with, so node is not advanced
				// here. cop carries the qualifier's name as its object name for the create call.
				node = processQualifierDecl(node, cimQualifier);
				if (verbose) System.out.println("Processed qualifier:" + cimQualifier.getName());
				cop.setObjectName(cimQualifier.getName());
				cimClient.createQualifierType(cop, cimQualifier);
				continue;
			}
			childNode = node.getChild();
			if (childNode == null) {
				node = node.getNext();
				continue;
			}

			// Classes and instances of a plain DECLGROUP or a DECLGROUP.WITHPATH are created on the
			// server in file order; those of a DECLGROUP.WITHNAME are only parsed.
			if (!withname && !withpath && (token == XMLNode.XML_ELEMENT_VALUE_OBJECT)) {
				if (childNode.getToken() == XMLNode.XML_ELEMENT_CLASS) {
					CIMClass cc = XMLClass.readClass(childNode, cop);
					if (verbose) System.out.println("Processed class:" + cc.getName());
					cimClient.createClass(cop, cc);
					node = node.getNext();
					continue;
				} else if (childNode.getToken() == XMLNode.XML_ELEMENT_INSTANCE) {
					CIMInstance ci = XMLClass.readInstance(childNode, cop);
					// The instance path is built from the instance's own class name and keys in
					// the chosen namespace, not from cop.
					CIMObjectPath ipath = new CIMObjectPath(ci.getClassName(), ci.getKeyValuePairs());
					ipath.setNameSpace(nameSpace);
					cimClient.createInstance(ipath, ci);
					node = node.getNext();
					continue;
				}
			} else if (withname && (token == XMLNode.XML_ELEMENT_VALUE_NAMEDOBJECT)) {
				if (childNode.getToken() == XMLNode.XML_ELEMENT_CLASS) {
					XMLClass.readClass(childNode, cop);
					node = node.getNext();
					continue;
				} else if (childNode.getToken() == XMLNode.XML_ELEMENT_INSTANCENAME) {
					childNode = childNode.nextElement(XMLNode.XML_ELEMENT_INSTANCE);
					if (childNode != null) {
						XMLClass.readInstance(childNode, cop);
						node = node.getNext();
						continue;
					}
				}
			} else if (withpath) {
					CIMObjectPath tmpcop;
					Object obj;
					Vector v = new Vector();
					// In WITHPATH mode each object carries its own path, so tmpcop rather than cop
					// is sent to the server, and v is expected to hold exactly one class or
					// instance.
					tmpcop = XMLClass.getObjectWithPath(node, v);
					if (tmpcop == null) {
						throw new CIMException("CIM_ERR_FAILED",
							"Require instance or class in object with path declaration");
					}

					if (v.size() == 1) {
						obj = v.elementAt(0);
						if (obj instanceof CIMClass) {
							cimClient.createClass(tmpcop, (CIMClass)obj);
						} else if (obj instanceof CIMInstance) {
							cimClient.createInstance(tmpcop, (CIMInstance)obj);
						} else {
							throw new CIMException("CIM_ERR_FAILED",
								"getObjectWithPath() returned non class or instance");
						}
					} else if (v.size() > 1) {
						throw new CIMException("CIM_ERR_FAILED",
							"getObjectWithPath() returned multiple values");
					}
					node = node.getNext();
					continue;
			}
			node = node.getNext();
		}
	}
	public static void main(String args[]) {
		XMLComp xmc = new XMLComp();
		try {
			xmc.XMLCompile(args);
		} catch(CIMException me) {
			me.printStackTrace(System.err);
			System.err.println("XML parse failed:" + me);
		}
	}
}
