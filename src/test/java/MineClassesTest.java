/*
 * Tests MineClasses against a local object manager that is loaded once with the schema and the
 * sample device MOF. One test captures doMine's printout from System.out, parses it as XML and
 * checks counts, classes and aliases with XPath. The other test builds a tape drive instance
 * holding null values and checks that getCaption and printInstance leave those values out.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMValue;
import org.ralraria.wbem.cim.UnsignedInt16;
import org.ralraria.wbem.client.CIMClient;
import org.ralraria.wbemcfg.GlobalConfig;
import org.ralraria.wbemcmd.cimom.CIMServer;
import org.ralraria.wbemcmd.mof.MOFComp;
import org.w3c.dom.Document;

import client.PrintBuf;
import client.StringOutputHandler;

/**
 * MineClasses over the sample devices in a local repository.
 */
class MineClassesTest {
    static CIMNameSpace ns;
    static CIMClient client;

    @BeforeAll
    static void load() throws Exception {
        // The repository lives in a fresh temporary directory, so each run starts with its own
        // store.
        GlobalConfig.persistenceDir = Files.createTempDirectory("mine").toString() + File.separator;
        CIMServer.createLocalServer(new CIMNameSpace("", "root"));
        // A non-zero status from either compile fails the setup, and so fails every test.
        assertEquals(0, MOFComp.compile(new String[] {"-l", "-u", "-n", "root/cimv2", "src/main/mof/schema.mof"}));
        assertEquals(0, MOFComp.compile(new String[] {"-l", "-u", "-n", "root/cimv2", "stubs/mof/devices.mof"}));
        ns = new CIMNameSpace("", "root/cimv2");
        client = new CIMClient(ns, null, null, 3);
    }

    @Test
    void minesInstancesUnderCimClassesAndAssociationsByAlias() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // System.out is swapped so that doMine's printout lands in buf. The finally block restores
        // the stream even when mining throws.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            new MineClasses(client, ns).doMine();
        } finally {
            System.setOut(old);
        }
        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(buf.toByteArray()));
        XPath x = XPathFactory.newInstance().newXPath();
        String m = "/INSTANCEMINE/";
        assertEquals("4", x.evaluate("count(" + m + "INSTANCE[@CLASS='CIM_StorageVolume'])", d));
        // For a vendor class, CLASS holds the CIM_ class reported for it and REALCLASS holds the
        // actual class.
        assertEquals("CIM_StorageConfigurationService",
            x.evaluate(m + "INSTANCE[@REALCLASS='SIM_StorageConfigurationService']/@CLASS", d));
        // A vendor association whose nearest CIM_ class is a root class.
        assertEquals("2", x.evaluate("count(" + m + "ASSOCIATION[@REALCLASS='Solaris_SystemDevice'][@CLASS='CIM_SystemDevice'])", d));
        assertEquals("true", x.evaluate("starts-with(" + m + "ASSOCIATION[@CLASS='CIM_StorageSynchronized']/KEY[@NAME='SyncedElement']/@ALIAS, '$StorageVolume')", d));
        // Every association end names the alias of a mined instance.
        assertEquals("0", x.evaluate("count(" + m + "ASSOCIATION/KEY[not(@ALIAS = " + m + "INSTANCE/@ALIAS)])", d));
        assertEquals("36", x.evaluate("count(" + m + "ASSOCIATION)", d));
    }

    @Test
    void valuesHoldingNullAreLeftOut() throws Exception {
        CIMInstance ci = client.getClass(new CIMObjectPath("CIM_TapeDrive"), false).newInstance();
        // The cast selects the CIMValue(Object) constructor, which gives a value that holds null.
        ci.setProperty("ElementName", new CIMValue((Object) null));
        Vector status = new Vector();
        status.add(new UnsignedInt16(2));
        status.add(null);
        ci.setProperty("OperationalStatus", new CIMValue(status));
        MineClasses m = new MineClasses(client, ns);
        assertNull(m.getCaption("CIM_TapeDrive", ci));
        StringOutputHandler out = new StringOutputHandler();
        out.clear();
        PrintBuf pb = new PrintBuf(out);
        m.printInstance(pb, ci);
        pb.flushCache();
        // Only the non-null element 2 of OperationalStatus is printed. ElementName does not appear
        // at all.
        assertEquals("<PARAM.ARRAY NAME=\"OperationalStatus\" TYPE=\"uint16\"><VALUE>2</VALUE></PARAM.ARRAY>", out.getString().trim());
    }
}
