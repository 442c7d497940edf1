package org.ralraria.wbemcfg;

/**
 * Process-wide settings of the object manager and its clients. Every field is public, static
 * and may be changed by the program before the classes that read it are first used: the disk
 * stores read persistenceDir, and HTTPReader reads maxThreadCounter, once when they are loaded.
 */
public class GlobalConfig {

    /**
     * Logs every CIM-XML transaction (HTTPReader, WBEMInput). Off in the clients; the object
     * manager's configuration (DebugXMLPropertyOwner) turns it on by default.
     */
    public static boolean DEBUG_XML = false;

    /** Set by the configuration (DebugXMLPropertyOwner); nothing reads it yet. */
    public static boolean DEBUG_XMLDECODE = false;

    /** Directory of the disk repository; it must end with a file separator. */
    public static String persistenceDir = "repository/";

    /** true keeps classes, qualifiers and instances on disk, false in memory only. */
    public static boolean usePersistence = true;

    /** Number of HTTP worker threads; HTTPReader's counter allows ten times as many. */
    public static int maxThreadCounter = 10;

    /** When true, every CIM-XML request must carry Basic credentials accepted by basicAuthModule. */
    public static boolean requireAuthorization = false;

    /**
     * Class name of the org.ralraria.wbemcmd.xml.Authorizer that checks Basic credentials; it is
     * only loaded when requireAuthorization is true. No implementation exists yet, so none is named.
     */
    public static String basicAuthModule = null;

    /** Class name of the SocketProvider to use; null means plain sockets. */
    public static String SocketProvider = null;

    /**
     * true passes method parameters to providers as bare CIMValues, false as CIMProperty objects
     * carrying the parameter name and value.
     */
    public static boolean callMethodsWithValues = false;

    /** Log file of the browser client; null logs to standard error. */
    public static String clientDebugFile = null;

    /** When true, the MOF compiler accepts references only in association classes. */
    public static boolean strictParse = false;
}
