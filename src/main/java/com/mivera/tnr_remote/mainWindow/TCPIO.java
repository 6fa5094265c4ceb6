/*
 * Implements TunerIO over a TCP socket opened in the constructor with a one-second connect
 * timeout. sendBytes appends a checksum byte and ETX_C to a payload; receivePacket polls the
 * socket until a frame with a matching sum ends in ETX_C, storing it in inBuffer after two locally
 * written STX_C bytes. getBufferData, checkCommand and getDataAsChar read that shared buffer, so
 * they refer to the last packet received. If connecting fails, isOpen is false, sends do nothing
 * and receivePacket returns 0.
 */
package com.mivera.tnr_remote.mainWindow;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class TCPIO extends TunerIO {
    /**
     * Any value above zero prints sent and received frames in hex and reports timeouts and
     * checksum mismatches.
     */
    private final static int debug = 2;
    
    private final static char STX_C = 15;
    private final static char ETX_C = 4;
    
    private String IPAddr;
    private int TCPPort;
    
    private Socket mySock;
    private InputStream input;
    private OutputStream output;
    
    private byte[] inBuffer = new byte[100];

    public TCPIO(String iPAddr, int tCPPort) {
        IPAddr = iPAddr;
        TCPPort = tCPPort;
        
        try {
            mySock = new Socket();
            // Errors are only printed, so the object is still built; isOpen then reports false and
            // callers must check it.
            mySock.connect(new InetSocketAddress(IPAddr, TCPPort), 1000);
            input = mySock.getInputStream();
            output = mySock.getOutputStream();
            System.out.println("Socket Open");
            
        } catch (UnknownHostException ex) {
            System.out.println("Host not found: " + ex.getMessage());
        } catch (IOException ex) {
            System.out.println("I/O Error: " + ex.getMessage());
        }
    }
    
    @Override
    public void close () {
        if (mySock == null)
            return;
        
        try {
            mySock.close();
        } catch (IOException ex) {
            System.out.println("I/O Error in close: " + ex.getMessage());            
        }
    }
    
    @Override
    public void sendBytes(byte[] message, int len) {
        int pos;
        byte val, chksum;
        byte[] TXmessage = new byte[len+2];

        if (isOpen() == false)
            return;

        pos     = 0;
        chksum  = 0;
        
        // Checksum is chosen so that all payload bytes plus checksum sum to zero
        for (int i = 0; i < len; i++) {
            val = message[i];

            TXmessage[pos++] = val;
            chksum -= val;
        }

        // Example: payload 01 02 gives checksum 0xFD, and the frame written is 01 02 FD then
        // ETX_C; no start byte is sent.
        TXmessage[pos++] = chksum;
        TXmessage[pos++] = ETX_C;
        
        if (debug > 0) {
            System.out.printf("<- ");
            for (int i = 0; i < pos; i++)
                System.out.printf("0x%02x ", TXmessage[i]);
        }

        try {
            output.write(TXmessage, 0, pos);
        } catch (Exception e) {
            // After a write failure the socket is closed, so isOpen turns false and later sends
            // return at once.
            this.close();
        }
    }
            
    @Override
    public int receivePacket() {
        int pos, timeoutCnt;
        byte val, chksum;
        boolean bMsgInProgress;
        byte readBuffer[] = new byte[32];
        
        pos             = 0;
        // Each empty poll waits 10 ms, so 250 of them allow about 2.5 s of silence in total; the
        // count is not reset when data arrives.
        timeoutCnt      = 250;
        chksum          = 0;
        
        if (isOpen() == false)
            return 0;
        
        // These start bytes are written locally, not received, so received data begins at index 2
        // and the returned count includes them.
        inBuffer[pos++] = STX_C;
        inBuffer[pos++] = STX_C;
        
        bMsgInProgress = true;
        
        while (bMsgInProgress) {
            try {
                if (input.available() > 0) {
                    int numRead = input.read(readBuffer);
                    val = 0;
                    for (int i = 0; (bMsgInProgress) && (i < numRead) && (pos < inBuffer.length); i++) {
                        val = readBuffer[i];
                        inBuffer[pos++] = val;
                        chksum += val;
                    }
                    // Only the last byte of each read chunk is tested: the frame ends when it is
                    // ETX_C and the byte sum equals ETX_C, meaning the earlier bytes summed to
                    // zero, as in 01 02 FD then ETX_C.
                    if ((val == ETX_C) && (chksum == ETX_C)) {
                        bMsgInProgress = false;
                        chksum = 0;
                    }
                } else {
                    Thread.sleep(10);
                    timeoutCnt--;
                    if (timeoutCnt == 0)
                        bMsgInProgress = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                bMsgInProgress = false;
                pos = 0;
                if (e instanceof InterruptedException)
                    Thread.currentThread().interrupt();
            }
        }

        if (debug > 0) {
            System.out.printf("-> ");
            for (int i=0; i<pos; i++)
                System.out.printf("0x%02x ", inBuffer[i]);
            System.out.println();

            if (timeoutCnt == 0) {
                System.out.println("Timeout!");
                // With debug above zero, a timeout also makes the call return 0.
                pos = 0;
            } else if (chksum != 0) {
                System.out.printf("0x%02x - ", chksum);
                System.out.println("Checksum!");
            }
        }
        
        return pos;
    }
    
    @Override
    public byte[] getBufferData () {
        return inBuffer;
    }

    @Override
    public boolean checkCommand (byte[] message) {
        if (inBuffer[2] == message[0])
            return true;
        else
            return false;
    }
    
    @Override
    public char[] getDataAsChar () {
        int datalen;
        
        // The second received byte gives the data length and data starts at index 4; a negative
        // byte becomes 0 and the count is capped at 96.
        datalen = inBuffer[3];
        if (datalen < 0)
            datalen = 0;
        datalen = Math.min(datalen, inBuffer.length - 4);
        char [] charBuffer = new char[datalen];
        
        for (int i = 0; i < datalen; i++) {
            // Bytes above 0x7F sign-extend, so 0xE4 becomes the char 0xFFE4.
            charBuffer[i] = (char)inBuffer[i+4];
        }
        
        return charBuffer;
    }
    
    @Override
    public boolean isOpen() {
        boolean result = true;
        
        if (mySock == null)                 result = false;
        else if (mySock.isClosed())         result = false;
        else if (mySock.isInputShutdown())  result = false;
        else if (mySock.isOutputShutdown()) result = false;
        else if (!mySock.isConnected())     result = false;

        return result;
    }
}
