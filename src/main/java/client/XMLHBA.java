/*
 * Writes host-side XML for one system. doHBAStuff loads the system instance, then looks up its FC
 * ports and its Solaris volume-manager volumes. For each set that is not empty it writes a
 * separate SYSTEM element: HBA through xmlHBAStuff and VOLS through xmlSunStuff, each one closed
 * and flushed on its own.
 */
package client;

import java.util.Vector;

import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMClient;

import zallaNo.ComponentVector;

class XMLHBA {
   OutputHandler outHld;
   PrintBuf out;
   CIMNameSpace nameSpace;
   CIMClient client;
   String user;
   String pass;

	public XMLHBA(CIMClient client, 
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
    * Unlike the generic path, no HOSTURL is written, CAPTION comes from InstanceName, and
    * OPERATIONALSTATUS holds the fixed value 2 rather than the system's own status.
    */
   void xmlSunStuff(ComponentVector sys, ComponentVector vols) throws Exception {

	        		out.pushTag("SYSTEM", "TYPE=\"VOLS\"");
      		      	out.formXml("NS", nameSpace.getNameSpace());

			      	out.formXml("USER", user);
			      	out.formXml("PASS", pass);

     			 	out.formXml("NAME", sys.getParameterStr(0, "Name"));
			      	out.formXml("CAPTION", sys.getParameterStr(0, "InstanceName"));
   			      	out.formXml("DESCRIPTION", sys.getParameterStr(0, "Description"));
			      	out.formXml("OWNER", sys.getParameterStr(0, "PrimaryOwnerName"));
			      	out.formXml("OWNERCONTACT", sys.getParameterStr(0, "PrimaryOwnerContact"));
			      	out.pushTag("OPERATIONALSTATUS");
			      	out.formXml("VALUE", "2");
			      	out.popTag();

				for (int m = 0 ; m < vols.size() ; m++) {
					out.pushTag("VOL");
					XmlUtils.printInstance(out, vols.getInstance(m));
					out.popTag();
				}	
        			out.popTag();
   		        	out.flushCache();

   }

   void xmlHBAStuff(ComponentVector sys, ComponentVector ports) throws Exception {

	        out.pushTag("SYSTEM", "TYPE=\"HBA\"");
      		out.formXml("NS", nameSpace.getNameSpace());

	      	out.formXml("USER", user);
	      	out.formXml("PASS", pass);

     		out.formXml("NAME", sys.getParameterStr(0, "Name"));
	      	out.formXml("CAPTION", sys.getParameterStr(0, "InstanceName"));
            	out.formXml("DESCRIPTION", sys.getParameterStr(0, "Description"));
	      	out.formXml("OWNER", sys.getParameterStr(0, "PrimaryOwnerName"));
	      	out.formXml("OWNERCONTACT", sys.getParameterStr(0, "PrimaryOwnerContact"));

		out.pushTag("OPERATIONALSTATUS");
		Vector opStat = sys.getParameterStrVector(0, "OperationalStatus");
		for (int n = 0; n < opStat.size() ; n++) {
			out.formXml("VALUE", opStat.get(n).toString());
		}
		out.popTag();

		// Each port gets one HBA element: the first physical package realizing the port, if found,
		// then the port as PORT, then the product of that package.
		for (int n = 0 ; n < ports.size() ; n++) {
			// get the parent hba for this port
			ComponentVector HBA = new ComponentVector(ComponentVector.OBJPATH, client, nameSpace, ports.getPath(n), "CIM_Realizes", "CIM_PhysicalPackage");	
			if (HBA.size() > 1 ) {
				System.err.println("Error - port shouldn't be on more than one HBA");
			}
	
			// A port with no physical package still gets an empty HBA element, after a message on
			// standard error.
			if (HBA.size() == 0) {
				System.err.println("Error - no physical package");
			}
			out.pushTag("HBA");
			if (HBA.size() > 0) {
				XmlUtils.printInstance(out, HBA.getInstance(0));
			}
			out.pushTag("PORT");
			XmlUtils.printInstance(out, ports.getInstance(n));
			out.popTag();

			// get the product
			ComponentVector prod = new ComponentVector(ComponentVector.INSTANCE, client, nameSpace);
			if (HBA.size() > 0) {
				prod = new ComponentVector(ComponentVector.INSTANCE, client, nameSpace, HBA.getPath(0), "CIM_ProductPhysicalElements", "CIM_Product");	
			}
			if (prod.size() > 1) {
				System.err.println("Error - should only be one product per port");
			}
			if (prod.size() > 0) {
				// TOP is the literal true here, whereas XMLGeneric asks the product through isTop.
				out.pushTag("PRODUCT", "TOP=\"true\"");
				XmlUtils.printInstance(out, prod.getInstance(0));
				out.popTag();
			}
			out.popTag();
		}
        	out.popTag();
   		out.flushCache();
   }
   
   void doHBAStuff(CIMObjectPath cop) throws Exception {

	// populate the system
	ComponentVector sys = new ComponentVector(ComponentVector.INSTANCE, client, nameSpace);
	// A failure fetching the system propagates to the caller, whereas failures in the port and
	// volume lookups below are swallowed and leave those vectors empty, so that output is skipped.
	sys.add(client.getInstance(cop, false));
	
	// get the ports
	ComponentVector ports =  new ComponentVector(ComponentVector.OBJPATH, client, nameSpace);
	try {
		ports = new ComponentVector(ComponentVector.OBJPATH, client, nameSpace, cop, "CIM_SystemDevice", "CIM_FCPort");	
	} catch (Exception e) {}
if (ports.size() > 0) {
	xmlHBAStuff(sys, ports);
}
	ComponentVector vols = new ComponentVector(ComponentVector.OBJPATH, client, nameSpace);
	try {
		vols = new ComponentVector(ComponentVector.OBJPATH, client, nameSpace, cop, "Solaris_SystemDevice", "Solaris_VMStorageVolume");	
	} catch (Exception e) {}
if (vols.size() > 0) {
	xmlSunStuff(sys, vols);
}
		
	
   }
   	
}
