/*
 * Builds a scrollable window that lists the instances returned by a query, stacked vertically in
 * one GridBagLayout column. For each instance it shows the class name, its key properties one per
 * line, and a three-column table of all properties holding a key marker, a name and a value. Blank
 * labels and a divider icon separate the entries. A running counter, line, gives each added
 * component the next gridy, so the order of the panel.add calls is the order on screen. Every
 * element of the result vector is cast to CIMInstance.
 */
package org.ralraria.wbemcmd.browser.query;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbem.cim.CIMQualifier;

public class QueryResultFrame extends JFrame {

        public QueryResultFrame(String strQuery, Vector vResult, Point windowPos)
        {
                super();

                this.setSize(600,500);

                this.setLocation(windowPos);

                this.setTitle(strQuery);

                this.addWindowListener(new WindowAdapter()
                {
                        public void windowClosing(WindowEvent e)
                        {
                                dispose();
                        }
                });

                ImageIcon icon = null;

                // The icon is looked up on the class path first; any exception there is swallowed,
                // and a file path relative to the working directory is tried next.
                try {
		     icon = new ImageIcon(
			 ClassLoader.getSystemResource(
			     "org/ralraria/icons/line.gif"));
		} catch (Exception ex) { }

		if (icon == null)
		         icon = new ImageIcon("icons/line.gif");

                JLabel iconLabel = null;

                if (icon != null)
                        iconLabel = new JLabel(icon);

                Container contentPane = this.getContentPane();

                JScrollPane pane = new JScrollPane();

                pane.setPreferredSize(new Dimension(600,500));

                JPanel panel = new JPanel();

                GridBagLayout gridbag = new GridBagLayout();
                GridBagConstraints cons = new GridBagConstraints();

                panel.setLayout(gridbag);
                cons.anchor = GridBagConstraints.CENTER;

                cons.gridx = 0;

                // Each component takes the current value of line as its grid row, and line is then
                // incremented, so no two components share a row.
                int line = 0;

                JLabel l = new JLabel(" ");
                cons.gridy = line;
                line++;
                gridbag.setConstraints(l, cons);
                panel.add(l);

                cons.gridy = line;
                line++;
                gridbag.setConstraints(iconLabel, cons);
                panel.add(iconLabel);

                l = new JLabel(" ");
                cons.gridy = line;
                line++;
                gridbag.setConstraints(l, cons);
                panel.add(l);

                // Everything below the header is left-aligned; the anchor switches to CENTER only
                // for each divider icon and then back to WEST.
                cons.anchor = GridBagConstraints.WEST;
                for (int i=0;i<vResult.size();i++)
                {
                        CIMInstance ci = (CIMInstance) vResult.elementAt(i);

                        JLabel lName = new JLabel(ci.getClassName()+".");
                        lName.setForeground(Color.black);

                        cons.gridy = line;
                        line++;
                        gridbag.setConstraints(lName, cons);
                        panel.add(lName);

                        Vector keys = ci.getKeyValuePairs();

                        for (int j=0;j<keys.size();j++)
                        {
                                CIMProperty cp = (CIMProperty)keys.elementAt(j);

                                // Each key line is indented and written as name="value". Every
                                // line except the last gets a trailing comma, so keys A and B show
                                // as A="1", and B="2".
                                String strKey = "     " + cp.getName() + "=\"" + cp.getValue() + "\"";
                                if (j != keys.size()-1)
                                        strKey = strKey+",";

                                JLabel lKey = new JLabel(strKey);
                                lKey.setForeground(Color.black);

                                cons.gridy = line;
                                line++;
                                gridbag.setConstraints(lKey, cons);
                                panel.add(lKey);
                        }

                        l = new JLabel(" ");
                        cons.gridy = line;
                        line++;
                        gridbag.setConstraints(l, cons);
                        panel.add(l);

                        Vector properties = ci.getProperties();

                        String[] columnNames =
                            {"Key","Propertyname:","Propertyvalue:"};

                        // Holds one table row per property; any cell never assigned stays null and
                        // shows as empty.
                        Object[][] aobjCells =
				new Object[properties.size()][3];

                        for(int k=0;k<properties.size();k++)
                        {
                                CIMProperty cp =
					(CIMProperty)properties.elementAt(k);

                                Vector qualifiers = cp.getQualifiers();

                                // Column 0 gets the qualifier name only when the property carries
                                // the key qualifier, compared case-insensitively; for other
                                // properties it stays blank.
                                for (int m=0;m<qualifiers.size();m++)
                                {
                                        CIMQualifier qual =
					   (CIMQualifier)qualifiers.elementAt(m);

                                        if (qual.getName().equalsIgnoreCase(
						CIMQualifier.CIM_QUAL_KEY))
                                                aobjCells[k][0] = qual.getName();
                                }

                                aobjCells[k][1] = cp.getName();

                                // A property whose value is null keeps an empty value cell.
                                if(cp.getValue()!=null)
                                {
                                        if( cp.getValue().isArrayValue())
                                        {
						// An array value is a Vector; its elements' texts are joined with ", ". For example, ["a","b"] first builds
						// "a, b, ", which is trimmed to "a, b". An empty array stays "".
						Vector vCp =
                                                 (Vector)cp.getValue().getValue();
                                                String strTmpVal =
						     new String("");
                                                for(int o=0;o<vCp.size();o++)
                                                {
                                                        strTmpVal = strTmpVal + vCp.elementAt(o) + ", ";
                                                }
                                                // strip the trailing ", "
                                                if (strTmpVal.length() >= 2)
                                                        strTmpVal =
					strTmpVal.substring(0,strTmpVal.length() - 2);
                                                aobjCells[k][2] = strTmpVal;
                                        }
                                        else
                                        {
                                       // A non-array value is stored as the value object itself,
                                       // so the table displays its toString text.
                                       aobjCells[k][2]=cp.getValue();
                                        }
                                }
                        }

                        // The table is added straight to the panel, not to its own scroll pane, so
                        // Swing does not show the columnNames header row. Horizontal fill and
                        // weight stretch the table to the panel width.
                        JTable tabInstance = new JTable(aobjCells, columnNames);

                        cons.gridy = line;
                        line++;
                        cons.fill = GridBagConstraints.HORIZONTAL;
                        cons.weightx = 100;
                        gridbag.setConstraints(tabInstance, cons);
                        panel.add(tabInstance);

                        // Fill and weight are reset so the labels and icon that follow keep their
                        // natural size.
                        cons.fill = GridBagConstraints.NONE;
                        cons.weightx = 0;

                        l = new JLabel(" ");
                        cons.gridy = line;
                        line++;
                        gridbag.setConstraints(l, cons);
                        panel.add(l);

                        cons.gridy = line;
                        line++;

                        cons.anchor = GridBagConstraints.CENTER;

                        // A new JLabel is made for each divider, since one component can occupy
                        // only one place in a container.
                        iconLabel = new JLabel(icon);
                        gridbag.setConstraints(iconLabel, cons);
                        panel.add(iconLabel);

                        cons.anchor = GridBagConstraints.WEST;

                        l = new JLabel(" ");
                        cons.gridy = line;
                        line++;
                        gridbag.setConstraints(l, cons);
                        panel.add(l);
                }

                // The whole panel goes into the scroll pane's viewport, so a long result list
                // scrolls within the 600x500 preferred size.
                pane.getViewport().add(panel);

                contentPane.add(pane);
        }
}
