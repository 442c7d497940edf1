import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Minimal stand-ins for the servlet container: a context rooted at a directory with context
 * parameters, requests with a query string or form fields, responses collecting the page.
 */
class ServletDoubles
{
    interface Answer { Object answer(String method, Object[] args); }

    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> c, Answer a)
    {
	// Every call on the proxy is answered by a, by method name. A null answer for a method with a
	// primitive return type throws NullPointerException.
	return (T)Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] { c },
					 (p, m, args) -> a.answer(m.getName(), args));
    }

    /** Initializes the servlet in a web application rooted at dir with these context parameters. */
    static <S extends HttpServlet> S init(S servlet, File dir, Map<String, String> params) throws Exception
    {
	// getRealPath resolves under dir, and a null path gives null. Every other context method
	// answers null.
	ServletContext ctx = fake(ServletContext.class, (m, a) ->
	    m.equals("getInitParameter") ? params.get(a[0])
	    : m.equals("getRealPath") && a[0] != null ? new File(dir, (String)a[0]).getPath() : null);
	// The servlet sees the context above and the name "test".
	servlet.init(fake(ServletConfig.class, (m, a) ->
	    m.equals("getServletContext") ? ctx : m.equals("getServletName") ? "test" : null));
	return servlet;
    }

    /** A request with this query string and these form fields. */
    static HttpServletRequest request(String query, Map<String, String> fields)
    {
	// query may be null, as it is for a post. Unknown fields give null.
	return fake(HttpServletRequest.class, (m, a) ->
	    m.equals("getQueryString") ? query
	    : m.equals("getParameterNames") ? Collections.enumeration(fields.keySet())
	    : m.equals("getParameter") ? fields.get(a[0]) : null);
    }

    /** A response whose page is written to out. */
    static HttpServletResponse response(StringWriter out)
    {
	// A single writer is shared, so every getWriter call appends to the same out.
	PrintWriter w = new PrintWriter(out, true);
	return fake(HttpServletResponse.class, (m, a) -> m.equals("getWriter") ? w : null);
    }
}
