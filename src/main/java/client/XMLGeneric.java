/*
 * Writes the fields shared by every system type into the SYSTEM element the caller has opened:
 * name, caption, description, owner and operational status from the first entry of subSys, then,
 * for every entry, its web URLs and its packages with location and products.
 */
package client;

import java.util.Hashtable;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.client.CIMClient;

import zallaNo.ComponentVector;
import zallaNo.LocationVector;
import zallaNo.PackageVector;
import zallaNo.ProductVector;
import zallaNo.SysVector;
import zallaNo.WebAccessVector;

public class XMLGeneric {
	static void process(PrintBuf out, 
						CIMClient client,
						CIMNameSpace nameSpace,
						SysVector subSys) throws Exception {
		
		out.formXml("NAME", subSys.getParameterStr(0, "Name"));
		out.formXml("CAPTION", subSys.getParameterStr(0, "ElementName"));
		out.formXml("DESCRIPTION", subSys.getParameterStr(0, "Description"));
		out.formXml("OWNER", subSys.getParameterStr(0, "PrimaryOwnerName"));
		out.formXml("OWNERCONTACT", subSys.getParameterStr(0, "PrimaryOwnerContact"));


		// opstatus

		out.pushTag("OPERATIONALSTATUS");
		Vector opStat = subSys.getParameterStrVector(0, "OperationalStatus");
		for (int n = 0; n < opStat.size() ; n++) {
			out.formXml("VALUE", opStat.get(n).toString());
		}
		out.popTag();

		Hashtable h = new Hashtable();
		for (int i = 0; i < subSys.size() ; i++ ) {
			
			// Entry 0 is the system itself and writes straight into the caller's element; later
			// entries are wrapped in SUBSYS with their own NAME.
			if (i > 0) {	
			
				out.pushTag("SUBSYS");
				out.formXml("NAME", subSys.getParameterStr(i, "Name"));
			
			}
			WebAccessVector url = new WebAccessVector(subSys.getPath(i),
				ComponentVector.OBJPATH, client,nameSpace);
			for (int j = 0 ; j < url.size() ; j++) {
				out.formXml("URL", url.getURL(j));
			}
			PackageVector packs = new PackageVector(subSys.getPath(i),
						ComponentVector.OBJPATH, 
						client, nameSpace);
			for (int j = 0 ; j < packs.size() ; j++) {
				out.pushTag("PACKAGE");

				// do location
				//
				LocationVector loc = new LocationVector(packs.getPath(j), 
					ComponentVector.INSTANCE, client,nameSpace);
				if (loc.size() > 0) {
					// LOCATION is written only when the package has exactly one location; more
					// than one gives a message on standard error instead.
					if (loc.size() > 1) {
						System.err.println("*********** should be only one location per package, found " + loc.size());
					} else {
						out.formXml("LOCATION", loc.getParameterStr(0, "PhysicalPosition"));			

					}
				}
			


				ProductVector prod = new ProductVector(packs.getPath(j), 
							ComponentVector.INSTANCE, 
							client, nameSpace);
				for (int k = 0 ; k < prod.size() ; k++) {
						
					// h records each product path written during this call, across all subsystems
					// and packages; a product seen again, for example one shared by two packages,
					// is written again with TOP="ignore" instead of its isTop value.
					if (h.containsKey(prod.getPath(k))) {
						out.pushTag("PRODUCT", "TOP =\"ignore\"");
					} else {
						out.pushTag("PRODUCT", "TOP =\"" +
							prod.isTop(k)+"\"");
						h.put(prod.getPath(k), "got to be a better way..");
					}						
					
					XmlUtils.printInstance(out, prod.getInstance(k));	
					out.popTag();
				}
				out.popTag();
			}	
			if (i > 0)	
				out.popTag();
		}
 	}
}
