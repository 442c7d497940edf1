/*
 * Subscribes to CIM indications and appends each one to an event file. enable opens a CIMClient
 * and calls delSubs to delete managed elements keyed by this host and sysCreationName, together
 * with their associations. It then registers the HTTP listener and calls makeSubscription to
 * create a filter and a subscription pointing at the listener's handler. Each delivered indication
 * reaches listener, which loads the event file into an EventList, adds the indication and saves
 * the whole list back. localHostName and sysCreationName are written into the filter keys and used
 * in the cleanup query, so delSubs finds what makeSubscription created. The constructor must run
 * first, since it builds crl and eFile.
 */
package client;

import java.io.File;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMValue;
import org.ralraria.wbem.client.CIMClient;
import org.ralraria.wbem.client.CIMEvent;
import org.ralraria.wbem.client.CIMHTTPListener;
import org.ralraria.wbem.client.CIMListener;

/**************************************************************************
 *                                                                        *
 * Class to listen to indications. Takes all indictions and places them   *
 * into one logfile.                                                      *
 *                                                                        *
 **************************************************************************/

public class MyIndicationHandler 
{
	String localHostName = "host";		// replaced by the local host name in the constructor
	/**
	 * Goes into the filter's SystemCreationClassName key and into delSubs' query, so both must see
	 * the same value.
	 */
	String sysCreationName = "primary";
	
	static final String FCCN = "CIM_IndicationFilter";
	static final String SCCN = "CIM_IndicationSubscription";

	/**
	 * Passed to the HTTP listener together with sysCreationName when it is built.
	 */
	String name = "testIt";	
	CIMHTTPListener crl;					// uses a HTTP listener
	File eFile;								// the event file to save the indications

	/**************************************************************************
 	*                                                                        *
	* this method is the listener to indications                             *
 	*                                                                        *
 	**************************************************************************/
	
