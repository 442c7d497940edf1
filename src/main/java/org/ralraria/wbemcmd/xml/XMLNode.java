/*
 * Builds a lightweight tree of parsed CIM-XML elements, where each node turns its element name
 * into an integer token through a static table bucketed by first letter, and keeps its attributes
 * and text. Children hang off childNode, siblings are chained through nextNode, and setChild
 * appends in order by keeping a tail pointer. Navigation helpers scan sibling or child chains for
 * a token; the "must" variants throw CIMException where the plain ones return null. Parameter
 * extractors walk IPARAMVALUE siblings, match the parameter name attribute and read the VALUE or
 * VALUE.ARRAY beneath it.
 */
package org.ralraria.wbemcmd.xml;

import java.util.Vector;

import org.apache.xerces.dom.NodeImpl;
import org.ralraria.wbem.cim.CIMException;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * This class contains the structure information for a parsed XML request
 */
public class XMLNode extends NodeImpl {

	/** 
	 * Possible tokens <br>
	 * These are used for the parsed XML constants
	 */
	public static int 		XML_ELEMENT_UNKNOWN = 0,
				XML_ELEMENT_CIM = 1,
				XML_ELEMENT_MESSAGE = 2,
				XML_ELEMENT_SIMPLEREQ=3,
				XML_ELEMENT_IMETHODCALL=4,
				XML_ELEMENT_LOCALNAMESPACEPATH=5,
				XML_ELEMENT_NAMESPACE=6,
				XML_ELEMENT_MULTIREQ=7,
				XML_ELEMENT_IMETHODRESPONSE = 8,
				XML_ELEMENT_IRETURNVALUE  = 10,
			
				XML_ELEMENT_CLASS  = 12,
				XML_ELEMENT_QUALIFIER  = 13,
				XML_ELEMENT_SIMPLERSP = 15,
	        	XML_ELEMENT_PROPERTY = 16,
				XML_ELEMENT_PROPERTY_ARRAY= 17,
				XML_ELEMENT_PARAMETER_REFERENCE = 19,
				XML_ELEMENT_PARAMETER_ARRAY = 20,
				XML_ELEMENT_PARAMETER_REFARRAY = 21,
				XML_ELEMENT_PARAMETER = 22,
				XML_ELEMENT_METHOD = 23,
				XML_ELEMENT_INSTANCE = 24,
				XML_ELEMENT_INSTANCENAME = 25,
				XML_ELEMENT_KEYBINDING = 26,
				XML_ELEMENT_KEYVALUE = 27,
				XML_ELEMENT_IMPLICITKEY=30,
			// for methods
				XML_ELEMENT_METHODCALL = 33,
				XML_ELEMENT_RETURNVALUE = 34,
				XML_ELEMENT_METHODRESPONSE = 35,
				XML_ELEMENT_PROPERTY_REF = 36,
				XML_ELEMENT_ERROR = 37,
				XML_ELEMENT_QUALIFIER_DECLARATION = 38,
				XML_ELEMENT_SCOPE = 39,
			
			// declaration type
				XML_ELEMENT_DECLARATION = 40,
				XML_ELEMENT_DECLGROUP = 2000,
				XML_ELEMENT_DECLGROUP_WITHNAME = 2001,
				XML_ELEMENT_PARAMVALUE = 7,	// SAME AS MULTIREQ
				XML_ELEMENT_IPARAMVALUE = 42,
		        XML_ELEMENT_CLASSPATH = 1000,
        		XML_ELEMENT_LOCALCLASSPATH = 1001,
        		XML_ELEMENT_CLASSNAME = 1002,
        		XML_ELEMENT_INSTANCEPATH =1003,
        		XML_ELEMENT_LOCALINSTANCEPATH =1004,
				XML_ELEMENT_HOST = 1005,
				XML_ELEMENT_NAMESPACEPATH =1006,
				XML_ELEMENT_OBJECTPATH =1006,
							
