/*
 * Parses command-line options and opens a CIMClient from them. parseConnection reads the arguments
 * in one pass: each value-taking option and its value are set to null in the caller's array, while
 * flag options stay in place. It stores the namespace, host, verbose, update and extended-mode
 * settings in fields that the getters report, so those getters reflect the command line only after
 * parseConnection has run. It then picks the protocol and the address and returns the client. It
 * returns null after -?, when no host is given, or when connecting fails.
 */
package org.ralraria.wbemcmd.cimom;

import java.rmi.RMISecurityManager;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.client.CIMClient;
import org.ralraria.wbemcmd.xml.HTTPOutput;

public class CommandClient
{
	boolean isVerbose = false;
	CIMClient cimClient = null;
	String hostAddress = null;
	String nameSpace = "root";
	/**
	 * Protocol code given to CIMClient: 2 (XML over HTTP) unless -r sets 1; the local path passes
	 * 3 directly without changing this field.
	 */
	int proto = 2;
	/**
	 * Builds the http URL when proto stays 2; with RMI, a port given with -p is the registry's.
	 */
	int portNumber = HTTPOutput.DEFAULT_PORT;
	/**
	 * Set only by -p; under RMI the port is added to the host only when this is true, while HTTP
	 * always adds portNumber.
	 */
	boolean portGiven = false;
	boolean forceUpdate = false;
	boolean extendedMode = false;
	
	public boolean getVerbose()
	{
		return isVerbose;
	}

	public String getNameSpace()
	{
		return nameSpace;
	}

	public String getHostName()
	{
		return hostAddress;
	}

	public int getProtocol()
	{
		return proto;
	}

	public boolean getForceUpdate()
	{
		return forceUpdate;
	}

	public boolean getExtendedMode()
	{
		return extendedMode;
	}

