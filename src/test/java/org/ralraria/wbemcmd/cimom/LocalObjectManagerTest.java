/*
 * Tests the in-process object manager through the client API. setup creates a temporary
 * persistence directory and a local server rooted at "root" once. Each test that needs data calls
 * schema() with its own namespace name, so tests share the server without seeing each other's
 * classes or instances. The helpers cls, prop and qualifierType build the objects. names,
 * classNames, strings and count turn enumerations into sets or counts, so results are compared
 * regardless of order. Two tests call CIMServer.dropRepository; the parameterized test also
 * switches GlobalConfig.usePersistence and sets it back to true in its finally block.
 */
package org.ralraria.wbemcmd.cimom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMDataType;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbem.cim.CIMQualifier;
import org.ralraria.wbem.cim.CIMQualifierType;
import org.ralraria.wbem.cim.CIMValue;
import org.ralraria.wbem.cim.UnsignedInt64;
import org.ralraria.wbem.client.CIMClient;
import org.ralraria.wbem.client.CIMOMHandle;
import org.ralraria.wbemcfg.GlobalConfig;

/**
 * The object manager of this process, reached through CIMClient with protocol 3. Each test
 * builds its own namespace: T_Element (key Name) with subclasses T_Host and T_Disk, T_Ssd below
 * T_Disk, and the association T_HostDisk (Host, Disk) joining h1 to d1 and s1.
 */
class LocalObjectManagerTest {

    @BeforeAll
    static void repository() throws Exception {
        File dir = Files.createTempDirectory("cimom").toFile();
        // File.deleteOnExit removes a directory only if it is empty when the JVM exits.
        dir.deleteOnExit();
        GlobalConfig.persistenceDir = dir.getPath() + File.separator;
        CIMServer.createLocalServer(new CIMNameSpace("", "root"));
    }

    @Test
    void localObjectManagerThroughCIMClient() throws Exception {
        CIMClient cc = schema("root/job");
        CIMObjectPath d1 = path("T_Disk", "d1");
        // Size was created from the text "10", yet its stored value is expected as an
        // UnsignedInt64, so the text is converted to the declared type.
        assertTrue(cc.getProperty(d1, "Size").getValue() instanceof UnsignedInt64);
        cc.setProperty(d1, "Size", new CIMValue("30"));
        assertEquals("30", cc.getInstance(d1, false).getProperty("Size").getValue().getValue().toString());
        // After the update d1 has Size 30, so of d1 (30) and s1 (20) only s1 is below 25.
        assertEquals(set("s1"), names(cc.execQuery(new CIMObjectPath(), "select * from T_Disk where Size < 25", 1)));
        // h1 is linked to d1 and s1 through two T_HostDisk instances.
        assertEquals(set("d1", "s1"), names(cc.associators(path("T_Host", "h1"), null, null, null, null, true, false, null)));
        cc.deleteInstance(d1);
        // Enumerating T_Element includes the instances of its subclasses, and d1 is gone after the
        // delete.
        assertEquals(set("e0", "h1", "s1"), names(cc.enumInstances(new CIMObjectPath("T_Element"), true, false)));
    }

