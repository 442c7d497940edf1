/*
 * Drives the web application's servlets end to end. start() loads the schema and the sample
 * devices into a local repository and serves it over HTTP on a port the system picks. It then
 * writes an application directory whose CIMOM list has that server enabled and an unreachable one
 * disabled. The tests call doGet and doPost directly through ServletDoubles and read back the
 * syslist.xml and cimomlist.xml files the servlets rewrite. The static web directory is shared, so
 * the inventory left by one test is seen by the tests after it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMClient;
import org.ralraria.wbemcfg.GlobalConfig;
import org.ralraria.wbemcmd.cimom.CIMServer;
import org.ralraria.wbemcmd.mof.MOFComp;
import org.ralraria.wbemcmd.xml.HTTPServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import client.CimomList;
import client.SysList;

/**
 * The web application's jobs through its servlets, against an object manager in this JVM: the
 * schema and the sample devices, served over CIM-XML on a free port of 127.0.0.1.
 */
public class WebServletTest
{
    static HTTPServer server;
    static String url;
    static File web;
    /**
     * These are the context parameters given to every servlet's init. The list files are named
     * relative to the application directory, which is where webApp writes them.
     */
    static Map<String, String> params = Map.of("cimomList", "cimomlist.xml", "sysList", "syslist.xml",
					       "eventList", "eventlist.xml", "useProxy", "", "showAdmin", "true");

    @BeforeAll
    static void start() throws Exception
    {
	GlobalConfig.persistenceDir = Files.createTempDirectory("web").toString() + File.separator;
	CIMServer.createLocalServer(new CIMNameSpace("", "root"));
	assertEquals(0, MOFComp.compile(new String[] { "-l", "-u", "-n", "root/cimv2", "src/main/mof/schema.mof" }));
	assertEquals(0, MOFComp.compile(new String[] { "-l", "-u", "-n", "root/cimv2", "stubs/mof/devices.mof" }));
	// Port 0 lets the system choose a free port, which getPort reads back. The daemon thread keeps
	// the serving loop from holding the JVM open.
	server = new HTTPServer(0);
	Thread t = new Thread(server);
	t.setDaemon(true);
	t.start();
	url = "http://127.0.0.1:" + server.getPort();
	// The second entry points at port 1 on loopback and is disabled, so the status page can be
	// checked for skipping it.
	web = webApp("<LIST>" + entry(url, true) + entry("http://127.0.0.1:1", false) + "</LIST>");
    }

    @AfterAll
    static void stop()
    {
	server.close();
    }

    /** A web application directory with the stylesheets, this CIMOM list and an empty inventory. */
    static File webApp(String cimomList) throws Exception
    {
	File dir = Files.createTempDirectory("webapp").toFile();
	// The path is relative to the working directory, so the tests must run from the project root.
	// Only the .xslt stylesheets are copied, and both lists are written fresh.
	for (File f : new File("src/main/webapp").listFiles()) {
	    if (f.getName().endsWith(".xslt")) Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
	}
	Files.writeString(new File(dir, "cimomlist.xml").toPath(), cimomList);
	Files.writeString(new File(dir, "syslist.xml").toPath(), "<INVENTORY/>");
	return dir;
    }

    static String entry(String u, boolean enabled)
    {
	return "<CIMOM><NAME/><URL>" + u + "</URL><NS>root/cimv2</NS><USER>guest</USER><PASS>guest</PASS><ENABLED>"
	    + enabled + "</ENABLED></CIMOM>";
    }

    static String get(javax.servlet.http.HttpServlet s, String query) throws Exception
    {
	StringWriter out = new StringWriter();
	// Each check is separate. A servlet of any other type writes nothing, so the result is an
	// empty string.
	if (s instanceof XSLServlet) ((XSLServlet)s).doGet(ServletDoubles.request(query, Map.of()), ServletDoubles.response(out));
	if (s instanceof InventServlet) ((InventServlet)s).doGet(ServletDoubles.request(query, Map.of()), ServletDoubles.response(out));
	return out.toString();
    }

    static String post(javax.servlet.http.HttpServlet s, String... fields) throws Exception
    {
	Map<String, String> f = new HashMap<String, String>();
	// The arguments are read as name/value pairs, for example ("Action", "Delete") gives
	// {Action=Delete}. An odd count throws ArrayIndexOutOfBoundsException.
	for (int i = 0; i < fields.length; i += 2) f.put(fields[i], fields[i + 1]);
	StringWriter out = new StringWriter();
	if (s instanceof AdminServlet) ((AdminServlet)s).doPost(ServletDoubles.request(null, f), ServletDoubles.response(out));
	if (s instanceof CreateVolume) ((CreateVolume)s).doPost(ServletDoubles.request(null, f), ServletDoubles.response(out));
	return out.toString();
    }

    static SysList sysList() throws Exception
    {
	return SysList.factory(new File(web, "syslist.xml"));
    }

