package org.ralraria.wbemcmd.cimom;

import java.util.Enumeration;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMQualifierType;

/**
 * The qualifier types of one namespace, named by the object name of a path.
 *
 * @see CIMOMQualifierStoreDisk
 * @see CIMOMQualifierStoreMemory
 */
interface CIMOMQualifierStore {

    /**
     * The qualifier type is found by path's object name alone.
     */
    public CIMQualifierType getQualifier(CIMObjectPath path) throws CIMException;

    /**
     * Removes the qualifier type named by path's object name. createQualifier and setQualifier
     * take the name from the type itself.
     */
    public void deleteQualifier(CIMObjectPath path) throws CIMException;

    /**
     * Stores a new qualifier type; CIM_ERR_ALREADY_EXISTS if its name is taken.
     */
    public void createQualifier(CIMQualifierType qt) throws CIMException;

    /**
     * Creates or replaces a qualifier type.
     */
    public void setQualifier(CIMQualifierType qt) throws CIMException;

    /**
     * Returns every CIMQualifierType of the namespace.
     */
    public Enumeration getQualifiers() throws CIMException;
}
