/*
 * Writes a SYSTEM element of TYPE SWITCH: connection fields, the generic system part from
 * XMLGeneric, then the switch ports.
 */
package client;

import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMClient;

import zallaNo.ComponentVector;
import zallaNo.PortVector;
import zallaNo.SysVector;

class XMLSwitch {
	OutputHandler outHld;
	PrintBuf out;
	CIMNameSpace nameSpace;
	CIMClient client;
	String user;
	String pass;

	public XMLSwitch(CIMClient client, 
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
	 * Ports of every entry in sys, subsystems included, are written in sequence as PORT elements
	 * directly under SYSTEM, not inside the SUBSYS elements XMLGeneric writes.
	 */
	void xmlSwitchStuff(SysVector sys) throws Exception {
		PortVector ports;
		for (int n = 0 ; n < sys.size() ; n++) {
			ports = new PortVector(sys.getPath(n), ComponentVector.INSTANCE, client, nameSpace);
			for (int i = 0 ; i < ports.size() ; i++) {
				out.pushTag("PORT");
				XmlUtils.printInstance(out, ports.getInstance(i));	
				out.popTag();		
			}
		}
	}               

	/**
	 * The user and password given to the constructor are written as USER and PASS elements inside
	 * SYSTEM.
	 */
	void doSwitchStuff(CIMObjectPath cop) throws Exception {

		out.pushTag("SYSTEM", "TYPE=\"SWITCH\"");
			out.formXml("HOSTURL", nameSpace.getHostURL().toString());
			out.formXml("NS", nameSpace.getNameSpace());
			out.formXml("USER", user);
			out.formXml("PASS", pass);

		SysVector subSys = new SysVector(cop, ComponentVector.INSTANCE,client,nameSpace);
      
		XMLGeneric.process( out, client, nameSpace, subSys);
		xmlSwitchStuff(subSys);

      	out.popTag();
      	out.flushCache();
   }
}
