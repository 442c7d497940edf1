package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMDataType;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMMethod;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMParameter;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbem.cim.CIMValue;
import org.ralraria.wbem.client.CIMOMHandle;
import org.ralraria.wbemcfg.GlobalConfig;
import org.ralraria.wbemcmd.cimom.CIMOMCast;
import org.ralraria.wbemcmd.cimom.CIMOMHandleLocal;

/**
 * Server side dispatches extrinsic method calls to a local handle; the static side builds client
 * method-call requests.
 */
public class XMLMethodCall extends XMLClass
{
	static int allowedElements[] =
	{
	XMLNode.XML_ELEMENT_PARAMVALUE
	};
	
        static Vector allowedAttrs = new Vector();
        static
        {
                allowedAttrs.addElement( new XMLAttribute(
                  XMLParameters.paramName,XMLParameters.XMLP_PROPERTYNAME) );
        }

	/**
	 * Find all of the parameters that belong to this method call and
	 * put them in the params vector
	 *
	 * @param me The current xml node we are working on
	 * @param paramlist The parameter definitions of the method
	 * @param params Receives the parameter values
	 * @throws CIMException
	 */
	static private XMLNode getParameters(XMLNode me, 
		Vector paramlist, Vector params) throws CIMException
	{
		// Walks the sibling nodes. Nodes that are not PARAMVALUE, and PARAMVALUEs with no child,
		// are skipped. Names with no matching definition are dropped, and a repeated name
		// overwrites the earlier value.
		for( ;me != null; me = me.getNext())
		{
			if( me.getToken() != XMLNode.XML_ELEMENT_PARAMVALUE )
			{
				continue;
			}
        		String parameterName = 
			    me.getAttribute(XMLParameters.paramName);
			if(null == parameterName )
			{
				throw new CIMException(
				"can't find parameterName Name");
			}
			XMLNode childNode = me.getChild();
        		if (null != childNode)
        		{
                		CIMValue value = new CIMValue(childNode);
				int cnt = 0;

				/**
				 * Find this item in our list of parameters
				 */
				for (int i = 0; i < paramlist.size(); i++)
				{
        				CIMParameter cpa = 
				 	   (CIMParameter)paramlist.elementAt(i);
				  // Names match case-insensitively. cnt counts the IN-qualified definitions ahead
				  // of the match, so a value lands at its input position. Example: definitions
				  // A(IN), B, C(IN); a PARAMVALUE for C is stored at index 1.
				  if( cpa.getName().equalsIgnoreCase(parameterName))
				  {
				      /**
				       * Make sure that there are as many elements
				       * in Vector as we need. 
				       */
				      CIMValue castValue;

				      // Pads with nulls so setElementAt cannot run past the end; input slots with
				      // no PARAMVALUE stay null.
				      while (cnt >= params.size()  )
				      {
				        params.addElement(null);
				      }

				      castValue = 
				        CIMOMCast.castDataType(value, cpa.getType());

				      // The flag decides whether the provider gets bare values or CIMProperty
				      // wrappers named after the parameter. The output loop in extrinsicMethod
				      // accepts either form.
				      if (GlobalConfig.callMethodsWithValues) {
					      params.setElementAt(castValue, cnt);
				      } else {
				      // since a 'CIMProperty' was passed in 
				      // the method a 'CIMProperty'

				      params.setElementAt(
					new CIMProperty(parameterName, castValue), cnt);
				      }
				      break;
				   }

				  else if( cpa.getQualifier("IN") != null)
				  {
				      /** move to next input parameter **/
					     cnt++;
				  }
				}
			}
		}
		// Always returns null, since the loop ends only when me runs out.
		return(me);
	}

        public void execute(HTTPWriter pw, XMLNode node, CIMObjectPath path,
			    CIMOMHandle hdl)
                throws MalformedURLException, CIMException
	{
		// Method calls come through extrinsicMethod, not through the intrinsic execute path.
		throw new CIMException("CIM_ERR_NOT_SUPPORTED");
	}

