/*
 * Starts the whole program through Mrui.main on a daemon thread and waits for its wizard, then
 * checks the main window, the menus, the wizard's Setup button and the Window menu; after each
 * test the wizard, options dialog and main window are disposed on the event thread. Saving
 * preferences is checked in two separate JVMs run from StartDriver, which share a temporary
 * working directory.
 */
package mrui;

import static mrui.ComponentSearch.button;
import static mrui.ComponentSearch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The desktop program as started by Mrui.main: main window, menus, wizard, setup and exit.
 */
public class MruiTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static void waitForWizard() throws InterruptedException {
        // Mrui.mrui and its wizard are checked for null because main sets them while the test
        // thread is already polling.
        waitFor(() -> Mrui.mrui != null && Mrui.mrui.wizard != null && Mrui.mrui.wizard.isShowing());
    }

    /** Runs Mrui.main on a thread of its own (it blocks in the modal wizard). */
    private static Mrui start() throws InterruptedException {
        // Reset so the wait cannot succeed on the instance of an earlier test.
        Mrui.mrui = null;
        Thread t = new Thread(() -> Mrui.main(new String[0]));
        // Daemon, so the thread blocked in main does not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        waitForWizard();
        return Mrui.mrui;
    }

    @After
    public void closeWindows() throws Exception {
        final Mrui m = Mrui.mrui;
        if (m == null) {
            return;
        }
        SwingUtilities.invokeAndWait(() -> {
            if (m.optionsDialog != null) {
                m.optionsDialog.dispose();
            }
            m.wizard.dispose();
            Mrui.mainWindow.dispose();
        });
    }

    @Test
    public void startShowsMainWindowMenusAndWizard() throws Exception {
        start();
        assertTrue(Mrui.mainWindow.isShowing());
        MainMenu menu = Mrui.mainWindow.menu;
        assertSame(menu, Mrui.mainWindow.getJMenuBar());
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < menu.getMenuCount(); i++) {
            names.add(menu.getMenu(i).getText());
        }
        assertEquals("[File, Edit, Preprocessing, Quantitation, Options, Window, Help]", names.toString());
        // no 1D window: the operations on its data are not offered
        assertFalse(menu.mPreprocessing.isEnabled());
        assertFalse(menu.mQuantitation.isEnabled());
    }

    @Test
    public void wizardSetupOpensOptionsDialog() throws Exception {
        final Mrui m = start();
        final AbstractButton setup = button(m.wizard.getContentPane(), "Setup");
        // Queued with invokeLater, so the test thread goes on polling whatever the click's action
        // does.
        SwingUtilities.invokeLater(() -> setup.doClick());
        waitFor(() -> m.optionsDialog != null && m.optionsDialog.isShowing());
        assertFalse(m.wizard.isShowing());
    }

    @Test
    public void windowMenuListsEachWindowOnceAndShowsIt() throws Exception {
        start();
        final MainMenu menu = Mrui.mainWindow.menu;
        final JInternalFrame frame = new JInternalFrame("probe", true, true, true, true);
        // Number of items the Window menu holds before any window is added; the new window's item
        // goes at this index.
        final int fixed = menu.mWindow.getItemCount();
        SwingUtilities.invokeAndWait(() -> {
            Mrui.mainWindow.getDesktop().add(frame);
            frame.setVisible(true);
            try {
                // Iconified so that clicking its item can be seen to restore it.
                frame.setIcon(true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // windows are re-added, e.g. when a results window closes
            menu.addWindow(frame);
            menu.addWindow(frame);
            menu.addWindow(null);
        });
        assertEquals(fixed + 1, menu.mWindow.getItemCount());
        final JMenuItem item = menu.mWindow.getItem(fixed);
        assertTrue(item.getText().endsWith("probe"));
        SwingUtilities.invokeAndWait(() -> item.doClick());
        assertFalse(frame.isIcon());
        assertTrue(frame.isSelected());
        SwingUtilities.invokeAndWait(() -> menu.removeWindow(frame));
        assertEquals(fixed, menu.mWindow.getItemCount());
    }

    /** Runs StartDriver in dir as its working directory; returns its output. */
    private static String runProgram(File dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        // Same java binary as the running tests, with the code-source locations of StartDriver and
        // Mrui as the classpath.
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(new File(StartDriver.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + File.pathSeparator
                + new File(Mrui.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        cmd.add("mrui.StartDriver");
        for (String a : args) {
            cmd.add(a);
        }
        // The working directory is dir, so Mrui.init is written and read there; stderr is merged
        // so a failure message includes it.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The program's output becomes the assertion message when the exit code is not 0.
        assertEquals(out, 0, p.exitValue());
        return out;
    }

    @Test
    public void exitSavesPreferencesAndNextStartReadsThem() throws Exception {
        File dir = tmp.getRoot();
        // automatic saving is on by default
        runProgram(dir, "33", "44", "700", "500");
        assertTrue(new File(dir, "Mrui.init").isFile());
        // The second run has no arguments, so bounds it prints can only have come from the file
        // the first run wrote.
        assertTrue(runProgram(dir).contains("BOUNDS 33 44 700 500"));
    }
}
