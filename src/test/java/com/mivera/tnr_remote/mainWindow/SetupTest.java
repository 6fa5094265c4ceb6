package com.mivera.tnr_remote.mainWindow;

import static com.mivera.tnr_remote.mainWindow.TestBench.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Setup dialog as the main window opens it (jobs 8 and 10). */
class SetupTest {

    @AfterEach
    void tearDown() throws Exception {
        closeAll();
        stopStandIn();
    }

    private static String properties() {
        try {
            return Files.readString(Path.of("TNR_Remote.properties"));
        } catch (java.io.IOException e) {
            // Empty text stands for a missing or unreadable file, so waitFor keeps polling until
            // the file is written.
            return "";
        }
    }

    @Test
    void okStoresTheLinkSettingsAndReconnectsCancelChangesNothing() throws Exception {
        startStandIn("14.2");
        MainWindow window = startWindow("SERIAL", "/tmp/ttyNONE");
        Setup_Comms setup = openSetup(window);
        // rdbtnNetwork is static, so it is read from the class.
        JRadioButton network = field(Setup_Comms.class, "rdbtnNetwork");
        JTextField ipAddr = field(setup, "textIPAddr");
        EventQueue.invokeAndWait(() -> {
            network.setSelected(true);
            ipAddr.setText("127.0.0.1");
        });
        click(setup, "OK");
        waitFor("the stored settings", () -> properties().contains("CommsPath=NETWORK"), 3000);
        String stored = properties();
        // Only the path and IP changed; the serial port stays the one the window started with.
        assertTrue(stored.contains("IP_Address=127.0.0.1") && stored.contains("ComPort=/tmp/ttyNONE"), stored);
        // The window comes online over the network without being reopened.
        waitOnline(window);

        Setup_Comms again = openSetup(window);
        JTextField ipAddrAgain = field(again, "textIPAddr");
        EventQueue.invokeAndWait(() -> ipAddrAgain.setText("127.0.0.2"));
        click(again, "Cancel");
        // Gives time for a write, should Cancel start one, before the file is compared.
        Thread.sleep(500);
        assertEquals(stored, properties());
        // ipAddr is a static field of MainWindow and still holds the value OK stored.
        assertEquals("127.0.0.1", field(MainWindow.class, "ipAddr"));
    }

    @Test
    void ipSetupTabReadsAndAppliesTheTunersSettings() throws Exception {
        startStandIn("14.2");
        MainWindow window = startWindow("NETWORK", SERIAL_LINK);
        waitOnline(window);
        Setup_Comms setup = openSetup(window);
        JTabbedPane tabs = find(setup, JTabbedPane.class);
        EventQueue.invokeAndWait(() -> tabs.setSelectedIndex(tabs.indexOfTab("IP Setup")));
        JTextField name = field(setup, "textFieldDevName");
        waitFor("the tuner's IP settings", () -> name.getText().equals("Tuner-1"), 5000);
        EventQueue.invokeAndWait(() -> {}); // the rest of the reply is filled in the same event
        assertEquals("192", ((JTextField) field(setup, "textFieldIPAddr1")).getText());
        assertTrue(((JRadioButton) field(setup, "rdbtnDHCP")).isSelected());

        click(setup, "Static");
        String[] octets = {"10", "0", "0"};
        JTextField[] ipFields = new JTextField[4];
        for (int i = 0; i < 4; i++)
            ipFields[i] = field(setup, "textFieldIPAddr" + (i + 1));
        EventQueue.invokeAndWait(() -> {
            for (int i = 0; i < 3; i++)
                ipFields[i].setText(octets[i]);
            ipFields[3].selectAll();
            for (String key : "300".split(""))
                ipFields[3].replaceSelection(key); // typed at the caret, as a key press does
        });
        assertEquals("30", ipFields[3].getText(), "the 0 that makes 300 is refused");
        click(setup, "Apply");
        click(setup, "Cancel");

        TCPIO io = new TCPIO("127.0.0.1", 998);
        char[] settings = ask(io, 0x8a, 0x1d);
        io.close();
        // In the 29-byte 0x8a data, byte 0 is the name length and 1 to 15 the name. Bytes 16 to 19
        // are the IP, 20 to 23 the gateway, 24 to 27 the netmask and 28 the type.
        assertArrayEquals(new char[] {10, 0, 0, 30}, java.util.Arrays.copyOfRange(settings, 16, 20));
        assertEquals(1, settings[28], "static");
        assertEquals(192, settings[20] & 0xFF, "gateway kept");
    }
}