	 /** Parse the command line arguments */
	public CIMClient parseConnection
		(
		String[] args,
		Vector allowedArgs
		)
	{
		boolean dolocal = false;
		boolean dormi = false;
		String userName = null;
		String password = null;

		// A value-taking option moves i past its value, so that value is never itself parsed as an
		// option.
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equals("-U") )
			{
				args[i] = null;
				i++;
				// A trailing option with no value prints an error and parsing goes on; the target
				// keeps its earlier value, here null.
				if ( i >= args.length)
				{
					System.err.println("A username is required");
				}
				else
				{
					userName = args[i];
					args[i] = null;
				}
			}
			else
			if (args[i].equals("-P") )
			{
				args[i] = null;
				i++;
				if ( i >= args.length)
				{
					System.err.println("A password is required");
				}
				else
				{
					password = args[i];
					args[i] = null;
				}
			}
			else
			if (args[i].equals("-h") )
			{
				args[i] = null;
				i++;
				if ( i >= args.length)
				{
					System.err.println("A hostname or IP address is required");
				}
				else
				{
					hostAddress = args[i];
					args[i] = null;
				}
			}
			else
			if (args[i].equals("-n") )
			{
				args[i] = null;
				i++;
				if ( i >= args.length)
				{
					System.err.println("A namespace is required");
				}
				else
				{
					nameSpace = args[i];
					args[i] = null;
				}
			}
			else
		    if (args[i].equals("-p") )
			{
				args[i] = null;
				i++;
				if ( i >= args.length)
				{
					System.err.println("A port is required");
				}
				else
				{
					// A non-numeric port makes the Integer constructor throw
					// NumberFormatException, which is not caught in this method.
					portNumber = new Integer(args[i]).intValue();
					portGiven = true;
					args[i] = null;
				}
			}
			else
			{
				// Several ifs rather than else-if; an argument that matches none of them, such as
				// the MOF file name, is left untouched.
				if (args[i].equals("-r") )
					dormi = true;
				if (args[i].equals("-l") )
					dolocal = true;
				if (args[i].equals("-v") )
					isVerbose = true;
				if (args[i].equals("-u") )
					forceUpdate = true;
				if (args[i].equals("-x") )
					extendedMode = true;
				// -? prints usage and returns null at once, so later arguments are not parsed and
				// no connection is made.
				if (args[i].equals("-?"))
				{
						System.out.println("Usage: java "+
						" [-cp <classpath>] org.ralraria.wbemcmd.mof.MOFComp" +
						" -h <host> -n <namespace> [-options] mof-file\n");
						System.out.println("where options include:\n");
						System.out.println("    -l\tcreate a local CIMOM to load the MOF.\n");
						System.out.println("    -r  connect to CIMOM through RMI connection.\n");
						System.out.println("        By default, the MOFComp will use XML connection.\n");
						System.out.println("    -p  port number to connect.\n");
						System.out.println("    -u  force update of the mof file.\n");
						System.out.println("    -x  namespace pragma support.\n");
						System.out.println("    -v  verbose.\n");
						System.out.println("    -U  Username to use for login.\n");
						System.out.println("    -P  Password to use for login.\n");
						System.out.println("    -?  help.\n");
						System.out.println("Examples:\n");
						System.out.println("java org.ralraria.wbemcmd.mof.MOFComp -h myhost -l " +
										   "-n root Example.mof");
						System.out.println("  The above example creates a local CIMOM object " +
										    "to load Example.mof\n");
						System.out.println("java org.ralraria.wbemcmd.mof.MOFComp -h myhost " +
										   "-u -l -n root Example.mof");
						System.out.println("  The above example creates a local CIMOM object " +
										   "to reload Example.mof\n");
						System.out.println("java org.ralraria.wbemcmd.mof.MOFComp -h machine1 " +
										   "-p 1097 -n root A.mof");
						System.out.println("  The above example connects to CIMOM on port 1097 " +
										   "through XML to load A.mof\n");
						System.out.println("java org.ralraria.wbemcmd.mof.MOFComp -h 203.0.113.4 " +
										   "-p 1098 -r -u -n root A.mof");
						System.out.println("  The above example connects to CIMOM on port 1098 " +
										   "through RMI to reload A.mof\n");
					return null;
				}
			}
		}

		// -r overrides -l: local mode is cleared with a warning, an RMISecurityManager is
		// installed with any failure ignored, and proto becomes 1.
		if ( dormi == true )
		{
			if (dolocal == true)
			{
				dolocal = false;
				System.err.println("Local selection with RMI is invalid - " +
									 "An RMI connection has been selected");
			}
			try
			{
				System.setSecurityManager(new RMISecurityManager());
			}
			catch (Exception e)
			{
			}
			// RMI protocol
			proto = 1;
		}

		if (dolocal == true)
		{
			// create a cimom server to which to connect
			try
			{
				// The local server is created with an empty host, and the client reaches it with
				// protocol 3 and no credentials.
				CIMNameSpace clientNameSpace = new CIMNameSpace("", nameSpace);
				CIMServer.createLocalServer(clientNameSpace);
				// local protocol
				cimClient = new CIMClient(clientNameSpace, null, null,
								 3);
			}
			catch(Exception ce)
			{
				System.err.println("Failed to connect to CIMOM:"+ce);
				return null;
			}
		}
		else
		{
			// A remote connection needs -h; without it no connection is attempted.
			if (hostAddress == null)
			{
				System.err.println("A host must be specified");
				return null;
			}

			// XML over HTTP protocol: the client is given the http://host:port address.
			if (proto == 2 && hostAddress.indexOf("://") < 0)
			{
					hostAddress = "http://" + hostAddress + ":" +
									portNumber;
			}

			if (proto == 1 && portGiven)
			{
					hostAddress = hostAddress + ":" + portNumber;
			}

			CIMNameSpace clientNameSpace =
				new CIMNameSpace(hostAddress, nameSpace);

			if (isVerbose == true)
			{
				System.err.println("Connecting to " + hostAddress +
									", Namespace=" + nameSpace);
				System.err.println("Username ="+userName);
				// Only a mask or the word null is printed, never the password itself.
				System.err.println("Password ="+(password == null ? "null" : "********"));
         	}

			try
			{
            	// A CIMException from connecting is reported and turned into a null return.
            	cimClient = new CIMClient(clientNameSpace, userName,
							 password, proto);
			}
			catch(CIMException ce)
			{
				System.err.println("Failed to connect to CIMOM:"+ce);
				return null;
			}
		}
		// Reached only with a client set on the local or remote path, since every failure above
		// returns null first.
		return cimClient;
	}
}
