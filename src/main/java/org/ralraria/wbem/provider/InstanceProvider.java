package org.ralraria.wbem.provider;

import java.util.Vector;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;

/**
 * A provider that serves the instances of classes for the object manager. Every path it gets
 * carries a namespace; cimClass is the class the path names.
 */
public interface InstanceProvider {

    /**
     * Called once before any request, with a handle on the object manager.
     */
    public void initialize(CIMOMHandle ch) throws CIMException;

    /**
     * Called when the object manager shuts the provider down.
     */
    public void cleanup() throws CIMException;

    /**
     * Returns a CIMObjectPath for each instance of the class and its subclasses.
     */
    public Vector enumInstances(CIMObjectPath op, boolean deep, CIMClass cimClass)
        throws CIMException;

    /**
     * Returns a CIMInstance for each instance of the class and its subclasses.
     */
    public Vector enumInstances(CIMObjectPath op, boolean deep, CIMClass cimClass,
        boolean localOnly) throws CIMException;

    /**
     * Returns the instance that op names. cimClass is passed in, so the provider need not fetch
     * the class itself.
     */
    public CIMInstance getInstance(CIMObjectPath op, CIMClass cimClass, boolean localOnly)
        throws CIMException;

    /**
     * Stores a new instance and returns its path.
     */
    public CIMObjectPath createInstance(CIMObjectPath op, CIMInstance ci) throws CIMException;

    /**
     * Replaces the stored instance that op names. Unlike createInstance it returns no path, since
     * op already is one.
     */
    public void setInstance(CIMObjectPath op, CIMInstance ci) throws CIMException;

    /**
     * Removes the instance that op names.
     */
    public void deleteInstance(CIMObjectPath op) throws CIMException;

    /**
     * Returns the CIMInstances of the class named by op that the query selects.
     */
    public Vector execQuery(CIMObjectPath op, String query, int queryLanguage, CIMClass cimClass)
        throws CIMException;
}
