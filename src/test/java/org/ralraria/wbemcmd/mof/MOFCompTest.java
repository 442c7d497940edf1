/*
 * Compiles MOF text with MOFComp in local mode into a repository inside this JVM, then reads the
 * results back through a CIMClient. The @BeforeAll step points persistence at the shared temp
 * folder and starts the local server before the client is made, so all tests share one repository.
 * Each test writes its MOF into that folder, compiles it and checks qualifier types, classes,
 * instances, associations or the error output. The repository is not reset between tests, so each
 * test uses its own class names.
 */
package org.ralraria.wbemcmd.mof;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMQualifierType;
import org.ralraria.wbem.client.CIMClient;
import org.ralraria.wbemcfg.GlobalConfig;
import org.ralraria.wbemcmd.cimom.CIMServer;

/**
 * MOFComp -l compiling into the in-process repository: declarations read back, includes, -u
 * reloads, errors with file and line, and the shipped schema and sample devices.
 */
class MOFCompTest
{
    @TempDir
    static Path dir;

    static CIMClient cc;

    @BeforeAll
    static void repository() throws Exception
    {
        // Set before createLocalServer so the repository is created under the temp folder.
        GlobalConfig.persistenceDir = dir.resolve("repository") + "/";
        CIMServer.createLocalServer(new CIMNameSpace("", "root"));
        cc = new CIMClient(new CIMNameSpace("", "root/test"), null, null, 3);
    }

    /**
     * Writes UTF-8 text, creating parent folders so nested names such as inc/sub/c.mof work, and
     * returns the full path for compile.
     */
    private static Path write(String name, String text) throws Exception
    {
        Path f = dir.resolve(name);
        Files.createDirectories(f.getParent());
        Files.write(f, text.getBytes("UTF-8"));
        return f;
    }

    /**
     * Runs the compiler as from the command line and returns its exit code, 0 on success and 1 on
     * failure as the tests check; -u lets an element that already exists be replaced.
     */
    private static int compile(String ns, Path file)
    {
        return MOFComp.compile(new String[] {"-l", "-u", "-n", ns, file.toString()});
    }

    private static Object value(CIMInstance ci, String name)
    {
        return ci.getProperty(name).getValue().getValue();
    }

    @Test
    void compilesQualifiersClassesAssociationsAndAliasedInstances() throws Exception
    {
        // The T_Link instance uses $a before the line that defines that alias, so aliases must
        // resolve across the whole file; B is given as a quoted object path instead.
        Path f = write("things.mof",
            "Qualifier Key : boolean = false, Scope(property, reference), Flavor(DisableOverride);\n"
            + "Qualifier Association : boolean = false, Scope(association), Flavor(DisableOverride);\n"
            + "Qualifier Tag : string = \"none\", Scope(class);\n"
            + "[Tag(\"thing\")] class T_Thing { [Key] string Name; uint16 Size; sint32 Neg; uint8 Bits[]; };\n"
            + "[Association] class T_Link { [Key] T_Thing REF A; [Key] T_Thing REF B; };\n"
            + "instance of T_Link { A = $a; B = \"T_Thing.Name=\\\"b\\\"\"; };\n"
            + "instance of T_Thing as $a { Name = \"a\\\"1\"; Size = 0x10; Neg = -010; Bits = {1, 101b}; };\n"
            + "instance of T_Thing { Name = \"b\"; };\n");
        assertEquals(0, compile("root/test", f));

        CIMQualifierType qt = cc.getQualifierType(new CIMObjectPath("Tag", "root/test"));
        assertEquals("Tag", qt.getName());
        // The qualifier type is checked through its XML form, which holds both the declared type
        // and the default value.
        assertTrue(qt.toXml().contains("TYPE=\"string\""), qt.toXml());
        assertTrue(qt.toXml().contains("none"), qt.toXml());
        assertTrue(cc.getClass(new CIMObjectPath("T_Link", "root/test"), false).isAssociation());

        Enumeration links = cc.enumInstances(new CIMObjectPath("T_Link", "root/test"), true, false);
        CIMInstance link = (CIMInstance)links.nextElement();
        // A is a reference, so its value is an object path, and getInstance follows it to the
        // aliased T_Thing.
        CIMInstance a = cc.getInstance((CIMObjectPath)value(link, "A"), false);
        assertEquals("a\"1", value(a, "Name"));
        // Worked values: 0x10 is hex 16, -010 is octal minus 8, and 101b is binary 5, so Bits
        // holds 1 and 5.
        assertEquals("16", value(a, "Size").toString());
        assertEquals("-8", value(a, "Neg").toString());
        assertEquals("[1, 5]", value(a, "Bits").toString());
        assertEquals("b", value(cc.getInstance((CIMObjectPath)value(link, "B"), false), "Name"));

        // the same file again: -u replaces what exists
        assertEquals(0, compile("root/test", f));
    }

