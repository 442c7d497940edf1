/*
 * Starts the CIM-XML HTTP server inside this JVM on a loopback port the system picks, over a fresh
 * local repository in a temp folder. The @BeforeAll step sends DECLARATIONS and then WITHPATH
 * through XMLComp to that server. So every test sees qualifiers Key and Association, classes
 * T_System, T_Disk and T_SystemDisk, disks d1 and d2, systems s1 and s9, and one link from s1 to
 * d1. Tests use CIMClient for the operations and raw socket requests, built by post, raw and
 * request, for the HTTP answers. GlobalConfig is static and shared, so the authorization test
 * turns requireAuthorization off again when done.
 */
package org.ralraria.wbemcmd.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMValue;
import org.ralraria.wbem.client.CIMClient;
import org.ralraria.wbemcfg.GlobalConfig;
import org.ralraria.wbemcmd.cimom.CIMServer;

/**
 * The CIM-XML server in this JVM on a free loopback port: XMLComp loads a small declaration file,
 * CIMClient protocol 2 runs the operations, raw requests check the HTTP error answers.
 */
public class HTTPServerTest {

    /**
     * Set once in start and closed in stop; the socket helpers read its port.
     */
    static HTTPServer server;
    /**
     * Base URL holding the chosen port, used both by XMLComp and by client.
     */
    static String url;

    /**
     * T_Disk names GrowProvider by class in its Provider qualifier and declares Grow with In
     * parameter By and Out parameter NewSize. The T_SystemDisk instance links s1 to d1 through two
     * key references.
     */
    static final String DECLARATIONS =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
        + "<CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\"><DECLARATION><DECLGROUP>\n"
        + "<QUALIFIER.DECLARATION NAME=\"Key\" TYPE=\"boolean\" ISARRAY=\"false\" OVERRIDABLE=\"false\">"
        + "<SCOPE PROPERTY=\"true\" REFERENCE=\"true\"/><VALUE>false</VALUE></QUALIFIER.DECLARATION>\n"
        + "<QUALIFIER.DECLARATION NAME=\"Association\" TYPE=\"boolean\" ISARRAY=\"false\" OVERRIDABLE=\"false\">"
        + "<SCOPE ASSOCIATION=\"true\"/><VALUE>false</VALUE></QUALIFIER.DECLARATION>\n"
        + "</DECLGROUP><DECLGROUP>\n"
        + "<VALUE.OBJECT><CLASS NAME=\"T_System\"><PROPERTY NAME=\"Name\" TYPE=\"string\">"
        + "<QUALIFIER NAME=\"Key\" TYPE=\"boolean\"><VALUE>true</VALUE></QUALIFIER></PROPERTY></CLASS></VALUE.OBJECT>\n"
        + "<VALUE.OBJECT><CLASS NAME=\"T_Disk\"><QUALIFIER NAME=\"Provider\" TYPE=\"string\"><VALUE>"
        + GrowProvider.class.getName() + "</VALUE></QUALIFIER><PROPERTY NAME=\"Name\" TYPE=\"string\">"
        + "<QUALIFIER NAME=\"Key\" TYPE=\"boolean\"><VALUE>true</VALUE></QUALIFIER></PROPERTY>"
        + "<PROPERTY NAME=\"Size\" TYPE=\"uint32\"/><METHOD NAME=\"Grow\" TYPE=\"uint32\">"
        + "<PARAMETER NAME=\"By\" TYPE=\"uint32\"><QUALIFIER NAME=\"In\" TYPE=\"boolean\"><VALUE>true</VALUE>"
        + "</QUALIFIER></PARAMETER><PARAMETER NAME=\"NewSize\" TYPE=\"uint32\"><QUALIFIER NAME=\"Out\" "
        + "TYPE=\"boolean\"><VALUE>true</VALUE></QUALIFIER></PARAMETER></METHOD></CLASS></VALUE.OBJECT>\n"
        + "<VALUE.OBJECT><CLASS NAME=\"T_SystemDisk\">"
        + "<QUALIFIER NAME=\"Association\" TYPE=\"boolean\"><VALUE>true</VALUE></QUALIFIER>"
        + "<PROPERTY.REFERENCE NAME=\"Sys\" REFERENCECLASS=\"T_System\">"
        + "<QUALIFIER NAME=\"Key\" TYPE=\"boolean\"><VALUE>true</VALUE></QUALIFIER></PROPERTY.REFERENCE>"
        + "<PROPERTY.REFERENCE NAME=\"Disk\" REFERENCECLASS=\"T_Disk\">"
        + "<QUALIFIER NAME=\"Key\" TYPE=\"boolean\"><VALUE>true</VALUE></QUALIFIER></PROPERTY.REFERENCE>"
        + "</CLASS></VALUE.OBJECT>\n"
        + instance("T_System", "s1", null)
        + instance("T_Disk", "d1", "100")
        + instance("T_Disk", "d2", "500")
        + "<VALUE.OBJECT><INSTANCE CLASSNAME=\"T_SystemDisk\">"
        + ref("Sys", "T_System", "s1") + ref("Disk", "T_Disk", "d1")
        + "</INSTANCE></VALUE.OBJECT>\n"
        + "</DECLGROUP></DECLARATION></CIM>\n";

