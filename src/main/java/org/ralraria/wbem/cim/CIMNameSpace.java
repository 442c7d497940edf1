package org.ralraria.wbem.cim;

import java.net.MalformedURLException;
import java.net.URL;

import org.ralraria.wbemcmd.xml.XMLCIM;

/**
 * A host and a namespace on it. The host is kept as given: "" (this process or the local
 * object manager), a bare host name, or a URL such as http://host:5988. The namespace is kept
 * without leading or trailing '/', e.g. "root/cimv2".
 */
public class CIMNameSpace implements java.io.Serializable {

    private static final long serialVersionUID = -4619735372836541128L;

    /** The CIM-XML port used for a host given without one. */
    static final int DEFAULT_PORT = 5988;

    private String host;
    private String nameSpace;

    /**
     * Host "" and namespace "".
     */
    public CIMNameSpace() {
        this("", "");
    }

    public CIMNameSpace(String host, String nameSpace) {
        // Null becomes "", which toString and hostURL treat as the local object manager.
        this.host = (host == null) ? "" : host;
        setNameSpace(nameSpace);
    }

    public String getNameSpace() {
        return nameSpace;
    }

    /**
     * Leading and trailing '/' are dropped; null gives "".
     */
    public void setNameSpace(String nameSpace) {
        this.nameSpace = normalize(nameSpace);
    }

    /** Strips blanks and leading and trailing '/' from a namespace name; null gives "". */
    static String normalize(String ns) {
        if (ns == null)
            return "";
        // Only outer '/' are removed: " //root/cimv2/ " gives "root/cimv2", "///" gives "", and
        // inner '/' stay.
        ns = ns.trim();
        int b = 0, e = ns.length();
        while (b < e && ns.charAt(b) == '/')
            b++;
        while (e > b && ns.charAt(e - 1) == '/')
            e--;
        return ns.substring(b, e);
    }

    public String getHost() {
        return host;
    }

    /**
     * The host as a URL: a URL host is returned as it is, a bare host (or "", meaning localhost)
     * gets http and, unless it names a port, port 5988. new CIMNameSpace(getHostURL().toString(), ns)
     * reaches the same object manager.
     */
    public URL getHostURL() throws MalformedURLException {
        return hostURL(host);
    }

    static URL hostURL(String host) throws MalformedURLException {
        if (host == null || host.trim().length() == 0)
            return new URL("http", "localhost", DEFAULT_PORT, "");
        host = host.trim();
        // A scheme after at least one character marks a full URL, which is used as is, without the
        // default port.
        if (host.indexOf("://") > 0)
            return new URL(host);
        int colon = host.lastIndexOf(':');
        // The last ':' is a port separator only after the closing ']' of a bracketed IPv6 host:
        // "[::1]:5989" has port 5989, "[::1]" has none.
        if (colon > 0 && host.indexOf(']') < colon) {
            try {
                int port = Integer.parseInt(host.substring(colon + 1));
                return new URL("http", host.substring(0, colon), port, "");
            } catch (NumberFormatException e) {
                throw new MalformedURLException("Bad port in host " + host);
            }
        }
        return new URL("http", host, DEFAULT_PORT, "");
    }

    /**
     * CIM-XML of this namespace: with local true a LOCALNAMESPACEPATH holding one NAMESPACE per
     * '/'-separated segment, otherwise a NAMESPACEPATH with the HOST (host[:port]) before it.
     */
    public String toXml(boolean local) throws MalformedURLException {
        StringBuffer sb = new StringBuffer();
        if (!local) {
            URL url = getHostURL();
            // A URL host given without a port has getPort -1, so HOST then holds just the host
            // name.
            String h = url.getHost() + (url.getPort() >= 0 ? ":" + url.getPort() : "");
            sb.append("<NAMESPACEPATH><HOST>").append(XMLCIM.xmlCIMEscape.XMLEscape(h)).append("</HOST>");
        }
        appendLocalXml(sb, nameSpace);
        if (!local)
            sb.append("</NAMESPACEPATH>");
        return sb.toString();
    }

    /** Appends the LOCALNAMESPACEPATH element of a namespace name. */
    static void appendLocalXml(StringBuffer sb, String ns) {
        sb.append("<LOCALNAMESPACEPATH>");
        // Empty segments are skipped, and a null or "" namespace gives an empty
        // LOCALNAMESPACEPATH.
        java.util.StringTokenizer st = new java.util.StringTokenizer(ns == null ? "" : ns, "/");
        while (st.hasMoreTokens()) {
            sb.append("<NAMESPACE NAME=\"").append(XMLCIM.xmlCIMEscape.XMLEscape(st.nextToken())).append("\"/>");
        }
        sb.append("</LOCALNAMESPACEPATH>");
    }

    /**
     * The namespace, after "//host/" for a bare host or "url/" for a URL host.
     */
    public String toString() {
        if (host.length() == 0)
            return nameSpace;
        return (host.indexOf("://") > 0 ? host : "//" + host) + "/" + nameSpace;
    }
}
