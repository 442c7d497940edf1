/*
 * Turns each CIM operation into one CIM-XML request sent over a fresh HTTP connection. Most
 * operations first copy the caller's path so they can fill in the client's namespace. They then
 * pass the copy, with the other arguments, to the static helper of the matching operation class.
 * Creating and modifying an instance can instead build the path from the instance's own keys when
 * the given path has none. A helper's null enumeration is replaced by an empty one, and an
 * instance that is not found becomes CIM_ERR_NOT_FOUND. The only state kept is the namespace, the
 * credentials and the host, all set once in the constructor.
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
import org.ralraria.wbemcmd.xml.HTTPOutput;
import org.ralraria.wbemcmd.xml.XMLAssociatorNames;
import org.ralraria.wbemcmd.xml.XMLAssociators;
import org.ralraria.wbemcmd.xml.XMLCreateClass;
import org.ralraria.wbemcmd.xml.XMLCreateInstance;
import org.ralraria.wbemcmd.xml.XMLDeleteClass;
import org.ralraria.wbemcmd.xml.XMLDeleteInstance;
import org.ralraria.wbemcmd.xml.XMLDeleteQualifier;
import org.ralraria.wbemcmd.xml.XMLEnumerateClassNames;
import org.ralraria.wbemcmd.xml.XMLEnumerateClasses;
import org.ralraria.wbemcmd.xml.XMLEnumerateInstanceNames;
import org.ralraria.wbemcmd.xml.XMLEnumerateInstances;
import org.ralraria.wbemcmd.xml.XMLEnumerateQualifiers;
import org.ralraria.wbemcmd.xml.XMLGetClass;
import org.ralraria.wbemcmd.xml.XMLGetInstance;
import org.ralraria.wbemcmd.xml.XMLGetProperty;
import org.ralraria.wbemcmd.xml.XMLGetQualifier;
import org.ralraria.wbemcmd.xml.XMLMethodCall;
import org.ralraria.wbemcmd.xml.XMLModifyClass;
import org.ralraria.wbemcmd.xml.XMLModifyInstance;
import org.ralraria.wbemcmd.xml.XMLQuery;
import org.ralraria.wbemcmd.xml.XMLReferenceNames;
import org.ralraria.wbemcmd.xml.XMLReferences;
import org.ralraria.wbemcmd.xml.XMLSetProperty;
import org.ralraria.wbemcmd.xml.XMLSetQualifier;

/**
 * The CIM-XML (protocol 2) client: every operation is sent over HTTP to an object manager with
 * the client-side helpers of the operation classes. The host of the namespace is
 * "http://host:port[/path]" or a bare host (port 5988); Basic credentials go with every request
 * when a user is given. Paths without a namespace are taken in the client's namespace; callers'
 * paths are never changed.
 */
public class CIMClientXML implements CIMOMHandle {

    /**
     * Never null after construction. It supplies the default namespace for every path whose own
     * namespace is null or empty.
     */
    private CIMNameSpace nameSpace;

    private String user;

    private String password;

    private String host;

    public CIMClientXML(CIMNameSpace ns, String user, String password) throws CIMException {
        // Without a namespace, the client uses host "" and namespace "root".
        this.nameSpace = ns == null ? new CIMNameSpace("", "root") : ns;
        this.user = user;
        this.password = password;
        // Read once, so every later operation goes to the same host even if the namespace object
        // changes.
        this.host = nameSpace.getHost();
        // checks the host form now; nothing is sent before the first operation
        new HTTPOutput(host, user, password);
    }

    /**
     * A connection for one operation.
     */
    private HTTPOutput output() throws CIMException {
        // A new HTTPOutput is built for every operation, so no connection state is carried from
        // one request to the next.
        return new HTTPOutput(host, user, password);
    }

    private String nameSpaceOf(CIMObjectPath path) {
        // A null path counts as one without a namespace. For example, a path in "" on a client in
        // "root/cimv2" resolves to "root/cimv2".
        String ns = path == null ? null : path.getNameSpace();
        if (ns == null || ns.length() == 0) {
            ns = nameSpace.getNameSpace();
        }
        return ns;
    }