    @Test
    void classHierarchyAndDeepEnumeration() throws Exception {
        CIMClient cc = schema("root/hier");
        // With true the grandchild T_Ssd is included; with false only the direct subclasses are
        // returned.
        assertEquals(set("T_Disk", "T_Host", "T_Ssd"), classNames(cc.enumClass(new CIMObjectPath("T_Element"), true)));
        assertEquals(set("T_Disk", "T_Host"), classNames(cc.enumClass(new CIMObjectPath("T_Element"), false)));
        // An empty class name lists the classes that have no superclass, and only T_Element and
        // T_HostDisk are defined that way.
        assertEquals(set("T_Element", "T_HostDisk"), classNames(cc.enumClass(new CIMObjectPath(""), false, false)));
        // Five classes in all: T_Element, T_Host, T_Disk, T_Ssd and T_HostDisk.
        assertEquals(5, classNames(cc.enumClass(new CIMObjectPath(""), true)).size());
        // a subclass inherits the key, and a class's own instances come with its subclasses'
        assertTrue(cc.getClass(new CIMObjectPath("T_Ssd"), false).getProperty("Name").isKey());
        assertEquals(set("d1", "s1"), names(cc.enumInstances(new CIMObjectPath("T_Disk"), true)));
        assertEquals(set("e0", "h1", "d1", "s1"), names(cc.enumInstances(new CIMObjectPath("T_Element"), false)));
        // The lower-case "t_ssd" still finds T_Ssd, so class names are matched without regard to
        // case.
        assertEquals(set("s1"), names(cc.enumInstances(new CIMObjectPath("t_ssd"), true, false)));
    }

    @Test
    void associationTraversalWithRolesAndResultClass() throws Exception {
        CIMClient cc = schema("root/assoc");
        CIMObjectPath h1 = path("T_Host", "h1");
        CIMObjectPath s1 = path("T_Ssd", "s1");
        // h1 fills the Host role and the far end fills Disk in both links, so both disks are
        // returned.
        assertEquals(set("d1", "s1"), names(cc.associatorNames(h1, "T_HostDisk", null, "Host", "Disk")));
        // h1 never fills the Disk role, so nothing is returned.
        assertEquals(set(), names(cc.associatorNames(h1, null, null, "Disk", null)));
        // Result class T_Ssd drops d1 because d1 is a T_Disk, which is not a subclass of T_Ssd.
        assertEquals(set("s1"), names(cc.associatorNames(h1, null, "T_Ssd", null, null)));
        // T_Element is accepted as the result class because T_Host derives from it.
        assertEquals(set("h1"), names(cc.associators(s1, null, "T_Element", "Disk", "Host", false, false, null)));
        assertEquals(2, count(cc.referenceNames(h1, null, null)));
        assertEquals(1, count(cc.references(s1, "T_HostDisk", "Disk", false, false, null)));
        assertEquals(0, count(cc.referenceNames(s1, null, "Host")));
        // A role that is not a property of the association is reported as an error rather than
        // treated as matching nothing.
        CIMException e = assertThrows(CIMException.class, () -> cc.references(h1, "T_HostDisk", "Nope", false, false, null));
        assertEquals("CIM_ERR_INVALID_PARAMETER", e.getID());
    }

    @Test
    void wqlEvaluationThroughExecQuery() throws Exception {
        CIMClient cc = schema("root/wql");
        // Test data is d1 with Size 10 and Ready true, and s1 with Size 20 and Ready false. For
        // example, "Size <= 20" keeps both, and "NOT (Ready = true)" keeps only s1. "Nope = 1"
        // names no property and is expected to match nothing, not to throw.
        String[][] cases = {
            { "Size = 10", "d1" }, { "Size <> 10", "s1" }, { "Size < 20", "d1" }, { "Size > 10", "s1" },
            { "Size <= 20", "d1 s1" }, { "Size >= 20", "s1" }, { "Name = 'd1' OR Name = 's1'", "d1 s1" },
            { "Size > 5 AND Ready = true", "d1" }, { "NOT (Ready = true)", "s1" }, { "Nope = 1", "" },
        };
        for (String[] c : cases) {
            Enumeration e = cc.execQuery(new CIMObjectPath("T_Element"), "SELECT * FROM T_Disk WHERE " + c[0], 1);
            // An empty expectation needs a special case because "".split(" ") yields one empty
            // string, which would expect a name "". The clause is passed as the message so a
            // failure shows which case failed.
            assertEquals(set(c[1].length() == 0 ? new String[0] : c[1].split(" ")), names(e), c[0]);
        }
        CIMInstance ci = (CIMInstance)cc.execQuery(new CIMObjectPath(), "select Name from T_Ssd", 1).nextElement();
        assertEquals("s1", ci.getProperty("Name").getValue().getValue());
        // Selecting only Name returns the instance without its other properties.
        assertNull(ci.getProperty("Size"));
    }

