package org.ralraria.wbemcmd.cimom;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMQualifierType;
import org.ralraria.wbemcfg.GlobalConfig;

/**
 * Qualifier types for one namespace, held in a Hashtable and also written as one serialized file
 * per qualifier. The map key and the file name are both normalizeQualPath of the qualifier name,
 * so the two stay paired.
 */
class CIMOMQualifierStoreDisk extends UtilNormalize
	implements CIMOMQualifierStore {
	private static int QUAL_STORE_SIZE = 256;
	private Hashtable qualStore =
		new Hashtable(CIMOMQualifierStoreDisk.QUAL_STORE_SIZE);
	/**
	 * Built once at class load, so later changes to GlobalConfig.persistenceDir are not seen. The
	 * parts are joined as plain strings: persistenceDir "repo/" and namespace "root" give
	 * "repo/qualifiers/root".
	 */
	private static String QUAL_REPOSITORY_PATH =
		GlobalConfig.persistenceDir + "qualifiers" + File.separator;
	private String directoryPath;

	/**
	 * Private default constructor, not used.
	 */
	private CIMOMQualifierStoreDisk() {
	}

	/**
	 * Intializes the persistence directory
	 * and loads up all of the information which has been persisted.
	 * @param nameSpace The namespaces.
	 */
	CIMOMQualifierStoreDisk(String nameSpace) {
		// setup and intialize the disk repository we will use
		directoryPath = QUAL_REPOSITORY_PATH + nameSpace;
		// The results of mkdirs and mkdir are ignored. If the directory still does not exist,
		// list() returns null and the store starts empty.
		File file = new File(QUAL_REPOSITORY_PATH);
		if (!file.exists())
			file.mkdirs();
		file = new File(directoryPath);
		// mkdir creates only the last level, so a namespace containing a separator needs its
		// parent directory to exist already.
		if (!file.exists())
			file.mkdir();
		// loads up the existing qualifiers
		try {
			// Load errors are dropped so construction always completes; loadQualifiers skips a
			// failing file and reads the others.
			loadQualifiers();
		} catch (CIMException e) {
		}
	}

	/**
	 * Loads every qualifier persisted in the namespace directory.
	 * @throws CIMException
	 */
	private void loadQualifiers() throws CIMException {
		File file = new File(directoryPath);
		String[] dirList;

		// Every file in the directory is read as a qualifier file, in whatever order list()
		// returns; directories are nested namespaces.
		dirList = file.list();
		if (dirList == null)
			return;
		for (int i = 0; i < dirList.length; i++) {
			try {
				if (!new File(directoryPath, dirList[i]).isDirectory()) loadQualifierFromFile(dirList[i]);
			} catch (CIMException e) {
			}
		}
	}

	/**
	 * Loads a CIMQualifierType from a persisted file.
	 * @param fileName Name of the file to be opened.
	 * @return The loaded qualifier type.
	 * @throws CIMException
	 */
	private CIMQualifierType loadQualifierFromFile(String fileName)
		throws CIMException {
		ObjectInputStream objIn;
		File file;
		CIMQualifierType qualifier;

		file = new File(directoryPath, fileName);
		try (FileInputStream fileIn = new FileInputStream(file)) {
			objIn = new ObjectInputStream(new BufferedInputStream(fileIn));
			qualifier = (CIMQualifierType) objIn.readObject();
			// Keyed by the name stored inside the object, not by the file name.
			qualStore.put(normalizeQualPath(qualifier.getName()), qualifier);
			// Closing the object stream also closes the buffered and file streams beneath it.
			objIn.close();

			return qualifier;
		} catch (FileNotFoundException e) {
			throw new CIMException(
				"CIM_ERR_NOT_FOUND",
				"Searching for "
					+ fileName
					+ " in file "
					+ file.getAbsolutePath());
		} catch (IOException e) {
			throw new CIMException(
				"CIM_ERR_NOT_FOUND",
				"I/O Error=" + e.toString() + " while loading " + file.getAbsolutePath());
		} catch (ClassNotFoundException e) {
			throw new CIMException(
				"CIM_ERR_NOT_FOUND",
				"Internal Error - could not load qualifier, "
					+ e.toString()
					+ " while loading "
					+ file.getAbsolutePath());
		} catch (Exception e) {
			// A file holding some other object type ends up here, through the ClassCastException
			// from the cast.
			throw new CIMException(
				"CIM_ERR_NOT_FOUND",
				"Internal Error - could not load qualifier,"
					+ e.toString()
					+ " while loading "
					+ file.getAbsolutePath());
		}
	}

	/** Persists a CIMQualifierType to a file named after its
	 * normalized name in the namespace directory. */

	private void saveQualifierToFile(CIMQualifierType qualifier)
		throws CIMException {

		ObjectOutputStream objOut;
		File file;

		file =
			new File(
				directoryPath,
				normalizeQualPath(qualifier.getName()));
		// FileOutputStream truncates an existing file, so setQualifier replaces the old
		// contents.
		try (FileOutputStream fileOut = new FileOutputStream(file)) {

			objOut = new ObjectOutputStream(new BufferedOutputStream(fileOut));
			objOut.writeObject(qualifier);
			// close flushes the buffer. Without it the file could be left empty or partial.
			objOut.close();
		} catch (FileNotFoundException e) {
			throw new CIMException(
				"CIM_ERR_FAILED",
				"Saving "
					+ qualifier.getClass().getName()
					+ " in file "
					+ file.getAbsolutePath());
		} catch (IOException e) {
			throw new CIMException(
				"CIM_ERR_FAILED",
				"I/O Error=" + e.toString() + " while loading " + file.getAbsolutePath());
		}
	}

	/**
	 * Deletes the qualifier by removing it from the file system.
	 * @param name
	 * @throws CIMException
	 */
	private void removeQualifierFromFile(CIMObjectPath name)
		throws CIMException {
		File file;

		file =
			new File(directoryPath, normalizeQualPath(name));
		// delete returns false both for a missing file and for one that cannot be removed; both
		// become CIM_ERR_FAILED.
		if (!file.delete()) {
			throw new CIMException(
				"CIM_ERR_FAILED",
				"Could not delete file " + file.getAbsolutePath());
		}
	}

	/** Implements CIMOMQualifierStore.getQualifier() */
	public synchronized CIMQualifierType getQualifier(CIMObjectPath path)
		throws CIMException {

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
		// The map entry is removed before the file. If the delete throws, the qualifier is gone
		// from memory but returns on the next load.
		CIMQualifierType qualifier =
			(CIMQualifierType) qualStore.remove(qualifierID);
		if (qualifier == null)
			throw new CIMException(
				"CIM_ERR_NOT_FOUND",
				"Qualifier " + path + " not found");
		removeQualifierFromFile(path);

	}

	/** Implements CIMOMQualifierStore.createQualifier */
	public synchronized void createQualifier(CIMQualifierType cimQualifier)
		throws CIMException {

		String qualifierID = normalizeQualPath(cimQualifier.getName());
		if (qualStore.containsKey(qualifierID))
			throw new CIMException(
				"CIM_ERR_ALREADY_EXISTS",
				"Qualifier " + cimQualifier.getName() + " already in store");
		// The map is updated after the write, so if saving throws, the qualifier is not kept.
		saveQualifierToFile(cimQualifier);
		qualStore.put(qualifierID, cimQualifier);

	}

	/** Implements CIMOMQualifierStore.setQualifier */
	public synchronized void setQualifier(CIMQualifierType cimQualifier)
		throws CIMException {

		// There is no existence check: this replaces a stored qualifier or adds a new one.
		String qualifierID = normalizeQualPath(cimQualifier.getName());
		qualStore.put(qualifierID, cimQualifier);
		saveQualifierToFile(cimQualifier);
	}

	/** Implements CIMOMQualifierStore.getQualifiers */
	public Enumeration getQualifiers() throws CIMException {
		// Enumerates the live table in hash order, not a copy.
		return qualStore.elements();
	}

}
