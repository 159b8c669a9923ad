/*
 * Runs the Preprocessing menu actions through GUIMain on synthetic signals shown in the 1D window
 * of a fresh Mrui and DesktopWin. line() builds exponentially decaying complex lines, possibly
 * centred on an echo top. run() dispatches an action code on the event thread. answer() fills in
 * the dialogs that action shows, from a thread started before run(). The tests check the resulting
 * points, lengths, begin time, history bar and undo state.
 */
package mrui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Preprocessing menu as GUIMain runs it on the data shown in the 1D window.
 */
public class PreprocessingTest {
    private Mrui mrui;

    @Before
    public void start() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            mrui = new Mrui();
            mrui.preferences = new Preferences();
            Mrui.mainWindow = new DesktopWin(mrui);
        });
    }

    @After
    public void stop() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            Mrui.mainWindow.closeAllWindows(mrui);
            Mrui.mainWindow.dispose();
        });
    }

    /** Shows the signals (rows re, im) of 0.5 ms points in the 1D window. */
    private void show(boolean echoes, double[][]... signals) throws Exception {
        Data d = new Data();
        // 0.5 ms matches the 0.5e-3 s step that line() uses for its time axis.
        d.stepTime = 0.5;
        d.areEchoes = echoes;
        for (double[][] s : signals) d.addSignal(s);
        SwingUtilities.invokeAndWait(() -> mrui.Mode1D(d));
    }

    /** n points of a line: amplitude, Hz, phase (rad), width (Hz); top is the echo top (0: FID). */
    private static double[][] line(int n, int top, double amp, double hz, double phase, double width) {
        double[][] s = new double[2][n];
        for (int k = 0; k < n; k++) {
            // Time counts from the top and the decay uses |t|, so an echo falls off on both sides:
            // with top 40, point 40 has t = 0 and full amplitude.
            double t = (k - top) * 0.5e-3, a = amp * Math.exp(-Math.PI * width * Math.abs(t));
            s[0][k] = a * Math.cos(2 * Math.PI * hz * t + phase);
            s[1][k] = a * Math.sin(2 * Math.PI * hz * t + phase);
        }
        return s;
    }

    private void run(int code) throws Exception {
        // invokeAndWait returns only when the action has finished, so any dialog it shows must
        // already have an answerer running.
        SwingUtilities.invokeAndWait(() -> new GUIMain(code, null, mrui).actionPerformed(null));
    }

    /** Answers the next dialog titled title: its text fields get texts, in order, then OK. */
    private static void answer(String title, String... texts) {
        new Thread(() -> {
            // Up to 200 polls of 50 ms, about 10 seconds; after that it gives up without
            // answering.
            for (int i = 0; i < 200; i++) {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                        SwingUtilities.invokeLater(() -> {
                            // Fields are taken in depth-first order of the dialog, and only the
                            // first texts.length of them are set.
                            List<JTextField> fields = find(w, JTextField.class, new ArrayList<>());
                            for (int f = 0; f < texts.length; f++) fields.get(f).setText(texts[f]);
                            button(w, "OK").doClick();
                        });
                        return;
                    }
                try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            }
        }).start();
    }

    private static <T> List<T> find(Container c, Class<T> type, List<T> found) {
        for (Component k : c.getComponents()) {
            // Matching components are collected and not searched further; other containers are
            // searched recursively.
            if (type.isInstance(k)) found.add(type.cast(k));
            else if (k instanceof Container) find((Container) k, type, found);
        }
        return found;
    }

    private static AbstractButton button(Container c, String text) {
        for (AbstractButton b : find(c, AbstractButton.class, new ArrayList<>()))
            if (text.equals(b.getText())) return b;
        return null;
    }

    @Test
    public void hardPhaseWaterMakesTheLineReal() throws Exception {
        // 125 Hz is a point of the 256-point spectrum
        show(false, line(256, 0, 2, 125, 1.0, 5));
        // 256 × 0.5 ms = 128 ms gives 7.8125 Hz between spectral points, and 125 Hz is the 16th.
        // At t = 0 the line is 2·e^(i·1.0), so a phase that makes it real leaves re 2 and im 0.
        run(GUIMain.HARDPHASEWATER);
        double[][] s = mrui.data.getSignal(0);
        assertEquals(2, s[0][0], 1e-5);
        assertEquals(0, s[1][0], 1e-5);
        // the step is in the history bar and can be undone
        JList bar = find(Mrui.mainWindow.outputBar, JList.class, new ArrayList<>()).get(0);
        // The history bar's first entry carries the action's name.
        assertEquals("HARDPHASEWATER", bar.getModel().getElementAt(0));
        assertTrue(Mrui.mainWindow.menu.mUndo.isEnabled());
    }

    @Test
    public void truncateMovesBeginTimeAndUndoGivesThePointsBack() throws Exception {
        double[][] s = line(256, 0, 1, 100, 0, 10);
        show(false, s);
        answer("TRUNCATE", "16");
        // Dropping 16 of 256 points leaves 240, moves old point 16 to index 0 and shifts the begin
        // time by 16 × 0.5 ms = 8 ms.
        run(GUIMain.TRUNCATE);
        assertEquals(240, mrui.data.getOriginalLength());
        assertEquals(s[0][16], mrui.data.getSignal(0)[0][0], 0);
        assertEquals(16, mrui.data.truncateInPrepro);
        assertEquals(8, mrui.data.beginTime, 1e-12);

        // Undo must restore both rows exactly and set the truncation and begin time back to 0.
        run(GUIMain.UNDO);
        assertEquals(0, mrui.data.truncateInPrepro);
        assertEquals(0, mrui.data.beginTime, 1e-12);
        assertArrayEquals(s[0], mrui.data.getSignal(0)[0], 0);
        assertArrayEquals(s[1], mrui.data.getSignal(0)[1], 0);
    }

    @Test
    public void truncateOfEveryPointChangesNothing() throws Exception {
        show(false, line(64, 0, 1, 100, 0, 10));
        answer("TRUNCATE", "64");
        // A second answerer clicks OK on a dialog titled Preprocessing; the test expects the 64
        // points to stay and no step to be saved.
        answer("Preprocessing");
        run(GUIMain.TRUNCATE);
        assertEquals(64, mrui.data.getOriginalLength());
        assertFalse(Mrui.history.undoState());
    }

    @Test
    public void svdFilterRemovesTheLineInsideTheBandAndKeepsTheOther() throws Exception {
        // A 0 Hz line of amplitude 100 and a 300 Hz line of amplitude 10, with noise of deviation
        // 0.05 from a fixed seed, so every run sees the same signal.
        double[][] big = line(1024, 0, 100, 0, 0, 10), small = line(1024, 0, 10, 300, 0, 10);
        double[][] s = new double[2][1024];
        Random noise = new Random(2);
        for (int k = 0; k < 1024; k++) {
            s[0][k] = big[0][k] + small[0][k] + 0.05 * noise.nextGaussian();
            s[1][k] = big[1][k] + small[1][k] + 0.05 * noise.nextGaussian();
        }
        show(false, s);
        run(GUIMain.SVDFILTER);
        assertTrue(DesktopWin.bSVDFilterPreproPresent);
        assertEquals(DesktopWin.PREPROCESSING_ACTIVE, Mrui.mainWindow.getActiveState());
        JInternalFrame win = Mrui.mainWindow.getDesktop().getSelectedFrame();
        SwingUtilities.invokeAndWait(() -> {
            List<JTextField> fields = find(win.getContentPane(), JTextField.class, new ArrayList<>());
            fields.get(0).setText("10");
            // The -50 50 band holds the 0 Hz line and leaves the 300 Hz one outside it.
            fields.get(1).setText("-50 50");
            button(win.getContentPane(), "Apply").doClick();
        });
        double[][] res = mrui.data.getSignal(0);
        double worst = 0;
        for (int k = 0; k < 1024; k++)
            worst = Math.max(worst, Math.hypot(res[0][k] - small[0][k], res[1][k] - small[1][k]));
        assertTrue("largest difference " + worst, worst < 0.5);
        // The amplitude recorded for the removed component must be within 1 of 100.
        assertEquals(100, mrui.data.getAmplOfSuppressedCompAt(0), 1);

        // Closing the filter window must clear both presence flags.
        SwingUtilities.invokeAndWait(() -> button(win.getContentPane(), "Close").doClick());
        assertFalse(DesktopWin.bSVDFilterPreproPresent);
        assertFalse(DesktopWin.bPreprocessingPresent);
    }

    @Test
    public void echo2FidRightKeepsThePointsFromTheTop() throws Exception {
        double[][] echo = line(128, 40, 1, 50, 0, 20);
        show(true, echo);
        run(GUIMain.ECHO2FIDRIGHT);
        assertFalse(mrui.data.areEchoes);
        // An echo with its top at 40 keeps points 40…127, which gives 88 points, so old point 127
        // becomes point 87.
        assertEquals(88, mrui.data.getOriginalLength());
        assertEquals(echo[0][40], mrui.data.getSignal(0)[0][0], 0);
        assertEquals(echo[1][127], mrui.data.getSignal(0)[1][87], 0);
    }

    @Test
    public void echo2FidLeftGivesTheRightHalfOfASymmetricEcho() throws Exception {
        // 81 points with the top at 40 are symmetric, so the result is the 41 points 40…80 taken
        // unchanged.
        double[][] echo = line(81, 40, 1, 50, 0, 20);
        show(true, echo);
        run(GUIMain.ECHO2FIDLEFT);
        double[][] s = mrui.data.getSignal(0);
        assertEquals(41, s[0].length);
        for (int k = 0; k < 41; k++) {
            assertEquals(echo[0][40 + k], s[0][k], 1e-12);
            assertEquals(echo[1][40 + k], s[1][k], 1e-12);
        }
    }

    @Test
    public void sumOfTwoSignalsIsTheirSum() throws Exception {
        double[][] a = line(128, 0, 1, 100, 0, 10), b = line(128, 0, 3, -200, 1, 20);
        show(false, a, b);
        // The two signals collapse into one whose points are the pointwise sum of both rows.
        run(GUIMain.SUM);
        assertEquals(1, mrui.data.getSignalsNb());
        double[][] s = mrui.data.getSignal(0);
        for (int k = 0; k < 128; k++) {
            assertEquals(a[0][k] + b[0][k], s[0][k], 1e-12);
            assertEquals(a[1][k] + b[1][k], s[1][k], 1e-12);
        }
    }
}
