package com.mivera.tnr_remote.mainWindow;

import static com.mivera.tnr_remote.mainWindow.TestBench.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The main window polling the stand-in tuner (jobs 3 to 7). */
class PollingTest {

    @AfterEach
    void tearDown() throws Exception {
        closeAll();
        stopStandIn();
    }

    @ParameterizedTest
    @ValueSource(strings = {"NETWORK", "SERIAL"})
    void pollingMirrorsDisplayFrequencyBarsAndSettings(String path) throws Exception {
        startStandIn("7.1");
        MainWindow window = startWindow(path, SERIAL_LINK);
        LCD_Panel lcd = waitOnline(window);
        JTextPane qrg = field(window, "textPaneQRG");
        waitFor("the frequency", () -> qrg.getText().equals(" 7.100 MHz"), 5000);
        // Polling stops and the window's link closes before the direct request, so no poll mixes
        // with it.
        closeAll();

        TunerIO io = path.equals("NETWORK") ? new TCPIO("127.0.0.1", 998) : new ComIO(SERIAL_LINK, "9600");
        assertEquals(new String(ask(io, 0x82, 32)), lcdText(lcd));
        io.close();
        assertTrue((double) field(field(window, "panelPwrBar"), "Value") > 5);
        // L and C start at 128 against antenna 1's match at (100, 60). That gives gamma 73.5 / 200
        // ≈ 0.37 and SWR ≈ 2.2, above 1.
        assertTrue((double) field(field(window, "panelSwrBar"), "Value") > 1);
        assertTrue(lcd.getToolTipText().contains("Antenne: 1<br>Bank: A<br>"), lcd.getToolTipText());
    }

    @Test
    void offlineWithoutTunerThenConnectsByItself() throws Exception {
        MainWindow window = startWindow("NETWORK", SERIAL_LINK);
        Thread.sleep(1000);
        LCD_Panel lcd = field(window, "panelDisplay");
        assertTrue(lcdText(lcd).contains("*** offline  ***"));
        startStandIn("0"); // no carrier: the frequency reply has no window
        waitOnline(window);
        String before = lcdText(lcd);
        click(field(window, "frmMfjRemote"), "ANT");
        // A display change after ANT shows polling goes on past the zero-window reply.
        waitFor("polling to go on", () -> !lcdText(lcd).equals(before), 3000);
        assertEquals(" 0.000 MHz", ((JTextPane) field(window, "textPaneQRG")).getText());
    }

    @Test
    void serialPacketWithACorruptedByteIsRefused() throws Exception {
        Process line = new ProcessBuilder("socat", "pty,raw,echo=0,link=/tmp/ttyNOISE", "-").start();
        waitFor("the line", () -> Files.exists(Path.of("/tmp/ttyNOISE")), 5000);
        ComIO io = new ComIO("/tmp/ttyNOISE", "9600");
        line.getOutputStream().write(bytes(0x0F, 0x0F, 0x80, 2, 1, 2, 0x7B, 0x04)); // version 2.1
        line.getOutputStream().flush();
        // Checksum example: 0x80 + 2 + 1 + 2 = 0x85, and 0x85 + 0x7B = 0x100, so the sum is 0 and
        // all 8 bytes count.
        assertEquals(8, io.receivePacket());
        line.getOutputStream().write(bytes(0x0F, 0x0F, 0x80, 2, 1, 3, 0x7B, 0x04)); // 2 became 3
        line.getOutputStream().flush();
        // The changed byte makes the sum 1, so the packet is refused and 0 comes back.
        assertEquals(0, io.receivePacket());
        io.close();
        line.destroy();
    }

    @Test
    void everyButtonChangesTheMirroredDisplay() throws Exception {
        startStandIn("14.2");
        MainWindow window = startWindow("NETWORK", SERIAL_LINK);
        LCD_Panel lcd = waitOnline(window);
        JFrame frame = field(window, "frmMfjRemote");
        for (String name : new String[] {"ANT", "BANK", " L-UP ", " L-DN ", " C-UP ", " C-DN ", "BYPASS", "MODE",
                "SETUP", "\u21D0 C \u21D2", "AUTO", "TUNE"}) {
            String before = lcdText(lcd);
            click(frame, name);
            waitFor(name + " changing the display", () -> !lcdText(lcd).equals(before), 3000);
        }
        // ANT and BANK were each pressed once, moving antenna 1 to 2 and bank A to B.
        assertTrue(lcd.getToolTipText().contains("Antenne: 2<br>Bank: B<br>"), lcd.getToolTipText());
    }

    private static boolean led(JLabel led, String name) {
        return ((ImageIcon) led.getIcon()).getDescription().endsWith(name);
    }

    @Test
    void tuneBlinksThenGreenOnAntennaOneAndRedOnAntennaTwo() throws Exception {
        startStandIn("14.2");
        MainWindow window = startWindow("NETWORK", SERIAL_LINK);
        waitOnline(window);
        JFrame frame = field(window, "frmMfjRemote");
        JLabel led = field(window, "lblTuneLED");

        click(frame, "TUNE");
        waitFor("blinking", () -> led(led, "led_blink.gif"), 3000);
        waitFor("green", () -> led(led, "led_green.gif"), 10000);

        click(frame, "ANT");
        click(frame, "TUNE");
        waitFor("blinking", () -> led(led, "led_blink.gif"), 3000);
        // Antenna 2's match (400, 330) is clamped to (255, 255), where gamma is hypot(145, 75) /
        // 200 ≈ 0.82 and SWR about 9.9.
        waitFor("red", () -> led(led, "led_red.gif"), 10000);
    }
}