    /** An instance in a DECLGROUP.WITHPATH, created at the path it carries. */
    static final String WITHPATH =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
        + "<CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\"><DECLARATION><DECLGROUP.WITHPATH><VALUE.OBJECTWITHLOCALPATH>"
        + "<LOCALINSTANCEPATH><LOCALNAMESPACEPATH><NAMESPACE NAME=\"root\"/></LOCALNAMESPACEPATH>"
        + "<INSTANCENAME CLASSNAME=\"T_System\"><KEYBINDING NAME=\"Name\"><KEYVALUE VALUETYPE=\"string\">s9</KEYVALUE>"
        + "</KEYBINDING></INSTANCENAME></LOCALINSTANCEPATH>"
        + instance("T_System", "s9", null).replaceAll("</?VALUE.OBJECT>\n?", "") + "</VALUE.OBJECTWITHLOCALPATH>"
        + "</DECLGROUP.WITHPATH></DECLARATION></CIM>\n";

    /**
     * Builds one VALUE.OBJECT instance with key Name; Size is added as uint32 only when size is
     * not null, so T_System instances get none.
     */
    static String instance(String cls, String name, String size) {
        return "<VALUE.OBJECT><INSTANCE CLASSNAME=\"" + cls + "\">"
            + "<PROPERTY NAME=\"Name\" TYPE=\"string\"><QUALIFIER NAME=\"Key\" TYPE=\"boolean\"><VALUE>true</VALUE>"
            + "</QUALIFIER><VALUE>" + name + "</VALUE></PROPERTY>"
            + (size == null ? "" : "<PROPERTY NAME=\"Size\" TYPE=\"uint32\"><VALUE>" + size + "</VALUE></PROPERTY>")
            + "</INSTANCE></VALUE.OBJECT>\n";
    }

    /**
     * Builds a key reference property whose value is the instance name of cls with Name equal to
     * name.
     */
    static String ref(String prop, String cls, String name) {
        return "<PROPERTY.REFERENCE NAME=\"" + prop + "\" REFERENCECLASS=\"" + cls + "\">"
            + "<QUALIFIER NAME=\"Key\" TYPE=\"boolean\"><VALUE>true</VALUE></QUALIFIER>"
            + "<VALUE.REFERENCE><INSTANCENAME CLASSNAME=\"" + cls + "\"><KEYBINDING NAME=\"Name\">"
            + "<KEYVALUE VALUETYPE=\"string\">" + name + "</KEYVALUE></KEYBINDING></INSTANCENAME>"
            + "</VALUE.REFERENCE></PROPERTY.REFERENCE>";
    }

