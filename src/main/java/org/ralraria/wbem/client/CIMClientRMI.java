/*
 * Wraps a remote object manager reached through RMI. The constructor parses the namespace's host
 * into a registry host and port, looks up the stub bound as "CIMOM" and authenticates on it once.
 * Every operation after that calls the same stub with the caller's arguments unchanged. A
 * RemoteException is turned into a CIM_ERR_FAILED CIMException, so callers only ever handle
 * CIMException. Enumerations are returned as the stub gives them, null included; CIMClient
 * replaces a null with an empty one.
 */
package org.ralraria.wbem.client;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Enumeration;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMQualifierType;
import org.ralraria.wbem.cim.CIMValue;
import org.ralraria.wbemcmd.cimom.CIMImplementation;

/**
 * The client side of RMI access (protocol 1). It looks up the object manager bound as CIMOM in the
 * registry of the namespace's host, authenticates and hands every call on to it. The host is a
 * bare host name or a URL; a port in it names the registry's port, 1099 otherwise.
 */
class CIMClientRMI implements CIMOMHandle {

    /**
     * The stub found in the registry by the constructor; every operation uses it, so it must be
     * set before any method is called.
     */
    private CIMImplementation cimom;

    /**
     * A namespace with a null host is treated like an empty host, so the registry of the local
     * host is used.
     */
    CIMClientRMI(CIMNameSpace ns, String user, String password) throws CIMException {
        String host = ns.getHost() == null ? "" : ns.getHost();
        // Stays at the standard RMI registry port of 1099 unless the host string carries its own
        // port.
        int port = Registry.REGISTRY_PORT;
        if (host.indexOf("://") >= 0) {
            host = host.substring(host.indexOf("://") + 3);
        }
        // Cuts off any path, so "srv:2000/cimom" becomes "srv:2000".
        if (host.indexOf('/') >= 0) {
            host = host.substring(0, host.indexOf('/'));
        }
        // Takes the port after the first colon, so "srv:2000" gives host "srv" and port 2000. A
        // port that is not a number makes parseInt throw NumberFormatException, which is not
        // wrapped in a CIMException.
        if (host.indexOf(':') >= 0) {
            port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
            host = host.substring(0, host.indexOf(':'));
        }
        try {
            // An empty host is passed as null, which LocateRegistry takes to mean the local host.
            // Authentication runs right after the lookup, so a rejected user fails here rather
            // than on the first operation.
            cimom = (CIMImplementation) LocateRegistry.getRegistry(host.equals("") ? null : host, port).lookup("CIMOM");
            cimom.authenticate(user, password);
        } catch (RemoteException e) {
            // Covers a registry that cannot be reached, as well as a failed remote authenticate
            // call.
            throw new CIMException("CIM_ERR_FAILED", e);
        } catch (java.rmi.NotBoundException e) {
            // No object is bound under "CIMOM" in that registry.
            throw new CIMException("CIM_ERR_FAILED", e);
        }
    }

    /**
     * Builds the single error form for transport failures. A CIMException raised by the object
     * manager itself is not caught by the operations, so it reaches the caller unchanged.
     */
    private static CIMException failed(RemoteException e) {
        return new CIMException("CIM_ERR_FAILED", e);
    }

    public void createNameSpace(CIMNameSpace ns) throws CIMException {
        try { cimom.createNameSpace(ns); } catch (RemoteException e) { throw failed(e); }
    }

    public void deleteNameSpace(CIMNameSpace ns) throws CIMException {
        try { cimom.deleteNameSpace(ns); } catch (RemoteException e) { throw failed(e); }
    }

    public Enumeration enumNameSpace(CIMObjectPath path, boolean deep) throws CIMException {
        try { return cimom.enumNameSpace(path, deep); } catch (RemoteException e) { throw failed(e); }
    }

    public void deleteClass(CIMObjectPath path) throws CIMException {
        try { cimom.deleteClass(path); } catch (RemoteException e) { throw failed(e); }
    }

    public void deleteInstance(CIMObjectPath path) throws CIMException {
        try { cimom.deleteInstance(path); } catch (RemoteException e) { throw failed(e); }
    }

    public void deleteQualifierType(CIMObjectPath path) throws CIMException {
        try { cimom.deleteQualifierType(path); } catch (RemoteException e) { throw failed(e); }
    }

    public Enumeration enumClass(CIMObjectPath path, boolean deep, boolean localOnly) throws CIMException {
        try { return cimom.enumClass(path, deep, localOnly); } catch (RemoteException e) { throw failed(e); }
    }

    public Enumeration enumClass(CIMObjectPath path, boolean deep) throws CIMException {
        try { return cimom.enumClass(path, deep); } catch (RemoteException e) { throw failed(e); }
    }

