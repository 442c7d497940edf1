package org.ralraria.wbemcmd.cimom;

import java.util.Enumeration;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMException;

/**
 * The classes of one namespace. A class that is not there is CIM_ERR_NOT_FOUND, a class
 * created twice CIM_ERR_ALREADY_EXISTS.
 *
 * @see CIMOMClassStoreDisk
 * @see CIMOMClassStoreMemory
 */
interface CIMOMClassStore {

    /**
     * Returns the class of that name.
     */
    public CIMClass getCIMClass(String className) throws CIMException;

    /**
     * Removes the class and its entry in its superclass's list of children.
     */
    public void deleteClass(String className) throws CIMException;

    /**
     * Stores a new class and records it as a child of its superclass.
     */
    public void createClass(CIMClass cc) throws CIMException;

    /**
     * Replaces an existing class, keeping its children.
     */
    public void setClass(CIMClass cc) throws CIMException;

    /**
     * Returns every CIMClass of the namespace.
     */
    public Enumeration getAllClasses() throws CIMException;

    /**
     * Returns the names (String) of the direct subclasses.
     */
    public Vector getClassChildren(String className) throws CIMException;
}
