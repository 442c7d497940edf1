package org.ralraria.wbemcmd.cimom;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;

/**
 * Instance list. Uses a
 * Hashtable to quickly map string keys to integer
 * file id numbers. Supports methods for iterative access
 * over all file id numbers.
 * <p>
 * Throughout the class, a file number must always refer unambiguously
 * to a file. If it does not, then something is wrong with the code.
 * </p>
 */
public class InstanceList implements Serializable {
    /**
     * Maps a path string to its Integer file id. Ids stay unique because nextFileID only grows.
     */
    Hashtable instanceList = new Hashtable();
    /**
     * Never decremented, so the id of a removed entry is not handed out again. It is serialized
     * with the list, so numbering continues after a save and reload.
     */
    int nextFileID = 0;
    /**
     * Dirty flag. addInstance and removeInstance leave it unchanged, so callers set it themselves.
     */
    boolean state = false;

    /**
     * <p>
     * Determines whether the list contains any new elements since
     * the list was last saved to disk.
     * </p>
     * @return true if so, otherwise false
     */
    public boolean isDirty() { return state; }

    /**
     * <p>
     * Clears the dirty flag, indicating that this list's
     * elements have been saved.
     * </p>
     */
    public void setClean() { state = false; }

    /**
     * <p>
     * Sets a flag indicating that the list contains new elements
     * which need to be saved.
     * </p>
     */
    public void setDirty() { state = true; }

    /**
     * <p>
     * Determines whether the list contains any elements.
     * </p>
     * 
     * @return true if so, otherwise false
     */
    public boolean isEmpty() { return instanceList.isEmpty(); }

    /**
     * <p>
     * Returns an iterator over all file id numbers in this list.
     * </p>
     * 
     * @return an enumeration of file id numbers
     */
    public Enumeration elements() { return instanceList.elements(); }

    /**
     * <p>
     * Adds an entry to this list, mapping the supplied path to
     * an integer which is guaranteed to be greater that all
     * prior values returned here. Also expects that the path
     * is not in the list.
     * </p>
     * @param str   a path string used as the key for the entry
     * @param path  not used
     * 
     * @return a numeric id associated with the path
     */
    public int addInstance(String str, CIMObjectPath path) {
        // Post-increment: the first call returns 0 and the next returns 1. A str already present
        // gets a new id, and its old id is no longer reachable from this list.
        int fn = nextFileID++;
        // str must not be null, because Hashtable rejects null keys with NullPointerException.
        instanceList.put(str, new Integer(fn));
        return fn;
    }

    /**
     * <p>
     * Removes an entry from this list, without altering
     * the disposition of any file information saved in other
     * access structures.
     * <p>
     * Expects that the path is in the list.
     * </p>
     * 
     * @param str   the path associated with the entry
     */
    public void removeInstance(String str) { instanceList.remove(str); }

    /**
     * <p>
     * Determines whether an entry is present in this list
     * for the supplied path.
     * </p>
     * @param str   the path to search for
     * 
     * @return true or false
     */
    public boolean instanceExists(String str) { return instanceList.containsKey(str); }

    /**
     * <p>
     * Returns the file id associated with the supplied path.
     * <p>
     * Expects that the path is in the list.
     * </p>
     * @param str   the path to search for
     * 
     * @return the associated numeric file id
     */
    public Integer getFileID(String str) throws CIMException{
        // A missing path is reported as CIM_ERR_NOT_FOUND instead of returning null.
        Integer fileId = (Integer)instanceList.get(str);
        if (fileId==null) {
            throw new CIMException("CIM_ERR_NOT_FOUND","Could not find "+str);
        }
        return fileId;
    }

    /**
     * Package-private, so only classes in this package create lists.
     */
    InstanceList() {}
}
