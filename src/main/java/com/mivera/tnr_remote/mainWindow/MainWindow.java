/*
 * Shows and drives a remote antenna tuner over a serial or TCP link from a Swing window. A daemon
 * thread polls every 200 ms. Each cycle it makes sure a link is open, reads the firmware version
 * once per connection, then fetches status, special-character glyphs, the display buffer, forward
 * and reflected power, and frequency. It feeds the LCD panel, both LED bars, the frequency pane
 * and the tune LED. Buttons send fixed byte commands, and one ReentrantLock keeps each request and
 * its reply together across the poller, the buttons and the config dialog. The config dialog
 * pauses polling through bRunning and saves the link settings to a properties file in the working
 * directory.
 */
package com.mivera.tnr_remote.mainWindow;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import com.mivera.tnr_remote.mainWindow.Setup_Comms.CommsType;

public class MainWindow {

	private static final int debug = 0;
	/**
	 * Program version text shown in the label at the bottom right of the window.
	 */
	private static final String strVers = "Version 2.2";
	
	private JFrame frmMfjRemote;
	private LCD_Panel panelDisplay;
	private LedBarArray panelPwrBar;
	private LedBarArray panelSwrBar;
	private JTextPane textPaneQRG;
	private JLabel lblTuneLED;
	/**
	 * Current link to the tuner. checkComOpen replaces it whenever isOpen reports false, and every
	 * sendBytes/receivePacket pair on it runs while lock is held.
	 */
	private TunerIO tunerIO;
	/**
	 * Link settings shared by the static methods and the dialog: readProperties loads them, the
	 * config dialog edits them on OK, and storeProperties writes them back.
	 */
	private static String comPort;
	private static String comSpeed;
	private static String ipAddr;
	private static CommsType commsPath;
	private static String fileName      = "";
	/**
	 * Held around each request and its reply, and around the swap of tunerIO, so a button command
	 * from the event thread cannot slip between a poll request and the reply the poller reads.
	 */
	private Lock lock                   = new ReentrantLock();
	/**
	 * Volatile because the config handler writes it on the event thread while the polling thread
	 * reads it; false makes the loop only sleep.
	 */
	private volatile boolean bRunning   = true;
	private boolean bKeyOn              = false;
	/**
	 * An empty string means the version has not been read on this link yet; clearing it forces
	 * checkSW_Version to query the device again on the next cycle.
	 */
	private String strVersion           = "";
	/**
	 * Set when the first data byte of the ETHV reply equals 4, and passed to the setup dialog.
	 */
	private boolean bHasEthernet        = false;
	/**
	 * Set from the -DeviceID command-line switch and passed to the setup dialog.
	 */
	private boolean bModifyDeviceID     = false;
	
	// Status bits
	private char[] cStatus;
	/**
	 * True for firmware 2.2 or later; it makes fetchStatus send the three-byte status request and
	 * lets the poller run manageTuningState, which reads cStatus[2].
	 */
	private boolean bHasTuneStatus  = false;
		
	/**
	 * When this reaches 3 the poller sends the reset command and sets it back to 0.
	 */
	private int iFifoCnt;
	/**
	 * Last SWR measured while forward power was above 5 W; manageTuningState sets it to 0 when
	 * tuning starts and grades it when tuning ends.
	 */
	private double fLastSWR;
	
	// Status from special characters registers
	private char cAnt       = ' ';
	/**
	 * Decoded from special register 7; a space means none of the four known bank patterns matched,
	 * and the bank line is then left out of the tooltip.
	 */
	private char cBank      = ' ';
	/**
	 * Index into strIfc, set by doChar5 to a value from 0 to 5; 0 leaves the interface line out of
	 * the tooltip.
	 */
	private int iIfc        = 0;
	private boolean bAmpRelay = false;
	private boolean bLCLimit  = false;
	private boolean bAutoRange= false;
	private boolean bSemiAuto = false;
	private boolean bStickyTune = false;
	/**
	 * Looked up with iIfc; entry 0 is never shown because doToolTip only uses indices above 0.
	 */
	private static final String strIfc[] = {"-","Alinco/Icom","Kenwood","Yaesu","Yaesu MP","reserved"};

	// Emulated remote buttons
	private static final byte[] byteANTpress = {(byte)0x91,1,25};     //ANT
	/**
	 * sendMessage writes each emulated key command unchanged as three bytes. Several keys share
	 * the first byte and differ only in the last one.
	 */
	private static final byte[] byteANTrelease={(byte)0x91,1,0};      //ANT           
	private static final byte[] byteANT =      {(byte)0x91,1,2};      //ANT
	private static final byte[] byteBANK =     {(byte)0x91,1,12};     //Bank
	private static final byte[] byteC_UP =     {(byte)0x92,1,2};      //C up
	private static final byte[] byteL_UP =     {(byte)0x93,1,2};      //L up
	private static final byte[] byteTUNEpress ={(byte)0x94,1,25};     //TUNE
	private static final byte[] byteTUNErelease={(byte)0x94,1,0};     //TUNE 
	private static final byte[] byteBYPASS =   {(byte)0x94,1,2};      //TUNE
	private static final byte[] byteTUNE =     {(byte)0x94,1,12};     //TUNE
	private static final byte[] byteMODEpress ={(byte)0x95,1,25};     //MODE
	private static final byte[] byteMODErelease ={(byte)0x95,1,0};    //MODE
	private static final byte[] byteMODE =     {(byte)0x95,1,2};      //MODE
	private static final byte[] byteSETUP =    {(byte)0x95,1,22};     //MODE
	private static final byte[] byteC_DN =     {(byte)0x96,1,2};      //C down
	private static final byte[] byteL_DN =     {(byte)0x97,1,2};      //L down
	private static final byte[] byteC_LR =     {(byte)0x98,1,2};      //C <>
	private static final byte[] byteAUTO =     {(byte)0x99,1,2};      //AUTO
	private static final byte[] byteRESET =    {(byte)0x9b,1,0};      //Reset
	
