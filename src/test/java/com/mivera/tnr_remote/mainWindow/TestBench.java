package com.mivera.tnr_remote.mainWindow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFrame;

/**
 * Test helpers: find the parts of the program's windows, read their private state, wait for them.
 */
class TestBench {

    @SuppressWarnings("unchecked")
    static <T> T field(Object obj, String name) throws Exception {
        Class<?> c = (obj instanceof Class) ? (Class<?>) obj : obj.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(obj);
    }

    static <T extends Component> T find(Container root, Class<T> type) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c))
                return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static AbstractButton button(Container root, String text) {
        for (Component c : root.getComponents()) {
            if ((c instanceof AbstractButton) && ((AbstractButton) c).getText().equals(text))
                return (AbstractButton) c;
            if (c instanceof Container) {
                AbstractButton found = button((Container) c, text);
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

    /** Ends the windows' polling threads and closes the windows. */
    static void closeAll() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getEnclosingClass() == MainWindow.class) {
                t.interrupt();
                t.join(3000);
            }
        EventQueue.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }
}
