package client;

import java.io.PrintWriter;

/**
 * The page frame shared by the servlets: the head with the stylesheet, the banner, the page
 * heading and the navigation to the summary pages. The caller sets the content type; what it
 * writes between printHeader and printFooter (servlet text or XSLT output) is the page body.
 */
public class HtmlUtils
{
    /** Summary pages of XSLServlet named in the navigation, by ID. */
    static final String NAV_HTML =
	"<P class=\"nav\">" +
	"<A href=\"XSLServlet?ID=0\">All devices</A> | " +
	"<A href=\"XSLServlet?ID=1\">Arrays</A> | " +
	"<A href=\"XSLServlet?ID=4\">Switches</A> | " +
	"<A href=\"XSLServlet?ID=6\">Libraries</A> | " +
	"<A href=\"XSLServlet?ID=8\">HBAs</A> | " +
	"<A href=\"XSLServlet?ID=10\">Volume Manager</A>";

    /**
     * Opens the page: html, head (title, stylesheet), body, the banner, the navigation and an
     * h1 with the title. With showAdmin the navigation also links the administration page and
     * Rescan All.
     */
    public static void printHeader(PrintWriter out, String title, boolean showAdmin)
    {
	// The title is escaped once and then used in both the title element and the h1.
	String t = escape(title);
	out.println("<html>");
	out.println("<head>");
	out.println("<title>" + t + "</title>");
	out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"snia.css\">");
	out.println("</head>");
	out.println("<body>");
	out.println("<table border=\"0\" width=\"100%\">");
	out.println("<tr>");
	out.println("<td align=\"left\" width=\"112\"><img border=\"0\" src=\"images/snia.gif\" width=\"110\" height=\"58\"></td>");
	out.println("<td>");
	out.println("<h1>Storage Networking World,Spring 2002</h1><h2>WBEM Technology Preview</h2>");
	out.println("</td>");
	out.println("</tr>");
	out.println("</table>");
	// NAV_HTML leaves its paragraph open so that the admin links can be appended before the
	// closing P.
	out.print(NAV_HTML);
	if (showAdmin) {
	    out.print(" | <A href=\"AdminServlet\">Administration</A>" +
		      " | <A href=\"InventServlet\">Rescan All</A>");
	}
	out.println("</P>");
	out.println("<h1>" + t + "</h1>");
    }

    /** Closes body and html. */
    public static void printFooter(PrintWriter out)
    {
	out.println("</body>");
	out.println("</html>");
	// The writer is flushed but not closed, so the caller still owns it.
	out.flush();
    }

    /**
     * Replaces only &, < and > with entities, which is enough for element text; quotes pass
     * through unchanged.
     */
    public static String escape(String s)
    {
	StringBuffer b = new StringBuffer();
	// The null test sits in the loop condition, so null gives an empty string instead of an
	// exception.
	for (int i = 0; s != null && i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (c == '&') b.append("&amp;");
	    else if (c == '<') b.append("&lt;");
	    else if (c == '>') b.append("&gt;");
	    else b.append(c);
	}
	return b.toString();
    }
}