    /**
     * A copy of path (class name and keys) in its namespace, or the client's.
     */
    private CIMObjectPath copy(CIMObjectPath path) {
        CIMObjectPath cop;
        if (path == null) {
            // A null path becomes one with no object name, which createNameSpace uses to address
            // the client's namespace itself.
            cop = new CIMObjectPath((String) null, (String) null);
        } else {
            // The keys Vector is cloned so that setting the namespace on the copy does not touch
            // the caller's Vector. Missing keys become an empty Vector, so later code can call
            // size() safely.
            cop = new CIMObjectPath(path.getObjectName(), path.getKeys() == null ? new Vector() : (Vector) path.getKeys().clone());
        }
        cop.setNameSpace(nameSpaceOf(path));
        return cop;
    }

    /**
     * The path of an instance: path's keys, or the instance's own keys when path has none.
     */
    private CIMObjectPath instancePath(CIMObjectPath path, CIMInstance ci) {
        CIMObjectPath cop = copy(path);
        // Class paths and paths without keys get their keys from the instance. For example, a path
        // "CIM_Foo" with no keys plus an instance with Name="a" gives CIM_Foo.Name="a".
        if (cop.getKeys() == null || cop.getKeys().size() == 0) {
            cop = new CIMObjectPath(ci.getClassName(), ci.getKeyValuePairs());
            // The rebuilt path still takes the caller's namespace, or the client's one when the
            // caller gave none.
            cop.setNameSpace(nameSpaceOf(path));
        }
        return cop;
    }

    private static Enumeration notNull(Enumeration e) {
        // Keeps the rule that no enumeration returned by this class is null.
        return e == null ? new Vector().elements() : e;
    }

    /**
     * Creates the namespace as a __Namespace instance (Name = its full name).
     */
    public void createNameSpace(CIMNameSpace ns) throws CIMException {
        // The request is addressed to the client's own namespace, and the new namespace's full
        // name goes in as the Name value.
        XMLEnumerateInstanceNames.createNameSpace(output(), copy(null), ns.getNameSpace());
    }

    public void deleteNameSpace(CIMNameSpace ns) throws CIMException {
        // This always fails, whatever namespace is passed.
        throw new CIMException("CIM_ERR_NOT_SUPPORTED", "deleteNameSpace over CIM-XML");
    }

    /**
     * The full names (String) of the namespaces below the path's, from the __Namespace instance names.
     */
    public Enumeration enumNameSpace(CIMObjectPath path, boolean deep) throws CIMException {
        return notNull(XMLEnumerateInstanceNames.getNameSpaces(output(), copy(path)));
    }

    public void deleteClass(CIMObjectPath path) throws CIMException {
        XMLDeleteClass.deleteClass(output(), copy(path));
    }

    public void deleteInstance(CIMObjectPath path) throws CIMException {
        XMLDeleteInstance.deleteInstance(output(), copy(path));
    }

    public void deleteQualifierType(CIMObjectPath path) throws CIMException {
        XMLDeleteQualifier.deleteQualifier(output(), copy(path));
    }

    public Enumeration enumClass(CIMObjectPath path, boolean deep, boolean localOnly) throws CIMException {
        return notNull(XMLEnumerateClasses.getClasses(output(), copy(path), deep, localOnly));
    }

    public Enumeration enumClass(CIMObjectPath path, boolean deep) throws CIMException {
        return notNull(XMLEnumerateClassNames.getNames(output(), copy(path), deep));
    }

    public Enumeration enumInstances(CIMObjectPath path, boolean deep) throws CIMException {
        return notNull(XMLEnumerateInstanceNames.getNames(output(), copy(path)));
    }

    public Enumeration enumInstances(CIMObjectPath path, boolean deep, boolean localOnly) throws CIMException {
        return notNull(XMLEnumerateInstances.getInstances(output(), copy(path), deep, localOnly));
    }

    public Enumeration enumQualifierTypes(CIMObjectPath path) throws CIMException {
        return notNull(XMLEnumerateQualifiers.getQualifiers(output(), copy(path)));
    }

    public CIMClass getClass(CIMObjectPath path, boolean localOnly) throws CIMException {
        return XMLGetClass.getClass(output(), copy(path), localOnly);
    }

