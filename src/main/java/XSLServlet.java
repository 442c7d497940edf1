import client.HtmlUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Servlet for the SNIA demo application. It takes a parameter
 * defining which page to generate and performs an XSL
 * transformation of the system list data file to process it
 * into a HTML page. It uses the java xml package for this.
 * <P>
 */
public class XSLServlet extends HttpServlet {
    String cimomList = "";
    String sysList = "";
    String rCimomList = "";
    String rSysList = "";
    boolean showAdmin =  false;

    public void init() throws ServletException {
        cimomList = getServletContext().getInitParameter("cimomList");
        sysList = getServletContext().getInitParameter("sysList");
        rCimomList = getServletContext().getRealPath(cimomList);
        rSysList = getServletContext().getRealPath(sysList);

        if (cimomList == null || cimomList.equals("")) { throw new ServletException("no CIMOMlist specified"); }
        if (sysList == null || sysList.equals("")) { throw new ServletException("no syslist specified"); }
        String tShowAdmin = getServletContext().getInitParameter("showAdmin");
        // showAdmin stays false unless the parameter is present and equal to true, ignoring case.
        if (tShowAdmin == null) {
            return;
        }
        if (tShowAdmin.equalsIgnoreCase("true")) {
            showAdmin = true;
        }
    }

    // XSL stylesheet used for each page
    String xslList[] = { 
    "mainsummary.xslt" ,
    "array.xslt" ,
    "adetail.xslt" ,
    "cv.xslt" ,
    "switch.xslt" ,
    "sdetail.xslt" ,
    "lib.xslt" ,
    "ldetail.xslt" ,
    "hba.xslt" ,
    "hbad.xslt",
    "vols.xslt" };

    // Page heading for each page
    String titleList[] = {
    "Summary of all devices",
    "Summary of arrays",
    "Array Detail",
    "Create Volume",
    "Summary of Switches",
    "Switch Detail",
    "Summary of Libraries",
    "Library Detail",
    "Summary of HBAs",
    "HBA Detail",
    "Volume Manager"
    };
    // The Number(above) which corresponds to the page required
    int id   = 0;
    // Name to select (the approprate seciton of data)
    String name = null;


    /**
     * id and name are servlet fields shared by all requests (doGet holds the servlet while it
     * uses them); an ID or NAME holds for its own request only.
     */
    void getQueryParams(String qS) throws Exception { 
        id = 0;
        name = null;
        if (qS == null) {
            return;
        }
        Hashtable params = HttpUtils.parseQueryString(qS);
        if (params.containsKey("ID")) {
            String paramValue = ((String[])params.get("ID"))[0] ;
            try {
                int requested = Integer.parseInt(paramValue);
                // An ID outside both arrays, or not a number, is ignored and the summary page (0)
                // is shown, keeping the lookups below in range.
                if (requested >= 0 && requested < xslList.length
                        && requested < titleList.length) {
                    id = requested;
                }
            } catch (NumberFormatException e) {
            }
        }
        if (params.containsKey("NAME")) {
            // Only the first NAME value is used when several are given.
            name = ((String[])params.get("NAME"))[0] ;
        }
    }

    /**
     * Run the servlet. The page number is passed in as
     * ID=<page no>, optionally with NAME=<name>.
     */
    public synchronized void doGet(HttpServletRequest request,
            HttpServletResponse response)
        throws MalformedURLException, IOException, ServletException {
            response.setContentType("text/html; charset=UTF-8");
            PrintWriter out = response.getWriter();
            try {
            /* point user.dir at the web application root */
            System.setProperty("user.dir", getServletContext().getRealPath("/"));

            /* 
            * kill browser caching so we see the most recent version all of the time
            */
            response.addHeader("Expires", "-1"); 

            getQueryParams(request.getQueryString());

            // The header goes out before the transform, so an error later is printed after it
            // inside PRE tags.
            HtmlUtils.printHeader(out, titleList[id], showAdmin);

                System.setProperty("user.dir", getServletContext().getRealPath("/"));
                TransformerFactory tFactory = TransformerFactory.newInstance();
                // Get the XML data file and the stylesheet for the
                // requested page.
                Source xmlSource = null;
                Source xslSource = null;
                try {
                // Making a File and StreamSource does not open the file, so a missing data file
                // shows up in transform rather than here.
                xmlSource = new StreamSource(new File(rSysList));
                } catch (Exception e) {
                    throw new Exception("Do a rescan - there is no data file:"+rSysList);
                }
                try {
                    xslSource = new StreamSource(new File(getServletContext().getRealPath(xslList[id])));
                } catch (Exception e) {
                    throw new Exception("Exiting - can't find XSL file:"+getServletContext().getRealPath(xslList[id]));
                }

                Transformer transformer = tFactory.newTransformer(xslSource);
                if (name != null) {
                    // Without NAME the stylesheet's own default for the name parameter applies.
                    transformer.setParameter("name",name);
                } 
                transformer.transform(xmlSource, new StreamResult(out));
                HtmlUtils.printFooter(out);
                   

     } catch (Exception e) {
        out.print("<PRE>");
        out.print(HtmlUtils.escape(String.valueOf(e)));
        out.print("</PRE>");
        System.out.println(e.getMessage());
        e.printStackTrace();
    }
}
}