				XML_ELEMENT_VALUE = 4000,
				XML_ELEMENT_VALUE_ARRAY = 4001,
				XML_ELEMENT_VALUE_NAMEDOBJECT = 4002,
				XML_ELEMENT_VALUE_REFERENCE = 4003,
				XML_ELEMENT_VALUE_OBJECT = 4004,
				XML_ELEMENT_VALUE_OBJECTWITHLOCALPATH = 4005,
				XML_ELEMENT_VALUE_OBJECTWITHPATH = 4006,
				XML_ELEMENT_DECLGROUP_WITHPATH = 10000,
				XML_ELEMENT_VALUE_NAMEDINSTANCE = 4007,
				XML_ELEMENT_SIMPLEIND = 3999,
				XML_ELEMENT_INDICATIONRESPONSE = 3998
				;
	
	 /**
	  * Next sibling; null marks the end of the chain that every find and extract loop walks.
	  */
	 XMLNode		nextNode;
	 /**
	  * First child; the children form a sibling chain starting here.
	  */
	 XMLNode		childNode;
	 /**
	  * Tail of the child chain, so setChild can append without walking the list.
	  */
	 XMLNode		lastChildNode;
	/**
	 * Integer token resolved from the element name in the constructor; stays XML_ELEMENT_UNKNOWN
	 * when the name is empty or not in the table.
	 */
	int token;
	/**
	 * XMLAttribute list in document order, or null when the element had no attributes, so readers
	 * must check for null.
	 */
	Vector         attrs;
	
	/**
	 * Raw element text as given to assignText; getUnescapeText decodes it.
	 */
	String text;
	
	/**
	 * Twenty-six buckets for 'A' to 'Z' plus one spare at index 26 for names not starting with an
	 * upper-case letter, each holding at most MAX_HITS names.
	 */
	static int MAX_ARR_SIZE = 27, MAX_HITS = 10;
	/**
	 * Names per bucket; a lookup only scans the bucket for the name's first character.
	 */
	static String [][] stringMap = new String[MAX_ARR_SIZE][MAX_HITS];
	/**
	 * Tokens parallel to stringMap, so stringMapTokens[b][i] belongs to stringMap[b][i].
	 */
	static int [] [] stringMapTokens = new int[MAX_ARR_SIZE][MAX_HITS];
	/**
	 * Fill count of each bucket, which is both the next free slot and the lookup scan limit.
	 */
	static int []    stringMapIndex = new int [MAX_ARR_SIZE];
	
