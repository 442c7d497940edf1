/*
 * Builds a CIM repository in a new temporary directory and compiles the schema and sample device
 * MOF into root/cimv2. It then runs CInvent against that repository and checks the XML inventory
 * it writes, using XPath queries. load runs once, before any test, and fills the static namespace
 * and client that every test shares. inventory() runs a new CInvent walk each time it is called,
 * so it sees whatever the repository holds at that moment. The instances compiled by
 * devicesWithoutPhysicalPackageAreListed are never removed, so they stay in the repository for any
 * test that runs after it.
 */
package client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMValue;
import org.ralraria.wbem.client.CIMClient;
import org.ralraria.wbemcfg.GlobalConfig;
import org.ralraria.wbemcmd.cimom.CIMServer;
import org.ralraria.wbemcmd.mof.MOFComp;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * CInvent's walk over the sample devices in a local repository.
 */
class CInventTest {
    static CIMNameSpace ns;
    static CIMClient client;

    @BeforeAll
    static void load() throws Exception {
        // The temporary directory is assigned before the local server is created, and the value
        // ends with a separator.
        GlobalConfig.persistenceDir = Files.createTempDirectory("cinvent").toString() + File.separator;
        CIMServer.createLocalServer(new CIMNameSpace("", "root"));
        // MOFComp.compile returns 0 when it succeeds. The schema is compiled first because the
        // instances in devices.mof need their classes to exist.
        assertEquals(0, MOFComp.compile(new String[] {"-l", "-u", "-n", "root/cimv2", "src/main/mof/schema.mof"}));
        assertEquals(0, MOFComp.compile(new String[] {"-l", "-u", "-n", "root/cimv2", "stubs/mof/devices.mof"}));
        ns = new CIMNameSpace("", "root/cimv2");
        client = new CIMClient(ns, null, null, 3);
    }

