/*
 * Runs one inventory read in its own thread. run connects to the given URL and namespace, hands
 * the client to CInvent, and writes start and finish lines to the status writer. Any exception is
 * reported and swallowed, so the Finishing line is always printed and the thread ends normally.
 */
package client;

import java.io.PrintWriter;

import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.client.CIMClient;

/**************************************************************************
 *                                                                        *
 *  Small class to handle on single inventory unit within its own thread. *
 *                                                                        *
 **************************************************************************/

class ReaderThread extends Thread
{
String url;
String ns;
String pass;
String user;
CIMClient myClient;
CIMNameSpace myNs;
OutputHandler myOut;
PrintWriter statusOut;

ReaderThread(String url,
  String ns,
  String user,
  String pass,
  OutputHandler myOut, 
  ThreadGroup tg,
  PrintWriter writer)
{
// The thread is named after its URL and namespace, and run prefixes every status line with that
// name.
super(tg,url+" - "+ns);
this.url = url; 
this.ns = ns;
this.user = user;
this.pass = pass;
this.myOut = myOut;
this.statusOut = writer;

}

public void run()
{
statusOut.println("<P>"+this.getName()+": Starting "+"</P>"); statusOut.flush();

CIMClient myClient = null;
CIMNameSpace myNs = null;
try {
	myNs = new CIMNameSpace(url,ns);
	myClient = new CIMClient(myNs,user,pass);
	CInvent invent = new CInvent(myClient,myNs,myOut,user,pass);
	invent.doCInvent();
	} catch (Exception ce) 
		{
		statusOut.println("<pre>CInvent execution error:"+ce+"</pre>");
		ce.printStackTrace();
		}

statusOut.println("<P>"+this.getName()+": Finishing"+"</P>"); statusOut.flush();	
}
}