    public Enumeration enumInstances(CIMObjectPath path, boolean deep) throws CIMException {
        try { return cimom.enumInstances(path, deep); } catch (RemoteException e) { throw failed(e); }
    }

    public Enumeration enumInstances(CIMObjectPath path, boolean deep, boolean localOnly) throws CIMException {
        try { return cimom.enumInstances(path, deep, localOnly); } catch (RemoteException e) { throw failed(e); }
    }

    public Enumeration enumQualifierTypes(CIMObjectPath path) throws CIMException {
        try { return cimom.enumQualifierTypes(path); } catch (RemoteException e) { throw failed(e); }
    }

    public CIMClass getClass(CIMObjectPath path, boolean localOnly) throws CIMException {
        try { return cimom.getClass(path, localOnly); } catch (RemoteException e) { throw failed(e); }
    }

    public CIMInstance getInstance(CIMObjectPath path, boolean localOnly) throws CIMException {
        try { return cimom.getInstance(path, localOnly); } catch (RemoteException e) { throw failed(e); }
    }

    public CIMValue invokeMethod(CIMObjectPath path, String methodName, Vector inParams, Vector outParams)
        throws CIMException {
        // The parameter Vectors are handed to the stub as they are.
        try { return cimom.invokeMethod(path, methodName, inParams, outParams); } catch (RemoteException e) { throw failed(e); }
    }

    public CIMQualifierType getQualifierType(CIMObjectPath path) throws CIMException {
        try { return cimom.getQualifierType(path); } catch (RemoteException e) { throw failed(e); }
    }

    public void createQualifierType(CIMObjectPath path, CIMQualifierType qt) throws CIMException {
        try { cimom.createQualifierType(path, qt); } catch (RemoteException e) { throw failed(e); }
    }

    public void setQualifierType(CIMObjectPath path, CIMQualifierType qt) throws CIMException {
        try { cimom.setQualifierType(path, qt); } catch (RemoteException e) { throw failed(e); }
    }

    public void createClass(CIMObjectPath path, CIMClass cc) throws CIMException {
        try { cimom.createClass(path, cc); } catch (RemoteException e) { throw failed(e); }
    }

    public void setClass(CIMObjectPath path, CIMClass cc) throws CIMException {
        try { cimom.setClass(path, cc); } catch (RemoteException e) { throw failed(e); }
    }

    public CIMObjectPath createInstance(CIMObjectPath path, CIMInstance ci) throws CIMException {
        try { return cimom.createInstance(path, ci); } catch (RemoteException e) { throw failed(e); }
    }

    public void setInstance(CIMObjectPath path, CIMInstance ci) throws CIMException {
        try { cimom.setInstance(path, ci); } catch (RemoteException e) { throw failed(e); }
    }

    public CIMValue getProperty(CIMObjectPath path, String propertyName) throws CIMException {
        try { return cimom.getProperty(path, propertyName); } catch (RemoteException e) { throw failed(e); }
    }

    public void setProperty(CIMObjectPath path, String propertyName, CIMValue cv) throws CIMException {
        try { cimom.setProperty(path, propertyName, cv); } catch (RemoteException e) { throw failed(e); }
    }

    public Enumeration associatorNames(CIMObjectPath path, String assocClass, String resultClass,
                                       String role, String resultRole) throws CIMException {
        try { return cimom.associatorNames(path, assocClass, resultClass, role, resultRole); } catch (RemoteException e) { throw failed(e); }
    }

    public Enumeration associators(CIMObjectPath path, String assocClass, String resultClass,
                                   String role, String resultRole, boolean includeQualifiers,
                                   boolean includeClassOrigin, String[] propertyList) throws CIMException {
        try {
            return cimom.associators(path, assocClass, resultClass, role, resultRole, includeQualifiers,
                                     includeClassOrigin, propertyList);
        } catch (RemoteException e) { throw failed(e); }
    }

    public Enumeration referenceNames(CIMObjectPath path, String resultClass, String role) throws CIMException {
        try { return cimom.referenceNames(path, resultClass, role); } catch (RemoteException e) { throw failed(e); }
    }

    public Enumeration references(CIMObjectPath path, String resultClass, String role,
                                  boolean includeQualifiers, boolean includeClassOrigin,
                                  String[] propertyList) throws CIMException {
        try {
            return cimom.references(path, resultClass, role, includeQualifiers, includeClassOrigin, propertyList);
        } catch (RemoteException e) { throw failed(e); }
    }

    public Enumeration execQuery(CIMObjectPath path, String query, int queryLanguage) throws CIMException {
        try { return cimom.execQuery(path, query, queryLanguage); } catch (RemoteException e) { throw failed(e); }
    }
}
