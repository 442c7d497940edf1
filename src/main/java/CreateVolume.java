/*
 * Asks a WBEM server to create a storage volume from posted form fields. doPost collects the pool,
 * setting, configuration service, connection details and size, and stops with an echo of those
 * fields when the size is zero or no pool was given. Otherwise it turns each object-path string
 * into a path on the target host and namespace, builds the input arguments Goal (only when a
 * setting is given), Size and InPool, and invokes CreateStorageVolume on the service path. The
 * page lists the arguments, the output values and the return value. doGet only reports that no
 * form data arrived.
 */
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ralraria.wbem.cim.CIMDataType;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbem.cim.CIMValue;
import org.ralraria.wbem.client.CIMClient;

public final class CreateVolume extends HttpServlet  
{
    /**
     * Replaces & < > " and ' with entities so form values, CIM properties and exception text print
     * as text; null becomes the text null.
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
    public void doPost(HttpServletRequest request, HttpServletResponse res)
	throws ServletException, IOException
	{
	    // Form values
	    String pool="",setting="",scop="", url="", ns="", user="", pass="";
	    // Zero doubles as the missing-size marker checked below.
	    Integer size= new Integer(0);
	    res.setContentType("text/html");
	    res.addHeader("Expires", "-1");
	    
	    // Get the form parameters (if any)
	    Enumeration e=request.getParameterNames();

	    PrintWriter writer=res.getWriter();
	    writer.println("<html>");
	    writer.println("<head>");
	    writer.println("<title>Create Volume</title>");
	    writer.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"/snia.css\">");
	    writer.println("</head>");
	    writer.println("<body>");
	    writer.println("<table border=\"0\" width=\"100%\">");
	    writer.println("<tr>");
	    writer.println("<td align=\"left\" width=\"112\"><img border=\"0\" src=\"/images/snia.gif\" width=\"110\" height=\"58\"></td>");
	    writer.println("<td>");
	    writer.println("<h1>Storage Networking World,Spring 2002</h1><h2>WBEM Technology Preview</h2>");
	    writer.println("</td>");
	    writer.println("</tr>");
	    writer.println("</table>");

	    while (e.hasMoreElements()) {
		String name=(String)e.nextElement();
		String value=request.getParameter(name);
		if (name.equalsIgnoreCase("Pool")) pool=value;
		if (name.equalsIgnoreCase("CONFIGSERVICE")) scop=value;
		if (name.equalsIgnoreCase("Setting")) setting=value;
		if (name.equalsIgnoreCase("HOSTURL")) url=value;
		if (name.equalsIgnoreCase("NS")) ns=value;
		if (name.equalsIgnoreCase("USER")) user=value;
		if (name.equalsIgnoreCase("PASS")) pass=value;
		// A VolSize that is not an integer is ignored, so size keeps its earlier value, normally
		// 0, and the parameter page is shown.
		if (name.equalsIgnoreCase("VolSize")) try {
		    size=new Integer(value);
		} catch (NumberFormatException ex) {};
	    }

	    // Both checks run before any connection is made; the echoed password is masked, and the
	    // method returns after closing the page.
	    if ((size.intValue()==0)||(pool.equals(""))) {
		writer.println("<p>Parameter Problem:</P>");
		writer.println("<p>Size: "+size+"</P>");
		writer.println("<p>Pool: "+escapeHtml(pool)+"</P>");
		writer.println("<p>Setting: "+escapeHtml(setting)+"</P>");
		writer.println("<p>Config Service: "+escapeHtml(scop)+"</P>");
		writer.println("<p>Host URL: "+escapeHtml(url)+"</P>");
		writer.println("<p>NS: "+escapeHtml(ns)+"</P>");
		writer.println("<p>Username: "+escapeHtml(user)+"</P>");
		writer.println("<p>Password: "+(pass.equals("")?"":"********")+"</P>");
			writer.println("</BODY>");
			writer.println("</HTML>");
		return;
	    }


	    CIMClient myClient=null;
	    CIMNameSpace myNs=null;
	    try {
		myNs = new CIMNameSpace(url,ns);
		myClient = new  CIMClient(myNs, user, pass); 

		// Parameters are present - time to try to create a volume
		
		Vector ins=new Vector();
		Vector outs=new Vector();

		// The submitted size is multiplied by 1024 as a BigInteger; VolSize 500 gives 512000.
		BigInteger BIsize=new BigInteger("1024");
		BIsize=BIsize.multiply(new BigInteger(size.toString()));

		CIMObjectPath settcop=new CIMObjectPath();
		// The literal value null, in any case, means no Goal argument is sent.
		if (setting.equalsIgnoreCase("null")) {
		    settcop=null;
		} else {
		    settcop.parse(setting);
		    // Each parsed path is given the host from the namespace URL and the submitted
		    // namespace, so all three paths refer to the server the client connects to.
		    settcop.setHost(myNs.getHost());
		    settcop.setNameSpace(ns);
		}

		CIMObjectPath svccop=new CIMObjectPath();
		svccop.parse(scop);
		svccop.setHost(myNs.getHost());
		svccop.setNameSpace(ns);

		CIMObjectPath poolcop=new CIMObjectPath();
		poolcop.parse(pool);
		poolcop.setHost(myNs.getHost());
		poolcop.setNameSpace(ns);

		if (settcop!=null) {
		    CIMProperty goal=new CIMProperty("Goal");
		    goal.setValue(new CIMValue(settcop));
		    goal.setType(new CIMDataType(41));
		    ins.add(goal);
		}

		CIMProperty cpSize = new CIMProperty("Size");
		CIMDataType i64=new CIMDataType(7);
		cpSize.setValue(new CIMValue(BIsize,i64));
		ins.add(cpSize);
		
		CIMProperty cpPool = new CIMProperty("InPool");
		cpPool.setValue(new CIMValue(poolcop));
		cpPool.setType(new CIMDataType(41));

		ins.add(cpPool);
		// The arguments are listed before the call, so they appear even if the call fails.
		writer.println("Creating Volume using following parameters:<UL>");
		for (int n=0;n<ins.size();n++) {
		    CIMProperty cp=(CIMProperty)ins.get(n);
		    writer.println("<li>"+escapeHtml(cp)+"</li>");
		}
		writer.println("</UL>");
		// invokeMethod fills outs with the method's output arguments; each is printed escaped,
		// then the return value.
		CIMValue ret=myClient.invokeMethod(svccop,"CreateStorageVolume",ins,outs);
		writer.println(outs.size()+" output values:<br><ul>");
		for (int n=0;n<outs.size();n++) {
		    CIMProperty cp=(CIMProperty)outs.get(n);
		    writer.println("<li>"+escapeHtml(cp)+"</li>");
		}
		writer.println("<UL>Return value: "+escapeHtml(ret)+"</UL>");
	    }
	    catch (Exception ce) {
		writer.println("<PRE>Error accessing CIMOM:");
		writer.println(escapeHtml(ce));
		writer.println("</PRE>");
	    }
	    
	    writer.println("</body>");
	    writer.println("</html>");
	    writer.flush();
	}
    /**
     * A GET carries no form to process, so this only reports that.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException
	{
	    response.setContentType("text/html");
	    PrintWriter writer=response.getWriter();
	    
	    writer.println("<html>");
	    writer.println("<head>");
	    writer.println("<title>Create Volume</title>");
	    writer.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"snia.css\">");
	    writer.println("</head>");
	    writer.println("<body>");
	    writer.println("<P>No form data....</P>");
	    writer.println("</body>");
	    writer.println("</html>");
	    writer.flush();
	}
}
