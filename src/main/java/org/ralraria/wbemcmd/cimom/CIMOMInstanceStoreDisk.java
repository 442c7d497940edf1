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

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbemcfg.GlobalConfig;
import org.ralraria.wbemcmd.utils.SimpleEnum;

/**
 * Instance store that keeps CIM instances on disk, one directory per
 * class, with an in-memory FIFO cache of recently used instances.
 */
class CIMOMInstanceStoreDisk extends UtilNormalize implements CIMOMInstanceStore 
{
  /**
   * The FIFO has this many slots, so at most this many instances stay cached. Caching one more
   * evicts whatever key held the slot being reused.
   */
  private static int INSTANCE_STORE_SIZE      = 8192;
  private static int INSTANCE_LIST_STORE_SIZE = 256;
  private static int NO_INSTANCE_LIST_SIZE    = 2048;

  private int instanceStoreSize = 0;
  /**
   * instanceFifo is a ring of cache keys, and instanceFifoHead is the next slot to be reused. The
   * constructor fills every slot with null.
   */
  private int instanceFifoHead  = 0;
  private Vector instanceFifo   = new Vector();

  private Hashtable instanceStore = 
    new Hashtable(INSTANCE_STORE_SIZE);

  private int instanceListStoreSize = 0;
  private Hashtable instanceListStore =
    new Hashtable(INSTANCE_LIST_STORE_SIZE);

  private String directoryPath;
  /**
   * These classes are known to have no instances, so enumeration can return empty without touching
   * disk. createInstance clears the mark.
   */
  private Hashtable noInstances =
    new Hashtable(NO_INSTANCE_LIST_SIZE);



  /**
   * Pairs a cached instance with its FIFO slot, so removal or re-caching can clear that slot.
   */
  class InstanceAndIndex
  {
    CIMInstance ci;
    int index;

    InstanceAndIndex(CIMInstance ci, int index)
    { this.ci = ci; this.index = index; }

    int getIndex()
    { return index; }

    CIMInstance getInstance()
    { return ci; }

    void setIndex(int idx)
    { index = idx; }

  }


  /**
   * Claims the next FIFO slot and evicts the key that held it. The key must not already be cached.
   * Otherwise its old slot would still name it, and a later eviction of that slot would drop the
   * new entry.
   */
  private synchronized void cacheInstance(String classAndID, CIMInstance ci)
  {
    int index = instanceFifoHead++;
    if (instanceFifoHead>=INSTANCE_STORE_SIZE) { instanceFifoHead=0; }
    try {
      String cai = (String)instanceFifo.elementAt(index);
      if (cai!=null) { instanceStore.remove(cai); }
    } catch (Exception e) {};
    instanceStore.put(classAndID,new InstanceAndIndex(ci, index));
    instanceFifo.setElementAt(classAndID,index);
    instanceStoreSize++;
  }
  private synchronized void removeInstanceFromCache(String classAndID)
  {
    InstanceAndIndex iai = (InstanceAndIndex)instanceStore.get(classAndID);
    try {
      if (iai!=null) { instanceFifo.setElementAt(null,iai.getIndex()); }
    } catch (Exception e) {};
    instanceStore.remove(classAndID);
    instanceStoreSize--;
  }
  /**
   * Moves a cached entry to the head slot, so it is the last one reused. Its old slot is cleared
   * first. When the old and new slot are the same, the entry is then not evicted by its own move.
   */
  private synchronized void reCacheInstance(String classAndID)
  {
    InstanceAndIndex iai = (InstanceAndIndex)instanceStore.get(classAndID);
    if (iai!=null)
    {
      instanceFifo.setElementAt(null,iai.getIndex());
       
      int index = instanceFifoHead++;
      if (instanceFifoHead>=INSTANCE_STORE_SIZE) { instanceFifoHead=0; }
      try {
        String cai = (String)instanceFifo.elementAt(index);
        if (cai!=null) { instanceFifo.setElementAt(null,index); instanceStore.remove(cai); }
      } catch (Exception e) {};
      instanceFifo.setElementAt(classAndID,index);
      iai.setIndex(index);
    }
  }





