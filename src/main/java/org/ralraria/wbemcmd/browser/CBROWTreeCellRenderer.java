/*
 * Renders each JTree node as a label showing its user object, which must be a String held in a
 * DefaultMutableTreeNode, in red 12-point SansSerif text. getTreeCellRendererComponent sets up
 * this one shared label and records the selection flag, then paint fills a yellow background for a
 * selected row, or the parent's background otherwise, before drawing the text.
 */
package org.ralraria.wbemcmd.browser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

//*****************************************************************************
//
// CBROWTreeCellRenderer. Implemements a custom TreeCellRenderer
// 
//*****************************************************************************

class CBROWTreeCellRenderer extends JLabel implements TreeCellRenderer 
{
	protected static Font font;
	static 
	{
		try
		{
			font = new Font("SansSerif",Font.PLAIN,12);
		}
		catch(Exception e)
		{
		}
	}
	
	protected boolean selected;

	protected static final Color SelectedBackgroundColor = Color.yellow;
	protected static final Color ForegroundColor = Color.red;

	public Component getTreeCellRendererComponent(JTree tree,Object value,boolean selected,boolean expanded,boolean leaf,int row,boolean hasFocus)
	{
		String userObject = (String) ((DefaultMutableTreeNode)value).getUserObject();
		setText(userObject);
		setForeground(ForegroundColor);
		setFont(font);
		// Kept so the paint call that follows, which gets no row arguments, knows which background
		// to fill.
		this.selected = selected;
		return(this);
	}

	public void paint(Graphics g)
	{
		if (selected)
		{
			g.setColor(SelectedBackgroundColor);
		}
		else
		{
			if (getParent() != null)
			{
				g.setColor(getParent().getBackground());
			}
			else
			{
				g.setColor(getBackground());
			}
		}
		g.fillRect(0,0, getWidth() - 1, getHeight() - 1);
		super.paint(g);
	}

}
