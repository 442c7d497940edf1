package org.ralraria.wbemcmd.cimom;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMMethod;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbem.cim.CIMQualifier;
import org.ralraria.wbem.cim.CIMQualifierType;
import org.ralraria.wbem.cim.CIMValue;
import org.ralraria.wbem.client.CIMOMHandle;
import org.ralraria.wbemcfg.GlobalConfig;
import org.ralraria.wbemcmd.indication.IndicationProcessor;
import org.ralraria.wbemcmd.query.WQLParser;
import org.ralraria.wbemcmd.utils.SimpleEnum;
import org.ralraria.wbemcmd.xml.Authorizer;
import org.ralraria.wbemcmd.xml.HTTPOutput;
import org.ralraria.wbemcmd.xml.HTTPServer;

/**
 * The object manager. The repository (a class store and a qualifier store per namespace, and the
 * InternalProvider that keeps the instances) is static and shared by the whole process; a
 * CIMServer object is a session on it, with a default namespace, a user and a protocol.
 * <p>
 * The stores live on disk under GlobalConfig.persistenceDir when GlobalConfig.usePersistence is
 * set, in memory otherwise. Namespace root always exists; the others are created and, on disk,
 * found again at the next start. Paths without a namespace are taken in the session's namespace.
 * </p>
 */
public class CIMServer implements CIMOMHandle {

    /** The namespace every repository has. */
    static final String ROOT = "root";

    /** Namespace name to its NameSpaceStores; only namespaces whose stores are complete. */
    private static Hashtable nameSpaces = new Hashtable();

    /** Namespaces whose stores are being built (addNameSpace is re-entered by the disk store). */
    private static Hashtable nameSpacesInProgress = new Hashtable();

    /** Set once the repository is complete; initializing while it is being built. */
    private static volatile boolean initialized = false;
    /**
     * initializing is only touched under the class lock. initialized is volatile so that resolve,
     * createNameSpace and deleteNameSpace can read it without the lock.
     */
    private static boolean initializing = false;

    /**
     * Namespace of the request this thread is serving. InternalProvider's handle has no namespace
     * of its own and resolves the references it follows in it.
     */
    private static ThreadLocal requestNameSpace = new ThreadLocal();

    /** The class and qualifier stores of one namespace. */
    private static class NameSpaceStores {
        CIMOMClassStore classes;
        CIMOMQualifierStore qualifiers;
    }

    /** Default namespace of this session; null means that of the request in progress. */
    private String nameSpace;
    private String userName;
    private int protocol;

    /**
     * A session on namespace root.
     */
    public CIMServer() throws CIMException {
        this(null, null, null, 3);
    }

    /**
     * A session with a default name space.
     */
    public CIMServer(CIMNameSpace ns) throws CIMException {
        this(ns, null, null, 3);
    }

    /**
     * A session with an authenticated user.
     */
    public CIMServer(CIMNameSpace ns, String user, String passwd) throws CIMException {
        this(ns, user, passwd, 3);
    }

    /**
     * A session with an authenticated user, reached through a protocol (1 RMI, 2 XML, 3 local).
     */
    public CIMServer(CIMNameSpace ns, String user, String passwd, int protocol) throws CIMException {
        initRepository();
        // The namespace is not checked here. An unknown one fails at the first request with
        // CIM_ERR_INVALID_NAMESPACE, and an empty one means root.
        this.nameSpace = (ns == null) ? ROOT : cleanNameSpace(ns.getNameSpace());
        this.protocol = protocol;
        authenticate(user, passwd);
    }

    /**
     * A session that neither starts the repository nor authenticates (CIMOMHandleLocal).
     */
    CIMServer(String nameSpace) {
        // Null is kept, so resolve takes the namespace of the request the thread is serving.
        this.nameSpace = (nameSpace == null) ? null : cleanNameSpace(nameSpace);
    }

    // ---------------------------------------------------------------- the shared repository

    /**
     * Creates the shared repository once, with namespace root and, on disk, every namespace
     * found there, and adds ns if it is not there yet.
     */
    public static void createLocalServer(CIMNameSpace ns) throws CIMException {
        initRepository();
        // A null or empty ns only makes sure the repository exists.
        if (ns != null && cleanNameSpace(ns.getNameSpace()).length() > 0) {
            addNameSpace(ns);
        }
    }