    @Test
    void repositoryIsFoundAgainAfterRestart() throws Exception {
        schema("root/keep");
        String[] rootQualifiers = { "Q1", "Q2", "Q3", "Q4", "Q5" };  // next to the sub-namespaces' directories
        for (String q : rootQualifiers) {
            // The same five qualifier types are created directly in root, separate from the types
            // schema() puts in root/keep.
            client("root").createQualifierType(new CIMObjectPath(q), qualifierType(q, 9));
        }
        client("root").createNameSpace(new CIMNameSpace("", "other"));
        CIMClient other = client("other");
        // "other" gets its own Key qualifier type before X_Thing is created, because X_Thing's key
        // property carries a Key qualifier.
        other.createQualifierType(new CIMObjectPath("Key"), qualifierType("Key", 10));
        other.createClass(new CIMObjectPath(), cls("X_Thing", null, prop("Id", new CIMDataType(9), true)));
        CIMInstance t = other.getClass(new CIMObjectPath("X_Thing"), false).newInstance();
        t.setProperty("Id", new CIMValue("t1"));
        other.createInstance(new CIMObjectPath(), t);

        // Everything checked after this line is expected to be found again from the persistence
        // directory.
        CIMServer.dropRepository();
        CIMClient cc = client("root/keep");
        assertTrue(set(strings(client("root").enumNameSpace(new CIMObjectPath("", (Vector)null), true))).contains("root/keep"));
        assertEquals(set("d1", "s1"), names(cc.enumInstances(new CIMObjectPath("T_Disk"), true, false)));
        assertEquals(set("d1", "s1"), names(cc.associatorNames(path("T_Host", "h1"), null, null, null, null)));
        // The lookup uses "key" but returns the stored spelling "Key".
        assertEquals("Key", cc.getQualifierType(new CIMObjectPath("key")).getName());
        // The exact count shows that nothing else in root's storage is taken for a qualifier type.
        assertEquals(rootQualifiers.length, count(client("root").enumQualifierTypes(new CIMObjectPath())));
        CIMObjectPath t1 = new CIMObjectPath("X_Thing");
        // The path reuses the key pairs of the instance created before the drop, so it names t1.
        t1.setKeys(t.getKeyValuePairs());
        assertEquals("t1", client("other").getProperty(t1, "Id").getValue());
    }

    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void notFoundAndAlreadyExists(boolean onDisk) throws Exception {
        // The namespace name includes the flag, so the in-memory run and the on-disk run never
        // share a namespace.
        GlobalConfig.usePersistence = onDisk;
        CIMServer.dropRepository();
        try {
            CIMClient cc = schema("root/err" + onDisk);
            CIMObjectPath missing = path("T_Disk", "none");
            assertId("CIM_ERR_NOT_FOUND", () -> cc.getInstance(missing, true));
            assertId("CIM_ERR_NOT_FOUND", () -> cc.deleteInstance(missing));
            // A missing target is reported even when valid instance content, here copied from d1,
            // is supplied.
            assertId("CIM_ERR_NOT_FOUND", () -> cc.setInstance(missing, cc.getInstance(path("T_Disk", "d1"), false)));
            assertId("CIM_ERR_NOT_FOUND", () -> cc.getClass(new CIMObjectPath("T_None"), false));
            assertId("CIM_ERR_NOT_FOUND", () -> cc.enumInstances(new CIMObjectPath("T_None"), true));
            assertId("CIM_ERR_NOT_FOUND", () -> cc.getQualifierType(new CIMObjectPath("None")));
            // Through the client a missing superclass is reported as INVALID_SUPERCLASS, whereas
            // the disk store called directly reports NOT_FOUND.
            assertId("CIM_ERR_INVALID_SUPERCLASS", () -> cc.createClass(new CIMObjectPath(), cls("T_Orphan", "T_None")));
            // "t_disk" and "KEY" below clash with T_Disk and Key, so a name that differs only in
            // case already exists.
            assertId("CIM_ERR_ALREADY_EXISTS", () -> cc.createClass(new CIMObjectPath(), cls("t_disk", null)));
            assertId("CIM_ERR_ALREADY_EXISTS", () -> cc.createQualifierType(new CIMObjectPath("KEY"), qualifierType("KEY", 10)));
            assertId("CIM_ERR_ALREADY_EXISTS", () -> cc.createInstance(new CIMObjectPath(), cc.getInstance(path("T_Disk", "d1"), false)));
            assertId("CIM_ERR_ALREADY_EXISTS", () -> cc.createNameSpace(new CIMNameSpace("", "root/err" + onDisk)));
            // T_Disk has no Provider qualifier, so invoking a method on it is not supported.
            assertId("CIM_ERR_NOT_SUPPORTED", () -> cc.invokeMethod(path("T_Disk", "d1"), "Go", new Vector(), new Vector()));
        } finally {
            // Persistence is switched back on and the repository dropped again, so later tests are
            // not left with the in-memory setting.
            GlobalConfig.usePersistence = true;
            CIMServer.dropRepository();
        }
    }

