/*
 * Presents a tabbed Swing dialog that sets how the program reaches the device, either a serial
 * port and speed or a network address, and downloads firmware over the serial link. It can also
 * show an IP Setup tab and a Device ID tab. The caller seeds values through the setters, shows the
 * dialog, and afterwards reads them back through the getters. The getters return the widgets'
 * contents only if OK closed the dialog; otherwise they return the values last passed to the
 * setters. The Download tab and the Device ID tab go through a DownloadHandler built from the
 * serial settings, and the download runs on its own thread. The IP Setup tab exchanges
 * fixed-layout byte packets with the device over a ComIO or TCPIO link, chosen by the stored comms
 * path.
 */
package com.mivera.tnr_remote.mainWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerListModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.NumberFormatter;

/**
 * Several fields are static, so they belong to the class rather than to one dialog: the two comms
 * radio buttons and the stored port, speed, address and path. Building a new dialog replaces those
 * radio buttons, and any setter call overwrites the values that every instance's getters fall back
 * to.
 */
public class Setup_Comms extends JDialog 
{
	/**
	 * Link to the device: SERIAL matches the Serial radio button and NETWORK the Network one. Only
	 * the Serial selection enables the Download button.
	 */
	public enum CommsType
	{
		SERIAL,NETWORK
	}
	
	private static final long serialVersionUID = -3871652825355442702L;
	/**
	 * The only speeds the spinner offers, in this order.
	 */
	private static final String[] speedStrings = { "2400", "9600", "19200"};
	/**
	 * One or two lowercase hex digits. Uppercase input such as "AB" does not match, so that MAC
	 * field turns red.
	 */
	private static final String strHexRegExp = "[a-f0-9]{1,2}";
	/**
	 * Set only by the OK button. Cancel or closing the window leaves it false, so the getters then
	 * return the setter values instead of whatever was typed.
	 */
	private boolean bOKselected = false;
	private JTextField txtCom;
	private static JRadioButton rdbtnSerial;
	/**
	 * comPort, comSpeed and ipAddr hold what the setters stored, for the getters to return when
	 * the dialog was not closed with OK.
	 */
	private static String comPort;
	private static String comSpeed;
	private JSpinner spinner;
	private static JRadioButton rdbtnNetwork;
	private static String ipAddr;
	/**
	 * Besides being returned by getCommsPath, this picks the serial or TCP link for getIPSettings
	 * and setIPSettings. It changes only through setCommsPath, or through getCommsPath after OK,
	 * not when the user clicks a radio button. While it is null, the TCP branch is taken.
	 */
	private static CommsType commsPath;
	private JTextField textIPAddr;
	private JButton downloadButton;
	private JTextField fileNameField;
	private JFileChooser fileChooser;
	private JProgressBar progressBar;
	private JLabel statusLabel;
	private JLabel versionLabel;
	/**
	 * Replaced by each download, ID read and ID write; only the latest handler is kept.
	 */
	private DownloadHandler myDownloader;
	private JTextField textIPPort;
	private final ButtonGroup buttonGroupComms = new ButtonGroup();
	private final ButtonGroup buttonGroupAddr = new ButtonGroup();
	private JRadioButton rdbtnStaticIP;
	private JRadioButton rdbtnDHCP;
	private JTextField textFieldIPAddr1;
	private JTextField textFieldIPAddr2;
	private JTextField textFieldIPAddr3;
	private JTextField textFieldIPAddr4;
	private JTextField textFieldNetmask1;
	private JTextField textFieldNetmask2;
	private JTextField textFieldNetmask3;
	private JTextField textFieldNetmask4;
	private JTextField textFieldGateway1;
	private JTextField textFieldGateway2;
	private JTextField textFieldGateway3;
	private JTextField textFieldGateway4;
	private JTextField textFieldDevName;
	private JTextField textMAC1;
	private JTextField textMAC2;
	private JTextField textMAC3;
	private JTextField textMAC4;
	private JTextField textMAC5;
	private JTextField textMAC6;
	private JTextField textHW_Ver;
	private JButton btnApplyID;
	private JLabel lblIDStatus;
	/**
	 * The device ID returned by read_ID. Bytes 0-5 are the six MAC octets, byte 6 is zeroed before
	 * writing and byte 7 is the hardware version. setID writes into this same array, so it depends
	 * on an earlier successful getID.
	 */
	private byte[] abID;
	/**
	 * Read request sent by getIPSettings. A reply counts only if it is exactly 35 bytes long.
	 */
	private static final byte[] byteGETIP = { (byte)0x8a,(byte)0x1d };
	/**
	 * Template for the write request; setIPSettings fills a clone of it. Offsets: 0-1 command, 2
	 * name length, 3-17 name, 18-21 IP, 22-25 gateway, 26-29 netmask, 30 address type, 31 bytes in
	 * all.
	 */
	private static final byte[] byteSETIP = { (byte)0x9a,(byte)0x1d, 
		0,												// Device name length
		0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,					// Device name (15 max)
		0, 0, 0, 0, 									// IP address 
		0, 0, 0, 0, 									// Gateway
		0, 0, 0, 0, 									// Netmask
		0,												// type (1-static, 2-DHCP)
		};							
	/**
	 * The last accepted reply from getIPSettings, as chars. Index 0 is the name length, 1-15 the
	 * name, 16-19 IP, 20-23 gateway, 24-27 netmask and 28 the address type. Each of these sits two
	 * positions lower than the matching offset in byteSETIP.
	 */
	private char[] cIPSettings;
	
	/**
	 * Create the dialog.
	 */
	public Setup_Comms(boolean bHasEthernet, boolean bModifyDeviceID) 
	{
		super();
		setTitle("Setup");
		bOKselected = false;
		setBounds(100, 100, 500, 300);
		getContentPane().setLayout(new BorderLayout());
		
		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		getContentPane().add(tabbedPane, BorderLayout.NORTH);
		
		JPanel panel = new JPanel();
		FlowLayout flowLayout = (FlowLayout) panel.getLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);
		tabbedPane.addTab("Comms Setup", null, panel, null);
		
