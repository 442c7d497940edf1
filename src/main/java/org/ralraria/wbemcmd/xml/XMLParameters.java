package org.ralraria.wbemcmd.xml;

/**
 * Names of the CIM-XML attributes and intrinsic method parameters (IPARAMVALUE NAME) the
 * operations read and write. Readers compare them ignoring case.
 */
public final class XMLParameters {

    /** The NAME attribute of IPARAMVALUE, PARAMVALUE, NAMESPACE and KEYBINDING. */
    public static final String paramName = "NAME";

    /** The ClassName parameter, and the CLASSNAME attribute of INSTANCENAME. */
    public static final String XMLP_CLASSNAME = "ClassName";

    public static final String XMLP_PROPERTYNAME = "PropertyName";

    public static final String XMLP_PROPERTYLIST = "PropertyList";

    /**
     * The operations here default LocalOnly to true when it is absent.
     */
    public static final String XMLP_LOCAL = "LocalOnly";

    public static final String XMLP_QUAL = "IncludeQualifiers";

    /**
     * EnumerateInstances defaults IncludeClassOrigin to false.
     */
    public static final String XMLP_ORIGIN = "IncludeClassOrigin";

    public static final String XMLP_INSTANCENAME = "InstanceName";

    /**
     * Holds a CLASSNAME for a class path, or an INSTANCENAME for an instance path.
     */
    public static final String XMLP_OBJECTNAME = "ObjectName";

    public static final String XMLP_ROLE = "Role";

    public static final String XMLP_RESULTROLE = "ResultRole";

    public static final String XMLP_RESULTCLASS = "ResultClass";

    public static final String XMLP_ASSOCCLASS = "AssocClass";

    public static final String XMLP_MODIFIED_CLASS = "ModifiedClass";

    /**
     * Holds only constants; it is never instantiated.
     */
    private XMLParameters() {
    }
}
