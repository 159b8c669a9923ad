package mrui.modeGabor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import mrui.utils.Fft;

/**
 * The gabor library as Gabor calls it: image, ridge detection, deletion, extraction, phase
 * correction, and its error paths.
 */
public class GaborLibTest {
    /**
     * These are the image's frequency bins. A line at f cycles per sample sits near bin (f + 0.5)
     * * 128.
     */
    static final int N = 128;

    /** n points of two decaying lines at f1 and f2 cycles per sample. */
    static double[][] twoLines(int n, double f1, double f2) {
        double[][] s = new double[2][n];
        for (int t = 0; t < n; t++) {
            // The lines decay over 600 and 400 samples with amplitudes 1 and 0.7, and the second
            // starts at a phase of 1 rad.
            double a1 = Math.exp(-t / 600.0), a2 = 0.7 * Math.exp(-t / 400.0);
            s[0][t] = a1 * Math.cos(2 * Math.PI * f1 * t) + a2 * Math.cos(2 * Math.PI * f2 * t + 1);
            s[1][t] = a1 * Math.sin(2 * Math.PI * f1 * t) + a2 * Math.sin(2 * Math.PI * f2 * t + 1);
        }
        return s;
    }

    /** Modulus of the program's spectrum at f cycles per sample. */
    static double spectrumAt(double[][] s, double f) {
        double[][] fft = new Fft().direct_1D_Estim_fft(s);
        // The spectrum runs from -0.5 to 0.5 cycles per sample, so f = 0.1 over 1024 points gives
        // 614.4, rounded to 614.
        int k = (int) Math.round((f + 0.5) * s[0].length);
        return Math.hypot(fft[0][k], fft[1][k]);
    }

    @Test
    public void twoLinesGivePeaksAndDeletingOneLeavesTheOther() {
        int n = 1024;
        double[][] s = twoLines(n, 0.1, -0.2);
        GaborLib lib = new GaborLib();
        // 0 means success. The image then has n rows of N bins.
        assertEquals(0, lib.getImage(n, s, 2, 1, 41, 0.1, 0, N));
        assertEquals(n, lib.ImgNorMod.length);
        assertEquals(N, lib.ImgNorMod[0].length);
        // the two largest ridge points of a column lie at the bins of the two lines
        int first = -1, second = -1;
        for (int y = 0; y < N; y++) {
            // Only ridge points count, taken from a column well inside the 1024 samples.
            if (!lib.ImgRidgPt[300][y]) continue;
            // A new largest value pushes the old largest down to second.
            if (first < 0 || lib.ImgNorMod[300][y] > lib.ImgNorMod[300][first]) {
                second = first;
                first = y;
            } else if (second < 0 || lib.ImgNorMod[300][y] > lib.ImgNorMod[300][second]) {
                second = y;
            }
        }
        assertEquals(77, first);   // 0.1 cycles per sample: (0.1 + 0.5) * 128 = 76.8
        assertEquals(38, second);  // -0.2: 38.4

        // detect the 0.1 line from a point near it, then delete it
        assertEquals(0, lib.getGaborFineRidge(n, s, 2, 1, 41, 0.1, 0, N, lib.ModMax, 0.01, 1e-3,
                1, new double[] {300, 0.09}, 0.005, 0, new double[2][n], 4, 2));
        // The ridge covers all n samples. Row 2 is 1 at valid points and row 1 holds the frequency
        // in cycles per sample.
        assertEquals(n, lib.RidgLgthFineRidge);
        assertEquals(1.0, lib.RidgPtFineRidge[2][300], 0);
        assertEquals(0.1, lib.RidgPtFineRidge[1][300], 1e-3);
        assertEquals(0, lib.delGaborComp(n, s, 2, 1, 41, 0.1, 0, N,
                lib.RidgLgthFineRidge, lib.RidgPtFineRidge));
        double[][] out = lib.OutSigComp;
        assertEquals(n, out[0].length);
        // Deletion must leave under 1% of the 0.1 line and keep the -0.2 line within 1%.
        assertTrue(spectrumAt(out, 0.1) < 0.01 * spectrumAt(s, 0.1));
        assertEquals(spectrumAt(s, -0.2), spectrumAt(out, -0.2), 0.01 * spectrumAt(s, -0.2));
    }