	synchronized void listener(CIMInstance ind)
	{
	// The method is synchronized, so concurrent indications read, extend and rewrite the event
	// file one at a time; two unsynchronized calls could load the same file and the later save
	// would drop the other's event.
	EventList el = null;
	try 
		{
		// A file that cannot be opened or parsed gives an empty list, so the event is still saved.
		el = EventList.factory(eFile);
		} catch (Exception c) { System.err.println("Can't open or parse event file"); }
	try 
		{
		// The indication is added to the list loaded from disk, so the file keeps every event
		// received so far and not just the latest one.
		el.addInstance(ind);
		} catch (Exception c) { System.err.println("Can't add event to event list");
		                        c.printStackTrace(); }
	System.out.println("---------- Begin of event data ----------");
	System.out.println("--- Event   : "+ind.toString());	
	System.out.println("---------- Begin of event data ----------");
	try 
		{
		// The file is rewritten with the full list on every indication, so it grows with each
		// event and is never trimmed here.
		el.save(eFile);
		} catch (Exception c) { c.printStackTrace(); }
	}
/**************************************************************************
 *                                                                        *
 * constructor                                                            *
 *                                                                        *
 **************************************************************************/

public MyIndicationHandler(String eventFileName) throws Exception
{
try {
// The host name becomes SystemName in both the cleanup query and the filter keys; if it cannot be
// found the field keeps its default and both still agree.
localHostName = InetAddress.getLocalHost().getHostName(); 
    } catch (UnknownHostException e)
		{
		System.err.println("Error : no local hostname found "+e);	
		}
// The anonymous subclass routes the library's indicationOccured callback into listener, so every
// event goes through the same synchronized path.
crl =  new CIMHTTPListener(name,sysCreationName)
	{
	  public void indicationOccured(CIMEvent e)
	  	{
		listener(e.getIndication());
		}
	};
// Only a File object is made here; the file is first read and written when an indication arrives.
eFile = new File(eventFileName);
}


/**************************************************************************
 *                                                                        *
 * get references without resloving them.                                 *
 * The queried object paths are collected in qht, the reference names     *
 * in rht.                                                                *
 *                                                                        *
 **************************************************************************/

void collectReferences(CIMClient cc, CIMObjectPath op, 
                                			       Hashtable rht,
			       			       Hashtable qht)
throws Exception
{
Enumeration en = null;
CIMObjectPath ref = null;


// The queried path is stored under its string form, so an element reached twice is kept, and later
// deleted, only once.
qht.put(op.toString(),op);
 
try {
    // With null result class and role, every association instance referring to op is returned,
    // whatever its class.
    en = cc.referenceNames(op,null,null);
   } catch (CIMException e) 
        { throw new Exception("collect references--- get associations not successful"+e); }
// A null enumeration leaves rht unchanged while op stays recorded in qht.
if (en == null) return;
while (en.hasMoreElements())
	{
	ref = (CIMObjectPath) en.nextElement();
	// Keying by the path string merges an association found from both of its ends, so delSubs
	// deletes it once.
	rht.put(ref.toString(),ref);
	} // while
} // collect


/**************************************************************************
 *                                                                        *
 * get and delete all subscriptions and handlers                          *
 *                                                                        *
 **************************************************************************/

void delSubs(PrintWriter out,CIMClient cc)
throws Exception
{
Vector qv = new Vector();
Hashtable rht = new Hashtable();
Hashtable qht = new Hashtable();
// Selects every managed element carrying this host's name and sysCreationName, the same keys
// makeSubscription writes into its filter, for example SystemName "alpha" and
// SystemCreationClassName "primary".
String q = "Select * from CIM_ManagedElement where SystemName=\""+localHostName+"\" and SystemCreationClassName=\""+sysCreationName+"\"";
try 
	{
	Enumeration enumeration = cc.execQuery(new CIMObjectPath("CIM_ManagedElement"),q,1); 
	while(enumeration.hasMoreElements())
		{
		qv.add(enumeration.nextElement());
		}
	// build object path from set of key value pairs
	int s = qv.size();
	CIMInstance ci;
	for (int i = 0;i < s; i++)
		{
     		ci = (CIMInstance)qv.elementAt(i);
		// The query yields instances, so an object path is rebuilt from each one's class name and
		// key values before its references are collected.
		CIMObjectPath path =  new CIMObjectPath(ci.getClassName(),ci.getKeyValuePairs());
		collectReferences(cc,path,rht,qht);
		}
	// delete phase
	Enumeration refEnum = rht.elements();
	// Associations are deleted in a pass before the instances they refer to, so no subscription is
	// left referring to a filter that is already gone.
	while (refEnum.hasMoreElements())
		{
		try 
			{
			CIMObjectPath path = (CIMObjectPath)refEnum.nextElement();
			cc.deleteInstance(path);
			}
		catch (CIMException ex)
			{
			// A failed delete is reported to the page and the loop goes on with the remaining
			// paths.
			out.println("<P>Delete assocation failed:"+ex+"</P>");
			}
		}
	Enumeration qEnum = qht.elements();
	while (qEnum.hasMoreElements())
		{
		CIMObjectPath path = (CIMObjectPath)qEnum.nextElement();
		try 
			{
			cc.deleteInstance(path);
			}
		catch (CIMException ex)
			{
			out.println("<P>Delete instance failed:"+ex+"</P>");
			}
		}
	} catch (CIMException e) 
		  {
		  System.err.println("<P> prepare failed: "+e+"</p>"); 
		  // Rethrowing lets enable stop before it registers the listener or creates a new
		  // subscription.
		  throw e;
		  }
}

/**************************************************************************
 *                                                                        *
 * add one filter and a subscription binding it to the listener's handler.*
 *                                                                        * 
 **************************************************************************/        

void makeSubscription(PrintWriter out,CIMClient cc, CIMNameSpace ns, String name,CIMListener crl,String query)
throws Exception
{
CIMObjectPath hop = null;
CIMObjectPath filter = null;

 // The cast requires crl to be a CIMHTTPListener; its handler path becomes the subscription's
 // handler reference.
 hop = ((CIMHTTPListener) crl).getHandlerPath();

	try 
	{
	CIMInstance ci;
	CIMClass cimfilter = cc.getClass(new CIMObjectPath(FCCN),true);
	 ci = cimfilter.newInstance();
	// These four key properties must match delSubs' query so that a later enable or disable
	// removes this filter.
	ci.setProperty("SystemCreationClassName", new CIMValue(sysCreationName));	
	ci.setProperty("SystemName", new CIMValue(localHostName));
	ci.setProperty("CreationClassName", new CIMValue(FCCN));
	ci.setProperty("Name", new CIMValue(name));
	ci.setProperty("SourceNamespace", new CIMValue(ns.getNameSpace()));
	ci.setProperty("query", new CIMValue(query));
		// createInstance returns the new filter's path, which the subscription below refers to and
		// the error path deletes.
		filter = cc.createInstance(
		    new CIMObjectPath(ci.getClassName(),ci.getKeyValuePairs()),
		    ci
		);
	}
	catch (CIMException e)
	{
	// If the filter cannot be created, no subscription is attempted.
	out.println("<pre>--- make subscription failed: "+e+"</pre>");
	// in case of error, don't go on
	throw e;	
	}
	
	       
	  try {
	       CIMClass subscr = cc.getClass(new CIMObjectPath(SCCN),true);
	       CIMInstance ci = subscr.newInstance();
		// The subscription binds the filter just created to the listener's handler path.
		ci.setProperty("filter", new CIMValue(filter));
		ci.setProperty("handler", new CIMValue(hop));
		cc.createInstance(
		    new CIMObjectPath(ci.getClassName(),ci.getKeyValuePairs()),
		    ci
		);
		} catch (CIMException e)
		  {
		  // Removes the filter created above so that a failed subscription leaves no filter
		  // behind; errors from this delete are ignored so that the original exception is the one
		  // reported and rethrown.
		  try {
		      // delete the filter if something wents wrong !
		      cc.deleteInstance(filter);
		      } catch (Exception e2) {}
		  out.println("<pre>--- make subscription failed: "+e+"</pre>");
		  // in case of error, don't go on
		  throw e;
		  }
}

/**************************************************************************
 *                                                                        *
 * MAIN method: enable one indication handler                             *
 *                                                                        *
 **************************************************************************/

public void enable(PrintWriter out,
		String url,
		String namespace,
		String user,
		String pass)
throws Exception
{


CIMNameSpace ns = new CIMNameSpace(url,namespace);
// Each call opens its own client with the given credentials; nothing is cached between enable and
// disable.
CIMClient cc = new CIMClient(ns,user,pass);

out.println("<P>Deleting existing subscriptions and handler defintions.</P>"); out.flush();
// Deleting first removes filters and subscriptions left by an earlier run that used the same keys
// and filter name.
delSubs(out,cc);
out.println("<P>Add listener definition.</P>"); out.flush();
// The listener is added before makeSubscription asks it for its handler path.
cc.addCIMListener(crl);
out.println("<P>Making subscriptions.</P>"); out.flush();
// A single fixed subscription: filter name "test2" with a query selecting all
// Test_ProcessIndication events.
makeSubscription(out,cc,ns,"test2",crl,"select * from Test_ProcessIndication");
out.println("<P>Done.</P>"); out.flush();

} 

/**************************************************************************
 *                                                                        *
 * disable all indication handler and subscriptions                                     *
 *                                                                        *
 **************************************************************************/

public void disable(PrintWriter out,
		String url,
		String namespace,
		String user,
		String pass)
throws Exception		
{

CIMNameSpace ns = new CIMNameSpace(url,namespace);
CIMClient cc = new CIMClient(ns,user,pass);

out.println("<P>Disabling subscriptions ...</P>");

// Only the server-side instances are deleted; the listener added by enable is not removed here.
delSubs(out,cc);

}


}
