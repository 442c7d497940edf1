package org.ralraria.wbem.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbem.cim.CIMValue;
import org.ralraria.wbemcmd.xml.XMLNode;
import org.ralraria.wbemcmd.xml.XMLParse;

/**
 * A CIM indication listener that receives CIM-XML export requests over HTTP.
 * <p>
 * It stands for one CIM_IndicationHandlerCIMXML instance, whose keys come from the constructor and
 * the local host name (see getHandlerPath). The HTTP server is started, on a free port of the
 * local host name's address, when the listener is first registered with an object manager
 * (CIMClient.addCIMListener); its Destination is then <code>http://&lt;host&gt;:&lt;port&gt;/</code>.
 * Each request (POST or M-POST) carrying an indication, as
 * <code>SIMPLEEXPREQ/EXPMETHODCALL NAME="ExportIndication"/EXPPARAMVALUE/INSTANCE</code> or as
 * <code>SIMPLEIND/.../INSTANCE</code>, is answered and handed to indicationOccured as a CIMEvent.
 * Its threads are daemons.
 * </p>
 */
public abstract class CIMHTTPListener implements CIMListener {

    /** The class of the handler instance this listener stands for. */
    public static final String HANDLER_CLASS = "CIM_IndicationHandlerCIMXML";

    private String name;
    private String systemCreationClassName;
    /**
     * Resolved once in the constructor, falling back to "localhost". It is both the SystemName key
     * and the host of the Destination URL, so the two always agree.
     */
    private String hostName;
    /**
     * Null while not listening. It is only read and written under this object's lock, through
     * getDestination and stop.
     */
    private ServerSocket serverSocket;

