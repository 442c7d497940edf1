/*
 * Static helpers that turn parsed CIM-XML nodes into client objects: namespace names, classes,
 * instances, object-with-path declarations and instance names with key bindings, plus a helper
 * that wraps an object path's XML in an IPARAMVALUE element. getObjectWithPath builds the path
 * from the node's first child and hands the following CLASS or INSTANCE element to readClass or
 * readInstance, collecting the result in the caller's Vector. Subclasses that handle single
 * operations call these helpers.
 */
package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMDataType;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbem.cim.CIMValue;

/**
* A class extending XMLOperationGeneric.
* XML conversion generics for CIM classes.
**/
public abstract class XMLClass extends XMLOperationGeneric {


	/**
	* Extracts a name space name from an XMLNode.
	**/
	public static String getNameSpace(XMLNode localNameNode)
	{
		String nameSpace = "";
		String pname;
		boolean firstTime = true;

		// Walks the sibling chain, keeping only NAMESPACE elements whose NAME is non-empty and
		// joining them with '/'. For example, NAMESPACE root followed by NAMESPACE cimv2 gives
		// "root/cimv2", and a chain with no such element gives the empty string.
		while(localNameNode != null)
		{
			if (localNameNode.getToken() == XMLNode.XML_ELEMENT_NAMESPACE)
			{
				pname = localNameNode.getAttribute(XMLParameters.paramName
					);
				if ((pname != null) && !pname.equals("")) {
					if (firstTime) {
						firstTime = false;
						nameSpace = nameSpace.concat(pname);
					} else {
						nameSpace = nameSpace.concat(
							"/" + pname);
					}
				}
			}
			localNameNode = localNameNode.getNext();
		}
		
		return nameSpace;
	}

	/**
	 * Reads a VALUE.OBJECTWITHPATH or VALUE.OBJECTWITHLOCALPATH node. The path comes from its
	 * first child, and the element after that path is the CLASS or INSTANCE; the object is
	 * appended to v and the path is returned. Any other token returns null and leaves v untouched,
	 * but a node without children throws before the token is examined.
	 */
	public static CIMObjectPath getObjectWithPath(XMLNode node, Vector v)
		throws CIMException
	{
		int token = node.getToken();
		XMLNode nextNode = node.getChild();
		if (nextNode == null) {
			throw new CIMException("CIM_ERR_FAILED",
				"Missing element in object with path declaration");
		}

		if (token == XMLNode.XML_ELEMENT_VALUE_OBJECTWITHPATH) {
			CIMObjectPath tmpcop = new CIMObjectPath(nextNode);
			token = nextNode.getToken();
			if (token == XMLNode.XML_ELEMENT_CLASSPATH) {
				nextNode = nextNode.mustNextElement(XMLNode.XML_ELEMENT_CLASS);
				// readClass also stores the class name as tmpcop's object name, so the returned
				// path names the class.
				v.addElement(readClass(nextNode, tmpcop));
			} else if (token == XMLNode.XML_ELEMENT_INSTANCEPATH) {
				nextNode = nextNode.mustNextElement(XMLNode.XML_ELEMENT_INSTANCE);
				v.addElement(readInstance(nextNode, tmpcop));
			} else {
				throw new CIMException("CIM_ERR_FAILED",
					"Require instance or class in object with path declaration");
			}
			return tmpcop;
		} else if (token == XMLNode.XML_ELEMENT_VALUE_OBJECTWITHLOCALPATH) {
			CIMObjectPath tmpcop = new CIMObjectPath(nextNode);
			token = nextNode.getToken();
			if (token == XMLNode.XML_ELEMENT_LOCALCLASSPATH) {
				nextNode = nextNode.mustNextElement(XMLNode.XML_ELEMENT_CLASS);
				v.addElement(readClass(nextNode, tmpcop));
			} else if (token == XMLNode.XML_ELEMENT_LOCALINSTANCEPATH) {
				nextNode = nextNode.mustNextElement(XMLNode.XML_ELEMENT_INSTANCE);
				v.addElement(readInstance(nextNode, tmpcop));
			} else {
				throw new CIMException("CIM_ERR_FAILED",
					"Require instance or class in object with path declaration");
			}
			return tmpcop;
		} else {
			return null;
		}
	}

	/**
	 * Builds a CIMClass from a CLASS node and, as a side effect, sets its name as path's object
	 * name. Any other element throws CIM_ERR_FAILED naming the token found.
	 */
	static CIMClass readClass(XMLNode childNode, CIMObjectPath path) throws CIMException
	{
		CIMClass cimClass;
		if (childNode.getToken() == XMLNode.XML_ELEMENT_CLASS) {
			cimClass = new CIMClass(childNode);
			path.setObjectName(cimClass.getName());
		} else {
			throw new CIMException("CIM_ERR_FAILED", "Needed <CLASS>, found " + childNode.getToken());
		}
		return cimClass;
	}


