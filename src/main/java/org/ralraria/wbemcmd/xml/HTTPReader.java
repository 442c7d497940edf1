/*
 * Reads one HTTP request or response from a socket and serves its body as an InputStream to the
 * XMLParse instance built around this reader. parseRequest reads the start line and headers
 * through readLine, which fills the shared inputBuf. Any body bytes that arrive with the headers
 * stay in inputBuf, and the read methods hand those out before reading the socket, counting down
 * the remaining Content-Length in length. Authorization headers are checked through an Authorizer
 * loaded by reflection on first use. parseRequest resets its per-message fields at the start, so
 * it can be called again for the next message on the same connection; isForceClose then reports
 * whether the connection should be closed.
 */
package org.ralraria.wbemcmd.xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Vector;

import org.ralraria.wbemcfg.GlobalConfig;
import org.ralraria.wbemcmd.utils.Log;

public class HTTPReader extends InputStream {

    private static HTTPCounter globalCount =
        new HTTPCounter(GlobalConfig.maxThreadCounter * 10);

    private static int HTTP_VER_BAD  = 0;

    private static int HTTP_VER_10   = 1;

    private static int HTTP_VER_11   = 2;

    private XMLParse xml;

    private InputStream in;

    private String reqProtocol = null;

    private boolean forceClose = false;

    /**
     * Header lines kept verbatim for the caller; Content-Length, Authorization and Connection
     * lines are consumed by parseRequest and never added here.
     */
    private Vector headers = new Vector();

    /**
     * Count of unread bytes left in inputBuf, starting at bufPos; readLine, both read methods and
     * available all work from this pair.
     */
    private int bufSize = 0;

    private int bufPos = 0;

    private boolean http11Request = true;

    private int maxBufSize = 8192;

    /**
     * Shared between header parsing and body reads: readLine refills it from the socket, so after
     * the headers it can already hold the first body bytes.
     */
    private byte[] inputBuf = new byte[maxBufSize];

    static int copyBufferSize = 8192;

    /**
     * Scratch space for one header line; a line longer than copyBufferSize bytes makes readLine
     * throw.
     */
    byte[] copyBuffer = new byte[copyBufferSize];
    
    int httpVersion = HTTP_VER_BAD;

    /**
     * Raw Content-Length header value, or null when absent; null switches the read methods to
     * reading until the socket reports end of stream.
     */
    String contentLength = null;

    /**
     * Body bytes still expected, set from contentLength and decreased by every read; only
     * meaningful while contentLength is non-null.
     */
    int length = 0;

    /**
     * hostName:portNo becomes the realm in WWW-Authenticate challenges; the one-argument
     * constructor leaves realm as the empty string.
     */
    public HTTPReader(java.net.Socket socket, String hostName,
            int portNo) throws IOException {

        in = socket.getInputStream();

        xml = new XMLParse(this);

        realm = hostName + ":" + portNo;
    }

    public HTTPReader(Socket socket) throws IOException {

        in = socket.getInputStream();

        xml = new XMLParse(this);
    }

    public boolean isForceClose() {
        return forceClose;
    }

    public Vector getHeaders() {
        return headers;
    }

    /**
     * True before any message is parsed and for HTTP/1.1 messages; set false only when the
     * protocol token is HTTP/1.0.
     */
    public boolean isHTTP11Request() {

        return http11Request;
    }

