package mrui.simulation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;

import javax.swing.JTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mrui.DesktopWin;
import mrui.Mrui;
import mrui.conversion.FileManagementWrite;
import mrui.conversion.fileMru;

/**
 * The simulation window and its peak window as the user drives them: peaks typed and added,
 * saved and loaded back, and the Cramer-Rao toolbox.
 */
public class SimulationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Mrui mrui;

    @Before
    public void open() {
        mrui = new Mrui();
        // mainWindow is static; each test sets its own so no window from an earlier test is
        // reused.
        Mrui.mainWindow = new DesktopWin(mrui);
        mrui.simulation();
    }

    @After
    public void close() {
        new GUISim(GUISim.QUIT, Mrui.mainWindow.simWin, mrui).actionPerformed(null); // File > Close
        Mrui.mainWindow.dispose();
    }

    /** Types the peak into the peak window and presses Add. */
    private void add(double phase, double ampl, double freq, double alpha, double beta, double alphaL, double betaL) {
        PeakWin p = Mrui.mainWindow.peakWin;
        p.tfPhi.setValue(phase);
        p.tfAmplitude.setValue(ampl);
        p.tfOmega.setValue(freq);
        p.tfAlpha.setValue(alpha);
        p.tfBeta.setValue(beta);
        p.tfAlphaR.setValue(alphaL);
        p.tfBetaR.setValue(betaL);
        // 4 is the peak window's Add.
        new GUIPeak(4, p, mrui).actionPerformed(null);
    }

    /** Types v into the field and presses Enter. */
    private static void enter(javax.swing.JTextField f, double v) {
        f.setText("" + v);
        f.postActionEvent();
    }

    @Test
    public void twoPeaksGiveTheSumOfTheirLines() {
        SimuWin w = Mrui.mainWindow.simWin;
        enter(w.tfTimeStep, 0.5);
        enter(w.tfTimeBegin, 2);
        enter(w.tfZeroOrder, 30);
        add(10, 2, 100, 20, 0, 0, 0);
        add(-45, 1, -250, 5, 30, 0, 0);
        double[][] s = mrui.data.getSignal(0);
        assertEquals(1024, s[0].length);
        for (int k = 0; k < 1024; k += 7) {
            // Time in seconds: the 2 ms begin plus k steps of 0.5 ms, over 1000. For k = 14 that
            // is 9 ms, or 0.009 s.
            double t = (2 + k * 0.5) / 1000;
            double re = 0, im = 0;
            double[][] p = {{10, 2, 100, 20, 0}, {-45, 1, -250, 5, 30}};
            for (double[] q : p) {
                // Amplitude times exp(-alpha t - beta^2 t^2). alpha damps linearly and beta as a
                // Gaussian.
                double m = q[1] * Math.exp(-q[3] * t - q[4] * q[4] * t * t);
                // Phase in radians: the peak's phase plus the 30 degree zero order, plus 2 pi f t.
                // For the first peak at t = 0.002 s that is 40 degrees plus 0.4 pi.
                double w2 = (q[0] + 30) * Math.PI / 180 + 2 * Math.PI * q[2] * t;
                re += m * Math.cos(w2);
                im += m * Math.sin(w2);
            }
            assertEquals(re, s[0][k], 1e-12);
            assertEquals(im, s[1][k], 1e-12);
        }
        // The title counts the shown peak over the total.
        assertEquals("Peak 2 / 2", Mrui.mainWindow.peakWin.getTitle());
    }

    /** Before its top (t < 0) an echo decays to the left with its left-side damping. */
    @Test
    public void echoUsesItsLeftSideBeforeTheTop() {
        SimuWin w = Mrui.mainWindow.simWin;
        // doClick toggles, so this turns echoes on only if they start off.
        w.cbEchoes.doClick();
        enter(w.tfTimeBegin, -10);
        add(0, 1, 0, 10, 0, 50, 0);
        double[][] s = mrui.data.getSignal(0);
        // Before the top the left damping 50 applies: exp(-50 * 0.01) = exp(-0.5). After it the
        // right damping 10 gives exp(-0.1) at +10 ms, so index 20 lies 20 ms on with the default
        // step.
        assertEquals(Math.exp(-0.5), s[0][0], 1e-12); // t = -10 ms
        assertEquals(Math.exp(-0.1), s[0][20], 1e-12); // t = +10 ms
    }

    @Test
    public void peaksSavedAndLoadedBackGiveTheSameTable() throws Exception {
        SimuWin w = Mrui.mainWindow.simWin;
        w.cbEchoes.doClick();
        enter(w.tfTimeStep, 0.25);
        enter(w.tfTimeBegin, -3);
        enter(w.tfZeroOrder, 20);
        enter(w.numberOfPointsNumberField, 512);
        add(10, 2, 100, 20, 3, 40, 6);
        add(-45, 1, -250, 5, 0, 8, 0);
        double[][] table = w.simulation.getPeaks();
        double[][] signal = mrui.data.getSignal(0);
        File f = tmp.newFile("two.peaks");
        FileManagementWrite.SaveMru(w.simulation, f, false, true);

        // a new simulation, with a new peak window, loads them as File > Load does
        close();
        open();
        Simulation sim = Mrui.mainWindow.simulation;
        assertSame(sim, Mrui.mainWindow.peakWin.simulation);
        new fileMru(f.getPath()).loadMruSim(sim);

        assertEquals(512, sim.getNumberOfPoints());
        assertEquals(0.25, mrui.data.stepTime, 0);
        assertEquals(-3, sim.beginTimeSim, 0);
        assertEquals(20, sim.zeroOrderPhaseSim, 1e-12);
        assertEquals(2, sim.getPeaks().length);
        for (int i = 0; i < 2; i++)
            assertArrayEquals(table[i], sim.getPeaks()[i], 0);
        // The signal is recomputed from the loaded peaks, so it is compared within rounding while
        // the table must match exactly.
        assertArrayEquals(signal[0], mrui.data.getSignal(0)[0], 1e-12);
    }

    /** A new simulation, built or from File > New, leaves only its own signal. */
    @Test
    public void newSimulationLeavesOnlyItsSignal() {
        for (int i = 0; i < 3; i++)
            mrui.data.addSignal(new double[2][4]);
        new GUISim(GUISim.NEW, Mrui.mainWindow.simWin, mrui).actionPerformed(null); // File > New
        assertEquals(1, mrui.data.getSignalsNb());
        for (int i = 0; i < 3; i++)
            mrui.data.addSignal(new double[2][4]);
        new Simulation(mrui);
        assertEquals(1, mrui.data.getSignalsNb());
        assertEquals(1024, mrui.data.getSignal(0)[0].length);
    }

    /** Removing the largest peak scales the noise by the largest peak left. */
    @Test
    public void noiseFollowsThePeaksLeftAfterARemove() {
        enter(Mrui.mainWindow.simWin.tfNoise, 10);
        add(0, 1, 0, 0, 0, 0, 0);
        add(0, 1000, 0, 0, 0, 0, 0);
        // 5 is the peak window's Remove; it removes the amplitude-1000 peak added last.
        new GUIPeak(5, Mrui.mainWindow.peakWin, mrui).actionPerformed(null); // Remove
        double[][] s = mrui.data.getSignal(0);
        for (int k = 0; k < s[0].length; k++) {
            // noise of sd 0.1 on the line of amplitude 1, not of sd 100
            assertEquals(1, s[0][k], 1);
            assertEquals(0, s[1][k], 1);
        }
    }

    @Test
    public void cramerRaoBoundsGrowWithTheNoise() {
        add(0, 10, 100, 0, 0, 0, 0);
        double[] sdAmpl = new double[2];
        double[] noise = {1, 5};
        for (int i = 0; i < 2; i++) {
            enter(Mrui.mainWindow.simWin.tfNoise, noise[i]);
            mrui.cramer(); // File > Cramer-Rao toolbox
            JTable t = Mrui.mainWindow.cramerPKWin.table;
            // Column 2 holds the amplitude's sd and column 4 the frequency's.
            sdAmpl[i] = (Double) t.getValueAt(0, 2);
            // an undamped line: sd(f) = sqrt(12 / (N (N^2 - 1))) sigma / (2 pi A dt)
            double sigma = 10 * noise[i] / 100;
            // With noise 1 on amplitude 10, sigma is 0.1; N = 1024 and dt = 1 ms.
            double sdF = Math.sqrt(12.0 / (1024.0 * (1024.0 * 1024 - 1))) * sigma / (2 * Math.PI * 10 * 0.001);
            assertEquals(sdF, (Double) t.getValueAt(0, 4), sdF * 1e-6);
            Mrui.mainWindow.closeCramerWin(false);
        }
        // The bounds are linear in sigma, so five times the noise gives five times the sd.
        assertEquals(5, sdAmpl[1] / sdAmpl[0], 1e-9);
    }
}
