/*
 * Runs the CIM browser's connect loop: a DialogConnect dialog collects the connection settings, a
 * CIMClient is built for XML, RMI or a local in-process server, and a CBROWTree is created over
 * it. For remote protocols a small progress window is shown, and once the client exists a
 * background thread animates its bar until the tree finishes or fails, coordinated through the
 * volatile keepRunning flag. A connection error reopens the dialog with the last entered values,
 * while a tree failure starts over with a fresh parent frame.
 */
package org.ralraria.wbemcmd.browser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.net.InetAddress;
import java.rmi.RMISecurityManager;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.client.CIMClient;
import org.ralraria.wbemcfg.GlobalConfig;
import org.ralraria.wbemcmd.cimom.CIMServer;
import org.ralraria.wbemcmd.utils.Log;
import org.ralraria.wbemcmd.xml.HTTPOutput;

public class DialogBrowser extends Frame implements DialogStatus
{
    /**
     * Progress window; non-null only while a remote connection or download is under way, and
     * disposed and cleared on every exit path of start.
     */
    private JFrame connectFrame = null;
    JLabel lbl1, lbl2, lbl3;
    String hostName;
    JProgressBar pbar;
    /**
     * Cleared to stop the progress animation thread, which sets it back to true as it ends so a
     * later setConnected can animate again.
     */
    volatile boolean keepRunning = true;

//===========================================================================
//  Method: createConnectFrame
//==========================================================================

    private void createConnectFrame(String ihostName, String nameSpace)  {
        // An empty or null host is replaced with the local host name; if that lookup fails the
        // empty value is kept. The progress bar stays hidden until setConnected.
        connectFrame = new JFrame("Connecting...");

        JPanel jp = new JPanel();
        try {
            if(ihostName == null || ihostName.equals("")) {
                ihostName = InetAddress.getLocalHost().getHostName();
            } 
        } catch (Exception e) {
        }
        hostName = ihostName;
        jp.setLayout(new BoxLayout(jp,BoxLayout.Y_AXIS));
        jp.add(new JLabel(" "));
        lbl1 = new JLabel("Connecting to host:" + hostName);
        lbl1.setFont(new Font("SansSerif",Font.BOLD,14));
        lbl1.setForeground(Color.black);
        jp.add(lbl1);
        jp.add(new JLabel(" "));
        lbl2 = new JLabel("Namespace :" + nameSpace);
        lbl2.setFont(new Font("SansSerif",Font.BOLD,14));
        lbl2.setForeground(Color.black);
        jp.add(lbl2);
        jp.add(new JLabel(" "));
        lbl3 = new JLabel("");
        lbl3.setFont(new Font("SansSerif",Font.BOLD,14));
        lbl3.setForeground(Color.black);
        jp.add(lbl3);
        pbar = new JProgressBar(0, 100);
        pbar.setValue(0);
        pbar.setAlignmentX(LEFT_ALIGNMENT);
        jp.add(pbar);
        pbar.setVisible(false);
        connectFrame.getContentPane().add("Center",jp);
        connectFrame.setSize(400, 150);
        Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension windowDim = connectFrame.getSize();
        // Centers the window: on a 1280x1024 screen the 400x150 frame is placed at (440, 437).
        connectFrame.setLocation((screenDim.width -  windowDim.width)/2,
                  (screenDim.height - windowDim.height)/2);
        connectFrame.setVisible(true);
    }

//===========================================================================
//  Method: setConnected
//==========================================================================

    private void setConnected()
    {
        // Reached only after the client is built and only when a progress window exists, which
        // leaves out the local protocol.
        lbl1.setText("Connected to host:" + hostName);
        connectFrame.setTitle("Connected - downloading");
        pbar.setVisible(true);
        // Advances the bar by 2 every 300 ms and wraps past 100 back to 0, so one sweep through
        // 0..100 takes 51 steps, about 15 seconds.
        Runnable doit = new Runnable() {
            public void run() {
                int perc = 0;
                while(keepRunning) {
                    try {
                        Thread.sleep(300);
                    } catch(Exception e) {
                    }
                    pbar.setValue(perc);
                    perc += 2;
                    if(perc > 100) {
                        perc = 0;
                    }
                }
                keepRunning = true;
            }
        };
        new Thread(doit).start();
    }

//===========================================================================
//  Method: setStatus
//==========================================================================

    public void setStatus(int perc, String msg) {
        // setStatus(40, "classes") shows "40% complete : classes".
        setStatus(perc + "% complete : " + msg);
    }

//===========================================================================
//  Method: setStatus
//==========================================================================


    public void setStatus(String msg) {
        // The status label exists only with the progress window of an XML or RMI connection.
        if (lbl3 != null) lbl3.setText(msg);
    }