	// Commands to read internal data
	private static final byte[] byteVERSION  ={(byte)0x80,2};         //Read Version
	/**
	 * fetchStatus sends this form or byteSTATUS3, depending on bHasTuneStatus.
	 */
	private static final byte[] byteSTATUS   ={(byte)0x81,2};         //Read Status
	private static final byte[] byteSTATUS3  ={(byte)0x81,3};         //Read Status Tune
	private static final byte[] byteDISPLAY  ={(byte)0x82,32};        //Read Display Buffer
	/**
	 * readSpecChar clones this array and overwrites the third byte with the register index 0 to 7,
	 * so the shared constant is never changed.
	 */
	private static final byte[] byteSPECHAR  ={(byte)0x83,8,1};       //Read Special Character (index in byte 2)
	private static final byte[] bytePOWER    ={(byte)0x84,2};         //Read Power
	private static final byte[] byteREFLECT  ={(byte)0x85,2};         //Read Reflect Power
	private static final byte[] byteFREQ     ={(byte)0x86,2};         //Read Frequency
	private static final byte[] byteFIFO     ={(byte)0x87,32};        //Read FIFO 32 chars  
	private static final byte[] byteDIAG     ={(byte)0x88,2};         //Read Diagnostic data
	private static final byte[] byteETHV     ={(byte)0x89,1};         //Read Ethernet version 

	/**
	 * When tuning ends, manageTuningState grades the result into tuned, tuned_ok or tuned_nok.
	 * readDisplayBuf keeps switching the LED only in tuned_ok and tuned_nok.
	 */
	private enum TuneState {untuned,tuning,tuned,tuned_ok,tuned_nok};
	private TuneState tuneState = TuneState.untuned;

	/**
	 * changeLedState maps each value to its own GIF resource.
	 */
	private enum LedState {off,red,green,blink};

	/**
	 * Polling loop. Each step in a cycle depends on the one before: no link or no version means no
	 * status, and a failed status read skips the register and display reads. The power and
	 * frequency reads still run whenever the version check passes.
	 */
	private Thread updateThread = new Thread(){

		public void run(){
			// Starts true, so the first good status poll after start or reconnect reads all eight
			// special registers and the display buffer, whatever the status flags say.
			boolean bWasClosed = true;  // Flag notwendig um nach Reconnect alle SPCs und DispBuf zu lesen
			
			while(!isInterrupted()){
				// The config handler clears this while its dialog is open; during that time the
				// loop sends nothing and only sleeps.
				if(bRunning){ // false -> unterbrechen der update-Schleife bei gleichzeitigem Konfigurieren der com

					// check if a valid connection is established
					if(checkComOpen()){
						// check the firmware version
						if(checkSW_Version()){

							// Lesen des Statusbuts und der Displayanzeige 
							if(fetchStatus()){
								
								// FIFO-Zaehler erreicht: Reset senden
								if(iFifoCnt >= 3){
									// The count is cleared right after the reset so that one reset
									// is sent per threshold crossing.
									tunerIO.sendBytes(byteRESET, byteRESET.length);
									iFifoCnt = 0;
								}
								
								if(bHasTuneStatus)
									manageTuningState();
								
								// Spezialregister lesen
								if(cStatus[1] != 0){ 
									// cStatus[1] is a bit mask of changed special registers. For
									// example, 0x21 has bits 0 and 5 set, so only registers 0 and
									// 5 are read again.
									for(int ch=0; ch<8; ch++)
										if((((1<<ch) & cStatus[1]) != 0) ){
											readSpecChar(ch);
										}
								}
								
								// Dispbuf lesen, wenn Flag im Status gesetzt ist
								if((cStatus[0] & 0x80) != 0){ 
									// Bit 0x80 of cStatus[0] flags a changed display buffer. If
									// only glyphs changed, the else branch repaints so that
									// unchanged text is drawn with the new glyphs.
									readDisplayBuf();
								}
								else{
									if(cStatus[1] != 0)
										panelDisplay.repaint();
								}
								
								// beim ersten Lesen alles holen
								if(bWasClosed){
									// Reading everything here fills glyphs and text that the
									// change flags would not report on a fresh link.
									for(int ch=0;ch<8;ch++)
										readSpecChar(ch);
									readDisplayBuf();
									bWasClosed = false;
								}
							}

							// Daten fuer Power- und SWR-Anzeige holen
							readPWR_SWR();
							
							// QRG lesen
							readQRG();
							
						}else                       //Ende "if(checkSW_Version)
							bWasClosed = true;
					}else                           //Ende "if(checkComOpen)
						bWasClosed = true;
					
					// Shown after any cycle where the link was not open or the version check
					// failed.
					if(bWasClosed){
						panelDisplay.setText(" MFJ-998 Remote *** offline  ***".toCharArray()); 
						panelDisplay.repaint();
					}
				}

				// Sleep 200msec
				try {
					// sleep clears the interrupt flag when it throws, so the catch calls
					// interrupt() again to set it, and the while condition then ends the loop.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					interrupt();
					System.out.println("Unterbrechung in sleep()");
				}
			}//Ende "while(!isInterupted)

			System.out.println("Thread beendet");
		}

	};
	
