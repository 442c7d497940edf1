package org.ralraria.wbemcmd.cimom;

import java.util.Enumeration;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMObjectPath;

/**
 * The instances of one namespace, keyed by their normalized paths. InternalProvider holds the
 * store's monitor while it calls it.
 *
 * @see CIMOMInstanceStoreDisk
 * @see CIMOMInstanceStoreMemory
 */
interface CIMOMInstanceStore {

    /**
     * Returns the CIMInstances of exactly this class (not of its subclasses).
     */
    public Enumeration getCIMInstances(String className) throws CIMException;

    /**
     * Returns the instance; CIM_ERR_NOT_FOUND if there is none.
     */
    public CIMInstance getCIMInstance(CIMObjectPath path) throws CIMException;

    /**
     * path must be normalized like the stored keys, or the instance will not be found again.
     */
    public void createInstance(CIMObjectPath path, CIMInstance ci) throws CIMException;

    /**
     * Replaces an existing instance; CIM_ERR_NOT_FOUND if there is none.
     */
    public void setInstance(CIMObjectPath path, CIMInstance ci) throws CIMException;

    /**
     * Removes the instance stored under path.
     */
    public void deleteInstance(CIMObjectPath path) throws CIMException;

    /**
     * true if an instance is stored under path. Like every call here, it is made while the store's
     * monitor is held.
     */
    public boolean instanceExists(CIMObjectPath path) throws CIMException;
}
