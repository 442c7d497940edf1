package org.ralraria.wbemcmd.browser;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbem.cim.CIMValue;
import org.ralraria.wbem.client.CIMClient;
import org.ralraria.wbemcmd.browser.query.QueryFrame;
import org.ralraria.wbemcmd.cimom.CIMOMCast;

/**
 * The main browser window. The classes of the namespace, or those below the given class, are
 * a tree; the instances of the selected class are a table, one row an instance and one column a
 * property. Values of properties that are not keys can be edited, and are written back to the
 * object manager. "Query..." opens the query window for the selected class. The constructor loads
 * the classes and shows the window; closing the window ends the program.
 */
public class CBROWTree extends JFrame implements TreeSelectionListener {

    CIMClient cc;
    CIMNameSpace ns;
    JTree tree;
    JTable table;
    TableModel model;
    CIMClass selectedClass;
    /** The class the tree starts at, null for the whole namespace. */
    String startClass;
    /** The instances shown in the table, one a row. */
    Vector instances = new Vector();

    /**
     * status receives progress while the classes load. Throws, before any window is shown, if the
     * start class is unknown or the classes cannot be listed.
     */
    public CBROWTree(CIMClient cc, CIMNameSpace ns, DialogStatus status, String className)
        throws CIMException {
        super("CIM Browser - " + ns.getNameSpace());
        this.cc = cc;
        this.ns = ns;
        // An empty class name means the whole namespace, the same as null.
        if ("".equals(className)) {
            className = null;
        }
        startClass = className;
        status.setStatus(0, "Reading classes");
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(className == null ? ns.getNameSpace() : className);
        if (className != null) {
            // An unknown start class ends the connection with CIM_ERR_NOT_FOUND.
            cc.getClass(new CIMObjectPath(className, ns.getNameSpace()), false);
        }
        Vector classes = new Vector();
        Enumeration e = cc.enumClass(new CIMObjectPath(className == null ? "" : className, ns.getNameSpace()), true, false);
        while (e.hasMoreElements()) {
            classes.addElement(e.nextElement());
        }
        // Names are keyed in lower case, so a superclass name spelled in another case still finds
        // its node.
        Hashtable nodes = new Hashtable();
        for (int i = 0; i < classes.size(); i++) {
            String name = ((CIMClass) classes.elementAt(i)).getName();
            nodes.put(name.toLowerCase(), new DefaultMutableTreeNode(name));
        }
        // Each class hangs below its superclass, a class whose superclass is not shown below the root.
        for (int i = 0; i < classes.size(); i++) {
            CIMClass c = (CIMClass) classes.elementAt(i);
            String sup = c.getSuperClass();
            DefaultMutableTreeNode parent = (sup == null) ? null : (DefaultMutableTreeNode) nodes.get(sup.toLowerCase());
            (parent == null ? root : parent).add((DefaultMutableTreeNode) nodes.get(c.getName().toLowerCase()));
            // Percent of classes placed: with 40 classes, the 10th reports 10*100/40 = 25.
            // Multiplying first keeps integer division from giving 0, and an empty list never
            // enters the loop, so there is no division by zero.
            status.setStatus((i + 1) * 100 / classes.size(), c.getName());
        }
        tree = new JTree(root);
        tree.setCellRenderer(new CBROWTreeCellRenderer());
        tree.addTreeSelectionListener(this);
        table = new JTable(new TableModel());

        JButton query = new JButton("Query...");
        query.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // selectedClass is set only once showInstances has read a class.
                if (selectedClass == null) {
                    CBROW.cimErrorMsg(CBROWTree.this, "Select a class first");
                    return;
                }
                // The query window opens at this window's position.
                new QueryFrame(CBROWTree.this.cc, CBROWTree.this.ns, selectedClass, getLocation()).setVisible(true);
            }
        });
        getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), new JScrollPane(table)),
                             BorderLayout.CENTER);
        getContentPane().add(query, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent ev) {
                // Closing the browser ends the whole process, along with any query windows it
                // opened.
                System.exit(0);
            }
        });
        setSize(800, 500);
        setVisible(true);
    }

    /**
     * Shows the instances of the class selected in the tree.
     */
    public void valueChanged(TreeSelectionEvent ev) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
        // The root stands for the namespace when no start class was given.
        if (node == null || (node.isRoot() && startClass == null)) {
            return;
        }
        // The node's user object is the class name it was built with.
        showInstances((String) node.getUserObject());
    }

    /**
     * Fills the table with the instances of the class, a column a property.
     */
    void showInstances(String className) {
        try {
            CIMObjectPath cp = new CIMObjectPath(className, ns.getNameSpace());
            // selectedClass changes here, before the instances are read, so Query and edits use
            // this class from now on.
            selectedClass = cc.getClass(cp, false);
            // localOnly=false above keeps inherited properties, so they get columns too.
            Vector props = selectedClass.getAllProperties();
            String[] names = new String[props.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = ((CIMProperty) props.elementAt(i)).getName();
            }
            // Every edited cell is written back to its instance through setValue.
            model = new TableModel(names) {
                public void setValueAt(Object value, int row, int col) {
                    super.setValueAt(value, row, col);
                    setValue(row, col, value.toString());
                }
            };
            for (int i = 0; i < names.length; i++) {
                // Key columns are read-only, because changing a key would change the path that
                // setValue builds to find the instance.
                model.setColumnEditable(i, !((CIMProperty) props.elementAt(i)).isKey());
            }
            // A fresh Vector, so that row i of the new model is instances.elementAt(i).
            instances = new Vector();
            Enumeration e = cc.enumInstances(cp, false, false);
            while (e.hasMoreElements()) {
                CIMInstance ci = (CIMInstance) e.nextElement();
                instances.addElement(ci);
                for (int i = 0; i < names.length; i++) {
                    CIMProperty p = ci.getProperty(names[i]);
                    // A missing property or a null value shows as an empty cell, so every row
                    // fills every column.
                    model.addValue(i, (p == null || p.getValue() == null) ? "" : p.getValue().toString());
                }
            }
            table.setModel(model);
        } catch (CIMException ce) {
            CBROW.cimErrorMsg(this, "Failed to read " + className, ce);
        }
    }

    /**
     * Writes an edited cell back to its instance with setInstance.
     */
    void setValue(int row, int col, String text) {
        CIMInstance ci = (CIMInstance) instances.elementAt(row);
        String name = model.getColumnName(col);
        try {
            // The cell text is converted to the type that selectedClass declares for the property
            // before the instance is changed.
            ci.setProperty(name, CIMOMCast.castDataType(new CIMValue(text), selectedClass.getProperty(name).getType()));
            // The path is rebuilt from the key values, which the table never lets change, so it
            // still names the stored instance.
            CIMObjectPath op = new CIMObjectPath(ci.getClassName(), ci.getKeyValuePairs());
            // Set so the instance is written in the browsed namespace.
            op.setNameSpace(ns.getNameSpace());
            cc.setInstance(op, ci);
        } catch (CIMException ce) {
            CBROW.cimErrorMsg(this, "Failed to set " + name, ce);
        }
    }
}
