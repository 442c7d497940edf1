package org.ralraria.wbemcmd.browser;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.ralraria.wbem.cim.CIMException;

/**
 * Error dialogs of the browser. Each one is modal, so it returns only once it was closed.
 */
public class CBROW {

    /**
     * parent may be null, and the dialog then uses a default frame.
     */
    public static void cimErrorMsg(JFrame parent, String msg) {
        JOptionPane.showMessageDialog(parent, msg, "CIM Browser", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Shows the message together with the exception.
     */
    public static void cimErrorMsg(JFrame parent, String msg, CIMException ce) {
        // The exception's toString text follows on a line of its own.
        cimErrorMsg(parent, msg + "\n" + ce);
    }
}
