/*
 * Programs a device through a serial bootloader from an Intel HEX file, and reads or writes an
 * 8-byte ID, reporting to optional Swing widgets. run is a thread body: it opens a ComIO, checks
 * the bootloader version, then erases, writes and verifies in that order. Each pass re-reads the
 * file through IntHexLine and exchanges framed commands, and a failure closes the port, sets the
 * status text and re-enables the button. eraseFlash counts flash data records into iNumHexLines,
 * which writeFlash and verifyFlash divide by for progress, so erase must run first. Progress runs
 * 0 to 20 for erase, 20 to 60 for write and 60 to 100 for verify.
 */
package com.mivera.tnr_remote.mainWindow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class DownloadHandler implements Runnable {
	private File hexFile = null;
	private BufferedReader hexReader;
    private JProgressBar progressBar;
    private JLabel statusLabel;
    private JLabel versionLabel;
    private JButton downloadButton;
    private ComIO comIO;
    private String strFileName,comPort,comSpeed;
    /**
     * Used only by checkFile: the first line must equal this exactly, and the second must start
     * with strLine2.
     */
    private String strLine1 = ":020000040000FA";
    private String strLine2 = ":02080000";
    /**
     * Count of flash data records from the last eraseFlash; writeFlash and verifyFlash use it as
     * the denominator of their progress steps.
     */
    private int iNumHexLines;
    
    /**
     * Each command starts with a command byte; in the 5-byte ones byte 1 is a count and bytes 2 to
     * 4 an address, low byte first, which callers fill in on a clone so these shared arrays keep
     * their values.
     */
    private static final byte[] byteVERSION = {0,2};
    private static final byte[] byteSW_VER = {-128,2};
    private static final byte[] byteREAD = {1,0,0,0,0}; 
    private static final byte[] byteERASE = {3,1,0,0,0};
    private static final byte[] byteEE_READ = {4,1,0,0,0};

    /**
     * Only stores settings; the port is opened per operation by run, write_ID or read_ID, and the
     * widgets must be attached through the setters before run starts.
     */
    public DownloadHandler(String strFileName,String comPort,String comSpeed)
    {
    	this.strFileName=strFileName;
    	this.comPort=comPort;
    	this.comSpeed=comSpeed;
    }
    
    public void setProgressBar(JProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setStatusLabel(JLabel statusLabel) {
        this.statusLabel = statusLabel;
    }
    
    public void setVersionLabel(JLabel versionLabel) {
        this.versionLabel = versionLabel;
    }

    public void setDownloadButton(JButton downloadButton) {
        this.downloadButton = downloadButton;
    }
    
    @Override
    public void run() 
    {
    	// Disabling the button first keeps a second download from starting while this one owns the
    	// port.
    	disableDownloadButton();
    	comIO = new ComIO(comPort,comSpeed);
  
    	if(comIO.isOpen()==false)
    	{
        	setStatusText("Device not responding");
        	enableDownloadButton();
        	return;   		
    	}
    	
    	// Check Version
    	if(checkVersion() == false)
    	{
        	setStatusText("Bootloader Error");
        	comIO.close();
        	enableDownloadButton();
        	return;    		
    	}
    	
    	// Do Download
    	if(hexFile == null) hexFile = new File(strFileName); 
    	setStatusText("erasing Flash...");
    	if(eraseFlash() == false)
    	{
        	setStatusText("Error while erasing Flash");
        	comIO.close();
        	enableDownloadButton();
        	return; 
    	}    	
    	setStatusText("writing Flash...");
    	if(writeFlash() == false)
    	{
        	setStatusText("Error while writing Flash");
        	comIO.close();
        	enableDownloadButton();
        	return; 
    	}
    	setStatusText("verifying Flash...");
    	if(verifyFlash() == false)
    	{
        	setStatusText("Error during verify");
        	comIO.close();
        	enableDownloadButton();
        	return; 
    	}
        setStatusText("Done...");
        
        // The version query reuses the open port, so it has to come before close.
        versionLabel.setText(retrieveVersion());

        comIO.close();
        enableDownloadButton();	
    }
    
    /**
     * Erases, writes one 8-byte block, then reads it back, all at an address with top byte 32 and
     * lower bytes 0; true only if every byte read back matches. A 5-byte reply is the plain
     * acknowledgement: two STX, one payload byte, checksum, ETX.
     */
    public boolean write_ID(byte abID[])
    {
        byte abErase[] = byteERASE.clone();
        byte abWrite[] = new byte[13];
        byte abRead[] = byteREAD.clone();

    	// The length is checked before any port is opened, so a wrong ID touches nothing.
    	if(abID.length != 8) return false;
    	
    	comIO = new ComIO(comPort,comSpeed);
    	if(comIO.isOpen()==false)
    	{
        	return false;   		
    	}
    	
    	// Check Version
    	if(checkVersion() == false)
    	{
        	comIO.close();
        	return false;    		
    	}
    
    	abErase[4] = 32;
    	comIO.sendBytes(abErase,abErase.length);
    	int len = comIO.receivePacket();
    	if(len != 5)
    	{
    		comIO.close();
    		return false;
    	}
    	
    	abWrite[0] = 2;
    	// Byte 1 counts 8-byte blocks, so one block carries exactly the 8 ID bytes from offset 5.
    	abWrite[1] = 1;
    	abWrite[2] = 0;
    	abWrite[3] = 0;
    	abWrite[4] = 32;
    	for(int i=0;i<8;i++)abWrite[i+5] = abID[i];
    	
    	comIO.sendBytes(abWrite,abWrite.length);
    	len = comIO.receivePacket();
    	if(len != 5)
    	{
    		comIO.close();
    		return false;
    	}
    	
    	// A read reply for n bytes is n+9 long with data starting at index 7, so 8 bytes give 17
    	// and the ID sits at indices 7 to 14.
    	abRead[1] = 8;
    	abRead[4] = 32;
    	comIO.sendBytes(abRead,abRead.length);
    	len = comIO.receivePacket();
    	if(len != 17)
    	{
    		comIO.close();
    		return false;    		
    	}
    	
    	byte bBuffer[] = comIO.getBufferData();
    	for(int i=0;i<8;i++)
    	{
    		if(bBuffer[i+7] != abID[i])
    		{
    			comIO.close();
        		return false;
    		}
    	}
    	
        comIO.close();
        return true;	
    }
    
    /**
     * Reads the location written by write_ID; any failure returns a 1-byte array, so only a result
     * of length 8 holds an ID.
     */
    public byte[] read_ID()
    {
        byte abRead[] = byteREAD.clone();
        byte empty[] = new byte[1];
        byte abID[] = new byte[8];

    	
    	comIO = new ComIO(comPort,comSpeed);
    	if(comIO.isOpen()==false)
    	{
        	return empty;   		
    	}
    	
    	// Check Version
    	if(checkVersion() == false)
    	{
    		System.out.printf("Bootloader Version wrong\n");
        	comIO.close();
        	return empty;    		
    	}
       	
    	abRead[1] = 8;
    	abRead[4] = 32;
    	comIO.sendBytes(abRead,abRead.length);
    	int len = comIO.receivePacket();
    	if(len != 17)
    	{
    		System.out.printf("Read: Failed\n");
    		comIO.close();
    		return empty;    		
    	}
    	
    	byte bBuffer[] = comIO.getBufferData();
    	for(int i=0;i<8;i++)
    	{
    		abID[i] = bBuffer[i+7];
    	}
    	
        comIO.close();
        return abID;	
    }

    /**
     * These helpers do nothing when no widget was attached, so the handler works without a GUI.
     */
    private void enableDownloadButton() {
        if (downloadButton != null) {
            downloadButton.setEnabled(true);
        }
    }
    
    private void disableDownloadButton() {
        if (downloadButton != null) {
            downloadButton.setEnabled(false);
        }
    }

    private void setStatusText(String sText) {
        if (statusLabel != null) {
        	statusLabel.setText(sText);
        }
    }

    private void setProgressValue(int value) 
    {
        if (progressBar != null) 
        {
            progressBar.setValue(value);
        }
    }

    /*
     * In this method we check bootloader Version
     */
    private boolean checkVersion() 
    {
        comIO.sendBytes(byteVERSION,byteVERSION.length);
        int len = comIO.receivePacket();   

        // Eight bytes means four payload bytes: command, data count and two data bytes, which
        // getDataAsChar then returns.
        if(len != 8)
        {
        	return false;
        }
        char[] cVersion = comIO.getDataAsChar();

        if(cVersion[1] != 0)
        {
        	return false; 
        }    
        // The version passes only when data byte 0 is 0x0A and byte 1 is 0.
        if(cVersion[0] != 0x0A)
        {
        	return false; 
        }
        
        return true;
    }
    
    /*
     * Check SW version
     */
    private String retrieveVersion()
    {
        comIO.sendBytes(byteSW_VER,byteSW_VER.length);
        int len = comIO.receivePacket();   
        
        if(len != 8)
        {
        	return "unknown";
        } 

        char[] cVersion = comIO.getDataAsChar();
        // Byte 1 is printed first and byte 0 second, so data {3,1} reads "Version: 1.3".
        String strVersion = String.format("Version: %d.%d",(int)cVersion[1],(int)cVersion[0]);
        return strVersion;	
    }
    
    /*
     * This checks the given file --> the start lines have to match to see if it is a bootloader file
     */
    public boolean checkFile()
    {
    	boolean bFileOK = true; 
    	hexFile = new File(strFileName);
    	// A missing file gives false without reading, and any IOException also gives false.
    	if(hexFile.exists() == false) return false;
    	
    	try
    	{
        	hexReader = new BufferedReader(new FileReader(hexFile));

    		String strLine;
        	if((strLine = hexReader.readLine()) == null ) bFileOK = false;
        	else
        	{
        		// The first line is an Intel HEX type 04 record selecting upper address 0;
        		// ":02080000" starts a two-byte data record at address 0x0800.
        		if(strLine.equals(strLine1) == false) bFileOK = false;
        		else
        		{
        			if((strLine = hexReader.readLine()) == null)bFileOK = false;
        			else
        			{
        				bFileOK = strLine.startsWith(strLine2);
        			}
        		}
        	}
        	hexReader.close();
        	return bFileOK;
    	}
		catch (IOException e) 
		{
			return false;
        } 
    }
    
    /*
     * erases all sectors that are used inside the hex file
     */
    public boolean eraseFlash()
    {
        boolean bInFlash = false;
        boolean bSuccess = true;
    	// Bitmap of 512 bits, one per 64-byte block over addresses 0 to 0x7FFF: block n is bit n&7
    	// of byte n>>3.
    	byte bArray[] = new byte[64];
    	for(int i=0;i<64;i++)bArray[i] = 0;
      	int iTotal,iProgress; 	
    	try
    	{
    		iNumHexLines=0;
        	hexReader = new BufferedReader(new FileReader(hexFile));
    		String strLine;
        	while((strLine = hexReader.readLine()) != null )
        	{
        		IntHexLine hexRecord = new IntHexLine(strLine);
        		if(hexRecord.isValid() == true)
        		{
	        		switch(hexRecord.getRecType())
	        		{
	        			// Marks the blocks of a record's first and last byte: address 0x1234 is
	        			// block 72, byte 9 bit 0; with 16 bytes the last address 0x1243 is block
	        			// 73, byte 9 bit 1.
	        			case 0: if(bInFlash == true)
	        					{
	        						iNumHexLines++;
	        						int iAddr = hexRecord.getAddress();
	        						int iByte = iAddr >> 9;
	        						int iBit = (iAddr >> 6)&0x7;
	        						bArray[iByte] |= (1 << iBit);
	        						iAddr += (hexRecord.getLength()-1);
	        						iByte = iAddr >> 9;
	        						iBit = (iAddr >> 6)&0x7;
	        						bArray[iByte] |= (1 << iBit);
	        					}
	        					break;
	        			case 1: break;
	        			// A type 04 record with upper address 0 opens the flash region and any
	        			// other closes it, so data outside it is neither counted nor erased.
	        			case 4: if( (hexRecord.getAiData()[0] == 0)&&
	        					 	(hexRecord.getAiData()[1] == 0))bInFlash = true;
	        					else bInFlash = false;
	        					break;
	        			case 5: break;
	        		}
        		}
        	}
        	
        	int iProgress2 = 0;
        	iTotal =0;
        	iProgress=0;
        	int iPercent = 20;
        	
        	// Because not all Hexrecords are used we count remaining
        	for(int iAddr = 0;iAddr < 0x08000;iAddr+= 64)
        	{
        		int iByte = iAddr >> 9;
				int iBit = (iAddr >> 6)&0x7;
				int iTest = (bArray[iByte] >> iBit)&1;
				if(iTest == 1) iTotal++;
        	}
        	for(int iAddr = 0;iAddr < 0x08000;iAddr+= 64)
        	{
        		int iByte = iAddr >> 9;
				int iBit = (iAddr >> 6)&0x7;
				int iTest = (bArray[iByte] >> iBit)&1;
				if(iTest == 1)
				{
					// Erase sector with given specific Address
					byte byteEraseX[] = byteERASE.clone();
					// The block address goes low byte first into bytes 2 to 4.
					byteEraseX[2] = (byte)(iAddr & 0xFF);
					byteEraseX[3] = (byte)((iAddr >> 8) & 0xFF);
					byteEraseX[4] = (byte)((iAddr >> 16) & 0xFF);
					comIO.sendBytes(byteEraseX,byteEraseX.length);
			        int len = comIO.receivePacket();   
			        if(len != 5) 
			        {
			        	iAddr = 0x8000; // jump out here -
			        	bSuccess = false;
			        }  
					
					iProgress++;
					// iTotal is at least 1 here, since this block was counted in the first pass; 3
					// of 12 blocks gives 3*20/12 = 5.
					iProgress2 = iProgress*iPercent/iTotal;
					setProgressValue(iProgress2);
				}
        	}
            hexReader.close();
            
            return bSuccess;
    	}
		catch (IOException e) 
		{
			return false;
        }
    }
    
    public boolean writeFlash()
    {
        boolean bInFlash = false;
        boolean bInEEPROM = false;
        boolean bSuccess = true;

    	try
    	{
         	int iProgress2,iProgress = 0;
         	// Step k of N flash records shows k*40/N + 20, so this pass spans 20 to 60.
         	int iPercent = 40;
         	int iOffset = 20;
         	hexReader = new BufferedReader(new FileReader(hexFile));
    		String strLine;
        	// The loop ends at the first failed reply as well as at end of file; types 1 and 5 are
        	// skipped and reading goes on past them.
        	while((bSuccess == true)&&((strLine = hexReader.readLine()) != null ))
        	{
        		IntHexLine hexRecord = new IntHexLine(strLine);
        		if(hexRecord.isValid() == true)
        		{
	        		switch(hexRecord.getRecType())
	        		{
	        			// Flash records go out as whole 8-byte blocks aligned down to a multiple
	        			// of 8, with bytes outside the record filled with 0xFF.
	        			case 0: if(bInFlash == true)
	        					{
	        						int iAddr = hexRecord.getAddress();
	        						// Address 0x0104 with length 4 gives iAddr8 0x0100, iAddrD 4
	        						// and iLen8 1, so bytes 0 to 3 are 0xFF padding and bytes 4 to
	        						// 7 are data. The blocks count from iAddr8, so 16 bytes at
	        						// 0x0802 take (2+16+7)/8 = 3 blocks.
	        						int iAddr8 = iAddr&0xFFF8;
	        						int iAddrD = iAddr - iAddr8;
	        						int iLen = hexRecord.getLength();
	        						int iLen8 = (iAddrD+iLen+7)/8;
	        						int[] aiData = hexRecord.getAiData();
	        						byte[] byteWrite = new byte[8*iLen8+5];
	        						
	        						byteWrite[0] = 2;
	        						byteWrite[1] = (byte)iLen8;
	        						byteWrite[2] = (byte)(iAddr8&0xFF);
	        						byteWrite[3] = (byte)((iAddr8>>8)&0xFF);
	        						// The top address byte is 0 and iAddr8 is masked to 16 bits,
	        						// so flash writes reach only the record's 16-bit address.
	        						byteWrite[4] = 0;
	        						for(int i=0;i<iLen8*8;i++)
	        						{
	        							if( (iAddr8+i >= iAddr)&&(iAddr8+i < iAddr+iLen))
	        							{
	        								byteWrite[i+5] = (byte)aiData[i-iAddrD];
	        							}
	        							else byteWrite[i+5] = (byte)0xFF;
	        						}
	        						comIO.sendBytes(byteWrite,byteWrite.length);
	        						int len = comIO.receivePacket();   
	        				        if(len != 5)
	        				        {
	        				        	bSuccess = false;
	        				        }
	        				        else
	        				        {
	        				        	iProgress++;
	        				        	iProgress2 = iProgress*iPercent/iNumHexLines + iOffset;
	        				        	setProgressValue(iProgress2);
	        				        }
	        					}
	        					// EEPROM records go unaligned, with command 5 and their exact byte
	        					// count, and do not advance progress.
	        					if(bInEEPROM == true)
	        					{
	        						int iAddr = hexRecord.getAddress();
	        						int iLen = hexRecord.getLength();
	        						int[] aiData = hexRecord.getAiData();
	        						byte[] byteWrite = new byte[iLen+5];
	        						
	        						byteWrite[0] = 5;
	        						byteWrite[1] = (byte)iLen;
	        						byteWrite[2] = (byte)(iAddr&0xFF);
	        						byteWrite[3] = (byte)((iAddr>>8)&0xFF);
	        						byteWrite[4] = 0;
	        						for(int i=0;i<iLen;i++)byteWrite[i+5] = (byte)aiData[i];
	        						comIO.sendBytes(byteWrite,byteWrite.length);
	        						int len = comIO.receivePacket();   
	        				        if(len != 5)
	        				        {
	        				        	bSuccess = false;
	        				        }
	        					}
	        					break;
	        			case 1: break;
	        			// Type 04 picks the region: upper bytes 0,0 set bInFlash, 0,0xF0 set
	        			// bInEEPROM, and any other value clears both so the data records after it
	        			// are skipped.
	        			case 4: if( (hexRecord.getAiData()[0] == 0)&&
	        					 	(hexRecord.getAiData()[1] == 0))bInFlash = true;
        					 	else bInFlash = false;
	        					if( (hexRecord.getAiData()[0] == 0)&&
	        					 	(hexRecord.getAiData()[1] == 0xF0)) bInEEPROM = true;
       							else bInEEPROM = false;
	        					break;
	        			case 5: break;
	        		}
        		}
        	}
            hexReader.close();
            return bSuccess;
    	}
		catch (IOException e) 
		{
			return false;
        }
    }
    
 
    
    public boolean verifyFlash()
    {
        boolean bInFlash = false;
        boolean bInEEPROM = false;
        boolean bSuccess = true;

    	try
    	{
         	int iProgress2,iProgress = 0;
         	// This pass spans 60 to 100 with the same k*40/N scaling as writeFlash.
         	int iPercent = 40;
         	int iOffset = 60;
         	hexReader = new BufferedReader(new FileReader(hexFile));
    		String strLine;
        	while((bSuccess == true)&&((strLine = hexReader.readLine()) != null ))
        	{
        		IntHexLine hexRecord = new IntHexLine(strLine);
        		if(hexRecord.isValid() == true)
        		{
	        		switch(hexRecord.getRecType())
	        		{
	        			// Each flash or EEPROM data record is read back with command 1 or 4; a
	        			// reply not iLen+9 long (25 for 16 bytes) or any differing byte ends the
	        			// pass with false.
	        			case 0: if((bInFlash == true)||(bInEEPROM == true))
        						{
	        						int iAddr = hexRecord.getAddress();
	        						int iLen = hexRecord.getLength();
	        						int[] aiData = hexRecord.getAiData();
	        						byte[] byteRead;
	        						if(bInFlash == true)byteRead = byteREAD.clone();
	        						else byteRead = byteEE_READ.clone();
	        						byteRead[1] = (byte)iLen;
	        						byteRead[2] = (byte)(iAddr&0xFF);
	        						byteRead[3] = (byte)((iAddr>>8)&0xFF);
	        						byteRead[4] = 0;
	        						comIO.sendBytes(byteRead,byteRead.length);
	        						int len = comIO.receivePacket();   
	        				        if(len != iLen+9)
	        				        {
	        				        	bSuccess = false;
	        				        }
	        				        else
	        				        {
	        				        	byte bBuffer[] = comIO.getBufferData();
	        				        	for(int i=0;i<iLen;i++)
	        				        	{
	        				        		if(bBuffer[i+7] != (byte)aiData[i])
	        				        		{
	        				        			// 256 exceeds any record length, at most 255, so the
	        				        			// comparison stops at the first mismatch.
	        				        			i = 256;
	           				        			bSuccess = false;
	           				        		}
	        				        	}
	        				        	iProgress++;
	        				        	iProgress2 = iProgress*iPercent/iNumHexLines + iOffset;
	        				        	setProgressValue(iProgress2);
	        				        }
        						}
	        					break;
	        			case 1: break;
	        			case 4: if( (hexRecord.getAiData()[0] == 0)&&
	        					 	(hexRecord.getAiData()[1] == 0))bInFlash = true;
        					 	else bInFlash = false;
	        					if( (hexRecord.getAiData()[0] == 0)&&
	        					 	(hexRecord.getAiData()[1] == 0xF0)) bInEEPROM = true;
       							else bInEEPROM = false;
       							break;
	        			case 5: break;
	        		}
        		}
        	}
            hexReader.close();
            return bSuccess;
    	}
		catch (IOException e) 
		{
			return false;
        }
    }
}
