/*
 * Supplies plain, unencrypted sockets through the SocketProvider interface, which HTTPOutput uses
 * to connect and HTTPServer uses to listen.
 */
package org.ralraria.wbemcmd.xml;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Plain (unencrypted) sockets for http.
 */
public class PlainSocketProvider extends SocketProvider
{
    public PlainSocketProvider()
    {
    }

    public String getHTTPType()
    {
	return "http";
    }

    public Socket createSocket(InetAddress address, int portNo) throws IOException
    {
	return new Socket(address, portNo);
    }

    public ServerSocket createServerSocket(int portNo, int backlog) throws IOException
    {
	// The backlog bounds the queue of pending connections; HTTPServer asks for 50, and port 0
	// binds any free port.
	return new ServerSocket(portNo, backlog);
    }

    /**
     * A plain socket needs no wrapping.
     */
    public Socket createSocketWrapper(Socket socket, String host, int portNo) throws IOException
    {
	return socket;
    }
}
