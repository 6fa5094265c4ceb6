/*
 * Abstract transport that TCPIO implements: framed sending, packet receiving, access to received
 * buffer and data, command matching and link state.
 */
package com.mivera.tnr_remote.mainWindow;

public abstract class TunerIO {

    public abstract void close ();
    public abstract void sendBytes(byte[] message, int len);
    public abstract int receivePacket ();
    
    public abstract byte[] getBufferData ();
    public abstract char[] getDataAsChar ();
    
    public abstract boolean isOpen ();
    public abstract boolean checkCommand (byte[] message);
}
