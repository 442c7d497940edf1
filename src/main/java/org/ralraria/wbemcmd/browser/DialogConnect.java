/*
 * A modal connect dialog collects the user name, password, host and namespace on a Connection tab,
 * the port and protocol on an Advanced tab, and a starting class on a Classes tab. Constructing it
 * lays out and centers the window. show() then blocks until Connect hides and disposes it, or
 * until the close button sets windowClosed. The caller reads the outcome afterwards through
 * forcedClose and the getters; these read the fields directly, so they still work after disposal.
 */
package org.ralraria.wbemcmd.browser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

class DialogConnect extends JDialog 
{
   // Selection types

   static int XML = 0;
   /**
    * These codes index connectTypes in the constructor, so their order must match
    * {"XML","RMI","LOCAL"}; XML and LOCAL also bound the range check there.
    */
   static int RMI = 1;
   static int LOCAL = 2;

	/**
	 * Vertical gap in pixels between rows; XSPACING is the horizontal gap after the icon and at
	 * the right edge.
	 */
	private static int YSPACING = 14;
	private static String FONT_NAME = "Dialog";
	private static int FONT_TYPE = Font.BOLD;
	/**
	 * Font for the fields and the combo box, while labels and the button use FONT_NAME. FONT_SIZE
	 * is the size used before the screen-width adjustment.
	 */
	private static String FIXED_FONT_NAME = "Serif";
	private static int FIXED_FONT_TYPE = Font.BOLD;
	private static int FONT_SIZE = 14;

        private static int XSPACING = 20;
	
	JTextField userName;
	JPasswordField passWord;
	JTextField hostName;
	JTextField portNo;
	JTextField nameSpace;
	JTextField classText;
	JButton connectButton;
	JComboBox connectList;
        /**
         * Set by the window listener when the user closes the dialog, and reported by forcedClose.
         */
        boolean windowClosed = false;
        boolean localOnly = false;
        boolean useRMI = true;

//===========================================================================
//  Method forcedClose: return true if the user has forced close of window
//==========================================================================

	public boolean forcedClose() 
	{
	   // True only if the close button was used; pressing Connect leaves it false.
	   return(windowClosed);
	}

//===========================================================================
//  Method getHostName: return the entered hostName
//==========================================================================

	public String getHostName()
	{
	   return(hostName.getText());
 	}

//===========================================================================
//  Method getPortNo: return the entered port number
//==========================================================================

	public int getPortNo()
	{
	   // Parses the port text; empty or non-numeric text throws NumberFormatException, which is
	   // left to the caller.
	   return(new Integer(portNo.getText()).intValue());
 	}

//===========================================================================
//  Method getProtocol: return the connect type  (one of DialogConnect.XML)
//==========================================================================

	public int getProtocol()
	{
           // Matches the selected item ignoring case, so "LOCAL" gives LOCAL and "RMI" gives RMI;
           // every other item, including "XML", gives XML.
           String connecttype = (String )connectList.getSelectedItem();
           if (connecttype.equalsIgnoreCase("local"))
           {
             return(LOCAL);
           }
           if (connecttype.equalsIgnoreCase("rmi"))
           {
             return(RMI);
           }
           return (XML);
 	}

//===========================================================================
//  Method getNameSpace: return the entered name space
//==========================================================================

		public String getNameSpace()
		{
	   return(nameSpace.getText());
 	}

//===========================================================================
//  Method getCalssText: return the enter class text
//==========================================================================

	public String getClassText()
	{
	   return(classText.getText());
 	}

//===========================================================================
//  Method getUserName: return the entered user name
//==========================================================================

	public String getUserName()
	{
	   return(userName.getText());
 	}

//===========================================================================
//  Method getPassWord: return the entered password
//==========================================================================

	public String getPassWord()
	{
	   // JPasswordField hands back a char array, which is turned into a String for the caller.
	   return(new String(passWord.getPassword()));
 	}

