/*
 * Declares the remote operations of a CIM object manager. They create, read, change and delete
 * namespaces, classes, instances, qualifier types and single properties, and enumerate them. They
 * also invoke methods, follow associations and references, run queries and authenticate a caller.
 * Because the interface extends java.rmi.Remote, each method declares RemoteException next to
 * CIMException, so callers handle transport failures as well as CIM errors. Apart from
 * authenticate and the two namespace operations, which take a CIMNameSpace, each operation
 * addresses its target by a CIMObjectPath.
 */
package org.ralraria.wbemcmd.cimom;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Enumeration;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMQualifierType;
import org.ralraria.wbem.cim.CIMValue;

/**
 * Operations with several results return a raw Enumeration, so callers cast each element
 * themselves.
 */
public interface  CIMImplementation  extends Remote {
	
public void createNameSpace(CIMNameSpace ns) throws CIMException, RemoteException ;
    
    public void deleteNameSpace(CIMNameSpace ns) throws CIMException, RemoteException ;
    
    public void deleteClass(CIMObjectPath cop) 
        throws CIMException, RemoteException;
    
    public void deleteInstance(CIMObjectPath cop) 
        throws CIMException, RemoteException;
    
    public void deleteQualifierType(CIMObjectPath cop) 
        throws CIMException, RemoteException;
    
    public Enumeration enumNameSpace(CIMObjectPath cop,boolean di)
        throws CIMException, RemoteException;
    
    /**
     * This overload of enumClass takes the extra boolean li next to di.
     */
    public Enumeration enumClass(CIMObjectPath cop,boolean di,boolean li)
        throws CIMException, RemoteException;
    
    public Enumeration enumClass(CIMObjectPath cop,boolean di)
        throws CIMException, RemoteException;
    
    public Enumeration enumInstances(CIMObjectPath cop,boolean li)
        throws CIMException, RemoteException;
    
    
    /**
     * This overload of enumInstances takes the extra boolean ch next to li.
     */
    public Enumeration enumInstances(CIMObjectPath cop,boolean li, boolean ch)
        throws CIMException, RemoteException;
    
    public Enumeration enumQualifierTypes(CIMObjectPath cop)
        throws CIMException, RemoteException;
    
    public CIMClass getClass(CIMObjectPath cop, boolean li)
        throws CIMException, RemoteException;
    
    public CIMInstance getInstance(CIMObjectPath cop, boolean li)
        throws CIMException, RemoteException;
    
    /**
     * Arguments travel in the untyped Vectors p and op, and the outcome comes back as a single
     * CIMValue.
     */
    public CIMValue invokeMethod(CIMObjectPath cop, String mn, java.util.Vector p, java.util.Vector op)
		throws CIMException, RemoteException ;
    
    public CIMQualifierType getQualifierType(CIMObjectPath cop) 
        throws CIMException, RemoteException;
    
    public void createQualifierType (CIMObjectPath cop, CIMQualifierType qt) 
        throws CIMException, RemoteException;
    
    public void setQualifierType(CIMObjectPath cop,CIMQualifierType qt) 
        throws CIMException, RemoteException;
    
    public void createClass (CIMObjectPath cop, CIMClass cc) 
        throws CIMException, RemoteException;
    
    public void setClass(CIMObjectPath cop,CIMClass cc) 
        throws CIMException, RemoteException ;
    
    /**
     * Of the create operations, this is the only one that returns something: a CIMObjectPath.
     */
    public CIMObjectPath createInstance(CIMObjectPath cop, CIMInstance ci) 
        throws CIMException, RemoteException; 
    
    public void setInstance(CIMObjectPath cop, CIMInstance ci) 
        throws CIMException, RemoteException;
    
    public CIMValue getProperty(CIMObjectPath cop, String p) 
        throws CIMException, RemoteException;
    
    public void setProperty(CIMObjectPath cop, String p, CIMValue cv) 
        throws CIMException, RemoteException; 
    
    /**
     * Nothing is returned, so a rejected login can only be reported by throwing.
     */
    public void authenticate(String username, String password) throws CIMException, RemoteException ;
    
    public java.util.Enumeration associatorNames(CIMObjectPath cop, String assocClass,
                             String resultClass, String role, String resultRole) 
        throws CIMException, RemoteException;
	
	/**
	 * Takes the same four filter strings as associatorNames, plus the includeQualifiers and
	 * includeClassOrigin flags and a propertyList array.
	 */
	public java.util.Enumeration associators(CIMObjectPath cop,
								   String assocClass,
								   String resultClass,
								   String role,
								   String resultRole,
								   boolean includeQualifiers,
								   boolean includeClassOrigin,
								   String[] propertyList)
		throws CIMException, RemoteException;

    public java.util.Enumeration referenceNames(CIMObjectPath cop, String resultClass,
                              String role)
        throws java.rmi.RemoteException,CIMException;
    

	/**
	 * Takes the resultClass and role filters of referenceNames, plus the same flags and
	 * propertyList as associators.
	 */
	public java.util.Enumeration references(CIMObjectPath cop,
							   String resultClass,
							   String role,
							   boolean includeQualifiers,
							   boolean includeClassOrigin,
							   String[] propertyList)
        throws CIMException, RemoteException;

    /**
     * The int type is passed through as given, and its meaning is left to the implementation.
     */
    public java.util.Enumeration execQuery(CIMObjectPath cop, String query, int type) throws CIMException, RemoteException;

}