    private static synchronized void initRepository() throws CIMException {
        // Java monitors are reentrant, so the addNameSpace calls below re-enter this method on the
        // same thread. The initializing flag makes that nested call return at once instead of
        // starting the build again. Other threads wait on the class lock until the build ends.
        if (initialized || initializing) {
            return;
        }
        initializing = true;
        try {
            // The provider must exist before the first disk class store, which adds namespaces.
            new InternalProvider(new CIMOMHandleLocal());
            addNameSpace(new CIMNameSpace("", ROOT));
            if (GlobalConfig.usePersistence) {
                String[] dirs = new File(GlobalConfig.persistenceDir + "classes").list();
                for (int i = 0; dirs != null && i < dirs.length; i++) {
                    if (new File(GlobalConfig.persistenceDir + "classes", dirs[i]).isDirectory()) {
                        addNameSpace(new CIMNameSpace("", dirs[i]));
                    }
                }
            }
            // This is set only after every namespace is added. If a step throws, initialized stays
            // false and the next use builds again; addNameSpace then skips the namespaces already
            // in nameSpaces.
            initialized = true;
        } finally {
            // This is cleared on failure too; otherwise every later call would return without a
            // repository.
            initializing = false;
        }
    }

    /**
     * Forgets the repository held in memory; the next use builds it again, from disk if it is
     * kept there, as a restart would.
     */
    static synchronized void dropRepository() {
        nameSpaces.clear();
        nameSpacesInProgress.clear();
        InternalProvider.internalProvider = null;
        initialized = false;
    }

    /**
     * Adds the stores of a namespace, and of its parents, unless they exist. Idempotent; the
     * disk class store calls it for the sub-namespaces it finds while it is being built.
     */
    public static synchronized void addNameSpace(CIMNameSpace ns) throws CIMException {
        // If the repository does not exist yet, this builds it first. During the build,
        // initializing makes that call return.
        if (!initialized) {
            initRepository();
        }
        String name = cleanNameSpace(ns.getNameSpace());
        // For example, "/" or "  " cleans to "".
        if (name.length() == 0) {
            throw new CIMException("CIM_ERR_INVALID_NAMESPACE", "empty namespace name");
        }
        // This stops the re-entry from the disk class store. A name already being built returns at
        // once, and it stays out of nameSpaces until its own call finishes.
        if (findNameSpace(name) != null || nameSpacesInProgress.containsKey(name)) {
            return;
        }
        nameSpacesInProgress.put(name, name);
        try {
            // Parents come first: "a/b/c" adds "a/b", which adds "a". A cleaned name never starts
            // with '/', so slash > 0 only skips names that have no parent.
            int slash = name.lastIndexOf('/');
            if (slash > 0) {
                addNameSpace(new CIMNameSpace("", name.substring(0, slash)));
            }
            NameSpaceStores stores = new NameSpaceStores();
            if (GlobalConfig.usePersistence) {
                stores.classes = new CIMOMClassStoreDisk(name);
                stores.qualifiers = new CIMOMQualifierStoreDisk(name);
            } else {
                stores.classes = new CIMOMClassStoreMemory();
                stores.qualifiers = new CIMOMQualifierStoreMemory();
            }
            InternalProvider.internalProvider.addNameSpace(new CIMNameSpace("", name));
            new IndicationProcessor(name);
            // This is put last, so findNameSpace and resolve see a namespace only once its stores,
            // its provider entry and its IndicationProcessor exist. If a step above throws, the
            // name is not put, but parents added before it stay.
            nameSpaces.put(name, stores);
        } finally {
            // This runs on failure too, so a later call can try the namespace again.
            nameSpacesInProgress.remove(name);
        }
    }

