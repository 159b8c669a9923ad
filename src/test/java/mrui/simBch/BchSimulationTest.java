/*
 * Opens the spin-system and sequence windows on a fresh program before each test, types spins into
 * their tables as a user would, sets the sequence rows directly and runs them on the test thread,
 * then reads line positions off the magnitude spectrum of the single signal left in the program's
 * data. Other tests cover editing the sequence table, saving and loading through a chooser
 * answered from a second thread, pulse shape sampling, the transmitter frequency and the spin
 * system file.
 */
package mrui.simBch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mrui.ComponentSearch;
import mrui.DesktopWin;
import mrui.Mrui;
import mrui.ProgressBar;
import mrui.utils.Fft;

/**
 * NMR Scope: the spin system of BchWin simulated by SeqWin's launch (bchSimulation library),
 * the spin system file, and the slips of the sequence window.
 */
public class BchSimulationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Mrui mrui;
    private BchWin bch;
    private SeqWin seq;

    @Before
    public void openWindows() {
        // bch and seq are read from the main window only after bchsimulation() has created those
        // windows.
        mrui = new Mrui();
        Mrui.mainWindow = new DesktopWin(mrui);
        mrui.bchsimulation();
        bch = Mrui.mainWindow.bchWin;
        seq = Mrui.mainWindow.seqWin;
    }

    @After
    public void close() {
        // DesktopWin's window flags are static: close as the program does before disposing
        Mrui.mainWindow.closeBCHSimWin();
        Mrui.mainWindow.dispose();
    }

    /** Spins with shifts in Hz (from the carrier at 0 ppm), typed into the tables like a user. */
    private void spins(double j, double... hz) {
        // The count is chosen first, then shifts go to column 2 (Hz) of rows 0 to n-1; column 1
        // takes ppm instead.
        bch.spinsCombo.setSelectedItem(Integer.valueOf(hz.length));
        for (int i = 0; i < hz.length; i++)
            bch.shiftModel.setValueAt(Double.valueOf(hz[i]), i, 2);
        // Only coupling row 0 is set, which the weak coupling test reads back as coupling[1][0].
        if (hz.length > 1)
            bch.couplingModel.setValueAt(Double.valueOf(j), 0, 2);
    }

    private static Object[] step(String type, double duration, double angle, double phase, double nurf) {
        // Row layout: a row number, the step type, duration, angle, phase and nurf.
        return new Object[] {1, type, duration, angle, phase, nurf};
    }

    /** Runs the sequence as the launch button's worker does; returns the peaks of the spectrum. */
    private List<Double> simulate(Object[]... steps) {
        // run() executes on this thread, so the signal is in mrui.data when it returns; stepTime
        // is in ms, hence the division by 1000 to get peaks in Hz.
        seq.dataSequence = steps;
        seq.progressBar = new ProgressBar("test", seq);
        seq.run();
        double[][] s = new Fft().direct_1D_Estim_fft(mrui.data.getSignal(0));
        int n = s[0].length;
        double dt = mrui.data.stepTime / 1000.0;
        double[] mag = new double[n];
        double max = 0;
        for (int i = 0; i < n; i++)
            max = Math.max(max, mag[i] = Math.hypot(s[0][i], s[1][i]));
        List<Double> peaks = new ArrayList<Double>();
        // A peak is a bin above 30% of the largest magnitude, strictly above its left neighbour
        // and at least its right one, so a flat two-bin top counts once and the end bins never
        // count. Bin i maps to (i/n - 0.5)/dt: with n = 1024 and dt = 0.001 s, bin 512 gives 0 Hz
        // and bin 563 about 49.8 Hz. Peaks come out in rising frequency, which assertPeaks relies
        // on.
        for (int i = 1; i < n - 1; i++)
            if (mag[i] > 0.3 * max && mag[i] > mag[i - 1] && mag[i] >= mag[i + 1])
                peaks.add((-0.5 + (double) i / n) / dt);
        return peaks;
    }

    private static void assertPeaks(List<Double> peaks, double... expected) {
        // The count must match exactly and each peak, in ascending order, must lie within 1 Hz of
        // its expected value.
        assertEquals(peaks.toString(), expected.length, peaks.size());
        for (int i = 0; i < expected.length; i++)
            assertEquals(peaks.toString(), expected[i], peaks.get(i), 1.0);
    }

    @Test
    public void singleSpinGivesOneLineAtItsOffset() {
        spins(0, 50);
        // Two small signals are added first, so a count of one afterwards shows the run replaced
        // every earlier signal.
        mrui.data.addSignal(new double[2][4]);
        mrui.data.addSignal(new double[2][4]);
        assertPeaks(simulate(step("Hard pulses with arbitrary phase", 0, 90, 0, 0),
                step("Detection period (weak coupling)", 0, 0, 0, 0)), 50);
        // the old signals are all gone: only the simulated one is left
        assertEquals(1, mrui.data.getSignalsNb());
        assertEquals(1024, mrui.data.getSignal(0)[0].length);
        assertTrue(seq.mActionsSaveSig.isEnabled());
    }

    @Test
    public void weaklyCoupledSpinsGiveDoubletsSplitByJ() {
        // Shifts 100 and -150 Hz with J = 10 Hz under weak coupling give lines at each shift plus
        // and minus J/2: -155, -145, 95 and 105.
        spins(10, 100, -150);
        assertEquals(10, bch.coupling[1][0], 0);
        assertPeaks(simulate(step("Hard pulses with arbitrary phase", 0, 90, 0, 0),
                step("Detection period (weak coupling)", 0, 0, 0, 0)), -155, -145, 95, 105);
    }

    @Test
    public void strongCouplingMovesTheLinesOfAnABSystem() {
        // AB: 20 Hz apart, J = 10 Hz: lines at +-(sqrt(20^2+10^2)/2 +- 5) = +-16.2, +-6.2
        spins(10, 10, -10);
        assertPeaks(simulate(step("Hard pulses with arbitrary phase", 0, 90, 0, 0),
                step("Detection period (strong coupling)", 0, 0, 0, 0)), -16.2, -6.2, 6.2, 16.2);
    }

    @Test
    public void selectivePulseExcitesOnlyTheSpinAtItsFrequency() {
        spins(0, 100, -150);
        // The 20 ms sinc pulse at 100 Hz (last column) excites only the 100 Hz spin; the -150 Hz
        // spin gives no line above the 30% threshold.
        assertPeaks(simulate(step("Selective pulses-Sinus cardinal", 20, 90, 0, 100),
                step("Free precession (weak coupling)", 5, 0, 0, 0),
                step("Detection period (weak coupling)", 0, 0, 0, 0)), 100);
    }

    /** A tabulated pulse is read from selform.txt in the working directory, where SeqWin moves it. */
    @Test
    public void tabulatedPulseIsReadFromTheWorkingDirectory() throws Exception {
        spins(0, 100, -150);
        Object[] free = step("Free precession (weak coupling)", 5, 0, 0, 0);
        Object[] detect = step("Detection period (weak coupling)", 0, 0, 0, 0);
        simulate(step("Selective pulses-Sinus cardinal", 20, 90, 0, 100), free, detect);
        double[][] sinc = mrui.data.getSignal(0);
        // the sinc's 256 samples as a table
        PrintWriter w = new PrintWriter(folder.newFile("selform.txt"));
        for (int s = 0; s < 256; s++) {
            // Samples sit at midpoints, so x never reaches 0: s = 127 and s = 128 give about
            // -0.00195 and +0.00195, avoiding 0/0.
            double x = (s + 0.5) / 256 - 0.5;
            w.println(Math.sin(5 * Math.PI * x) / (5 * Math.PI * x));
        }
        w.close();
        // With this preference the tabulated step reads selform.txt from the temporary folder.
        mrui.preferences.useLastWork = true;
        mrui.preferences.lastWorkDirectory = folder.getRoot().getPath();
        simulate(step("Selective pulses-Tabulated Function", 20, 90, 0, 100), free, detect);
        assertArrayEquals(sinc[0], mrui.data.getSignal(0)[0], 1e-9);
    }

    @Test
    public void runAfterACancelledRunFinishes() {
        spins(0, 50);
        Object[] pulse = step("Hard pulses with arbitrary phase", 0, 90, 0, 0);
        Object[] detect = step("Detection period (weak coupling)", 0, 0, 0, 0);
        simulate(pulse, detect);
        Object first = seq.simuGraph;
        // Cancelling between runs must not stop the next run; a new simuGraph shows the second run
        // built its own graph.
        seq.cancelThread();
        simulate(pulse, detect);
        assertNotSame(first, seq.simuGraph);
    }

    @Test
    public void modeButtonsAndUnitsLeaveTheSequence() {
        seq.addToSequence();
        new GUISeq(GUISeq.MODE1D, seq, mrui).actionPerformed(null);
        assertEquals(1, seq.dataSequence.length);
        // ppm chosen with no selective pulse window open
        seq.mDisplayPPM.setSelected(true);
        new GUISeq(GUISeq.UNITPPM, seq, mrui).actionPerformed(null);
        assertFalse(seq.mDisplayHZ.isSelected());
    }

    /** Delete with no row selected deletes nothing; updateTable copies the rows with their types. */
    @Test
    public void deleteWithoutSelectionKeepsTheSequence() {
        seq.addToSequence();
        seq.addToSequence();
        // No row is selected, so both rows stay, the second numbered 2 in column 0.
        seq.deleteFromSequence();
        assertEquals(2, seq.dataSequence.length);
        assertEquals(2, seq.dataSequence[1][0]);
        seq.updateTable();
        assertEquals("Hard pulses with arbitrary phase", seq.dataSequence[1][1]);
    }

    /** Answers the next file chooser with f, from another thread. */
    private static void answer(File f) {
        // saveSequence and loadSequence wait on their chooser on the test thread, so the answer
        // comes from a thread started just before; its exceptions are dropped, so a missed chooser
        // shows only through the checks that follow.
        new Thread(() -> {
            try {
                ComponentSearch.choose(f);
            } catch (Exception e) {
            }
        }).start();
    }

    /** Without the last-work-directory preference the sequence goes to and comes from the chosen folder. */
    @Test
    public void sequenceIsSavedAndLoadedInTheChosenFolder() throws Exception {
        // The preference is off and points elsewhere, so the file appearing in other shows the
        // chosen folder was used; newSequence between save and load makes the row count come from
        // the reload.
        mrui.preferences.useLastWork = false;
        mrui.preferences.lastWorkDirectory = folder.newFolder("last").getPath();
        File f = new File(folder.newFolder("other"), "s.seq");
        seq.addToSequence();
        answer(f);
        seq.saveSequence();
        assertTrue(f.exists());
        seq.newSequence();
        answer(f);
        seq.loadSequence();
        assertEquals(1, seq.dataSequence.length);
    }

    /** The selective pulse shapes are sampled at the step time of their axis, here for 2048 points. */
    @Test
    public void pulseShapesFollowTheStepTime() {
        SeqWin s = new SeqWin(Mrui.mainWindow, mrui, bch) {
            public int getNbPoints() { return 2048; }
            public double getDuration() { return 10; }
        };
        // With 2048 points over 10 ms the step is 10/1024 ms and sample 1023 is the centre; 100
        // steps on, x = 2π·0.25·100·dt ≈ 1.534, and the Gaussian is checked 10 steps on, with
        // 0.3989422804 being 1/sqrt(2π).
        double dt = 10 / 1024.0, f0 = 2.5 / 10, x = 2 * Math.PI * f0 * 100 * dt, inv = 6.666666667;
        FormWin w = new FormWin(mrui, s, "Sinus cardinal");
        assertEquals(dt, w.dataDisplay.stepTime, 1e-12);
        assertEquals(Math.sin(x) / x * 2 * f0, w.dataDisplay.getSignal(0)[0][1023 + 100], 1e-9);
        w = new FormWin(mrui, s, "Gaussian");
        assertEquals(inv * 0.3989422804 * Math.exp(-0.5 * inv * inv * 100 * dt * dt),
                w.dataDisplay.getSignal(0)[0][1023 + 10], 1e-9);
        s.dispose();
    }

    @Test
    public void transmitterFrequencyKeepsThePpm() {
        spins(0, 0);
        // At 100, 2 ppm typed in column 1 becomes 200 Hz; setting 400 rescales the stored Hz to
        // 800 so the ppm stays 2, and the getter gives the field times 1e6.
        bch.tfField.setValue(100);
        bch.setTransmitterFrequency();
        bch.shiftModel.setValueAt(Double.valueOf(2), 0, 1);
        assertEquals(200, bch.shiftsHz[0], 1e-9);
        bch.tfField.setValue(400);
        bch.setTransmitterFrequency();
        assertEquals(800, bch.shiftsHz[0], 1e-9);
        assertEquals(400e6, bch.getTransmitterFrequency(), 1e-3);
    }

    @Test
    public void spinSystemFileReadsBackAndRefusesOtherClasses() throws Exception {
        // Two spins with J = 7 and multiplicity 3 for spin 1 are written, then the system is cut
        // to one spin and reset, so everything checked after readShifts comes from the file; spin
        // 0 keeps multiplicity 1.
        spins(7, 30, -40);
        bch.shiftModel.setValueAt(Integer.valueOf(3), 1, 3);
        File file = folder.newFile("s.bch");
        bch.writeShifts(file);
        bch.spinsCombo.setSelectedItem(Integer.valueOf(1));
        bch.newShifts();
        bch.readShifts(file);
        assertEquals(2, bch.numberOfSpins);
        assertArrayEquals(new double[] {30, -40}, bch.shiftsHz, 1e-9);
        assertArrayEquals(new int[] {1, 3}, bch.multi);
        assertEquals(7, bch.coupling[1][0], 0);
        assertEquals(-40.0, bch.shiftModel.getValueAt(1, 2));

        File other = folder.newFile("o.bch");
        // A serialized array holding a list must be refused with InvalidClassException, leaving
        // the two-spin system loaded before.
        try (ObjectOutputStream s = new ObjectOutputStream(new FileOutputStream(other))) {
            s.writeObject(new Object[] {new ArrayList<Object>()});
        }
        try {
            bch.readShifts(other);
            fail();
        } catch (InvalidClassException e) {
            assertEquals(2, bch.numberOfSpins);
        }
    }
}
