/*
 * Covers the browser window on a small repository. The setup writes a MOF file into the temporary
 * persistence directory, declares the Key and Description qualifiers, two classes and two
 * Test_Disk instances, compiles it into "root", and opens a client. The window tests build a
 * CBROWTree, change the tree selection and read or edit the table. The last test uses TableModel
 * directly and needs no display.
 */
package org.ralraria.wbemcmd.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbem.cim.CIMValue;
import org.ralraria.wbem.client.CIMClient;
import org.ralraria.wbemcfg.GlobalConfig;
import org.ralraria.wbemcmd.cimom.CIMServer;
import org.ralraria.wbemcmd.mof.MOFComp;

/**
 * The browser window on a local repository: its class tree, the instance table of the selected
 * class, and an edited value written back. Needs a display (CI runs it under Xvfb).
 */
class CBROWTreeTest {

    static CIMClient cc;

    @BeforeAll
    static void load() throws Exception {
        File dir = Files.createTempDirectory("browser").toFile();
        // This must be set before createLocalServer and before the compile, so both use the same
        // new directory.
        GlobalConfig.persistenceDir = dir.getPath() + File.separator;
        CIMServer.createLocalServer(new CIMNameSpace("", "root"));
        File mof = new File(dir, "disks.mof");
        // The qualifiers are declared before the classes that use them. Test_Disk inherits the key
        // property Name from Test_Element.
        Files.writeString(mof.toPath(),
            "qualifier Key : boolean = false, Scope(property, reference), Flavor(DisableOverride);\n"
            + "qualifier Description : string = null, Scope(any), Flavor(Translatable);\n"
            + "class Test_Element { [Key] string Name; string Label; };\n"
            + "class Test_Disk : Test_Element { uint64 Size; };\n"
            + "instance of Test_Disk { Name = \"d1\"; Label = \"first\"; Size = 10; };\n"
            + "instance of Test_Disk { Name = \"d2\"; Label = \"second\"; Size = 20; };\n");
        assertEquals(0, MOFComp.compile(new String[] {"-l", "-u", "-n", "root", mof.getPath()}));
        cc = new CIMClient(new CIMNameSpace("", "root"), null, null, 3);
    }

    static CBROWTree open(String className) throws Exception {
        // assumeFalse marks the test as skipped rather than failed on a headless machine. It sits
        // here so only the tests that open a window depend on a display.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // A null class name is used for the full class tree; "Test_Disk" is used where the second
        // test expects the tree's root to stand for that class.
        return new CBROWTree(cc, new CIMNameSpace("", "root"), new DialogBrowser(), className);
    }

    static void select(CBROWTree t, DefaultMutableTreeNode node) {
        // The path runs from the tree root to the node. The tests rely on a selection change to
        // fill the instance table.
        t.tree.setSelectionPath(new TreePath(node.getPath()));
    }

    @Test
    void showsClassTreeAndInstanceTable() throws Exception {
        CBROWTree t = open(null);
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) t.tree.getModel().getRoot();
        // Test_Element is the first child of the root, and Test_Disk is found beneath it, one
        // level down.
        DefaultMutableTreeNode element = (DefaultMutableTreeNode) root.getChildAt(0);
        assertEquals("Test_Element", element.getUserObject());
        DefaultMutableTreeNode disk = (DefaultMutableTreeNode) element.getChildAt(0);
        assertEquals("Test_Disk", disk.getUserObject());
        select(t, disk);
        // Two rows are expected, one for each compiled instance, d1 and d2.
        assertEquals(2, t.table.getRowCount());
        Vector labels = new Vector();
        for (int row = 0; row < 2; row++) {
            // The Label column is looked up by its header name, so the check does not depend on
            // column order.
            labels.add(t.table.getValueAt(row, t.table.getColumnModel().getColumnIndex("Label")));
        }
        // The check uses contains, so it passes whichever row holds d1.
        assertEquals(true, labels.contains("first") && labels.contains("second"));
        t.dispose();
    }

    @Test
    void editedValueIsWrittenBackAndKeysStayReadOnly() throws Exception {
        CBROWTree t = open("Test_Disk");
        select(t, (DefaultMutableTreeNode) t.tree.getModel().getRoot());
        int size = t.table.getColumnModel().getColumnIndex("Size");
        int name = t.table.getColumnModel().getColumnIndex("Name");
        // The key column must not be editable, while Size is edited below.
        assertEquals(false, t.table.isCellEditable(0, name));
        String key = (String) t.table.getValueAt(0, name);
        // The edit is expected to reach the repository directly; it is checked by reading it back
        // through the client, not through the table.
        t.table.setValueAt("77", 0, size);
        CIMObjectPath op = new CIMObjectPath("Test_Disk", "root");
        Vector keys = new Vector();
        // The path is built from the Name shown in row 0, so it names the same instance whose row
        // was edited.
        keys.add(new CIMProperty("Name", new CIMValue(key)));
        op.setKeys(keys);
        assertEquals("77", cc.getInstance(op, false).getProperty("Size").getValue().toString());
        t.dispose();
    }

    @Test
    void clearColumnKeepsTheOtherColumns() {
        // Each addValue puts one value into the column at the given index, so "d1" and "first"
        // make up row 0 of the two columns.
        TableModel m = new TableModel(new String[] {"Name", "Label"});
        m.addValue(0, "d1");
        m.addValue(1, "first");
        // Clearing column 0 leaves an empty string in its cell instead of removing the row, and
        // column 1 keeps "first".
        m.clearColumn(0);
        assertEquals("", m.getValueAt(0, 0));
        assertEquals("first", m.getValueAt(0, 1));
    }
}