    static int count(SysList s, String name, String type) throws Exception
    {
	int n = 0;
	// Both the name and the type must match. For example, a host listed once as HBA and once as
	// VOLS counts 1 for each pair.
	for (int i = 0; i < s.size(); i++) if (s.getName(i).equals(name) && s.getType(i).equals(type)) n++;
	return n;
    }

    /** Rescan All, then every page, without and with the NAME of each system it shows. */
    @Test
    void rescanAllThenEveryPageShowsTheSystems() throws Exception
    {
	// With no query, InventServlet rescans the enabled CIMOMs. Its status page shows a "url - ns:
	// " line for each CIMOM it reads.
	String status = get(ServletDoubles.init(new InventServlet(), web, params), null);
	assertTrue(status.contains(url + " - root/cimv2: Finishing"), status);
	assertFalse(status.contains("127.0.0.1:1 - "), "the disabled entry is not read");
	SysList s = sysList();
	assertTrue(s.size() >= 5, "array, switch, library, HBA and VOLS: " + s.size());

	// types is indexed by page ID. ID 0 shows every system, and each other ID shows only systems
	// of that TYPE. IDs 2, 3, 5, 7, 9 and 10 also take a NAME and must show it as the heading.
	String[] types = { null, "ARRAY", "ARRAY", "ARRAY", "SWITCH", "SWITCH", "LIBRARY", "LIBRARY", "HBA", "HBA", "VOLS" };
	XSLServlet x = ServletDoubles.init(new XSLServlet(), web, params);
	for (int id = 0; id < types.length; id++) {
	    String page = get(x, "ID=" + id);
	    assertFalse(page.contains("<PRE>"), page);
	    for (int i = 0; i < s.size(); i++) {
		if (types[id] != null && !types[id].equals(s.getType(i))) continue;
		assertTrue(page.contains(">" + s.getName(i) + "<"), "page " + id + " shows " + s.getName(i));
		if (id == 2 || id == 3 || id == 5 || id == 7 || id == 9 || id == 10) {
		    String detail = get(x, "ID=" + id + "&NAME=" + URLEncoder.encode(s.getName(i), "UTF-8"));
		    assertTrue(detail.contains("<h2>" + s.getName(i) + "</h2>"), detail);
		}
	    }
	}
	// A request with no ID must give the summary page, not the last ID's page.
	assertTrue(get(x, null).contains("<h1>Summary of all devices</h1>"), "no ID is the summary, not the last page");
    }

    /** The administration form's Add, Enable, Disable and Delete on the CIMOM list file. */
    @Test
    void adminAddsEnablesDisablesAndDeletesEntries() throws Exception
    {
	File dir = webApp("<LIST/>");
	File f = new File(dir, "cimomlist.xml");
	AdminServlet a = ServletDoubles.init(new AdminServlet(), dir, params);
	// The submitted password must not be echoed on the page. Without an ENABLED field, the entry
	// is stored disabled, as checked below.
	assertFalse(post(a, "Action", "Add", "URL", "http://a:5988", "NS", "root/a", "USER", "u", "PASS", "pw-a").contains("pw-a"));
	post(a, "Action", "Add", "URL", "http://b:5988", "NS", "root/b", "USER", "u", "PASS", "p", "ENABLED", "ON");
	CimomList l = CimomList.factory(f);
	assertEquals(2, l.size());
	assertFalse(l.getEnabled(0));
	assertTrue(l.getEnabled(1));
	assertEquals("root/b", l.getNs(1));

	// Select is the index of the entry in the list file, so 0 is the first entry added.
	post(a, "Action", "Enable", "Select", "0");
	post(a, "Action", "Disable", "Select", "1");
	l = CimomList.factory(f);
	assertTrue(l.getEnabled(0));
	assertFalse(l.getEnabled(1));

	// Delete with no Select gives a message. Deleting index 0 then leaves only the b entry.
	assertTrue(post(a, "Action", "Delete").contains("Must select an entry"));
	post(a, "Action", "Delete", "Select", "0");
	l = CimomList.factory(f);
	assertEquals(1, l.size());
	assertEquals("http://b:5988", l.getUrl(0));
    }

    /**
     * Rescan of one CIMOM replaces the systems of equal NAME and TYPE and adds the others: the
     * host's HBA and VOLS entries share a NAME, and a system of another TYPE with that NAME stays.
     */
    @Test
    void adminRescanMergesByNameAndType() throws Exception
    {
	// The inventory is emptied so the first rescan has nothing to replace and reports Adding.
	Files.writeString(new File(web, "syslist.xml").toPath(), "<INVENTORY/>");
	AdminServlet a = ServletDoubles.init(new AdminServlet(), web, params);
	assertTrue(post(a, "Action", "Rescan", "Select", "0").contains("Adding .. "));
	SysList s = sysList();
	int n = s.size();
	assertTrue(n >= 5);
	// Each scanned system appears once. A twin with the same NAME and TYPE "OTHER" plus the type
	// is then appended, for example ARRAY becomes OTHERARRAY.
	for (int i = 0; i < n; i++) {
	    assertEquals(1, count(s, s.getName(i), s.getType(i)), s.getName(i) + " " + s.getType(i));
	    Element twin = s.getDoc().createElement("SYSTEM");
	    twin.setAttribute("TYPE", "OTHER" + s.getType(i));
	    twin.appendChild(s.createValueElement("NAME", s.getName(i)));
	    s.add(twin);
	}
	s.save(new File(web, "syslist.xml"));

	assertTrue(post(a, "Action", "Rescan", "Select", "0").contains("Updating .. "));
	s = sysList();
	// A size of 2n with every pair counted once shows that the second rescan replaced each
	// original and kept each twin.
	assertEquals(2 * n, s.size());
	for (int i = 0; i < s.size(); i++) assertEquals(1, count(s, s.getName(i), s.getType(i)));
    }

