/*
 * Writes the XML for a storage array reached through a CIM client. doArrayStuff opens a SYSTEM
 * element, loads every CIM_StorageSynchronized instance into syncHash, writes the generic system
 * fields through XMLGeneric, then calls xmlArrayInfo. xmlArrayInfo writes the configuration
 * service, settings, pools and volumes; each top-level pool hands off to xmlPoolsVols, which
 * recurses through the pools allocated from it. Any volume whose path is in syncHash also gets a
 * SYNC element, and every pushTag on the shared PrintBuf must be matched by a popTag.
 */
package client;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbem.client.CIMClient;

import zallaNo.CapabilityVector;
import zallaNo.ComponentVector;
import zallaNo.PoolVector;
import zallaNo.ServiceVector;
import zallaNo.SettingVector;
import zallaNo.SysVector;
import zallaNo.Trace;
import zallaNo.VolumeVector;

public class XMLArray {
   PrintBuf out;
   CIMNameSpace nameSpace;
   CIMClient client;
   String user;
   String pass;
   /**
    * Maps a synced element's path string to its CIM_StorageSynchronized instance; it is assigned
    * only in doArrayStuff, so xmlArrayInfo and xmlPoolsVols must run after it.
    */
   Hashtable syncHash;

	public XMLArray(CIMClient client, 
				CIMNameSpace nameSpace, 
				String user, 
				String pass,
				OutputHandler OutHld) {
   	this.client 	= client;
	this.nameSpace = nameSpace;
	this.out = new PrintBuf(OutHld);
	this.user = user;
	this.pass = pass;
   }

	/**
	 * Indexes the instances by the string form of keyProp's value; a later instance with the same
	 * key replaces an earlier one, and a null enumeration gives an empty table.
	 */
	Hashtable getHash(String keyProp, Enumeration e) {
		Hashtable tmp = new Hashtable();
		String key;
		if (e == null)
			return tmp;
		while (e.hasMoreElements()) {
			CIMInstance ci = (CIMInstance)e.nextElement();
			CIMObjectPath cop = new CIMObjectPath(ci.getClassName(), ci.getKeyValuePairs());
			CIMProperty kp = ci.getProperty(keyProp);
			key = kp.getValue().getValue().toString();
			tmp.put(key, ci);
		}
		return tmp;
	}

	CIMObjectPath getRefFromInstance(CIMInstance ci, String prop) {
		CIMProperty kp = ci.getProperty(prop);
		return (CIMObjectPath)kp.getValue().getValue();	
	}
   
   /**
    * The configuration service and settings are written once, from index 0 of sys, while pools and
    * volumes are gathered for every entry of sys.
    */
   void xmlArrayInfo(SysVector sys) throws Exception {

		// get the configuration service for this array
		//

		ServiceVector sv = new ServiceVector(sys.getPath(0), ComponentVector.OBJPATH, ServiceVector.CONFIG, 
			client, nameSpace);
		if (sv.size() > 0) {
			// With more than one configuration service a message goes to standard error and no
			// CONFIGSERVICE is written; with none, nothing is written.
			if (sv.size() > 1 ) {
				System.err.println("*********** should be only one Configuration service per system, found " + sv.size());
			} else {
				out.pushTag("CONFIGSERVICE");
				out.formXmlnoEsc("CIMCOP", sv.getPath(0).toString());

				// get the capability for this service
				//
				CapabilityVector cv = new CapabilityVector(sv.getPath(0), 
					ComponentVector.INSTANCE, client,nameSpace);	
				if (cv.size() > 0) {
					for (int n = 0 ; n < cv.size() ; n++) {
						out.pushTag("CAPABILITY");
						out.formXmlnoEsc("CIMCOP", cv.getPath(n).toString());
						out.pushTag("INSTANCE");
						XmlUtils.printInstance(out, cv.getInstance(n));
						out.popTag();
						out.popTag();
					}
				}
				out.popTag();			
			}	
		}
		
		// get the settings in this array
		SettingVector sets = new SettingVector(ComponentVector.INSTANCE, client, nameSpace);
		if (sets.size() > 0) {
			for (int n = 0 ; n < sets.size() ; n++) {
				out.pushTag("SET");
				out.formXmlnoEsc("CIMCOP", sets.getPath(n).toString());
				out.pushTag("INSTANCE");
				XmlUtils.printInstance(out, sets.getInstance(n));
				out.popTag();
				out.popTag();
			}
		}

   	for (int n = 0 ; n < sys.size() ; n++ ) {

   		// find pools belonging to this system
		Trace.print(2, "Array Specific Info, looking at :" + sys.getPath(n));
   		PoolVector pool = new PoolVector(sys.getPath(n), PoolVector.SYSPOOL, ComponentVector.INSTANCE, 
				client, nameSpace);
			
		for (int j = 0 ; j< pool.size() ; j++) {
			
      			out.pushTag("POOL");
			out.formXmlnoEsc("CIMCOP", pool.getPath(j).toString());
         		out.pushTag("INSTANCE");
                  	XmlUtils.printInstance(out, pool.getInstance(j));

			// get the capability for this pool
			//
			CapabilityVector cv = new CapabilityVector(pool.getPath(j), 
				ComponentVector.INSTANCE, client,nameSpace);	
			if (cv.size() > 0) {
				for (int k = 0 ; k < cv.size() ; k++) {
					out.pushTag("CAPABILITY");
					out.formXmlnoEsc("CIMCOP", cv.getPath(k).toString());
					out.pushTag("INSTANCE");
					XmlUtils.printInstance(out, cv.getInstance(k));
					out.popTag();
					out.popTag();
				}
			}
			// Closes INSTANCE before recursing, so child pools and volumes nest directly under
			// POOL, after the capabilities.
			out.popTag();
			xmlPoolsVols(0, pool.getInstance(j), pool.getPath(j));			
      			out.popTag();
      		}
         	// Each system gets its own VOLUMES element for volumes linked by SYSVOL, separate from
         	// the VOL elements xmlPoolsVols writes inside POOL.
         	out.pushTag("VOLUMES");
		VolumeVector pV = new VolumeVector(sys.getPath(n), VolumeVector.SYSVOL, 
			ComponentVector.INSTANCE, client, nameSpace);
		for (int j = 0 ; j < pV.size() ; j++) {
	      		out.pushTag("VOL");
			out.formXmlnoEsc("CIMCOP", pV.getPath(j).toXml());
			XmlUtils.printInstance(out, pV.getInstance(j));
			out.formXml("CALCSIZE", pV.volSize(j).toString());

			// The lookup matches only when the volume path's toString equals the string form of
			// the SyncedElement reference stored by getHash.
			if (syncHash.containsKey(pV.getPath(j).toString())) {
				out.pushTag("SYNC");
				XmlUtils.printInstance(out, (CIMInstance)syncHash.get(pV.getPath(j).toString()));
				CIMObjectPath sCop = getRefFromInstance((CIMInstance)syncHash.get(pV.getPath(j).toString()), "SystemElement");
				// Fetches the instance named by the sync record's SystemElement reference and
				// writes it as SOURCE inside SYNC.
				CIMInstance ci = client.getInstance(sCop,false);
				out.pushTag("SOURCE");
				XmlUtils.printInstance(out, ci);
				out.popTag();
				out.popTag();
			}		
	     		out.popTag();
		}	
	     	out.popTag();
   	}
   }