	static {
		// the mapping must be done for each element
		
		addToMap("CIM",                XML_ELEMENT_CIM);
		addToMap("MESSAGE",            XML_ELEMENT_MESSAGE);
		addToMap("SIMPLEREQ",          XML_ELEMENT_SIMPLEREQ);
		addToMap("MULTIREQ",           XML_ELEMENT_MULTIREQ);
		addToMap("IMETHODCALL",        XML_ELEMENT_IMETHODCALL);
		addToMap("LOCALNAMESPACEPATH", XML_ELEMENT_LOCALNAMESPACEPATH);
		addToMap("NAMESPACEPATH", XML_ELEMENT_NAMESPACEPATH);
		addToMap("NAMESPACE",          XML_ELEMENT_NAMESPACE);
		
		addToMap("PARAMVALUE",          XML_ELEMENT_PARAMVALUE);
	
       // xml scheme tokens
		addToMap("IMETHODRESPONSE",   XML_ELEMENT_IMETHODRESPONSE);
	    addToMap("VALUE",    XML_ELEMENT_VALUE);
	    addToMap("IRETURNVALUE",       XML_ELEMENT_IRETURNVALUE);
	    addToMap("VALUE.NAMEDOBJECT", XML_ELEMENT_VALUE_NAMEDOBJECT);
	
	    addToMap("CLASS",              XML_ELEMENT_CLASS);
		addToMap("QUALIFIER",          XML_ELEMENT_QUALIFIER);
		addToMap("VALUE.ARRAY", XML_ELEMENT_VALUE_ARRAY);
		addToMap("SIMPLERSP",           XML_ELEMENT_SIMPLERSP);
			addToMap("PROPERTY.ARRAY",          XML_ELEMENT_PROPERTY_ARRAY);
		addToMap("PROPERTY",           XML_ELEMENT_PROPERTY);
		addToMap("PARAMETER.REFERENCE",            XML_ELEMENT_PARAMETER_REFERENCE);
		addToMap("PARAMETER.ARRAY",            XML_ELEMENT_PARAMETER_ARRAY);
		addToMap("PARAMETER.REFARRAY",            XML_ELEMENT_PARAMETER_REFARRAY);
		addToMap("PARAMETER",            XML_ELEMENT_PARAMETER);
		addToMap("METHOD",             XML_ELEMENT_METHOD);
		addToMap("INSTANCE",            XML_ELEMENT_INSTANCE);
		addToMap("INSTANCENAME",           XML_ELEMENT_INSTANCENAME);
		addToMap("KEYBINDING",        XML_ELEMENT_KEYBINDING);
		addToMap("KEYVALUE",           XML_ELEMENT_KEYVALUE);
		addToMap("IMPLICITKEY",           XML_ELEMENT_IMPLICITKEY);
		addToMap("METHODCALL",         XML_ELEMENT_METHODCALL);
		addToMap("RETURNVALUE",        XML_ELEMENT_RETURNVALUE);
		addToMap("METHODRESPONSE",     XML_ELEMENT_METHODRESPONSE);
		// errors
		addToMap("PROPERTY.REFERENCE",     XML_ELEMENT_PROPERTY_REF);
		addToMap("ERROR",         XML_ELEMENT_ERROR);
		addToMap("QUALIFIER.DECLARATION",           XML_ELEMENT_QUALIFIER_DECLARATION);
		addToMap("SCOPE",           XML_ELEMENT_SCOPE);
		addToMap("VALUE.OBJECT", XML_ELEMENT_VALUE_OBJECT);
		addToMap("IPARAMVALUE", XML_ELEMENT_IPARAMVALUE);
		addToMap("VALUE.REFERENCE", XML_ELEMENT_VALUE_REFERENCE);
		addToMap("CLASSPATH", XML_ELEMENT_CLASSPATH);
		addToMap("LOCALCLASSPATH", XML_ELEMENT_LOCALCLASSPATH);
		addToMap("CLASSNAME", XML_ELEMENT_CLASSNAME);
		addToMap("INSTANCEPATH", XML_ELEMENT_INSTANCEPATH);
		addToMap("LOCALINSTANCEPATH", XML_ELEMENT_LOCALINSTANCEPATH);
		addToMap("HOST", XML_ELEMENT_HOST);
		addToMap("VALUE.OBJECTWITHLOCALPATH", XML_ELEMENT_VALUE_OBJECTWITHLOCALPATH);
		addToMap("VALUE.OBJECTWITHPATH", XML_ELEMENT_VALUE_OBJECTWITHPATH);
		
		addToMap("DECLARATION", XML_ELEMENT_DECLARATION);
		addToMap("DECLGROUP", XML_ELEMENT_DECLGROUP);
		addToMap("DECLGROUP.WITHNAME", XML_ELEMENT_DECLGROUP_WITHNAME);
		addToMap("DECLGROUP.WITHPATH", XML_ELEMENT_DECLGROUP_WITHPATH);
		addToMap("OBJECTPATH", XML_ELEMENT_OBJECTPATH);
		
		addToMap("VALUE.NAMEDINSTANCE", XML_ELEMENT_VALUE_NAMEDINSTANCE);
		addToMap("SIMPLEIND",  XML_ELEMENT_SIMPLEIND) ;
		addToMap("INDICATIONRESPONSE", XML_ELEMENT_INDICATIONRESPONSE);
	
		
	}
	
	/**
	 * Registers a name in the bucket of its upper-cased first letter, for example "VALUE.ARRAY"
	 * gives 'V' - 'A' = 21; an eleventh name in one bucket exceeds MAX_HITS and throws
	 * ArrayIndexOutOfBoundsException during class initialisation.
	 */
	static void addToMap(String name, int tokenId) {
		char [] values = name.toUpperCase().toCharArray();
		int arrIndex;
		if (name.length()<0) {
			return;
		}
		
		char firstChar = values[0];
		
			if (firstChar >= 'A' && firstChar <= 'Z') {
				arrIndex = firstChar - 'A';
			} else {
				arrIndex = MAX_ARR_SIZE-1;
			}
			// The name is stored with its original case, while the constructor compares with
			// case-sensitive equals, so only exact-case element names resolve.
			stringMap[arrIndex][stringMapIndex[arrIndex]] = name;
			stringMapTokens[arrIndex][stringMapIndex[arrIndex]] = tokenId;
			stringMapIndex[arrIndex]++;
			return;
		
	}
	
