/*
 * Drives the 1D mode end to end through GUIMain action codes run on the event thread, against a
 * fresh Mrui and DesktopWin built before each test. Inputs are .mrui files written by
 * FileManagementWrite from two synthetic signals, or a hand-written JCAMP text. Because the
 * actions show dialogs, a background answerer thread is started first and fills in the format
 * dialog and file chooser. Results are checked on the data, on preferences and on pixels painted
 * from the 1D graph; stop() must end every answerer before the windows are closed.
 */
package mrui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mrui.conversion.FileManagementRead;
import mrui.conversion.FileManagementWrite;
import mrui.graph.Graph;

/**
 * The 1D mode as the menus run it: open (wizard/File > Open, Open as), show, phase view, undo,
 * save as.
 */
public class Mode1DTest {
    /**
     * Each test gets its own folder, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Mrui mrui;
    // the answering threads, ended by stop(): a thread left running would close a later test's dialog
    private final List<Thread> answerers = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // Built on the event thread as Swing components; the static main window is replaced each
        // time, so tests share no window.
        SwingUtilities.invokeAndWait(() -> {
            mrui = new Mrui();
            mrui.preferences = new Preferences();
            mrui.preferences.lastWorkDirectory = folder.getRoot().getPath();
            Mrui.mainWindow = new DesktopWin(mrui);
        });
    }

    @After
    public void stop() throws Exception {
        // The answerer leaves its loop only through the InterruptedException of its sleep; an
        // interrupt that arrives outside the sleep stays set, so the next sleep throws at once.
        // join then waits until it has returned.
        for (Thread t : answerers) {
            t.interrupt();
            t.join();
        }
        SwingUtilities.invokeAndWait(() -> {
            Mrui.mainWindow.closeAllWindows(mrui);
            Mrui.mainWindow.dispose();
        });
    }

    /** Two decaying signals at +200 Hz and -300 Hz, 256 points of 0.5 ms. */
    private static Data twoSignals() {
        Data d = new Data();
        d.stepTime = 0.5;
        double[] hz = {200, -300};
        for (double f : hz) {
            double[][] s = new double[2][256];
            for (int i = 0; i < 256; i++) {
                // Time is i × 0.5 ms with a 20 ms decay: at i = 40, t = 0.02 s and a = e⁻¹ ≈ 0.37.
                double t = i * 0.5e-3, a = Math.exp(-t / 0.02);
                // The cos/sin rows make the phase turn one way for +200 Hz and the other way for
                // -300 Hz, both below the 1000 Hz limit of 0.5 ms steps, so the spectrum has two
                // separate peaks.
                s[0][i] = a * Math.cos(2 * Math.PI * f * t);
                s[1][i] = a * Math.sin(2 * Math.PI * f * t);
            }
            d.addSignal(s);
        }
        return d;
    }

    /** A .mrui file written by the program's writer. */
    private File writeMrui(String name) throws Exception {
        File f = new File(folder.getRoot(), name);
        // A separate Mrui instance writes the file, so the test's own instance stays empty until
        // it opens it.
        Mrui writer = new Mrui();
        writer.data = twoSignals();
        FileManagementWrite.SaveMru(writer, f);
        return f;
    }

    /**
     * Answers the next file chooser with f (and, first, the format dialog with format); an error
     * message is closed, so that a failed open does not block the test.
     */
    private void answerDialogs(final String format, final File f) {
        Thread t = new Thread(() -> {
            // With no format, formatDone starts true and the first file chooser is answered at
            // once; fileDone makes sure the file is given only once.
            boolean formatDone = (format == null), fileDone = false;
            // runs until the test ends (however slow the event thread): an error message after a
            // slow load is closed too
            while (true) {
                for (Window w : Window.getWindows()) {
                    if (!(w instanceof JDialog) || !w.isShowing()) continue;
                    Container c = ((JDialog) w).getContentPane();
                    JFileChooser fc = find(c, JFileChooser.class);
                    // Message dialogs are checked first and disposed on every pass, so one that
                    // appears after the file was answered is closed too.
                    if (find(c, JOptionPane.class) != null) {
                        SwingUtilities.invokeLater(w::dispose);
                    } else if (!formatDone && fc == null && find(c, JComboBox.class) != null) {
                        // The flag is set on this thread before the change is queued on the event
                        // thread, so the next poll does not answer the same dialog twice.
                        formatDone = true;
                        SwingUtilities.invokeLater(() -> {
                            find(c, JComboBox.class).setSelectedItem(format);
                            okButton(c).doClick();
                        });
                    } else if (formatDone && !fileDone && fc != null) {
                        fileDone = true;
                        SwingUtilities.invokeLater(() -> {
                            fc.setSelectedFile(f);
                            fc.approveSelection();
                        });
                    }
                }
                try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            }
        });
        answerers.add(t);
        t.start();
    }