	/**
	* Reads a CIMInstance from its XMLNode representation.
	**/
	static CIMInstance readInstance(XMLNode childNode, CIMObjectPath path)
		throws CIMException
	{
		CIMInstance cimInstance;

		// Unlike readClass, this does not change path; callers that need an instance path build it
		// from the instance's class name and keys.
		if (childNode.getToken() == XMLNode.XML_ELEMENT_INSTANCE) {
			cimInstance = new CIMInstance(childNode);
		} else {
			throw new CIMException("CIM_ERR_FAILED",
				"Needed <INSTANCE>, found " +
				childNode.getToken());
		}
		return cimInstance;
	}


	/**
	* Fills a path with the class name and keys of an INSTANCENAME XMLNode.
	**/
	public static void getInstanceName(XMLNode result, CIMObjectPath cimPath) throws CIMException
	{
		String name;
		CIMValue val;
		CIMProperty cp;
		Vector keyVect = new Vector();

		// The INSTANCENAME element is located first, so result may be a node that encloses it. Its
		// CLASSNAME attribute becomes the path's object name.
		result = result.mustFindElement(XMLNode.XML_ELEMENT_INSTANCENAME);
		String thisClassName = result.getAttribute(XMLParameters.XMLP_CLASSNAME);
		cimPath.setObjectName(thisClassName);
		XMLNode sub = result.getChild();
		// An INSTANCENAME without key bindings (a singleton) gives an empty key list.
		int token = (sub == null) ? XMLNode.XML_ELEMENT_KEYBINDING : sub.getToken();
		if (token == XMLNode.XML_ELEMENT_KEYBINDING) {
			while(sub != null) {
				XMLNode keyval;
				// Every sibling after the first KEYBINDING must also be a KEYBINDING. The child of
				// each one, a KEYVALUE or VALUE.REFERENCE, becomes a property named by the
				// binding's NAME and typed by the parsed value.
				sub.mustElement(XMLNode.XML_ELEMENT_KEYBINDING);
				name = sub.getAttribute(XMLParameters.paramName);
				keyval = sub.getChild();
				token = keyval.getToken();
				if ((token != XMLNode.XML_ELEMENT_KEYVALUE) && (token != XMLNode.XML_ELEMENT_VALUE_REFERENCE)) {
					throw new CIMException("CIM_ERR_INVALID_PARAMETER",
						"Not a valid instance declaration");
				}
				val = new CIMValue(keyval);
				cp = new CIMProperty();
				cp.setName(name);
				cp.setType(val.getType());
				cp.setValue(val);
				keyVect.addElement(cp);
	
				sub = sub.getNext();
			}
		} else if ((token != XMLNode.XML_ELEMENT_KEYVALUE) && (token != XMLNode.XML_ELEMENT_VALUE_REFERENCE)) {
			throw new CIMException("CIM_ERR_FAILED",
				"not a valid instance declaration");
		} else {
			new CIMObjectPath(thisClassName, cimPath.getNameSpace());
			String value;
			if (token == XMLNode.XML_ELEMENT_VALUE_REFERENCE) {
				val = new CIMValue(sub);
				value = val.getValue().toString();
			} else {
				value = sub.getUnescapeText();
			}
			cp = new CIMProperty();
			cp.setType(CIMDataType.getPredefinedType(9));
			cp.setValue(new CIMValue(value, CIMDataType.getPredefinedType(9)));

			keyVect.addElement(cp);
		}
		// Only the object name and keys are set; cimPath's namespace is left for the caller to
		// fill in.
		cimPath.setKeys(keyVect);
	}


	/**
	* Convert a named instances path to a string.
	**/
	protected static String instanceNameToKey(CIMObjectPath path, String parameterName)
			throws CIMException
	{
		String s = "";
		// With the parameter name "InstanceName", the result is <IPARAMVALUE NAME="InstanceName">,
		// then the path's XML, then </IPARAMVALUE>; with null, only the path's XML is returned. A
		// MalformedURLException from toXml becomes CIM_ERR_FAILED.
		if (parameterName != null) {
			s = "<IPARAMVALUE NAME=\"" + parameterName + "\">";
		}
		try {
			s = s.concat(path.toXml());
		} catch(MalformedURLException me) {
			throw new CIMException("CIM_ERR_FAILED", me);
		}
		if (parameterName != null) {
			s = s.concat("</IPARAMVALUE>");
		}
		return s;
	}
}
