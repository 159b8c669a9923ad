package mrui.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

/**
 * The fftw library: the frequency axis of the direct transform and the way back.
 */
public class FftTest
{
	@Test
	public void exponentialLandsInItsBin()
	{
		// A negative m checks the lower half of the shifted axis.
		int n = 64, m = -5; // m cycles over the signal: frequency m/(n dt)
		double[][] x = new double[2][n];
		for (int k = 0; k < n; k++)
		{
			x[0][k] = Math.cos(2 * Math.PI * m * k / n);
			x[1][k] = Math.sin(2 * Math.PI * m * k / n);
		}
		double[][] s = new Fft().direct_1D_Estim_fft(x);
		// index i lies at (-0.5 + i/n)/dt, so m lies at n/2 + m
		for (int i = 0; i < n; i++)
		{
			// A complex exponential with a whole number of cycles sums to n in its own bin and to
			// 0 elsewhere. For n = 64 and m = -5 that is bin 27.
			assertEquals("re " + i, i == n / 2 + m ? n : 0, s[0][i], 1e-9);
			assertEquals("im " + i, 0, s[1][i], 1e-9);
		}
	}

	/** Fft2: a unit sample at index 1 gives exp(-2 pi i k/n) at bin k, unshifted. */
	@Test
	public void fft2OfAUnitSample()
	{
		int n = 6;
		double[][] x = new double[2][n];
		x[0][1] = 1;
		double[][] s = Fft2.Fft(x, true);
		for (int k = 0; k < n; k++)
		{
			assertEquals("re " + k, Math.cos(2 * Math.PI * k / n), s[0][k], 1e-9);
			assertEquals("im " + k, -Math.sin(2 * Math.PI * k / n), s[1][k], 1e-9);
		}
	}

	@Test
	public void reverseOfDirectGivesTheSignalBack()
	{
		Random r = new Random(1);
		// Empty, one-point, odd and non-power-of-two lengths as well.
		for (int n : new int[] {0, 1, 2, 5, 1000})
		{
			double[][] x = new double[2][n];
			for (int k = 0; k < n; k++)
			{
				x[0][k] = r.nextGaussian();
				x[1][k] = r.nextGaussian();
			}
			Fft fft = new Fft();
			// Only the pair must restore the scale; either transform may hold the 1/n.
			double[][] y = fft.reverse_1D_Measure_fft(fft.direct_1D_Measure_fft(x));
			assertArrayEquals(x[0], y[0], 1e-9);
			assertArrayEquals(x[1], y[1], 1e-9);
		}
	}
}