   /**
    * Writes each pool allocated from poolOP as a POOL element, recursing into it, then each volume
    * allocated from poolOP as VOL; recursion stops at a pool with no child pools.
    */
   void xmlPoolsVols(int depth, CIMInstance pool, CIMObjectPath poolOP) throws Exception {
	
	 PoolVector sP;
   
	 Trace.print(1,"___(("+pool);

	// find pools belonging to this pool

	sP = new PoolVector(poolOP, PoolVector.ALLOCFROMPOOL, ComponentVector.INSTANCE, 
			client, nameSpace);
			
	for (int j = 0 ; j< sP.size() ; j++) {
		
		out.pushTag("POOL");
		out.formXmlnoEsc("CIMCOP", sP.getPath(j).toString());
		// Child pools print their properties directly under POOL, without the INSTANCE wrapper
		// used for top-level pools.
		XmlUtils.printInstance(out, sP.getInstance(j));

		// get the capability for this pool
		//
		CapabilityVector cv = new CapabilityVector(sP.getPath(j), 
			ComponentVector.INSTANCE, client,nameSpace);	
		if (cv.size() > 0) {
			for (int n = 0 ; n < cv.size() ; n++) {
				out.pushTag("CAPABILITY");
				out.formXmlnoEsc("CIMCOP", cv.getPath(n).toString());
				out.pushTag("INSTANCE");
				XmlUtils.printInstance(out, cv.getInstance(n));
				out.popTag();
				out.popTag();
			}
		}
		
		xmlPoolsVols(depth+1, sP.getInstance(j), sP.getPath(j));			
		out.popTag();
	}
	// These volumes are not wrapped in VOLUMES; they sit directly inside the enclosing POOL.
	VolumeVector pV = new VolumeVector(poolOP, VolumeVector.ALLOCFROMPOOL, 
				ComponentVector.INSTANCE, client, nameSpace);
		for (int j = 0 ; j < pV.size() ; j++) {
			out.pushTag("VOL");	
			out.formXmlnoEsc("CIMCOP", pV.getPath(j).toXml());
			XmlUtils.printInstance(out, pV.getInstance(j));
			out.formXml("CALCSIZE", pV.volSize(j).toString());

			if (syncHash.containsKey(pV.getPath(j).toString())) {
				out.pushTag("SYNC");
				XmlUtils.printInstance(out, (CIMInstance)syncHash.get(pV.getPath(j).toString()));
				CIMObjectPath sCop = getRefFromInstance((CIMInstance)syncHash.get(pV.getPath(j).toString()),
					"SystemElement");
				CIMInstance sv = client.getInstance(sCop,false);
				out.pushTag("SOURCE");
				XmlUtils.printInstance(out, sv);
				out.popTag();
				out.popTag();
			}
	     		out.popTag();
		}	
   }
   
   /**
    * Produces one complete SYSTEM element of TYPE ARRAY for cop, then flushes the buffered output.
    */
   void doArrayStuff(CIMObjectPath cop) throws Exception {
      out.pushTag("SYSTEM", "TYPE=\"ARRAY\"");
      out.formXml("HOSTURL", nameSpace.getHostURL().toString());
      out.formXml("NS", nameSpace.getNameSpace());
		out.formXml("USER", user);
		out.formXml("PASS", pass);		

		SysVector subSys = new SysVector(cop, ComponentVector.INSTANCE, client, nameSpace);		
		// Starts empty so that a CIMException from enumInstances leaves syncHash empty and the
		// array is still written, only without SYNC elements.
		Enumeration refs = new Vector().elements();
		try {
			refs = client.enumInstances(new CIMObjectPath("CIM_StorageSynchronized"),true,false);				
		} catch ( CIMException ce) {
		}
		syncHash = getHash("SyncedElement", refs);
		XMLGeneric.process( out, client, nameSpace, subSys);
      xmlArrayInfo(subSys);
      
      
      out.popTag();
      out.flushCache();
   }

}