  /**
   * Returns the cached list, else loads it from disk, which caches it. The result is null when no
   * readable list file exists.
   */
  private InstanceList fetchInstanceList(String normalizedClassPath) 
                   throws CIMException
  {
    InstanceList ht = (InstanceList)instanceListStore.get(normalizedClassPath);
    if (ht==null) { ht=loadInstanceListFromDisk(normalizedClassPath); } 
    return ht;
  }

  public Enumeration getCIMInstances(String className) throws CIMException
  {
    SimpleEnum se = new SimpleEnum();
    String instanceClass = normalizeClassPath(className);

    // A class already known to be empty is answered without reading disk.
    if (noInstances.containsKey(instanceClass)) { return se; }

    InstanceList ht = fetchInstanceList(instanceClass);
    if (ht==null)
    {
      // Empty list so cache knowledge that we have no instances.
      noInstances.put(instanceClass, instanceClass);
      return se; 
    }

    Enumeration e = ht.elements();
    while (e.hasMoreElements())
    { 
      Integer ID = (Integer)e.nextElement();
      String instanceCacheKey = instanceClass+":"+ID;
      InstanceAndIndex iai = (InstanceAndIndex)instanceStore.get(instanceCacheKey);
      CIMInstance ci;
      if (iai==null) { ci=loadInstanceFromDisk(instanceClass,ID); } 
      else { reCacheInstance(instanceCacheKey); ci=iai.getInstance(); }  
 
      // IDs whose file is missing or unreadable are skipped, not reported.
      if (ci!=null) { se.addElement(ci); }
    }
    return se;
  }
  public CIMInstance getCIMInstance(CIMObjectPath cop) throws CIMException
  {
    String instancePath  = normalizePath(cop);

    // use the object path to get the class and ID 
    String className     = cop.getObjectName();
    // The class comes from the object path here but from the instance in createInstance. Both must
    // normalize to the same name for the instance to be found.
    String instanceClass = normalizeClassPath(className);
 
    InstanceList ht = fetchInstanceList(instanceClass);
    if (ht==null)
    {
      // Empty list so cache knowledge that we have no instances.
      noInstances.put(instanceClass, instanceClass);
      throw new CIMException("CIM_ERR_NOT_FOUND", 
        ("Could not find "+cop.toString()+
         " because no instances for class"));
    }

      // Get the fileID for this object
    Integer fileID;  
    try  
    { fileID = ht.getFileID(instancePath); }
    catch (CIMException ce)
    {
      throw new CIMException("CIM_ERR_NOT_FOUND", 
        ("Could not find "+cop.toString()+
         " in instance list"));
    }  
      // Now we've got a filename so does the instance exist in the cache
    String instanceCacheKey = instanceClass+":"+fileID; 
    InstanceAndIndex iai = (InstanceAndIndex)instanceStore.get(instanceCacheKey);
    CIMInstance ci;
    // A listed ID whose file is missing or unreadable yields null, not an exception.
    if (iai==null) { ci=loadInstanceFromDisk(instanceClass,fileID); } 
    else { reCacheInstance(instanceCacheKey); ci=iai.getInstance(); }  
    return ci;
  }
  public void deleteInstance(CIMObjectPath cop) throws CIMException
  {


    // use the object path to get the class and ID 
    String instancePath  = normalizePath(cop);
    String className     = cop.getObjectName();
    String instanceClass = normalizeClassPath(className);
 
    InstanceList ht = fetchInstanceList(instanceClass);
    if (ht==null)
    {
      // Empty list so cache knowledge that we have no instances.
      noInstances.put(instanceClass, instanceClass);
      throw new CIMException("CIM_ERR_NOT_FOUND", 
        ("Could not find "+cop.toString()+
         " because no instances for class"));
    }

      // Get the fileID for this object
    Integer fileID;  
    try  
    { fileID = ht.getFileID(instancePath); }
    catch (CIMException ce)
    {
      throw new CIMException("CIM_ERR_NOT_FOUND", 
        ("Could not find "+cop.toString()+
         " in instance list"));
    }  
  // So the instance exists in the list lets delete it.

      // remove from list
    ht.removeInstance(instancePath);
    ht.setDirty();
    // An emptied list stays in instanceListStore. The noInstances mark is what short-circuits
    // getCIMInstances afterwards.
    if (ht.isEmpty())
    { 
      removeInstanceListFromDisk(instanceClass);
      noInstances.put(instanceClass, instanceClass); 
    }
    else { saveInstanceListToDisk(instanceClass,ht); } 


      // Now remove from disk
    removeInstance(instanceClass,fileID);
  }