	/**
	 * Execute a method call.
	 * @param pw The PrintWriter to return the results.
	 * @param node This XML node is the LOCALCLASSPATH/LOCALINSTANCEPATH
	 * @param methodName The method name (from the METHODCALL node)
	 */
	public void extrinsicMethod(HTTPWriter pw, XMLNode node, String methodName)
                throws MalformedURLException, CIMException
	{
		Vector inParams = new Vector();
		Vector outParams = new Vector();
		CIMObjectPath instancePath = null;
		CIMInstance instance = null;
		CIMClass cc;
		CIMOMHandle hdl = null;


		// The first node must be a LOCALCLASSPATH or a LOCALINSTANCEPATH; anything else fails and
		// reports the token number.
		int token = node.getToken();
		if(token == XMLNode.XML_ELEMENT_LOCALCLASSPATH )
		{
			cc = null;
			XMLNode pathNode = node.getChild();
			if( null == pathNode )
			{
				throw new CIMException("CIM_ERR_FAILED",
				   "no class path");
			}
			pathNode.mustElement(XMLNode.
			 XML_ELEMENT_LOCALNAMESPACEPATH);
			// The first object path only carries the namespace; it is rebuilt with the class name
			// once CLASSNAME has been read.
			instancePath = new CIMObjectPath();
			instancePath.setNameSpace(getNameSpace(pathNode.getChild()));
			pathNode = pathNode.mustNextElement(XMLNode.
			 XML_ELEMENT_CLASSNAME);

        		instancePath = new CIMObjectPath(pathNode.mustGetAttribute("NAME"),
			 			instancePath.getNameSpace());
			CIMNameSpace ns = new CIMNameSpace();
			ns.setNameSpace(instancePath.getNameSpace());

			// A new local handle is bound to the request's namespace for each call.
			hdl = new CIMOMHandleLocal(ns);
			cc = hdl.getClass(instancePath, false);
			// Advances past the path element so that parameter extraction starts at the PARAMVALUE
			// siblings.
			node = node.getNext();
		}
		else if(token == XMLNode.XML_ELEMENT_LOCALINSTANCEPATH )
		{
			XMLNode pathNode = node.getChild();
			if( null == pathNode )
			{
				throw new CIMException("CIM_ERR_FAILED",
				  "no localinstance path");
			}
			pathNode.mustElement(XMLNode.
			  XML_ELEMENT_LOCALNAMESPACEPATH);
			instancePath = new CIMObjectPath();
			instancePath.setNameSpace(getNameSpace(pathNode.getChild()));
			pathNode = pathNode.mustNextElement(XMLNode.
			  XML_ELEMENT_INSTANCENAME);

        		XMLClass.getInstanceName(pathNode,instancePath) ;
			CIMNameSpace ns = new CIMNameSpace();
			ns.setNameSpace(instancePath.getNameSpace());

			hdl = new CIMOMHandleLocal(ns);
			// The instance is fetched to learn its class name, and the class then supplies the
			// method definitions.
			instance = hdl.getInstance(instancePath,false);

                        CIMObjectPath classPath;
                        classPath = new CIMObjectPath(instance.getClassName(),
		                        instancePath.getNameSpace() );
                        cc = hdl.getClass(classPath, false);
                        node = node.getNext();
		}
		else
		{
			throw new CIMException("CIM_ERR_FAILED",
			  "Bad path for method invoke, found " + token);
		}

		if( null == cc )
		{
		  throw new CIMException("CIM_ERR_NOT_FOUND", 
		    "Class was null");
		}

		/* See if the method exists */
		CIMMethod method = cc.getMethod(methodName);
		if (null == method)
		{
		  throw new CIMException (
		    "CIM_ERR_METHOD_NOT_FOUND",
		    "Looking for method " + methodName);
		}
		Vector parameters = method.getParameters();

		/* Extract parameters from the parm list */
		node = getParameters(node,parameters, inParams);

               	/* Make the call */
		CIMValue cv = hdl.invokeMethod(instancePath, methodName,
                                                    inParams, outParams);

		/* Construct result here */
		/* Construct <RETURNVALUE> */
		StringBuffer buf = new StringBuffer();
		// With no return value, an empty RETURNVALUE element without PARAMTYPE is written.
		buf.append("<RETURNVALUE");
		if( cv != null )
		{
		  buf.append(
		    " PARAMTYPE=\"" + 
		     CIMDataType.convertTypeEnumToString(
			  cv.getType().getType()) + "\"");
		}
		buf.append(">");
		pw.println(buf.toString());
		if( cv != null ) pw.println(cv.toXml());
		pw.println("</RETURNVALUE>");

		/**
	 	 * Find all the parameters that are [out] - then put them
	 	 * out as return values
	 	 */
	 	if (parameters==null) return;

	 	/* Walk through the parameter list */
	 	int opi = 0;
	 	// outParams must hold one entry per [out] definition, in definition order. opi advances
	 	// only on [out] parameters, and a null entry ends in CIM_ERR_FAILED.
	 	for (int i=0; i<parameters.size(); i++) {
			CIMParameter cp= (CIMParameter)parameters.elementAt(i);
			if( cp.getQualifier("out") != null )
			{
                      		Object o = outParams.elementAt(opi);
				if( o instanceof CIMValue )
				{
                			pw.println(outputParameter(
				     cp.getName(),(CIMValue)o));
				}
				else if( o instanceof CIMProperty )
				{
				    CIMProperty prop = (CIMProperty)o;
                			pw.println(outputParameter(
				      cp.getName(),prop.getValue()));
				}
				else
				{
				  throw new CIMException("CIM_ERR_FAILED",
				    "Expected a CIMValue or CIMProperty instance but received " +
				    o);
				}
				opi++;
			}
		}
	}

