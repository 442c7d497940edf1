/*
 * Walks every system reported for the given CIM client and namespace and hands each one to a
 * per-kind handler that writes its XML inventory through the shared output handler. The
 * command-line entry point builds the namespace and client from parsed arguments, probes the
 * connection, runs the walk and then finishes the output. The connection, namespace, credentials
 * and output handler are set once in the constructor and reused by every handler.
 */
package client;

import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMClient;

import zallaNo.CLParse;
import zallaNo.ComponentVector;
import zallaNo.GlobalConfig;
import zallaNo.SysVector;
import zallaNo.Trace;

public class CInvent {
	OutputHandler outHld;
	PrintBuf     out;

	CIMNameSpace nameSpace;
	CIMClient    client;
	XmlStack	 stack;

    String       user;
    String       pass;


	/**
	 * Only stores its arguments; no connection is made until doCInvent runs.
	 */
	public CInvent(CIMClient cc, CIMNameSpace ns, OutputHandler oh,
					String usr, String pw) {
		client     = cc;
		nameSpace  = ns;
		outHld     = oh;
		user	   = usr;
		pass	   = pw;
	}

	/**
	 * Assumes client and nameSpace already point at a reachable CIMOM; any handler exception stops
	 * the walk and propagates to the caller.
	 */
	public void doCInvent() throws Exception {
		// Get Systems
		SysVector				sys	  = null;
		XMLArray				arrayHandler  = null;
		XMLLibrary				libraryHandler = null;
		XMLSwitch				switchHandler = null;
		XMLHBA					hbaHandler	  = null;


		// Collects the systems once up front; each index n is then classified and its object path
		// passed on.
		sys = new SysVector(ComponentVector.INSTANCE, client, nameSpace);
		for (int n = 0; n < sys.size(); n++) {
			// Storage arrays, switches and libraries each get their own handler, and unknown
			// systems are only traced.
			if (sys.is(n, SysVector.STORAGE_ARRAY)) {
				arrayHandler = new XMLArray(client, nameSpace,
												user, pass, outHld);
				arrayHandler.doArrayStuff(sys.getPath(n));
			} else if (sys.is(n, SysVector.UNKNOWN)) {
				// Unknown systems are not written to the output; they appear only in the level-4
				// trace.
				Trace.print(4, "Unknown ..");
			} else if (sys.is(n, SysVector.SWITCH)) {
				switchHandler = new XMLSwitch(client, nameSpace,
												user, pass, outHld);
				switchHandler.doSwitchStuff(sys.getPath(n));
			} else if (sys.is(n, SysVector.LIBRARY)) {
				libraryHandler = new XMLLibrary(client, nameSpace,
												user, pass, outHld);
				libraryHandler.doLibraryStuff(sys.getPath(n));
			} else {
				// Any system that matched none of the checks above, including those of no
				// recognised kind, is treated as an HBA.
				hbaHandler = new XMLHBA(client, nameSpace, user, pass, outHld);
				hbaHandler.doHBAStuff(sys.getPath(n));
			} // else
		}
	} // doCInvent

	/**
	 * Installed into GlobalConfig before argument parsing, so the parser can show it for -?.
	 */
	static String helpText =
    "CInvent printer\n" +
    "Usage:\n" +
	"    java -cp client.jar Interpreter [-d] [-n <ns>] [-u <user>] [-p <pass>]\n" +
	"       [-?] -h <host url> \n" +
    "Where:\n" +
    "   -d : debug mode\n" +
    "   -n : namespace (default root/cimv2)\n" +
    "   -u : username (default guest)\n" +
    "   -p : password (default guest)\n" +
    "   -? : this message\n" +
    "   -h : host name or url. (default localhost)\n" +
	"   -s : scriptFile (default is read from stdin)\n";


    public static void main(String args[]) {
        // Set the help text.
        GlobalConfig.helpText = helpText;

        // Parse command line.
        CLParse myArgs = new CLParse(args);

		CIMClient    myClient = null;
		CIMNameSpace myNs = null;

		try {
			myNs = new CIMNameSpace(myArgs.getHost(), myArgs.getNs());
			myClient = new CIMClient(myNs, myArgs.getUser(), myArgs.getPass());
			// Throws when nothing answers at the host or the namespace is missing, before any XML is written.
			myClient.enumClass(new CIMObjectPath(""), false);

			// Establish the output handler.
			StdOutputHandler out = new StdOutputHandler();

			CInvent invent = new CInvent(myClient, myNs, out, myArgs.getUser(),
                                           myArgs.getPass());
			invent.doCInvent();
			// Reached only after every system was written; an exception skips it and goes to the
			// exit below.
			out.finish();

        } catch (Exception ce) {
            // Any failure, from connecting through writing, ends the process with exit status 1.
            System.err.println("Error accessing CIMOM:" +
                                ce);
			ce.printStackTrace();
            System.exit(1);

		}
    }
}
