package org.ralraria.wbemcmd.cimom;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMQualifierType;
import org.ralraria.wbem.cim.CIMValue;

/**
 * The CIMServerRemote is the RMI version of the CIMOM
 * which will allow RMI clients to have direct access to this
 * CIMOM. Other than some RMI overhead, this is essentially the
 * CIMServer with a wrapper to allow access from different access
 * protocols.
 */

public class CIMServerRemote extends UnicastRemoteObject  implements CIMImplementation
{
	/**
	 * Every call is forwarded to this server; the wrapper holds no other state.
	 */
	CIMServer cs;

	/**
	 * Authenticate the user.
	 * @param userName The username.
	 * @param password The password.
	 * @throws CIMException
	 */
    public void authenticate ( String userName, String password )
    throws CIMException, RemoteException
    {
		// Credentials are checked by the wrapped CIMServer; nothing is recorded in this wrapper.
		cs.authenticate(userName, password);
	}
	
	/**
	 * Default constructor which creates the CIMServer.
	 * @throws RemoteException
	 * @throws CIMException
	 */
	public CIMServerRemote() throws RemoteException, CIMException {
		// UnicastRemoteObject's constructor exports this object on an anonymous port; a failed
		// export is what raises RemoteException.
		super();
		cs = new CIMServer();
	}

	/**
	 * Creates the CIMServer with a default name space.
	 * @param name CIMNameSpace Object.
	 * @throws RemoteException
	 * @throws CIMException
	 */
	public CIMServerRemote(CIMNameSpace name) throws RemoteException, CIMException {
		// Exports first, then builds the server for the given namespace.
		super();	
		cs = new CIMServer (name);
	}

	/**
	 * Creates the CIMServer with an authenticated user.
	 * @param name CIMNameSpace Object.
	 * @param userName Username.
	 * @param passwd Password.
	 * @throws RemoteException
	 * @throws CIMException
	 */
	public CIMServerRemote(CIMNameSpace name, String userName, String passwd)
		throws RemoteException, CIMException {
		super();
		cs = new CIMServer (name, userName, passwd);
	}

	/**
	 * Creates the CIMServer with an authenticated user.
	 * @param name CIMNameSpace Object.
	 * @param userName Username.
	 * @param passwd Password.
	 * @param protocol Protocol Number.
	 * @throws RemoteException
	 * @throws CIMException
	 */
	public CIMServerRemote(
		CIMNameSpace name,
		String userName,
		String passwd,
		int protocol)
		throws RemoteException, CIMException {
			super ();
			// The protocol number is passed to CIMServer unchanged.
			cs = new CIMServer ( name, userName, passwd, protocol);
	}

	/**
	 * Returns the underlying CIMServer.
	 * @return CIMServer object.
	 */
	public CIMServer getCIMServer() {
		// Returns the live server, so in-process callers can use it directly without going through
		// RMI.
		return cs;
	}

	/**
	 * Create a namespace.
	 * @param ns CIMNameSpace object.
	 * @throws CIMException
	 * @throws RemoteException
	 */
	public void createNameSpace(CIMNameSpace ns)
		throws CIMException, RemoteException {
		cs.createNameSpace(ns);
	}

	/**
	 * Delete the namespace.
	 * @param cns CIMNameSpace object.
	 * @throws CIMException
	 * @throws RemoteException
	 */
	public void deleteNameSpace(CIMNameSpace cns)
		throws CIMException, RemoteException {
		cs.deleteNameSpace(cns);
	}

	/**
	 * Delete a class.
	 * @param path CIMObjectPath object.
	 * @throws CIMException
	 * @throws RemoteException
	 */
	public void deleteClass(CIMObjectPath path)
		throws CIMException, RemoteException {
		cs.deleteClass(path);
	}

	/**
	 * Delete an instance.
	 * @param path CIMObjectPath object.
	 * @throws CIMException
	 * @throws RemoteException
	 */
	public void deleteInstance(CIMObjectPath path)
		throws CIMException, RemoteException {
		cs.deleteInstance(path);
	}

	/**
	 * Delete a qualifier type.
	 * @param path CIMObjectPath object.
	 * @throws CIMException
	 * @throws RemoteException
	 */
	public void deleteQualifierType(CIMObjectPath path)
		throws CIMException, RemoteException {
		cs.deleteQualifierType(path);
	}

