/*
 * Serves the local server over RMI the way CIMServer.main binds it. bind() points the repository
 * at a temporary directory, compiles Test_Thing into "root", finds a free port, and binds
 * CIMServerRemote and a ConfigManagerImpl in a new registry on that port. One test reaches the
 * repository through a remote client, and the other changes GlobalConfig through the ConfigManager
 * stub. Both depend on the static registry and port that bind() sets.
 */
package org.ralraria.wbemcmd.cimom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMValue;
import org.ralraria.wbem.client.CIMClient;
import org.ralraria.wbemcfg.GlobalConfig;
import org.ralraria.wbemcmd.mof.MOFComp;

/**
 * RMI access as CIMServer.main binds it: CIMClient protocol 1 through the CIMOM binding, and
 * configuration updates through the ConfigManager binding, on a registry on a free port.
 */
class RMIAccessTest {

    static Registry registry;
    static int port;

    @BeforeAll
    static void bind() throws Exception {
        GlobalConfig.persistenceDir = Files.createTempDirectory("rmi").toString() + File.separator;
        CIMServer.createLocalServer(new CIMNameSpace("", "root"));
        // Binding port 0 picks a free port, and the try block closes the socket so the registry
        // can take that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File mof = new File(GlobalConfig.persistenceDir, "thing.mof");
        Files.writeString(mof.toPath(), "qualifier Key : boolean = false, Scope(property, reference);\n"
            + "class Test_Thing { [Key] string Name; };\n");
        assertEquals(0, MOFComp.compile(new String[] {"-l", "-n", "root", mof.getPath()}));
        registry = LocateRegistry.createRegistry(port);
        registry.rebind("CIMOM", new CIMServerRemote());
        ConfigManager cm = new ConfigManager();
        // The configuration properties are loaded before the manager is wrapped and bound.
        cm.loadConfigProperties();
        registry.rebind("ConfigManager", new ConfigManagerImpl(cm));
    }

    @Test
    void clientOverRmiCreatesAndReadsBack() throws Exception {
        // The host part carries the registry's port, so the client connects to this registry and
        // not to a default one.
        CIMClient cc = new CIMClient(new CIMNameSpace("localhost:" + port, "root"), null, null, 1);
        CIMInstance ci = cc.getClass(new CIMObjectPath("Test_Thing"), false).newInstance();
        ci.setProperty("Name", new CIMValue("one"));
        cc.createInstance(new CIMObjectPath("Test_Thing"), ci);
        // Collections.list gathers the enumeration; exactly one instance exists after the create.
        assertEquals(1, java.util.Collections.list(cc.enumInstances(new CIMObjectPath("Test_Thing"), true, false)).size());
        CIMException e = assertThrows(CIMException.class, () -> cc.getClass(new CIMObjectPath("Test_Missing"), false));
        assertEquals("CIM_ERR_NOT_FOUND", e.getID());
    }

    @Test
    void configurationIsUpdatedOrRefusedThroughTheRegistry() throws Exception {
        ConfigManagerIfc config = (ConfigManagerIfc) registry.lookup("ConfigManager");
        // The server runs in the same JVM, so the change shows up directly in GlobalConfig.
        config.updateProperty("DEBUG_XML", "false");
        assertEquals(false, GlobalConfig.DEBUG_XML);
        // The lower-case name updates the same property, so names are matched without regard to
        // case.
        config.updateProperty("debug_xml", "true");
        assertEquals(true, GlobalConfig.DEBUG_XML);
        // The three failure kinds are an unknown name, a value that is not a boolean, and a
        // property that cannot be changed.
        assertThrows(UnrecognizedPropertyException.class, () -> config.updateProperty("NO_SUCH_PROPERTY", "1"));
        assertThrows(InvalidPropertyValueException.class, () -> config.updateProperty("DEBUG_XML", "maybe"));
        assertThrows(NonUpdatablePropertyException.class, () -> config.updateProperty("INTERNAL_RMI_PORT", "2000"));
    }
}
