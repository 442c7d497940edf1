/*
 * Keeps the qualifier types of one store in a Hashtable keyed by the normalized qualifier path,
 * with no file or other I/O, so its contents last only as long as this object.
 */
package org.ralraria.wbemcmd.cimom;

import java.util.Enumeration;
import java.util.Hashtable;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMQualifierType;

class CIMOMQualifierStoreMemory extends UtilNormalize
	implements CIMOMQualifierStore {
	/**
	 * Initial capacity only; the Hashtable grows past 256 entries as needed.
	 */
	private static int QUAL_STORE_SIZE = 256;
	private Hashtable qualStore =
		new Hashtable(CIMOMQualifierStoreMemory.QUAL_STORE_SIZE);

	/** Implements CIMOMQualifierStore.getQualifier */
	public synchronized CIMQualifierType getQualifier(CIMObjectPath path)
		throws CIMException {

		// Both lookup and create key on normalizeQualPath, so two names that normalize to the same
		// string reach the same entry.
		String qualifierID = normalizeQualPath(path);
		CIMQualifierType qualifier =
			(CIMQualifierType) qualStore.get(qualifierID);
		if (qualifier == null)
			throw new CIMException(
				"CIM_ERR_NOT_FOUND",
				"Qualifier " + path + " not found");
		return qualifier;

	}

	/** Implements CIMOMQualifierStore.deleteQualifier */
	public synchronized void deleteQualifier(CIMObjectPath path)
		throws CIMException {

		String qualifierID = normalizeQualPath(path);
		// remove returns the old value, so this one call both deletes the entry and reports
		// whether it existed; a missing name throws CIM_ERR_NOT_FOUND.
		CIMQualifierType qualifier =
			(CIMQualifierType) qualStore.remove(qualifierID);
		if (qualifier == null)
			throw new CIMException(
				"CIM_ERR_NOT_FOUND",
				"Qualifier " + path + " not found");

	}

	/** Implements CIMOMQualifierStore.createQualifier */
	public synchronized void createQualifier(CIMQualifierType cimQualifier)
		throws CIMException {

		String qualifierID = normalizeQualPath(cimQualifier.getName());
		// An existing key rejects the create with CIM_ERR_ALREADY_EXISTS and leaves the stored
		// qualifier unchanged.
		if (qualStore.containsKey(qualifierID))
			throw new CIMException(
				"CIM_ERR_ALREADY_EXISTS",
				"Qualifier " + cimQualifier.getName() + " in store");
		qualStore.put(qualifierID, cimQualifier);

	}

	/** Implements CIMOMQualifierStore.setQualifier */
	public void setQualifier(CIMQualifierType cimQualifier)
		throws CIMException {

		// Unlike createQualifier, an existing entry under this key is replaced with no error.
		String qualifierID = normalizeClassPath(cimQualifier.getName());
		qualStore.put(qualifierID, cimQualifier);

	}

	/** Implements CIMOMQualifierStore.getQualifiers */
	public Enumeration getQualifiers() throws CIMException {
		// Values come back in the table's hash order, not in the order they were added.
		return qualStore.elements();
	}

}
