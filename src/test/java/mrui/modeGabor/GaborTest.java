/*
 * Runs Preprocessing > Gabor on a 1D-mode data set of two signals: the first holds lines at 0.1
 * and -0.2 cycles per sample, the second lines at 0.05 and 0.3. Before each test, start shows the
 * data in 1D mode, starts a helper thread that presses OK in the modal parameter dialog, and opens
 * Gabor. The tests then pick a component by a dragged line or by a point, delete or extract it,
 * and answer the result dialog the same way, checking that only the first signal changes. Drawing
 * with the preference gamma and closing all windows are checked too.
 */
package mrui.modeGabor;

import static mrui.ComponentSearch.button;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import mrui.Data;
import mrui.DesktopWin;
import mrui.Mrui;
import mrui.Preferences;

/**
 * Preprocessing > Gabor on a file of two signals shown in 1D mode: detecting a component in the
 * ridge window, operating on it and going on with the result.
 */
public class GaborTest {
    private Mrui mrui;
    private Gabor gabor;
    /** longer than 1024 points: a line drawn across the image has more points than that */
    private final int n = 2048;
    /**
     * Kept as a field so tests can compare the second data signal with it after Gabor replaces the
     * first.
     */
    private final double[][] second = GaborLibTest.twoLines(n, 0.05, 0.3);

    @Before
    public void start() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            mrui = new Mrui();
            mrui.preferences = new Preferences();
            Mrui.mainWindow = new DesktopWin(mrui);
            Data d = new Data();
            d.stepTime = 0.5;
            d.addSignal(GaborLibTest.twoLines(n, 0.1, -0.2));
            d.addSignal(second);
            mrui.Mode1D(d);
        });
        // GUIMain's Gabor code; the parameter dialog is modal
        click("Gabor Parameters", "OK");
        // click's thread must already be polling here, since this call does not return until the
        // dialog is answered.
        SwingUtilities.invokeAndWait(() -> mrui.Mode1DGabor());
        gabor = mrui.gabor;
    }

    @After
    public void stop() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            Mrui.mainWindow.closeAllWindows(mrui);
            Mrui.mainWindow.dispose();
        });
    }

    /** Clicks the button text of the next dialog titled title, once it shows. */
    private static void click(String title, String text) {
        new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                        SwingUtilities.invokeLater(() -> button(w, text).doClick());
                        return;
                    }
                try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            }
        }).start();
    }

    /**
     * Button 1 is in the modifiers for press and drag and absent on release, as a real drag
     * reports it.
     */
    private static void mouse(GaborGraph g, int id, int x, int y) {
        g.dispatchEvent(new MouseEvent(g, id, System.currentTimeMillis(),
                id == MouseEvent.MOUSE_RELEASED ? 0 : MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
                MouseEvent.BUTTON1));
    }

    @Test
    public void drawnLineDeletedAndGaborContinuesOnTheResult() throws Exception {
        GaborWin first = gabor.gaborWin;
        SwingUtilities.invokeAndWait(() -> {
            gabor.ridgeWin.rbLine.doClick();
            assertTrue(gabor.ridgeWin.bExtractRidge.isEnabled());
            // drag along the -0.2 line (bin 38) across the whole image
            GaborGraph g = first.gaborGraph;
            int y = 50;
            while (g.translateYtoIndex(y) < 38) y++;
            // The drag runs from x = 52 to the width less 62 in 3-pixel steps.
            int right = g.getWidth() - 62;
            mouse(g, MouseEvent.MOUSE_PRESSED, 52, y);
            for (int x = 52; x <= right; x += 3) mouse(g, MouseEvent.MOUSE_DRAGGED, x, y);
            mouse(g, MouseEvent.MOUSE_RELEASED, right, y);
            assertTrue(gabor.userRidgeLineLength > 1024);
            // getFineRidge runs in the same event-thread task, on the line just drawn.
            gabor.getFineRidge();
        });
        // At sample 1500, far along the drawn line, the fine ridge lies on the -0.2 line within
        // 1e-3.
        assertEquals(-0.2, first.gaborGraph.fineRidge[1][1500], 1e-3);

        // Armed before supprComponent, which shows the result dialog; continuing makes the result
        // replace signal 0 and restarts Gabor on it.
        click("Resulting signal without the extracted component.", "Continue Gabor with signal");
        SwingUtilities.invokeAndWait(() -> gabor.supprComponent());
        double[][] result = gabor.gaborLib.OutSigComp;
        assertEquals(2, mrui.data.getSignalsNb());
        // Only signal 0 changes; signal 1 equals the second signal exactly.
        assertArrayEquals(result[0], mrui.data.getSignal(0)[0], 0);
        assertArrayEquals(second[1], mrui.data.getSignal(1)[1], 0);
        // the next steps work on the result, in a new Gabor window
        assertArrayEquals(result[1], gabor.signal[1], 0);
        // Continuing opens a new GaborWin in place of the first one.
        assertNotSame(first, gabor.gaborWin);
    }

    @Test
    public void pointComponentExtractedAndTakenTo1DMode() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // 0.1 cycles per sample is 200 Hz at 0.5 ms
            gabor.ridgeWin.tfpointX.setText("300");
            gabor.ridgeWin.tfpointY.setText("190");
            gabor.getFineRidge();
        });
        click("Resulting signal corresponding to the extracted component.", "Continue in Mode1D");
        SwingUtilities.invokeAndWait(() -> gabor.extractComponent());
        // Continuing in 1D mode closes the Gabor windows and puts the extracted component in place
        // of signal 0.
        assertFalse(DesktopWin.bGaborWinPresent);
        assertEquals(2, mrui.data.getSignalsNb());
        assertArrayEquals(gabor.gaborLib.OutSigCompExt[0], mrui.data.getSignal(0)[0], 0);
        assertArrayEquals(second[0], mrui.data.getSignal(1)[0], 0);
    }

    /** The pixels of g painted at size w x h. */
    private static int[] paint(GaborGraph g, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        g.setSize(w, h);
        g.paint(img.getGraphics());
        return ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
    }

    @Test
    public void newGraphIsDrawnWithThePreferenceGamma() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            mrui.preferences.gaborGamma = 2;
            GaborGraph g = gabor.gaborWin.gaborGraph;
            // A new GaborGraph built after gaborGamma is set to 2 must already draw exactly as
            // calculateImages draws, so the constructor applies the preference gamma.
            g = new GaborGraph(gabor, g.dataModulus, g.dataPhase, g.dataRidge, g.maxModulus);
            int[] first = paint(g, 500, 400);
            g.calculateImages();
            assertArrayEquals(first, paint(g, 500, 400));
        });
    }

    @Test
    public void closeAllClosesBothGaborWindows() throws Exception {
        // the 1D window closes first
        SwingUtilities.invokeAndWait(() -> Mrui.mainWindow.closeAllWindows(mrui));
        assertFalse(DesktopWin.bGaborWinPresent);
        // The ridge window must be closed as well, not only the Gabor window's flag cleared.
        assertTrue(gabor.ridgeWin.isClosed());
    }
}