    /**
     * @param name                    the Name key of the handler instance.
     * @param systemCreationClassName the SystemCreationClassName key of the handler instance.
     */
    public CIMHTTPListener(String name, String systemCreationClassName) {
        this.name = name;
        this.systemCreationClassName = systemCreationClassName;
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            hostName = "localhost";
        }
    }

    /**
     * Called once for each indication received, from a worker thread of this listener.
     */
    public abstract void indicationOccured(CIMEvent e);

    /**
     * Returns the path of the handler instance: class CIM_IndicationHandlerCIMXML with the keys
     * SystemCreationClassName and Name from the constructor, SystemName the local host name and
     * CreationClassName the handler class.
     */
    public CIMObjectPath getHandlerPath() {
        // CIMClient.addCIMListener copies the keys into the handler instance in this order.
        Vector keys = new Vector();
        keys.addElement(new CIMProperty("SystemCreationClassName", new CIMValue(systemCreationClassName)));
        keys.addElement(new CIMProperty("SystemName", new CIMValue(hostName)));
        keys.addElement(new CIMProperty("CreationClassName", new CIMValue(HANDLER_CLASS)));
        keys.addElement(new CIMProperty("Name", new CIMValue(name)));
        return new CIMObjectPath(HANDLER_CLASS, keys);
    }

    /**
     * Starts the HTTP server unless it runs already, and returns the URL that object managers
     * deliver to (the handler's Destination).
     */
    synchronized String getDestination() throws IOException {
        if (serverSocket == null) {
            InetAddress addr;
            try {
                // Binds to the address of hostName so the URL's host and the bound address match.
                // Falls back to loopback if the name does not resolve.
                addr = InetAddress.getByName(hostName);
            } catch (UnknownHostException e) {
                addr = InetAddress.getLoopbackAddress();
            }
            // Port 0 takes any free port, with a backlog of 50. The port actually taken is read
            // back for the URL.
            serverSocket = new ServerSocket(0, 50, addr);
            // The accept thread works on this socket, not the field. After stop() clears the
            // field, the thread still sees the closed socket and ends.
            final ServerSocket ss = serverSocket;
            Thread t = new Thread("CIMHTTPListener " + name) {
                public void run() {
                    acceptLoop(ss);
                }
            };
            // A daemon thread does not keep the JVM running.
            t.setDaemon(true);
            t.start();
        }
        return "http://" + hostName + ":" + serverSocket.getLocalPort() + "/";
    }

    /**
     * Stops listening; a later registration starts a new server.
     */
    synchronized void stop() {
        if (serverSocket != null) {
            try {
                // Closing makes accept in acceptLoop throw, which ends that thread.
                serverSocket.close();
            } catch (IOException e) {
            }
            serverSocket = null;
        }
    }

    private void acceptLoop(ServerSocket ss) {
        while (!ss.isClosed()) {
            final Socket s;
            try {
                s = ss.accept();
            } catch (IOException e) {
                // accept fails once the socket is closed, and that ends the loop.
                return;
            }
            // One thread per connection, so a slow sender does not hold up the others.
            Thread t = new Thread("CIMHTTPListener " + name + " connection") {
                public void run() {
                    serve(s);
                }
            };
            t.setDaemon(true);
            t.start();
        }
    }

    // answers the requests of one connection until it is closed
    private void serve(Socket s) {
        try {
            // A connection idle for 60 seconds times out, and the catch below ends this worker.
            s.setSoTimeout(60000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            boolean keepAlive = true;
            while (keepAlive) {
                String requestLine = readLine(in);
                // Blank lines before a request line are skipped.
                while (requestLine != null && requestLine.length() == 0) {
                    requestLine = readLine(in);
                }
                // End of stream before a request line means the peer is done.
                if (requestLine == null) break;
                String[] parts = requestLine.split(" ");
                // HTTP/1.0 defaults to closing and anything else to keeping the connection open. A
                // Connection header below overrides this.
                keepAlive = parts.length < 3 || !parts[2].equalsIgnoreCase("HTTP/1.0");
                int length = -1;
                boolean chunked = false;
                String line;
                while ((line = readLine(in)) != null && line.length() > 0) {
                    int c = line.indexOf(':');
                    // Header lines without a colon are ignored.
                    if (c < 0) continue;
                    String h = line.substring(0, c).trim();
                    String v = line.substring(c + 1).trim();
                    if (h.equalsIgnoreCase("Content-Length")) {
                        // A non-numeric length throws, and the catch below ends the connection.
                        length = Integer.parseInt(v);
                    } else if (h.equalsIgnoreCase("Transfer-Encoding") && v.equalsIgnoreCase("chunked")) {
                        chunked = true;
                    } else if (h.equalsIgnoreCase("Connection")) {
                        keepAlive = !v.equalsIgnoreCase("close");
                    }
                }
                // The stream ended inside the headers, so there is no request to answer.
                if (line == null) break;
                // The body is read in full even for refused methods, so the next request starts at
                // the right byte. Without Content-Length or chunking, the body is taken as empty.
                byte[] body = chunked ? readChunked(in) : readBody(in, length < 0 ? 0 : length);
                String method = parts[0];
                if (!method.equals("POST") && !method.equals("M-POST")) {
                    reply(out, "405 Method Not Allowed", null, null, keepAlive);
                    // The connection stays open for the next request unless keepAlive is false.
                    continue;
                }
                handle(body, out, keepAlive);
            }
        } catch (Exception e) {
            // a broken connection only ends this worker
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    // parses one export request, answers it and passes the indication on
    private void handle(byte[] body, OutputStream out, boolean keepAlive) throws IOException {
        XMLNode root;
        try {
            // Any parse failure counts as no document and is answered with 400.
            root = new XMLParse(new ByteArrayInputStream(body)).parse();
        } catch (Exception e) {
            root = null;
        }
        // The first INSTANCE below MESSAGE, depth first, covers both the EXPMETHODCALL and the
        // SIMPLEIND form.
        XMLNode message = root == null ? null : find(root, XMLNode.XML_ELEMENT_MESSAGE);
        XMLNode instance = message == null ? null : find(message, XMLNode.XML_ELEMENT_INSTANCE);
        CIMInstance ci = null;
        if (instance != null) {
            try {
                ci = new CIMInstance(instance);
            } catch (Exception e) {
                ci = null;
            }
        }
        if (ci == null) {
            reply(out, "400 Bad Request", "CIMError: request-not-valid", null, keepAlive);
            return;
        }
        // The response echoes the request's MESSAGE ID, or "0" when it is missing.
        String id = message.getAttribute("ID");
        if (id == null) id = "0";
        // The response element follows the request form: INDICATIONRESPONSE for SIMPLEIND,
        // SIMPLEEXPRSP otherwise.
        boolean simpleInd = find(message, XMLNode.XML_ELEMENT_SIMPLEIND) != null;
        String rsp = simpleInd
            ? "<INDICATIONRESPONSE/>"
            : "<SIMPLEEXPRSP><EXPMETHODRESPONSE NAME=\"ExportIndication\"/></SIMPLEEXPRSP>";
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\"><MESSAGE ID=\"" + id
            + "\" PROTOCOLVERSION=\"1.0\">" + rsp + "</MESSAGE></CIM>\n";
        // The answer is sent before the callback runs, so a slow or failing indicationOccured does
        // not delay the sender's response.
        reply(out, "200 OK", "CIMExport: MethodResponse", xml, keepAlive);
        try {
            indicationOccured(new CIMEvent(this, ci));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    // the node itself or its first descendant with the token, depth first
    private static XMLNode find(XMLNode node, int token) {
        if (node.getToken() == token) return node;
        for (XMLNode c = node.getChild(); c != null; c = c.getNext()) {
            XMLNode f = find(c, token);
            if (f != null) return f;
        }
        return null;
    }

    private static void reply(OutputStream out, String status, String header, String body,
                              boolean keepAlive) throws IOException {
        // Content-Length counts the bytes of the UTF-8 body, and is 0 when there is no body.
        byte[] b = body == null ? new byte[0] : body.getBytes("UTF-8");
        StringBuffer sb = new StringBuffer();
        sb.append("HTTP/1.1 ").append(status).append("\r\n");
        if (header != null) sb.append(header).append("\r\n");
        if (body != null) sb.append("Content-Type: application/xml; charset=\"utf-8\"\r\n");
        sb.append("Content-Length: ").append(b.length).append("\r\n");
        if (!keepAlive) sb.append("Connection: close\r\n");
        sb.append("\r\n");
        // ISO-8859-1 writes each header character as a single byte.
        out.write(sb.toString().getBytes("ISO-8859-1"));
        out.write(b);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        // Reads one byte at a time so nothing past the line is consumed and body bytes stay in the
        // stream. A trailing CR is dropped. Returns null only at end of stream with nothing read.
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                int l = sb.length();
                if (l > 0 && sb.charAt(l - 1) == '\r') sb.setLength(l - 1);
                return sb.toString();
            }
            sb.append((char) c);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private static byte[] readBody(InputStream in, int length) throws IOException {
        byte[] b = new byte[length];
        int off = 0;
        // read may return fewer bytes than asked, hence the loop. End of stream before length
        // bytes throws.
        while (off < length) {
            int n = in.read(b, off, length - off);
            if (n < 0) throw new IOException("connection closed in the request body");
            off += n;
        }
        return b;
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        while (true) {
            String line = readLine(in);
            if (line == null) throw new IOException("connection closed in the request body");
            int semi = line.indexOf(';');
            // The chunk size is hex, and extensions after ';' are ignored, e.g. "1a;x=y" gives 26.
            int size = Integer.parseInt((semi < 0 ? line : line.substring(0, semi)).trim(), 16);
            if (size == 0) {
                // Trailer lines after the last chunk are read up to the blank line and dropped.
                while ((line = readLine(in)) != null && line.length() > 0) {
                }
                return all.toByteArray();
            }
            all.write(readBody(in, size));
            // Consumes the line break that ends each chunk's data.
            readLine(in);
        }
    }
}
