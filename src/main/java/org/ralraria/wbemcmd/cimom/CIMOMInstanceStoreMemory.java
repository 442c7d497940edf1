package org.ralraria.wbemcmd.cimom;

import java.util.Enumeration;
import java.util.Hashtable;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbemcmd.utils.SimpleEnum;

/**
 * This is the instance store that manages the storage of CIM Instances.
 * Very simple it doesn't do much right now except maintain a list of
 * instances in a namespace, held in memory.
 * @see CIMOMInstanceStore
 */

class CIMOMInstanceStoreMemory extends UtilNormalize implements CIMOMInstanceStore 
{
  private static int INSTANCE_STORE_SIZE  = 8192;
  private static int CLASS_STORE_SIZE     = 256;
  private static int INSTANCE_PER_CLASS_SIZE = 256;

  /*
   * The store of instances is simply a Hashtable of instances.
   */
  private Hashtable dataStore = new Hashtable(INSTANCE_STORE_SIZE);

  /*
   * The store of instances by class, a Hashtable of Hashtables
   * indexed by the class name (must be normalized), one of these
   * for each class.
   */
  private Hashtable classStore = new Hashtable(CLASS_STORE_SIZE);

  /**
   * An unknown class gives an empty enumeration. Otherwise the per-class table's own elements are
   * enumerated.
   */
  public Enumeration getCIMInstances(String className) throws CIMException
  {
    Hashtable ht = (Hashtable)
      classStore.get(normalizeClassPath(className));
    if (ht==null) { return new SimpleEnum(); }
    return ht.elements();
  }

  /**
   * An unknown path is CIM_ERR_NOT_FOUND, as in the disk store.
   */
  public CIMInstance getCIMInstance(CIMObjectPath cop) throws CIMException
  {
    CIMInstance ci = (CIMInstance)dataStore.get(normalizePath(cop));
    if (ci==null) { throw new CIMException("CIM_ERR_NOT_FOUND", "Could not find "+cop); }
    return ci;
  }

  /**
   * Deleting an unknown path is CIM_ERR_NOT_FOUND. The class is taken from the path here but
   * from the instance when it was stored.
   */
  public void deleteInstance(CIMObjectPath cop) throws CIMException
  {
    String className     = cop.getObjectName();
    String path = normalizePath(cop);

    Hashtable ht = (Hashtable)
      classStore.get(normalizeClassPath(className));
    if (ht!=null) { ht.remove(path); }
    if (dataStore.remove(path)==null) { throw new CIMException("CIM_ERR_NOT_FOUND", "Could not find "+cop); }
  }

  /**
   * dataStore and the per-class table must hold the same path-to-instance entries.
   */
  public void createInstance(CIMObjectPath cop, CIMInstance ci) throws CIMException
  {
    String className     = ci.getClassName();
    String path = normalizePath(cop);

    if (dataStore.containsKey(path)) { 
      throw new CIMException("CIM_ERR_ALREADY_EXISTS", 
        ("There is already an instance "+ (cop.toString())));
    }

    dataStore.put(path, ci);
    String classID = normalizeClassPath(className);
    Hashtable ht = (Hashtable)classStore.get(classID);
    if (ht==null) 
    { 
      ht = new Hashtable(INSTANCE_PER_CLASS_SIZE); 
      classStore.put(classID,ht);
    }
    ht.put(path, ci);
  }

  /**
   * This only replaces: an unknown path is CIM_ERR_NOT_FOUND, as in the disk store.
   */
  public void setInstance(CIMObjectPath cop, CIMInstance ci) throws CIMException
  {
    String className     = ci.getClassName();
    String path = normalizePath(cop);
    if (!dataStore.containsKey(path)) { throw new CIMException("CIM_ERR_NOT_FOUND", "Could not find "+cop); }

    dataStore.put(path, ci);
    String classID = normalizeClassPath(className);
    Hashtable ht = (Hashtable)classStore.get(classID);
    if (ht==null) 
    { 
      ht = new Hashtable(INSTANCE_PER_CLASS_SIZE); 
      classStore.put(classID,ht);
    }
    ht.put(path, ci);
  }

  public boolean instanceExists(CIMObjectPath cop) throws CIMException
  {
    return dataStore.containsKey(normalizePath(cop));
  }


}