  public void createInstance(CIMObjectPath cop, CIMInstance ci) throws CIMException
  {
    String className     = ci.getClassName();
    String instanceClass = normalizeClassPath(className);
    String path = normalizePath(cop);

    InstanceList ht = (InstanceList)instanceListStore.get(instanceClass);
    if (ht==null)
    {
      // there is no current list in cache so get disk list, may be null
      ht = loadInstanceListFromDisk(instanceClass);
    }

    // A new list goes into instanceListStore at once, so later calls find it without reading disk.
    // The duplicate check only matters for an existing list.
    if (ht==null)
    {
      // We've never created anything before
      // create a new instance list 
      ht = new InstanceList();
      instanceListStore.put(instanceClass, ht);
      instanceListStoreSize++;
    } else { if (ht.instanceExists(path)) {
      throw new CIMException("CIM_ERR_ALREADY_EXISTS", 
        ("The instance "+(cop.toString())+" already exists"));
    }}

    // okay the instance list is in the cache, now add the ID and save it back                                                                           
    Integer ID = new Integer(ht.addInstance(path,cop));
    ht.setDirty();
    saveInstanceListToDisk(instanceClass, ht);

    // now lets save the instance to disk
    saveInstanceToDisk(instanceClass,ID,ci);
    cacheInstance(instanceClass+":"+ID,ci);
    // Clears the empty mark so getCIMInstances reads the list again.
    noInstances.remove(instanceClass);
  }

  public void setInstance(CIMObjectPath cop, CIMInstance ci) throws CIMException
  {
    String className     = ci.getClassName();
    String instanceClass = normalizeClassPath(className);
    String instancePath  = normalizePath(cop);

    // Get the current list of instances
    InstanceList ht = (InstanceList)instanceListStore.get(instanceClass);
    if (ht==null)
    {
      // there is no current list in cache so get disk list, may be null
      ht = loadInstanceListFromDisk(instanceClass);
    }
    // This only replaces. A class with no list, or a path not in its list, is reported as not
    // found rather than created.
    if (ht==null)
    {
      throw new CIMException("CIM_ERR_NOT_FOUND", 
        ("The instance "+(cop.toString())+" was not found"));
    }

// So the instance list exists, lets get the filename.
    Integer fileID;  
    try  
    { fileID = ht.getFileID(instancePath); }
    catch (CIMException ce)
    {
      throw new CIMException("CIM_ERR_NOT_FOUND", 
        ("Could not find "+cop.toString()+
         " in instance list"));
    }  

// Is the instance in the cache, now we've got a filename
    String instanceCacheKey = instanceClass+":"+fileID; 
    InstanceAndIndex iai = 
      (InstanceAndIndex)instanceStore.get(instanceCacheKey);
    // A cached copy is dropped first so its FIFO slot is freed. Caching the same key again without
    // this would leave a stale slot that later evicts the new entry.
    if (iai!=null) { removeInstance(instanceClass,fileID); }
    saveInstanceToDisk(instanceClass,fileID,ci);
    cacheInstance(instanceCacheKey,ci);
  }

public boolean instanceExists(CIMObjectPath cop) throws CIMException
{


    // use the object path to get the class and ID 
    String instancePath  = normalizePath(cop);
    String className     = cop.getObjectName();
    String instanceClass = normalizeClassPath(className);
 
    InstanceList ht = fetchInstanceList(instanceClass);
    if (ht==null)
    {
      return false; 
    }

      // Get the fileID for this object
    Integer fileID;  
    try  
    { fileID = ht.getFileID(instancePath); }
    catch (CIMException ce)
    {
      return false;
    }  
      // Now we've got a filename so does the instance exist in the cache
    InstanceAndIndex iai = (InstanceAndIndex)instanceStore.get(instanceClass+":"+fileID);
    if (iai!=null) { return true; }  

    // okay this isnt in the cache, but is there a file with this ID? 
    //      loadInstanceFromDisk will store the instance in the cache
    CIMInstance ci = loadInstanceFromDisk(instanceClass,fileID);
    return (ci!=null);
  }


