/*
 * Declares the requests a caller can make of an object manager: namespaces, classes, qualifier
 * types, instances, properties, methods, associations and queries. Each request names its target
 * with a CIMObjectPath and reports failure as a CIMException. Results that may hold many objects
 * come back as an Enumeration. An InstanceProvider receives such a handle in initialize, so it can
 * call back into the object manager while it serves requests.
 */
package org.ralraria.wbem.client;

import java.util.Enumeration;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMQualifierType;
import org.ralraria.wbem.cim.CIMValue;

/**
 * The operations of an object manager, as a client or a provider sees them. The in-process
 * object manager, the CIM-XML client and the RMI client each implement it, and CIMClient
 * hands every call on to one of them. Paths without a namespace are taken in the handle's own.
 */
public interface CIMOMHandle {

    public void createNameSpace(CIMNameSpace ns) throws CIMException;

    public void deleteNameSpace(CIMNameSpace ns) throws CIMException;

    public Enumeration enumNameSpace(CIMObjectPath path, boolean deep) throws CIMException;

    public void deleteClass(CIMObjectPath path) throws CIMException;

    public void deleteInstance(CIMObjectPath path) throws CIMException;

    public void deleteQualifierType(CIMObjectPath path) throws CIMException;

    /**
     * Through CIMClient, the browser calls this with deep true and localOnly false, on a path
     * whose class name is empty for the whole namespace. It then hangs each returned class below
     * its superclass to build its tree.
     */
    public Enumeration enumClass(CIMObjectPath path, boolean deep, boolean localOnly) throws CIMException;

    public Enumeration enumClass(CIMObjectPath path, boolean deep) throws CIMException;

    public Enumeration enumInstances(CIMObjectPath path, boolean deep) throws CIMException;

    public Enumeration enumInstances(CIMObjectPath path, boolean deep, boolean localOnly) throws CIMException;

    public Enumeration enumQualifierTypes(CIMObjectPath path) throws CIMException;

    /**
     * Through CIMClient, the browser calls this with localOnly false before listing instances, so
     * that getAllProperties yields every column. It also calls it up front to check that a start
     * class exists.
     */
    public CIMClass getClass(CIMObjectPath path, boolean localOnly) throws CIMException;

    public CIMInstance getInstance(CIMObjectPath path, boolean localOnly) throws CIMException;

    public CIMValue invokeMethod(CIMObjectPath path, String methodName, Vector inParams, Vector outParams)
        throws CIMException;

    public CIMQualifierType getQualifierType(CIMObjectPath path) throws CIMException;

    public void createQualifierType(CIMObjectPath path, CIMQualifierType qt) throws CIMException;

    public void setQualifierType(CIMObjectPath path, CIMQualifierType qt) throws CIMException;

    public void createClass(CIMObjectPath path, CIMClass cc) throws CIMException;

    public void setClass(CIMObjectPath path, CIMClass cc) throws CIMException;

    public CIMObjectPath createInstance(CIMObjectPath path, CIMInstance ci) throws CIMException;

    /**
     * Through CIMClient, the browser builds the path from the instance's class name and key
     * values, and sets the namespace before calling this.
     */
    public void setInstance(CIMObjectPath path, CIMInstance ci) throws CIMException;

    public CIMValue getProperty(CIMObjectPath path, String propertyName) throws CIMException;

    public void setProperty(CIMObjectPath path, String propertyName, CIMValue cv) throws CIMException;

    public Enumeration associatorNames(CIMObjectPath path, String assocClass, String resultClass,
                                       String role, String resultRole) throws CIMException;

    public Enumeration associators(CIMObjectPath path, String assocClass, String resultClass,
                                   String role, String resultRole, boolean includeQualifiers,
                                   boolean includeClassOrigin, String[] propertyList) throws CIMException;

    public Enumeration referenceNames(CIMObjectPath path, String resultClass, String role) throws CIMException;

    public Enumeration references(CIMObjectPath path, String resultClass, String role,
                                  boolean includeQualifiers, boolean includeClassOrigin,
                                  String[] propertyList) throws CIMException;

    public Enumeration execQuery(CIMObjectPath path, String query, int queryLanguage) throws CIMException;
}