	/**
	 * Enumerate a namespace.
	 * @param path CIMObjectPath object.
	 * @param deep A boolean flag.
	 * @throws CIMException
	 * @throws RemoteException
	 */
	public Enumeration enumNameSpace(CIMObjectPath path, boolean deep)
		throws CIMException, RemoteException {
		// Return values that cross RMI are serialized, so an Enumeration returned to a remote
		// caller must be Serializable.
		return cs.enumNameSpace(path, deep);
	}

	/**
	 * Enumerate a class.
	 * @param path CIMObjectPath object.
	 * @param deep A boolean flag.
	 * @param localOnly A boolean flag.
	 * @throws CIMException
	 * @throws RemoteException
	 */
	public Enumeration enumClass(
		CIMObjectPath path,
		boolean deep,
		boolean localOnly)
		throws CIMException, RemoteException {
		return cs.enumClass(path, deep, localOnly);
	}

	/**
	 * Enumerate a class.
	 * @param path CIMObjectPath object.
	 * @param deep A boolean flag.
	 * @throws CIMException
	 * @throws RemoteException
	 */
	public Enumeration enumClass(CIMObjectPath path, boolean deep)
		throws CIMException, RemoteException {
		return cs.enumClass(path, deep);
	}

	/**
	 * Execute a query.
	 * @param path CIMObjectPath object.
	 * @param query The query text.
	 * @param ql The query language.
	 * @throws CIMException
	 * @throws RemoteException
	 */
	public Enumeration execQuery(CIMObjectPath path, String query, int ql)
		throws CIMException, RemoteException {
		return cs.execQuery(path, query, ql);
	}

	/**
	 * Enumerate instances.
	 * @param path CIMObjectPath object.
	 * @param deep A boolean flag.
	 * @throws CIMException
	 * @throws RemoteException
	 */
	public Enumeration enumInstances(CIMObjectPath path, boolean deep)
		throws CIMException, RemoteException {
		return cs.enumInstances(path, deep);
	}

	/**
	 * Enumerate instances.
	 * @param path CIMOBjectPath object.
	 * @param deep A boolean flag.
	 * @param localOnly A boolean flag.
	 * @throws CIMException
	 * @throws RemoteException
	 */
	public Enumeration enumInstances(
		CIMObjectPath path,
		boolean deep,
		boolean localOnly)
		throws CIMException, RemoteException {
		return cs.enumInstances(path, deep, localOnly);
	}

	/**
	 * Enumerate qualifier types.
	 * @param path CIMObjectPath object.
	 * @throws CIMException
	 * @throws RemoteException
	 */
	public Enumeration enumQualifierTypes(CIMObjectPath path)
		throws CIMException, RemoteException {
		return cs.enumQualifierTypes(path);
	}

	/**
	 * Retrieve a class.
	 * @param path CIMObjectPath object.
	 * @param localOnly A boolean flag.
	 * @throws CIMException
	 * @throws RemoteException
	 */
	public CIMClass getClass(CIMObjectPath path, boolean localOnly)
		throws CIMException, RemoteException {
		return cs.getClass(path, localOnly);
	}

	/**
	 * Retrieve an instance.
	 * @param path CIMObjectPath object.
	 * @param localOnly A boolean flag.
	 * @throws CIMException
	 * @throws RemoteException
	 */
	public CIMInstance getInstance(CIMObjectPath path, boolean localOnly)
		throws CIMException, RemoteException {
		return cs.getInstance(path, localOnly);
	}

	/**
	 * Invoke a method in a class.
	 * @param path CIMObjectPath object.
	 * @param methodName Name of method to execute.
	 * @param in CIMValue Vector.
	 * @param out A Vector of CIMValues.
	 * @return a CIMValue being the result.
	 * @throws CIMException
	 * @throws RemoteException
	 */
	public CIMValue invokeMethod(
		CIMObjectPath path,
		String methodName,
		Vector in,
		Vector out)
		throws CIMException, RemoteException {
		// RMI passes arguments by copy, so values the server adds to out reach only an in-process
		// caller, not a remote caller's Vector.
		return cs.invokeMethod(path, methodName, in, out);
	}

	/**
	 * Retrieve a qualifier type.
	 * @param path CIMObjectPath object.
	 * @throws CIMException
	 * @throws RemoteException
	 */
	public CIMQualifierType getQualifierType(CIMObjectPath path)
		throws CIMException, RemoteException {
		return cs.getQualifierType(path);
	}