    @Test
    void classStoresKeepParentLinksAndFiles() throws Exception {
        // The stores are used directly here, without a server or client.
        CIMOMClassStore mem = new CIMOMClassStoreMemory();
        mem.createClass(cls("T_A", null));
        mem.createClass(cls("T_B", "T_A"));
        // The children are kept as a Vector of class names, so a Vector holding "T_B" is expected.
        assertEquals(new Vector(java.util.List.of("T_B")), mem.getClassChildren("T_A"));
        mem.deleteClass("T_B");
        // Deleting the child also removes it from its parent's list.
        assertTrue(mem.getClassChildren("T_A").isEmpty());

        CIMOMClassStore disk = new CIMOMClassStoreDisk("root/stores");
        // a name leading out of the namespace's directory is refused, not taken for a namespace
        assertId("CIM_ERR_INVALID_PARAMETER", () -> disk.getCIMClass("../stores"));
        // a class whose superclass is missing is not kept
        assertId("CIM_ERR_NOT_FOUND", () -> disk.createClass(cls("T_Orphan", "T_None")));
        // The repeat still gives NOT_FOUND, so the failed first attempt left no class behind.
        assertId("CIM_ERR_NOT_FOUND", () -> disk.createClass(cls("T_Orphan", "T_None")));
        // unreadable files do not hide the classes beside them when the store is built again
        String[] names = { "T_0", "T_1", "T_2", "T_3" };
        for (String c : names) {
            disk.createClass(cls(c, null));
            // A one-byte file named "x" plus the class name is written beside each stored class in
            // the store's directory.
            Files.writeString(new File(GlobalConfig.persistenceDir + "classes/root/stores", "x" + c).toPath(), "x");
        }
        // A second store opened on the same directory has to read the classes back from disk.
        // ALREADY_EXISTS for every name shows that all four were loaded despite the unreadable
        // files.
        CIMOMClassStore again = new CIMOMClassStoreDisk("root/stores");
        for (String c : names) {
            assertId("CIM_ERR_ALREADY_EXISTS", () -> again.createClass(cls(c, null)));
        }
    }

