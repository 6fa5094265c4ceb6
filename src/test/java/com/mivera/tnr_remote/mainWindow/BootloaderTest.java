package com.mivera.tnr_remote.mainWindow;

import static com.mivera.tnr_remote.mainWindow.TestBench.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.EventQueue;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mivera.tnr_remote.mainWindow.Setup_Comms.CommsType;

/** Firmware download and device ID through the stand-in's bootloader (jobs 9 and 11). */
class BootloaderTest {

    @BeforeEach
    void setUp() throws Exception {
        startStandIn("14.2");
    }

    @AfterEach
    void tearDown() throws Exception {
        closeAll();
        stopStandIn();
    }

    /** The Setup dialog filled as the main window fills it, on the serial path to the stand-in. */
    private static Setup_Comms setup(boolean bModifyDeviceID, CommsType path, String file) throws Exception {
        // A one-element array lets the lambda on the event thread hand the dialog back;
        // invokeAndWait returns once it is built and shown.
        Setup_Comms[] setup = new Setup_Comms[1];
        EventQueue.invokeAndWait(() -> {
            setup[0] = new Setup_Comms(false, bModifyDeviceID);
            setup[0].setCom(SERIAL_LINK);
            setup[0].setSpeed("9600");
            setup[0].setIpAddr("127.0.0.1");
            setup[0].setFileName(file);
            setup[0].setCommsPath(path);
            setup[0].setVisible(true);
        });
        return setup[0];
    }

    private static String resource(String name) {
        return BootloaderTest.class.getResource("/" + name).getPath();
    }

    /** Reads count bytes of the stand-in's flash (command 1) or EEPROM (4) at the address. */
    private static byte[] read(int command, int count, int address) {
        ComIO io = new ComIO(SERIAL_LINK, "9600");
        ask(io, command, count, address & 0xFF, (address >> 8) & 0xFF, address >> 16);
        io.close();
        return Arrays.copyOfRange(io.getBufferData(), 7, 7 + count);
    }

    @Test
    void downloadChecksTheFileThenWritesVerifiesAndShowsTheVersion() throws Exception {
        Setup_Comms setup = setup(false, CommsType.SERIAL, resource("wrong.hex"));
        JLabel status = field(setup, "statusLabel");
        click(setup, "Download");
        assertEquals("incorrect file", status.getText());
        assertArrayEquals(bytes(0xFF, 0xFF), read(1, 2, 0x0800), "nothing written");

        setup.setFileName(resource("firmware.hex"));
        click(setup, "Download");
        JButton download = field(setup, "downloadButton");
        waitFor("the download", () -> status.getText().equals("Done...") && download.isEnabled(), 20000);
        assertEquals("Version: 2.2", ((JLabel) field(setup, "versionLabel")).getText());
        assertEquals(100, ((JProgressBar) field(setup, "progressBar")).getValue());

        // The 19 bytes cover 0x0800 to 0x0812; the last is still 0xFF, so the data ends at 0x0811,
        // past the 8-byte write blocks at 0x0808 and 0x0810.
        assertArrayEquals(bytes(0x0F, 0x04, 0x05, 0x10, 0x21, 0x32, 0x43, 0x54, 0x65, 0x76, 0x87, 0x98, 0xA9, 0xBA,
                0xCB, 0xDC, 0xED, 0x3C, 0xFF), read(1, 19, 0x0800), "the record crossing a block ends at 0x0811");
        assertArrayEquals(bytes(0x11, 0x22, 0x04, 0x44), read(4, 4, 0x0010), "EEPROM");
    }

    @Test
    void downloadIsForTheSerialPathOnly() throws Exception {
        Setup_Comms setup = setup(false, CommsType.NETWORK, resource("firmware.hex"));
        assertEquals("Download over COM port only", ((JLabel) field(setup, "statusLabel")).getText());
        assertFalse(((JButton) field(setup, "downloadButton")).isEnabled());
    }

    @Test
    void deviceIdTabReadsAppliesAndRejectsBadEntries() throws Exception {
        Setup_Comms setup = setup(true, CommsType.SERIAL, "");
        JTabbedPane tabs = find(setup, JTabbedPane.class);
        EventQueue.invokeAndWait(() -> tabs.setSelectedIndex(tabs.indexOfTab("Device ID")));
        JTextField mac3 = field(setup, "textMAC3");
        JTextField mac6 = field(setup, "textMAC6");
        JButton apply = field(setup, "btnApplyID");
        // Showing the tab starts a read of the ID, and the enabled Apply button is taken as its
        // end.
        waitFor("the tuner's ID", apply::isEnabled, 5000);
        assertEquals("5e", mac3.getText());
        assertEquals("3", ((JTextField) field(setup, "textHW_Ver")).getText());

        EventQueue.invokeAndWait(() -> mac6.setText("99"));
        click(setup, "Apply");
        JLabel idStatus = field(setup, "lblIDStatus");
        assertEquals("ID applied succesfully", idStatus.getText());
        assertArrayEquals(bytes(0x02, 0x00, 0x5E, 0x10, 0x20, 0x99, 0, 3), read(1, 8, 0x200000));

        EventQueue.invokeAndWait(() -> mac6.setText("zz"));
        click(setup, "Apply");
        assertEquals("Entry Error - see red fields", idStatus.getText());
        // zz is no hex byte, so the entry is refused and its field turns red.
        assertEquals(Color.red, mac6.getForeground());

        stopStandIn(); // the next read of the ID fails
        EventQueue.invokeAndWait(() -> tabs.setSelectedIndex(0));
        // Switching away and back shows the tab again, which starts a new ID read.
        EventQueue.invokeAndWait(() -> tabs.setSelectedIndex(tabs.indexOfTab("Device ID")));
        EventQueue.invokeAndWait(() -> {}); // after the read that showing the tab starts
        // Apply was enabled after the first read and is disabled again once this read fails.
        assertFalse(apply.isEnabled());
    }
}
