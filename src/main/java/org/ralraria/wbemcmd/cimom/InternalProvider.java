package org.ralraria.wbemcmd.cimom;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbem.client.CIMOMHandle;
import org.ralraria.wbem.provider.InstanceProvider;
import org.ralraria.wbem.provider20.AssociatorProvider;
import org.ralraria.wbem.provider20.EventProvider;
import org.ralraria.wbemcfg.GlobalConfig;
import org.ralraria.wbemcmd.indication.IndicationProcessor;
import org.ralraria.wbemcmd.query.QueryExp;
import org.ralraria.wbemcmd.query.SelectExp;
import org.ralraria.wbemcmd.query.SelectList;
import org.ralraria.wbemcmd.query.WQLParser;

/**
 * Internal Provider
 *
 * <p>
 * This provider keeps instances in one instance store per namespace
 * and serves requests from these stores.
 * </p>
 */

public class InternalProvider 
	implements InstanceProvider, AssociatorProvider, EventProvider {

    /**
     * Set by initialize to the most recently initialised provider. It is null before that, and
     * cleanup leaves it set.
     */
    public static InternalProvider internalProvider = null;

    /**
     * Selects what enumRefs returns: associated instances, their paths, association instances, or
     * their paths.
     */
    private static int ASSOC = 0;
    private static int ASSOC_NAME = 1;
    private static int REF = 2;
    private static int REF_NAME = 3;
    private Hashtable instanceStores;
    private Hashtable indProcs;
    private CIMOMHandle cimomHdl;
	
    /**
     * <p>
     * Initializes this provider with a cim object manager handle.
     * </p>
     * 
     * @param ch    the CIM object manager Handle.
     */
    public InternalProvider(CIMOMHandle ch) throws CIMException {
        initialize(ch);
    }


    /**
     * <p>
     * Finishes the initialization of this provider. Creates empty tables
     * of instance stores and indication processors, and makes this object
     * the shared internal provider.
     * </p>
     */
    public void initialize(CIMOMHandle ch) throws CIMException {
        instanceStores = new Hashtable();
        indProcs = new Hashtable();
        cimomHdl = ch;
        System.err.println("--- InternalProvider() started");
        // Published only after the tables exist, so users of the static field see initialised
        // tables.
        internalProvider = this;
    }

    /**
     * <p>
     * We're shutting down
     * </p>
     */
    public void cleanup() throws CIMException {
        // After this, initialize must run again before any request, because the lookups
        // dereference these fields.
        instanceStores = null;
        indProcs = null;
        cimomHdl = null;
    }

    /**
     * <p>
     * Returns a list of CIMObjectPath objects in the namespace of objName for all
     * instances of the indicated class.
     * </p>
     * 
     * @param objName       Classname is the classname of interest
     * @param deep          not used
     * @param cimClass      Contains a representation of the class described in 'objName'.
     * 
     * @return A Vector, containing a CIMObjectPath for each instance.
     */
    public Vector enumInstances(CIMObjectPath objName, boolean deep,
        CIMClass cimClass) throws CIMException {

        // Enumerates with all properties, since only the class name and key values are needed to
        // build each path.
        Vector v = enumInstances(objName, true, cimClass, false);
        Vector w = new Vector();

        for (int i = 0; i < v.size(); i++) {
            CIMInstance ci = (CIMInstance)v.elementAt(i);

            // The path holds only the class name and keys. Its namespace is taken from the
            // request, because the instance does not supply one here.
            CIMObjectPath copInst = new CIMObjectPath(ci.getClassName(), ci.getKeyValuePairs());
            copInst.setNameSpace(objName.getNameSpace());
	
            w.addElement(copInst);
        }

        return w;
    }

    /**
     * <p>
     * Returns a list of CIMInstance objects for the instances of "objName"
     * and its subclasses.
     * </p>
     * 
     * @param objName       Classname is the classname of interest
     * @param deep          If set to false, properties are limited to those of the class
     *                      described by 'objName'.
     * @param cimClass      Contains a representation of the class described in 'objName'.
     * @param localOnly     If set to true, only local elements of each instance are returned.
     * 
     * @return A Vector, containing a CIMInstance for each instance.
     */
    public Vector enumInstances(CIMObjectPath objName, boolean deep, 
        CIMClass cimClass, boolean localOnly) throws CIMException {
	
        // Rejects unknown class names with CIM_ERR_INVALID_CLASS. For a shallow request it also
        // supplies the property names used as the filter.
        CIMClass cc = cimomHdl.getClass(objName, false);

        if (cc == null) {
            throw new CIMException("CIM_ERR_INVALID_CLASS", objName.getObjectName());
        } 
	
        Vector v = new Vector();
	
        // If "deep" is not specified, then only return properties that
        // are part of this class. For example, if 'LMI_Person' extends
        // 'CIM_ManagedElement' and we want a list of instances for 'LMI_Person',
        // only include the keyfields, plus properties specified in the mof
        // file for 'LMI_Person'.
        // Do this by specifying a filter during this enumeration.
        String[] propertyList = null;
        if( !deep ) {
            Vector vProps = cc.getAllProperties();
            propertyList = new String[vProps.size()];
            for( int i=0; i<vProps.size(); i++ ) {
                CIMProperty cp = (CIMProperty)vProps.elementAt(i);
                propertyList[i] = cp.getName();
            }
        }
	
        // Qualifiers and class origin are always included here. Only localOnly and the property
        // filter vary.
        getInstancesDeep(v, objName, localOnly, true, true, propertyList);
	
        return v;
    }

    /**
     * <p>
     * Returns a CIMInstance containing all properties for the instance of 
     * "objName".
     * </p>
     * @param objName       Instance path.
     * @param cimClass      Contains a representation of the class described in 'objName'.
     * @param localOnly     If set to true, only the local elements of the instance are returned.
     * 
     * @return A CIMInstance containing all properties for the instance of objName.
     */
    public CIMInstance getInstance(CIMObjectPath objName, CIMClass cimClass, boolean localOnly)
        throws CIMException {

        // The namespace must have been added with addNameSpace; otherwise iStore is null and
        // synchronized throws NullPointerException.
        CIMOMInstanceStore iStore = getStore(objName.getNameSpace());

        // Holding the store's lock keeps this read from interleaving with a create, set or delete
        // in the same namespace.
        synchronized(iStore) {

            if(localOnly){
                return iStore.getCIMInstance(objName).localElements();
            } else {
                return iStore.getCIMInstance(objName);
            }
        }
    }

    /**
     * <p>
     * Creates a new instance for the given class.
     * </p>
     * 
     * @param objName       An instance path for the desired instance.
     * @param cimInstance   A CIMInstance containing all properties for the instance of objName.
     * 
     * @return An instance path for the desired instance.
     */
    public CIMObjectPath createInstance(CIMObjectPath objName, CIMInstance cimInstance) throws CIMException {
        CIMOMInstanceStore iStore = getStore(objName.getNameSpace());
        synchronized(iStore) {
            iStore.createInstance(objName, cimInstance);
        }
        // Indications are raised only after the store accepted the instance, and outside the lock,
        // so a failed create raises none and listeners never hold the store lock.
        IndicationProcessor irh = getIndicationProcessor(objName.getNameSpace());
        if ( irh != null ) {
            irh.processCreation(cimInstance);
        }
        return objName;
    }

    /**
     * <p>
     * Sets the value of the properties for the instance of objName.
     * </p>
     * 
     * @param objName       An instance path for the desired instance.
     * @param cimInstance   A CIMInstance containing all properties for the instance of objName.
     */
    public void setInstance(CIMObjectPath objName, CIMInstance cimInstance) throws CIMException {

        boolean subscriber = false;
        CIMInstance origInstance = null;
        IndicationProcessor irh = getIndicationProcessor(objName.getNameSpace());

        // The previous instance is fetched only when someone subscribes to modifications. It must
        // be read before the store is overwritten below.
        if( irh != null && 
            irh.eventSubscriberExists(cimInstance, irh.modificationCand) ) {
            subscriber = true;
            origInstance = getInstance(objName, cimomHdl.getClass(objName,false), false);
        }

        CIMOMInstanceStore iStore = getStore(objName.getNameSpace());

        synchronized(iStore) {
            iStore.setInstance(objName, cimInstance);
        }

        // Decided by the subscriber check made before the update, and passes both the new and the
        // previously stored instance.
        if ( subscriber ) {
            irh.processModification(cimInstance, origInstance);
        }
    }

    /**
     * <p>
     * Deletes the instance of objName.
     * </p>
     * 
     * @param objName       The instance path for the desired instance.
     */
    public void deleteInstance(CIMObjectPath objName) throws CIMException {
        // The deletion indication is raised before the instance is removed, so it is sent even if
        // the removal then fails.
        IndicationProcessor irh = getIndicationProcessor(objName.getNameSpace());
        if ( irh != null ) {
            irh.processDeletion(objName);
        }
        CIMOMInstanceStore iStore = getStore(objName.getNameSpace());
        synchronized(iStore) {
            iStore.deleteInstance(objName);
        }
    }

    /**
     * <p>
     * Executes the given WQL query on the instances of the given class.
     * </p>
     * <p>
     * This provider implementation does not optimize the query. It enumerates
     * all instances of the class and filters out the unwanted items afterwards.
     * </p>
     * 
     * @param ns            path of the class to query.
     * @param queryString   a string containing the WQL query.
     * @param ql            the query language; not used.
     * @param cimClass      class definition describing the class named in the FROM portion of the query.
     * 
     * @return A Vector, containing a CIMInstance object for each object found.
     */
    public Vector execQuery(CIMObjectPath ns, String queryString, 
        int ql, CIMClass cimClass) throws CIMException {
        WQLParser wp = null;
        Vector result = new Vector();
        try {
            // If parsing throws, wp stays null and there is nothing to dispose.
            wp = WQLParser.make(queryString);
            QueryExp qe = wp.getWhereClause();
            SelectList sl = wp.getSelectList();

            ns.getObjectName();
            // Instances are loaded with all properties. The WHERE clause is tested before the
            // select list trims them, so it can refer to properties that are not selected.
            Enumeration e = enumInstances(ns, true, cimClass, false).elements();
            while ( e.hasMoreElements() ) {
                CIMInstance ci = (CIMInstance)e.nextElement();
                ci.getClassName();
                if ( qe.apply(ci) ) {
                    // A null select list keeps the whole instance.
                    if ( sl != null ) {
                        ci = sl.apply(ci);
                    }
                    result.addElement(ci);
                }
            }
        } catch ( CIMException e ) {
            if ( wp != null ) {
                wp.dispose();
            }
            throw e;
        }
        wp.dispose();
        return result;
    }
	
    /**
     * <p>
     * Do nothing - allow all indication subscription requests.
     * </p>
     */
    public void authorizeFilter(SelectExp filter, String ns, CIMObjectPath cls, String owner)
        throws CIMException {
    }

    /**
     * <p>
     * Never requires polling.
     * </p>
     * 
     * @param filter    the WQL parse tree for the indication candidate
     * @param ns        the event type
     * @param cls       the class path for the candidate
     * 
     * @return false
     */
	public boolean mustPoll(SelectExp filter, String ns, CIMObjectPath cls) throws CIMException {
		// Instance changes reach indications through create, set and delete, so polling is never
		// needed.
		return false;
	}

    /**
     * <p>
     * Does nothing.
     * </p>
     */
    public void activateFilter(SelectExp filter, String nameSpace,
        CIMObjectPath eventType, boolean isFirst) throws CIMException {
    }

    /**
     * <p>
     * Does nothing.
     * </p>
     */
    public void deActivateFilter(SelectExp filter, String ns, CIMObjectPath cls, boolean last)
        throws CIMException {
    }

    /**
     * Returns the instances associated with objName.
     */
    public Vector associators(CIMObjectPath assocName,
        CIMObjectPath objName,
        String resultClass,
        String role,
        String resultRole,
        boolean includeQualifiers,
        boolean includeClassOrigin,
        String[] propertyList) throws CIMException {
        return enumRefs(assocName, objName, resultClass, role, resultRole,
                        includeQualifiers, includeClassOrigin, propertyList, ASSOC);
    }

    /**
     * Returns the paths of the instances associated with objName.
     */
    public Vector associatorNames(CIMObjectPath assocName,
        CIMObjectPath objName,
        String resultClass,
        String role,
        String resultRole) throws CIMException {
        // The name variants return only paths, so qualifiers and class origin are requested and no
        // property filter is applied.
        return enumRefs(assocName, objName, resultClass, role, resultRole,
                        true, true, null, ASSOC_NAME);
    }

    /**
     * Returns the association instances that refer to objName.
     */
    public Vector references(CIMObjectPath assocName, CIMObjectPath objName,
        String role,
        boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList)
        throws CIMException {

        // References have no far end, so resultClass and resultRole stay null.
        return enumRefs(assocName, objName, null, role, null,
                        includeQualifiers, includeClassOrigin, propertyList, REF);
    }

    /**
     * Returns the paths of the association instances that refer to objName.
     */
    public Vector referenceNames(CIMObjectPath assocName,
        CIMObjectPath objName,
        String role) throws CIMException {

        return enumRefs(assocName, objName, null, role, null,
                        true, true, null, REF_NAME);
    }

    private Vector enumRefs(CIMObjectPath assocName,
        CIMObjectPath objName, 
        String resultClass,
        String role, String resultRole,
        boolean includeQualifiers, 		
        boolean includeClassOrigin, 	
        String[] propertyList,
        int traversalFcn) throws CIMException {

        Vector references = new Vector(); // vector of association instances
        // A given association class must be an association declaring the requested roles, or
        // CIM_ERR_INVALID_PARAMETER is thrown. Without one, every qualifying association class in
        // objName's namespace is searched.
        if ( assocName != null ) {
            if ( assocForName(assocName, role, resultRole) == null ) {
                throw new CIMException("CIM_ERR_INVALID_PARAMETER", assocName);
            }
            getInstancesDeep(references, assocName,
                             false, includeQualifiers, includeClassOrigin, propertyList);
        } else {
            // Enumerates deeply from a path with no class name in objName's namespace.
            Enumeration classNames = cimomHdl.enumClass(new CIMObjectPath((String)null,objName.getNameSpace()), true);
            while ( classNames.hasMoreElements() ) {
                CIMObjectPath cop = (CIMObjectPath)classNames.nextElement();
                if ( assocForName(cop, role, resultRole) != null ) {
                    getInstances(references, cop, 
                                 cop.getObjectName(), false, includeQualifiers, includeClassOrigin, propertyList);
                }
            }
        }
        // Walks backwards so that removing element i-1 does not shift elements still to be
        // checked. With a role, that property must hold objName; otherwise any reference property
        // may.
        if ( role != null ) {
            for ( int i = references.size(); i > 0; i-- ) {
                CIMInstance ci = (CIMInstance)references.elementAt(i-1);
                // role is present on these classes, because assocForName rejected any class
                // lacking it.
                if ( ! ci.getProperty(role).getValue().contains(objName) ) {
                    references.remove(i-1);
                }
            }
        } else {
            for ( int i = references.size(); i > 0; i-- ) {
                CIMInstance ci = (CIMInstance)references.elementAt(i-1);
                Vector properties = ci.getProperties();
                boolean matched = false;
                for ( int j = 0; j < properties.size(); j++ ) {
                    CIMProperty cp = (CIMProperty)properties.elementAt(j);
                    if ( cp.getType().isReferenceType() && 
                         cp.getValue().contains(objName) ) {
                        matched = true;
                        break;
                    }
                }
                if ( !matched ) {
                    references.remove(i-1);
                }
            }
        }
        Enumeration ae;

        // Reference results stop here. Associator results continue to the far end of each
        // association.
        if ( traversalFcn == REF ) {
            return references;
        } else if ( traversalFcn == REF_NAME ) {
            Vector ref_names = new Vector();
            for ( int i = 0; i < references.size(); i++ ) {
                CIMInstance ci = (CIMInstance)references.elementAt(i);		
		
                CIMObjectPath copRef = new CIMObjectPath(ci.getClassName(), ci.getKeyValuePairs());
                copRef.setNameSpace(objName.getNameSpace());		
				
                ref_names.addElement(copRef);
            }
			
            return ref_names;
        }

        // Keying by path collapses duplicates when several associations lead to the same instance.
        // Result order follows the Hashtable, not the associations.
        Hashtable associators = new Hashtable();	 // instances keyed by their object paths

        for ( int i = 0; i < references.size(); i++ ) {
            CIMInstance ci = (CIMInstance)references.elementAt(i);
            if ( resultRole != null ) {
                // Only the resultRole end is followed. An end equal to objName is skipped, so
                // objName is never its own associator.
                CIMObjectPath cop = (CIMObjectPath)ci.getProperty(resultRole).getValue().getValue();
                if ( ! cop.equals(objName) && isInstanceOf(cop, resultClass) ) {
                    // Far-end instances are fetched through the CIMOM handle rather than from a
                    // store here.
                    associators.put(cop, cimomHdl.getInstance(cop, false));
                }
            } else {
                Vector properties = ci.getProperties();
                for ( int j = 0; j < properties.size(); j++ ) {
                    CIMProperty cp = (CIMProperty)properties.elementAt(j);
                    // Without resultRole, every reference property not pointing at objName counts
                    // as a far end.
                    if ( cp.getType().isReferenceType() ) {
                        CIMObjectPath cop = (CIMObjectPath)cp.getValue().getValue();
                        if ( ! cop.equals(objName) && isInstanceOf(cop, resultClass) ) {
                            associators.put(cop, cimomHdl.getInstance(cop, false));
                        }
                    }
                }
            }
        }

        // ASSOC returns the fetched instances; ASSOC_NAME returns only their paths.
        if ( traversalFcn == ASSOC ) {
            ae = associators.elements();		
        } else {
            ae = associators.keys();
        }
		
        Vector assocs = new Vector();
        while( ae.hasMoreElements() )
            assocs.addElement(ae.nextElement());
		
        return assocs;
    }
	
    // returns the class if it is an association having the given roles, otherwise null
    private CIMClass assocForName(CIMObjectPath assocName, String role, String resultRole)
        throws CIMException {
        CIMClass cc = cimomHdl.getClass(assocName, false);
        // A class qualifies only if it carries the association qualifier and declares each role
        // given. A null role is not checked.
        if ( cc != null && cc.getQualifier("association") != null &&
             (role == null || cc.getProperty(role) != null) &&
             (resultRole == null || cc.getProperty(resultRole) != null) ) {
            return cc;
        } else {
            return null;
        }
    }

    private void getInstancesDeep(Vector v, CIMObjectPath ns, boolean localOnly,
        boolean includeQualifiers, boolean includeClassOrigin,
        String[] propertyList) throws CIMException {

        // The class itself and each subclass that enumClass returns contribute their instances
        // from ns's namespace.
        getInstances(v, ns, ns.getObjectName(), localOnly, includeQualifiers, includeClassOrigin, propertyList);
        Enumeration classNames = cimomHdl.enumClass(ns,true);
        while( classNames.hasMoreElements() ) {
            CIMObjectPath cop = (CIMObjectPath)classNames.nextElement();
            getInstances(v, ns, cop.getObjectName(), localOnly, includeQualifiers, includeClassOrigin, propertyList);
        }
    }
	
    // add all instances of "cls" in the namespace of "ns" to vector "v"
    private void getInstances(Vector v, CIMObjectPath ns, String cls, boolean localOnly,
        boolean includeQualifiers, boolean includeClassOrigin,
        String[] propertyList)
        throws CIMException {

        Enumeration e;
        CIMOMInstanceStore iStore = getStore(ns.getNameSpace());

        // Only fetching the enumeration is locked. Iteration below runs after the lock is
        // released.
        synchronized(iStore) {
            e = getStore(ns.getNameSpace()).getCIMInstances(cls);
        }

        while (e.hasMoreElements()) {
            CIMInstance ci = (CIMInstance)e.nextElement();
            if(localOnly){
                // localOnly trimming is applied before property filtering.
                ci = ci.localElements();
            }
            v.addElement(ci.filterProperties(propertyList, includeQualifiers, includeClassOrigin));
        }
    }
	
    // returns true if "instancePath" names an instance of "className" or any of its subclasses.
    private boolean isInstanceOf(CIMObjectPath instancePath, String className) throws CIMException {

	/* No class given, or exact class match */
	if (className==null) {
	    // A null className accepts any instance.
	    return true;
	} else if (instancePath.getObjectName().equals(className)) {
	    return true;
	}

	/* Look at class hierarchy */
	CIMObjectPath classPath = new CIMObjectPath(className,instancePath.getNameSpace());
	// Otherwise the instance's class must appear in a deep enumeration from className. Names
	// compare case-sensitively through equals.
	Enumeration classes = cimomHdl.enumClass(classPath,true);
	while (classes.hasMoreElements()) {
	    className = ((CIMObjectPath)classes.nextElement()).getObjectName();
	    if (instancePath.getObjectName().equals(className)) {
		return true;
	    }
	}

        return false;
    }

    /**
     * <p>
     * Adds an instance store for the namespace if it has none yet.
     * If persistence is enabled in the server's configuration, the store
     * is a CIMOMInstanceStoreDisk for the namespace.
     * <p>
     * Otherwise we get an empty in-memory instance store.
     * </p>
     * 
     * @param cns   Represents the namespace we need to add.
     */
    public void addNameSpace(CIMNameSpace cns) {
        // An existing store is kept, so adding a namespace twice neither replaces nor clears it.
        CIMOMInstanceStore instanceStore = getStore(cns.getNameSpace());
        if ( instanceStore == null ) {
            System.err.println("--- Adding Namespace " + cns.getNameSpace());
            // usePersistence is read when the namespace is added. Changing it later does not
            // convert existing stores.
            if ( GlobalConfig.usePersistence ) {
                instanceStore = new CIMOMInstanceStoreDisk(cns.getNameSpace());
            } else {
                instanceStore = new CIMOMInstanceStoreMemory();
            }
            instanceStores.put(cns.getNameSpace(), instanceStore);
        }
    }

    // per-namespace lookups of the instance store and the indication processor;
    // indication processors are cached once found.
    private CIMOMInstanceStore getStore(String ns) {
        return (CIMOMInstanceStore) instanceStores.get(ns);
    }

    /**
     * Only non-null processors are cached, so a namespace without one is asked again on each call
     * and picks one up once it exists.
     */
    private IndicationProcessor getIndicationProcessor(String ns) {
	
        IndicationProcessor irh = (IndicationProcessor)indProcs.get(ns);
        if ( irh == null ) {
            irh = IndicationProcessor.getIndicationProcessor(ns);
            if ( irh != null ) {
                indProcs.put(ns, irh);
            }	
        }
        return irh;
    }
}