	/**
	 * Copies the SAX attributes, then resolves the token; "VALUE.ARRAY" selects bucket 21, scans
	 * its filled slots and stops at the match, giving 4001, while an unlisted name leaves
	 * XML_ELEMENT_UNKNOWN.
	 */
	public XMLNode(String iName, Attributes iAttrs) {
		
		// With null or zero-length attributes, attrs stays null rather than an empty Vector.
		if(iAttrs!=null) {
			int tsize = iAttrs.getLength(); 
			if (tsize != 0) {
				attrs = new Vector();
				for(int i=0;i<tsize;i++) {
					attrs.addElement(new XMLAttribute(iAttrs.getQName(i), iAttrs.getValue(i)));
				}
			}
		}
		
		// Set before the early return so an empty name still yields a defined token.
		token = XML_ELEMENT_UNKNOWN;
		// small optimization
		String name = iName;
			int arrIndex;
			int index;
			int i;
			// A null name throws NullPointerException here; an empty one keeps the unknown token
			// but its attributes are already stored.
			if (name.length()<1)
				return;
			char firstChar = name.charAt(0);
			// The first character is not upper-cased, so a lower-case name lands in the spare
			// bucket 26 and is compared against nothing registered there.
			if (firstChar >= 'A' && firstChar <= 'Z') {
				arrIndex = firstChar - 'A';
			} else {
				arrIndex = MAX_ARR_SIZE-1;
			}
			String [] stringsToCompare = stringMap[arrIndex];
			index = stringMapIndex[arrIndex];
			for(i=0;i<index;i++) {
				if (stringsToCompare[i].equals(name)) {
					token = stringMapTokens[arrIndex][i];
					break;
				}
			}
			return;
		
	}
	
	public void assignText(String iText) {
		text = iText;
	}
	
	/**
	 * Matches attribute names case-insensitively and returns the first match, or null when absent
	 * or when the node has no attributes.
	 */
	public String getAttribute(String name) {
		if (attrs == null) return null;
		for(int i=0, tsize = attrs.size();i<tsize;i++) {
			XMLAttribute attr = (XMLAttribute)attrs.elementAt(i);
			if (attr.getName().equalsIgnoreCase(name))
				return attr.getValue();
		}
		return null;
	}
	
	/**
	 * Same case-insensitive search as getAttribute, but a missing attribute raises CIMException
	 * with CIM_ERR_NOT_FOUND and the attribute name.
	 */
	public String mustGetAttribute(String name) throws CIMException {
		if (attrs != null)
		for(int i=0, tsize = attrs.size();i<tsize;i++) {
			XMLAttribute attr = (XMLAttribute)attrs.elementAt(i);
			if (attr.getName().equalsIgnoreCase(name)) {
				return attr.getValue();
			}
		}
		throw new CIMException("CIM_ERR_NOT_FOUND", name);
	}
	public Vector getAttrs() {
		return attrs;
	}
	
	public String getText() {
		return text;
	}
	// remove any encoding
	public String getUnescapeText() {
		// Null text passes through as null, so callers that test for null still see missing text.
		if (text == null) return text;
		return XMLCIM.xmlCIMEscape.xmlCIMUnescape(text);
	}
	
	public int getToken() {
		return token;
	}
	
	/**
	 * The search begins at this node itself, then follows nextNode, so the receiver can be the
	 * match.
	 */
	public XMLNode findElement(int iToken) {
		int tok = iToken;
		XMLNode ptrNode = this;
		while(ptrNode != null) {
			if (ptrNode.token == tok)
				return ptrNode;
			ptrNode = ptrNode.nextNode;
		}
		return null;
	}
	
	public XMLNode mustFindElement(int iToken) throws CIMException {
		int tok = iToken;
		XMLNode ptrNode = this;
		while(ptrNode != null) {
			if (ptrNode.token == tok)
				return ptrNode;
			ptrNode = ptrNode.nextNode;
		}
		throw new CIMException("CIM_ERR_FAILED", "Token id ="+tok);
	}
	