	/**
	 * Builds the whole dialog, with the arguments pre-filling the fields. A null host, namespace
	 * or class is replaced with a default, and an out-of-range protocol falls back to XML.
	 */
	public DialogConnect(Frame parent, String userNameText, String passWordText, String hostNameText, String nameSpaceText, int inPortNo, int protocol, String urlText, String iclassText)
	{
		// The true flag makes the dialog modal, which is why show() blocks the caller until the
		// dialog is hidden.
		super(parent, "CIMOM Browser",true);

		String portNoText = new Integer(inPortNo).toString();
		
		Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
		
		int fontSize = FONT_SIZE;
		// Scales fonts to the screen: a width of at most 800 gives 10, up to 1024 gives 12, and
		// anything wider keeps 14, so a 1024-wide screen uses 12.
		if (screenDim.width <= 800)
		{
		  fontSize = 10;
		}
		else if (screenDim.width <= 1024)
		{
		  fontSize = 12;
		}
		
		// Ensure host name not null
			
		if (hostNameText == null)
		{
		  // Defaults to the local host name, or to an empty string if that lookup fails.
		  try { hostNameText = InetAddress.getLocalHost().getHostName(); } catch (Exception e) { hostNameText = "";}
		}
		if (nameSpaceText == null)
		{
		  nameSpaceText = "";
		}
		// Keeps the later connectTypes[protocol] lookup in range; for example 5 or -1 becomes XML.
		if (protocol < XML || protocol > LOCAL)
		{
		  protocol = XML;
		}

		JPanel horizontalPane = new JPanel();
                horizontalPane.setLayout(new BoxLayout(horizontalPane, BoxLayout.X_AXIS));
		ImageIcon icon = null;
		
		try
		{
		   // Loads the logo from the classpath; if that throws, icon stays null and a path
		   // relative to the working directory is tried next.
		   icon = new ImageIcon(ClassLoader.getSystemResource("org/ralraria/icons/wbemlogo.jpg"));
		}
		catch(Exception e)
		{
		}
		if(icon == null)
		{
		   icon = new ImageIcon("icons/wbemlogo.jpg");
 		}
		if(icon == null)
		{
		   icon = new ImageIcon("org/ralraria/icons/wbemlogo.jpg");
 		}
		if (icon != null)
		{
		   JLabel iconLabel = new JLabel(icon);
		   horizontalPane.add(iconLabel);
	       horizontalPane.add(Box.createRigidArea(new Dimension(XSPACING, 0)));
  		}
		
		JPanel mainVerticalPane = new JPanel();
                mainVerticalPane.setLayout(new BoxLayout(mainVerticalPane, BoxLayout.Y_AXIS));
		mainVerticalPane.add(Box.createRigidArea(new Dimension(0, YSPACING)));
		mainVerticalPane.setAlignmentX(LEFT_ALIGNMENT);
		
		JTabbedPane tabbedPane = new JTabbedPane();

		JPanel verticalPane = new JPanel();
                verticalPane.setLayout(new BoxLayout(verticalPane, BoxLayout.Y_AXIS));
		verticalPane.setAlignmentX(LEFT_ALIGNMENT);
		
	    JLabel connectLabel = new JLabel("Connection type:");			
		connectLabel.setFont(new Font(FONT_NAME, FONT_TYPE, fontSize));
		// The preferred size of the "Connection type:" label is reused as the fixed size of every
		// label, so all the fields start at the same x position.
		Dimension setSize = connectLabel.getPreferredSize();
		
		verticalPane.add(Box.createRigidArea(new Dimension(0, YSPACING)));
				
 	    JPanel userNamePanel = new JPanel();
        userNamePanel.setLayout(new BoxLayout(userNamePanel, BoxLayout.X_AXIS));
		
		userName = new JTextField(15);
		userName.setText(userNameText);
		Font f = userName.getFont();
        userName.setFont(new Font(FIXED_FONT_NAME, FIXED_FONT_TYPE, fontSize));
		userName.setEditable(true);
		
		JLabel userNameLabel = new JLabel("User Name:");
		userNameLabel.setFont(new Font(FONT_NAME, FONT_TYPE, fontSize));
		userNameLabel.setAlignmentX(LEFT_ALIGNMENT);
		
		userNamePanel.add(userNameLabel);
		userNamePanel.add(userName);
				
		// Pinning each field to its preferred size stops BoxLayout from stretching it across the
		// row.
		userName.setMaximumSize(userName.getPreferredSize());
		userName.setMinimumSize(userName.getPreferredSize());
		userNameLabel.setMaximumSize(setSize);
		userNameLabel.setMinimumSize(setSize);
		
		userNamePanel.setAlignmentX(LEFT_ALIGNMENT);
		
		verticalPane.add(userNamePanel);	
		
		verticalPane.add(Box.createRigidArea(new Dimension(0, YSPACING)));
			
 	    JPanel passWordPanel = new JPanel();
  	    passWordPanel.setLayout(new BoxLayout(passWordPanel, BoxLayout.X_AXIS));
		
		passWord = new JPasswordField(15);
		passWord.setText(passWordText);
		f = passWord.getFont();
        passWord.setFont(new Font(FIXED_FONT_NAME, FIXED_FONT_TYPE, fontSize));
		passWord.setEditable(true);
		// Shows typed characters as asterisks.
		passWord.setEchoChar('*');
		
		JLabel passWordLabel = new JLabel("Password:");
		passWordLabel.setFont(new Font(FONT_NAME, FONT_TYPE, fontSize));
		passWordLabel.setAlignmentX(LEFT_ALIGNMENT);
		
		passWordPanel.add(passWordLabel);
		passWordPanel.add(passWord);
				
		passWord.setMaximumSize(passWord.getPreferredSize());
		passWord.setMinimumSize(passWord.getPreferredSize());
		passWordLabel.setMaximumSize(setSize);
		passWordLabel.setMinimumSize(setSize);
		
		passWordPanel.setAlignmentX(LEFT_ALIGNMENT);
		
		verticalPane.add(passWordPanel);
		
		verticalPane.add(Box.createRigidArea(new Dimension(0, YSPACING)));
		
 	    JPanel hostNamePanel = new JPanel();
  	    hostNamePanel.setLayout(new BoxLayout(hostNamePanel, BoxLayout.X_AXIS));
		
		hostName = new JTextField(15);
		hostName.setText(hostNameText);
		f = hostName.getFont();
        hostName.setFont(new Font(FIXED_FONT_NAME, FIXED_FONT_TYPE, fontSize));
		hostName.setEditable(true);
		
		JLabel hostNameLabel = new JLabel("Host Name:");
		hostNameLabel.setFont(new Font(FONT_NAME, FONT_TYPE, fontSize));
		hostNameLabel.setAlignmentX(LEFT_ALIGNMENT);
		
		hostNamePanel.add(hostNameLabel);
		hostNamePanel.add(hostName);
				
		hostName.setMaximumSize(hostName.getPreferredSize());
		hostName.setMinimumSize(hostName.getPreferredSize());
		hostNameLabel.setMaximumSize(setSize);
		hostNameLabel.setMinimumSize(setSize);
		
		hostNamePanel.setAlignmentX(LEFT_ALIGNMENT);
		
		verticalPane.add(hostNamePanel);
		
		verticalPane.add(Box.createRigidArea(new Dimension(0, YSPACING)));
				
		
 	    JPanel nameSpacePanel = new JPanel();
  	    nameSpacePanel.setLayout(new BoxLayout(nameSpacePanel, BoxLayout.X_AXIS));
		
		nameSpace = new JTextField(15);
		nameSpace.setText(nameSpaceText);
        nameSpace.setFont(new Font(FIXED_FONT_NAME, FIXED_FONT_TYPE, fontSize));
		hostName.setEditable(true);
		
		JLabel nameSpaceLabel = new JLabel("Name Space:");
		nameSpaceLabel.setFont(new Font(FONT_NAME, FONT_TYPE, fontSize));
		
		nameSpacePanel.add(nameSpaceLabel);
		nameSpacePanel.add(nameSpace);
				
		// Sized from hostName's preferred size; both are 15-column fields in the same font, so the
		// widths match.
		nameSpace.setMaximumSize(hostName.getPreferredSize());
		nameSpace.setMinimumSize(hostName.getPreferredSize());
		nameSpaceLabel.setMaximumSize(setSize);
		nameSpaceLabel.setMinimumSize(setSize);
		nameSpacePanel.setAlignmentX(LEFT_ALIGNMENT);
		
		verticalPane.add(nameSpacePanel);
		
		verticalPane.add(Box.createRigidArea(new Dimension(0, YSPACING)));

		JPanel verticalPane2 = new JPanel();
	        verticalPane2.setLayout(new BoxLayout(verticalPane2, BoxLayout.Y_AXIS));
		verticalPane2.setAlignmentX(LEFT_ALIGNMENT);
		
		verticalPane2.add(Box.createRigidArea(new Dimension(0, YSPACING)));
		// The Connection tab holds the user, password, host and namespace rows; verticalPane2
		// becomes the Advanced tab below.
		tabbedPane.addTab("Connection", null, verticalPane);
		mainVerticalPane.add(tabbedPane);
		mainVerticalPane.add(Box.createRigidArea(new Dimension(0, YSPACING)));

 		JPanel portNoPanel = new JPanel();
  	    portNoPanel.setLayout(new BoxLayout(portNoPanel, BoxLayout.X_AXIS));
		
		portNo = new JTextField(15);
		portNo.setText(portNoText);
        portNo.setFont(new Font(FIXED_FONT_NAME, FIXED_FONT_TYPE, fontSize));
		portNo.setEditable(true);
		
		JLabel portNoLabel = new JLabel("Port :");
		portNoLabel.setFont(new Font(FONT_NAME, FONT_TYPE, fontSize));
		portNoLabel.setAlignmentX(LEFT_ALIGNMENT);
		
		portNoPanel.add(portNoLabel);
		portNoPanel.add(portNo);
				
		portNo.setMaximumSize(portNo.getPreferredSize());
		portNo.setMinimumSize(portNo.getPreferredSize());
		portNoLabel.setMaximumSize(setSize);
		portNoLabel.setMinimumSize(setSize);
		
		verticalPane2.add(portNoPanel);
		verticalPane2.add(Box.createRigidArea(new Dimension(0, YSPACING)));

		// Create a pane for connection type selection
		
		JPanel connectTypePane = new JPanel();
		connectTypePane.setLayout(new BoxLayout(connectTypePane, BoxLayout.X_AXIS));
					
		// Create array of connect type strings, and connect type combo box

		String connectTypes[] = {"XML","RMI","LOCAL"};
		// Item order must follow the XML, RMI and LOCAL codes, since the initial selection indexes
		// this array by protocol code.
		connectList = new JComboBox(connectTypes);
	    connectList.addActionListener(new ActionListener()
		  {
      		public void actionPerformed(ActionEvent e)
			{
				JComboBox jc = (JComboBox) e.getSource();
				String connectName = (String)jc.getSelectedItem();
			}
		  });
		
		// Layout the combo box in the panel, readjusting the sizes
		
	    connectList.setFont(new Font(FIXED_FONT_NAME, FIXED_FONT_TYPE, fontSize));
        // After the range check above, protocol is 0, 1 or 2 here.
        connectList.setSelectedItem(connectTypes[protocol]);
		connectList.setMaximumSize(connectList.getPreferredSize());
		connectList.setMinimumSize(connectList.getPreferredSize());
		connectLabel.setMaximumSize(setSize);
		connectLabel.setMinimumSize(setSize);

	    connectTypePane.add(connectLabel);
		connectLabel.setAlignmentX(LEFT_ALIGNMENT);
		connectTypePane.add(connectList);
		connectTypePane.setAlignmentX(LEFT_ALIGNMENT);
				
		verticalPane2.add(connectTypePane);
		
		// Add remaining vertical space and finish advanced panel
		
		verticalPane2.add(Box.createRigidArea(new Dimension(0, YSPACING)));
		tabbedPane.addTab("Advanced", null, verticalPane2);

		// Setup classes panel
				
		JPanel verticalPane3 = new JPanel();
                verticalPane3.setLayout(new BoxLayout(verticalPane3, BoxLayout.Y_AXIS));
		verticalPane3.setAlignmentX(LEFT_ALIGNMENT);
		
		verticalPane3.add(Box.createRigidArea(new Dimension(0, YSPACING)));

 		JPanel classPanel = new JPanel();
  	    classPanel.setLayout(new BoxLayout(classPanel, BoxLayout.X_AXIS));
		
		classText = new JTextField(15);
		if (iclassText == null)
		{
			classText.setText("<none>");
		}
		else
		{
			classText.setText(iclassText);
		}
        classText.setFont(new Font(FIXED_FONT_NAME, FIXED_FONT_TYPE, fontSize));
		classText.setEditable(true);
		
		JLabel classLabel = new JLabel("Class :");
		classLabel.setFont(new Font(FONT_NAME, FONT_TYPE, fontSize));
		classLabel.setAlignmentX(LEFT_ALIGNMENT);
		
		classPanel.add(classLabel);
		classPanel.add(classText);
				
		// Sized like the port field, which is also 15 columns in the same font.
		classText.setMaximumSize(portNo.getPreferredSize());
		classText.setMinimumSize(portNo.getPreferredSize());
		classLabel.setMaximumSize(setSize);
		classLabel.setMinimumSize(setSize);
		
		classLabel.setAlignmentX(LEFT_ALIGNMENT);
		 
		verticalPane3.add(classPanel);
		
		// Finish up class panel
		
		verticalPane3.add(Box.createRigidArea(new Dimension(0, YSPACING)));
		tabbedPane.addTab("Classes", null, verticalPane3);
		
		connectButton = new JButton("Connect");
		connectButton.addActionListener(new ActionListener() 
								{
										// Hiding the modal dialog makes show() return in the
										// caller. windowClosed stays false, so the caller goes on
										// to connect.
										public void actionPerformed(ActionEvent e)
									{
											//exit the dialog when the connect button is pressed
											DialogConnect.this.setVisible(false);
											DialogConnect.this.dispose();
									}
								});
		connectButton.setFont(new Font(FONT_NAME, FONT_TYPE, fontSize));
		mainVerticalPane.add(connectButton);
		mainVerticalPane.add(Box.createRigidArea(new Dimension(0, YSPACING)));

                // Place stuff in the main horizontal pane, get the content pane
                // and put the horizontal pane on the left

                horizontalPane.add(mainVerticalPane);
	        horizontalPane.add(Box.createRigidArea(new Dimension(XSPACING, 0)));

                // WEST keeps the content at its preferred width on the left instead of stretching
                // it.
                getContentPane().add(horizontalPane,BorderLayout.WEST);
				
		verticalPane.setMaximumSize(verticalPane.getPreferredSize());
		verticalPane.setMinimumSize(verticalPane.getPreferredSize());
		
		// pack sizes the dialog from its components, and the centering below uses that size.
		pack();
    	setTitle("Connect to CIMOM");

		//center the dialog
		Dimension windowDim = getSize();
		// Centers on the screen; for example a 500x400 dialog on a 1280x1024 screen is placed at
		// (390, 312).
		setLocation((screenDim.width - windowDim.width)/2, (screenDim.height - windowDim.height)/2);
		addWindowListener(new WindowAdapter()
                  {
                      // Only records the close; with JDialog's default hide-on-close behaviour the
                      // window is hidden, show() returns, and the caller exits once it sees
                      // forcedClose.
                      public void windowClosing(WindowEvent event)
                      {
						 windowClosed = true;
                      }
                  });
		setResizable(false);
	}
}