    @Test
    void methodsGoToTheProviderOfTheNearestClass() throws Exception {
        CIMClient cc = schema("root/method");
        CIMClass svc = cls("T_Service", null, prop("Name", new CIMDataType(9), true));
        CIMQualifier provider = new CIMQualifier("Provider", qualifierType("Provider", 9));
        provider.setValue(new CIMValue(Echo.class.getName()));
        // The Provider qualifier holds Echo's class name and is set only on T_Service.
        svc.setQualifiers(new Vector(java.util.List.of(provider)));
        cc.createClass(new CIMObjectPath(), svc);
        // T_MyService has no Provider qualifier, so the call below reaches Echo through its
        // superclass.
        cc.createClass(new CIMObjectPath(), cls("T_MyService", "T_Service"));
        CIMInstance ci = cc.getClass(new CIMObjectPath("T_MyService"), false).newInstance();
        ci.setProperty("Name", new CIMValue("svc"));
        CIMObjectPath p = cc.createInstance(new CIMObjectPath(), ci);
        Vector out = new Vector();
        // The returned text starts with "root/method", so the path the provider receives carries
        // the request's namespace.
        assertEquals("root/method Go", cc.invokeMethod(p, "Go", new Vector(), out).getValue());
        assertEquals(1, out.size());
    }

    /** A method provider: returns its handle's namespace and the method name, and one out value. */
    public static class Echo {
        /**
         * getInstance throws if the instance cannot be reached through the handle. The method then
         * adds one out value and returns the namespace and method name joined by a space.
         */
        public CIMValue invokeMethod(CIMOMHandle handle, CIMObjectPath path, String methodName,
                                     Vector inParams, Vector outParams) throws CIMException {
            handle.getInstance(path, false);
            outParams.addElement(new CIMValue("out"));
            return new CIMValue(path.getNameSpace() + " " + methodName);
        }
    }

    // ---------------------------------------------------------------- the schema

    private static CIMClient client(String ns) throws CIMException {
        // Each call opens a new client bound to the given namespace.
        return new CIMClient(new CIMNameSpace("", ns), null, null, 3);
    }

    /**
     * The namespace is created through a root client first. Then come the qualifier types, the
     * classes with each superclass before its subclasses, the instances, and last the links
     * between existing instances.
     */
    private static CIMClient schema(String ns) throws CIMException {
        client("root").createNameSpace(new CIMNameSpace("", ns));
        CIMClient cc = client(ns);
        CIMObjectPath here = new CIMObjectPath();
        cc.createQualifierType(new CIMObjectPath("Key"), qualifierType("Key", 10));
        cc.createQualifierType(new CIMObjectPath("Association"), qualifierType("Association", 10));
        cc.createClass(here, cls("T_Element", null, prop("Name", new CIMDataType(9), true)));
        cc.createClass(here, cls("T_Host", "T_Element", prop("Cpus", new CIMDataType(5), false)));
        cc.createClass(here, cls("T_Disk", "T_Element", prop("Size", new CIMDataType(7), false),
                                 prop("Ready", new CIMDataType(10), false)));
        cc.createClass(here, cls("T_Ssd", "T_Disk"));
        CIMClass assoc = cls("T_HostDisk", null, prop("Host", new CIMDataType("T_Host"), true),
                             prop("Disk", new CIMDataType("T_Disk"), true));
        // The class carries both the Association qualifier and the association flag.
        assoc.setQualifiers(new Vector(java.util.List.of(new CIMQualifier("Association", qualifierType("Association", 10)))));
        assoc.setIsAssociation(true);
        cc.createClass(here, assoc);
        create(cc, "T_Element", "e0");
        create(cc, "T_Host", "h1", "Cpus", "4");
        create(cc, "T_Disk", "d1", "Size", "10", "Ready", "true");
        create(cc, "T_Ssd", "s1", "Size", "20", "Ready", "false");
        // references without a namespace: the far ends are looked up in the request's
        for (CIMObjectPath disk : new CIMObjectPath[] { path("T_Disk", "d1"), path("T_Ssd", "s1") }) {
            CIMInstance link = cc.getClass(new CIMObjectPath("T_HostDisk"), false).newInstance();
            link.setProperty("Host", new CIMValue(path("T_Host", "h1")));
            link.setProperty("Disk", new CIMValue(disk));
            cc.createInstance(here, link);
        }
        return cc;
    }