	public static CIMValue methodCall(HTTPOutput output, CIMObjectPath path, 
	   String methodName,Vector inParams, Vector outParams)
	  		throws CIMException
	{
		String methodPath;
		CIMClass cl = null;

		try
		{
			// A path with keys becomes an instance call. The instance must exist first, and the
			// object name is then replaced by its class name for the later class lookup.
			if(path.getKeys() != null &&
		        	path.getKeys().size() != 0)
			{
			  CIMInstance ci = XMLGetInstance.getInstance(output,path,
							false);
			  if( null == ci )
			  {
			    throw new CIMException(
				"CIM_ERR_NOT_FOUND",
				"Looking for instance " + path);
			  }

			  methodPath = 
			     "<LOCALINSTANCEPATH>" +
			       path.getFullNameSpace().toXml(true) +
			        instanceNameToKey(path,null) +
			     "</LOCALINSTANCEPATH>";
			  cl = XMLGetClass.getClass(output,path,false);
			  path.setObjectName(ci.getClassName());
			}
			else
			{
			  // A path without keys becomes a class-level call addressed by class name.
			  cl = XMLGetClass.getClass(output,path,false);
			  methodPath = "<LOCALCLASSPATH>" +
				path.getFullNameSpace().toXml(true) +
				  "<CLASSNAME NAME=\"" +
				      path.getObjectName() + "\"/>" +
			  "</LOCALCLASSPATH>";
			}
	        }
        	catch (MalformedURLException me)
	        {
        	        throw new CIMException("Failed to build request for execution");
	        }

		output.setMethod(methodName);

		if (GlobalConfig.callMethodsWithValues) {
			if(null != inParams && 0 < inParams.size()) {
		
				// if first ParamValue is a CIMValue assume we have
				// an array of CIMValue's to pass back
				if (inParams.elementAt(0) instanceof CIMValue) {
					// values representing methods parameters
	
					CIMClass theClass = XMLGetClass.getClass(
							output, path, false);
	
					CIMMethod theMethod = theClass.getMethod(methodName);
	
					Vector methodParameterDefinitions  = theMethod.getParameters();
	
					// get parameter type information
					// parameter metadata is in order of parameters
					// parameter values are guaranteed to be in the same
					// order as parameters
					if (null != methodParameterDefinitions) {
	
						// Values are matched to IN-qualified definitions by position. Example:
						// definitions A(in), B(out), C(in) with inParams v1, v2 send A=v1 and
						// C=v2. Too few or too many values throws CIM_ERR_INVALID_PARAMETER.
						int currentInboundParameterDefinitionIndex = 0;
					
						// iterate across parameter types
						// and obtain a parameter value for each
						// This is necessary since the PARAMVALUE element,
						// in a call to CIMOM, does not provide parameter type information
	
						for (int currentParameterDefinition = 0;
						      currentParameterDefinition <
							methodParameterDefinitions.size();
						      currentParameterDefinition++) {
						
							CIMParameter cimParameter = 
								(CIMParameter)methodParameterDefinitions.
								elementAt(currentParameterDefinition);
	
							// include parameter value only if it is an 'in' parameter
							if (cimParameter.getQualifier("in") != null) {
															
								if (currentInboundParameterDefinitionIndex >=
								      inParams.size()) {
									throw new CIMException(
											"CIM_ERR_INVALID_PARAMETER",
											"The method did not receive enough parameters");
								}
	
								CIMValue cimValue = 
									(CIMValue)inParams.elementAt(
										currentInboundParameterDefinitionIndex++);
	
								methodPath += outputParameter(
									cimParameter.getName(), cimValue);
							}
						}
	
						if (currentInboundParameterDefinitionIndex < inParams.size()) {
							throw new CIMException("CIM_ERR_INVALID_PARAMETER",
								"The method received too many parameters");
						}
					}
				}
				else if (null != inParams) {
					// Named entries supply their own name and value; no definition lookup is done.
					for(int i = 0; i < inParams.size(); i++) {
						CIMProperty cimProperty = (CIMProperty)inParams.elementAt(i);
						methodPath += outputParameter(
							cimProperty.getName(), cimProperty.getValue());
					}
				}
			}
		}
		else {
			if (null != inParams) {
				for(int i = 0; i < inParams.size(); i++) {
					CIMProperty cimProperty = (CIMProperty)inParams.elementAt(i);
					methodPath += outputParameter(
						cimProperty.getName(), cimProperty.getValue());
	
				}
			}
		}
		
		// methodPath now holds the path element followed by every PARAMVALUE element.
		XMLNode result = XMLOperationGeneric.extrinsicMethod(output,
			path,methodName,methodPath);

		// The class fetched earlier supplies both the declared return type and the [out]
		// definitions.
		CIMMethod method = cl.getMethod(methodName);
		Vector parameters = method.getParameters();
		 /* ----------------
		 * Get the out parms
		 * -------------- */
		getOutParameters( result, parameters, outParams);

		/* Need to return a result here */
		if( result != null &&
		    result.getToken() == XMLNode.XML_ELEMENT_VALUE)
		{
			return(new CIMValue(result.
				getUnescapeText() ,method.getType()));
		}

		// A method without a return value (empty RETURNVALUE) gives null.
		return null;
	}