    @Test
    void includesResolveAgainstTheIncludingFile() throws Exception
    {
        write("inc/sub/c.mof", "class T_Inner { string Name; };\n");
        write("inc/sub/b.mof", "#pragma include(\"c.mof\")\nclass T_Middle : T_Inner { };\n");
        Path top = write("inc/top.mof", "#pragma include (\"sub/b.mof\")\nclass T_Top : T_Middle { };\n");
        assertEquals(0, compile("root/test", top));
        // c.mof is named from sub/b.mof and is found in sub/, not beside top.mof, so the chain
        // T_Inner, T_Middle, T_Top is complete.
        assertEquals("T_Middle", cc.getClass(new CIMObjectPath("T_Top", "root/test"), false).getSuperClass());
    }

    @Test
    void errorsNameFileAndLineAndExitWithOne() throws Exception
    {
        Path bad = write("bad.mof", "// a class\nclass T_Bad {\n    string A\n    string B;\n};\n");
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // stderr goes to an autoflushing buffer and is restored in finally, so a failed assertion
        // does not leave later output captured.
        System.setErr(new PrintStream(buf, true));
        try {
            assertEquals(1, compile("root/test", bad));
            // A file that does not exist also gives exit code 1 rather than an exception.
            assertEquals(1, compile("root/test", dir.resolve("missing.mof")));
        } finally {
            System.setErr(err);
        }
        assertTrue(buf.toString().contains(bad + ":4: Parse Failed at line 4"), buf.toString());
        assertEquals(0, MOFComp.compile(new String[] {"-?"}));
    }

    @Test
    void oneParserForTwoFiles() throws Exception
    {
        // Compiling a.mof first puts the Key qualifier, T_Twice and instance a into the repository
        // before the parser below runs.
        Path a = write("twice/a.mof", "Qualifier Key : boolean = false, Scope(property, reference), Flavor(DisableOverride);\n"
            + "class T_Twice { [Key] string Name; };\ninstance of T_Twice { Name = \"a\"; };\n");
        write("twice/b.mof", "instance of T_Twice { Name = \"b\"; };\n");
        assertEquals(0, compile("root/test", a));
        StringBuffer errors = new StringBuffer();
        // Keeps every error message so the test can require none; progress messages and opened
        // files are ignored.
        MOFStatus st = new MOFStatus() {
            public int errorHandler(String message) { errors.append(message); return 0; }
            public void setMessage(String message) { }
            public void fileOpened(String pathName) { }
        };
        // One MOFParse parses both files in turn with the same handler; b.mof uses T_Twice, which
        // is declared only in a.mof.
        MOFParse p = new MOFParse();
        CIMNameSpace ns = new CIMNameSpace("", "root/test");
        p.mofParse(cc, ns, dir.resolve("twice") + "/", "a.mof", st, true);
        p.mofParse(cc, ns, dir.resolve("twice") + "/", "b.mof", st, false);
        assertEquals("", errors.toString());
        // Instances a and b: parsing a.mof again added no second copy.
        assertEquals(2, java.util.Collections.list(cc.enumInstances(new CIMObjectPath("T_Twice", "root/test"), true, false)).size());
    }

    @Test
    void shippedSchemaAndDevicesLoad() throws Exception
    {
        // The paths are relative, so this test must run from the project root.
        assertEquals(0, compile("root/cimv2", Path.of("src/main/mof/schema.mof")));
        assertEquals(0, compile("root/cimv2", Path.of("stubs/mof/devices.mof")));
        // The second pass over devices.mof replaces the existing elements under -u and must still
        // exit 0.
        assertEquals(0, compile("root/cimv2", Path.of("stubs/mof/devices.mof")));
        // the replica volume resolves through its alias
        CIMInstance sync = (CIMInstance)cc.enumInstances(
            new CIMObjectPath("CIM_StorageSynchronized", "root/cimv2"), true, false).nextElement();
        assertEquals("vol2", value(cc.getInstance((CIMObjectPath)value(sync, "SyncedElement"), false), "DeviceID"));
        // the array's configuration service is of the vendor class that names the provider
        CIMObjectPath array = new CIMObjectPath();
        array.parse("CIM_ComputerSystem.CreationClassName=\"CIM_ComputerSystem\",Name=\"array1\"");
        array.setNameSpace("root/cimv2");
        // Follows CIM_HostedService from the array to its first CIM_StorageConfigurationService;
        // the class of that service carries the Provider qualifier.
        CIMObjectPath service = (CIMObjectPath)cc.associatorNames(array, "CIM_HostedService",
            "CIM_StorageConfigurationService", null, null).nextElement();
        assertEquals("ArrayConfigurationProvider", cc.getClass(service, false)
            .getQualifier("Provider").getValue().getValue());
    }
}
