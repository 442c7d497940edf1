package org.ralraria.wbemcmd.xml;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

import org.ralraria.wbemcmd.utils.Log;

/**
 Serves CIM-XML over HTTP: accepts connections and runs one worker thread per connection, which
 reads requests with HTTPReader (Basic authentication included) and answers them through
 WBEMInput. The object manager's repository must live in this process.
 */
public class HTTPServer extends WBEMInput implements Runnable
{
    /** Idle time after which a kept-alive connection is closed, in milliseconds. */
    static int socketTimeout = 60000;

    private ServerSocket server;

    /**
     * volatile, so the accept loop and the workers see close() made from another thread.
     */
    private volatile boolean closed = false;

    /**
     * Binds the listening socket; port 0 means a free port.
     */
    public HTTPServer(int port) throws IOException
    {
	// Up to 50 connections may wait to be accepted.
	server = SocketProvider.getProvider().createServerSocket(port, 50);
    }

    /**
     * The port this server listens on.
     */
    public int getPort()
    {
	return server.getLocalPort();
    }

    /**
     * Accept loop: one daemon worker per connection, until close().
     */
    public void run()
    {
	while (!closed)
	{
	    final Socket socket;
	    try
	    {
		socket = server.accept();
	    }
	    catch(IOException e)
	    {
		if (!closed) Log.println("HTTPServer: accept failed: " + e);
		// After close() the accept fails on the closed socket and the loop ends; other accept
		// errors are logged and retried.
		if (server.isClosed()) return;
		continue;
	    }
	    Thread worker = new Thread(new Runnable() {
		public void run()
		{
		    serve(socket);
		}
	    }, "CIM-XML " + socket.getRemoteSocketAddress());
	    // Daemon workers do not keep the process alive once the accept loop has ended.
	    worker.setDaemon(true);
	    worker.start();
	}
    }

    /**
     * Stops listening; connections already open finish their current request.
     */
    public void close()
    {
	closed = true;
	try
	{
	    server.close();
	}
	catch(IOException e)
	{
	}
    }

    /**
     * Answers the requests of one connection until the client or a request asks to close.
     */
    void serve(Socket socket)
    {
	try
	{
	    // An idle kept-alive read then throws SocketTimeoutException, which ends the connection
	    // without an answer.
	    socket.setSoTimeout(socketTimeout);
	    HTTPReader reader = new HTTPReader(socket, socket.getLocalAddress().getHostAddress(), getPort());
	    HTTPWriter writer = new HTTPWriter(socket.getOutputStream());
	    while (!closed)
	    {
		Vector returnedHeaders = new Vector();
		XMLNode node;
		try
		{
		    node = reader.parseRequest(returnedHeaders, false);
		}
		catch(HTTPException he)
		{
		    // 202 marks an OPTIONS request, answered here with 200 and the capability headers.
		    if (he.getStatus() == 202)
		    {
			// OPTIONS: the capabilities, the connection stays usable
			boolean close = reader.isForceClose() || !reader.isHTTP11Request();
			writer.setClose(close);
			Vector h = new Vector();
			h.addElement("CIMProtocolVersion: 1.0");
			h.addElement("CIMSupportedFunctionalGroups: " + SUPPORTED_CIM_FUNCTIONAL_GROUPS);
			h.addElement("CIMValidation: " + SUPPORTED_CIM_VALIDATION);
			writer.sendStatus(200, "OK", h);
			if (close) break;
			continue;
		    }
		    // the body may still be unread: answer and close
		    writer.setClose(true);
		    if (he.getStatus() == 401)
		    {
			// Sends the header lines the reader put into returnedHeaders along with the 401.
			writer.sendStatus(401, "Unauthorized", returnedHeaders);
		    }
		    else
		    {
			Vector h = new Vector();
			// An id containing WELLFORMED gives request-not-well-formed; every other failure gives
			// request-not-valid.
			if (he.getID().indexOf("WELLFORMED") != -1)
			    h.addElement("CIMError: request-not-well-formed");
			else
			    h.addElement("CIMError: request-not-valid");
			writer.sendStatus(400, "Bad Request", h);
		    }
		    break;
		}
		catch(SocketTimeoutException te)
		{
		    break;
		}
		catch(IOException ioe)
		{
		    // end of the connection before a request, or a body XMLParse cannot read
		    if ("IO terminated in HTTP headers".equals(ioe.getMessage())) break;
		    writer.setClose(true);
		    Vector h = new Vector();
		    h.addElement("CIMError: request-not-well-formed");
		    writer.sendStatus(400, "Bad Request", h);
		    break;
		}
		catch(RuntimeException re)
		{
		    writer.setClose(true);
		    Vector h = new Vector();
		    h.addElement("CIMError: request-not-valid");
		    writer.sendStatus(400, "Bad Request", h);
		    break;
		}

		boolean close = reader.isForceClose() || !reader.isHTTP11Request();
		writer.setClose(close);
		// Clears the mark first, so the check below sees only this request's response.
		writer.takeSent();
		// A null node (empty body) skips execution and is answered with 400 below.
		if (node != null) executeXML(node, writer, true, null, null);
		if (!writer.takeSent())
		{
		    // an empty body or an envelope WBEMInput could not read
		    Vector h = new Vector();
		    h.addElement("CIMError: request-not-valid");
		    writer.sendStatus(400, "Bad Request", h);
		}
		if (close) break;
	    }
	}
	catch(IOException e)
	{
	    // the client went away
	}
	finally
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