    /** Namespace names have no leading or trailing '/'. */
    private static String cleanNameSpace(String ns) {
        if (ns == null) {
            return "";
        }
        // Example: " \\root\\cimv2/ " becomes "root/cimv2"; null, "" and "/" all become "".
        String s = ns.trim().replace('\\', '/');
        while (s.startsWith("/")) {
            s = s.substring(1);
        }
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /** The name under which an existing namespace is kept (names ignore case). */
    private static String existingNameSpace(String name) throws CIMException {
        String n = findNameSpace(name);
        if (n == null) {
            throw new CIMException("CIM_ERR_INVALID_NAMESPACE", "No namespace " + name);
        }
        return n;
    }

    /** The name under which a namespace is kept, or null if there is none. */
    private static String findNameSpace(String name) {
        // An exact match is tried first, then a case-insensitive scan. Names enter only through
        // addNameSpace, which checks this lookup first, so no two keys differ only in case and the
        // scan has at most one match.
        if (nameSpaces.containsKey(name)) {
            return name;
        }
        Enumeration e = nameSpaces.keys();
        while (e.hasMoreElements()) {
            String n = (String)e.nextElement();
            if (n.equalsIgnoreCase(name)) {
                return n;
            }
        }
        return null;
    }

    /**
     * The stores of a resolved namespace; null if the namespace was deleted after resolve.
     */
    private static NameSpaceStores stores(CIMObjectPath resolved) {
        return (NameSpaceStores)nameSpaces.get(resolved.getNameSpace());
    }

    private static InternalProvider provider() {
        return InternalProvider.internalProvider;
    }

    /**
     * A copy of the path in the namespace it names, or in this session's. A session (not
     * InternalProvider's handle) makes it the namespace of the request in progress.
     */
    private CIMObjectPath resolve(CIMObjectPath path) throws CIMException {
        if (!initialized) {
            initRepository();
        }
        // Precedence is the path's namespace, then the session's. A null session namespace falls
        // through to this thread's request namespace, and whatever is still empty becomes root.
        String ns = (path == null) ? "" : cleanNameSpace(path.getNameSpace());
        if (ns.length() == 0) {
            ns = nameSpace;
            if (ns == null) {
                ns = (String)requestNameSpace.get();
            }
            if (ns == null || ns.length() == 0) {
                ns = ROOT;
            }
        }
        // This gives the stored spelling, e.g. "ROOT" becomes "root", and throws
        // CIM_ERR_INVALID_NAMESPACE for an unknown name, so stores(p) finds an entry for the
        // resolved path.
        ns = existingNameSpace(ns);
        // setNameSpace below acts on this new path object, not on the caller's. With no path, the
        // new one has no object name.
        CIMObjectPath p = (path == null) ? new CIMObjectPath((String)null, ns)
            : new CIMObjectPath(path.getObjectName(), path.getKeys());
        p.setNameSpace(ns);
        // Only sessions with a namespace of their own record it. A session built with a null
        // namespace reads it in resolve, so it follows references in the namespace of the request
        // in progress. The value stays on the thread until another request sets it.
        if (nameSpace != null) {
            requestNameSpace.set(ns);
        }
        return p;
    }

    private static CIMObjectPath classPath(String className, String ns) {
        return new CIMObjectPath(className, ns);
    }

    private static String className(CIMObjectPath p) throws CIMException {
        String name = p.getObjectName();
        if (name == null || name.length() == 0) {
            throw new CIMException("CIM_ERR_INVALID_PARAMETER", "no class name");
        }
        return name;
    }

    private static String emptyToNull(String s) {
        return (s == null || s.length() == 0) ? null : s;
    }

    private static SimpleEnum toEnum(Vector v) {
        SimpleEnum se = new SimpleEnum();
        // A null vector gives an empty enumeration.
        for (int i = 0; v != null && i < v.size(); i++) {
            se.addElement(v.elementAt(i));
        }
        return se;
    }

    // ---------------------------------------------------------------- session

    /**
     * Checks the credentials when GlobalConfig.requireAuthorization is set, with the Authorizer
     * that GlobalConfig.basicAuthModule names; otherwise every user, null included, is accepted.
     */
    public void authenticate(String user, String password) throws CIMException {
        if (GlobalConfig.requireAuthorization) {
            // When authorization is required, an empty user name or a null password is refused. An
            // empty password passes here and is left to the Authorizer. With no basicAuthModule,
            // any such user is accepted.
            if (user == null || user.length() == 0 || password == null) {
                throw new CIMException("CIM_ERR_ACCESS_DENIED", "authorization required");
            }
            if (GlobalConfig.basicAuthModule != null) {
                boolean ok;
                try {
                    // A new Authorizer is loaded and initialised on every call. Any failure to
                    // load, create, init or run it gives CIM_ERR_FAILED, not access denied.
                    Authorizer a = (Authorizer)Class.forName(GlobalConfig.basicAuthModule)
                        .getConstructor().newInstance();
                    a.init();
                    ok = a.authenticate(user, password);
                } catch (Exception e) {
                    throw new CIMException("CIM_ERR_FAILED", e);
                }
                if (!ok) {
                    throw new CIMException("CIM_ERR_ACCESS_DENIED", "authorization failed for " + user);
                }
            }
        }
        // This is reached only when every check passed or none was required.
        userName = user;
    }

    // ---------------------------------------------------------------- namespaces

    public void createNameSpace(CIMNameSpace ns) throws CIMException {
        if (!initialized) {
            initRepository();
        }
        String name = cleanNameSpace(ns.getNameSpace());
        // The check ignores case: "ROOT" exists when "root" does. Unlike addNameSpace, an existing
        // namespace is an error here.
        if (findNameSpace(name) != null) {
            throw new CIMException("CIM_ERR_ALREADY_EXISTS", "Namespace " + name);
        }
        addNameSpace(new CIMNameSpace("", name));
    }

    /**
     * Deletes a namespace and the namespaces below it, with their files. Root stays.
     */
    public void deleteNameSpace(CIMNameSpace ns) throws CIMException {
        if (!initialized) {
            initRepository();
        }
        String name;
        // An unknown namespace is reported as CIM_ERR_NOT_FOUND rather than
        // CIM_ERR_INVALID_NAMESPACE.
        try {
            name = existingNameSpace(cleanNameSpace(ns.getNameSpace()));
        } catch (CIMException e) {
            throw new CIMException("CIM_ERR_NOT_FOUND", "Namespace " + ns.getNameSpace());
        }
        if (name.equalsIgnoreCase(ROOT)) {
            throw new CIMException("CIM_ERR_NOT_SUPPORTED", "Namespace root cannot be deleted");
        }
        // This is the same lock as addNameSpace, so no namespace is added while the table is
        // swept.
        synchronized (CIMServer.class) {
            Enumeration e = nameSpaces.keys();
            while (e.hasMoreElements()) {
                String n = (String)e.nextElement();
                // The "/" keeps siblings that share a prefix: deleting "root/a" removes "root/a"
                // and "root/a/b" but not "root/ab".
                if (n.equals(name) || n.startsWith(name + "/")) {
                    nameSpaces.remove(n);
                }
            }
        }
        // The directories are named after the namespace, so deleting "root/a" also removes the
        // subtrees of its sub-namespaces.
        if (GlobalConfig.usePersistence) {
            deleteTree(new File(GlobalConfig.persistenceDir + "classes", name));
            deleteTree(new File(GlobalConfig.persistenceDir + "qualifiers", name));
            deleteTree(new File(GlobalConfig.persistenceDir + "instances", name));
        }
    }

    /**
     * Deletes f and everything below it. Children go first because File.delete does not remove a
     * non-empty directory. listFiles returns null for a plain file or a missing path, which ends
     * the recursion.
     */
    private static void deleteTree(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            deleteTree(files[i]);
        }
        f.delete();
    }

