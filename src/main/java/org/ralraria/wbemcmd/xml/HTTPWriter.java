package org.ralraria.wbemcmd.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Server side response writer. One complete CIM-XML response is buffered: makeHeader opens the
 * envelope, the callers write the rest and the closing tags, and flush sends status line, headers
 * and body together. Nothing reaches the socket before flush, so purge can drop a failed
 * operation's partial output.
 */
public class HTTPWriter
{
    private OutputStream out;

    private StringBuffer body = new StringBuffer();

    private boolean closeConnection = false;

    /**
     * Set by flush and sendStatus; takeSent reads and clears it.
     */
    private boolean sent = false;

    public HTTPWriter(OutputStream out)
    {
	this.out = out;
    }

    /**
     * Discards everything written since the last flush, header included.
     */
    public void purge()
    {
	// Buffer content only; the connection and the sent mark are kept.
	body.setLength(0);
    }

    /**
     * Writes the XML declaration and opens the CIM and MESSAGE elements.
     */
    public void makeHeader(String messageId)
    {
	body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
	body.append("<CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\">\n");
	// The message id is escaped so its characters cannot break the attribute quoting.
	body.append("<MESSAGE ID=\"" + XMLCIM.xmlCIMEscape.XMLEscape(messageId) + "\" PROTOCOLVERSION=\"1.0\">\n");
    }

    public void println(String s)
    {
	body.append(s).append('\n');
    }

    /**
     * Sends the buffered response as "200 OK" and empties the buffer for the next request.
     */
    public void flush() throws HTTPException
    {
	// Content-Length is the UTF-8 byte count, so a character like "é" counts 2.
	byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
	// Emptied before the write, so a failed write does not leave this body for the next response.
	body.setLength(0);
	StringBuffer head = new StringBuffer();
	head.append("HTTP/1.1 200 OK\r\n");
	head.append("Content-Type: application/xml; charset=\"utf-8\"\r\n");
	head.append("Content-Length: " + data.length + "\r\n");
	head.append("CIMOperation: MethodResponse\r\n");
	// Without this header an HTTP/1.1 client may keep the connection for the next request.
	if (closeConnection) head.append("Connection: close\r\n");
	head.append("\r\n");
	try
	{
	    out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
	    out.write(data);
	    out.flush();
	    // Set only after a complete write; a failed write throws HTTPException with 500 and leaves
	    // the mark unchanged.
	    sent = true;
	}
	catch(IOException e)
	{
	    throw new HTTPException("HTTP_ERR_WRITE " + e.getMessage(), 500);
	}
    }

    /**
     * Sends a response without body: the status line, the given header lines ("Name: value") and
     * Content-Length 0.
     */
    void sendStatus(int status, String reason, Vector headerLines) throws IOException
    {
	// A status answer replaces any partial response still buffered.
	body.setLength(0);
	StringBuffer head = new StringBuffer();
	head.append("HTTP/1.1 " + status + " " + reason + "\r\n");
	if (headerLines != null)
	{
	    for (int i = 0; i < headerLines.size(); i++)
	    {
		head.append((String) headerLines.elementAt(i)).append("\r\n");
	    }
	}
	head.append("Content-Length: 0\r\n");
	if (closeConnection) head.append("Connection: close\r\n");
	head.append("\r\n");
	// Only the header is written; Content-Length 0 tells the client no body follows.
	out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
	out.flush();
	sent = true;
    }

    /**
     * Whether the next responses carry "Connection: close".
     */
    void setClose(boolean close)
    {
	closeConnection = close;
    }

    /**
     * True when a response went out since the last call; clears the mark.
     */
    boolean takeSent()
    {
	boolean s = sent;
	sent = false;
	return s;
    }
}