	/**
	 * Checks only the immediate next sibling, not any further one.
	 */
	public XMLNode nextElement(int iToken) throws CIMException {
		if (nextNode == null) return null;
		if (nextNode.token == iToken)
			return nextNode;
		return null;
	}
	
	/**
	 * No next sibling returns null, while a next sibling with a different token throws, so callers
	 * must handle both outcomes.
	 */
	public XMLNode mustNextElement(int iToken) throws CIMException {
		if (nextNode == null) return null;
		if (nextNode.token == iToken)
			return nextNode;
		throw new CIMException("CIM_ERR_FAILED", "Needed tokenid="+iToken+",found tokenid="+nextNode.token);
	}
	
	/**
	 * Asserts this node's own token, with no navigation.
	 */
	public void mustElement(int iToken) throws CIMException {
		if (token == iToken)
			return;
		throw new CIMException("CIM_ERR_FAILED", "Token id ="+iToken+", found="+token);
	}
	
	/**
	 * Checks this node's token, then requires and returns its first child.
	 */
	public XMLNode mustElementChild(int iToken) throws CIMException {
		if (token != iToken)
			throw new CIMException("CIM_ERR_FAILED", "Token id ="+iToken+", found="+getToken());
		XMLNode temp = childNode;
		if(temp == null)
			throw new CIMException("CIM_ERR_FAILED", "Token id ="+iToken);
		return temp;
	}
	
	/**
	 * Only the first child is compared; a matching element further along the child chain still
	 * causes a failure.
	 */
	public XMLNode mustChildElement(int iToken) throws CIMException {
		XMLNode temp = childNode;
		if (temp == null) 
			throw new CIMException("CIM_ERR_FAILED", "Token id ="+iToken);
		if (temp.token == iToken)
			return temp;
		throw new CIMException("CIM_ERR_FAILED", "Token id ="+iToken+", found="+temp.getToken());
	}
	
	/**
	 * Requires the first child to carry the token and then descends one more level, throwing if
	 * that child has no children.
	 */
	public XMLNode mustChildElementChild(int iToken) throws CIMException {
		XMLNode temp = childNode;
		if (temp == null) 
				throw new CIMException("CIM_ERR_FAILED", "Token id ="+iToken);
		if (temp.token == iToken)
			temp = temp.getChild();
		else 
			throw new CIMException("CIM_ERR_FAILED", "Token id ="+iToken+", found="+temp.getToken());
		
		if(temp == null)
			throw new CIMException("CIM_ERR_FAILED", "Token id ="+iToken);
		else
			return temp;
	}
	
	/**
	 * Searches the whole child chain, unlike mustChildElement, and throws both when there are no
	 * children and when none match.
	 */
	public XMLNode mustChildFindElement(int iToken) throws CIMException {
		XMLNode temp = childNode;
		if(temp == null)
			throw new CIMException("CIM_ERR_FAILED", "Token id ="+iToken);
		while(temp != null) {
			if (temp.token == iToken)
				return temp;
			temp = temp.nextNode;
		}
		
		throw new CIMException("CIM_ERR_FAILED", "Token id ="+iToken);
	}
	// BECAREFUL --> return childnode
	XMLNode findElementChild(int iToken) {
		int tok = iToken;
		XMLNode ptrNode = this;
		while(ptrNode != null) {
			if (ptrNode.token == tok)
				return ptrNode.childNode;
			ptrNode = ptrNode.nextNode;
		}
		return null;
	}
	 /**
	  * Throws only when no sibling matches; a matching node without children still returns null.
	  */
	 XMLNode mustFindElementChild(int iToken) throws CIMException {
		int tok = iToken;
		XMLNode ptrNode = this;
		while(ptrNode != null) {
			if (ptrNode.token == tok)
				return ptrNode.childNode;
			ptrNode = ptrNode.nextNode;
		}
		throw new CIMException("CIM_ERR_FAILED", "Token id ="+tok);
	}
	
	 /**
	  * Like mustChildFindElement but returns the first child of the match, which may be null.
	  */
	 XMLNode mustChildFindElementChild(int iToken) throws CIMException {
		XMLNode temp = childNode;
		if(temp == null)
			throw new CIMException("CIM_ERR_FAILED", "Token id ="+iToken);
		while(temp != null) {
			if (temp.token == iToken)
				return temp.childNode;
			temp = temp.nextNode;
		}
		
		throw new CIMException("CIM_ERR_FAILED", "Token id ="+iToken);
	}
	
	
	// special functions
	