    /** Creates an instance from text values, as MOF gives them. */
    private static CIMObjectPath create(CIMClient cc, String cls, String name, String... values) throws CIMException {
        CIMInstance ci = cc.getClass(new CIMObjectPath(cls), false).newInstance();
        ci.setProperty("Name", new CIMValue(name));
        // Values come in name and text pairs, for example ("Size", "10"); an odd count throws
        // ArrayIndexOutOfBoundsException when it reads the missing value.
        for (int i = 0; i < values.length; i += 2) {
            ci.setProperty(values[i], new CIMValue(values[i + 1], new CIMDataType(9)));
        }
        return cc.createInstance(new CIMObjectPath(cls), ci);
    }

    /**
     * The path has only the Name key and no namespace, so it resolves in the client's namespace.
     */
    private static CIMObjectPath path(String cls, String name) {
        Vector keys = new Vector();
        keys.addElement(new CIMProperty("Name", new CIMValue(name)));
        return new CIMObjectPath(cls, keys);
    }

    private static CIMQualifierType qualifierType(String name, int type) {
        CIMQualifierType qt = new CIMQualifierType();
        qt.setName(name);
        qt.setType(new CIMDataType(type));
        return qt;
    }

    private static CIMProperty prop(String name, CIMDataType type, boolean key) {
        CIMProperty cp = new CIMProperty(name);
        cp.setType(type);
        // A key property is marked only by adding a Key qualifier.
        if (key) {
            cp.addQualifier(new CIMQualifier("Key", qualifierType("Key", 10)));
        }
        return cp;
    }

    /**
     * A null superClass makes a class with no superclass.
     */
    private static CIMClass cls(String name, String superClass, CIMProperty... props) {
        CIMClass cc = new CIMClass();
        cc.setName(name);
        cc.setSuperClass(superClass);
        for (CIMProperty p : props) {
            cc.addProperty(p);
        }
        return cc;
    }

    // ---------------------------------------------------------------- checks

    private static void assertId(String id, org.junit.jupiter.api.function.Executable call) {
        // The test fails if the call throws nothing or throws another type; otherwise the CIM
        // error ID must match.
        assertEquals(id, assertThrows(CIMException.class, call).getID());
    }

    /** The Name of each CIMInstance, or of each instance a CIMObjectPath names. */
    private static TreeSet<String> names(Enumeration e) {
        TreeSet<String> s = new TreeSet<>();
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            // An instance supplies all its properties and a path supplies only its keys; any other
            // element type throws ClassCastException.
            Vector props = (o instanceof CIMInstance) ? ((CIMInstance)o).getProperties() : ((CIMObjectPath)o).getKeys();
            for (Object p : props) {
                // The property name is matched without regard to case.
                if (((CIMProperty)p).getName().equalsIgnoreCase("Name")) {
                    s.add(((CIMProperty)p).getValue().getValue().toString());
                }
            }
        }
        return s;
    }

    private static TreeSet<String> classNames(Enumeration e) {
        TreeSet<String> v = new TreeSet<>();
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            v.add((o instanceof CIMClass) ? ((CIMClass)o).getName() : ((CIMObjectPath)o).getObjectName());
        }
        return v;
    }

    private static Vector<String> strings(Enumeration e) {
        Vector<String> v = new Vector<>();
        while (e.hasMoreElements()) {
            v.add((String)e.nextElement());
        }
        return v;
    }

    /**
     * This uses up the enumeration, so it cannot be read again afterwards.
     */
    private static int count(Enumeration e) {
        int n = 0;
        for (; e.hasMoreElements(); e.nextElement()) {
            n++;
        }
        return n;
    }

    /**
     * The sorted set ignores order but also merges duplicates, so these comparisons cannot detect
     * a result returned twice.
     */
    private static TreeSet<String> set(String... s) {
        return new TreeSet<>(java.util.Arrays.asList(s));
    }

    private static TreeSet<String> set(Vector<String> v) {
        return new TreeSet<>(v);
    }
}