	/**
	 * Returns true only if the current link is already open. Otherwise it closes the old link and
	 * builds a new one from commsPath: TCP to ipAddr on port 998, or serial with comPort and
	 * comSpeed. It installs the new link under lock and returns false, so this cycle is skipped
	 * and the next one tests the new link.
	 */
	private boolean checkComOpen()
	{
		if(tunerIO.isOpen())
			return(true);

		// try to close the TunerIO ressources (no problem if running)
		tunerIO.close();
		
		// try to open a new TunerIO ressource
		TunerIO newIO;
		if(commsPath == CommsType.NETWORK)
			newIO = new TCPIO(ipAddr, 998);
		else
			newIO = new ComIO(comPort, comSpeed);

		// Polling paused by the config dialog meanwhile: the link it closed stays closed
		lock.lock();
		// bRunning is checked under the same lock the config handler uses to clear it. This way a
		// link opened while the dialog was coming up is closed again instead of installed.
		if(bRunning)
			tunerIO = newIO;
		else
			newIO.close();
		lock.unlock();

		// force version check on (re)connect
		strVersion = "";

		// Also false after building a new link, because it only counts as ready once a later
		// isOpen call confirms it.
		return(false);
	}

    /**
     * Queries only while strVersion is empty. An 8-byte reply carries the minor number in data
     * byte 0 and the major number in byte 1, so data {3,2} gives "Version: 2.3". A second request
     * then reads the Ethernet byte. If that reply is not 7 bytes long the method returns false,
     * but strVersion is already set, so later calls return true without asking again.
     */
    private boolean checkSW_Version()
    {    	
    	if(strVersion.equals("")){
    		lock.lock();
    		tunerIO.sendBytes(byteVERSION, byteVERSION.length);
    		int len = tunerIO.receivePacket();
    		lock.unlock();
    		
    		if(len == 8  && tunerIO.checkCommand(byteVERSION)){
    			char[] cVersion = tunerIO.getDataAsChar();
    			strVersion = String.format("Version: %d.%d", (int)cVersion[1], (int)cVersion[0]);

    			// tune status is available from version 2.2 on
    			if(cVersion[1] > 2 || (cVersion[1] == 2 && cVersion[0] >= 2))
    				bHasTuneStatus = true;
    			else
    				bHasTuneStatus = false;

    			// check for ethernet
    			lock.lock();
    			tunerIO.sendBytes(byteETHV, byteETHV.length);
    			len = tunerIO.receivePacket();
    			lock.unlock();
    			if(len != 7)
    				return(false);
    			
    			char[] cETHV = tunerIO.getDataAsChar(); 
    			if(cETHV[0]==4)
    				bHasEthernet = true;
    		}
    		else
    			return(false);
    	}
    		
    	return(true);
    }

    /**
     * Sends the status request that matches the firmware and stores the reply as cStatus. Replies
     * of 8 or 9 bytes are accepted the same way. Any other length clears strVersion, so the next
     * cycle checks the version again before polling.
     */
    private boolean fetchStatus()
    {    	
		lock.lock();
		if(bHasTuneStatus)
			tunerIO.sendBytes(byteSTATUS3, byteSTATUS3.length);
		else
			tunerIO.sendBytes(byteSTATUS, byteSTATUS.length);
		int len = tunerIO.receivePacket();
		lock.unlock();

		if(len == 8){
			cStatus = tunerIO.getDataAsChar(); 
			return(true);
		}else if(len == 9){
			cStatus = tunerIO.getDataAsChar(); 
			return(true);
		}
		
		strVersion = "";
		
		return(false);
    }

    /**
     * Builds an HTML tooltip with one line per field that has a value; bank, antenna or interface
     * lines are left out while they are unset. doChar5, doChar6 and doChar7 each call it after
     * decoding, so the tooltip follows the last register read.
     */
    private void doToolTip()
    { 
    	String strToolTip = "<html>";
    	if(cAnt != ' ')
    		strToolTip = strToolTip.concat("Antenne: " + cAnt + "<br>");
    	if(cBank != ' ')
    		strToolTip = strToolTip.concat("Bank: " + cBank + "<br>");
    	if(iIfc > 0)
    		strToolTip = strToolTip.concat("Interface: " + strIfc[iIfc] + "<br>");
    	if(bSemiAuto)
    		strToolTip = strToolTip.concat("Semi-Auto: EIN<br>");
    	if(bStickyTune)
    		strToolTip = strToolTip.concat("Sticky Tune: EIN<br>");
    	
    	// For these two flags a true value produces the AUS text, so a set bit is shown as the
    	// feature being off.
    	if(bAmpRelay)
    		strToolTip = strToolTip.concat("Amp Relay Enable: AUS<br>");
    	if(bLCLimit)
    		strToolTip = strToolTip.concat("LC Limit: AUS<br>");
    	if(bAutoRange)
    		strToolTip = strToolTip.concat("AutoRange: EIN<br>");
    	
    	strToolTip = strToolTip.concat("</html>");
    	
		panelDisplay.setToolTipText(strToolTip);
    }
    
    /**
     * Decodes the 8 glyph rows of special register 5. The antenna comes from the low three bits of
     * row 4: 0x02 gives '1' and 0x07 gives '2'. The amp relay flag comes from the low bits of row
     * 0.
     */
    private void doChar5(char[] chChar)
    {
		// Antennennummer und Interface
		if((chChar[4] & 0x07) == 0x02) cAnt = '1';
		else if((chChar[4] & 0x07) == 0x07) cAnt = '2';
		else cAnt = ' ';
		
		iIfc = 0;
		// Scans rows 6 down to 2 (row 7-i) for bit 0x10, and the last match wins. For example,
		// bits set in rows 4 (i=3) and 2 (i=5) give iIfc=5. i never goes above 5, so strIfc cannot
		// be overrun.
		for(int i=1; i<6; i++){
			if((chChar[7-i] & 0x10) == 0x10)
				iIfc = i;
		}
			
		// Amplifier Relay-enable on/off
		bAmpRelay = (chChar[0] & 0x07) == 0x07;
		
		doToolTip();
    }