	/**
	 * Create a qualifier type.
	 * @param path CIMObjectPath object.
	 * @param qt CIMQualifierType object.
	 * @throws CIMException
	 * @throws RemoteException
	 */
	public void createQualifierType(CIMObjectPath path, CIMQualifierType qt)
		throws CIMException, RemoteException {
		cs.createQualifierType(path, qt);
	}

	/** Sets the value of an existing qualifier type.
	 */
	public void setQualifierType(CIMObjectPath path, CIMQualifierType qt)
		throws CIMException, RemoteException {
		cs.setQualifierType(path, qt);
	}

	/**
	 * Create a class.
	 * @param path CIMObjectPath object.
	 * @param cc CIMClass object.
	 * @throws CIMException
	 * @throws RemoteException
	 */
	public void createClass(CIMObjectPath path, CIMClass cc)
		throws CIMException, RemoteException {
		cs.createClass(path, cc);
	}

	/**
	 * Set a class (replace).
	 * @param name CIMObjectPath object.
	 * @param cc CIMClass Class object.
	 * @throws CIMException
	 * @throws RemoteException
	 */
	public void setClass(CIMObjectPath name, CIMClass cc)
		throws CIMException, RemoteException {
		cs.setClass(name, cc);
	}

	/**
	 * Create an instance.
	 * @param name CIMObjectPath object.
	 * @param ci CIMInstance object.
	 * @throws CIMException
	 * @throws RemoteException
	 */
	public CIMObjectPath createInstance(CIMObjectPath name, CIMInstance ci)
		throws CIMException, RemoteException {
		// Returns the path CIMServer gives for the new instance, which the caller needs in order
		// to address it later.
		return cs.createInstance(name, ci);
	}

	/**
	 * Set an instance (replacement).
	 * @param name CIMObjectPath object.
	 * @param ci CIMInstance object.
	 * @throws CIMException
	 * @throws RemoteException
	 */
	public void setInstance(CIMObjectPath name, CIMInstance ci)
		throws CIMException, RemoteException {
		cs.setInstance(name, ci);
	}

	/**
	 * Retrieve a property.
	 * @param path CIMObjectPath object
	 * @param propertyName String 
	 * @return CIMValue
	 * @throws CIMException
	 * @throws RemoteException
	 */
	public CIMValue getProperty(CIMObjectPath path, String propertyName)
		throws CIMException, RemoteException {
		return cs.getProperty(path, propertyName);
	}

	/**
	 * Set a property.
	 * @param path CIMObjectPath
	 * @param propertyName String
	 * @param newValue CIMValue
	 * @throws CIMException
	 * @throws RemoteException
	 */
	public void setProperty(
		CIMObjectPath path,
		String propertyName,
		CIMValue newValue)
		throws CIMException, RemoteException {
		cs.setProperty(path, propertyName, newValue);
	}

	public Enumeration associatorNames(CIMObjectPath path, 
									   String assocClass,
                			           String resultClass, 
                					   String role,
                					   String resultRole) 
	throws CIMException, RemoteException
	{
		// All filter arguments are passed through unchanged.
		return ( cs.associatorNames(path, assocClass, resultClass,
											role, resultRole ) );		
	}
			

			
	public Enumeration associators(CIMObjectPath path, 
								   String assocClass,
							       String resultClass, 
								   String role, 
								   String resultRole,
       							   boolean includeQualifiers, 
								   boolean includeClassOrigin, 
								   String[] propertyList)
	throws CIMException				   
	{
		return ( cs.associators (path, assocClass, resultClass, role, resultRole, 
								 includeQualifiers, includeClassOrigin, 
								 propertyList ));
	}
	
	public Enumeration referenceNames(CIMObjectPath path,
									  String resultClass,
                     				  String role)
	throws CIMException, RemoteException
	{
		return ( cs.referenceNames (path, resultClass, role) );
	}
	
	public Enumeration references(CIMObjectPath path,
								  String resultClass, 
								  String role,
					 			  boolean includeQualifiers, 
								  boolean includeClassOrigin,
                    			  String[] propertyList)
	throws CIMException
	{
		return ( cs.references ( path, resultClass, role,
								  includeQualifiers, includeClassOrigin, 
								  propertyList ) );
	}
 
}
