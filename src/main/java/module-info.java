/**
 * Needs the desktop module for Swing and the jSerialComm serial library.
 */
module tnr_Remote {
    requires java.desktop;
	requires com.fazecast.jSerialComm;	
}