    @Test
    public void drawnLineFindsTheComponentNearIt() {
        int n = 512;
        double[][] s = twoLines(n, 0.1, -0.2);
        GaborLib lib = new GaborLib();
        lib.getImage(n, s, 2, 2, 41, 0, 0, N);
        // a line a few thousandths off the -0.2 line, over samples 100..299
        double[][] line = new double[2][n];
        for (int i = 0; i < 200; i++) {
            line[0][i] = 100 + i;
            // At -0.196 the drawn line is 0.004 off the line the ridge should land on.
            line[1][i] = -0.2 + 0.004;
        }
        assertEquals(0, lib.getGaborFineRidge(n, s, 2, 2, 41, 0, 0, N, lib.ModMax, 0.01, 1e-4,
                2, new double[2], 0.005, 200, line, 1, 1));
        // The drawn line covers samples 100 to 299, and points before it are not valid.
        assertEquals(0.0, lib.RidgPtFineRidge[2][99], 0);
        assertEquals(1.0, lib.RidgPtFineRidge[2][299], 0);
        assertEquals(-0.2, lib.RidgPtFineRidge[1][200], 1e-3);
        // extraction gives that line alone: its value at 200 is the line's sample
        assertEquals(0, lib.getGaborCompExt(n, s, 2, 2, 41, 0, 0, N,
                lib.RidgLgthFineRidge, lib.RidgPtFineRidge));
        // This is the second line's amplitude and phase at t = 200, as twoLines makes them.
        double a2 = 0.7 * Math.exp(-200 / 400.0), p2 = 2 * Math.PI * -0.2 * 200 + 1;
        assertEquals(a2 * Math.cos(p2), lib.OutSigCompExt[0][200], 0.02 * a2);
        // Before the ridge starts, the extraction is exactly zero.
        assertEquals(0.0, lib.OutSigCompExt[0][50], 0);
    }

    @Test
    public void phaseCorrectionStraightensAPhaseModulatedLine() {
        int n = 1024;
        double[][] s = new double[2][n];
        for (int t = 0; t < n; t++) {
            // The phase swings by up to 2 rad over a 256-sample period around 0.1 cycles per
            // sample.
            double p = 2 * Math.PI * 0.1 * t + 2 * Math.sin(2 * Math.PI * t / 256.0);
            s[0][t] = Math.cos(p);
            s[1][t] = Math.sin(p);
        }
        GaborLib lib = new GaborLib();
        lib.getImage(n, s, 2, 1, 41, 0.1, 0, N);
        assertEquals(0, lib.getGaborFineRidge(n, s, 2, 1, 41, 0.1, 0, N, lib.ModMax, 0.01, 1e-3,
                1, new double[] {300, 0.1}, 0.005, 0, new double[2][n], 4, 2));
        assertEquals(0, lib.processGaborPhaseCorrection(n, s, 2, 1, 41, 0.1, 0, N,
                lib.RidgLgthFineRidge, lib.RidgPtFineRidge));
        // the modulation spreads the line; corrected, it gathers back at 0.1
        assertTrue(spectrumAt(lib.OutSig, 0.1) > 3 * spectrumAt(s, 0.1));
    }

    @Test
    public void mainFunctionLogsTheTwoRowOutputs() {
        GaborLib lib = new GaborLib();
        lib.mainFunction();
        assertEquals(GaborLib.LEN, lib.OutSigLgthComp);
    }

    @Test
    public void errorsAreReportedAndTheImageIsStillSet() {
        double[][] s = twoLines(256, 0.1, -0.2);
        GaborLib lib = new GaborLib();
        // an even window length: Gabor builds its window on the arrays whatever the result
        assertNotEquals(0, lib.getImage(256, s, 2, 1, 40, 0.1, 0, N));
        assertNotNull(lib.ErrorString);
        // The arrays are sized even when the call fails.
        assertEquals(256, lib.ImgNorMod.length);
        assertEquals(N, lib.ImgNorPhas[0].length);
        // nothing above the threshold at the starting point
        assertNotEquals(0, lib.getGaborFineRidge(256, s, 2, 1, 41, 0.1, 0, N, 1e9, 0.01, 1e-3,
                1, new double[] {100, 0.3}, 0.005, 0, new double[2][256], 1, 1));
        // A threshold of 1e9 leaves no point to start from near (100, 0.3).
        assertNotNull(lib.ErrorStringFineRidge);
        // a ridge with no valid point
        assertNotEquals(0, lib.delGaborComp(256, s, 2, 1, 41, 0.1, 0, N, 256, new double[4][256]));
        // Each call reports into its own error field.
        assertNotNull(lib.ErrorStringComp);
    }
}
