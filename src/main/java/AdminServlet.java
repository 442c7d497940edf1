/*
 * Web administration page for the list of CIMOM connections kept in the file named by the
 * cimomList context parameter. GET loads that list and renders it through formOut: an add form,
 * then a table whose radio buttons carry each row's position. POST reads the submitted fields,
 * applies one action to the selected row (add, enable, disable, delete, rescan, or turning
 * indications on or off), saves the list and renders it again. A rescan queries one CIMOM through
 * CInvent and merges the systems it reports into the system list file. File paths are resolved
 * once in init and shared by every request.
 */
import client.CInvent;
import client.CimomList;
import client.HtmlUtils;
import client.MyIndicationHandler;
import client.StringOutputHandler;
import client.SysList;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Enumeration;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.client.CIMClient;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public final class AdminServlet extends HttpServlet  
{
    /**
     * Context-relative paths as configured; sysList is also the target of the raw inventory link
     * on every page.
     */
    String cimomList="";
    String sysList="";
    String rCimomList=""; // real path
    String rSysList="";
    String eventList="";
    String rEventList="";
    /**
     * Created once in init from the event list path and shared by every POST that enables or
     * disables indications.
     */
    MyIndicationHandler indicationHandler;
    
    public void init() throws ServletException {
	cimomList=getServletContext().getInitParameter("cimomList");
	sysList=getServletContext().getInitParameter("sysList");
	eventList=getServletContext().getInitParameter("eventList");
	
	rCimomList=getServletContext().getRealPath(cimomList);
	rSysList=getServletContext().getRealPath(sysList);
	rEventList=getServletContext().getRealPath(eventList);

	// A missing or empty cimomList or sysList makes init fail, so the servlet is not put into
	// service; eventList is not checked here.
	if (cimomList==null || cimomList.equals("")) throw new ServletException("no CIMOMlist specified");
	if (sysList==null || sysList.equals("")) throw new ServletException("no syslist specified");
	
	
	// Any failure building the handler is wrapped so that it also fails init.
	try {
	    indicationHandler=new MyIndicationHandler(rEventList);
	} catch (Exception ex) {
	    throw new ServletException("Can't create IndicationHandler",ex);
	}
	
    }
    /**
     * doPost reads these field names back case-insensitively; the checkbox is only submitted when
     * ticked.
     */
    static final String ADD_FORM_HTML =
	"<form method=\"POST\"><table border=\"1\" width=\"100%\" cellspacing=\"1\">" +
    "<tr>" +
    "<td align=\"center\"><b>Enabled?</b></td>" +
    "<td align=\"center\"><b>URL</b></td>" +
    "<td align=\"center\"><b>Namespace</b></td>" +
    "<td align=\"center\"><b>Username</b></td>" +
    "<td align=\"center\"><b>Password</b></td>" +
    "</tr>" +
	"<tr>" +
    "<td align=\"center\"><input type=\"checkbox\" name=\"ENABLED\" value=\"ON\"></td>" +
    "<td align=\"center\"><input type=\"text\" name=\"URL\" size=\"30\"></td>" +
    "<td align=\"center\"><input type=\"text\" name=\"NS\" size=\"10\"></td>" +
    "<td align=\"center\"><input type=\"text\" name=\"USER\" size=\"20\"></td>" +
    "<td align=\"center\"><input type=\"text\" name=\"PASS\" size=\"20\"></td>" +
    "</tr>" +
    "</table>" +
	"<input type=\"submit\" value=\"Add\" name=\"Action\">" +
    "</form>";
    
    static final String LIST_HEADER_HTML =
	"<form method=\"POST\">"+
	"  <table border=\"1\" width=\"100%\" cellspacing=\"1\">" +
	"    <tr>" +
	"      <td align=\"center\">&nbsp;</td>" +
	"      <td align=\"center\"><b>Enabled?</b></td>" +
	"      <td align=\"center\"><b>URL</b></td>" +
	"      <td align=\"center\"><b>Namespace</b></td>" +
	"      <td align=\"center\"><b>Username</b></td>" +
	"      <td align=\"center\"><b>Password</b></td>" +
	"    </tr>";

    /**
     * Every button submits its label as the Action parameter, which doPost matches
     * case-insensitively; Rescan All links to InventServlet instead of posting here.
     */
    static final String LIST_FOOTER_HTML =
	"</table>"+
	"  <input type=\"submit\" value=\"Enable\" name=\"Action\">" +
    "<input type=\"submit\" value=\"Disable\" name=\"Action\">" +
    "<input type=\"submit\" value=\"Delete\" name=\"Action\">" +
    "<input type=\"submit\" value=\"Rescan\" name=\"Action\">" +
	"<input type=\"submit\" value=\"Enable Indications\" name=\"Action\">" +
	"<input type=\"submit\" value=\"Disable Indications\" name=\"Action\">" +
    "<br/>" +
    "</form>" +
    "<P><A href=\"InventServlet\">Rescan All</A></P>";

    
	static final String CELL_NBSP_OPEN ="<td align=\"center\">&nbsp;";
	static final String ENABLED_ICON_CELL="<font face=\"Webdings\">a</font>";
	static final String CELL_CLOSE="</td>";

    /**
     * Replaces the five HTML-special characters with entities so values and exception text can go
     * into element content or quoted attributes; null becomes the text null, and a<b becomes
     * a&lt;b.
     */
    private static String escapeHtml(Object o) {
	String s=String.valueOf(o);
	StringBuffer b=new StringBuffer(s.length());
	for (int i=0;i<s.length();i++) {
	    char c=s.charAt(i);
	    switch (c) {
	    case '&': b.append("&amp;"); break;
	    case '<': b.append("&lt;"); break;
	    case '>': b.append("&gt;"); break;
	    case '"': b.append("&quot;"); break;
	    case '\'': b.append("&#39;"); break;
	    default: b.append(c);
	    }
	}
	return b.toString();
    }

    // The stack trace goes to the server's log; the page shows the exception only.
    private static String stackTraceHtml(Exception ex) {
	ex.printStackTrace();
	return escapeHtml(ex);
    }
	
   /**
    * Row n's radio button has value n, which doPost reads back as Select, so a selection only
    * names the same entry if the list has not changed between rendering and submitting.
    */
   void formOut(PrintWriter out, CimomList cl) throws Exception {
       out.println(ADD_FORM_HTML);
       out.println(LIST_HEADER_HTML);
       
    	for (int n=0;n<cl.size();n++) {
    	    out.print("<tr>");
    	    out.print("<td align=\"center\">&nbsp;<input type=\"radio\" value=\""+n+
    				  "\" name=\"Select\">"+CELL_CLOSE);

    	    if (cl.getEnabled(n)) {
    		    out.print(CELL_NBSP_OPEN+ENABLED_ICON_CELL+CELL_CLOSE);
    		    
    	    } else { 
    		out.print(CELL_NBSP_OPEN+CELL_CLOSE);
    		
    	    }
    	    
    		out.print(CELL_NBSP_OPEN+escapeHtml(cl.getUrl(n))+CELL_CLOSE);
    	    out.print(CELL_NBSP_OPEN+escapeHtml(cl.getNs(n))+CELL_CLOSE);
    	    out.print(CELL_NBSP_OPEN+escapeHtml(cl.getUser(n))+CELL_CLOSE);
    	    // A set password is shown as eight asterisks whatever its length; an empty one gives
    	    // an empty cell.
    	    out.print(CELL_NBSP_OPEN+(cl.getPass(n).equals("")?"":"********")+CELL_CLOSE);
    	    out.print("</tr>");
    	}
		out.println(LIST_FOOTER_HTML);
     }

    /**
     * Connects to entry index, runs CInvent into an in-memory string handler, parses that XML into
     * a SysList and merges it into the file at rSysList, writing progress to out as it goes.
     */
    void rescan(PrintWriter out, int index, CimomList cL) throws Exception {
	out.println("<P>Rescanning .. "+escapeHtml(cL.getUrl(index))+"/"+escapeHtml(cL.getNs(index))+"</P>");
	// Flushing sends this line to the browser before the inventory query runs.
	out.flush();
		    CIMClient myClient=null;
	        CIMNameSpace myNs=null;
	        myNs = new CIMNameSpace(cL.getUrl(index),cL.getNs(index));
	        myClient = new  CIMClient(myNs, cL.getUser(index), cL.getPass(index)); 
	        StringOutputHandler cOut=new StringOutputHandler();
			CInvent invent= new CInvent(myClient,myNs,cOut,cL.getUser(index), cL.getPass(index) );
	        invent.doCInvent();
	        cOut.finish();

	        // Merge into sysList
	        SysList s=SysList.factory(new File(rSysList));

			// These two SAX features switch off external general and parameter entities, so the
			// parser does not load outside content named in the inventory text.
			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder parser=factory.newDocumentBuilder();
		   InputSource in=new InputSource(new StringReader(cOut.getString()));
			Document t1=parser.parse(in);
			SysList s1=new SysList(t1);

			// Need to update s
			out.println("<P>Done .. found "+ s1.size()+" systems</P>");
			out.flush();
			
			// Systems match on both name and type; each match in s is replaced by the new record,
			// and a system with no match is appended. Example: s holds A and B, the scan finds A
			// and C, and the saved list is the new A, then B, then C.
			for (int n=0;n<s1.size();n++) {
			    boolean notFound=true;
			    for (int m=0;m<s.size();m++) {
				if (s1.getName(n).equals(s.getName(m)) && s1.getType(n).equals(s.getType(m))) {
				    out.println("<P>Updating .. "+escapeHtml(s.getName(m))+"</P>");
				    out.flush();
				    s.replace(m,s1.getSys(n));
				    notFound=false;
				}
			    }
			    if (notFound) {
				out.println("<P>Adding .. "+escapeHtml(s1.getName(n))+"</P>");
				s.add(s1.getSys(n));
			    }
				
			}
			s.save(new File(rSysList));
    }
    
    /**
     * Synchronized, so POSTs to this instance never interleave their load, change and save of the
     * CIMOM list or a rescan's update of the system list.
     */
    public synchronized void doPost(HttpServletRequest request, HttpServletResponse res)
	throws ServletException, IOException
 	{

	    // Form values
	    String action="", enabled="", URL="", Ns="", User="", Pass="";
	    int sel=-1;
	    res.setContentType("text/html");
	    // Expires -1 marks the page as already expired so browsers fetch it again instead of
	    // showing a cached list.
	    res.addHeader("Expires", "-1");

	    // Get the form parameters (if any)
	    Enumeration e=request.getParameterNames();

		PrintWriter writer=res.getWriter();
	    HtmlUtils.printHeader(writer,"Administration",true);
		// The header is flushed before any work so the page starts showing while a rescan runs.
		writer.flush();

	    // The parameter loop is inside the try, so a non-numeric Select fails Integer.parseInt and
	    // is reported on the page like any other error.
	    try {
			while (e.hasMoreElements()) {
			    String name=(String)e.nextElement();
			    String value=request.getParameter(name);
			    if (name.equalsIgnoreCase("Action")) action=value;
			    if (name.equalsIgnoreCase("PASS")) Pass=value;
			    if (name.equalsIgnoreCase("NS")) Ns=value;
			    if (name.equalsIgnoreCase("URL")) URL=value;
			    if (name.equalsIgnoreCase("USER")) User=value;
			    // An unticked checkbox sends nothing and leaves enabled empty; both empty and
			    // false become Boolean false in the Add branch.
			    if (name.equalsIgnoreCase("ENABLED")) {
					if (value.equalsIgnoreCase("ON")) {
					    enabled="true";
					} else {
					    enabled="false";
					}
			    }
			    // sel stays -1 when no row was chosen; every action except Add needs it.
			    if (name.equalsIgnoreCase("SELECT")) sel=Integer.parseInt(value);
			}

		
			
			// Open the list
			File cF = new File(rCimomList);
	        CimomList cL=CimomList.factory(cF);

	        // Add ignores Select; any other action, including an empty one, reports a missing
	        // selection when sel is -1 and otherwise runs the branch whose label matches.
	        if (action.equalsIgnoreCase("Add")) {
		    
	        cL.addEntry("",URL,Ns,User,Pass, new Boolean(enabled));
			} else {
			if (sel==-1) {
		    	writer.println("<P><font color=\"#FF0000\">Must select an entry</font></B>");
			} else {
			if (action.equalsIgnoreCase("Enable")) {
		    	cL.setEnabled(sel,true);
			} 
			if (action.equalsIgnoreCase("Disable")) {
		    	cL.setEnabled(sel,false);
			}
			if (action.equalsIgnoreCase("Delete")) {
		    	cL.delete(sel);
			}
			if (action.equalsIgnoreCase("Rescan")) {
		    	rescan(writer,sel,cL);
			}
			if (action.equalsIgnoreCase("Enable Indications")) {
				// The handler gets the selected entry's connection details and writes its own
				// progress to the page.
				indicationHandler.enable(writer, cL.getUrl(sel),cL.getNs(sel),cL.getUser(sel),cL.getPass(sel));
			}

			if (action.equalsIgnoreCase("Disable Indications")) {
				indicationHandler.disable(writer, cL.getUrl(sel),cL.getNs(sel),cL.getUser(sel),cL.getPass(sel));
			}
			
			}
			}
			// The list is saved after every POST that gets this far, even when nothing changed,
			// then redisplayed.
			cL.save(cF);
	        
		formOut(writer,cL);
	    }
	    catch (Exception ce) {
		writer.print("<PRE>");
		writer.print(stackTraceHtml(ce));
		writer.print("</PRE>");
	    }


	    
	    // The link and footer are written whether or not the request failed.
	    writer.println("<P><A href=\""+sysList+"\">Click here to view raw inventory</A></P>");
	    HtmlUtils.printFooter(writer);
 	}
    /**
     * Read-only view: loads the list and renders the same form as doPost without applying any
     * action.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException
 	{


	    response.setContentType("text/html");
	    response.addHeader("Expires", "-1");
	    
		PrintWriter writer=response.getWriter();

		HtmlUtils.printHeader(writer,"Administration",true);
	    writer.flush();
	    try {
			// Open the list
			File cF = new File(rCimomList);
	        CimomList cL=CimomList.factory(cF);

	        formOut(writer,cL);
	    }
	    catch (Exception ce) {
		writer.print("<PRE>");
		writer.print(stackTraceHtml(ce));
		writer.print("</PRE>");
	    }
	    
	    writer.println("<P><A href=\""+sysList+"\">Click here to view raw inventory</A></P>");
	    HtmlUtils.printFooter(writer);
 	}
}
