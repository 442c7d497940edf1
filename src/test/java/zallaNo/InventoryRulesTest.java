/*
 * Loads the shipped schema and sample devices once into a fresh local repository, then checks how
 * SysVector, PoolVector and ComponentVector read them. Covers sorting systems into kinds,
 * following pool allocation one level at a time, default values for absent properties, and null
 * elements inside an array property.
 */
package zallaNo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMValue;
import org.ralraria.wbem.cim.UnsignedInt16;
import org.ralraria.wbem.client.CIMClient;
import org.ralraria.wbemcmd.cimom.CIMServer;
import org.ralraria.wbemcmd.mof.MOFComp;

/**
 * The rules the inventory walk rests on, over the sample devices in a local repository.
 */
class InventoryRulesTest {
    static CIMNameSpace ns;
    static CIMClient client;

    @BeforeAll
    static void load() throws Exception {
        // Set before createLocalServer so the repository is created in a new temp folder.
        org.ralraria.wbemcfg.GlobalConfig.persistenceDir =
            Files.createTempDirectory("invrules").toString() + File.separator;
        CIMServer.createLocalServer(new CIMNameSpace("", "root"));
        // The schema is compiled before the devices, whose instances use its classes; both must
        // exit 0.
        assertEquals(0, MOFComp.compile(new String[] {"-l", "-u", "-n", "root/cimv2", "src/main/mof/schema.mof"}));
        assertEquals(0, MOFComp.compile(new String[] {"-l", "-u", "-n", "root/cimv2", "stubs/mof/devices.mof"}));
        ns = new CIMNameSpace("", "root/cimv2");
        client = new CIMClient(ns, null, null, 3);
    }

    static CIMObjectPath path(String s) throws Exception {
        CIMObjectPath p = new CIMObjectPath();
        p.parse(s);
        return p;
    }

    @Test
    void systemKindsToldApartByDedicated() throws Exception {
        // Gathers the systems as full instances, which sys.is then sorts into kinds.
        SysVector sys = new SysVector(ComponentVector.INSTANCE, client, ns);
        // Top-level systems only: array1-ctl is part of array1.
        assertEquals(4, sys.size());
        // Each system must match exactly the kind its name implies, and none may be UNKNOWN.
        for (int n = 0; n < sys.size(); n++) {
            String name = sys.getParameterStr(n, "Name");
            assertEquals(name.equals("array1"), sys.is(n, SysVector.STORAGE_ARRAY), name);
            assertEquals(name.equals("switch1"), sys.is(n, SysVector.SWITCH), name);
            assertEquals(name.equals("library1"), sys.is(n, SysVector.LIBRARY), name);
            assertEquals(false, sys.is(n, SysVector.UNKNOWN), name);
        }
    }

    @Test
    void poolsNestWithoutLooping() throws Exception {
        CIMObjectPath array = path("CIM_ComputerSystem.CreationClassName=\"CIM_ComputerSystem\",Name=\"array1\"");
        // The array has one top pool found through SYSPOOL; paths alone are enough to start the
        // next step.
        PoolVector top = new PoolVector(array, PoolVector.SYSPOOL, ComponentVector.OBJPATH, client, ns);
        assertEquals(1, top.size());
        // One level down from the top pool is pool2 of array1.
        PoolVector child = new PoolVector(top.getPath(0), PoolVector.ALLOCFROMPOOL, ComponentVector.INSTANCE, client, ns);
        assertEquals(1, child.size());
        assertEquals("array1:pool2", child.getParameterStr(0, "InstanceID"));
        // The parent is not found again from the child.
        assertEquals(0, new PoolVector(child.getPath(0), PoolVector.ALLOCFROMPOOL, ComponentVector.INSTANCE, client, ns).size());
    }

    @Test
    void missingPropertyReadsEmpty() throws Exception {
        // Holds the path only; each getter below reads its property from that path.
        ComponentVector lib = new ComponentVector(ComponentVector.OBJPATH, client, ns);
        lib.add(path("CIM_StorageLibrary.CreationClassName=\"CIM_StorageLibrary\",Name=\"library1\""));
        // The library has no Dedicated values, so the result is an empty vector.
        assertTrue(lib.getParameterStrVector(0, "Dedicated").isEmpty());
        // Absent or unset properties read as defaults: an empty string, 0 for int, BigInteger.ZERO
        // for big integers.
        assertEquals("", lib.getParameterStr(0, "PrimaryOwnerNameX"));
        assertEquals(0, lib.getParameterInt(0, "InfoFormat"));
        assertEquals(BigInteger.ZERO, lib.getParameterBI(0, "BlockSize"));
        assertEquals("library1", lib.getParameterStr(0, "Name"));
    }

    @Test
    void nullArrayElementsAreLeftOut() throws Exception {
        // A new instance that is never stored in the repository.
        CIMInstance ci = client.getClass(new CIMObjectPath("CIM_ComputerSystem"), false).newInstance();
        Vector dedicated = new Vector();
        dedicated.add(null);
        dedicated.add(new UnsignedInt16(15));
        ci.setProperty("Dedicated", new CIMValue(dedicated));
        // clear empties whatever the constructor gathered, so ci is the only entry.
        SysVector sys = new SysVector(null, ComponentVector.INSTANCE, client, ns);
        sys.clear();
        sys.add(ci);
        // The null element is skipped, and the remaining one still marks the system as a storage
        // array.
        assertTrue(sys.is(0, SysVector.STORAGE_ARRAY));
    }
}
