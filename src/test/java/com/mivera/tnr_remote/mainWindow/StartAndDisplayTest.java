/*
 * Starts the program through main with no settings file and checks the offline window and its
 * defaults. Then it paints the LCD panel and the seven-segment panel into images and checks single
 * pixels.
 */
package com.mivera.tnr_remote.mainWindow;

import static com.mivera.tnr_remote.mainWindow.TestBench.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StartAndDisplayTest {

    @AfterEach
    void tearDown() throws Exception {
        closeAll();
    }

    @Test
    void startOpensTheWindowOfflineWithDefaultSettings() throws Exception {
        // Without the file the program starts on its default settings, such as COM1.
        Files.deleteIfExists(Path.of("TNR_Remote.properties"));
        MainWindow.main(new String[0]);
        waitFor("the main window", () -> visibleFrame() != null, 10000);
        JFrame frame = visibleFrame();

        assertTrue(lcdText(find(frame, LCD_Panel.class)).contains("*** offline  ***"));
        assertEquals("COM1", field(MainWindow.class, "comPort"));
        assertNotNull(find(frame, LedBarArray.class));
        assertTrue(Arrays.stream(frame.getContentPane().getComponents())
                .anyMatch(c -> (c instanceof JLabel) && (((JLabel) c).getIcon() instanceof ImageIcon)
                        && ((ImageIcon) ((JLabel) c).getIcon()).getDescription().endsWith("led_off.gif")));
        // The button with empty text is the Setup icon that openSetup clicks; it must carry an
        // image.
        assertNotNull(button(frame, "").getIcon());
    }

    private static boolean dot(BufferedImage img, int line, int column, int i, int k) {
        return (img.getRGB(10 + 3 + 4 * i + column * 24 + 1, 10 + 3 + 4 * k + line * 34 + 1) & 0xFFFFFF) == 0;
    }

    @Test
    void lcdDrawsAsciiFromTheGeneratorAndUserCharacters() {
        LCD_Panel lcd = new LCD_Panel();
        char[] text = new char[32];
        Arrays.fill(text, ' ');
        text[0] = 'A';
        text[1] = (char) 0x80;
        // Index 17 = 16 + 1 is line index 1, column index 1, where code 0 shows user character 0.
        text[17] = (char) 0;
        lcd.setText(text);
        // Row 0 is 0x11, dots 0 and 4, and row 7 is 0x1F, all five; these are the rows checked
        // below.
        lcd.setLocalChar(0, new char[] {0x11, 0, 0, 0, 0, 0, 0, 0x1F});
        BufferedImage img = new BufferedImage(408, 90, BufferedImage.TYPE_INT_RGB);
        lcd.setSize(408, 90);
        lcd.paint(img.getGraphics());

        // 'A': top row .XXX., row 4 XXXXX, bottom row empty
        assertFalse(dot(img, 0, 0, 0, 0));
        assertTrue(dot(img, 0, 0, 1, 0));
        assertTrue(dot(img, 0, 0, 0, 4));
        assertFalse(dot(img, 0, 0, 2, 7));
        for (int i = 0; i < 5; i++)
            for (int k = 0; k < 8; k++)
                assertFalse(dot(img, 0, 1, i, k), "code 0x80 is blank");
        // user character 0 in line 2, column 1
        assertTrue(dot(img, 1, 1, 0, 0));
        assertFalse(dot(img, 1, 1, 2, 0));
        assertTrue(dot(img, 1, 1, 4, 7));
    }

    @Test
    void sevenSegmentPanelLightsDigitSegmentsAndPoint() {
        LED7_Panel panel = new LED7_Panel("QRG");
        panel.setText("1    ");
        panel.setDP(0);
        BufferedImage img = new BufferedImage(240, 30, BufferedImage.TYPE_INT_RGB);
        panel.setSize(240, 30);
        panel.paint(img.getGraphics());

        int green = 0x00FF00;
        assertEquals(green, img.getRGB(79, 11) & 0xFFFFFF, "segment B of the 1");
        assertEquals(green, img.getRGB(79, 21) & 0xFFFFFF, "segment C of the 1");
        assertEquals(0, img.getRGB(72, 6) & 0xFFFFFF, "segment A stays dark");
        assertEquals(green, img.getRGB(84, 27) & 0xFFFFFF, "decimal point");
    }
}