    /**
     * Semi-auto holds when bits 0x1c of row 2 equal exactly 0x0c. Sticky tune holds when all three
     * of those bits are set in row 0.
     */
    private void doChar6(char[] chChar)
    {
    	// semi-auto
		bSemiAuto = (chChar[2] & 0x1c) == 0xc;
		
		// sticky tune
		bStickyTune = (chChar[0] & 0x1c) == 0x1c;
		
		doToolTip();
    }

    /**
     * The bank comes from bits 0x1c of row 4: 0x1c is A, 0x18 is B, 0x10 is C, 0x14 is D, and
     * anything else is blank. LC limit uses row 0, and AutoRange uses bit 0 of row 6.
     */
    private void doChar7(char[] chChar)
    {
    	// Bank
		if((chChar[4] & 0x1c) == 0x1c) cBank = 'A';
		else if((chChar[4] & 0x1c) == 0x18) cBank = 'B'; 
		else if((chChar[4] & 0x1c) == 0x10) cBank = 'C';
		else if((chChar[4] & 0x1c) == 0x14) cBank = 'D';
		else cBank = ' ';
		
		// LC Limit
		bLCLimit = (chChar[0] & 0x1c) == 0x1c;

		// AutoRange
		bAutoRange = (chChar[6] & 0x01) == 0x01;

		doToolTip();
    }

    /**
     * Requests special register ch and accepts only a 15-byte reply. Data byte 0 is the character
     * number under which panelDisplay stores the glyph. The decoders are chosen by the requested
     * index ch, not by that returned number. Returns false on any other length, and nothing is
     * changed then.
     */
    private boolean readSpecChar(int ch){
    	byte[] byteSPcharX = byteSPECHAR.clone();
    	byteSPcharX[2] = (byte)ch;
    	char[] cSpeChar;
    	int len;

		lock.lock();
		tunerIO.sendBytes(byteSPcharX, byteSPcharX.length);
		len = tunerIO.receivePacket();
		lock.unlock();

		if(len == 15){
			cSpeChar = tunerIO.getDataAsChar();

			int iCharNum = cSpeChar[0];
			// The end index 9 is exclusive, so exactly the 8 glyph rows in data bytes 1 to 8 are
			// copied.
			char cCharDef[] = Arrays.copyOfRange(cSpeChar, 1, 9);
			panelDisplay.setLocalChar(iCharNum, cCharDef);

			// Auswertung der Spezialregister 5, 6 & 7 
			if(ch == 5)
				doChar5(cCharDef);
			if(ch == 6)
				doChar6(cCharDef);
			if(ch == 7)
				doChar7(cCharDef);
			
			return(true);
		}
		
		return(false);
    }

    /**
     * Needs a 38-byte reply and then hands the whole data array to the LCD panel as its text. Any
     * other length leaves the display and LED as they were and returns false.
     */
    private boolean readDisplayBuf()
    {
    	int len;
    	char[] cDisplay;
    	
		lock.lock();
		tunerIO.sendBytes(byteDISPLAY, byteDISPLAY.length);
		len = tunerIO.receivePacket();
		lock.unlock();

		if(len == 38){
			cDisplay = tunerIO.getDataAsChar();
			panelDisplay.setText(cDisplay);
			panelDisplay.repaint();

			// Tuning Status
			if(tuneState == TuneState.tuned_ok){
				// After a graded tune, the character at display position 14 switches the LED: ','
				// turns it off and '.' restores green or red. Other characters leave it unchanged.
				if(',' == cDisplay[14])
					changeLedState(LedState.off);
				if('.' == cDisplay[14])
					changeLedState(LedState.green);
			}
			if(tuneState == TuneState.tuned_nok){
				if(',' == cDisplay[14])
					changeLedState(LedState.off);
				if('.' == cDisplay[14])
					changeLedState(LedState.red);
			}
			
			return(true);
		}

		return(false);
    }

    /**
     * Reads forward power, then reflected power only if the forward read succeeded. Both are
     * two-byte little-endian raw values passed through calcPower. SWR is (√F+√R)/(√F−√R); for
     * example F=100 and R=4 give 12/8 = 1.5. If R equals or exceeds F, including both 0, SWR stays
     * 1.
     */
    private void readPWR_SWR()
    {
    	int len;
    	char[] cPwr;
    	int iRawPw;
		double fPwr;
		double fRev;
		double fSWR;
		
		lock.lock();
		tunerIO.sendBytes(bytePOWER, bytePOWER.length);
		len = tunerIO.receivePacket();
		lock.unlock();

		if(len == 8){
			cPwr = tunerIO.getDataAsChar();
			iRawPw = (cPwr[0] & 0xff) + 256*(cPwr[1] & 0xff);
			fPwr = calcPower(iRawPw);
			panelPwrBar.setValue(fPwr);
			
			lock.lock();
			tunerIO.sendBytes(byteREFLECT, byteREFLECT.length);
			len = tunerIO.receivePacket();
			lock.unlock();

			if(len == 8){
				cPwr = tunerIO.getDataAsChar();
				iRawPw = (cPwr[0] & 0xff) + 256*(cPwr[1] & 0xff);
				fRev = calcPower(iRawPw);
				
				// SWR berechnen
				double fNum = Math.sqrt(fPwr) + Math.sqrt(fRev);
				double fDenom = Math.sqrt(fPwr) - Math.sqrt(fRev);
				fSWR = 1;
				if(fDenom > 0)
					fSWR = fNum/fDenom;
				panelSwrBar.setValue(fSWR);
				
				// merke letzten SWR-Wert
				if(fPwr > 5)
					fLastSWR = fSWR;
			}
		}
    }
    