    public CIMInstance getInstance(CIMObjectPath path, boolean localOnly) throws CIMException {
        // A null result from the helper is turned into an error, so callers never receive a null
        // instance.
        CIMInstance ci = XMLGetInstance.getInstance(output(), copy(path), localOnly);
        if (ci == null) {
            // Reports the caller's original path rather than the copy with the namespace filled
            // in.
            throw new CIMException("CIM_ERR_NOT_FOUND", path);
        }
        return ci;
    }

    public CIMValue invokeMethod(CIMObjectPath path, String methodName, Vector inParams, Vector outParams)
        throws CIMException {
        return XMLMethodCall.methodCall(output(), copy(path), methodName, inParams, outParams);
    }

    public CIMQualifierType getQualifierType(CIMObjectPath path) throws CIMException {
        return XMLGetQualifier.getQualifier(output(), copy(path));
    }

    public void createQualifierType(CIMObjectPath path, CIMQualifierType qt) throws CIMException {
        // Creating and modifying a qualifier type send the same request.
        XMLSetQualifier.setQualifier(output(), copy(path), qt);
    }

    public void setQualifierType(CIMObjectPath path, CIMQualifierType qt) throws CIMException {
        XMLSetQualifier.setQualifier(output(), copy(path), qt);
    }

    public void createClass(CIMObjectPath path, CIMClass cc) throws CIMException {
        XMLCreateClass.createClass(output(), copy(path), cc);
    }

    public void setClass(CIMObjectPath path, CIMClass cc) throws CIMException {
        XMLModifyClass.modifyClass(output(), copy(path), cc);
    }

    public CIMObjectPath createInstance(CIMObjectPath path, CIMInstance ci) throws CIMException {
        // Goes through instancePath, so an instance can be created from just a class path.
        return XMLCreateInstance.createInstance(output(), instancePath(path, ci), ci);
    }

    public void setInstance(CIMObjectPath path, CIMInstance ci) throws CIMException {
        // Uses the same path rule as createInstance. This lets CIMClient.addCIMListener fall back
        // to it with the same arguments after CIM_ERR_ALREADY_EXISTS.
        XMLModifyInstance.modifyInstance(output(), instancePath(path, ci), ci);
    }

    public CIMValue getProperty(CIMObjectPath path, String propertyName) throws CIMException {
        return XMLGetProperty.getProperty(output(), copy(path), propertyName);
    }

    public void setProperty(CIMObjectPath path, String propertyName, CIMValue cv) throws CIMException {
        XMLSetProperty.setProperty(output(), copy(path), propertyName, cv);
    }

    public Enumeration associatorNames(CIMObjectPath path, String assocClass, String resultClass,
                                       String role, String resultRole) throws CIMException {
        return notNull(XMLAssociatorNames.getNames(output(), copy(path), assocClass, resultClass, role, resultRole));
    }

    public Enumeration associators(CIMObjectPath path, String assocClass, String resultClass,
                                   String role, String resultRole, boolean includeQualifiers,
                                   boolean includeClassOrigin, String[] propertyList) throws CIMException {
        return notNull(XMLAssociators.getNames(output(), copy(path), assocClass, resultClass, role, resultRole,
                                               includeQualifiers, includeClassOrigin, propertyList));
    }

    public Enumeration referenceNames(CIMObjectPath path, String resultClass, String role) throws CIMException {
        return notNull(XMLReferenceNames.getNames(output(), copy(path), resultClass, role));
    }

    public Enumeration references(CIMObjectPath path, String resultClass, String role,
                                  boolean includeQualifiers, boolean includeClassOrigin,
                                  String[] propertyList) throws CIMException {
        return notNull(XMLReferences.getNames(output(), copy(path), resultClass, role, includeQualifiers,
                                              includeClassOrigin, propertyList));
    }

    public Enumeration execQuery(CIMObjectPath path, String query, int queryLanguage) throws CIMException {
        // The language number is handed on as given; CIMClient documents 1 as WQL.
        return notNull(XMLQuery.execQuery(output(), copy(path), query, queryLanguage));
    }
}
