/*
 * Runs a whole indication round trip inside one JVM. start() points the repository at a fresh
 * temporary directory, starts the local server and client, compiles the schema, and registers a
 * listener that puts each received indication into the shared queue. The test creates filters and
 * subscriptions that point at the listener's handler. It makes indications by creating and then
 * deleting Test_ProcessIndication instances, and waits for each delivery through nextReceived().
 * Expected messages are read in order from one queue, so each assertion depends on how many
 * subscriptions match at that moment.
 */
package org.ralraria.wbem.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMValue;
import org.ralraria.wbemcfg.GlobalConfig;
import org.ralraria.wbemcmd.cimom.CIMServer;
import org.ralraria.wbemcmd.mof.MOFComp;

/**
 * The indication path in process: a subscription made through CIMClient (protocol 3), an
 * indication instance created in the repository, and the CIMHTTPListener receiving it over HTTP.
 */
public class IndicationTest {

    static CIMClient cc;
    /**
     * Filled by the listener's callback and drained by nextReceived() with a timeout, so the test
     * thread can wait for deliveries that arrive asynchronously.
     */
    static LinkedBlockingQueue received = new LinkedBlockingQueue();
    static CIMHTTPListener listener;

    @BeforeAll
    static void start() throws Exception {
        // This must be set before createLocalServer so the server's repository lives in a new
        // empty directory; the separator is appended because the directory is used as a path
        // prefix.
        GlobalConfig.persistenceDir = Files.createTempDirectory("ind").toString() + File.separator;
        CIMNameSpace ns = new CIMNameSpace("", "root");
        CIMServer.createLocalServer(ns);
        cc = new CIMClient(ns, null, null, 3);
        loadSchema(ns);
        // The anonymous subclass overrides indicationOccured and only queues the indication
        // carried by the event; all checks on it are made on the test thread.
        listener = new CIMHTTPListener("testIt", "primary") {
            public void indicationOccured(CIMEvent e) {
                received.add(e.getIndication());
            }
        };
        cc.addCIMListener(listener);
    }

    @AfterAll
    static void stop() {
        listener.stop();
    }

    static void loadSchema(CIMNameSpace ns) throws Exception {
        // A result of 0 is taken as a successful compile into the "root" namespace; anything else
        // fails the setup.
        assertEquals(0, MOFComp.compile(new String[] {"-l", "-u", "-n", "root", "src/main/mof/schema.mof"}));
    }

    /**
     * The filter is created first because the subscription's Filter property holds the path that
     * createInstance returns for it. The subscription's own path is returned so the caller can
     * delete it later.
     */
    static CIMObjectPath subscribe(String name, String query, CIMObjectPath handler) throws Exception {
        CIMInstance f = cc.getClass(new CIMObjectPath("CIM_IndicationFilter"), false).newInstance();
        f.setProperty("SystemCreationClassName", new CIMValue("primary"));
        f.setProperty("SystemName", new CIMValue("test"));
        f.setProperty("CreationClassName", new CIMValue("CIM_IndicationFilter"));
        f.setProperty("Name", new CIMValue(name));
        f.setProperty("Query", new CIMValue(query));
        // The object path is built from the class name and the key values just set, so the
        // instance is addressed by those keys.
        CIMObjectPath fp = cc.createInstance(new CIMObjectPath(f.getClassName(), f.getKeyValuePairs()), f);
        CIMInstance s = cc.getClass(new CIMObjectPath("CIM_IndicationSubscription"), false).newInstance();
        s.setProperty("Filter", new CIMValue(fp));
        s.setProperty("Handler", new CIMValue(handler));
        return cc.createInstance(new CIMObjectPath(s.getClassName(), s.getKeyValuePairs()), s);
    }

    /**
     * Incremented before each use, so identifiers run ind1, ind2, and so on, and no two
     * indications share a key.
     */
    static int serial = 0;

    // creates an indication and deletes it again, so that its path is free for the next one
    static void indicate(String message) throws Exception {
        CIMInstance ci = cc.getClass(new CIMObjectPath("Test_ProcessIndication"), false).newInstance();
        ci.setProperty("IndicationIdentifier", new CIMValue("ind" + (++serial)));
        ci.setProperty("Message", new CIMValue(message));
        // createInstance returns the new path, which goes straight to deleteInstance, so only the
        // creation is expected to raise the indication.
        cc.deleteInstance(cc.createInstance(new CIMObjectPath(ci.getClassName(), ci.getKeyValuePairs()), ci));
    }

    static String nextReceived() throws Exception {
        // Waits at most 20 seconds; a timeout returns null and fails the next assertion with "no
        // indication received".
        CIMInstance ci = (CIMInstance) received.poll(20, TimeUnit.SECONDS);
        assertNotNull(ci, "no indication received");
        assertEquals("Test_ProcessIndication", ci.getClassName());
        // The first getValue gives the CIMValue and the second gives the Java value inside it.
        assertTrue(ci.getProperty("IndicationIdentifier").getValue().getValue().toString().startsWith("ind"));
        return ci.getProperty("Message").getValue().getValue().toString();
    }

    /**
     * Subscribe, create indications, receive them with their properties; then the rules: a filter
     * whose WHERE rejects the indication, a deleted subscription, an unreachable handler.
     */
    @Test
    void deliversSelectedIndicationsOnly() throws Exception {
        CIMObjectPath handler = listener.getHandlerPath();
        // The returned path is kept so this subscription can be removed later in the test.
        CIMObjectPath sub = subscribe("all", "select * from CIM_ProcessIndication", handler);
        indicate("first");
        assertEquals("first", nextReceived());

        // a second filter whose WHERE rejects "second" but accepts "third"
        subscribe("some", "SELECT * FROM Test_ProcessIndication WHERE Message <> 'second'", handler);
        // "second" matches only the "all" filter, while "third" matches both filters, which is why
        // "third" is expected twice below.
        indicate("second");
        indicate("third");
        assertEquals("second", nextReceived());
        assertEquals("third", nextReceived());
        assertEquals("third", nextReceived());

        // after the first subscription is deleted only the second one delivers
        cc.deleteInstance(sub);
        indicate("fourth");
        indicate("second");
        indicate("fifth");
        // Only the "some" filter is left, so the "second" between these two is rejected and does
        // not appear in the queue.
        assertEquals("fourth", nextReceived());
        assertEquals("fifth", nextReceived());

        // a handler nobody listens at: the create succeeds, the other subscription still delivers
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = closed.getLocalPort();
        closed.close();
        CIMInstance h = cc.getClass(new CIMObjectPath("CIM_IndicationHandlerCIMXML"), false).newInstance();
        h.setProperty("SystemCreationClassName", new CIMValue("primary"));
        h.setProperty("SystemName", new CIMValue("test"));
        h.setProperty("CreationClassName", new CIMValue("CIM_IndicationHandlerCIMXML"));
        h.setProperty("Name", new CIMValue("nobody"));
        h.setProperty("Destination", new CIMValue("http://localhost:" + port + "/"));
        CIMObjectPath dead = cc.createInstance(new CIMObjectPath(h.getClassName(), h.getKeyValuePairs()), h);
        subscribe("dead", "select * from Test_ProcessIndication", dead);
        indicate("sixth");
        indicate("seventh");
        // Each message arrives once, through "some", because the delivery to the dead handler
        // never reaches the queue.
        assertEquals("sixth", nextReceived());
        assertEquals("seventh", nextReceived());
        // An empty queue shows that no extra copy of "sixth" or "seventh" came through.
        assertEquals(0, received.size());
    }
}