	protected XMLNode findElementAndParameter(String nameOfParameter) throws CIMException {
		// Scans this node and its siblings for an IPARAMVALUE whose parameter name attribute
		// equals nameOfParameter case-insensitively, returning the match's first child or null.
		XMLNode ptrNode = this;
		
		while(ptrNode != null) {
			if (ptrNode.token == XMLNode.XML_ELEMENT_IPARAMVALUE) {
				Vector nodeattrs = ptrNode.getAttrs();
				if (nodeattrs != null) {
					int j;
					for(j=0;j<nodeattrs.size();j++){
						XMLAttribute nattr = (XMLAttribute)nodeattrs.elementAt(j);
						if (nattr.getName().equalsIgnoreCase(XMLParameters.paramName)) {
							if (nattr.getValue().equalsIgnoreCase(nameOfParameter)) {
								return ptrNode.childNode;
							}
						}
					}
				}
			}
			ptrNode = ptrNode.nextNode;
		}
		return null;
	}
	
	protected String extractParameterValue(String parameterName, String defaultValue) throws CIMException {
		// 
		// find the name of the parameters
		// search in the children
		// search in all the children for attribute with name
		XMLNode ptrNode = this;
		
		// the child
		// loop throuh all children to find a token with attribute = name of param
		while(ptrNode != null) {
			if (ptrNode.token == XMLNode.XML_ELEMENT_IPARAMVALUE) {
				// attribute collection check
				Vector nodeattrs = ptrNode.getAttrs();
				if (nodeattrs != null) {
					int j;
					for(j=0;j<nodeattrs.size();j++){
						XMLAttribute nattr = (XMLAttribute)nodeattrs.elementAt(j);
						if (nattr.getName().equalsIgnoreCase(XMLParameters.paramName)) {
							if (nattr.getValue().equalsIgnoreCase(parameterName)) {
								ptrNode = ptrNode.childNode;
								// A matching parameter with no children counts as absent and
								// yields the default.
								if (ptrNode == null)
									return defaultValue;
								// findElement scans the whole child chain, so other elements may
								// precede the VALUE.
								ptrNode = ptrNode.findElement(XML_ELEMENT_VALUE);
								if (ptrNode == null)
									throw new CIMException("CIM_ERR_INVALID_PARAMETER", "Could not find <VALUE> element for parameter " + parameterName);
								return ptrNode.getUnescapeText();
							}
						}
					}
				}
			}
			ptrNode = ptrNode.nextNode;
		}
		// Reached only when no IPARAMVALUE carries the requested name; only the first matching one
		// is ever read.
		return defaultValue;
	}
	
	protected String mustExtractParameterValue(String parameterName) throws CIMException{
		// Null results from a missing parameter, an empty IPARAMVALUE, or a VALUE element without
		// text, and all three raise the same CIMException.
		String ret = extractParameterValue(parameterName, null);
		if (ret == null)
			throw new CIMException("CIM_ERR_INVALID_PARAMETER", "Missing required parameter");
		return ret;
	}
	
	/**
	 * Only "TRUE" in any case gives true; other text such as "1" or "yes" gives false, and an
	 * absent parameter gives defaultValue.
	 */
	protected boolean extractParameterValue(String parameterName, boolean defaultValue) throws CIMException {
		String res = extractParameterValue(parameterName, null);
		if (res == null)
			return defaultValue;
		if (res.equalsIgnoreCase("TRUE"))
			return true;
		return false;
	}
	