  /**
   * Loading and saving of the InstanceList object
   */
  private static String INSTANCE_LIST_FILENAME  = "instancelist";

  /**
   * Reads <directoryPath>/<class>/instancelist and caches the list. A missing file returns null;
   * any other failure, such as a failed cast, is CIM_ERR_FAILED.
   */
  private InstanceList loadInstanceListFromDisk(String normalizedClassName)  
  throws CIMException
  {
    File file = null;
    FileInputStream in = null; 
    ObjectInputStream os = null;
    InstanceList instanceList = null;

    file = new File(directoryPath+File.separator+normalizedClassName,INSTANCE_LIST_FILENAME);
    try
    {
      in = new FileInputStream(file);
      os = new ObjectInputStream(new BufferedInputStream(in));
      instanceList= (InstanceList)os.readObject();
      instanceList.setClean();
      instanceListStore.put(normalizedClassName, instanceList);
      instanceListStoreSize++;
      os.close(); in.close();
    }
    catch (FileNotFoundException e) { /* a missing list means no instances */ }
    catch (Exception e)
    {
      throw new CIMException("CIM_ERR_FAILED",
        ("Error="+e.toString()+" while loading "+file.getAbsolutePath()));
    }
    finally { try { if (in!=null) { in.close(); } } catch (IOException e) {} }
      return instanceList;
  }
  /**
   * If the write fails and the class directory does not exist, the directory is created and the
   * write retried once. Any other failure is rethrown.
   */
  private void saveInstanceListToDisk(String normalizedClassName, InstanceList instanceList)
                       throws CIMException
  {
    try
    {
      saveInstanceListToDiskULM(normalizedClassName,instanceList);
    } catch (CIMException io)
    {
      File file = new File(directoryPath,normalizedClassName);
      if (file.exists()) { throw io; }
      file.mkdir();
      saveInstanceListToDiskULM(normalizedClassName,instanceList);
    }  
  }

  private void saveInstanceListToDiskULM(String normalizedClassName, InstanceList instanceList)
                       throws CIMException
  {
    FileOutputStream out = null; 
    ObjectOutputStream os = null;

    File file = null;

    file = new File(directoryPath+File.separator+normalizedClassName,INSTANCE_LIST_FILENAME);
    try
    { 
      out = new FileOutputStream(file);
      os = new ObjectOutputStream(new BufferedOutputStream(out));
      instanceList.setClean();          
      os.writeObject(instanceList);
      os.close(); out.close();
    }
    catch (FileNotFoundException io) 
    {
      // Every write failure, I/O errors included, becomes a CIMException, which is what lets the
      // caller's directory retry catch it.
      throw new CIMException("CIM_ERR_NOT_FOUND",
        ("Saving "+normalizedClassName+
         " in file "+file.getAbsolutePath()));
    }
    catch (IOException io) 
    {
      throw new CIMException("CIM_ERR_NOT_FOUND",
        ("I/O Error="+io.toString()+
         " while loading "+file.getAbsolutePath()));
    }

  }
  private void removeInstanceListFromDisk(String normalizedClassName)
  {
    File file = new File(directoryPath+File.separator+normalizedClassName,INSTANCE_LIST_FILENAME);
    file.delete();
  }

