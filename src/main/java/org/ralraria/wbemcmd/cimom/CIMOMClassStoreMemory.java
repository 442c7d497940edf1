package org.ralraria.wbemcmd.cimom;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbemcmd.utils.SimpleEnum;

/**
 * Holds classes only in this table, so nothing survives a restart. There are no file reads or
 * writes.
 */
class CIMOMClassStoreMemory extends UtilNormalize implements CIMOMClassStore   {
    
    private static int CLASS_STORE_SIZE = 8192;
    private Hashtable classStore = new Hashtable(CLASS_STORE_SIZE);
    
     /**
     * Get the class with the specified path.
     * 
     * @param path The path of the CIMClass to
     * return.
     * @return The CIMClass
     * @throws CIMException If the CIMClass could not be returned.
     */
    public synchronized CIMClass getCIMClass(String path) throws CIMException {
      String classID = normalizeClassPath(path);
    ClassAndPath cse = (ClassAndPath)
        classStore.get(classID);

    // No fallback source: a miss is always CIM_ERR_NOT_FOUND.
    if (cse == null) {
      throw new CIMException("CIM_ERR_NOT_FOUND","Searching for " + path + " in store");
    }

    return cse.cimClass;

    }
    
     /**
     * Delete the specified CIMClass
     * @param path The path of the class to remove.
     * @throws CIMException If class cannot be deleted
     */
    public synchronized void deleteClass(String path)
    throws CIMException {
    //
    // If this is a subclass, first remove it from its immediate superclass
    // before deleting it.
    //
    CIMClass tmp = getCIMClass(path);
    if (tmp != null) {
      String parentName = tmp.getSuperClass();
      if (parentName != null) {
          String pName = normalizeClassPath(parentName);
        ClassAndPath cap = (ClassAndPath) classStore.get(pName);
        // The parent link is updated only when the parent is in the table. Children of the deleted
        // class stay in the store.
        if( cap != null) {
            if (cap.remChild(path) == true) {
                classStore.put(pName, cap);
            }
        }
      }
    }

    String classID = normalizeClassPath(path);

    ClassAndPath cse = (ClassAndPath) classStore.remove(classID);

    if (cse == null) {
      throw new CIMException("CIM_ERR_NOT_FOUND","Searching for " + path + " in store");
    }
    }

  public synchronized void createClass(CIMClass cimClass)
      throws CIMException {

    //
    // Ensure that the class is not already on the table
    //
    String classID = normalizeClassPath(cimClass.getName());

    if (classStore.containsKey(classID)) {
      throw new CIMException("CIM_ERR_ALREADY_EXISTS",
                           "Found " + cimClass.getName() + " in store");
    }

    //
    // Add a new instance of ClassAndPath for the class
    //

    classStore.put(classID, new ClassAndPath(cimClass));

    //
    // Add the class to its parent's children if it has a parent.
    //
    String parentName = cimClass.getSuperClass();
    if (parentName != null) {
            String pName = normalizeClassPath(parentName);
      ClassAndPath cap = (ClassAndPath) classStore.get(pName);
      // A superclass that is not in the table is skipped silently, unlike the disk store, which
      // fails.
      if (cap != null) {
        cap.addChild(cimClass.getName());
      }
    }
  }
  
   public synchronized void setClass(CIMClass cimClass) 
        throws CIMException {

        String classID =  normalizeClassPath(cimClass.getName());

        ClassAndPath cse = (ClassAndPath) classStore.get(classID);

        if(cse == null) {
            throw new CIMException("CIM_ERR_NOT_FOUND","Searching for " +
                                   cimClass.getName() + " in store");
        }

        //
        // Assign the class to the entry
        //
        cse.setCIMClass(cimClass);
    }
    
    /**
   * Get all classes held in the store.
   * @return The CIMClasses
   */
  public synchronized Enumeration getAllClasses() throws CIMException {
      // Entries are copied into a new SimpleEnum under the lock, so the caller never iterates the
      // Hashtable itself.
      SimpleEnum e = new SimpleEnum();
    Enumeration enumeration = classStore.elements();

    while (enumeration.hasMoreElements()) {
      ClassAndPath cse =
          (ClassAndPath)
          enumeration.nextElement();
      e.addElement(cse.cimClass);
    }
    return e;
    }

  public synchronized Vector getClassChildren(String className)
      throws CIMException {
    String classID = normalizeClassPath(className);

    ClassAndPath cse = (ClassAndPath) classStore.get(classID);

    if (cse == null) {
      throw new CIMException("CIM_ERR_NOT_FOUND","Searching for " + className + " in store");
    }
    return cse.getChildren();
    }
    
}