	protected String [] extractParameterStringArray(String parameterName) throws CIMException {
		// 
		// find the name of the parameters
		// search in the children
		// search in all the children for attribute with name
		XMLNode ptrNode = this;
		
		// the child
		// loop throuh all children to find a token with attribute = name of param
		while(ptrNode != null) {
			if (ptrNode.token == XMLNode.XML_ELEMENT_IPARAMVALUE) {
				// attribute collection check
				Vector nodeattrs = ptrNode.getAttrs();
				if (nodeattrs != null) {
					int j;
					for(j=0;j<nodeattrs.size();j++){
						XMLAttribute nattr = (XMLAttribute)nodeattrs.elementAt(j);
						if (nattr.getName().equalsIgnoreCase(XMLParameters.paramName)) {
							if (nattr.getValue().equalsIgnoreCase(parameterName)) {
								ptrNode = ptrNode.childNode;
								if (ptrNode == null)
									return null;
								ptrNode = ptrNode.findElement(XML_ELEMENT_VALUE_ARRAY);
								
								// array
								if (ptrNode == null)
									throw new CIMException("CIM_ERR_INVALID_PARAMETER", "Missing paramter 2");
								
								
								// Collects each VALUE under the array in order, skipping other
								// sibling elements through findElement; an empty array returns a
								// zero-length array.
								Vector v = new Vector();
								// the values are the children of the array element
								ptrNode = ptrNode.childNode;
								while(ptrNode != null) {
									ptrNode = ptrNode.findElement(XML_ELEMENT_VALUE);
									if (ptrNode == null)
										break;
									// A VALUE without text adds a null entry to the result.
									v.addElement(ptrNode.getUnescapeText());
									ptrNode = ptrNode.nextNode;
								}
								
								String [] strings = new String[v.size()];
								v.copyInto(strings);
								return strings;
							}
						}
					}
				}
			}
			ptrNode = ptrNode.nextNode;
		}
		return null;
	}
	
	/**
	 * Finds the IPARAMVALUE named iparamName and, when its first child carries tokenid, returns
	 * that child's required NAME attribute; otherwise the method returns null.
	 */
	String extractParameterValueAttr(String iparamName, int tokenid, String attrName) throws CIMException {
		XMLNode tmpNode = this;
		
		while(tmpNode!= null) {
			if (tmpNode.token == XMLNode.XML_ELEMENT_IPARAMVALUE) {
				String attr = tmpNode.getAttribute(XMLParameters.paramName);
				if (attr != null)
					if (attr.equalsIgnoreCase(iparamName)) {
						tmpNode = tmpNode.childNode;
						// A named IPARAMVALUE must have a child; an empty one fails instead of
						// returning null.
						if (tmpNode == null)
							throw new CIMException("CIM_ERR_FAILED", "Needed a child for <IPARAMVALUE>");
						if (tmpNode.token == tokenid) {
							return tmpNode.mustGetAttribute("NAME");
						}
					}
					
				}
			tmpNode = tmpNode.nextNode;
		}
		return null;
	}
	
	/**
	 * Replaces the sibling link outright, so anything chained after this node is dropped.
	 */
	public void setNext(XMLNode ptr) {
		nextNode = ptr;
	}
	public XMLNode getNext() {
		return nextNode;
	}
	/**
	 * Appends ptr at the end of the child chain via lastChildNode; ptr's own nextNode is left as
	 * it is, so a node that already has siblings brings them into the chain.
	 */
	public void setChild(XMLNode ptr) {
		if (childNode==null) {
			childNode = ptr;
			lastChildNode = ptr;
		} 		else {
			lastChildNode.nextNode = ptr;
			lastChildNode = ptr;
		}
	}

	/**
	 * Like getChild, but an absent child raises CIMException.
	 */
	public XMLNode mustGetChild() throws CIMException {
		if(childNode == null)
			throw new CIMException("CIM_ERR_FAILED", "Could not find child element");
		return childNode;
	}
	public XMLNode getChild() {
		return childNode;
	}
				
	
			
    /**
     * Returns 0, which matches none of the org.w3c.dom.Node type constants, as those begin at 1.
     */
    public short getNodeType(){
		return 0;
	}
					
	/**
	 * Null maps to null, an XMLNode is cast, and any other DOM node raises InternalError.
	 */
	public static XMLNode getXMLNode(Node node) {
		if (node instanceof XMLNode) {
			return (XMLNode) node;
		} else if (node == null) {
			return null;
		}
		throw new InternalError("Regular org.w3c.dom.Node instances not supported");
	}
						
    /**
     * The element name is not kept after the constructor, so this returns null and the token is
     * the only record of the name.
     */
    public java.lang.String getNodeName(){
		return null;
	}

}