    /**
     * Reads one message up to the end of its headers and returns the parsed XML body, or null when
     * Content-Length is zero. isAResponse selects request-line handling (method, path, protocol)
     * or status-line handling (protocol, code, reason). Rejections throw HTTPException with a
     * status code: 202 for OPTIONS, 401 for missing or failed credentials, 400 for anything
     * unrecognized. Before a 401 on a request, a WWW-Authenticate line is added to
     * returnedHeaders.
     */
    public XMLNode parseRequest(Vector returnedHeaders, boolean isAResponse)
            throws org.ralraria.wbemcmd.xml.HTTPException, IOException {

        boolean isbody = false;

        boolean isMPOST = false;

        String line;

        forceClose = false;

        bufSize = 0;

        bufPos = 0;

        length = 0;

        contentLength = null;

        boolean authenticated = false;

        String requestedRealm = "";

        if (org.ralraria.wbemcfg.GlobalConfig.DEBUG_XML)
            org.ralraria.wbemcmd.utils.Log.startTransaction();

        headers.removeAllElements();

        // Blank lines before the start line are skipped; readLine returns null for an empty line,
        // and end of stream shows up as an IOException from readIntoBuffer rather than as null.
        do {
            line = readLine(in);

            if (org.ralraria.wbemcfg.GlobalConfig.DEBUG_XML) {
                Log.printlnTransaction("IN:" + line);
            }
        }
        while (line == null || line.length() == 0);

        // Of the token counts Utils.splitStr can produce, only three is handled; any other count
        // falls to the default case and a 400.
        String[] tokens = Utils.splitStr(line);

        switch (tokens.length) {
            case 3: { // three-token request or status line
                reqProtocol = tokens[2];

                if (!isAResponse) {

                    // The protocol match ignores case; any other protocol leaves httpVersion as it
                    // was, and the check after the headers turns HTTP_VER_BAD into a 400.
                    if (tokens[2].equalsIgnoreCase("HTTP/1.0")) {
                        httpVersion = HTTP_VER_10;

                        http11Request = false;

                        if (org.ralraria.wbemcfg.GlobalConfig.DEBUG_XML)
                            Log.printlnTransaction(
                                    "IN: handling a HTTP 1.0 request");
                    }
                    else
                        if (tokens[2].equalsIgnoreCase("HTTP/1.1")) {
                            httpVersion = HTTP_VER_11;

                            if (org.ralraria.wbemcfg.GlobalConfig.DEBUG_XML)
                                Log
                                        .printlnTransaction(
                                                "IN: handling a HTTP 1.1 request");

                            http11Request = true;
                        }
                }

                // Header lines are read until the first empty line or a null from readLine, which
                // ends the header block; lines without a colon followed by a space are ignored.
                do {
                    line = readLine(in);

                    if (line == null || line.length() == 0)
                        break;

                    if (org.ralraria.wbemcfg.GlobalConfig.DEBUG_XML) {
                        Log.printlnTransaction("IN:" + line);
                    }

                    int colonBlank = line.indexOf(": ");

                    if (colonBlank != -1) {
                        String name = line.substring(0, colonBlank);

                        String lowerName = name.toLowerCase();

                        // Matching uses indexOf on the lowercased name, so case is ignored and any
                        // name containing these words matches. A Connection value containing close
                        // sets forceClose, and Connection lines are not kept either way.
                        int index = lowerName.indexOf("content-length");

                        if (index != -1) {
                            contentLength = line.substring(colonBlank + 2);
                        }
                        else {
                            index = lowerName.indexOf("authorization");

                            if (index != -1) {
                                // Each Authorization header overwrites the result, so the last one
                                // decides authenticated.
                                authenticated = performBasicAuthentication(
                                        line.substring(colonBlank + 2));
                            }
                            else {
                                index = lowerName.indexOf("connection");

                                if (index != -1) {
                                    if (line.substring(colonBlank + 2)
                                            .indexOf("close") != -1)
                                        forceClose = true;
                                }
                                else
                                    headers.addElement(line);
                            }
                        }
                    }
                }
                while (true);

                if (!isAResponse) {

                    // An OPTIONS request without a body is answered before the method check: 202
                    // when credentials passed or the Authorizer says OPTIONS needs no login,
                    // otherwise 401 with a challenge.
                    if (tokens[0].equalsIgnoreCase("OPTIONS") &&
                            contentLength == null)

                    {

                        if (authenticated || !optionsRequireLogin()) {
                            throw new org.ralraria.wbemcmd.xml.HTTPException(
                                    "HTTP_ERR_OPTIONSREQUESTED", 202);
                        }
                        else {
                            returnedHeaders.addElement("WWW-Authenticate: "
                                    + "Basic realm=\"" + realm + "\"");

                            throw new org.ralraria.wbemcmd.xml.HTTPException(
                                    "HTTP_ERR_AUTHENTICATE", 401);
                        }
                    }

                    // Only POST and M-POST are accepted; any other method forces the connection
                    // closed and yields a 400.
                    if (tokens[0].equalsIgnoreCase("M-POST")) {
                        isMPOST = true;
                    }
                    else
                        if (!tokens[0].equalsIgnoreCase("POST")) {
                            System.err.println("Forced close in strange " +
                                    "connection");

                            forceClose = true;

                            throw new org.ralraria.wbemcmd.xml.HTTPException(
                                    "HTTP_ERR_UNKNOWN", 400);
                        }
                }
                else {
                    // A 401 status means the peer rejected the credentials sent. Every byte
                    // reported by available is read and discarded, repeating until available
                    // reports zero, and then a 401 is thrown to the caller.
                    if (tokens[1].equals("401")) {

                        // Authorization failed - drain the pending input
                        do {
                            int available = available();

                            byte[] trash = new byte[available];

                            read(trash, 0, trash.length);
                        }
                        while (available() > 0);

                        throw new org.ralraria.wbemcmd.xml.HTTPException(
                                "HTTP_ERR_AUTHENTICATE", 401);
                    }
                    else {
                        // For a response the protocol is the first token of the status line, not
                        // the third.
                        if (tokens[0].equalsIgnoreCase("HTTP/1.0")) {
                            httpVersion = HTTP_VER_10;

                            http11Request = false;

                            if (org.ralraria.wbemcfg.GlobalConfig.DEBUG_XML)
                                Log
                                        .printlnTransaction(
                                                "IN: handling a HTTP 1.0 response");
                        }
                        else
                            if (tokens[0].equalsIgnoreCase("HTTP/1.1")) {
                                httpVersion = HTTP_VER_11;

                                if (org.ralraria.wbemcfg.GlobalConfig.DEBUG_XML)
                                    Log
                                            .printlnTransaction(
                                                    "IN: handling a HTTP 1.1 response");

                                http11Request = true;
                            }
                    }
                }

                if (httpVersion == HTTP_VER_BAD) {
                    throw new org.ralraria.wbemcmd.xml.HTTPException(
                            "HTTP_ERR_ILLEGALRESPONSE", 400);
                }

                // With GlobalConfig.requireAuthorization set, a request that got here without a
                // valid Authorization header gets a 401 and a WWW-Authenticate challenge naming
                // realm.
                if (!isAResponse && !authenticated &&
                        GlobalConfig.requireAuthorization) {
                    returnedHeaders.addElement(
                            "WWW-Authenticate: Basic realm=\"" + realm + "\"");

                    throw new org.ralraria.wbemcmd.xml.HTTPException(
                            "HTTP_ERR_AUTHENTICATE", 401);
                }

                if (httpVersion == HTTP_VER_11 || httpVersion == HTTP_VER_10) {

                    // Without Content-Length the body runs until end of stream, so the connection
                    // is marked for close.
                    if (contentLength == null) {
                        forceClose = true;
                    }
                    else {
                        // A non-numeric value makes the Integer constructor throw
                        // NumberFormatException; a value of 0 returns null and no body is parsed.
                        length = new Integer(contentLength).intValue();

                        if (length == 0)
                            return null;
                    }
                }

                if (org.ralraria.wbemcfg.GlobalConfig.DEBUG_XML)
                    Log.printlnTransaction("IN: (fetching body)");

                // Reached only by an OPTIONS request with a non-zero Content-Length that passed
                // the authorization check above; it still gets the 202.
                if (tokens[0].equalsIgnoreCase("OPTIONS")) {
                    throw new org.ralraria.wbemcmd.xml.HTTPException(
                            "HTTP_ERR_OPTIONSREQUESTED", 202);
                }

                if (httpVersion == HTTP_VER_11 || httpVersion == HTTP_VER_10) {
                    // XMLParse was constructed over this stream; the read methods below limit what
                    // it can consume to the Content-Length bytes when a length was given.
                    return xml.parse();
                }

                throw new org.ralraria.wbemcmd.xml.HTTPException("HTTP_ERR_UNKNOWN",
                        400);
            }

            default: {
                System.err.println("Forced close in default");

                forceClose = true;

                throw new org.ralraria.wbemcmd.xml.HTTPException("HTTP_ERR_UNKNOWN",
                        400);
            }
        }

    }