		JPanel commsPanel = new JPanel();
		commsPanel.setBorder(new TitledBorder(null, "Serial", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel.add(commsPanel);
		GridBagLayout gbl_commsPanel = new GridBagLayout();
		gbl_commsPanel.columnWidths = new int[4];
		gbl_commsPanel.rowHeights = new int[5];
		gbl_commsPanel.columnWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
		gbl_commsPanel.rowWeights = new double[]{0.0, 1.0, 0.0, 1.0, Double.MIN_VALUE};
		commsPanel.setLayout(gbl_commsPanel);
		
		rdbtnSerial = new JRadioButton("Serial");
		// Fires on every state change of the Serial button, including when choosing Network
		// deselects it. This keeps the Download button in step with the serial/network choice.
		rdbtnSerial.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e) 
			{
				controlDownloadPane(rdbtnSerial.isSelected()); 
			}
		});
		buttonGroupComms.add(rdbtnSerial);
		// This selection fires the listener above before the download widgets exist, which is why
		// controlDownloadPane checks them for null.
		rdbtnSerial.setSelected(true);
		GridBagConstraints gbc_rdbtnSerial = new GridBagConstraints();
		gbc_rdbtnSerial.insets = new Insets(0, 0, 5, 5);
		gbc_rdbtnSerial.gridx = 0;
		gbc_rdbtnSerial.gridy = 0;
		commsPanel.add(rdbtnSerial, gbc_rdbtnSerial);
		
		JLabel lblNewLabel = new JLabel("Interface:");
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel.insets = new Insets(0, 0, 5, 5);
		gbc_lblNewLabel.gridx = 0;
		gbc_lblNewLabel.gridy = 1;
		commsPanel.add(lblNewLabel, gbc_lblNewLabel);
		
		txtCom = new JTextField();
		txtCom.setColumns(6);
		GridBagConstraints gbc_txtCom = new GridBagConstraints();
		gbc_txtCom.anchor = GridBagConstraints.WEST;
		gbc_txtCom.insets = new Insets(0, 0, 5, 5);
		gbc_txtCom.gridx = 1;
		gbc_txtCom.gridy = 1;
		commsPanel.add(txtCom, gbc_txtCom);
		
		JLabel lblNewLabel_1 = new JLabel("Speed:");
		GridBagConstraints gbc_lblNewLabel_1 = new GridBagConstraints();
		gbc_lblNewLabel_1.anchor = GridBagConstraints.WEST;
		gbc_lblNewLabel_1.insets = new Insets(0, 0, 5, 5);
		gbc_lblNewLabel_1.gridx = 0;
		gbc_lblNewLabel_1.gridy = 2;
		commsPanel.add(lblNewLabel_1, gbc_lblNewLabel_1);
		
		// The list model rejects values outside speedStrings, so every spinner value is one of the
		// three strings.
		SpinnerListModel speedModel = new SpinnerListModel(speedStrings);
		spinner = new JSpinner(speedModel);
		GridBagConstraints gbc_spinner = new GridBagConstraints();
		gbc_spinner.anchor = GridBagConstraints.WEST;
		gbc_spinner.insets = new Insets(0, 0, 5, 5);
		gbc_spinner.gridx = 1;
		gbc_spinner.gridy = 2;
		commsPanel.add(spinner, gbc_spinner);
		// Narrows the spinner's text field to four columns. The cast relies on the spinner using
		// its default editor.
		Component mySpinnerEditor = spinner.getEditor();
		JFormattedTextField jftf = ((JSpinner.DefaultEditor)mySpinnerEditor).getTextField();
		jftf.setColumns(4);
		
		JPanel networkPanel = new JPanel();
		networkPanel.setBorder(new TitledBorder(null, "Network", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel.add(networkPanel);
		GridBagLayout gbl_networkPanel = new GridBagLayout();
		gbl_networkPanel.columnWidths = new int[]{56, 65, 0};
		gbl_networkPanel.rowHeights = new int[]{23, 0, 0, 0};
		gbl_networkPanel.columnWeights = new double[]{1.0, 1.0, Double.MIN_VALUE};
		gbl_networkPanel.rowWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
		networkPanel.setLayout(gbl_networkPanel);
		
		rdbtnNetwork = new JRadioButton("Network");
		buttonGroupComms.add(rdbtnNetwork);
		GridBagConstraints gbc_rdbtnNetwork = new GridBagConstraints();
		gbc_rdbtnNetwork.insets = new Insets(0, 0, 5, 5);
		gbc_rdbtnNetwork.anchor = GridBagConstraints.NORTHWEST;
		gbc_rdbtnNetwork.gridx = 0;
		gbc_rdbtnNetwork.gridy = 0;
		networkPanel.add(rdbtnNetwork, gbc_rdbtnNetwork);
		
		JLabel lblNewLabel_3 = new JLabel("IP Address:");
		GridBagConstraints gbc_lblNewLabel_3 = new GridBagConstraints();
		gbc_lblNewLabel_3.anchor = GridBagConstraints.EAST;
		gbc_lblNewLabel_3.insets = new Insets(0, 0, 5, 5);
		gbc_lblNewLabel_3.gridx = 0;
		gbc_lblNewLabel_3.gridy = 1;
		networkPanel.add(lblNewLabel_3, gbc_lblNewLabel_3);
		
		textIPAddr = new JTextField();
		textIPAddr.setColumns(16);
		GridBagConstraints gbc_textIPAddr = new GridBagConstraints();
		gbc_textIPAddr.insets = new Insets(0, 0, 5, 0);
		gbc_textIPAddr.fill = GridBagConstraints.HORIZONTAL;
		gbc_textIPAddr.gridx = 1;
		gbc_textIPAddr.gridy = 1;
		networkPanel.add(textIPAddr, gbc_textIPAddr);
		
		JLabel lblNewLabel_4 = new JLabel("Port:");
		GridBagConstraints gbc_lblNewLabel_4 = new GridBagConstraints();
		gbc_lblNewLabel_4.anchor = GridBagConstraints.EAST;
		gbc_lblNewLabel_4.fill = GridBagConstraints.VERTICAL;
		gbc_lblNewLabel_4.insets = new Insets(0, 0, 0, 5);
		gbc_lblNewLabel_4.gridx = 0;
		gbc_lblNewLabel_4.gridy = 2;
		networkPanel.add(lblNewLabel_4, gbc_lblNewLabel_4);
		
		textIPPort = new JTextField();
		// Read-only display of the port. getIPSettings and setIPSettings pass the literal 998
		// rather than reading this field.
		textIPPort.setEditable(false);
		textIPPort.setText("998");
		GridBagConstraints gbc_textField = new GridBagConstraints();
		gbc_textField.fill = GridBagConstraints.HORIZONTAL;
		gbc_textField.gridx = 1;
		gbc_textField.gridy = 2;
		networkPanel.add(textIPPort, gbc_textField);
		textIPPort.setColumns(10);
		
		JPanel panel1 = new JPanel();
		tabbedPane.addTab("Download", null, panel1, null);
		GridBagLayout gbl_panel = new GridBagLayout();
		gbl_panel.columnWidths = new int[3];
		gbl_panel.rowHeights = new int[6];
		gbl_panel.columnWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
		gbl_panel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		panel1.setLayout(gbl_panel);
		
		JLabel lblNewLabel_2 = new JLabel("Firmware File:");
		GridBagConstraints gbc_lblNewLabel_2 = new GridBagConstraints();
		gbc_lblNewLabel_2.insets = new Insets(5, 5, 5, 5);
		gbc_lblNewLabel_2.gridx = 0;
		gbc_lblNewLabel_2.gridy = 0;
		panel1.add(lblNewLabel_2, gbc_lblNewLabel_2);
		
		fileNameField = new JTextField();
		GridBagConstraints gbc_fileNameField = new GridBagConstraints();
		gbc_fileNameField.fill = GridBagConstraints.HORIZONTAL;
		gbc_fileNameField.ipadx = 1;
		gbc_fileNameField.weightx = 1.0;
		gbc_fileNameField.insets = new Insets(2, 2, 5, 5);
		gbc_fileNameField.gridx = 0;
		gbc_fileNameField.gridy = 1;
		panel1.add(fileNameField, gbc_fileNameField);
		
		JButton btnBrowseButton = new JButton("Browse...");
		btnBrowseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// The chooser starts from the path currently typed in the field. Only an approved
				// choice replaces the field's text; Cancel leaves it as it was.
				fileChooser = new JFileChooser(fileNameField.getText());
				fileChooser.setDialogTitle("Select Firmware File");
				fileChooser.setFileFilter(new FileNameExtensionFilter("HEX files", "hex"));
				int retval = fileChooser.showOpenDialog(Setup_Comms.this);
				if(retval == JFileChooser.APPROVE_OPTION)
				{
					fileNameField.setText(fileChooser.getSelectedFile().getPath());
				}
			}
		});
		GridBagConstraints gbc_btnBrowseButton = new GridBagConstraints();
		gbc_btnBrowseButton.insets = new Insets(2, 5, 5, 2);
		gbc_btnBrowseButton.gridx = 1;
		gbc_btnBrowseButton.gridy = 1;
		panel1.add(btnBrowseButton, gbc_btnBrowseButton);
		
		downloadButton = new JButton("Download");
		downloadButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doDownload();
			}
		});
		GridBagConstraints gbc_downloadButton = new GridBagConstraints();
		gbc_downloadButton.insets = new Insets(2, 2, 5, 5);
		gbc_downloadButton.gridx = 0;
		gbc_downloadButton.gridy = 2;
		panel1.add(downloadButton, gbc_downloadButton);
		
		// Handed to each DownloadHandler that doDownload creates, together with statusLabel,
		// versionLabel and downloadButton.
		progressBar = new JProgressBar();
		progressBar.setValue(0);
		GridBagConstraints gbc_progressBar = new GridBagConstraints();
		gbc_progressBar.fill = GridBagConstraints.HORIZONTAL;
		gbc_progressBar.insets = new Insets(20, 2, 5, 5);
		gbc_progressBar.gridx = 0;
		gbc_progressBar.gridy = 3;
		panel1.add(progressBar, gbc_progressBar);
		
		versionLabel = new JLabel("unknown");
		versionLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		GridBagConstraints gbc_versionLabel = new GridBagConstraints();
		gbc_versionLabel.anchor = GridBagConstraints.SOUTH;
		gbc_versionLabel.insets = new Insets(0, 0, 5, 0);
		gbc_versionLabel.gridx = 1;
		gbc_versionLabel.gridy = 3;
		panel1.add(versionLabel, gbc_versionLabel);
		
		// The same text is restored by controlDownloadPane whenever Serial becomes selected.
		statusLabel = new JLabel("Select a file");
		GridBagConstraints gbc_statusLabel = new GridBagConstraints();
		gbc_statusLabel.anchor = GridBagConstraints.WEST;
		gbc_statusLabel.insets = new Insets(5, 5, 0, 5);
		gbc_statusLabel.gridx = 0;
		gbc_statusLabel.gridy = 4;
		panel1.add(statusLabel, gbc_statusLabel);
		
		if( bHasEthernet )
		{
			JPanel panel2 = new JPanel();
			// componentShown runs when this tab is switched to, so the device's IP settings are
			// read again on every visit.
			panel2.addComponentListener(new ComponentAdapter() 
			{
				@Override
				public void componentShown(ComponentEvent e) 
				{
					getIPSettings();
				}
			});
			
			tabbedPane.addTab("IP Setup", null, panel2, null);
			GridBagLayout gbl_panel1 = new GridBagLayout();
			gbl_panel1.columnWidths = new int[]{40, 40, 10, 40, 10, 40, 10, 40, 150};
			gbl_panel1.rowHeights = new int[8];
			gbl_panel1.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 2.0};
			gbl_panel1.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
			panel2.setLayout(gbl_panel1);
			
			JLabel lbl_AddrMode = new JLabel("Address Mode:");
			GridBagConstraints gbc_lbl_AddrMode = new GridBagConstraints();
			gbc_lbl_AddrMode.weighty = 10.0;
			gbc_lbl_AddrMode.weightx = 10.0;
			gbc_lbl_AddrMode.anchor = GridBagConstraints.ABOVE_BASELINE_TRAILING;
			gbc_lbl_AddrMode.insets = new Insets(0, 0, 5, 5);
			gbc_lbl_AddrMode.gridx = 0;
			gbc_lbl_AddrMode.gridy = 1;
			panel2.add(lbl_AddrMode, gbc_lbl_AddrMode);
			
			rdbtnStaticIP = new JRadioButton("Static");
			// Both mode buttons rerun addrSettingsChanged, so which fields can be edited follows
			// the chosen mode.
			rdbtnStaticIP.addActionListener(new ActionListener() 
			{
				public void actionPerformed(ActionEvent e) 
				{
					addrSettingsChanged();
				}
			});
			GridBagConstraints gbc_rdbtnStaticIP = new GridBagConstraints();
			gbc_rdbtnStaticIP.gridwidth = 4;
			gbc_rdbtnStaticIP.anchor = GridBagConstraints.WEST;
			gbc_rdbtnStaticIP.fill = GridBagConstraints.HORIZONTAL;
			buttonGroupAddr.add(rdbtnStaticIP);
			gbc_rdbtnStaticIP.insets = new Insets(0, 0, 5, 5);
			gbc_rdbtnStaticIP.gridx = 1;
			gbc_rdbtnStaticIP.gridy = 1;
			panel2.add(rdbtnStaticIP, gbc_rdbtnStaticIP);
			
			rdbtnDHCP = new JRadioButton("DHCP");
			rdbtnDHCP.addActionListener(new ActionListener() 
			{
				public void actionPerformed(ActionEvent e) 
				{
					addrSettingsChanged();
				}
			});
			rdbtnDHCP.setSelected(true);
			GridBagConstraints gbc_rdbtnDHCP = new GridBagConstraints();
			gbc_rdbtnDHCP.gridwidth = 3;
			gbc_rdbtnDHCP.anchor = GridBagConstraints.WEST;
			gbc_rdbtnDHCP.fill = GridBagConstraints.HORIZONTAL;
			buttonGroupAddr.add(rdbtnDHCP);
			gbc_rdbtnDHCP.insets = new Insets(0, 0, 5, 5);
			gbc_rdbtnDHCP.gridx = 5;
			gbc_rdbtnDHCP.gridy = 1;
			panel2.add(rdbtnDHCP, gbc_rdbtnDHCP);
			
			
			JLabel lbl_IP_Addr = new JLabel("IP Address:");
			GridBagConstraints gbc_lbl_IP_Addr = new GridBagConstraints();
			gbc_lbl_IP_Addr.anchor = GridBagConstraints.EAST;
			gbc_lbl_IP_Addr.insets = new Insets(0, 0, 5, 5);
			gbc_lbl_IP_Addr.gridx = 0;
			gbc_lbl_IP_Addr.gridy = 2;
			panel2.add(lbl_IP_Addr, gbc_lbl_IP_Addr);
			
			// Each octet field gets a new formatter from octetFormatter, which limits input to
			// 0-255.
			textFieldIPAddr1 = new JFormattedTextField(octetFormatter());
			GridBagConstraints gbc_textFieldIPAddr1 = new GridBagConstraints();
			gbc_textFieldIPAddr1.fill = GridBagConstraints.HORIZONTAL;
			gbc_textFieldIPAddr1.anchor = GridBagConstraints.WEST;
			gbc_textFieldIPAddr1.insets = new Insets(0, 0, 5, 5);
			gbc_textFieldIPAddr1.gridx = 1;
			gbc_textFieldIPAddr1.gridy = 2;
			panel2.add(textFieldIPAddr1, gbc_textFieldIPAddr1);
			textFieldIPAddr1.setColumns(3);
			
			JLabel lblNewLabel_6 = new JLabel(".");
			GridBagConstraints gbc_lblNewLabel_6 = new GridBagConstraints();
			gbc_lblNewLabel_6.insets = new Insets(0, 0, 5, 5);
			gbc_lblNewLabel_6.gridx = 2;
			gbc_lblNewLabel_6.gridy = 2;
			panel2.add(lblNewLabel_6, gbc_lblNewLabel_6);
			
			textFieldIPAddr2 = new JFormattedTextField(octetFormatter());
			GridBagConstraints gbc_textFieldIPAddr2 = new GridBagConstraints();
			gbc_textFieldIPAddr2.fill = GridBagConstraints.HORIZONTAL;
			gbc_textFieldIPAddr2.insets = new Insets(0, 0, 5, 5);
			gbc_textFieldIPAddr2.gridx = 3;
			gbc_textFieldIPAddr2.gridy = 2;
			panel2.add(textFieldIPAddr2, gbc_textFieldIPAddr2);
			textFieldIPAddr2.setColumns(3);
			
			JLabel lblNewLabel_7 = new JLabel(".");
			GridBagConstraints gbc_lblNewLabel_7 = new GridBagConstraints();
			gbc_lblNewLabel_7.insets = new Insets(0, 0, 5, 5);
			gbc_lblNewLabel_7.gridx = 4;
			gbc_lblNewLabel_7.gridy = 2;
			panel2.add(lblNewLabel_7, gbc_lblNewLabel_7);
			
			textFieldIPAddr3 = new JFormattedTextField(octetFormatter());
			GridBagConstraints gbc_textFieldIPAddr3 = new GridBagConstraints();
			gbc_textFieldIPAddr3.fill = GridBagConstraints.HORIZONTAL;
			gbc_textFieldIPAddr3.insets = new Insets(0, 0, 5, 5);
			gbc_textFieldIPAddr3.gridx = 5;
			gbc_textFieldIPAddr3.gridy = 2;
			panel2.add(textFieldIPAddr3, gbc_textFieldIPAddr3);
			textFieldIPAddr3.setColumns(3);
			
			JLabel lblNewLabel_8 = new JLabel(".");
			GridBagConstraints gbc_lblNewLabel_8 = new GridBagConstraints();
			gbc_lblNewLabel_8.insets = new Insets(0, 0, 5, 5);
			gbc_lblNewLabel_8.gridx = 6;
			gbc_lblNewLabel_8.gridy = 2;
			panel2.add(lblNewLabel_8, gbc_lblNewLabel_8);
			
			textFieldIPAddr4 = new JFormattedTextField(octetFormatter());
			GridBagConstraints gbc_textFieldIPAddr4 = new GridBagConstraints();
			gbc_textFieldIPAddr4.fill = GridBagConstraints.HORIZONTAL;
			gbc_textFieldIPAddr4.insets = new Insets(0, 0, 5, 5);
			gbc_textFieldIPAddr4.gridx = 7;
			gbc_textFieldIPAddr4.gridy = 2;
			panel2.add(textFieldIPAddr4, gbc_textFieldIPAddr4);
			textFieldIPAddr4.setColumns(3);
			
			
			JLabel lbl_SubnetMask = new JLabel("Subnet Mask:");
			GridBagConstraints gbc_lbl_SubnetMask = new GridBagConstraints();
			gbc_lbl_SubnetMask.anchor = GridBagConstraints.EAST;
			gbc_lbl_SubnetMask.insets = new Insets(0, 0, 5, 5);
			gbc_lbl_SubnetMask.gridx = 0;
			gbc_lbl_SubnetMask.gridy = 3;
			panel2.add(lbl_SubnetMask, gbc_lbl_SubnetMask);
			
			textFieldNetmask1 = new JFormattedTextField(octetFormatter());
			GridBagConstraints gbc_textFieldNetmask1 = new GridBagConstraints();
			gbc_textFieldNetmask1.fill = GridBagConstraints.HORIZONTAL;
			gbc_textFieldNetmask1.insets = new Insets(0, 0, 5, 5);
			gbc_textFieldNetmask1.gridx = 1;
			gbc_textFieldNetmask1.gridy = 3;
			panel2.add(textFieldNetmask1, gbc_textFieldNetmask1);
			textFieldNetmask1.setColumns(3);
			
			JLabel lblNewLabel_9 = new JLabel(".");
			GridBagConstraints gbc_lblNewLabel_9 = new GridBagConstraints();
			gbc_lblNewLabel_9.insets = new Insets(0, 0, 5, 5);
			gbc_lblNewLabel_9.gridx = 2;
			gbc_lblNewLabel_9.gridy = 3;
			panel2.add(lblNewLabel_9, gbc_lblNewLabel_9);
			
			textFieldNetmask2 = new JFormattedTextField(octetFormatter());
			GridBagConstraints gbc_textFieldNetmask2 = new GridBagConstraints();
			gbc_textFieldNetmask2.fill = GridBagConstraints.HORIZONTAL;
			gbc_textFieldNetmask2.insets = new Insets(0, 0, 5, 5);
			gbc_textFieldNetmask2.gridx = 3;
			gbc_textFieldNetmask2.gridy = 3;
			panel2.add(textFieldNetmask2, gbc_textFieldNetmask2);
			textFieldNetmask2.setColumns(3);
			
			JLabel lblNewLabel_10 = new JLabel(".");
			GridBagConstraints gbc_lblNewLabel_10 = new GridBagConstraints();
			gbc_lblNewLabel_10.insets = new Insets(0, 0, 5, 5);
			gbc_lblNewLabel_10.gridx = 4;
			gbc_lblNewLabel_10.gridy = 3;
			panel2.add(lblNewLabel_10, gbc_lblNewLabel_10);
			
			textFieldNetmask3 = new JFormattedTextField(octetFormatter());
			GridBagConstraints gbc_textFieldNetmask3 = new GridBagConstraints();
			gbc_textFieldNetmask3.fill = GridBagConstraints.HORIZONTAL;
			gbc_textFieldNetmask3.insets = new Insets(0, 0, 5, 5);
			gbc_textFieldNetmask3.gridx = 5;
			gbc_textFieldNetmask3.gridy = 3;
			panel2.add(textFieldNetmask3, gbc_textFieldNetmask3);
			textFieldNetmask3.setColumns(3);
			
			JLabel lblNewLabel_11 = new JLabel(".");
			GridBagConstraints gbc_lblNewLabel_11 = new GridBagConstraints();
			gbc_lblNewLabel_11.insets = new Insets(0, 0, 5, 5);
			gbc_lblNewLabel_11.gridx = 6;
			gbc_lblNewLabel_11.gridy = 3;
			panel2.add(lblNewLabel_11, gbc_lblNewLabel_11);
			
			textFieldNetmask4 = new JFormattedTextField(octetFormatter());
			GridBagConstraints gbc_textFieldNetmask4 = new GridBagConstraints();
			gbc_textFieldNetmask4.fill = GridBagConstraints.HORIZONTAL;
			gbc_textFieldNetmask4.insets = new Insets(0, 0, 5, 5);
			gbc_textFieldNetmask4.gridx = 7;
			gbc_textFieldNetmask4.gridy = 3;
			panel2.add(textFieldNetmask4, gbc_textFieldNetmask4);
			textFieldNetmask4.setColumns(3);
			
			
			JLabel lbl_Gateway = new JLabel("Gateway:");
			GridBagConstraints gbc_lbl_Gateway = new GridBagConstraints();
			gbc_lbl_Gateway.anchor = GridBagConstraints.EAST;
			gbc_lbl_Gateway.insets = new Insets(0, 0, 5, 5);
			gbc_lbl_Gateway.gridx = 0;
			gbc_lbl_Gateway.gridy = 4;
			panel2.add(lbl_Gateway, gbc_lbl_Gateway);
			
			textFieldGateway1 = new JFormattedTextField(octetFormatter());
			textFieldGateway1.setText("");
			GridBagConstraints gbc_textFieldGateway1 = new GridBagConstraints();
			gbc_textFieldGateway1.fill = GridBagConstraints.HORIZONTAL;
			gbc_textFieldGateway1.insets = new Insets(0, 0, 5, 5);
			gbc_textFieldGateway1.gridx = 1;
			gbc_textFieldGateway1.gridy = 4;
			panel2.add(textFieldGateway1, gbc_textFieldGateway1);
			textFieldGateway1.setColumns(3);
			
			JLabel lblNewLabel_12 = new JLabel(".");
			GridBagConstraints gbc_lblNewLabel_12 = new GridBagConstraints();
			gbc_lblNewLabel_12.insets = new Insets(0, 0, 5, 5);
			gbc_lblNewLabel_12.gridx = 2;
			gbc_lblNewLabel_12.gridy = 4;
			panel2.add(lblNewLabel_12, gbc_lblNewLabel_12);
			
			textFieldGateway2 = new JFormattedTextField(octetFormatter());
			GridBagConstraints gbc_textFieldGateway2 = new GridBagConstraints();
			gbc_textFieldGateway2.fill = GridBagConstraints.HORIZONTAL;
			gbc_textFieldGateway2.insets = new Insets(0, 0, 5, 5);
			gbc_textFieldGateway2.gridx = 3;
			gbc_textFieldGateway2.gridy = 4;
			panel2.add(textFieldGateway2, gbc_textFieldGateway2);
			textFieldGateway2.setColumns(3);
			
			JLabel lblNewLabel_13 = new JLabel(".");
			GridBagConstraints gbc_lblNewLabel_13 = new GridBagConstraints();
			gbc_lblNewLabel_13.insets = new Insets(0, 0, 5, 5);
			gbc_lblNewLabel_13.gridx = 4;
			gbc_lblNewLabel_13.gridy = 4;
			panel2.add(lblNewLabel_13, gbc_lblNewLabel_13);
			
			textFieldGateway3 = new JFormattedTextField(octetFormatter());
			GridBagConstraints gbc_textFieldGateway3 = new GridBagConstraints();
			gbc_textFieldGateway3.fill = GridBagConstraints.HORIZONTAL;
			gbc_textFieldGateway3.insets = new Insets(0, 0, 5, 5);
			gbc_textFieldGateway3.gridx = 5;
			gbc_textFieldGateway3.gridy = 4;
			panel2.add(textFieldGateway3, gbc_textFieldGateway3);
			textFieldGateway3.setColumns(3);
			
			JLabel lblNewLabel_14 = new JLabel(".");
			GridBagConstraints gbc_lblNewLabel_14 = new GridBagConstraints();
			gbc_lblNewLabel_14.insets = new Insets(0, 0, 5, 5);
			gbc_lblNewLabel_14.gridx = 6;
			gbc_lblNewLabel_14.gridy = 4;
			panel2.add(lblNewLabel_14, gbc_lblNewLabel_14);
			
			textFieldGateway4 = new JFormattedTextField(octetFormatter());
			GridBagConstraints gbc_textFieldGateway4 = new GridBagConstraints();
			gbc_textFieldGateway4.fill = GridBagConstraints.HORIZONTAL;
			gbc_textFieldGateway4.insets = new Insets(0, 0, 5, 5);
			gbc_textFieldGateway4.gridx = 7;
			gbc_textFieldGateway4.gridy = 4;
			panel2.add(textFieldGateway4, gbc_textFieldGateway4);
			textFieldGateway4.setColumns(3);
			
			JLabel lblNewLabel_5 = new JLabel("Device Name:");
			GridBagConstraints gbc_lblNewLabel_5 = new GridBagConstraints();
			gbc_lblNewLabel_5.anchor = GridBagConstraints.EAST;
			gbc_lblNewLabel_5.insets = new Insets(0, 0, 5, 5);
			gbc_lblNewLabel_5.gridx = 0;
			gbc_lblNewLabel_5.gridy = 5;
			panel2.add(lblNewLabel_5, gbc_lblNewLabel_5);
			
			textFieldDevName = new JTextField();
			// Default shown until getIPSettings reads a name of 1 to 15 characters from the
			// device.
			textFieldDevName.setText("MFJ-998");
			GridBagConstraints gbc_textFieldDevName = new GridBagConstraints();
			gbc_textFieldDevName.fill = GridBagConstraints.HORIZONTAL;
			gbc_textFieldDevName.insets = new Insets(0, 0, 5, 5);
			gbc_textFieldDevName.gridwidth = 7;
			gbc_textFieldDevName.gridx = 1;
			gbc_textFieldDevName.gridy = 5;
			panel2.add(textFieldDevName, gbc_textFieldDevName);
			textFieldDevName.setColumns(10);
			
			JButton btnNewButton = new JButton("Apply");
			// Sends the tab's current values to the device straight away; this does not depend on
			// OK or Cancel.
			btnNewButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setIPSettings();
				}
			});
			GridBagConstraints gbc_btnNewButton = new GridBagConstraints();
			gbc_btnNewButton.gridwidth = 5;
			gbc_btnNewButton.insets = new Insets(0, 0, 0, 5);
			gbc_btnNewButton.gridx = 2;
			gbc_btnNewButton.gridy = 6;
			panel2.add(btnNewButton, gbc_btnNewButton);
			// Sets the initial field state to match DHCP being selected: the device name is
			// editable and the twelve address fields are disabled.
			addrSettingsChanged();
		}
		if( bModifyDeviceID )
		{
			// Device ID tab: MAC address and hardware version
			JPanel panel2 = new JPanel();
			// getID runs each time this tab is shown, so the ID is read from the device again on
			// every visit.
			panel2.addComponentListener(new ComponentAdapter() 
			{
				@Override
				public void componentShown(ComponentEvent e) 
				{
					getID();
				}
			});
			tabbedPane.addTab("Device ID", null, panel2, null);
			GridBagLayout gbl_panel1 = new GridBagLayout();
			gbl_panel1.columnWidths = new int[8];
			gbl_panel1.rowHeights = new int[6];
			gbl_panel1.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
			gbl_panel1.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
			panel2.setLayout(gbl_panel1);
			
			JLabel lblMAC = new JLabel("MAC:");
			GridBagConstraints gbc_lblMAC = new GridBagConstraints();
			gbc_lblMAC.anchor = GridBagConstraints.WEST;
			gbc_lblMAC.insets = new Insets(0, 5, 5, 5);
			gbc_lblMAC.gridx = 0;
			gbc_lblMAC.gridy = 0;
			panel2.add(lblMAC, gbc_lblMAC);
			
			textMAC1 = new JTextField();
			// The MAC and version fields start disabled and are enabled only after getID reads an
			// 8-byte ID.
			textMAC1.setEnabled(false);
			GridBagConstraints gbc_textMAC1 = new GridBagConstraints();
			gbc_textMAC1.insets = new Insets(0, 0, 5, 5);
			gbc_textMAC1.fill = GridBagConstraints.HORIZONTAL;
			gbc_textMAC1.gridx = 1;
			gbc_textMAC1.gridy = 0;
			panel2.add(textMAC1, gbc_textMAC1);
			textMAC1.setColumns(2);
			
			textMAC2 = new JTextField();
			textMAC2.setEnabled(false);
			GridBagConstraints gbc_textMAC2 = new GridBagConstraints();
			gbc_textMAC2.insets = new Insets(0, 0, 5, 5);
			gbc_textMAC2.fill = GridBagConstraints.HORIZONTAL;
			gbc_textMAC2.gridx = 2;
			gbc_textMAC2.gridy = 0;
			panel2.add(textMAC2, gbc_textMAC2);
			textMAC2.setColumns(2);
			
			textMAC3 = new JTextField();
			textMAC3.setEnabled(false);
			GridBagConstraints gbc_textMAC3 = new GridBagConstraints();
			gbc_textMAC3.insets = new Insets(0, 0, 5, 5);
			gbc_textMAC3.fill = GridBagConstraints.HORIZONTAL;
			gbc_textMAC3.gridx = 3;
			gbc_textMAC3.gridy = 0;
			panel2.add(textMAC3, gbc_textMAC3);
			textMAC3.setColumns(2);
			
			textMAC4 = new JTextField();
			textMAC4.setEnabled(false);
			GridBagConstraints gbc_textMAC4 = new GridBagConstraints();
			gbc_textMAC4.insets = new Insets(0, 0, 5, 5);
			gbc_textMAC4.fill = GridBagConstraints.HORIZONTAL;
			gbc_textMAC4.gridx = 4;
			gbc_textMAC4.gridy = 0;
			panel2.add(textMAC4, gbc_textMAC4);
			textMAC4.setColumns(2);
			
			textMAC5 = new JTextField();
			textMAC5.setEnabled(false);
			GridBagConstraints gbc_textMAC5 = new GridBagConstraints();
			gbc_textMAC5.insets = new Insets(0, 0, 5, 5);
			gbc_textMAC5.fill = GridBagConstraints.HORIZONTAL;
			gbc_textMAC5.gridx = 5;
			gbc_textMAC5.gridy = 0;
			panel2.add(textMAC5, gbc_textMAC5);
			textMAC5.setColumns(2);
			
			textMAC6 = new JTextField();
			textMAC6.setEnabled(false);
			GridBagConstraints gbc_textMAC6 = new GridBagConstraints();
			gbc_textMAC6.insets = new Insets(0, 0, 5, 0);
			gbc_textMAC6.fill = GridBagConstraints.HORIZONTAL;
			gbc_textMAC6.gridx = 6;
			gbc_textMAC6.gridy = 0;
			panel2.add(textMAC6, gbc_textMAC6);
			textMAC6.setColumns(2);
			
			JLabel lblHW_Ver = new JLabel("HW Version:");
			GridBagConstraints gbc_lblHW_Ver = new GridBagConstraints();
			gbc_lblHW_Ver.insets = new Insets(0, 5, 5, 5);
			gbc_lblHW_Ver.anchor = GridBagConstraints.EAST;
			gbc_lblHW_Ver.gridx = 0;
			gbc_lblHW_Ver.gridy = 1;
			panel2.add(lblHW_Ver, gbc_lblHW_Ver);
			
			textHW_Ver = new JTextField();
			textHW_Ver.setEnabled(false);
			GridBagConstraints gbc_textHW_Ver = new GridBagConstraints();
			gbc_textHW_Ver.insets = new Insets(0, 0, 5, 5);
			gbc_textHW_Ver.fill = GridBagConstraints.HORIZONTAL;
			gbc_textHW_Ver.gridx = 1;
			gbc_textHW_Ver.gridy = 1;
			panel2.add(textHW_Ver, gbc_textHW_Ver);
			textHW_Ver.setColumns(2);
			
			btnApplyID = new JButton("Apply");
			// Stays disabled until getID succeeds, which keeps setID from running before abID is
			// filled.
			btnApplyID.setEnabled(false);
			btnApplyID.addActionListener(new ActionListener() 
			{
				public void actionPerformed(ActionEvent e) 
				{
					setID();
				}
			});
			GridBagConstraints gbc_btnApplyID = new GridBagConstraints();
			gbc_btnApplyID.fill = GridBagConstraints.HORIZONTAL;
			gbc_btnApplyID.gridwidth = 3;
			gbc_btnApplyID.insets = new Insets(0, 0, 5, 5);
			gbc_btnApplyID.gridx = 2;
			gbc_btnApplyID.gridy = 3;
			panel2.add(btnApplyID, gbc_btnApplyID);
			
			lblIDStatus = new JLabel("");
			GridBagConstraints gbc_lblIDStatus = new GridBagConstraints();
			gbc_lblIDStatus.gridwidth = 7;
			gbc_lblIDStatus.insets = new Insets(0, 0, 5, 5);
			gbc_lblIDStatus.gridx = 0;
			gbc_lblIDStatus.gridy = 4;
			panel2.add(lblIDStatus, gbc_lblIDStatus);
		}
		
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		
		JButton okButton = new JButton("OK");
		// Setting the flag before dispose lets the getters, called after the dialog closes, return
		// the edited widget values.
		okButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				bOKselected = true; 
				dispose();
			}
		});
		okButton.setActionCommand("OK");
		buttonPane.add(okButton);
		// Pressing Enter in the dialog triggers OK.
		getRootPane().setDefaultButton(okButton);
		
		JButton cancelButton = new JButton("Cancel");
		// Leaves bOKselected false, so the getters return the setter values.
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		cancelButton.setActionCommand("Cancel");
		buttonPane.add(cancelButton);
	}

	public boolean closedWithOK()
	{
		return bOKselected;
	}
	
	/**
	 * Stores the value for the not-OK case and shows it in the field. Nothing validates it here.
	 */
	public void setCom(String strCom)
	{
		comPort = strCom;
		txtCom.setText(strCom);
	}
	
	/**
	 * After OK this returns whatever is in the field, even empty text. Otherwise it returns the
	 * last value passed to setCom, or null if setCom was never called.
	 */
	public String getCom()
	{
		if( bOKselected )
			return txtCom.getText();
		
		return comPort;
	}
	
	/**
	 * strSpeed must equal one of speedStrings. SpinnerListModel throws IllegalArgumentException
	 * for any other value, after comSpeed has already been stored.
	 */
	public void setSpeed(String strSpeed)
	{
		comSpeed = strSpeed;
		spinner.setValue(strSpeed);
	}
	
	/**
	 * After OK the cast holds, because the list model only offers String values.
	 */
	public String getSpeed()
	{
		if( bOKselected )
			return (String)spinner.getValue();
		
		return comSpeed;
	}
	
	public void setIpAddr(String ipAddr)
	{
		Setup_Comms.ipAddr = ipAddr;
		textIPAddr.setText(ipAddr);
	}
	
	public String getIpAddr()
	{
		if( bOKselected )
			return textIPAddr.getText();
		
		return ipAddr;
	}
	
	/**
	 * Selecting one radio button deselects the other through the button group. A null argument
	 * selects neither, and the download pane then follows whichever button is already selected.
	 */
	public void setCommsPath(CommsType comsPath)
	{
		commsPath = comsPath;
		if( commsPath == CommsType.SERIAL ) 
			rdbtnSerial.setSelected(true);
		if( commsPath == CommsType.NETWORK ) 
			rdbtnNetwork.setSelected(true);
		controlDownloadPane(rdbtnSerial.isSelected());
	}
	
	/**
	 * After OK this also overwrites the stored path from the radio buttons, so later IP Setup
	 * reads and writes use the new choice. Any state other than Serial being selected counts as
	 * NETWORK.
	 */
	public CommsType getCommsPath()
	{
		if( bOKselected )
		{
			if( rdbtnSerial.isSelected() )
				commsPath = CommsType.SERIAL;
			else
				commsPath = CommsType.NETWORK;
		}
		
		return commsPath;
	}
	
	public void setFileName(String strFileName)
	{
		fileNameField.setText(strFileName);
	}
	
	public String getFileName()
	{
		return fileNameField.getText();
	}
	
	/**
	 * doDownload overwrites this text with "updating" when a download starts.
	 */
	public void setVersion(String strVersion)
	{
		versionLabel.setText(strVersion);
	}
	
	/**
	 * Builds the handler from the file field and the serial port and speed, never the network
	 * address; downloads are only enabled on the serial path.
	 */
	private void doDownload()
	{
		// The label reads "updating" even when the file check below fails.
		versionLabel.setText("updating");
		myDownloader = new DownloadHandler(fileNameField.getText(),txtCom.getText(),(String)spinner.getValue());
		myDownloader.setProgressBar(progressBar);
		myDownloader.setStatusLabel(statusLabel);
		myDownloader.setVersionLabel(versionLabel);
		myDownloader.setDownloadButton(downloadButton);
		// checkFile runs on the event thread before any thread starts. Only a file it accepts is
		// downloaded, on a new thread so the dialog keeps responding. Each click starts another
		// handler and thread.
		if( !myDownloader.checkFile() )
		{
			statusLabel.setText("incorrect file");
		}
		else
		{
			Thread dlThread = new Thread(myDownloader);
			dlThread.start();
		}
	}
	
	/**
	 * Checks all seven ID fields, colouring each black or red. The ID is written through a new
	 * handler only when every field is valid, and the outcome is shown in lblIDStatus.
	 */
	private void setID()
	{
		boolean bCanSet = true;
		// check hex values first
		bCanSet = checkForHex(textMAC1,0) &
			checkForHex(textMAC2,1) &
			checkForHex(textMAC3,2) &
			checkForHex(textMAC4,3) &
			checkForHex(textMAC5,4) &
			checkForHex(textMAC6,5) ;
		// Byte 6 is always sent as zero, whatever getID read.
		abID[6] = 0;
		// check for numeric string
		String strVersion = textHW_Ver.getText();
		// The pattern admits 0-999, so the range check below still rejects values such as 300. For
		// example, "42" stores byte 42, while "256" or "4x" turns the field red.
		if( strVersion.matches("[0-9]{1,3}") )
		{
			int iVer = Integer.parseInt(strVersion);
			if( iVer < 256 && iVer >= 0 )
			{
				// The cast keeps the low 8 bits, so 200 is stored as -56; getID shows it as 200
				// again through & 0xFF.
				abID[7] = (byte)iVer;
				textHW_Ver.setForeground(Color.black);
			}	
			else
			{
				bCanSet = false;
				textHW_Ver.setForeground(Color.red);
			}	
		}
		else
		{
			bCanSet = false;
			textHW_Ver.setForeground(Color.red);
		}	
		if( bCanSet )
		{	
			// write id now
			myDownloader = new DownloadHandler("",txtCom.getText(),(String)spinner.getValue());
			if( myDownloader.write_ID(abID) )
				lblIDStatus.setText("ID applied succesfully");
			else
				lblIDStatus.setText("Error during ID write");
		}
		else
			lblIDStatus.setText("Entry Error - see red fields");
	}
	
	/**
	 * This runs on the event thread and blocks until read_ID returns. Any result whose length is
	 * not 8 leaves the fields' text unchanged and disables Apply, as abID then holds no ID.
	 */
	private void getID()
	{
		myDownloader = new DownloadHandler("",txtCom.getText(),(String)spinner.getValue());
		abID = myDownloader.read_ID();
		if( abID.length == 8 )
		{
			// %02x prints a byte as two unsigned hex digits, so -1 shows as "ff" and 10 as "0a".
			// That is the lowercase form checkForHex accepts back.
			String strHex = String.format("%02x", abID[0]);
			textMAC1.setEnabled(true);
			textMAC1.setText(strHex);
			strHex = String.format("%02x", abID[1]);
			textMAC2.setEnabled(true);
			textMAC2.setText(strHex);
			strHex = String.format("%02x", abID[2]);
			textMAC3.setEnabled(true);
			textMAC3.setText(strHex);
			strHex = String.format("%02x", abID[3]);
			textMAC4.setEnabled(true);
			textMAC4.setText(strHex);
			strHex = String.format("%02x", abID[4]);
			textMAC5.setEnabled(true);
			textMAC5.setText(strHex);
			strHex = String.format("%02x", abID[5]);
			textMAC6.setEnabled(true);
			textMAC6.setText(strHex);
			// Masking gives 0-255. %d on the raw byte would print versions above 127 as negative
			// numbers.
			strHex = String.format("%d", abID[7] & 0xFF);
			textHW_Ver.setEnabled(true);
			textHW_Ver.setText(strHex);
			btnApplyID.setEnabled(true); 	// only enabled once a valid ID has been read
		}
		else
			btnApplyID.setEnabled(false);
	}	
	
	/**
	 * Parses one MAC field into abID[index] and colours the field. For example, "a" stores 10,
	 * while "0A" fails the lowercase pattern and turns red. abID must already hold at least
	 * index+1 bytes.
	 */
	private boolean checkForHex(JTextField textField,int index)
	{
		String strHex = textField.getText();
		if( strHex.matches(strHexRegExp ) )
		{
			abID[index] = (byte)Integer.parseInt(strHex,16);
			textField.setForeground(Color.black);
			return true;
		}
		else
		{
			textField.setForeground(Color.red);
			return false;
		}
	}
	
	/**
	 * Reads four octets from cIPSettings starting at index. When all four are 0, every entry is an
	 * empty string, so an unset address shows as blank fields instead of 0.0.0.0. For example,
	 * bytes 192,168,0,0 give "192","168","0","0".
	 */
	private String[] getIPText(int index)
	{
		int[] num = new int[4];
		boolean bEmpty = true;
		String[] strTxt = new String[4];
	
		for( int n = 0; n < 4; n++ )
		{
			// & 0xFF keeps only the low byte of each char, so every value falls in 0-255.
			num[n] = cIPSettings[index+n]&0xFF;
			if( num[n] != 0 )
				bEmpty = false;
		}
		
		for( int n = 0; n < 4; n++ )
		{
			if( bEmpty )
				strTxt[n] = "";
			else
				strTxt[n] = String.valueOf(num[n]);
		}	
		
		return strTxt;
	}
	
	/**
	 * Opens a new link on each call and sends the read request. Only a 35-byte reply fills the
	 * name, mode and address fields; any other length, or a link that does not open, leaves them
	 * as they were. The link is closed only when it opened.
	 */
	private void getIPSettings()
	{
		String strDevName = "";
		TunerIO tunerIO;
		
		// Picks the link from the stored commsPath, not from the radio buttons. The network case
		// uses the address in the Network panel with port 998.
		if( commsPath == CommsType.SERIAL )
			tunerIO = new ComIO(txtCom.getText(),(String)spinner.getValue());
		else
			tunerIO = new TCPIO(textIPAddr.getText(),998);
		
		if( tunerIO.isOpen() )
		{
			tunerIO.sendBytes(byteGETIP,byteGETIP.length);
			int len = tunerIO.receivePacket();
			if( len == 35 ) // packet length
			{
				cIPSettings = tunerIO.getDataAsChar();
				int strLen = cIPSettings[0];	// 1st byte = device name length
				// A length of 0, or of 16 and over, leaves the name field unchanged. A length of 7
				// copies chars 1-7.
				if( strLen > 0 && strLen < 16 )
				{
					for( int i = 0; i < strLen; i++ )
						strDevName += Character.toString(cIPSettings[i+1]);
					textFieldDevName.setText(strDevName);
				}	
				// The type is tested bitwise. 1 selects Static and 2 selects DHCP. 3 gives 3 under
				// the first mask and 2 under the second, so it counts as DHCP. 0 changes neither
				// button.
				if( (cIPSettings[28]&0x3) == 1 )	// type is static IP
					rdbtnStaticIP.setSelected(true);
				else if( (cIPSettings[28]&0x2) == 2 )	// type is DHCP
					rdbtnDHCP.setSelected(true);
				
				// Offsets 16, 20 and 24 hold the IP, gateway and netmask in that order, while the
				// panel lists the netmask above the gateway.
				String[] strTxt = getIPText(16);
				textFieldIPAddr1.setText(strTxt[0] );
				textFieldIPAddr2.setText(strTxt[1] );
				textFieldIPAddr3.setText(strTxt[2] );
				textFieldIPAddr4.setText(strTxt[3] );
				
				strTxt = getIPText(20);
				textFieldGateway1.setText(strTxt[0] );
				textFieldGateway2.setText(strTxt[1] );
				textFieldGateway3.setText(strTxt[2] );
				textFieldGateway4.setText(strTxt[3] );
				
				strTxt = getIPText(24);
				textFieldNetmask1.setText(strTxt[0] );
				textFieldNetmask2.setText(strTxt[1] );
				textFieldNetmask3.setText(strTxt[2] );
				textFieldNetmask4.setText(strTxt[3] );
				// Reapplies the field state, because calling setSelected on the mode buttons does
				// not fire their action listeners.
				addrSettingsChanged();
			}	
			
			tunerIO.close();
		}
	}
	/**
	 * Turns an octet field's text into a byte. Null, empty or non-numeric text gives 0, and values
	 * above 127 wrap: "255" becomes -1, whose bit pattern is the octet 0xFF.
	 */
	private byte getByteFromString(String strTxt)
	{
		if( strTxt == null ) return 0;
		try 
		{
			return (byte) Integer.parseInt(strTxt);
		} 
		catch ( NumberFormatException nfe )
		{
			return 0;
		}
	}
	/**
	 * Each of the twelve octet fields gets a formatter of its own, as a formatter serves one
	 * field at a time. Because invalid input is disallowed, any keystroke that would make a
	 * value fall outside 0-255 is rejected.
	 */
	private NumberFormatter octetFormatter()
	{
		NumberFormatter formatter = new NumberFormatter(NumberFormat.getIntegerInstance());
		formatter.setMinimum(0);
		formatter.setMaximum(255);
		formatter.setAllowsInvalid(false);
		formatter.setCommitsOnValidEdit(true);
		formatter.setOverwriteMode(true);
		return formatter;
	}
	/**
	 * Builds the write request from the current fields and sends it over a new link, chosen the
	 * same way as in getIPSettings. If the link does not open, nothing is sent and nothing is
	 * shown to the user.
	 */
	private void setIPSettings()
	{
		TunerIO tunerIO;
		if( commsPath == CommsType.SERIAL )
			tunerIO = new ComIO(txtCom.getText(),(String)spinner.getValue());
		else
			tunerIO = new TCPIO(textIPAddr.getText(),998);
		
		if( tunerIO.isOpen() )
		{
			// Cloning keeps the shared static template unchanged between calls.
			byte[] byteSETIP_X = byteSETIP.clone();
			String strDevName = textFieldDevName.getText();
			int strLen = strDevName.length();
			// Names longer than 15 chars are cut to 15, and unused name bytes are zeroed. Each
			// char is cast to byte, keeping its low 8 bits, so 'A' gives 65.
			if( strLen > 15 )
				strLen = 15;	// enforce max length
			byteSETIP_X[2] = (byte)strLen;
			for( int i = 0; i < 15; i++ )
			{
				if( i < strLen )
					byteSETIP_X[i+3] = (byte)strDevName.charAt(i);
				else
					byteSETIP_X[i+3] = 0;
			}	
			// Byte 30 is 1 for Static and 2 for DHCP, the same codes getIPSettings decodes. If
			// neither button were selected, it would stay 0 from the template.
			if( rdbtnStaticIP.isSelected() )
			{
				byteSETIP_X[30] = 1;
			}	
			
			else if( rdbtnDHCP.isSelected() )
			{
				byteSETIP_X[30] = 2;
			}	
			
			// The address fields are sent even in DHCP mode, when they are disabled. An empty
			// field goes out as 0.
			byteSETIP_X[18] = getByteFromString(textFieldIPAddr1.getText());
			byteSETIP_X[19] = getByteFromString(textFieldIPAddr2.getText());
			byteSETIP_X[20] = getByteFromString(textFieldIPAddr3.getText());
			byteSETIP_X[21] = getByteFromString(textFieldIPAddr4.getText());
			
			byteSETIP_X[22] = getByteFromString(textFieldGateway1.getText());
			byteSETIP_X[23] = getByteFromString(textFieldGateway2.getText());
			byteSETIP_X[24] = getByteFromString(textFieldGateway3.getText());
			byteSETIP_X[25] = getByteFromString(textFieldGateway4.getText());
			
			byteSETIP_X[26] = getByteFromString(textFieldNetmask1.getText());
			byteSETIP_X[27] = getByteFromString(textFieldNetmask2.getText());
			byteSETIP_X[28] = getByteFromString(textFieldNetmask3.getText());
			byteSETIP_X[29] = getByteFromString(textFieldNetmask4.getText());
			
			// Waits 100 ms after sending before reading the reply. The reply is read but not used,
			// and the link is then closed.
			tunerIO.sendBytes(byteSETIP_X,byteSETIP_X.length);
			try 
			{
				TimeUnit.MILLISECONDS.sleep(100);
			} 
			catch (InterruptedException e) 
			{
			}
			tunerIO.receivePacket();
			tunerIO.close();
		}
					
	}	
	
	/**
	 * The device name is editable only in DHCP mode and the twelve octet fields only in Static
	 * mode. Both setEditable and setEnabled are switched, so the fields are greyed out as well as
	 * locked. Callers need the IP Setup tab, whose fields are null without it.
	 */
	private void addrSettingsChanged()
	{
		textFieldDevName.setEditable(rdbtnDHCP.isSelected());
		textFieldDevName.setEnabled(rdbtnDHCP.isSelected());
		
		boolean bIsStatic = rdbtnStaticIP.isSelected();
		textFieldIPAddr1.setEditable(bIsStatic);
		textFieldIPAddr2.setEditable(bIsStatic);
		textFieldIPAddr3.setEditable(bIsStatic);
		textFieldIPAddr4.setEditable(bIsStatic);
		textFieldGateway1.setEditable(bIsStatic);
		textFieldGateway2.setEditable(bIsStatic);
		textFieldGateway3.setEditable(bIsStatic);
		textFieldGateway4.setEditable(bIsStatic);
		textFieldNetmask1.setEditable(bIsStatic);
		textFieldNetmask2.setEditable(bIsStatic);
		textFieldNetmask3.setEditable(bIsStatic);
		textFieldNetmask4.setEditable(bIsStatic);
		textFieldIPAddr1.setEnabled(bIsStatic);
		textFieldIPAddr2.setEnabled(bIsStatic);
		textFieldIPAddr3.setEnabled(bIsStatic);
		textFieldIPAddr4.setEnabled(bIsStatic);
		textFieldGateway1.setEnabled(bIsStatic);
		textFieldGateway2.setEnabled(bIsStatic);
		textFieldGateway3.setEnabled(bIsStatic);
		textFieldGateway4.setEnabled(bIsStatic);
		textFieldNetmask1.setEnabled(bIsStatic);
		textFieldNetmask2.setEnabled(bIsStatic);
		textFieldNetmask3.setEnabled(bIsStatic);
		textFieldNetmask4.setEnabled(bIsStatic);
	}	
	
	/**
	 * Turns the Download button and status text on or off with the Serial selection. The null
	 * checks cover the first call, which comes from the constructor before these widgets exist.
	 */
	private void controlDownloadPane(boolean bActive)
	{
		if( downloadButton != null )
			downloadButton.setEnabled(bActive);
		if( statusLabel != null )
		{
			if( bActive )
				statusLabel.setText("Select a file");
			else
				statusLabel.setText("Download over COM port only");
		}
	}
}
