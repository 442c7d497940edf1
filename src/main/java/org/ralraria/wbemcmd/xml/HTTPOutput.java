package org.ralraria.wbemcmd.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;

/**
 * Client side connection to a CIM-XML server. It holds the target, the credentials and the name
 * of the operation about to be sent; each request goes out on its own connection.
 */
public class HTTPOutput
{
    /** Port used when the host names none. */
    public static final int DEFAULT_PORT = 5988;

    private String host;

    private int port;

    private String file;

    private String user;

    private String password;

    private String method = null;

    /**
     * @param hostUrl "http://host:port[/path]", or a bare host name (port 5988); "" or null is localhost
     */
    public HTTPOutput(String hostUrl, String user, String password) throws CIMException
    {
	this.user = user;
	this.password = password;
	// A null or blank target becomes localhost before any parsing.
	if (hostUrl == null || hostUrl.trim().length() == 0) hostUrl = "localhost";
	hostUrl = hostUrl.trim();
	if (hostUrl.indexOf("://") != -1)
	{
	    try
	    {
		URL url = new URL(hostUrl);
		host = url.getHost();
		port = url.getPort() == -1 ? DEFAULT_PORT : url.getPort();
		// getFile keeps path and query; an empty result becomes "/cimom" below.
		file = url.getFile();
	    }
	    catch(MalformedURLException e)
	    {
		throw new CIMException("CIM_ERR_INVALID_PARAMETER", "Bad host URL " + hostUrl);
	    }
	}
	else
	{
	    host = hostUrl;
	    port = DEFAULT_PORT;
	    int colon = hostUrl.lastIndexOf(':');
	    // Only a single colon after the first character splits off a port: "h:5989" gives h and
	    // 5989, while text with several colons stays whole as the host.
	    if (colon > 0 && hostUrl.indexOf(':') == colon)
	    {
		try
		{
		    // The port is parsed before host is cut, so "h:abc" keeps host "h:abc" and port 5988.
		    port = Integer.parseInt(hostUrl.substring(colon + 1));
		    host = hostUrl.substring(0, colon);
		}
		catch(NumberFormatException e)
		{
		    // not a port: the whole text is the host
		}
	    }
	}
	if (file == null || file.length() == 0) file = "/cimom";
    }

    /**
     * Records the operation name for the CIMMethod header of the next request.
     */
    public void setMethod(String methodName)
    {
	method = methodName;
    }

    public String getMethod()
    {
	return method;
    }

    public String getHost()
    {
	return host;
    }

    public int getPort()
    {
	return port;
    }

    /**
     * POSTs one CIM-XML message and returns the parsed reply (the root node XMLParse gives, or
     * null for an empty body). A 401 reply gives CIM_ERR_ACCESS_DENIED with "authorization" in its text.
     */
    XMLNode post(String xml, String cimObject) throws CIMException
    {
	// Content-Length must count UTF-8 bytes rather than characters, so it comes from the encoded
	// array.
	byte[] data = xml.getBytes(StandardCharsets.UTF_8);
	StringBuffer head = new StringBuffer();
	head.append("POST " + file + " HTTP/1.1\r\n");
	head.append("Host: " + host + ":" + port + "\r\n");
	head.append("Content-Type: application/xml; charset=\"utf-8\"\r\n");
	head.append("Content-Length: " + data.length + "\r\n");
	// One request per connection; the socket is closed after the reply.
	head.append("Connection: close\r\n");
	head.append("CIMOperation: MethodCall\r\n");
	if (method != null) head.append("CIMMethod: " + method + "\r\n");
	if (cimObject != null) head.append("CIMObject: " + cimObject + "\r\n");
	if (user != null && user.length() > 0)
	{
	    // A null password is sent as empty: user "u" sends the Base64 of "u:".
	    String pw = password == null ? "" : password;
	    head.append("Authorization: Basic " + Base64Decoder.encode(user + ":" + pw) + "\r\n");
	}
	head.append("\r\n");

	Socket socket = null;
	try
	{
	    socket = SocketProvider.getProvider().createSocket(InetAddress.getByName(host), port);
	    OutputStream os = socket.getOutputStream();
	    // Header lines go out as ISO-8859-1, the body as the UTF-8 bytes counted above.
	    os.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
	    os.write(data);
	    os.flush();

	    HTTPReader reader = new HTTPReader(socket);
	    XMLNode node = reader.parseRequest(new Vector(), true);
	    Vector headers = reader.getHeaders();
	    for (int i = 0; i < headers.size(); i++)
	    {
		String line = (String) headers.elementAt(i);
		// A CIMError header, matched in any case, turns even a parsed reply into CIM_ERR_FAILED.
		if (line.toLowerCase().startsWith("cimerror:"))
		{
		    throw new CIMException("CIM_ERR_FAILED", "Server refused the request: " + line);
		}
	    }
	    return node;
	}
	catch(HTTPException he)
	{
	    // Only 401 maps to CIM_ERR_ACCESS_DENIED; callers recognise it by "authorization" in the
	    // text.
	    if (he.getStatus() == 401)
	    {
		throw new CIMException("CIM_ERR_ACCESS_DENIED",
		    "authorization failed for user " + user + " at " + host + ":" + port);
	    }
	    throw new CIMException("CIM_ERR_FAILED", "HTTP error " + he);
	}
	catch(IOException ioe)
	{
	    throw new CIMException("CIM_ERR_FAILED",
		"Communication with " + host + ":" + port + " failed: " + ioe);
	}
	finally
	{
	    // socket stays null when connecting failed; close errors are dropped so they cannot
	    // replace the result or the first exception.
	    if (socket != null)
	    {
		try
		{
		    socket.close();
		}
		catch(IOException e)
		{
		}
	    }
	}
    }
}
