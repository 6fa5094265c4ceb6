/*
 * Frames byte messages for a serial link and unframes the replies, using the jSerialComm library.
 * sendBytes sends two STX bytes, then the payload with any STX, ETX or ESC byte preceded by ESC,
 * then a checksum byte that makes payload plus checksum sum to zero modulo 256, then ETX.
 * receivePacket hunts for two STX bytes, strips escapes into the shared inBuffer until ETX, and
 * returns the framed length only if the sum checks. getBufferData, checkCommand and getDataAsChar
 * read that same buffer, so they mean something only after a nonzero return.
 */
package com.mivera.tnr_remote.mainWindow;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

public class ComIO extends TunerIO {
	private static final int debug = 0;
   	private SerialPort serialPort;
   	private static final char STX_C = 0x0F;
   	private static final char ETX_C = 0x04;
   	private static final char ESC_C = 0x05;
   	/**
   	 * Holds the last received frame with escapes removed: STX at 0 and 1, the command at 2, a data
   	 * count at 3, data from 4, then checksum and ETX; each receivePacket overwrites it in place.
   	 */
   	private byte inBuffer[] = new byte[100];
   	
   	public ComIO()
   	{
   		try {
   		serialPort = SerialPort.getCommPort("none");         
        // Semi-blocking reads return as soon as any byte arrives or after 100 ms, which lets
        // receivePacket count empty reads as timeouts.
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
        
        serialPort.openPort();	  		
   		} catch(SerialPortInvalidPortException e) {
   			// Where the port does not exist there is no port object (serialPort stays null),
   			// and the link stays closed.
   		}
   	}
   	
   	 public ComIO(String comPort,String comSpeed)
   	{

   		try {
   		serialPort = SerialPort.getCommPort(comPort);         
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
        // Eight data bits, one stop bit and no parity; comSpeed must be a decimal baud rate
        // string.
        serialPort.setComPortParameters(Integer.parseInt(comSpeed), 8, 1, SerialPort.NO_PARITY);
        
        serialPort.openPort();	     		        
   		} catch(SerialPortInvalidPortException e) {
   			// no such port: the link stays closed
   		}
   	}


	@Override
	public void close() 
	{
		if(serialPort != null) serialPort.closePort();
	}

	@Override
	public void sendBytes(byte[] message,int len) 
	{
		byte TXmessage[] = new byte[len+300];
   		TXmessage[1] = STX_C;
   		TXmessage[0] = STX_C;
   		int pos = 2;
   		byte chksum = 0;
   		for(int i=0;i<len;i++)
   		{
   			byte val = message[i];
   			if( (val == STX_C)||(val == ETX_C)||(val == ESC_C)) TXmessage[pos++] = ESC_C;
   			TXmessage[pos++] = val;
   			// Subtracting each byte makes the frame sum to zero: payload {0,2} gives 0-0-2 = -2
   			// (0xFE), and the receiver's 0+2+0xFE wraps to 0.
   			chksum -= val;
   		}
   		// The checksum is escaped by the same rule as the payload, since a bare ETX here would end
   		// the frame early at the receiver.
   		if( (chksum == STX_C)||(chksum == ETX_C)||(chksum == ESC_C)) TXmessage[pos++] = ESC_C;
   		TXmessage[pos++] = chksum;
		TXmessage[pos++] = ETX_C;
		
	    try{
	    	// we might check for error here
	    	serialPort.writeBytes(TXmessage,pos);
	    	} catch(Exception e)
	    	{
	    		e.printStackTrace();
	    	}
	}
	

	/**
	 * Reads one byte at a time, discarding non-STX bytes, until STX arrives (true) or a read
	 * returns 0 or -1 for timeout or error (false).
	 */
	private boolean waitForSTX()
	{
        int numRead;

        byte read_buf[] = new byte[2];
        read_buf[0] = 0;
	    try{  
	        do {
	           if(read_buf[0] == STX_C) 
	           {
	        	   return false;
	           }
	           numRead = serialPort.readBytes(read_buf, 1);

	           if( (numRead == 1)&& (read_buf[0] == STX_C)) 
		           {
		           return true;
		           }
	          } while ((numRead != -1)&&(numRead != 0)) ;
	    	} catch(Exception e)
		    	{
		    		e.printStackTrace();
		    	}

	    return false;
	}
	

	@Override
	public int receivePacket()
	{
		int pos = 0;
	    // Up to 20 empty reads, roughly 2 s at the 100 ms timeout, are tolerated before the packet
	    // is abandoned.
	    int timeoutCnt = 20;
	    byte chksum = 0;
	    boolean bMsgInProgress;
	    byte readBuffer[] = new byte[32];
	    
	    // hunting for STX - it must start with two
        if(waitForSTX() ==true)
        	if(waitForSTX() ==true)
        	{       	
        		inBuffer[pos++] = STX_C;
        		inBuffer[pos++] = STX_C;
        		bMsgInProgress = true;
        		boolean bESCfound = false;

        	    while(bMsgInProgress)
        	    {
        	    	int numRead = serialPort.readBytes(readBuffer, readBuffer.length);

        	    	if(numRead > 0)
        	    	{
        	    		for(int i=0;((bMsgInProgress == true)&&(i<numRead)&&(pos < inBuffer.length));i++)
        	    		{
        	    			byte val = readBuffer[i];

        	    			// A byte after ESC is stored and summed literally, even when it is
        	    			// STX, ETX or ESC.
        	    			if(bESCfound == true)
        	    			{
            	    			inBuffer[pos++] = val;
       			    			chksum += val;
            	    			bESCfound = false;
        	    			}
        	    			else
        	    			{
        		    			if(val == ESC_C)bESCfound = true;
        		    			else
        		    			{
            	    				inBuffer[pos++] = val;
           	    					// ETX is stored but not summed, so the sum covers payload and
           	    					// checksum only, mirroring sendBytes.
           	    					if(val == ETX_C)bMsgInProgress = false;
           	    					else chksum += val;
        		    			}
        	    			}
        	    		}
        	    	}
        	    	else
        	    	{
        	    		timeoutCnt--;
        	    		if(timeoutCnt == 0)
        	    		{
	    	    			bMsgInProgress = false;
        	    		}
        	    	}
        	    }
        	}
        	else
        	{
        	   	// Forcing timeoutCnt to 0 makes the final check report failure when no STX pair
        	   	// was found.
        	   	timeoutCnt = 0;
        	}
        else 
        {
        	timeoutCnt = 0;
        }
    	
        // A return of 0 means no complete packet arrived, or its payload and checksum do not sum
        // to zero; otherwise pos is the framed length.
        if((timeoutCnt == 0)||(chksum != 0))
		{
			return 0;
		}
    	return pos;
	}
	
	@Override
	public byte[] getBufferData() {
		return inBuffer;
	}

	@Override
	public boolean checkCommand(byte[] message) 
	{
    	// Matches the reply's command byte, the first payload byte, against the first byte of the
    	// sent message.
    	if(inBuffer[2] == message[0]) return true;
    	else return false;
    }

	@Override
	public char[] getDataAsChar() 
	{
        // The count byte at index 3 sets how many characters are copied, starting at index 4.
        int datalen=inBuffer[3];
        char[] charBuffer = new char[datalen];
        for(int i=0;i<datalen;i++) charBuffer[i] = (char)inBuffer[i+4];
        return charBuffer;		
    }

	@Override
	public boolean isOpen() {
		// The null check covers a constructor whose port lookup threw.
		return (serialPort != null) && serialPort.isOpen();
	}
	
}
