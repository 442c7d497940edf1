/*
 * Rescans the CIMOMs in the configured list and writes the result to the system list file. init
 * resolves both file paths, fails when either parameter is missing, and can set a SOCKS proxy for
 * the whole JVM. doGet runs MultiInventory over the CIMOM list, with progress written to the page
 * and results sent to an XMLOutputHandler on the system list path.
 */
import client.HtmlUtils;
import client.MultiInventory;
import client.XMLOutputHandler;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class InventServlet extends HttpServlet  
{
	String cimomList="";
	String sysList="";
	String rCimomList=""; // real path
	String rSysList="";

	public void init() throws ServletException {
		cimomList=getServletContext().getInitParameter("cimomList");
		sysList=getServletContext().getInitParameter("sysList");
		
		rCimomList=getServletContext().getRealPath(cimomList);
		rSysList=getServletContext().getRealPath(sysList);
	
		if (cimomList==null || cimomList.equals("")) throw new ServletException("no CIMOMlist specified");
		if (sysList==null || sysList.equals("")) throw new ServletException("no syslist specified");
	
		// A non-empty useProxy sets the JVM-wide SOCKS properties, port 1080 and the given host,
		// which affect every socket the process opens afterwards.
		String proxy=getServletContext().getInitParameter("useProxy");
		if (proxy!=null && !proxy.equals("")) {
			Properties prop=System.getProperties();
			prop.put("socksProxyPort","1080");
		    prop.put("socksProxyHost",proxy);
		    System.setProperties(prop);
			System.err.println("Using Proxy "+proxy);
		}

   	 }

	public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException
 	{


	    response.setContentType("text/html");
	    response.addHeader("Expires", "-1");
		PrintWriter writer=response.getWriter();
		HtmlUtils.printHeader(writer,"Rescan CIMOMS",true);
	    writer.flush();
	    try {
			XMLOutputHandler myOut;
		    myOut=new XMLOutputHandler(rSysList);
		    // The inner finally closes the output handler whether or not the inventory run fails,
		    // before the outer catch reports any error.
		    try {
			MultiInventory m=new MultiInventory(rCimomList,writer,myOut);
			m.doIt();
		    } finally {
			myOut.close();
		    }
	    }
	    catch (Exception ce) {
		// The page shows the escaped exception text, while the stack trace goes to standard error.
		writer.print("<PRE>");
		writer.print(HtmlUtils.escape(String.valueOf(ce)));
		ce.printStackTrace();
		writer.print("</PRE>");
	    }
	    writer.println("<P><A href=\"AdminServlet\">Click here to return to administration</A></P>");
 
	    writer.println("<P><A href=\""+sysList+"\">Click here to view raw inventory</A></P>");
	    HtmlUtils.printFooter(writer);
 	}
	
}
