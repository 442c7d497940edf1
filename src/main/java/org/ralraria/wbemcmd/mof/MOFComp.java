package org.ralraria.wbemcmd.mof;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMClient;
import org.ralraria.wbemcmd.cimom.CommandClient;

/**
 * The MOF compiler: connects as the options say (see CommandClient, or -?), then compiles one
 * MOF file, with the files it includes, into the namespace given by -n. Errors go to stderr with
 * the file and line; the first one stops the compile. The exit status is 0 on success and 1 on
 * any error.
 */
public class MOFComp implements MOFStatus
{
    private boolean verbose = false;
    private int errors = 0;
    private MOFParse parser;

    public static void main(String[] args)
    {
        // The exit status is compile's result.
        System.exit(compile(args));
    }

    /**
     * Does what main does, without exiting: returns 0 when the file compiled without error, 1
     * otherwise. Tests load MOF into the in-process repository with
     * {@code MOFComp.compile(new String[] {"-l", "-u", "-n", "root/cimv2", file})}.
     */
    public static int compile(String[] args)
    {
        // Works on a copy, so the caller's array stays as given.
        args = args.clone();
        boolean help = false;
        // -? anywhere asks for help. It is noted before parsing, so help returns 0 even when no
        // connection results.
        for (int i = 0; i < args.length; i++) {
            if ("-?".equals(args[i])) {
                help = true;
            }
        }
        CommandClient cmd = new CommandClient();
        CIMClient cc;
        try {
            cc = cmd.parseConnection(args, new Vector());
        } catch (NumberFormatException e) {
            System.err.println("Bad port number: " + e.getMessage());
            return 1;
        }
        if (help) {
            return 0;
        }
        if (cc == null) {
            return 1;
        }
        // The mof-file is the argument that is neither an option nor an option's value.
        String fileName = null;
        // The last such argument wins; null entries are skipped.
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null && !args[i].startsWith("-")) {
                fileName = args[i];
            }
        }
        if (fileName == null) {
            System.err.println("A filename must be specified");
            return 1;
        }
        File f = new File(fileName);
        // Included files are looked up beside the main file; a bare name gives "", the working
        // directory.
        String idir = f.getParent() == null ? "" : f.getParent() + File.separator;

        String host = cmd.getHostName();
        // Without a host the namespace has an empty host.
        CIMNameSpace cn = new CIMNameSpace(host == null ? "" : host, cmd.getNameSpace());

        MOFComp comp = new MOFComp();
        comp.verbose = cmd.getVerbose();
        // Checked before parsing, so nothing is compiled into a missing namespace.
        if (!comp.checkNameSpace(cc, cn, cmd.getForceUpdate())) {
            return 1;
        }
        comp.parser = new MOFParse();
        comp.parser.mofParse(cc, cn, idir, f.getName(), comp, cmd.getForceUpdate(), cmd.getExtendedMode());
        if (comp.errors == 0 && comp.verbose) {
            System.err.println("Compiled " + fileName);
        }
        // errorHandler counts every error the parser reports.
        return comp.errors == 0 ? 0 : 1;
    }

    /**
     * The -n namespace must exist; with -u a missing one is created.
     */
    private boolean checkNameSpace(CIMClient cc, CIMNameSpace cn, boolean forceUpdate)
    {
        try {
            Enumeration e;
            try {
                e = cc.enumNameSpace(new CIMObjectPath("", cn.getNameSpace()), true);
            } catch (CIMException ce) {
                // A server that cannot list namespaces says so itself when one is missing.
                if (!"CIM_ERR_INVALID_NAMESPACE".equals(ce.getID())) {
                    // Any other failure is taken as "exists", and compiling goes on.
                    return true;
                }
                // An invalid-namespace answer is treated as "not found", which leads to the -u
                // check.
                e = null;
            }
            while (e != null && e.hasMoreElements()) {
                // Namespace names are compared ignoring case.
                if (((String)e.nextElement()).equalsIgnoreCase(cn.getNameSpace())) {
                    return true;
                }
            }
            if (!forceUpdate) {
                System.err.println("Namespace " + cn.getNameSpace() + " does not exist (-u creates it)");
                return false;
            }
            // A failure to create is caught below and gives 1.
            cc.createNameSpace(cn);
            setMessage("Created namespace " + cn.getNameSpace());
            return true;
        } catch (CIMException ce) {
            System.err.println("Failed to find or create namespace " + cn.getNameSpace() + ": " + ce);
            return false;
        }
    }

    /** Prints the error with the file and line being read, and stops the compile. */
    public int errorHandler(String message)
    {
        errors++;
        // Before any file is opened there is no position to show, so only the message is printed.
        if (parser != null && parser.lex != null && parser.lex.getPathName() != null) {
            System.err.println(parser.lex.getPathName() + ":" + parser.lex.getLineno() + ": " + message);
        } else {
            System.err.println(message);
        }
        return -1;
    }

    public void setMessage(String message)
    {
        // Printed only with verbose output.
        if (verbose) {
            System.err.println(message);
        }
    }

    public void fileOpened(String pathName)
    {
        if (verbose) {
            System.err.println("Compiling " + pathName);
        }
    }
}
