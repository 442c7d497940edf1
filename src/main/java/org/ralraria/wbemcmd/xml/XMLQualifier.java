package org.ralraria.wbemcmd.xml;

import org.ralraria.wbem.cim.CIMDataType;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMFlavor;
import org.ralraria.wbem.cim.CIMQualifierType;
import org.ralraria.wbem.cim.CIMScope;
import org.ralraria.wbem.cim.CIMValue;
import org.ralraria.wbemcmd.cimom.CIMOMCast;

/**
 * Base of the qualifier operations: reads qualifier names and QUALIFIER.DECLARATION elements.
 */
public abstract class XMLQualifier extends XMLClass
{
    static final String XMLP_QUALIFIERNAME = "QualifierName";

    /** CIM-XML type names, indexed by type code - 1 (1..14). */
    static final String[] TYPE_NAMES = {
	"uint8", "sint8", "uint16", "sint16", "uint32", "sint32", "uint64", "sint64",
	"string", "boolean", "real32", "real64", "datetime", "char16"
    };

    /** SCOPE attributes and their CIMScope codes. */
    static final String[] SCOPE_NAMES = {
	"SCHEMA", "CLASS", "ASSOCIATION", "INDICATION", "PROPERTY", "REFERENCE", "METHOD", "PARAMETER"
    };

    /**
     * The QualifierName parameter's value.
     */
    static String getQualifierName(XMLNode firstIParam) throws CIMException
    {
	if (firstIParam == null)
	    throw new CIMException("CIM_ERR_INVALID_PARAMETER", "Missing " + XMLP_QUALIFIERNAME);
	return firstIParam.mustExtractParameterValue(XMLP_QUALIFIERNAME);
    }

    /**
     * Type code of a CIM-XML TYPE name, 0 when unknown.
     */
    static int typeCode(String name)
    {
	if (name == null) return 0;
	for (int i = 0; i < TYPE_NAMES.length; i++)
	{
	    // Compared ignoring case. Index i gives code i + 1; for example, "string" at index 8 gives
	    // 9.
	    if (TYPE_NAMES[i].equalsIgnoreCase(name)) return i + 1;
	}
	// "reference" is not in the table and gets its own code.
	if (name.equalsIgnoreCase("reference")) return 41;
	// 0 marks an unknown name, which processQualifierDecl rejects.
	return 0;
    }

    /**
     * Fills fill from a QUALIFIER.DECLARATION element (name, type, flavors, scopes, default
     * value) and returns the node to continue from, qualDecl's next sibling.
     */
    static XMLNode processQualifierDecl(XMLNode qualDecl, CIMQualifierType fill) throws CIMException
    {
	qualDecl.mustElement(XMLNode.XML_ELEMENT_QUALIFIER_DECLARATION);
	fill.setName(qualDecl.mustGetAttribute("NAME"));

	// A missing TYPE also gives 0 and is rejected.
	int code = typeCode(qualDecl.getAttribute("TYPE"));
	if (code == 0)
	    throw new CIMException("CIM_ERR_INVALID_PARAMETER", "Bad qualifier type " + qualDecl.getAttribute("TYPE"));
	CIMDataType type;
	if ("true".equalsIgnoreCase(qualDecl.getAttribute("ISARRAY")))
	{
	    // A missing or unparsable ARRAYSIZE gives 0. A value such as " 4 " is trimmed to 4.
	    int size = 0;
	    String s = qualDecl.getAttribute("ARRAYSIZE");
	    if (s != null)
	    {
		try
		{
		    size = Integer.parseInt(s.trim());
		}
		catch(NumberFormatException e)
		{
		    size = 0;
		}
	    }
	    // The array type is derived from the scalar code.
	    type = new CIMDataType(CIMDataType.findArrayType(code), size);
	}
	else
	{
	    type = new CIMDataType(code);
	}
	fill.setType(type);

	// only the flavors that differ from the defaults (EnableOverride, ToSubclass)
	if ("false".equalsIgnoreCase(qualDecl.getAttribute("OVERRIDABLE"))) fill.addFlavor(CIMFlavor.getFlavor(2));
	if ("false".equalsIgnoreCase(qualDecl.getAttribute("TOSUBCLASS"))) fill.addFlavor(CIMFlavor.getFlavor(3));
	if ("true".equalsIgnoreCase(qualDecl.getAttribute("TRANSLATABLE")))
	    fill.addFlavor(CIMFlavor.getFlavor(5));

	for (XMLNode child = qualDecl.getChild(); child != null; child = child.getNext())
	{
	    int token = child.getToken();
	    if (token == XMLNode.XML_ELEMENT_SCOPE)
	    {
		// ANY adds one scope and skips the single attributes.
		if ("true".equalsIgnoreCase(child.getAttribute("ANY")))
		{
		    fill.addScope(new CIMScope(10));
		    continue;
		}
		// n counts the scope attributes set to true. If all seven besides SCHEMA are set, the same
		// scope as ANY is added once. If SCHEMA is true, the scopes are added one by one.
		int n = 0;
		for (int i = 0; i < SCOPE_NAMES.length; i++)
		{
		    if ("true".equalsIgnoreCase(child.getAttribute(SCOPE_NAMES[i]))) n++;
		}
		// every scope of the DTD set means ANY
		if (n >= SCOPE_NAMES.length - 1 && !"true".equalsIgnoreCase(child.getAttribute("SCHEMA")))
		{
		    fill.addScope(new CIMScope(10));
		    continue;
		}
		for (int i = 0; i < SCOPE_NAMES.length; i++)
		{
		    // Position i gives CIMScope(i + 1); for example, PROPERTY at index 4 gives 5.
		    if ("true".equalsIgnoreCase(child.getAttribute(SCOPE_NAMES[i])))
			fill.addScope(new CIMScope(i + 1));
		}
	    }
	    else if (token == XMLNode.XML_ELEMENT_VALUE || token == XMLNode.XML_ELEMENT_VALUE_ARRAY)
	    {
		// The value is cast to the declared type; if the cast fails, the uncast value is kept.
		CIMValue value = new CIMValue(child);
		try
		{
		    value = CIMOMCast.castDataType(value, type);
		}
		catch(CIMException e)
		{
		    // keep the value as text
		}
		// Each VALUE overwrites the default, so the last one wins. Other children are ignored.
		fill.setDefaultValue(value);
	    }
	}
	// Lets callers step through a list of declarations.
	return qualDecl.getNext();
    }
}
