/*
 * Keeps the CIM classes of one namespace on disk, one serialized ClassAndPath per file in a
 * directory under the persistence directory. A Hashtable of the same entries, keyed by normalized
 * class path, acts as a cache. The constructor creates the directories and preloads each readable
 * file. Lookups try the cache first and fall back to reading the file, which also fills the cache.
 * Creating, changing or deleting a class rewrites the affected files, including the superclass
 * file whose child list changes. Subdirectories met while scanning are registered with CIMServer
 * as nested namespaces named ns + "/" + directory name.
 */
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
import java.util.Vector;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbemcfg.GlobalConfig;
import org.ralraria.wbemcmd.utils.SimpleEnum;

class CIMOMClassStoreDisk extends UtilNormalize implements CIMOMClassStore     { 
    

   /**
    * Only the initial capacity of the cache; it keeps growing past 256 entries.
    */
   private static int CLASS_STORE_SIZE = 256;
    private Hashtable classStore = new Hashtable(CLASS_STORE_SIZE);
    
    /**
     * Computed once when the class is initialized, from GlobalConfig.persistenceDir at that
     * moment.
     */
    private static String CLASS_REPOSITORY_PATH = GlobalConfig.persistenceDir + "classes" + File.separator;

    private String ns;
    private String directoryPath;
    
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

      ClassAndPath cse = (ClassAndPath) classStore.get(classID);