    private static AbstractButton okButton(Container c) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && "OK".equals(((AbstractButton) k).getText()))
                return (AbstractButton) k;
            if (k instanceof Container) {
                AbstractButton b = okButton((Container) k);
                if (b != null) return b;
            }
        }
        return null;
    }

    /**
     * Depth-first search that stops at the first match; the children of a matching component are
     * not searched.
     */
    private static <T> T find(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) return type.cast(k);
            if (k instanceof Container) {
                T t = find((Container) k, type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private void open(File f) throws Exception {
        // The answerer starts first so it is already polling when the action shows its dialogs.
        answerDialogs(null, f);
        SwingUtilities.invokeAndWait(() -> new GUIMain(GUIMain.OPENFILE, null, mrui).actionPerformed(null));
    }

    private BufferedImage render() throws Exception {
        final Graph g = Mrui.mainWindow.mode1DWin.graph;
        final BufferedImage[] img = new BufferedImage[1];
        SwingUtilities.invokeAndWait(() -> {
            // The graph is painted into an image of its own size on the event thread, so pixels
            // can be compared without the screen.
            img[0] = new BufferedImage(g.getWidth(), g.getHeight(), BufferedImage.TYPE_INT_RGB);
            g.paint(img[0].getGraphics());
        });
        return img[0];
    }

    /** Groups of columns where the real curve (red) reaches the top quarter: the peaks. */
    private static int peaks(BufferedImage img) {
        int groups = 0;
        boolean inGroup = false;
        for (int x = 0; x < img.getWidth(); x++) {
            boolean high = false;
            for (int y = 0; y < img.getHeight() / 4; y++) {
                int rgb = img.getRGB(x, y);
                // A pixel counts as red when its red byte is above 200 and its green and blue
                // bytes are below 90.
                if (((rgb >> 16) & 255) > 200 && ((rgb >> 8) & 255) < 90 && (rgb & 255) < 90) high = true;
            }
            // A group begins only where a low column is followed by a high one: columns 10–12 and
            // 40–41 high give 2.
            if (high && !inGroup) groups++;
            inGroup = high;
        }
        return groups;
    }

    @Test
    public void openShowsOneCurvePerSignal() throws Exception {
        File f = writeMrui("two.mrui");
        open(f);
        assertTrue(DesktopWin.bMode1DWinPresent);
        assertTrue(Mrui.mainWindow.mode1DWin.isVisible());
        assertEquals("1D mode - " + f.getPath(), Mrui.mainWindow.mode1DWin.getTitle());
        assertEquals(2, mrui.data.getSignalsNb());
        assertEquals(2, peaks(render()));
        // Opening must leave the remembered work directory at the folder the file came from.
        assertEquals(folder.getRoot().getPath(), mrui.preferences.lastWorkDirectory);
    }

    @Test
    public void phaseChangesTheSpectrumAndUndoRestoresTheData() throws Exception {
        open(writeMrui("two.mrui"));
        BufferedImage before = render();
        SwingUtilities.invokeAndWait(() -> Mrui.mainWindow.phaseView.prepro(0.25, 0));
        assertEquals(0.25, mrui.data.zeroOrderPhase, 0);
        BufferedImage after = render();
        // Pixel arrays compared in full: any change made by the 0.25 zero-order phase fails the
        // equality.
        assertFalse(Arrays.equals(before.getRGB(0, 0, before.getWidth(), before.getHeight(), null, 0, before.getWidth()),
                                  after.getRGB(0, 0, after.getWidth(), after.getHeight(), null, 0, after.getWidth())));

        // Kept to check that undo and redo work on this same Data object rather than on a
        // replacement.
        Data live = mrui.data;
        double[] original = live.getSignal(0)[0].clone();
        // on the event thread: the step goes into the history bar's list
        SwingUtilities.invokeAndWait(() -> Mrui.history.saveState(live, "Double"));
        double[][] doubled = new double[2][256];
        for (int i = 0; i < 256; i++) {
            doubled[0][i] = 2 * live.getSignal(0)[0][i];
            doubled[1][i] = 2 * live.getSignal(0)[1][i];
        }
        live.setDataOfSignal(0, doubled);
        // Set so the test can see undo bring it back to 0.
        live.truncateInPrepro = 1;

        SwingUtilities.invokeAndWait(() -> new GUIMain(GUIMain.UNDO, null, mrui).actionPerformed(null));
        assertSame(live, mrui.data);
        // The graph's mediator still holds the same object after the restore.
        assertSame(live, Mrui.mainWindow.mode1DWin.graph.getMediateur().getData());
        assertArrayEquals(original, live.getSignal(0)[0], 0);
        assertEquals(0, live.truncateInPrepro);
        // GUIMain keeps the phase over the restore
        assertEquals(0.25, live.zeroOrderPhase, 0);
        // The single saved step is used up.
        assertFalse(Mrui.history.undoState());

        SwingUtilities.invokeAndWait(() -> new GUIMain(GUIMain.REDO, null, mrui).actionPerformed(null));
        // Redo brings back the doubled signal; point 5 is compared against twice its original
        // value.
        assertEquals(2 * original[5], live.getSignal(0)[0][5], 0);
    }

    @Test
    public void saveAsWritesAFileThatReadsBackEqual() throws Exception {
        open(writeMrui("two.mrui"));
        // Named without an extension; the test expects the .mrui extension to be added.
        File target = new File(folder.getRoot(), "copy");
        answerDialogs(null, target);
        SwingUtilities.invokeAndWait(() -> new GUIMain(GUIMain.SAVEFILEAS, null, mrui).actionPerformed(null));
        File saved = new File(folder.getRoot(), "copy.mrui");
        assertTrue(saved.isFile());
        assertEquals("copy.mrui", mrui.data.getSaveNameOfFile());
        // Read back through the reader directly, not through the GUI.
        Data back = FileManagementRead.loadFiles(new File[] {saved}, mrui);
        assertEquals(2, back.getSignalsNb());
        assertEquals(mrui.data.stepTime, back.stepTime, 0);
        for (int k = 0; k < 2; k++) {
            assertArrayEquals(mrui.data.getSignal(k)[0], back.getSignal(k)[0], 0);
            assertArrayEquals(mrui.data.getSignal(k)[1], back.getSignal(k)[1], 0);
        }
    }

    @Test
    public void jcampFileOpensAsFormat() throws Exception {
        File f = folder.newFile("fid.txt"); // not a JCAMP name: the format comes from Open as
        try (FileWriter w = new FileWriter(f)) {
            // Each XYDATA line starts with its point index, so 0 1 2 3 4 and 4 5 6 7 8 give R =
            // 1…8. LAST time 0.0035 s over 7 steps gives 0.0005 s, the 0.5 ms stepTime checked
            // below.
            w.write("##TITLE= test fid\n##JCAMP-DX= 5.00\n##DATA TYPE= NMR FID\n"
                + "##DATA CLASS= NTUPLES\n##.OBSERVE FREQUENCY= 63.86\n##.OBSERVE NUCLEUS= H\n"
                + "##NTUPLES= NMR FID\n##VAR_NAME= TIME, FID/REAL, FID/IMAG\n##SYMBOL= X, R, I\n"
                + "##VAR_TYPE= INDEPENDENT, DEPENDENT, DEPENDENT\n##VAR_FORM= AFFN, AFFN, AFFN\n"
                + "##VAR_DIM= 8, 8, 8\n##UNITS= SECONDS, ARBITRARY UNITS, ARBITRARY UNITS\n"
                + "##FIRST= 0, 1, 0\n##LAST= 0.0035, 8, 1\n"
                // a page value on its own line is a continuation of its ##PAGE=
                + "##PAGE=\nN=1\n##DATA TABLE= (X++(R..R)), XYDATA\n0 1 2 3 4\n4 5 6 7 8\n"
                + "##PAGE=\nN=2\n##DATA TABLE= (X++(I..I)), XYDATA\n0 0 1 0 1\n4 0 1 0 1\n"
                + "##END NTUPLES= NMR FID\n##END=\n");
        }
        // The format is chosen by its combo box text, then the file is answered.
        answerDialogs("JCamp Format", f);
        SwingUtilities.invokeAndWait(() -> new GUIMain(GUIMain.OPENFILEAS, null, mrui).actionPerformed(null));
        // Open as remembers the chosen method in preferences.
        assertEquals("JCamp Format", mrui.preferences.lastOpenAsMethod);
        assertTrue(DesktopWin.bMode1DWinPresent);
        assertEquals(1, mrui.data.getSignalsNb());
        assertArrayEquals(new double[] {1, 2, 3, 4, 5, 6, 7, 8}, mrui.data.getSignal(0)[0], 0);
        assertArrayEquals(new double[] {0, 1, 0, 1, 0, 1, 0, 1}, mrui.data.getSignal(0)[1], 0);
        assertEquals(0.5, mrui.data.stepTime, 1e-12);
        assertEquals(0.5, mrui.data.getFIDAt(0).samplingInterval, 1e-12);
        assertNotNull(mrui.data.getFFT(0));
    }
}