  /**
   * Loading and saving of the instances
   */
  private CIMInstance loadInstanceFromDisk(String normalizedPath, Integer id)  
                      throws CIMException
  {
    CIMInstance ci = null;
    File file = null;
    FileInputStream in = null; 
    ObjectInputStream os = null;

    // The instance file is <directoryPath>/<class>/<id>, so id 3 gives a file named "3".
    file = new File(directoryPath+File.separator+normalizedPath,id.toString());
    try
    {
      in = new FileInputStream(file);
      os = new ObjectInputStream(new BufferedInputStream(in));
      ci = (CIMInstance)os.readObject();
      // Caches on every successful read. Callers only load when the key is not already cached.
      cacheInstance(normalizedPath+":"+id,ci);
      os.close(); in.close();
    }
    catch (Exception e) { /* a missing or unreadable file means no instance */ }
    finally { try { if (in!=null) { in.close(); } } catch (IOException e) {} }
    return ci;
  }
  /**
   * As for the list: create the class directory and retry once, only when it does not exist.
   */
  private void saveInstanceToDisk(String normalizedClassPath, Integer id, CIMInstance ci)
                       throws CIMException
  {
    try
    {
      saveInstanceToDiskULM(normalizedClassPath,id,ci);
    } catch (CIMException io)
    {
      File file = new File(directoryPath,normalizedClassPath);
      if (file.exists()) { throw io; }
      file.mkdir();
      saveInstanceToDiskULM(normalizedClassPath,id,ci);
    }  
  }

  private void saveInstanceToDiskULM(String normalizedClassPath, Integer id, CIMInstance ci)
                       throws CIMException
  {
    FileOutputStream out = null; 
    ObjectOutputStream os = null;

    File file = null;

    file = new File(directoryPath+File.separator+normalizedClassPath,id.toString());
    try
    { 
      out = new FileOutputStream(file);
      os = new ObjectOutputStream(new BufferedOutputStream(out));
      os.writeObject(ci);
      os.close(); out.close();
    }
    catch (FileNotFoundException io) 
    {
      throw new CIMException("CIM_ERR_NOT_FOUND",
        ("Saving "+normalizedClassPath+
         " in file "+file.getAbsolutePath()));
    }
    catch (IOException io) 
    {
      throw new CIMException("CIM_ERR_NOT_FOUND",
        ("I/O Error="+io.toString()+
         " while loading "+file.getAbsolutePath()));
    }

  }


  /**
   * Deletes the file and the cache entry. File.delete only returns false, so a missing file is
   * ignored.
   */
  private void removeInstance(String normalizedClassPath, Integer id) 
                      throws CIMException
  {
    File file = new File(directoryPath+File.separator+normalizedClassPath,id.toString());
    file.delete();
    removeInstanceFromCache(normalizedClassPath+":"+id);
  }


  private CIMOMInstanceStoreDisk()
  {
  }


  /**
   * The root is made with mkdirs, which creates missing parents. The namespace directory is made
   * with mkdir, which creates one level only.
   */
  CIMOMInstanceStoreDisk(String nameSpace)
  {
    directoryPath = INSTANCE_REPOSITORY_PATH + nameSpace;
    File file = new File(INSTANCE_REPOSITORY_PATH);
    if (!file.exists()) { file.mkdirs(); } 


    file = new File(directoryPath);
    if (!file.exists()) { file.mkdir(); } 

    // Fills every slot so elementAt and setElementAt work on any index below INSTANCE_STORE_SIZE.
    for (int i=0; i<INSTANCE_STORE_SIZE; i++) { instanceFifo.addElement(null); }

  }

  /**
   * This is read once when the class is initialised. The namespace name is appended to it
   * directly.
   */
  private static String INSTANCE_REPOSITORY_PATH = 
     GlobalConfig.persistenceDir + "instances" + File.separator;
}