      // The directory test uses the path as given, while the cache and the file load use the
      // normalized ID. classFile throws for a path that leaves the namespace directory.
      File f = classFile(path);
      if(f.isDirectory() == false){
        if (cse == null) {
            cse = loadClassFromFile(classID);
        }
      } else {
        // A directory of that name is registered as a namespace instead. Unless an entry was
        // already cached under classID, the call still ends with CIM_ERR_NOT_FOUND.
        CIMServer.addNameSpace(new CIMNameSpace("", ns + "/" + path));
      }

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
          if (cap == null) {
              // A parent that is not cached is read from disk. If its file cannot be read, the
              // delete fails before anything is changed.
              cap = loadClassFromFile(pName);
          }
          if( cap != null) {
              // The parent file is rewritten only when remChild reports a change. It is deleted
              // and written anew so that it holds the reduced child list.
              if (cap.remChild(path) == true) {
                  classStore.put(pName, cap);
                  removeClassFromFile(cap);
                  saveClassToFile(cap);
              }
          }
        }
      }

      String classID = normalizeClassPath(path);

      // An unknown class has already made getCIMClass throw above, so this lookup sees the entry
      // it loaded.
      ClassAndPath cse = (ClassAndPath) classStore.remove(classID);

      if (cse == null) {
        throw new CIMException("CIM_ERR_NOT_FOUND","Searching for " + path + " in store");
      }

      // The cache entry is already gone at this point, so a failed file delete throws
      // CIM_ERR_FAILED while the file stays in place.
      removeClassFromFile(cse);
    }

  public synchronized void createClass(CIMClass cimClass)
      throws CIMException {

    //
    // Ensure that the class is not already on the table
    //
    if (cimClass == null) {
      // A null class is reported with the CIM_ERR_NOT_FOUND code.
      throw new CIMException("CIM_ERR_NOT_FOUND",
                             "Attempt to define a null class");
    }
        String classID = normalizeClassPath(cimClass.getName());

    // Duplicates are found through the cache alone, which the constructor fills from every
    // readable class file.
    if (classStore.containsKey(classID)) {
      throw new CIMException("CIM_ERR_ALREADY_EXISTS",
                             "Found " + cimClass.getName() + " in store");
    }

    //
    // Add a new instance of ClassAndPath for the class
    //

    ClassAndPath cse = new ClassAndPath(cimClass);

    //
    // Add the class to its parent's children if it has a parent.
    //
    String parentName = cimClass.getSuperClass();
    if (parentName != null) {
        String pName = normalizeClassPath(parentName);
        ClassAndPath cap = (ClassAndPath) classStore.get(pName);
        if (cap == null) {
            // An unreadable parent file throws here, before either file is written.
            cap = loadClassFromFile(pName);
        }
        if( cap != null)
        {
            cap.addChild(cimClass.getName());
            // The parent file, now listing the new child, is saved before the class's own file.
            saveClassToFile(cap);
        }
    }
    saveClassToFile(cse);
    // The entry is cached only once its file is written, so a failure above leaves no entry.
    classStore.put(classID, cse);
  }
  
   public synchronized void setClass(CIMClass cimClass) throws CIMException {

        String classID = normalizeClassPath(cimClass.getName());

        // No disk fallback here, so only a class already in the cache can be changed.
        ClassAndPath cse = (ClassAndPath) classStore.get(classID);

        if (cse == null) {
            throw new CIMException("CIM_ERR_NOT_FOUND",
                                   "Searching for " + cimClass.getName() +
                                   " in store");
        }

        //
        // Assign the class to the entry
        //
        cse.setCIMClass(cimClass);

        //
        // Make the entry persistent
        //
        saveClassToFile(cse);
    }
    
    /**
   * Get all classes stored for this namespace; subdirectories are
   * registered as namespaces.
   * @return The CIMClasses
   */
  public synchronized Enumeration getAllClasses() throws CIMException {
        SimpleEnum e = new SimpleEnum();
        File f = new File(directoryPath);
        String[] dirList = f.list();
        // File.list returns null for a missing or unreadable directory, which gives an empty
        // enumeration.
        if (dirList == null) {
          return e;
        }

        for (int i = 0; i < dirList.length; i++) {
            // File names are normalized IDs, so they serve directly as cache keys.
            String classID = normalizeClassPath(dirList[i]);
            ClassAndPath cse = (ClassAndPath) classStore.get(classID);
            File f2 = new File(directoryPath, dirList[i]);
      if(f2.isDirectory() == false){
            if (cse == null) {
                // Unlike loadClasses, an unreadable file here lets its CIMException escape and
                // ends the whole call.
                ClassAndPath cap = loadClassFromFile(classID);
                if( cap != null){
                    e.addElement(cap.cimClass);
                }
            } else {
      e.addElement(cse.cimClass);
      }
      }
      else {
        try {
          // Failures to register the subdirectory as a namespace are ignored, and scanning goes
          // on.
          CIMServer.addNameSpace(new CIMNameSpace("", ns + "/" + dirList[i]));
        } catch (CIMException ee) {
          //ignore ee;
        }
      }
        }
        return e;
    }

  public synchronized Vector getClassChildren(String className)
  throws CIMException {
    String classID = normalizeClassPath(className);

    ClassAndPath cse = (ClassAndPath) classStore.get(classID);

    if (cse == null) {
        // Falls back to disk like getCIMClass, which also caches the loaded entry.
        cse = loadClassFromFile(classID);
    }

    if (cse == null) {
      throw new CIMException("CIM_ERR_NOT_FOUND","Searching for " + className + " in store");
    }
    return cse.getChildren();
  }
  
   /**
    * Private, so every store outside this class is built for a namespace through the constructor
    * below.
    */
   private CIMOMClassStoreDisk() {
    ;
  }

 CIMOMClassStoreDisk(String nameSpace) {
    //
    // L o a d  t h e   c l a s s e s
    //
    directoryPath = CIMOMClassStoreDisk.CLASS_REPOSITORY_PATH + nameSpace;
    ns = nameSpace;
    // The repository root is made with mkdirs, which creates missing parents. The namespace
    // directory is made with mkdir, which creates only its last level. Neither result is checked,
    // so a failure shows up later, when files are read or written.
    File f = new File(CLASS_REPOSITORY_PATH);
    if(f.exists() == false){
            f.mkdirs();
    }
        f = new File(directoryPath);
        if(f.exists() == false){
            f.mkdir();
        }
    try {
      loadClasses();
    }
    catch(CIMException e) {
      // loadClasses skips a failing class file and goes on with the others.
      ;
    }
  }
  // private methods


  private void loadClasses()
      throws CIMException {

    //
    // Open the root directory of the file system and traverse it.
    //
    File f = new File(directoryPath);
    String[] sl = f.list();
    if (sl == null) {
      return;
    }
    for (int i=0; i<sl.length; ++i) {
        File dir = new File(directoryPath, sl[i]);
        if (dir.isDirectory() == false) {
          try {
            // Each entry is cached under the normalizedID stored in its file, not under the file
            // name.
            loadClassFromFile(sl[i]);
          } catch (CIMException ee) {
            //skip the unreadable file
          }
        }
      else {
        try {
          CIMServer.addNameSpace(new CIMNameSpace("", ns + "/" + sl[i]));
        } catch (CIMException ee) {
          //ignore ee
        }
      }
    }
  }

  /**
   * Resolves the name inside the namespace directory and compares canonical paths, rejecting names
   * such as "../other/Foo" or "." that do not land strictly inside it. The trailing separator
   * stops a sibling directory whose name merely starts with the same text from passing.
   */
  private File classFile(String fileName)
  throws CIMException {
    File base = new File(directoryPath);
    File file = new File(base, fileName);
    try {
      String basePath = base.getCanonicalPath() + File.separator;
      if (!file.getCanonicalPath().startsWith(basePath)) {
        throw new CIMException("CIM_ERR_INVALID_PARAMETER","Class name " + fileName + " is not within " + base.getAbsolutePath());
      }
    }
    catch (IOException io) {
      throw new CIMException("CIM_ERR_INVALID_PARAMETER","I/O Error=" + io.toString() + " while resolving " + fileName);
    }
    return file;
  }

  private ClassAndPath loadClassFromFile(String fileName)
  throws CIMException {
    ClassAndPath cap;
    File file = classFile(fileName);
    try (FileInputStream in = new FileInputStream(file)) {
        ObjectInputStream os = new ObjectInputStream(new BufferedInputStream(in));

        cap = (ClassAndPath)os.readObject();
        // The cache key comes from the deserialized entry, not from the requested name.
        classStore.put(cap.normalizedID, cap);
        os.close();
    }
    catch (FileNotFoundException io) {
      // Every failure here, whatever its cause, is reported as CIM_ERR_NOT_FOUND, the same code
      // callers get for a missing class.
      throw new CIMException("CIM_ERR_NOT_FOUND","Searching for " + fileName + " in file " + file.getAbsolutePath());
    }
    catch (IOException io) {
      throw new CIMException("CIM_ERR_NOT_FOUND","I/O Error=" + io.toString() + " while loading " + file.getAbsolutePath());
    }
    catch (ClassNotFoundException io) {
      throw new CIMException("CIM_ERR_NOT_FOUND","Internal Error - could not instantiate CIMClass=" + io.toString() + " while loading " + file.getAbsolutePath());
    }
    catch (Exception io) {
      throw new CIMException("CIM_ERR_NOT_FOUND","Internal Error - could not instantiate CIMClass=" + io.toString() + " while loading " + file.getAbsolutePath());
    }
    return cap;
  }

  private void saveClassToFile(ClassAndPath cap)
  throws CIMException {
     // Files are named by normalizedID, so a save lines up with a later load. FileOutputStream
     // overwrites an existing file.
     File file = classFile(cap.normalizedID);
    try (FileOutputStream out = new FileOutputStream(file)) {

      ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(out));

      os.writeObject(cap);
      // Closing the object stream flushes its buffer. The try block closes only the
      // FileOutputStream, so without this the buffered bytes could be lost.
      os.close();
    }
    catch (FileNotFoundException io) {
      throw new CIMException("CIM_ERR_NOT_FOUND","Saving " + cap.getClass().getName() + " in file " + file.getAbsolutePath());
    }
    catch (IOException io) {
      throw new CIMException("CIM_ERR_NOT_FOUND","I/O Error=" + io.toString() + " while loading " + file.getAbsolutePath());
    }
   }

  private void removeClassFromFile(ClassAndPath cap)
      throws CIMException {
     File file = classFile(cap.normalizedID);

     // File.delete also returns false when the file is already gone, which gives CIM_ERR_FAILED in
     // that case too.
     if (file.delete() == false) {
      throw new CIMException("CIM_ERR_FAILED", ("Could not delete file " + file.getAbsolutePath()));
     }
   }
   
}