	/**
	 * Collect the [out] parameter values of a method response
	 */
        static private XMLNode getOutParameters(XMLNode me,
                Vector paramlist, Vector params) throws CIMException
        {
                // Mirrors getParameters, but cnt counts OUT-qualified definitions. Example:
                // A(OUT), B, C(OUT); a response value for C goes to outParams index 1.
                for( ;me != null; me = me.getNext())
                {
                        if( me.getToken() != XMLNode.XML_ELEMENT_PARAMVALUE )
                        {
                                continue;
                        }
                        String parameterName =
                            me.getAttribute(XMLParameters.paramName);
                        if(null == parameterName )
                        {
                                throw new CIMException(
                                "can't find parameterName Name");
                        }
                        XMLNode childNode = me.getChild();
                        if (null != childNode)
                        {
                                CIMValue value = new CIMValue(childNode);
                                int cnt = 0;
                                for (int i = 0; i < paramlist.size(); i++)
                                {
                                        CIMParameter cpa =
                                           (CIMParameter)paramlist.elementAt(i);
                                  if( cpa.getName().equalsIgnoreCase(parameterName))
                                  {
                                      /* Make sure that there are as many elements
                                       * in Vector as we need. */
                                      CIMValue castValue;

                                      while (cnt >= params.size()  )
                                      {
                                        params.addElement(null);
                                      }

				      castValue = 
				        CIMOMCast.castDataType(value, cpa.getType());
				 	if (GlobalConfig.callMethodsWithValues) {
					      params.setElementAt(castValue, cnt);
				   	} else {
					        // since a 'CIMProperty' was passed in 
					        // the method a 'CIMProperty'
					       	params.setElementAt(
					        new CIMProperty(parameterName, castValue), cnt);
				   	}
				      break;
                                   }

                                  else if( cpa.getQualifier("OUT") != null)
                                  {
                                      /* Count the [out] parameters */
                                             cnt++;
                                  }
                                }
                        }
                }
                return(me);
        }


	/**
	 * Builds one PARAMVALUE element with NAME, a PARAMTYPE taken from the value's type, and the
	 * value's XML as its body.
	 */
	private static String outputParameter(String paramName, CIMValue cv)
		throws CIMException 
	{
		try { 
			return( 
			  "<PARAMVALUE NAME=\"" + 
				paramName + "\" " + 
				"PARAMTYPE=\"" +
				CIMDataType.convertTypeEnumToString(
		   		  cv.getType().getType()) + "\">" + 
				  cv.toXml() +
			  "</PARAMVALUE>" );
		}
		catch (MalformedURLException e)
		{
			// A MalformedURLException from toXml is reported as CIM_ERR_FAILED.
			throw new CIMException("CIM_ERR_FAILED");
		}
	}

}