    /**
     * Shows the connect dialog again and again until a browser tree is built; it returns only on
     * success and ends the process if the dialog is closed with its window button. The local
     * hostName shadows the field, which createConnectFrame sets.
     */
    void start(String args[]) {

        // Initialize default connection info

        String hostName = null;
        String nameSpace = "root";
        int portNo = HTTPOutput.DEFAULT_PORT;
        int protocol = DialogConnect.XML;
        String urlText = "/cimom";
        String classText = null;
        String username = "";
        String password = "";
		
        // Loop continually until connected succesfully
		
        while(true) {

            // Parent for the modal connect dialogs; the insets add the frame borders around a
            // 405x305 content area.
            Frame fr = new Frame("CIM Browser");
            fr.setSize(fr.getInsets().left + fr.getInsets().right + 405,
            fr.getInsets().top + fr.getInsets().bottom + 305);

            // Loop until good connection

            while(true) {

                // Seeded with the values from the previous attempt, so a failed connection reopens
                // with what the user typed; show() blocks until Connect or close.
                DialogConnect connect = new DialogConnect(fr, username, password, hostName, nameSpace, portNo, protocol, urlText, classText);
                connect.show();

                // Exit if requested

                if(connect.forcedClose()) {
                    System.exit(0);
                }
                CIMNameSpace clientNameSpace;
                CIMClient cimClient;
                try {
                    // Client protocol codes: 2 = XML, 1 = RMI, 3 = local
                    int proto = 2;
                    hostName = connect.getHostName();
                    nameSpace = connect.getNameSpace();
                    // A non-numeric port makes getPortNo throw, and the catch below reports it as
                    // a connection failure before the dialog reopens.
                    portNo = connect.getPortNo();
                    classText = connect.getClassText();
                    username = connect.getUserName();
                    password = connect.getPassWord();

                    // If XML then we actually need to point at the CIMOM

                    String attachName = hostName;
                    if(connect.getProtocol() == DialogConnect.XML){
                        attachName = "http://" + hostName + ":" + portNo;
                    }

                    // Create CIM name space, then create a CIM Client and connect

                    clientNameSpace = new CIMNameSpace(attachName, nameSpace);
                    protocol = connect.getProtocol();

                    // The local protocol starts an in-process server for the namespace and
                    // connects without credentials or a progress window.
                    if(protocol == DialogConnect.LOCAL) {
                        CIMServer.createLocalServer(clientNameSpace);
                        cimClient = new CIMClient(clientNameSpace,null,null,3);
                    } else {
                        createConnectFrame(hostName, connect.getNameSpace());
                        if(protocol == DialogConnect.RMI) {
                            try {
                                // Any exception from installing the manager is ignored, so the RMI
                                // attempt still goes ahead.
                                System.setSecurityManager(new RMISecurityManager());
                            } catch(Exception e) {
                            }
                            proto = 1;
                        }
                        cimClient = new CIMClient(clientNameSpace,username,password,proto);
                        if(protocol == DialogConnect.XML) {
                        }
                    }

                    // Connect succeeded, launch the browser


                } catch(Exception e) {

                    // If here then connect failed

                    CBROW.cimErrorMsg(connectFrame, "Failed to connect\n" + e);
                    // Closes the failed attempt's progress window so the next createConnectFrame
                    // starts from a null frame.
                    if(connectFrame != null) {
                        connectFrame.dispose();
                        connectFrame = null;
                    }
                    continue; // try again
                }

                if(connectFrame != null) {
                    setConnected();
                }
                if((classText != null) && (classText.equals("<none>"))) {
                    classText = null;
                }
                try {
                    // Passes this object as the DialogStatus; a CIMException from building the
                    // tree goes to the handler below.
                    new CBROWTree(cimClient, clientNameSpace, this, classText);
                } catch(CIMException ce) {

                    // Stops the progress thread before the error is reported.
                    keepRunning = false;
                    if(connectFrame != null) {
                        // Authorization failures are recognised only by that word appearing in the
                        // exception text after its first character.
                        if(ce.toString().toLowerCase().indexOf("authorization") > 0) {
                            CBROW.cimErrorMsg(connectFrame, "Failed to gain authorization, please try again");
                        } else {
                            CBROW.cimErrorMsg(connectFrame, "Failed to complete connection", ce);
                        }
                        connectFrame.dispose();
                        connectFrame = null;
                    }
                    // Leaves the inner loop, so the outer loop builds a new frame while keeping
                    // the entered values.
                    break;   // try again with a new frame
                }
                // Success: stop the animation and close the progress window before returning.
                keepRunning = false;
                if(connectFrame != null) {
                    connectFrame.dispose();
                    connectFrame = null;
                }
                return;
            }
        }
    }

//===========================================================================
//  Method: main
//==========================================================================


    public static void main(String args[]) {

        // Assign a global log file name

        Log.assignLogFileName(GlobalConfig.clientDebugFile);
        try {
            // Uses the Windows look and feel when it can be loaded; otherwise the exception is
            // ignored and the default look remains.
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        } catch(Exception e) {
        }
        new DialogBrowser().start(args);
    }
}
