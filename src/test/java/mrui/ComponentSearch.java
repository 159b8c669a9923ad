package mrui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * What the window tests share: waiting for a state of the program and finding its components.
 */
public class ComponentSearch {

    /** Waits until condition holds, at most a minute. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Past the deadline the test fails with an AssertionError rather than hanging.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // The condition is polled every 50 ms.
            Thread.sleep(50);
        }
    }

    /** The first component of that type in c, depth first, or null. */
    public static <T> T find(Container c, Class<T> type) {
        // The search is depth first, so a match nested in an earlier child wins over a later
        // sibling.
        for (Component k : c.getComponents()) {
            if (type.isInstance(k))
                return type.cast(k);
            if (k instanceof Container) {
                T t = find((Container) k, type);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /** The button with that text in c, or null. */
    public static AbstractButton button(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))
                return (AbstractButton) k;
            if (k instanceof Container) {
                AbstractButton b = button((Container) k, text);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    /** Waits for the showing dialog of this title, or whose title starts with it and a space; null title: the file chooser. */
    public static JDialog dialog(String title) throws InterruptedException {
        JDialog[] d = new JDialog[1];
        waitFor(() -> {
            // Every showing window is checked and the last match is kept.
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && (title == null
                        ? find(((JDialog) w).getContentPane(), JFileChooser.class) != null
                        : (((JDialog) w).getTitle() + " ").startsWith(title + " ")))
                    d[0] = (JDialog) w;
            return d[0] != null;
        });
        return d[0];
    }

    /** Answers the file chooser with the files. */
    public static void choose(File... files) throws Exception {
        // Blocks for up to a minute until a showing dialog holds a file chooser.
        JFileChooser fc = find(dialog(null).getContentPane(), JFileChooser.class);
        // The chooser is changed only on the event thread; approveSelection closes it as if its
        // approve button were pressed.
        SwingUtilities.invokeAndWait(() -> {
            if (files.length == 1)
                fc.setSelectedFile(files[0]);
            else
                fc.setSelectedFiles(files);
            fc.approveSelection();
        });
    }
}
