/*
 * Abstract factory for client, server and wrapping sockets, with one process-wide instance. The
 * static initializer instantiates the class named by GlobalConfig.SocketProvider through its
 * no-argument constructor. Any exception is logged and falls back to PlainSocketProvider, as an
 * unset name does, so getProvider never returns null.
 */
package org.ralraria.wbemcmd.xml;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class SocketProvider {
    private static SocketProvider sp = null;
    
    static {
        if (org.ralraria.wbemcfg.GlobalConfig.SocketProvider != null) {
            try {
                Class spClass = Class.forName(org.ralraria.wbemcfg.GlobalConfig
                        .SocketProvider);
                // A class that is not a SocketProvider fails here with ClassCastException, which
                // the catch below also logs.
                sp = (SocketProvider) spClass.newInstance();
            }
            catch (Exception exc) {
                org.ralraria.wbemcmd.utils.Log.println("Error loading SocketProvider "
                        + '"' + org.ralraria.wbemcfg.GlobalConfig.SocketProvider
                        + "\", message : " + exc.getLocalizedMessage());
            }
        }
        
        if (sp == null) {
            sp = new PlainSocketProvider();
        }
    }
    
    public static SocketProvider getProvider() {
        return sp;
    }
    
    public abstract String getHTTPType();
    
    public abstract Socket createSocket(InetAddress address, int portNo) 
            throws IOException;
    
    public abstract ServerSocket createServerSocket(int portNo, int backlog)
            throws IOException;
    
    public abstract Socket createSocketWrapper(Socket socket,
            String host, int portNo) throws IOException;

}