    public int read(byte[] b, int off, int len) throws IOException {

        int cnt;

        if (org.ralraria.wbemcfg.GlobalConfig.DEBUG_XML)
            Log.printlnTransaction("IN: message body reads: bufPos=" + bufPos +
                    " bufSize=" + bufSize + " Want=" + len);

        // Unknown length: return buffered bytes if there are any, otherwise pass the call straight
        // to the socket and return its count, or -1 at end of stream.
        if (contentLength == null) // read until socket timeout
        {
            if (bufSize > 0) {
                int newlen = len;

                if (newlen > bufSize)
                    newlen = bufSize;

                int j = 0;
                int i = bufPos;

                while (j < newlen) {
                    b[off + j++] = inputBuf[i++];
                }

                bufSize -= j;
                bufPos = i;

                if (org.ralraria.wbemcfg.GlobalConfig.DEBUG_XML) {
                    Log.printlnTransaction("IN (BODY CACHE with no content len):"
                            + new String(b, off, j));
                }

                return j;
            }
            else {

                cnt = in.read(b, off, len);

                if (org.ralraria.wbemcfg.GlobalConfig.DEBUG_XML) {
                    Log
                            .printlnTransaction(
                                    "IN with no content len read length=" + cnt);

                    if (cnt >= 0)
                        Log.printlnTransaction("IN with no content len :" +
                                new String(b, off, cnt));
                }

                return cnt;
            }
        }

        // Bytes pulled into inputBuf while the headers were read are served first and counted
        // against length; a call returns only buffered bytes, without topping up from the socket.
        // Example: Content-Length 10000 with 7892 body bytes buffered. read(b, 0, 4096) returns
        // 4096 (bufSize 3796, length 5904), the next call returns the other 3796 (length 2108),
        // and later calls read the socket capped at 2108.
        if (bufSize > 0) {
            int newlen = len;

            if (newlen > bufSize)
                newlen = bufSize;

            int j = 0;
            int i = bufPos;

            while (j < newlen) {
                b[off + j++] = inputBuf[i++];
            }

            bufSize -= j;
            bufPos = i;
            length -= j;

            if (org.ralraria.wbemcfg.GlobalConfig.DEBUG_XML) {
                Log.printlnTransaction("IN (BODY CACHE):" +
                        new String(b, off, j));
            }

            return j;
        }

        if (org.ralraria.wbemcfg.GlobalConfig.DEBUG_XML)
            Log.printlnTransaction("remaining characters to read :" + length);

        // Capping len at length keeps the reader from consuming bytes past this body; once length
        // reaches zero, -1 signals end of body.
        if (len > length)
            len = length;

        if (len == 0)
            return -1;

        cnt = in.read(b, off, len);

        if (cnt < 0)
            return cnt;

        length -= cnt;

        if (org.ralraria.wbemcfg.GlobalConfig.DEBUG_XML) {
            Log.printlnTransaction("IN :" + new String(b, off, cnt));
        }

        return cnt;
    }