    /** The Create Volume form's post: VolSize is in KB; the volume shows on the page after a rescan. */
    @Test
    void createVolumeOfVolSizeKilobytes() throws Exception
    {
	get(ServletDoubles.init(new InventServlet(), web, params), null);
	Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(web, "syslist.xml"));
	XPath xp = XPathFactory.newInstance().newXPath();
	// This selects the first ARRAY system that has a CONFIGSERVICE. The pool and the setting are
	// the first ones found under it.
	String sys = "/INVENTORY/SYSTEM[@TYPE='ARRAY' and CONFIGSERVICE][1]";
	String page = post(ServletDoubles.init(new CreateVolume(), web, params),
			   "HOSTURL", xp.evaluate(sys + "/HOSTURL", d), "NS", xp.evaluate(sys + "/NS", d),
			   "USER", "guest", "PASS", "guest", "CONFIGSERVICE", xp.evaluate(sys + "/CONFIGSERVICE/CIMCOP", d),
			   "Pool", xp.evaluate("(" + sys + "//POOL)[1]/CIMCOP", d),
			   "Setting", xp.evaluate(sys + "/SET[1]/CIMCOP", d), "VolSize", "3333");
	assertTrue(page.contains("Return value: 0"), page);

	get(ServletDoubles.init(new InventServlet(), web, params), null);
	String cv = get(ServletDoubles.init(new XSLServlet(), web, params),
			"ID=3&NAME=" + URLEncoder.encode(xp.evaluate(sys + "/NAME", d), "UTF-8"));
	// VolSize is in kilobytes: 3333 × 1024 = 3412992, which must appear as a table cell on the ID
	// 3 detail page.
	assertTrue(cv.contains("<td>" + (3333 * 1024) + "</td>"), cv);
    }

    /** A post without a pool gets the parameter problem page and creates nothing. */
    @Test
    void createVolumeRefusesAnEmptyPool() throws Exception
    {
	CIMClient cc = new CIMClient(new CIMNameSpace("", "root/cimv2"), null, null, 3);
	// The volume count is taken before and after the post, to show that nothing was created.
	int before = Collections.list(cc.enumInstances(new CIMObjectPath("CIM_StorageVolume"), true)).size();
	String page = post(ServletDoubles.init(new CreateVolume(), web, params),
			   "HOSTURL", url, "NS", "root/cimv2", "CONFIGSERVICE", "X.Name=\"x\"", "Pool", "",
			   "Setting", "null", "VolSize", "100", "PASS", "pw-cv");
	// The page must report the problem without echoing the submitted password.
	assertTrue(page.contains("Parameter Problem") && !page.contains("pw-cv"), page);
	assertEquals(before, Collections.list(cc.enumInstances(new CIMObjectPath("CIM_StorageVolume"), true)).size());
    }

    /** A missing list parameter is the configuration error; a missing useProxy means no proxy. */
    @Test
    void missingParametersAtInit() throws Exception
    {
	Map<String, String> p = new HashMap<String, String>(params);
	// Init still succeeds without useProxy. Without cimomList, each servlet's init must throw with
	// exactly this message.
	p.remove("useProxy");
	ServletDoubles.init(new InventServlet(), web, p);
	p.remove("cimomList");
	for (HttpServlet s : new HttpServlet[] { new AdminServlet(), new InventServlet(), new XSLServlet() }) {
	    assertEquals("no CIMOMlist specified", assertThrows(ServletException.class, () -> ServletDoubles.init(s, web, p)).getMessage());
	}
    }

    /** A failure shows the error on the page, not the stack trace: here the inventory file is a folder. */
    @Test
    void errorPagesShowNoStackTrace() throws Exception
    {
	File dir = webApp("<LIST/>");
	File f = new File(dir, "syslist.xml");
	// The inventory file is replaced by a directory, so reading it fails. Each page must show a
	// PRE block but no "\tat " stack frame lines.
	f.delete();
	f.mkdir();
	String[] pages = { get(ServletDoubles.init(new XSLServlet(), dir, params), "ID=0"),
			   get(ServletDoubles.init(new InventServlet(), dir, params), null),
			   post(ServletDoubles.init(new AdminServlet(), dir, params), "Action", "Enable", "Select", "9") };
	for (String page : pages) assertTrue(page.contains("<PRE>") && !page.contains("\tat "), page);
    }
}