    /**
     * Both values are two-byte little-endian. The raw window is divided by 5000 using integer
     * division and then used to divide the raw frequency, giving kHz. For example, window 10000
     * gives 2, and frequency 28400/2 = 14200, shown as "14.200 MHz". A window below 5000 shows "
     * 0.000 MHz". Only the last five digits survive the substring, with a point inserted after the
     * first two.
     */
    private void readQRG()
    {
    	int len;
		char[] cFreq;
		String strFreq;
		int iFreqVar;
		int iRawFreq;
		int iRawWindow;

		lock.lock();
		tunerIO.sendBytes(byteFREQ, byteFREQ.length);
		len = tunerIO.receivePacket();
		lock.unlock();
		
		if(len == 10){
			cFreq = tunerIO.getDataAsChar();
			iRawFreq = (cFreq[0] & 0xff) + 256*(cFreq[1] & 0xff); 
			iRawWindow = (cFreq[2] & 0xff) + 256*(cFreq[3] & 0xff);
			// The window value is scaled down by 5000 before it is used as the divisor. Below 5000
			// (no carrier) there is no frequency, and 0 is shown.
			iRawWindow = iRawWindow / 5000;
			iFreqVar = 0;
			if(iRawWindow > 0)
				iFreqVar = iRawFreq / iRawWindow;

			// display string
			strFreq = String.format(" %04d", iFreqVar);
			strFreq = strFreq.substring(strFreq.length()-5);
			strFreq = strFreq.substring(0, 2).concat(".").concat(strFreq.substring(2)).concat(" MHz");
			textPaneQRG.setText(strFreq);
			textPaneQRG.repaint();
		}
    }

    /**
     * Sends the diagnostic request under lock and reads the reply without using its contents.
     */
    private void readDiagData()
    {
		lock.lock();
		tunerIO.sendBytes(byteDIAG, byteDIAG.length);
		tunerIO.receivePacket();
		lock.unlock();
    }

    // Statemachine for TuneLed
    private void manageTuningState(){

    	// TUNING gestartet?
    	if(tuneState != TuneState.tuning && ((cStatus[0] & 0x40)!=0) && ((cStatus[2] & 0x80)!=0)){
    		// Tuning starts when bit 0x40 of status byte 0 and bit 0x80 of status byte 2 are both
    		// set. The tuning check keeps the blink icon from being reloaded on every poll during
    		// a tune.
    		changeLedState(LedState.blink);
    		fLastSWR = 0;
    		tuneState = TuneState.tuning;
    	}
    	
    	// TUNING beendet?
    	if(tuneState == TuneState.tuning && ((cStatus[0] & 0x40)==0 || (cStatus[2] & 0x80)==0)){
    		// Tuning ends when either bit clears. If fLastSWR is still below 1.0, no reading over
    		// 5 W arrived and the LED goes off. Below 1.6 gives green, for example 1.4, and
    		// anything higher gives red, for example 2.0.
    		if(fLastSWR < 1.0){
        		changeLedState(LedState.off);
    			tuneState = TuneState.tuned;
    		}
    		else if(fLastSWR < 1.6){
        		changeLedState(LedState.green);
    			tuneState = TuneState.tuned_ok;
    		}
    		else{
        		changeLedState(LedState.red);
    			tuneState = TuneState.tuned_nok;
    		}
    	}
    	
    }