    /**
     * Includes buffered bytes, so it stays non-zero while inputBuf still holds unread data, even
     * if the socket has none.
     */
    public int available() throws IOException {

        return in.available() + bufSize;
    }

    public void close() throws IOException {

    }

    public synchronized void mark(int readlimit) {

    }

    public boolean markSupported() {

        return false;
    }

    /**
     * Shares inputBuf with readLine. Refills take at most the remaining body length when it is
     * known, and the method returns -1 once length reaches zero or the socket reports end of
     * stream (Math.max turns -1 into 0). The byte is masked to the range 0 to 255.
     */
    public int read() throws IOException {

        if (org.ralraria.wbemcfg.GlobalConfig.DEBUG_XML) {
            Log.printlnTransaction(
                    "IN: read single byte, bufsize = " + bufSize);
        }

        if (bufSize > 0) {
            --bufSize;
            --length;

            return inputBuf[bufPos++] & 0xFF;
        }
        else {
            if (contentLength != null && length <= 0)
                return -1;

            bufPos = 0;
            bufSize = Math.max(0, in.read(inputBuf, 0,
                    contentLength == null ? maxBufSize : Math.min(maxBufSize, length)));

            if (bufSize == 0)
                return -1;

            --bufSize;
            --length;

            return inputBuf[bufPos++] & 0xFF;
        }

    }

    public synchronized void reset() throws IOException {

    }

    public long skip(long n) throws IOException {
        return n;
    }