    /**
     * Returns (String) the namespace of the path and the namespaces below it: all of them when
     * deep, the direct ones otherwise.
     */
    public Enumeration enumNameSpace(CIMObjectPath path, boolean deep) throws CIMException {
        String base = resolve(path).getNameSpace();
        Vector v = new Vector();
        Enumeration e = nameSpaces.keys();
        while (e.hasMoreElements()) {
            String n = (String)e.nextElement();
            // Example with base "root": "root" and "root/a" are always kept; "root/a/b" is kept
            // only when deep, since it has a '/' after "root/".
            if (n.equals(base) || (n.startsWith(base + "/")
                                   && (deep || n.indexOf('/', base.length() + 1) < 0))) {
                v.addElement(n);
            }
        }
        java.util.Collections.sort(v);
        return toEnum(v);
    }

    // ---------------------------------------------------------------- classes

    /**
     * Returns the class the path names (an instance path counts as its class).
     */
    public CIMClass getClass(CIMObjectPath path, boolean localOnly) throws CIMException {
        CIMObjectPath p = resolve(path);
        return stores(p).classes.getCIMClass(className(p));
    }

    /**
     * Stores a new class, named by cc, whose superclass exists; it gets the properties it
     * inherits.
     */
    public void createClass(CIMObjectPath path, CIMClass cc) throws CIMException {
        CIMObjectPath p = resolve(path);
        inherit(stores(p).classes, cc);
        stores(p).classes.createClass(cc);
    }

    /**
     * Replaces the class named by cc; it gets the properties it inherits.
     */
    public void setClass(CIMObjectPath path, CIMClass cc) throws CIMException {
        CIMObjectPath p = resolve(path);
        inherit(stores(p).classes, cc);
        stores(p).classes.setClass(cc);
    }

    /**
     * Adds to cc the properties and methods of its superclass (which already holds those it
     * inherits) that cc does not declare, and to properties it declares again the qualifiers
     * (Key...) they lack.
     */
    private static void inherit(CIMOMClassStore store, CIMClass cc) throws CIMException {
        if (cc.getSuperClass() == null) {
            return;
        }
        CIMClass parent;
        // A missing superclass is reported as CIM_ERR_INVALID_SUPERCLASS, whatever error the store
        // gave.
        try {
            parent = store.getCIMClass(cc.getSuperClass());
        } catch (CIMException e) {
            throw new CIMException("CIM_ERR_INVALID_SUPERCLASS", cc.getSuperClass());
        }
        // The parent was stored through inherit as well, so its properties already include those
        // of its own ancestors; one level is enough.
        Vector inherited = parent.getAllProperties();
        for (int i = 0; i < inherited.size(); i++) {
            CIMProperty pp = (CIMProperty)inherited.elementAt(i);
            CIMProperty own = cc.getProperty(pp.getName());
            if (own == null) {
                cc.addProperty(pp);
                continue;
            }
            // A redeclared property keeps its own qualifiers and gains only those whose names it
            // lacks, compared without case, so a redeclared key property stays a key.
            Vector quals = pp.getQualifiers();
            for (int j = 0; j < quals.size(); j++) {
                CIMQualifier q = (CIMQualifier)quals.elementAt(j);
                if (!hasQualifier(own, q.getName())) {
                    own.addQualifier(q);
                }
            }
        }
        // Methods that cc declares win; the parent's methods are added only under names cc lacks.
        Vector methods = parent.getMethods();
        for (int i = 0; i < methods.size(); i++) {
            CIMMethod m = (CIMMethod)methods.elementAt(i);
            if (cc.getMethod(m.getName()) == null) {
                cc.addMethod(m);
            }
        }
    }

