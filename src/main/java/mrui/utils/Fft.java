/*
 * Fourier transforms of complex signals stored as double[2][n], with real parts in row 0 and
 * imaginary parts in row 1. Four native routines from the fftw library provide the Measure and
 * Estim variants, and the reverse wrappers first pass their input through range, which rotates it
 * and divides by n. calcFFTD is a separate recursive radix-2 transform written in Java. shiftFft2D
 * centres a 2D array with a half-size circular shift.
 */
package mrui.utils;

import mrui.constantInterface;

public class Fft implements constantInterface {

    static {
        System.loadLibrary("fftw");
    }

    private synchronized native double[][] n_Direct_1D_Measure_fft(double[][] invec);

    private synchronized native double[][] n_Direct_1D_Estim_fft(double[][] invec);

    private synchronized native double[][] n_Reverse_1D_Measure_fft(double[][] invec);

    private synchronized native double[][] n_Reverse_1D_Estim_fft(double[][] invec);

    public synchronized double[][] direct_1D_Estim_fft(double[][] invec) {
        return n_Direct_1D_Estim_fft(invec);
    }

    public synchronized double[][] direct_1D_Measure_fft(double[][] invec) {
        return n_Direct_1D_Measure_fft(invec);
    }

    public synchronized double[][] reverse_1D_Estim_fft(double[][] invec) {
        return n_Reverse_1D_Estim_fft(range(invec));
    }

    public synchronized double[][] reverse_1D_Measure_fft(double[][] invec) {
        return n_Reverse_1D_Measure_fft(range(invec));
    }

    /**
     * Swaps the two halves and divides every value by n. For n=8, outputs 0..3 are inputs 4..7
     * divided by 8, and outputs 4..7 are inputs 0..3 divided by 8; for n=5, outputs 0..1 are
     * inputs 3..4 and outputs 2..4 are inputs 0..2.
     */
    private synchronized double[][] range(double[][] invec) {
        int n = invec[0].length;
        int n2 = (int) Math.floor(n / 2.0 + 0.5);
        double[][] outvec = new double[2][n];
        // a rotation by n2, the inverse of the direct transform's shift by n/2 for odd n too
        for (int i = 0; i < n; i++) {
            outvec[0][i] = invec[0][(i + n2) % n] / n;
            outvec[1][i] = invec[1][(i + n2) % n] / n;
        }
        return outvec;
    }

    public synchronized double[][] calcFFTD(double[][] time, boolean forward) {
        int n = time[0].length;
        // Only n/2 twiddles e^(-2*pi*i*k/n), k = 0..n/2-1, are needed; the inverse uses the
        // opposite angle and divides by n afterwards.
        double result[][] = new double[2][n >> 1];
        double theta = -Math.PI * 2.0 / n;
        if (!forward) {
            theta = -theta;
        }
        for (int i = 0; i < n >> 1; i++) {
            result[0][i] = Math.cos(i * theta);
            result[1][i] = Math.sin(i * theta);
        }
        result = calcFFTD(time, result);
        if (!forward) {
            for (int i = 0; i < n; i++) {
                result[0][i] /= n;
                result[1][i] /= n;
            }
        }
        return result;
    }

    /**
     * Splits the even and odd samples, transforms each half recursively and joins them with
     * butterflies; the halving is exact only when n is a power of two.
     */
    private static synchronized double[][] calcFFTD(double[][] time, double[][] twiddles) {
        int n = time[0].length;
        double[][] freq;
        double[][] time_e, time_o;
        double[][] freq_e, freq_o;
        double tempAr_o, tempAi_o;
        int s = 0, js = 0;
        if (n == 1) {
            freq = new double[2][1];
            freq[0][0] = time[0][0];
            freq[1][0] = time[1][0];
            return freq;
        }
        // The twiddles are sized for the top-level length N, so the stride s = N/n picks this
        // level's angle step; with N = 8 and n = 4, s = 2 and twiddles 0 and 2 are used.
        s = twiddles[0].length / (n >> 1);
        time_e = new double[2][n >> 1];
        time_o = new double[2][n >> 1];
        for (int i = 0; i < n >> 1; i++) {
            time_e[0][i] = time[0][i << 1];
            time_e[1][i] = time[1][i << 1];
            time_o[0][i] = time[0][(i << 1) + 1];
            time_o[1][i] = time[1][(i << 1) + 1];
        }
        freq_e = calcFFTD(time_e, twiddles);
        freq_o = calcFFTD(time_o, twiddles);
        freq = new double[2][n];
        for (int i = 0; i < n >> 1; i++) {
            freq[0][i] = freq_e[0][i];
            freq[1][i] = freq_e[1][i];
            tempAr_o = twiddles[0][js] * freq_o[0][i] - twiddles[1][js] * freq_o[1][i];
            tempAi_o = twiddles[1][js] * freq_o[0][i] + twiddles[0][js] * freq_o[1][i];
            freq_o[0][i] = tempAr_o;
            freq_o[1][i] = tempAi_o;
            // Butterfly: output i is E + W*O and output i + n/2 is E - W*O, both using the same
            // twiddle.
            freq[0][i] += freq_o[0][i];
            freq[1][i] += freq_o[1][i];
            freq[0][i + (n >> 1)] = freq_e[0][i];
            freq[1][i + (n >> 1)] = freq_e[1][i];
            freq[0][i + (n >> 1)] -= freq_o[0][i];
            freq[1][i + (n >> 1)] -= freq_o[1][i];
            js += s;
        }
        return freq;
    }

    public void shiftFft(double[] x) {
    }

    public double[][] shiftFft2D(double[][] amplitude) {
        int w = amplitude.length;
        int h = amplitude[0].length;
        double[][] b = new double[w][h];
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++) {
                // Circular shift by half in each dimension: with w = 4, row 0 takes row 2 and row
                // 2 takes row 0; with w = 5, row 0 takes row 2.
                b[x][y] = amplitude[(x + w/2) % w][(y + h/2) % h];
            }
        return b;
    }
}