    @BeforeAll
    static void start() throws Exception {
        // A new temp folder each run, so the repository starts empty; it also holds the two XML
        // files.
        File dir = Files.createTempDirectory("xmltest").toFile();
        GlobalConfig.persistenceDir = dir.getAbsolutePath() + File.separator;
        CIMServer.createLocalServer(new CIMNameSpace("", "root"));
        // Port 0 lets the system pick a free port; getPort reports the port actually bound.
        server = new HTTPServer(0);
        Thread t = new Thread(server);
        // A daemon thread, so the server cannot keep the JVM running after the tests.
        t.setDaemon(true);
        t.start();
        url = "http://127.0.0.1:" + server.getPort();

        File decl = new File(dir, "decl.xml");
        FileWriter w = new FileWriter(decl);
        w.write(DECLARATIONS);
        w.close();
        // The declaration file goes first because s9 in the WITHPATH file is an instance of
        // T_System, which that file declares.
        XMLComp.main(new String[] {"-h", url, "-n", "root", decl.getPath()});
        File withPath = new File(dir, "withpath.xml");
        Files.write(withPath.toPath(), WITHPATH.getBytes(StandardCharsets.UTF_8));
        XMLComp.main(new String[] {"-h", url, "-n", "root", withPath.getPath()});
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /**
     * Connects over HTTP to root; null user and password send no credentials.
     */
    static CIMClient client(String user, String password) throws CIMException {
        return new CIMClient(new CIMNameSpace(url, "root"), user, password);
    }

    /**
     * Builds a T_Disk path with the single key Name.
     */
    static CIMObjectPath disk(String name) {
        Vector keys = new Vector();
        keys.addElement(new org.ralraria.wbem.cim.CIMProperty("Name", new CIMValue(name)));
        return new CIMObjectPath("T_Disk", keys);
    }

    /**
     * Counts by draining the enumeration, which cannot be read again afterwards.
     */
    static int count(Enumeration e) {
        int n = 0;
        for (; e.hasMoreElements(); e.nextElement()) n++;
        return n;
    }

    /** XMLComp sent the qualifier types, classes and instances of the files. */
    @Test
    void xmlCompLoadsDeclarations() throws Exception {
        CIMClient cc = client(null, null);
        assertNotNull(cc.getQualifierType(new CIMObjectPath("Key")));
        CIMClass c = cc.getClass(new CIMObjectPath("T_Disk"), false);
        assertNotNull(c.getProperty("Size"));
        // Only d1 and d2: operationsOverXml deletes the d3 it creates.
        assertEquals(2, count(cc.enumInstances(new CIMObjectPath("T_Disk"), true)));
        assertEquals(1, count(cc.enumInstances(new CIMObjectPath("T_SystemDisk"), true)));
        CIMObjectPath s9 = new CIMObjectPath();
        // s9 comes from the WITHPATH file, created at the path it carried.
        s9.parse("T_System.Name=\"s9\"");
        assertNotNull(cc.getInstance(s9, false));
    }

    /** Every kind of operation through CIMClient protocol 2. */
    @Test
    void operationsOverXml() throws Exception {
        CIMClient cc = client(null, null);
        // At least the three test classes; the repository may hold more.
        assertTrue(count(cc.enumClass(new CIMObjectPath(""), true)) >= 3);

        CIMInstance d1 = cc.getInstance(disk("d1"), false);
        assertEquals("100", String.valueOf(d1.getProperty("Size").getValue().getValue()));

        CIMInstance d3 = cc.getClass(new CIMObjectPath("T_Disk"), false).newInstance();
        d3.setProperty("Name", new CIMValue("d3"));
        d3.setProperty("Size", new CIMValue("7"));
        // Creating, changing, reading back and deleting d3 run in this order, and the last step
        // removes d3 so the other tests still see two disks.
        cc.createInstance(new CIMObjectPath("T_Disk"), d3);
        d3.setProperty("Size", new CIMValue("8"));
        cc.setInstance(disk("d3"), d3);
        // cc.getProperty returns the CIMValue itself, so one getValue call fewer than when reading
        // through the instance.
        assertEquals("8", String.valueOf(cc.getProperty(disk("d3"), "Size").getValue()));
        cc.setProperty(disk("d3"), "Size", new CIMValue("9"));
        assertEquals("9", String.valueOf(cc.getInstance(disk("d3"), false).getProperty("Size").getValue().getValue()));
        // d1, d2 and the new d3.
        assertEquals(3, count(cc.enumInstances(new CIMObjectPath("T_Disk"), true, false)));
        cc.deleteInstance(disk("d3"));

        Vector keys = new Vector();
        keys.addElement(new org.ralraria.wbem.cim.CIMProperty("Name", new CIMValue("s1")));
        CIMObjectPath s1 = new CIMObjectPath("T_System", keys);
        Enumeration e = cc.associatorNames(s1, null, null, null, null);
        // The regex keeps the text inside the double quotes of the returned path, here the key
        // value d1.
        assertEquals("d1", ((CIMObjectPath) e.nextElement()).toString().replaceAll(".*\"(.*)\".*", "$1"));
        // s1 has one link, to d1, so each of the four association calls finds exactly one result.
        assertEquals(1, count(cc.associators(s1, null, null, null, null, true, false, null)));
        assertEquals(1, count(cc.referenceNames(s1, null, null)));
        assertEquals(1, count(cc.references(s1, null, null, true, false, null)));

        // d1 has Size 100 and d2 500, and d3 is gone, so only d2 passes Size > 200.
        assertEquals(1, count(cc.execQuery(new CIMObjectPath("T_Disk"), "SELECT * FROM T_Disk WHERE Size > 200", 1)));

        Vector in = new Vector();
        Vector out = new Vector();
        in.addElement(new org.ralraria.wbem.cim.CIMProperty("By", new CIMValue("5")));
        // The provider reads d1's Size of 100 and adds By of 5, giving NewSize 105 and a return
        // value of 0.
        CIMValue ret = cc.invokeMethod(disk("d1"), "Grow", in, out);
        assertEquals("0", String.valueOf(ret.getValue()));
        assertEquals("105", String.valueOf(((org.ralraria.wbem.cim.CIMProperty) out.elementAt(0)).getValue().getValue()));
    }

    /** Serves T_Disk.Grow: NewSize = Size + By, returns 0. */
    public static class GrowProvider {
        /**
         * Reads the target's current Size through the handle, adds the first in-parameter whatever
         * its name, appends NewSize as an out-parameter and returns 0.
         */
        public CIMValue invokeMethod(org.ralraria.wbem.client.CIMOMHandle handle, CIMObjectPath path,
                                     String methodName, Vector inParams, Vector outParams) throws CIMException {
            // String.valueOf followed by Long.parseLong makes the sum in long, whatever wrapper
            // type the value arrives in.
            long size = Long.parseLong(String.valueOf(handle.getInstance(path, false).getProperty("Size").getValue().getValue()));
            long by = Long.parseLong(String.valueOf(((org.ralraria.wbem.cim.CIMProperty) inParams.elementAt(0)).getValue().getValue()));
            outParams.addElement(new org.ralraria.wbem.cim.CIMProperty("NewSize",
                new CIMValue(new org.ralraria.wbem.cim.UnsignedInt32(size + by))));
            return new CIMValue(new org.ralraria.wbem.cim.UnsignedInt32(0));
        }
    }

    /** A CIM error comes back with its id: a missing instance is CIM_ERR_NOT_FOUND. */
    @Test
    void cimErrorReachesClient() throws Exception {
        try {
            // No disk is named nothing, so the call must throw; fail catches the case where it
            // returns.
            client(null, null).getInstance(disk("nothing"), false);
            fail("no error");
        } catch (CIMException ce) {
            assertEquals("CIM_ERR_NOT_FOUND", ce.getID());
        }
    }

    /** With requireAuthorization, no credentials get a Basic realm challenge, wrong ones an exception that names authorization. */
    @Test
    void authorizationRefused() throws Exception {
        // Changes static config for this test only; finally switches requireAuthorization off
        // again so other tests run without credentials.
        GlobalConfig.basicAuthModule = TestAuthorizer.class.getName();
        GlobalConfig.requireAuthorization = true;
        try {
            assertNotNull(client("admin", "secret").getClass(new CIMObjectPath("T_Disk"), false));
            // A raw post sends no Authorization header, so the answer must be the Basic challenge.
            String challenge = post(request(" ID=\"9\"", "EnumerateInstanceNames"));
            assertTrue(challenge.indexOf("WWW-Authenticate: Basic realm=\"") != -1, challenge);
            // The wrong password must throw; the catch then checks that the text names
            // authorization.
            client("admin", "wrong").getClass(new CIMObjectPath("T_Disk"), false);
            fail("no error");
        } catch (CIMException ce) {
            assertTrue(ce.toString().toLowerCase().indexOf("authorization") > 0, ce.toString());
        } finally {
            GlobalConfig.requireAuthorization = false;
        }
    }

    /** Accepts admin/secret only. */
    public static class TestAuthorizer implements Authorizer {
        public void init() {
        }

        /**
         * Only the exact pair admin and secret passes; calling equals on the literals also makes a
         * null user or password fail.
         */
        public boolean authenticate(String user, String password) {
            return "admin".equals(user) && "secret".equals(password);
        }

        public boolean optionsRequireLogin() {
            return false;
        }
    }

    /**
     * Wraps an XML body in a POST to /cimom with its UTF-8 length; Connection: close asks the
     * server to close after its answer, which ends the read loop in raw.
     */
    static String post(String body) throws Exception {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        return raw("POST /cimom HTTP/1.1\r\nHost: localhost\r\nContent-Type: application/xml\r\n"
            + "Content-Length: " + data.length + "\r\nConnection: close\r\n\r\n", data);
    }

    /**
     * Sends the head as ISO-8859-1 and then the body, reads until the stream ends and decodes the
     * whole answer, headers included, as UTF-8.
     */
    static String raw(String head, byte[] data) throws Exception {
        Socket s = new Socket(InetAddress.getLoopbackAddress(), server.getPort());
        try {
            OutputStream os = s.getOutputStream();
            os.write(head.getBytes(StandardCharsets.ISO_8859_1));
            os.write(data);
            os.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            s.close();
        }
    }

    /**
     * A minimal intrinsic call on root for class T_Disk; messageAttrs goes in before
     * PROTOCOLVERSION, so passing an empty string leaves out the ID.
     */
    static String request(String messageAttrs, String method) {
        return "<?xml version=\"1.0\"?><CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\"><MESSAGE" + messageAttrs
            + " PROTOCOLVERSION=\"1.0\"><SIMPLEREQ><IMETHODCALL NAME=\"" + method + "\">"
            + "<LOCALNAMESPACEPATH><NAMESPACE NAME=\"root\"/></LOCALNAMESPACEPATH>"
            + "<IPARAMVALUE NAME=\"ClassName\"><CLASSNAME NAME=\"T_Disk\"/></IPARAMVALUE>"
            + "</IMETHODCALL></SIMPLEREQ></MESSAGE></CIM>";
    }

    /** Unreadable requests get 400 with a CIMError header, OPTIONS the capabilities, an unknown operation a CIM error. */
    @Test
    void badRequests() throws Exception {
        String ok = post(request(" ID=\"7\"", "EnumerateInstanceNames"));
        assertTrue(ok.startsWith("HTTP/1.1 200"), ok);
        // The answer echoes message ID 7 and carries the key values of the disks.
        assertTrue(ok.indexOf("<MESSAGE ID=\"7\"") != -1 && ok.indexOf("KEYVALUE") != -1, ok);

        // SIMPLEREQ and MESSAGE are never closed, so the XML is not well-formed.
        String malformed = post("<CIM><MESSAGE ID=\"1\"><SIMPLEREQ></CIM>");
        assertTrue(malformed.startsWith("HTTP/1.1 400"), malformed);
        assertTrue(malformed.indexOf("CIMError: request-not-well-formed") != -1, malformed);

        // The same request without an ID attribute also gets 400 and a CIMError header.
        String noId = post(request("", "EnumerateInstanceNames"));
        assertTrue(noId.startsWith("HTTP/1.1 400"), noId);
        assertTrue(noId.indexOf("CIMError:") != -1, noId);

        // OPTIONS has no body, so an empty byte array is sent.
        String options = raw("OPTIONS /cimom HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n", new byte[0]);
        assertTrue(options.startsWith("HTTP/1.1 200") && options.indexOf("CIMProtocolVersion: 1.0") != -1, options);

        // An unknown method name still gets HTTP 200; the failure comes as an ERROR element with
        // code 7 inside the CIM answer.
        String unknown = post(request(" ID=\"8\"", "NoSuchOperation"));
        assertTrue(unknown.startsWith("HTTP/1.1 200"), unknown);
        assertTrue(unknown.indexOf("<ERROR CODE=\"7\"") != -1, unknown);
    }
}