    /**
     * CInvent writes its XML into the StringOutputHandler. finish is called before the buffered
     * text is read out and parsed into a DOM for the XPath checks.
     */
    static Document inventory() throws Exception {
        StringOutputHandler out = new StringOutputHandler();
        new CInvent(client, ns, out, "u", "p").doCInvent();
        out.finish();
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(out.getString())));
    }

    @Test
    void inventoryHoldsEveryDevice() throws Exception {
        Document d = inventory();
        XPath x = XPathFactory.newInstance().newXPath();
        // Selects the ARRAY system named array1. Most of the checks below are paths under this
        // node.
        String a = "/INVENTORY/SYSTEM[@TYPE='ARRAY'][NAME='array1']";
        // XPath evaluate returns the string form of count(), and a whole number has no decimal
        // point, so the expected value is "4". The VOLS system is left out of this count and
        // checked on its own at the end of the test.
        assertEquals("4", x.evaluate("count(/INVENTORY/SYSTEM[@TYPE!='VOLS'])", d));
        assertEquals("array1-ctl", x.evaluate(a + "/SUBSYS/NAME", d));
        assertEquals("array1:caps:service", x.evaluate(a + "/CONFIGSERVICE/CAPABILITY/INSTANCE/KEY[@NAME='InstanceID']", d));
        assertEquals("2", x.evaluate("count(" + a + "/SET)", d));
        // The child pool is nested in its parent, with its volume, the replica of vol1.
        assertEquals("array1:pool2", x.evaluate(a + "/POOL/POOL/KEY[@NAME='InstanceID']", d));
        assertEquals("vol1", x.evaluate(a + "/POOL/POOL/VOL/SYNC/SOURCE/KEY[@NAME='DeviceID']", d));
        // 68719476736 is 2^36. It is compared as text, so CALCSIZE must be written as a plain
        // integer with no grouping or exponent.
        assertEquals("68719476736", x.evaluate(a + "/POOL/VOL[KEY[@NAME='DeviceID']='vol1']/CALCSIZE", d));
        assertEquals("2", x.evaluate("count(" + a + "/VOLUMES/VOL)", d));
        assertEquals("Rack 1, U10-U14", x.evaluate(a + "/PACKAGE[PRODUCT/KEY='ES-1000 disk array']/LOCATION", d));
        // TOP is an attribute, so the XPath yields its text. The expected value is the string
        // "false", not a boolean.
        assertEquals("false", x.evaluate(a + "/PACKAGE/PRODUCT[KEY='ES-CTL controller']/@TOP", d));
        assertEquals("2", x.evaluate("count(/INVENTORY/SYSTEM[@TYPE='SWITCH'][NAME='switch1']/PORT)", d));
        String l = "/INVENTORY/SYSTEM[@TYPE='LIBRARY'][NAME='library1']";
        assertEquals("library1-drive1-package", x.evaluate(l + "/TAPEDRIVE/PHYSICAL/KEY[@NAME='Tag']", d));
        assertEquals("2", x.evaluate("count(" + l + "/TAPEMEDIA)", d));
        assertEquals("2", x.evaluate("count(/INVENTORY/SYSTEM[@TYPE='HBA'][NAME='host1']/HBA[PRODUCT]/PORT)", d));
        // host1 appears twice: once as an HBA system and once as a VOLS system. The name alone
        // does not tell them apart; the TYPE attribute does.
        assertEquals("2", x.evaluate("count(/INVENTORY/SYSTEM[@TYPE='VOLS'][NAME='host1']/VOL)", d));
    }

    @Test
    void devicesWithoutPhysicalPackageAreListed() throws Exception {
        Path mof = Files.createTempFile("nopackage", ".mof");
        // Inside the text block, \\" becomes \" in the MOF file, which is an escaped quote within
        // the GroupComponent reference string. The drive and the port are linked to existing
        // systems, but no physical package is given for either.
        Files.writeString(mof, """
            instance of CIM_TapeDrive as $Drive { SystemCreationClassName = "CIM_StorageLibrary";
                SystemName = "library1"; CreationClassName = "CIM_TapeDrive"; DeviceID = "library1-drive2"; };
            instance of CIM_SystemDevice { PartComponent = $Drive;
                GroupComponent = "CIM_StorageLibrary.CreationClassName=\\"CIM_StorageLibrary\\",Name=\\"library1\\""; };
            instance of CIM_FCPort as $Port { SystemCreationClassName = "CIM_ComputerSystem";
                SystemName = "host1"; CreationClassName = "CIM_FCPort"; DeviceID = "host1-hba1-port0"; };
            instance of CIM_SystemDevice { PartComponent = $Port;
                GroupComponent = "CIM_ComputerSystem.CreationClassName=\\"CIM_ComputerSystem\\",Name=\\"host1\\""; };
            """);
        assertEquals(0, MOFComp.compile(new String[] {"-l", "-n", "root/cimv2", mof.toString()}));
        Document d = inventory();
        XPath x = XPathFactory.newInstance().newXPath();
        // The extra drive must still appear under its library, even though it has no PHYSICAL
        // child.
        assertEquals("1", x.evaluate("count(//TAPEDRIVE[KEY='library1-drive2'][not(PHYSICAL)])", d));
        // The port with no package lands under an HBA element that has no KEY of its own.
        assertEquals("1", x.evaluate("count(//HBA[not(KEY)]/PORT[KEY='host1-hba1-port0'])", d));
    }

    @Test
    void eventListIndexesAddedInstances() throws Exception {
        // This test does not use inventory(). It gets the indication class from the running
        // server, sets one property on an instance, and reads it back through EventList, where the
        // property is looked up by its upper-case name.
        EventList el = EventList.factory(DocumentBuilderFactory.newInstance().newDocumentBuilder());
        CIMInstance ci = client.getClass(new CIMObjectPath("Test_ProcessIndication"), false).newInstance();
        ci.setProperty("Message", new CIMValue("hello"));
        el.addInstance(ci);
        assertEquals(1, el.size());
        assertEquals("hello", el.getValue(0, "MESSAGE"));
    }
}