    private static boolean hasQualifier(CIMProperty cp, String name) {
        Vector quals = cp.getQualifiers();
        for (int i = 0; i < quals.size(); i++) {
            if (((CIMQualifier)quals.elementAt(i)).getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public void deleteClass(CIMObjectPath path) throws CIMException {
        CIMObjectPath p = resolve(path);
        stores(p).classes.deleteClass(className(p));
    }

    /**
     * Returns the class paths (CIMObjectPath) of the subclasses of the class the path names: all
     * of them when deep, the direct ones otherwise; not the class itself. No class name means
     * every class of the namespace when deep, the classes without a superclass otherwise.
     */
    public Enumeration enumClass(CIMObjectPath path, boolean deep) throws CIMException {
        CIMObjectPath p = resolve(path);
        Vector classes = subClasses(p, deep);
        SimpleEnum se = new SimpleEnum();
        for (int i = 0; i < classes.size(); i++) {
            se.addElement(classPath(((CIMClass)classes.elementAt(i)).getName(), p.getNameSpace()));
        }
        return se;
    }

    /**
     * As enumClass(path, deep), but returns the CIMClasses.
     */
    public Enumeration enumClass(CIMObjectPath path, boolean deep, boolean localOnly)
        throws CIMException {
        return toEnum(subClasses(resolve(path), deep));
    }

    /**
     * Breadth-first search: first the direct subclasses of top, then, when deep, their subclasses,
     * level by level. top itself is never in the result. Superclass names and queued names both
     * pass through UtilNormalize.normalizeClassPath, so they match as that method normalizes them.
     */
    private Vector subClasses(CIMObjectPath p, boolean deep) throws CIMException {
        CIMOMClassStore store = stores(p).classes;
        Vector all = new Vector();
        Enumeration e = store.getAllClasses();
        while (e.hasMoreElements()) {
            all.addElement(e.nextElement());
        }
        String top = emptyToNull(p.getObjectName());
        if (top == null && deep) {
            return all;
        }
        if (top != null) {
            // This takes the stored spelling of the class and throws if the class does not exist
            // in the namespace.
            top = store.getCIMClass(top).getName();
        }
        Vector result = new Vector();
        Vector parents = new Vector();
        // With no class name, the search starts from "", so the result holds the classes whose
        // normalized superclass name is "".
        parents.addElement(top == null ? "" : UtilNormalize.normalizeClassPath(top));
        while (!parents.isEmpty()) {
            String parent = (String)parents.remove(0);
            for (int i = 0; i < all.size(); i++) {
                CIMClass cc = (CIMClass)all.elementAt(i);
                if (UtilNormalize.normalizeClassPath(cc.getSuperClass()).equals(parent)) {
                    result.addElement(cc);
                    if (deep) {
                        parents.addElement(UtilNormalize.normalizeClassPath(cc.getName()));
                    }
                }
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- qualifier types

    public CIMQualifierType getQualifierType(CIMObjectPath path) throws CIMException {
        CIMObjectPath p = resolve(path);
        return stores(p).qualifiers.getQualifier(p);
    }

    public void createQualifierType(CIMObjectPath path, CIMQualifierType qt) throws CIMException {
        CIMObjectPath p = resolve(path);
        stores(p).qualifiers.createQualifier(qt);
    }

    public void setQualifierType(CIMObjectPath path, CIMQualifierType qt) throws CIMException {
        CIMObjectPath p = resolve(path);
        stores(p).qualifiers.setQualifier(qt);
    }

    public void deleteQualifierType(CIMObjectPath path) throws CIMException {
        CIMObjectPath p = resolve(path);
        stores(p).qualifiers.deleteQualifier(p);
    }

    /**
     * Returns every CIMQualifierType of the path's namespace.
     */
    public Enumeration enumQualifierTypes(CIMObjectPath path) throws CIMException {
        CIMObjectPath p = resolve(path);
        SimpleEnum se = new SimpleEnum();
        Enumeration e = stores(p).qualifiers.getQualifiers();
        while (e.hasMoreElements()) {
            se.addElement(e.nextElement());
        }
        return se;
    }

    // ---------------------------------------------------------------- instances

    /**
     * Returns the paths (CIMObjectPath) of the instances of the class and of its subclasses.
     */
    public Enumeration enumInstances(CIMObjectPath path, boolean deep) throws CIMException {
        CIMObjectPath p = resolve(path);
        CIMClass cc = getClass(p, false);
        return toEnum(provider().enumInstances(p, deep, cc));
    }

    /**
     * Returns the CIMInstances of the class and of its subclasses; when not deep, with only the
     * properties of the class.
     */
    public Enumeration enumInstances(CIMObjectPath path, boolean deep, boolean localOnly)
        throws CIMException {
        CIMObjectPath p = resolve(path);
        CIMClass cc = getClass(p, false);
        return toEnum(provider().enumInstances(p, deep, cc, localOnly));
    }

    public CIMInstance getInstance(CIMObjectPath path, boolean localOnly) throws CIMException {
        CIMObjectPath p = resolve(path);
        CIMClass cc = getClass(p, false);
        CIMInstance ci = provider().getInstance(p, cc, localOnly);
        // A null from the provider means no such instance and becomes CIM_ERR_NOT_FOUND.
        if (ci == null) {
            throw new CIMException("CIM_ERR_NOT_FOUND", "No instance " + p);
        }
        return ci;
    }

    /**
     * Stores a new instance of an existing class and returns its path (with its keys and
     * namespace), made from the instance's class and keys.
     */
    public CIMObjectPath createInstance(CIMObjectPath path, CIMInstance ci) throws CIMException {
        CIMObjectPath r = resolve(path);
        // Throws CIM_ERR_INVALID_PARAMETER for a null instance before any path is built.
        castProperties(ci);
        CIMObjectPath p = instancePath(r, ci);
        // Checks that the class taken from ci, or else from the path, exists in the namespace
        // before anything is stored.
        getClass(p, false);
        return provider().createInstance(p, ci);
    }

    /**
     * Replaces the instance the path names (or, if it has no keys, the one ci names).
     */
    public void setInstance(CIMObjectPath path, CIMInstance ci) throws CIMException {
        CIMObjectPath p = resolve(path);
        castProperties(ci);
        // The path is built from ci only when the given path has no keys; a keyed path takes
        // priority over ci's own keys.
        if (p.getKeys() == null || p.getKeys().isEmpty()) {
            p = instancePath(p, ci);
        }
        getClass(p, false);
        provider().setInstance(p, ci);
    }

    /**
     * Casts each property value to the property's type, so that values given as text (MOF)
     * are stored as the typed values the other protocols deliver.
     */
    private static void castProperties(CIMInstance ci) throws CIMException {
        if (ci == null) {
            throw new CIMException("CIM_ERR_INVALID_PARAMETER", "no instance");
        }
        Vector props = ci.getProperties();
        for (int i = 0; i < props.size(); i++) {
            CIMProperty cp = (CIMProperty)props.elementAt(i);
            // Properties with no value or no type are left as they are.
            if (cp.getValue() != null && cp.getType() != null) {
                cp.setValue(CIMOMCast.castDataType(cp.getValue(), cp.getType()));
            }
        }
    }

    public void deleteInstance(CIMObjectPath path) throws CIMException {
        provider().deleteInstance(resolve(path));
    }

    /** The path of ci in p's namespace: its class, and its keys or else those of p. */
    private static CIMObjectPath instancePath(CIMObjectPath p, CIMInstance ci) {
        // ci's keys win and the path's keys are used only when ci has none; the same holds for the
        // class name.
        Vector keys = ci.getKeyValuePairs();
        if (keys == null || keys.isEmpty()) {
            keys = p.getKeys();
        }
        String cls = emptyToNull(ci.getClassName());
        CIMObjectPath ip = new CIMObjectPath(cls == null ? p.getObjectName() : cls, keys);
        ip.setNameSpace(p.getNameSpace());
        return ip;
    }

    public CIMValue getProperty(CIMObjectPath path, String propertyName) throws CIMException {
        CIMProperty cp = getInstance(path, false).getProperty(propertyName);
        if (cp == null) {
            throw new CIMException("CIM_ERR_NO_SUCH_PROPERTY", propertyName);
        }
        return cp.getValue();
    }

    /**
     * Sets one property of an instance, cast to the property's type.
     */
    public void setProperty(CIMObjectPath path, String propertyName, CIMValue cv)
        throws CIMException {
        CIMObjectPath p = resolve(path);
        CIMInstance ci = getInstance(p, false).filterProperties(null, true, true);
        CIMProperty cp = ci.getProperty(propertyName);
        if (cp == null) {
            throw new CIMException("CIM_ERR_NO_SUCH_PROPERTY", propertyName);
        }
        cp.setValue(CIMOMCast.castDataType(cv, cp.getType()));
        provider().setInstance(p, ci);
    }

    /**
     * Returns the CIMInstances of the class in the query's FROM clause (and of its subclasses)
     * that its WHERE clause selects, trimmed to its select list. The path gives the namespace.
     */
    public Enumeration execQuery(CIMObjectPath path, String query, int ql) throws CIMException {
        CIMObjectPath p = resolve(path);
        // The parser only supplies the FROM class and is disposed at once; the provider gets the
        // query text itself.
        WQLParser wp = WQLParser.make(query);
        String cls = wp.getClassName();
        wp.dispose();
        // A query without a FROM class falls back to the path's class name, and throws
        // CIM_ERR_INVALID_PARAMETER if that is empty too.
        CIMObjectPath cp = classPath(cls == null ? className(p) : cls, p.getNameSpace());
        CIMClass cc = getClass(cp, false);
        return toEnum(provider().execQuery(cp, query, ql, cc));
    }

    // ---------------------------------------------------------------- associations

    /**
     * Returns the paths (CIMObjectPath) of the instances associated with the path's instance.
     */
    public Enumeration associatorNames(CIMObjectPath path, String assocClass, String resultClass,
                                       String role, String resultRole) throws CIMException {
        CIMObjectPath p = resolve(path);
        return toEnum(provider().associatorNames(assocPath(assocClass, p), p,
            emptyToNull(resultClass), emptyToNull(role), emptyToNull(resultRole)));
    }

    /**
     * Returns the CIMInstances associated with the path's instance.
     */
    public Enumeration associators(CIMObjectPath path, String assocClass, String resultClass,
                                   String role, String resultRole, boolean includeQualifiers,
                                   boolean includeClassOrigin, String[] propertyList)
        throws CIMException {
        CIMObjectPath p = resolve(path);
        return toEnum(provider().associators(assocPath(assocClass, p), p,
            emptyToNull(resultClass), emptyToNull(role), emptyToNull(resultRole),
            includeQualifiers, includeClassOrigin, propertyList));
    }

    /**
     * Returns the paths (CIMObjectPath) of the associations (of class resultClass, if given)
     * that refer to the path's instance.
     */
    public Enumeration referenceNames(CIMObjectPath path, String resultClass, String role)
        throws CIMException {
        CIMObjectPath p = resolve(path);
        return toEnum(provider().referenceNames(assocPath(resultClass, p), p, emptyToNull(role)));
    }

    /**
     * Returns the associations (CIMInstance, of class resultClass, if given) that refer to the
     * path's instance.
     */
    public Enumeration references(CIMObjectPath path, String resultClass, String role,
                                  boolean includeQualifiers, boolean includeClassOrigin,
                                  String[] propertyList) throws CIMException {
        CIMObjectPath p = resolve(path);
        return toEnum(provider().references(assocPath(resultClass, p), p, emptyToNull(role),
            includeQualifiers, includeClassOrigin, propertyList));
    }

    private static CIMObjectPath assocPath(String assocClass, CIMObjectPath p) {
        // A null or empty class name gives the provider null, not a path.
        return (emptyToNull(assocClass) == null) ? null : classPath(assocClass, p.getNameSpace());
    }

    // ---------------------------------------------------------------- methods

    /**
     * Calls an extrinsic method. The Java class that serves it is named by the Provider
     * qualifier of the target's class or of its nearest superclass that has one; it has a public
     * no-argument constructor and a public
     * <code>CIMValue invokeMethod(CIMOMHandle, CIMObjectPath, String, Vector, Vector)</code>,
     * which appends one entry to outParams per [out] parameter.
     */
    public CIMValue invokeMethod(CIMObjectPath path, String methodName, Vector inParams,
                                 Vector outParams) throws CIMException {
        CIMObjectPath p = resolve(path);
        CIMOMClassStore store = stores(p).classes;
        String providerName = null;
        CIMClass cc = store.getCIMClass(className(p));
        // Walks up from the target's class to the first class with a non-null Provider qualifier
        // value. A missing superclass makes getCIMClass throw.
        while (providerName == null && cc != null) {
            CIMQualifier q = cc.getQualifier("Provider");
            if (q != null && q.getValue() != null && q.getValue().getValue() != null) {
                providerName = q.getValue().getValue().toString();
            } else {
                cc = (cc.getSuperClass() == null) ? null : store.getCIMClass(cc.getSuperClass());
            }
        }
        if (providerName == null) {
            throw new CIMException("CIM_ERR_NOT_SUPPORTED", "No provider for methods of " + p.getObjectName());
        }
        Object methodProvider;
        Method m;
        try {
            Class pc = Class.forName(providerName);
            // A new provider object is made for every call; its instance fields do not last
            // between calls.
            methodProvider = pc.getConstructor().newInstance();
            m = pc.getMethod("invokeMethod", new Class[] { CIMOMHandle.class, CIMObjectPath.class,
                String.class, Vector.class, Vector.class });
        } catch (Exception e) {
            throw new CIMException("CIM_ERR_FAILED", "Provider " + providerName + ": " + e);
        }
        try {
            // The provider gets a CIMOMHandleLocal on the target's namespace, so its own calls
            // resolve there.
            return (CIMValue)m.invoke(methodProvider, new Object[] {
                new CIMOMHandleLocal(new CIMNameSpace("", p.getNameSpace())), p, methodName,
                inParams, outParams });
        } catch (InvocationTargetException e) {
            // A CIMException thrown by the provider reaches the caller unchanged; any other
            // failure inside it becomes CIM_ERR_FAILED carrying the cause.
            if (e.getCause() instanceof CIMException) {
                throw (CIMException)e.getCause();
            }
            throw new CIMException("CIM_ERR_FAILED", e.getCause());
        } catch (Exception e) {
            throw new CIMException("CIM_ERR_FAILED", e);
        }
    }

    // ---------------------------------------------------------------- the server process

    /**
     * Runs the object manager: <code>CIMServer [-p port] [-r rmiport] [-d directory]</code>.
     * -p is the CIM-XML port (5988), -r the port of the RMI registry it creates (INTERNAL_RMI_PORT,
     * 1099), which binds CIMOM and ConfigManager, -d the repository directory (repository/).
     */
    public static void main(String[] args) {
        int port = HTTPOutput.DEFAULT_PORT;
        int rmiPort = -1;
        try {
            for (int i = 0; i < args.length; i++) {
                // An option without a value, an unknown option and a non-numeric port all end in
                // the usage message, since NumberFormatException is a RuntimeException too.
                if (args[i].equals("-p") && i + 1 < args.length) {
                    port = Integer.parseInt(args[++i]);
                } else if (args[i].equals("-r") && i + 1 < args.length) {
                    rmiPort = Integer.parseInt(args[++i]);
                } else if (args[i].equals("-d") && i + 1 < args.length) {
                    String dir = args[++i];
                    // The repository paths are built by string concatenation, e.g. persistenceDir
                    // + "classes", so the directory needs a trailing separator; "repo" becomes
                    // "repo" plus File.separator.
                    GlobalConfig.persistenceDir = (dir.endsWith("/") || dir.endsWith(File.separator))
                        ? dir : dir + File.separator;
                } else {
                    throw new IllegalArgumentException(args[i]);
                }
            }
        } catch (RuntimeException e) {
            System.err.println("Usage: CIMServer [-p port] [-r rmiport] [-d repository-directory]");
            System.exit(1);
        }
        ConfigManager cm = new ConfigManager();
        try {
            // A configuration failure only warns; the server starts with whatever values
            // GlobalConfig holds.
            cm.loadConfigProperties();
        } catch (IOException e) {
            System.err.println("Configuration not loaded: " + e);
        }
        // -1 means -r was not given, and a negative -r value also falls back to the default. The
        // default is read only after loadConfigProperties has run.
        if (rmiPort < 0) {
            rmiPort = InternalRMIPropertyOwner.internalRMIPort;
        }
        try {
            // The repository is built before the registry and the HTTP server accept requests.
            createLocalServer(new CIMNameSpace("", ROOT));
            Registry registry = LocateRegistry.createRegistry(rmiPort);
            registry.rebind("CIMOM", new CIMServerRemote());
            registry.rebind("ConfigManager", new ConfigManagerImpl(cm));
            HTTPServer http = new HTTPServer(port);
            new Thread(http, "HTTPServer").start();
            System.out.println("CIMServer: repository " + new File(GlobalConfig.persistenceDir).getAbsolutePath()
                + ", CIM-XML on port " + http.getPort() + ", RMI registry on port " + rmiPort);
        } catch (Exception e) {
            System.err.println("CIMServer failed to start: " + e);
            e.printStackTrace();
            System.exit(1);
        }
    }
}