    public Authorizer getAuthorizer() {
        return authorizer;
    }

    /**
     * Refills inputBuf from its start; end of stream while reading headers is an IOException
     * rather than a null line.
     */
    private void readIntoBuffer(InputStream in) throws IOException {
        bufPos = 0;
        bufSize = in.read(inputBuf, 0, maxBufSize);

        if (bufSize < 0)
        {
            bufSize = 0;
            throw new IOException("IO terminated in HTTP headers");
        }
    }

    /**
     * Returns the next line without its terminator, or null for an empty line. Every carriage
     * return is dropped wherever it appears, and each byte keeps its low 8 bits through the char
     * cast. The String is built with the platform default charset.
     */
    private String readLine(InputStream in) throws IOException {
        int i = 0;
        while (true) {

            if (bufSize == 0) {
                readIntoBuffer(in);

                // Reached only when the socket read returned zero bytes; the part of the line
                // collected so far is returned.
                if (bufSize == 0)
                    break;
            }

            char buf = (char) inputBuf[bufPos++];
            --bufSize;

            if (buf == '\n')
                break;
            else if (buf == '\r')
                continue;

            if (i >= copyBuffer.length)
                throw new IOException("HTTP header line too long");

            copyBuffer[i++] = (byte) buf;
        }

        if (i == 0)
            return null;

        return new String(copyBuffer, 0, i);
    }

    /**
     * Instantiates the class named by GlobalConfig.basicAuthModule through its no-argument
     * constructor and calls init on it. Does nothing when an Authorizer already exists or no
     * module is configured. Loading or instantiation failures are logged and leave authorizer
     * null, so the next call tries again.
     */
    private void loadAuthorizer() {
        if (authorizer == null && GlobalConfig.basicAuthModule != null) {
            String authenticationModule = GlobalConfig.basicAuthModule;

            try {
                Class cp = Class.forName(authenticationModule);

                if (cp == null)
                {
                    Log.println("Failed to load class:" + authenticationModule);
                }
                authorizer = (Authorizer) cp.newInstance();

                authorizer.init();
            }
            catch (InstantiationException ie) {
                Log.println("failed to instantiate " + ie);
            }
            catch (IllegalAccessException ie) {
                Log.println("failed to instantiate " + "(IllegalAccessException) " + ie);
            }
            catch (ClassNotFoundException cfe) {
                Log.println("failed to load provider for " + authenticationModule);
            }
        }
    }

    /**
     * Takes an Authorization value, finds the Basic scheme and decodes what follows as BASE64 into
     * name:password; the offset of 6 skips the word Basic and one separator. The split is at the
     * first colon, so a password may contain colons. An empty name or password, bad BASE64, a
     * missing scheme or no Authorizer all give false.
     */
    private boolean performBasicAuthentication(String info) {
        int index = info.indexOf("Basic");

        if (index == -1)
            return false;

        String cookie = info.substring(index + 6);

        String decoded;

        try {
            decoded = new Base64Decoder(cookie).processString();
        }
        catch (Base64FormatException e) {
            Log.println("Invalid BASE64 encoding of credentials");

            return false;
        }

        int icolon = decoded.indexOf(':');

        if (icolon > 0 && icolon + 1 < decoded.length()) {
            String name = decoded.substring(0, icolon);

            String password = decoded.substring(icolon + 1);

            if (authorizer == null)
                loadAuthorizer();

            if (authorizer == null) {
                Log.println("Authorization module not found");

                return false;
            }

            return authorizer.authenticate(name, password);
        }
        else {

            Log.println("Invalid credentials syntax");

            return false;
        }
    }

    /**
     * With no Authorizer configured or loadable the answer is false, so OPTIONS gets a 202 without
     * credentials.
     */
    private boolean optionsRequireLogin() {

        if (authorizer == null)
            loadAuthorizer();

        if (authorizer == null) {
            Log.println("Authorization module not found");

            return false;
        }

        return authorizer.optionsRequireLogin();
    }

    /**
     * Realm text placed in WWW-Authenticate challenges; set only by the three-argument
     * constructor.
     */
    String realm = "";

    /**
     * Created lazily by loadAuthorizer on the first call that needs it and kept for the life of
     * the reader; exposed through getAuthorizer.
     */
    Authorizer authorizer = null;
}
