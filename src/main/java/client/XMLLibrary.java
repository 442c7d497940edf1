/*
 * Writes a SYSTEM element of TYPE LIBRARY: connection fields and the generic system part, then the
 * tape drives of the first system entry, each with its realizing physical package, and the
 * physical media found in each package of that system.
 */
package client;

import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMClient;

import zallaNo.ComponentVector;
import zallaNo.PackageVector;
import zallaNo.SysVector;

class XMLLibrary {
   OutputHandler outHld;
   PrintBuf out;
   CIMNameSpace nameSpace;
   CIMClient client;
   String user;
   String pass;

	public XMLLibrary(CIMClient client, 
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


   void xmlLibraryStuff(SysVector sys) throws Exception {

		ComponentVector c = new ComponentVector(ComponentVector.INSTANCE, client, nameSpace, 
						sys.getPath(0), "CIM_SystemDevice", "CIM_TapeDrive");	
		// Within TAPEDRIVE, the first realizing package is written as PHYSICAL before the drive's
		// own properties.
		for (int n = 0 ; n < c.size() ; n++) {
			out.pushTag("TAPEDRIVE");

			// get the physical device
			ComponentVector c1 = new ComponentVector(ComponentVector.INSTANCE, client, nameSpace, c.getPath(n), "CIM_Realizes", "CIM_PhysicalPackage");	
			if (c1.size() > 0) {
				out.pushTag("PHYSICAL");
				XmlUtils.printInstance(out, c1.getInstance(0));
				out.popTag();
			}
			XmlUtils.printInstance(out, c.getInstance(n));
			out.popTag();
		}
		// get the media in each package of the system
		PackageVector p = new PackageVector(sys.getPath(0), 
					ComponentVector.INSTANCE, 
			  		client, nameSpace);
		// Media are gathered package by package and written flat as TAPEMEDIA under SYSTEM, not
		// inside any package element.
		for (int i = 0 ; i < p.size() ; i++) {
			
 			c = new ComponentVector(ComponentVector.INSTANCE, client, nameSpace, p.getPath(i),
				"CIM_PackagedComponent", "CIM_PhysicalMedia");
 			for(int n = 0 ; n < c.size() ; n++ ) {	
 				out.pushTag("TAPEMEDIA");
 				XmlUtils.printInstance(out, c.getInstance(n));
 				out.popTag();
 			}	
 		}		
   }               

   /**
    * Opens SYSTEM, writes the generic and library parts, closes it and only then flushes the
    * buffer.
    */
   void doLibraryStuff(CIMObjectPath cop) throws Exception {

      out.pushTag("SYSTEM", "TYPE=\"LIBRARY\"");
         out.formXml("HOSTURL", nameSpace.getHostURL().toString());
         out.formXml("NS", nameSpace.getNameSpace());
         out.formXml("USER", user);
         out.formXml("PASS", pass);

      SysVector subSys = new SysVector(cop, ComponentVector.INSTANCE,client,nameSpace);
      
      XMLGeneric.process( out, client, nameSpace, subSys);
      XMLLibrary.this.xmlLibraryStuff(subSys);
      
      out.popTag();
      out.flushCache();
   }
   
   
}
