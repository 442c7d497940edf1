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
import org.ralraria.wbemcmd.cimom.CIMServer;
import org.ralraria.wbemcmd.utils.SimpleEnum;

/**
 * A client of an object manager. It hands every operation to a handle chosen by the protocol:
 * 1 RMI, 2 CIM-XML over HTTP, 3 the object manager of this process (CIMServer.createLocalServer
 * has made it). Paths without a namespace are taken in the client's namespace; no enumeration
 * it returns is null.
 */
public class CIMClient implements CIMOMHandle {

    /** The handle every operation goes to. */
    private CIMOMHandle handle;
    /**
     * Kept exactly as given, null included. CIMClientXML substitutes its own default for a null
     * namespace, but this field does not.
     */
    private CIMNameSpace nameSpace;

    /**
     * A client of the CIM-XML object manager at the namespace's host.
     */
    public CIMClient(CIMNameSpace ns, String user, String password) throws CIMException {
        this(ns, user, password, 2);
    }

    /**
     * A client through the given protocol: 1 RMI, 2 CIM-XML, 3 local.
     */
    public CIMClient(CIMNameSpace ns, String user, String password, int protocol)
        throws CIMException {
        nameSpace = ns;
        // The protocol picks the handle once. Every later call goes to that handle, and nothing
        // switches it.
        if (protocol == 3) {
            handle = new CIMServer(ns, user, password, 3);
        } else if (protocol == 2) {
            handle = new CIMClientXML(ns, user, password);
        } else if (protocol == 1) {
            handle = new CIMClientRMI(ns, user, password);
        } else {
            // Any other protocol number fails here, so handle is never null after construction.
            throw new CIMException("CIM_ERR_NOT_SUPPORTED", "protocol " + protocol);
        }
    }

    /**
     * Returns the namespace given to the constructor.
     */
    public CIMNameSpace getNameSpace() {
        return nameSpace;
    }

    /**
     * Has the listener's handler receive the indications of this object manager.
     */
    public void addCIMListener(CIMListener l) throws CIMException {
        // Starts the listener's HTTP server if needed and creates its CIM_IndicationHandlerCIMXML
        // instance here, with the listener's URL as Destination. An existing handler (e.g. one
        // left by an earlier registration) is updated instead.
        if (!(l instanceof CIMHTTPListener)) {
            throw new CIMException("CIM_ERR_NOT_SUPPORTED", "only CIMHTTPListener");
        }
        CIMHTTPListener hl = (CIMHTTPListener) l;
        String destination;
        try {
            // getDestination starts the listener's HTTP server on first use. An IOException means
            // the server socket could not be opened, and it is reported as CIM_ERR_FAILED.
            destination = hl.getDestination();
        } catch (java.io.IOException e) {
            throw new CIMException("CIM_ERR_FAILED", "listener cannot listen: " + e);
        }
        CIMObjectPath hop = hl.getHandlerPath();
        // A new handler instance is built from its class definition, which is looked up by the
        // class name of the handler path alone.
        CIMInstance hi = getClass(new CIMObjectPath(hop.getObjectName()), false).newInstance();
        Vector keys = hop.getKeys();
        // Copies the handler path's key values into the instance, so the created instance carries
        // the same keys as hop.
        for (int i = 0; i < keys.size(); i++) {
            org.ralraria.wbem.cim.CIMProperty key = (org.ralraria.wbem.cim.CIMProperty) keys.elementAt(i);
            hi.setProperty(key.getName(), key.getValue());
        }
        // Destination points at the listener's HTTP server. The port is whichever free port the
        // server got, so it can differ between servers.
        hi.setProperty("Destination", new CIMValue(destination));
        try {
            // Creating comes first. Only CIM_ERR_ALREADY_EXISTS falls back to setInstance, which
            // gives a handler left by an earlier registration the current Destination. Any other
            // error is rethrown.
            createInstance(hop, hi);
        } catch (CIMException e) {
            if (!"CIM_ERR_ALREADY_EXISTS".equals(e.getID())) {
                throw e;
            }
            setInstance(hop, hi);
        }
    }

    /**
     * Turns a null result from the handle into an empty enumeration. This keeps the rule that no
     * enumeration returned by this class is null.
     */
    private static Enumeration nonNull(Enumeration e) {
        return (e == null) ? new SimpleEnum() : e;
    }

    public void createNameSpace(CIMNameSpace ns) throws CIMException {
        handle.createNameSpace(ns);
    }

    public void deleteNameSpace(CIMNameSpace ns) throws CIMException {
        handle.deleteNameSpace(ns);
    }

    /**
     * Returns (String) the full names of the path's namespace and of those below it.
     */
    public Enumeration enumNameSpace(CIMObjectPath path, boolean deep) throws CIMException {
        return nonNull(handle.enumNameSpace(path, deep));
    }

    public void deleteClass(CIMObjectPath path) throws CIMException {
        handle.deleteClass(path);
    }

    public void deleteInstance(CIMObjectPath path) throws CIMException {
        handle.deleteInstance(path);
    }

