package org.ralraria.wbem.provider20;

import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;

/**
 * A provider that follows associations. assocName is the path of the association class to use,
 * or null for every association class of objectName's namespace.
 */
public interface AssociatorProvider {

    /**
     * Returns the CIMInstances associated with objectName.
     */
    public Vector associators(CIMObjectPath assocName, CIMObjectPath objectName,
        String resultClass, String role, String resultRole, boolean includeQualifiers,
        boolean includeClassOrigin, String[] propertyList) throws CIMException;

    /**
     * Returns the CIMObjectPaths of the instances associated with objectName.
     */
    public Vector associatorNames(CIMObjectPath assocName, CIMObjectPath objectName,
        String resultClass, String role, String resultRole) throws CIMException;

    /**
     * Returns the association CIMInstances that refer to objectName.
     */
    public Vector references(CIMObjectPath assocName, CIMObjectPath objectName, String role,
        boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList)
        throws CIMException;

    /**
     * Returns the CIMObjectPaths of the associations that refer to objectName.
     */
    public Vector referenceNames(CIMObjectPath assocName, CIMObjectPath objectName, String role)
        throws CIMException;
}
