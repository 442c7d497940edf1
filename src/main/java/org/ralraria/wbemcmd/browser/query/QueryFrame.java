/*
 * Opens a window where the user types a query to run through the CIM client against the given
 * class and namespace. Pressing the button sends the text to execQuery and collects every returned
 * element into vQueryResult. It then opens a QueryResultFrame showing those elements. A
 * CIMException is printed to stderr and shown in an error dialog instead. The window position
 * passed in is shared, and it is offset only temporarily to place this frame and each result
 * frame.
 */
package org.ralraria.wbemcmd.browser.query;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMClient;

public class QueryFrame extends JFrame
{
	JTextArea taQuery;

	private JButton btnParse;

	CIMClient ccl;

	Vector vQueryResult;

	Point winPos;

	CIMClass lcls;

	CIMNameSpace lns;

	public QueryFrame(CIMClient cc, CIMNameSpace ns, CIMClass cls,
			Point windowPos)
	{
		super();

		ccl = cc;
		lcls = cls;
		lns = ns;

		winPos = windowPos;
		setTitle("Execute query");
		setSize(605, 300);
		// winPos is the caller's Point object, so the 30/180 offset used to place this window is
		// subtracted again afterwards to leave that point unchanged.
		winPos.x += 30;
		winPos.y += 180;
		setLocation(winPos);
		winPos.x -= 30;
		winPos.y -= 180;

		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				dispose();
			}
		});

		Container contentPane = getContentPane();
		JPanel jp = new JPanel();

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints cons = new GridBagConstraints();

		jp.setLayout(gridbag);

		cons.fill = GridBagConstraints.NONE;
		cons.gridx = 0;
		cons.gridy = 0;
		cons.anchor = GridBagConstraints.WEST;

		JLabel label = new JLabel("Please insert a query:");
		label.setForeground(Color.black);
		gridbag.setConstraints(label, cons);
		jp.add(label);

		cons.fill = GridBagConstraints.HORIZONTAL;
		cons.gridx = 0;
		cons.gridy = 1;
		cons.weightx = 100;
		cons.weighty = 100;
		cons.fill = GridBagConstraints.BOTH;
		cons.anchor = GridBagConstraints.CENTER;

		// Prefilled with a sample query so the user can execute it at once or edit it.
		taQuery = new JTextArea("SELECT Name FROM CIM_ManagedElement ", 5, 45);
		taQuery.setLineWrap(true);
		JScrollPane scrollPane = new JScrollPane(taQuery);

		gridbag.setConstraints(scrollPane, cons);
		jp.add(scrollPane);

		cons.fill = GridBagConstraints.NONE;
		cons.gridx = 0;
		cons.gridy = 2;
		cons.fill = GridBagConstraints.NONE;
		cons.weightx = 0;
		cons.weighty = 0;
		cons.anchor = GridBagConstraints.SOUTH;

		btnParse = new JButton("Execute query");
		gridbag.setConstraints(btnParse, cons);
		btnParse.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{

					// query language code 1 (WQL)
					Enumeration enumeration = ccl.execQuery(new CIMObjectPath(
							lcls.getName(), lns.getNameSpace()), taQuery
							.getText(), 1);

					// A fresh Vector is made on each execution, so each result window receives
					// only the results of its own query.
					vQueryResult = new Vector();

					while (enumeration.hasMoreElements())
					{
						vQueryResult.addElement(enumeration.nextElement());
					}

					// wPos refers to the same object as winPos, not a copy. The 30-pixel offset
					// places the result frame and is removed afterwards, so every result frame
					// opens at the same spot.
					Point wPos = winPos;
					wPos.x += 30;
					wPos.y += 30;

					// The trimmed query text becomes the result window's title.
					QueryResultFrame frameTbl = new QueryResultFrame(taQuery
							.getText().trim(), vQueryResult, wPos);

					frameTbl.pack();
					frameTbl.show();

					wPos.x -= 30;
					wPos.y -= 30;
				}
				catch (CIMException cqe)
				{
					System.err.println("Exception =" + cqe);
					JOptionPane.showMessageDialog(getContentPane(), cqe
							.getMessage(), "Query Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		jp.add(btnParse);

		contentPane.add(jp);
	}
}