    public void deleteQualifierType(CIMObjectPath path) throws CIMException {
        handle.deleteQualifierType(path);
    }

    /**
     * Returns the CIMClasses below the class (all of them when deep, the direct ones otherwise);
     * an empty class name means the whole namespace.
     */
    public Enumeration enumClass(CIMObjectPath path, boolean deep, boolean localOnly)
        throws CIMException {
        return nonNull(handle.enumClass(path, deep, localOnly));
    }

    /**
     * As enumClass(path, deep, localOnly), but returns the class paths (CIMObjectPath).
     */
    public Enumeration enumClass(CIMObjectPath path, boolean deep) throws CIMException {
        return nonNull(handle.enumClass(path, deep));
    }

    /**
     * Returns the paths (CIMObjectPath) of the instances of the class and its subclasses.
     */
    public Enumeration enumInstances(CIMObjectPath path, boolean deep) throws CIMException {
        return nonNull(handle.enumInstances(path, deep));
    }

    /**
     * Returns the CIMInstances of the class and its subclasses.
     */
    public Enumeration enumInstances(CIMObjectPath path, boolean deep, boolean localOnly)
        throws CIMException {
        return nonNull(handle.enumInstances(path, deep, localOnly));
    }

    public Enumeration enumQualifierTypes(CIMObjectPath path) throws CIMException {
        return nonNull(handle.enumQualifierTypes(path));
    }

    public CIMClass getClass(CIMObjectPath path, boolean localOnly) throws CIMException {
        return handle.getClass(path, localOnly);
    }

    public CIMInstance getInstance(CIMObjectPath path, boolean localOnly) throws CIMException {
        return handle.getInstance(path, localOnly);
    }

    /**
     * Calls an extrinsic method; outParams receives one entry per [out] parameter.
     */
    public CIMValue invokeMethod(CIMObjectPath path, String methodName, Vector inParams,
                                 Vector outParams) throws CIMException {
        return handle.invokeMethod(path, methodName, inParams, outParams);
    }

    public CIMQualifierType getQualifierType(CIMObjectPath path) throws CIMException {
        return handle.getQualifierType(path);
    }

    public void createQualifierType(CIMObjectPath path, CIMQualifierType qt) throws CIMException {
        handle.createQualifierType(path, qt);
    }

    public void setQualifierType(CIMObjectPath path, CIMQualifierType qt) throws CIMException {
        handle.setQualifierType(path, qt);
    }

    public void createClass(CIMObjectPath path, CIMClass cc) throws CIMException {
        handle.createClass(path, cc);
    }

    public void setClass(CIMObjectPath path, CIMClass cc) throws CIMException {
        handle.setClass(path, cc);
    }

    /**
     * Creates the instance and returns its path.
     */
    public CIMObjectPath createInstance(CIMObjectPath path, CIMInstance ci) throws CIMException {
        return handle.createInstance(path, ci);
    }

    public void setInstance(CIMObjectPath path, CIMInstance ci) throws CIMException {
        handle.setInstance(path, ci);
    }

    public CIMValue getProperty(CIMObjectPath path, String propertyName) throws CIMException {
        return handle.getProperty(path, propertyName);
    }

    public void setProperty(CIMObjectPath path, String propertyName, CIMValue cv)
        throws CIMException {
        handle.setProperty(path, propertyName, cv);
    }

    /**
     * Returns the paths (CIMObjectPath) of the instances associated with the path's instance.
     */
    public Enumeration associatorNames(CIMObjectPath path, String assocClass, String resultClass,
                                       String role, String resultRole) throws CIMException {
        return nonNull(handle.associatorNames(path, assocClass, resultClass, role, resultRole));
    }

    /**
     * Returns the CIMInstances associated with the path's instance.
     */
    public Enumeration associators(CIMObjectPath path, String assocClass, String resultClass,
                                   String role, String resultRole, boolean includeQualifiers,
                                   boolean includeClassOrigin, String[] propertyList)
        throws CIMException {
        return nonNull(handle.associators(path, assocClass, resultClass, role, resultRole,
                                          includeQualifiers, includeClassOrigin, propertyList));
    }

    /**
     * Returns the paths (CIMObjectPath) of the associations that refer to the path's instance.
     */
    public Enumeration referenceNames(CIMObjectPath path, String resultClass, String role)
        throws CIMException {
        return nonNull(handle.referenceNames(path, resultClass, role));
    }

    /**
     * Returns the associations (CIMInstance) that refer to the path's instance.
     */
    public Enumeration references(CIMObjectPath path, String resultClass, String role,
                                  boolean includeQualifiers, boolean includeClassOrigin,
                                  String[] propertyList) throws CIMException {
        return nonNull(handle.references(path, resultClass, role, includeQualifiers,
                                         includeClassOrigin, propertyList));
    }

    /**
     * Returns the CIMInstances a query selects; queryLanguage 1 is WQL.
     */
    public Enumeration execQuery(CIMObjectPath path, String query, int queryLanguage)
        throws CIMException {
        return nonNull(handle.execQuery(path, query, queryLanguage));
    }
}