	/**
	 * Launch the application.
	 */
	public static void main(final String[] args) {
		// Builds the window on the event dispatch thread. A first argument of -DeviceID, in any
		// letter case, turns on device-ID editing in the setup dialog.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					MainWindow window = new MainWindow();
					if(args.length >= 1){
						if(args[0].equalsIgnoreCase("-DeviceID"))
							window.setbModifyDeviceID(true);
					}
					
					window.frmMfjRemote.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public MainWindow() {
		// initialize must finish before the thread starts, because the first poll uses tunerIO,
		// panelDisplay and the bars. The thread is a daemon, so it does not keep the JVM alive
		// once the frame closes.
		initialize();
		
		// start updating thread
		updateThread.setDaemon(true);
		updateThread.start();
	}
	
	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		// Frame initialisieren ...
		iFifoCnt = 0;
		fLastSWR = 0;
		
		// Einstellungen auslesen
		readProperties();
		// A ComIO built without settings, so the first poll has an object to call isOpen and close
		// on. checkComOpen creates the configured link on that first poll.
		tunerIO = new ComIO();

		//Hauptwindow erzeugen
		frmMfjRemote = new JFrame();
		frmMfjRemote.setTitle("MFJ 998 remote");

		frmMfjRemote.setResizable(false);
		frmMfjRemote.setBounds(100, 100, 680, 270);
		frmMfjRemote.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Seven columns and six rows: the display and the two bars share rows 0 and 1, and the key
		// grid, frequency pane, LED and config button fill rows 2 to 4.
		gridBagLayout.columnWidths = new int[]{50, 50, 50, 50, 25, 60, 30};
		gridBagLayout.rowHeights = new int[]{35, 35, 20, 20, 20, 0};
		gridBagLayout.columnWeights = new double[]{1.0, 1.0, 1.0, 1.0, 1.0, 2.5, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{1.0, 1.0, 1.0, 0.5, 0.5, 0.5};
		
		frmMfjRemote.getContentPane().setLayout(gridBagLayout);
		
		//  make background of tooltip yellow (or from defaults)
		UIManager.put("ToolTip.background", Color.YELLOW);
        UIManager.put("ToolTip.font", new Font("Arial", Font.PLAIN, 16));
		
		// Display Panel (links oben)
		panelDisplay = new LCD_Panel();
		panelDisplay.setText(" MFJ-998 Remote *** offline  ***".toCharArray());
		FlowLayout flowLayout = (FlowLayout) panelDisplay.getLayout();
		flowLayout.setHgap(0);
		GridBagConstraints gbc_panelDisplay = new GridBagConstraints();
		gbc_panelDisplay.gridheight = 2;
		gbc_panelDisplay.gridwidth = 4;
		gbc_panelDisplay.insets = new Insets(0, 0, 5, 5);
		gbc_panelDisplay.fill = GridBagConstraints.VERTICAL;
		gbc_panelDisplay.gridx = 0;
		gbc_panelDisplay.gridy = 0;
		frmMfjRemote.getContentPane().add(panelDisplay, gbc_panelDisplay);

		// LED-Bar (fuer Pwr-Anzeige)
		panelPwrBar = new LedBarArray("Power:","W",0.0,100.0);
		GridBagConstraints gbc_panelPwrBar = new GridBagConstraints();
		gbc_panelPwrBar.gridheight = 1;
		gbc_panelPwrBar.gridwidth = 3;
		gbc_panelPwrBar.insets = new Insets(0, 0, 5, 0);
		gbc_panelPwrBar.fill = GridBagConstraints.VERTICAL;
		gbc_panelPwrBar.gridx = 4;
		gbc_panelPwrBar.gridy = 0;
		frmMfjRemote.getContentPane().add(panelPwrBar, gbc_panelPwrBar);
		panelPwrBar.setThreshold(1250.0);
		panelPwrBar.setbDynamic();
		
		// LED-Bar (fuer SWR-Anzeige)
		panelSwrBar = new LedBarArray(" SWR: ","",1.0,3.0);
		GridBagConstraints gbc_panelSwrBar = new GridBagConstraints();
		gbc_panelSwrBar.gridheight = 1;
		gbc_panelSwrBar.gridwidth = 3;
		gbc_panelSwrBar.insets = new Insets(0, 0, 5, 0);
		gbc_panelSwrBar.fill = GridBagConstraints.VERTICAL;
		gbc_panelSwrBar.gridx = 4;
		gbc_panelSwrBar.gridy = 1;
		frmMfjRemote.getContentPane().add(panelSwrBar, gbc_panelSwrBar);
		panelSwrBar.setThreshold(1.8);
		
		// button antenna
		JButton btnANT = new JButton("ANT");
		btnANT.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sendMessage(byteANT);
			}
		});
		GridBagConstraints gbc_btnANT = new GridBagConstraints();
		gbc_btnANT.insets = new Insets(0, 10, 5, 10);
		gbc_btnANT.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnANT.gridx = 0;
		gbc_btnANT.gridy = 2;
		frmMfjRemote.getContentPane().add(btnANT, gbc_btnANT);
		
		// button L-up
		JButton btnL_UP = new JButton(" L-UP ");
		btnL_UP.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sendMessage(byteL_UP);
			}
		});
		GridBagConstraints gbc_btnL_UP = new GridBagConstraints();
		gbc_btnL_UP.insets = new Insets(0, 10, 5, 10);
		gbc_btnL_UP.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnL_UP.gridx = 1;
		gbc_btnL_UP.gridy = 2;
		frmMfjRemote.getContentPane().add(btnL_UP, gbc_btnL_UP);
		
		// button C-up
		JButton btnC_UP = new JButton(" C-UP ");
		btnC_UP.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sendMessage(byteC_UP);
			}
		});
		GridBagConstraints gbc_btnC_UP = new GridBagConstraints();
		gbc_btnC_UP.insets = new Insets(0, 10, 5, 10);
		gbc_btnC_UP.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnC_UP.gridx = 2;
		gbc_btnC_UP.gridy = 2;
		frmMfjRemote.getContentPane().add(btnC_UP, gbc_btnC_UP);
		
		// button tune
		JButton btnTune = new JButton("TUNE");
		btnTune.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sendMessage(byteTUNE);
			}
		});
		GridBagConstraints gbc_btnTune = new GridBagConstraints();
		gbc_btnTune.insets = new Insets(0, 10, 5, 10);
		gbc_btnTune.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnTune.gridx = 3;
		gbc_btnTune.gridy = 2;
		frmMfjRemote.getContentPane().add(btnTune, gbc_btnTune);
		
		// button Bank
		JButton btnBank = new JButton("BANK");
		btnBank.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sendMessage(byteBANK);
			}
		});
		GridBagConstraints gbc_btnBank = new GridBagConstraints();
		gbc_btnBank.insets = new Insets(0, 10, 5, 10);
		gbc_btnBank.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnBank.gridx = 0;
		gbc_btnBank.gridy = 3;
		frmMfjRemote.getContentPane().add(btnBank, gbc_btnBank);
		
		// button L-down
		JButton btnL_DN = new JButton(" L-DN ");
		btnL_DN.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sendMessage(byteL_DN);
			}
		});
		GridBagConstraints gbc_btnL_DN = new GridBagConstraints();
		gbc_btnL_DN.insets = new Insets(0, 10, 5, 10);
		gbc_btnL_DN.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnL_DN.gridx = 1;
		gbc_btnL_DN.gridy = 3;
		frmMfjRemote.getContentPane().add(btnL_DN, gbc_btnL_DN);
		
		// button C-down
		JButton btnC_DN = new JButton(" C-DN ");
		btnC_DN.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sendMessage(byteC_DN);
			}
		});
		GridBagConstraints gbc_btnC_DN = new GridBagConstraints();
		gbc_btnC_DN.insets = new Insets(0, 10, 5, 10);
		gbc_btnC_DN.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnC_DN.gridx = 2;
		gbc_btnC_DN.gridy = 3;
		frmMfjRemote.getContentPane().add(btnC_DN, gbc_btnC_DN);
		
		// button Bypass
		JButton btnBypass = new JButton("BYPASS");
		btnBypass.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sendMessage(byteBYPASS);
			}
		});
		GridBagConstraints gbc_btnBypass = new GridBagConstraints();
		gbc_btnBypass.insets = new Insets(0, 10, 5, 10);
		gbc_btnBypass.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnBypass.gridx = 3;
		gbc_btnBypass.gridy = 3;
		frmMfjRemote.getContentPane().add(btnBypass, gbc_btnBypass);
		
		// button Mode
		JButton btnMode = new JButton("MODE");
		btnMode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sendMessage(byteMODE);
			}
		});
		GridBagConstraints gbc_btnMode = new GridBagConstraints();
		gbc_btnMode.anchor = GridBagConstraints.SOUTH;
		gbc_btnMode.insets = new Insets(0, 10, 5, 10);
		gbc_btnMode.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnMode.gridx = 0;
		gbc_btnMode.gridy = 4;
		frmMfjRemote.getContentPane().add(btnMode, gbc_btnMode);
		
		// button Setup
		JButton btnSetup = new JButton("SETUP");
		btnSetup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sendMessage(byteSETUP);
			}
		});
		GridBagConstraints gbc_btnSetup = new GridBagConstraints();
		gbc_btnSetup.anchor = GridBagConstraints.SOUTH;
		gbc_btnSetup.insets = new Insets(0, 10, 5, 10);
		gbc_btnSetup.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnSetup.gridx = 1;
		gbc_btnSetup.gridy = 4;
		frmMfjRemote.getContentPane().add(btnSetup, gbc_btnSetup);
		
		// button C 
		JButton btnC_LR = new JButton("\u21D0 C \u21D2");
		btnC_LR.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sendMessage(byteC_LR);
			}
		});
		GridBagConstraints gbc_btnC_LR = new GridBagConstraints();
		gbc_btnC_LR.anchor = GridBagConstraints.SOUTH;
		gbc_btnC_LR.insets = new Insets(0, 10, 5, 10);
		gbc_btnC_LR.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnC_LR.gridx = 2;
		gbc_btnC_LR.gridy = 4;
		frmMfjRemote.getContentPane().add(btnC_LR, gbc_btnC_LR);
		
		// button Auto
		JButton btnAUTO = new JButton("AUTO");
		btnAUTO.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sendMessage(byteAUTO);
			}
		});
		GridBagConstraints gbc_btnAUTO = new GridBagConstraints();
		gbc_btnAUTO.anchor = GridBagConstraints.SOUTH;
		gbc_btnAUTO.insets = new Insets(0, 10, 5, 10);
		gbc_btnAUTO.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnAUTO.gridx = 3;
		gbc_btnAUTO.gridy = 4;
		frmMfjRemote.getContentPane().add(btnAUTO, gbc_btnAUTO);
		
		// QRG anzeige
		JLabel lblNewLabel = new JLabel("QRG:");
		lblNewLabel.setForeground(Color.BLACK);
		lblNewLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.insets = new Insets(0, 15, 5, 5);
		gbc_lblNewLabel.fill = GridBagConstraints.EAST;
		gbc_lblNewLabel.gridx = 4;
		gbc_lblNewLabel.gridy = 2;
		frmMfjRemote.getContentPane().add(lblNewLabel, gbc_lblNewLabel);
		
		textPaneQRG = new JTextPane();
		textPaneQRG.setEditable(false);
		textPaneQRG.setFont(new Font("Bahnschrift", Font.BOLD, 20));
		textPaneQRG.setBackground(Color.BLACK);
		textPaneQRG.setForeground(Color.GREEN);
		textPaneQRG.setText(" 0.000 MHz");
		
		//  lines to justify text right
		StyledDocument doc = textPaneQRG.getStyledDocument();
		SimpleAttributeSet right = new SimpleAttributeSet();
		StyleConstants.setAlignment(right, StyleConstants.ALIGN_RIGHT);
		// Right-aligns the paragraph attributes over the document's current length.
		doc.setParagraphAttributes(0, doc.getLength(), right, false);
		
		GridBagConstraints gbc_textPaneQRG = new GridBagConstraints();
		gbc_textPaneQRG.insets = new Insets(0, 12, 5, 5);
		gbc_textPaneQRG.fill = GridBagConstraints.HORIZONTAL;
		gbc_textPaneQRG.gridx = 5;
		gbc_textPaneQRG.gridy = 2;
		frmMfjRemote.getContentPane().add(textPaneQRG, gbc_textPaneQRG);
		
		// tune-LED
		lblTuneLED = new JLabel("");
        // lblTuneLED has to exist first, because changeLedState sets its icon.
        changeLedState(LedState.off);
		GridBagConstraints gbc_lblTuneLED = new GridBagConstraints();
		gbc_lblTuneLED.insets = new Insets(0, 0, 5, 0);
		gbc_lblTuneLED.gridx = 6;
		gbc_lblTuneLED.gridy = 2;
		frmMfjRemote.getContentPane().add(lblTuneLED, gbc_lblTuneLED);

		// Version-Nr. (unten)
		JLabel lblNewLabel_1 = new JLabel(strVers);
		lblNewLabel_1.setHorizontalAlignment(SwingConstants.LEFT);
		lblNewLabel_1.setFont(new Font("Tahoma", Font.BOLD, 12));
		GridBagConstraints gbc_lblNewLabel_1 = new GridBagConstraints();
		gbc_lblNewLabel_1.insets = new Insets(0, 0, 5, 5);
		gbc_lblNewLabel_1.gridx = 5;
		gbc_lblNewLabel_1.gridy = 4;
		frmMfjRemote.getContentPane().add(lblNewLabel_1, gbc_lblNewLabel_1);
		

		// config-button
		JButton btnConfig = new JButton("");
		btnConfig.setIcon(new ImageIcon(MainWindow.class.getResource("/com/mivera/tnr_remote/mainWindow/SetupIcon.png")));
		btnConfig.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// bRunning is cleared and the link closed under the lock, so the poller cannot be
				// in the middle of a request and cannot install a new link while the dialog is
				// open. The settings change only on OK. Either way the version is cleared and
				// polling resumes, and the next cycle finds the link closed and reopens it with
				// the current settings.
				lock.lock();
				bRunning = false;				// stop updating thread
				tunerIO.close();
				lock.unlock();
				Setup_Comms commsDialog = new Setup_Comms(bHasEthernet, bModifyDeviceID);
				commsDialog.setLocationRelativeTo(frmMfjRemote);
				commsDialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
				commsDialog.setCom(comPort);
				commsDialog.setSpeed(comSpeed);
				commsDialog.setIpAddr(ipAddr);
				commsDialog.setFileName(fileName);
				commsDialog.setCommsPath(commsPath);
				
				if(!strVersion.isEmpty())
					commsDialog.setVersion(strVersion);
				commsDialog.setVisible(true);	// modal: blocks until the dialog is closed
				if(commsDialog.closedWithOK()){
					comPort = commsDialog.getCom();
					comSpeed = commsDialog.getSpeed();
					ipAddr = commsDialog.getIpAddr();
					fileName = commsDialog.getFileName();
					commsPath = commsDialog.getCommsPath();
					storeProperties();
				}
				strVersion = "";			// clears a potential version info
				bRunning = true;			// restart updating thread
			}
		});

		GridBagConstraints gbc_btnConfig = new GridBagConstraints();
		gbc_btnConfig.insets = new Insets(0, 0, 5, 0);
		gbc_btnConfig.anchor = GridBagConstraints.EAST;
		gbc_btnConfig.gridx = 6;
		gbc_btnConfig.gridy = 4;
		frmMfjRemote.getContentPane().add(btnConfig, gbc_btnConfig);
	}

	// button-send/receive
	private int sendMessage(byte[] byteMessage)
	{			
		// Sends one command and waits for one reply under the lock. Returns the reply length from
		// receivePacket, which the button handlers do not use.
		lock.lock();
		tunerIO.sendBytes(byteMessage, byteMessage.length);
		int len = tunerIO.receivePacket();
		lock.unlock();
		
		return(len);
	}
	
	// given COM params to store
	private void storeProperties(){
		// Writes all five settings. Any commsPath other than SERIAL is stored as NETWORK.
		Properties prop = new Properties();

		// set the properties value
		prop.setProperty("ComPort", comPort);
		prop.setProperty("ComSpeed", comSpeed);
		prop.setProperty("IP_Address", ipAddr);
		prop.setProperty("HexFileName", fileName);
		
		if(commsPath == CommsType.SERIAL)
			prop.setProperty("CommsPath", "SERIAL");
		else
			prop.setProperty("CommsPath", "NETWORK");
		
		// save properties to the working directory
		try (FileWriter writer = new FileWriter("TNR_Remote.properties")) {
			prop.store(writer,"Properties for Communication with MFJ998 Remote Interface");
		} catch(IOException ioException) {ioException.printStackTrace();}
	}

	// read existing properties for COM to display
	private void readProperties(){
		// If the file is missing or unreadable, the stack trace is printed and the defaults apply:
		// COM1, 9600, empty IP and file name, and serial. Any CommsPath value other than NETWORK
		// selects serial.
		Properties prop = new Properties();

		// load a properties file
		try (FileReader reader = new FileReader("TNR_Remote.properties")) {
			prop.load(reader);
		} catch(IOException ioException) {ioException.printStackTrace();}

		// get the properties value
		comPort = prop.getProperty("ComPort", "COM1");
		comSpeed = prop.getProperty("ComSpeed", "9600");
		ipAddr = prop.getProperty("IP_Address", "");
		fileName = prop.getProperty("HexFileName","");
		String strCommsType = prop.getProperty("CommsPath", "");
		if(strCommsType.equals("NETWORK"))
			commsPath = CommsType.NETWORK;
		else
			commsPath = CommsType.SERIAL;
	}

	// approximation of power from raw AD value
	private double calcPower(int iRawPower){
		// Quadratic fit y = 0.00143x² + 0.047x − 0.1, clamped at 0. For example, raw 100 gives
		// 14.3 + 4.7 − 0.1 = 18.9, and raw 0 gives −0.1, which is clamped to 0.
		double dX = iRawPower;
		double dY = 0.00143*dX*dX + 0.047*dX - 0.1; 
		
		if(dY < 0.0)dY = 0.0;
		
		return(dY);
	}
	
	// set image-ressource depending on wanted state
	private void changeLedState(LedState ledState){
		// Each call loads a new ImageIcon from the classpath for the requested state and then
		// repaints the label.
		switch(ledState){
		case blink:
	        lblTuneLED.setIcon(new ImageIcon(MainWindow.class.getResource("/com/mivera/tnr_remote/mainWindow/led_blink.gif")));
			break;
		case off:
	        lblTuneLED.setIcon(new ImageIcon(MainWindow.class.getResource("/com/mivera/tnr_remote/mainWindow/led_off.gif")));
			break;
		case red:
	        lblTuneLED.setIcon(new ImageIcon(MainWindow.class.getResource("/com/mivera/tnr_remote/mainWindow/led_red.gif")));
			break;
		case green:
	        lblTuneLED.setIcon(new ImageIcon(MainWindow.class.getResource("/com/mivera/tnr_remote/mainWindow/led_green.gif")));
			break;
		}

		// repaint the LED label
		lblTuneLED.repaint();
	}
	
	// ModifyID function
	public void setbModifyDeviceID(boolean bModifyDeviceID) {
		this.bModifyDeviceID = bModifyDeviceID;
	}
}
