package com.mivera.tnr_remote.mainWindow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;

/**
 * Test helpers: start the stand-in tuner and the main window, find the parts of the program's
 * windows, read their private state, wait for them.
 */
class TestBench {

    static final String SERIAL_LINK = "/tmp/ttyTNR";
    private static Process standIn;
    private static final List<MainWindow> windows = new ArrayList<>();

    /** Starts stubs/TunerStandIn.java as the README does, at the given frequency in MHz. */
    static void startStandIn(String mhz) throws Exception {
        standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                System.getProperty("stubs.dir") + "/TunerStandIn.java", mhz).inheritIO().start();
        // Ready only when TCP port 998 accepts a connection and the serial link exists.
        waitFor("the stand-in tuner", () -> {
            try (Socket s = new Socket("127.0.0.1", 998)) {
                return Files.exists(Path.of(SERIAL_LINK));
            } catch (IOException e) {
                return false;
            }
        }, 30000);
    }

    static void stopStandIn() throws Exception {
        if (standIn != null) {
            standIn.destroy();
            // Waits for the process to end, so the next startStandIn does not meet the old one
            // still running.
            standIn.waitFor();
            standIn = null;
        }
    }

    /** Writes TNR_Remote.properties for the path and port, then opens the main window on it. */
    static MainWindow startWindow(String commsPath, String comPort) throws Exception {
        Files.writeString(Path.of("TNR_Remote.properties"), "CommsPath=" + commsPath
                + "\nIP_Address=127.0.0.1\nComPort=" + comPort + "\nComSpeed=9600\n");
        MainWindow[] window = new MainWindow[1];
        EventQueue.invokeAndWait(() -> {
            // Built and shown on the event thread; the checked reflection exception is rethrown
            // unchecked, as the Runnable cannot throw it.
            window[0] = new MainWindow();
            try {
                ((JFrame) field(window[0], "frmMfjRemote")).setVisible(true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        windows.add(window[0]);
        return window[0];
    }

    static LCD_Panel waitOnline(MainWindow window) throws Exception {
        LCD_Panel lcd = field(window, "panelDisplay");
        waitFor("the tuner's display", () -> !lcdText(lcd).contains("offline"), 15000);
        return lcd;
    }

    /** Clicks the Setup icon; the dialog is modal, so the click returns when it closes. */
    static Setup_Comms openSetup(MainWindow window) throws Exception {
        AbstractButton setupIcon = button((JFrame) field(window, "frmMfjRemote"), "");
        // invokeLater, not invokeAndWait, since the modal dialog would keep the click from
        // returning until it closes.
        EventQueue.invokeLater(setupIcon::doClick);
        waitFor("the Setup dialog", () -> setupDialog() != null, 5000);
        return setupDialog();
    }

    private static Setup_Comms setupDialog() {
        for (Window w : Window.getWindows())
            if ((w instanceof Setup_Comms) && w.isVisible())
                return (Setup_Comms) w;
        return null;
    }

    static void click(Container root, String text) throws Exception {
        // button returns null when no button has the text; the click then fails on the event
        // thread, and invokeAndWait reports it as an InvocationTargetException.
        EventQueue.invokeAndWait(() -> button(root, text).doClick());
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    /** One request and its reply's data, straight through a transport. */
    static char[] ask(TunerIO io, int... request) {
        byte[] bytes = bytes(request);
        io.sendBytes(bytes, bytes.length);
        io.receivePacket();
        return io.getDataAsChar();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object obj, String name) throws Exception {
        // A Class argument reads a static field of that class; getDeclaredField sees only the
        // class's own fields, not inherited ones.
        Class<?> c = (obj instanceof Class) ? (Class<?>) obj : obj.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // Unchecked cast: a wrong type shows up as a ClassCastException where the caller assigns
        // the result.
        return (T) f.get(obj);
    }

    static <T extends Component> T find(Container root, Class<T> type) {
        return find(root, type, c -> true);
    }

    static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, b -> b.getText().equals(text));
    }

    /** The first component of the type that passes the test, depth first. */
    private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c)))
                return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type, test);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static String lcdText(LCD_Panel lcd) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++)
            sb.append(lcd.getCharAt(i / 16, i % 16));
        return sb.toString();
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The condition is tried before the deadline, so it still passes if it holds at the
            // last poll; on timeout the assertion fails the test.
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    static JFrame visibleFrame() {
        for (Frame f : Frame.getFrames())
            if ((f instanceof JFrame) && f.isVisible() && (find((JFrame) f, LCD_Panel.class) != null))
                return (JFrame) f;
        return null;
    }

    /** Ends the windows' polling threads, closes their links and the windows. */
    static void closeAll() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet())
            // Interrupted until it has ended: the cycle under way finishes first.
            while ((t.getClass().getEnclosingClass() == MainWindow.class) && t.isAlive()) {
                t.interrupt();
                t.join(100);
            }
        for (MainWindow w : windows)
            ((TunerIO) field(w, "tunerIO")).close();
        windows.clear();
        EventQueue.invokeAndWait(() -> {
            // Disposes every window in the JVM, dialogs included, not only those in the list.
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }
}
