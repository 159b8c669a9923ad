/*
 * Builds one noisy three-line signal from PEAKS and checks that each of the four SVD methods, run
 * through the Svd constructor, leaves a fit in data.result that recovers all four parameters of
 * every line.
 */
package mrui.quantitation;

import static org.junit.Assert.assertEquals;

import java.util.Random;
import java.util.Vector;

import mrui.Data;

import org.junit.Test;

/**
 * Each SVD method fits a made three-component signal and gives back its parameters.
 */
public class SvdTest
{
	// amplitude, phase (rad), damping (per sample, as stored), frequency (cycles per sample)
	static final double[][] PEAKS = {{10, 0.3, 0.005, 0.05}, {5, -1.0, 0.01, -0.12}, {2, 2.0, 0.02, 0.2}};
	static final int N = 512;

	private static void check(int method)
	{
		Data data = new Data();
		data.setStepTime(0.5);
		double[][] sig = new double[2][N];
		// A fixed seed keeps the noise, and so the fit, the same on every run.
		Random noise = new Random(1);
		for (int n = 0; n < N; n++)
			for (double[] p : PEAKS)
			{
				// Damping is per sample: at n = 511 the first peak keeps exp(-2.555), about 0.078,
				// of its amplitude.
				double e = p[0] * Math.exp(-p[2] * n);
				sig[0][n] += e * Math.cos(2 * Math.PI * p[3] * n + p[1]) + 0.01 * noise.nextGaussian();
				sig[1][n] += e * Math.sin(2 * Math.PI * p[3] * n + p[1]) + 0.01 * noise.nextGaussian();
			}
		data.addSignal(sig);
		new Svd(method, data, N / 2, 3, N, true, true, null, 0);

		Vector a = data.result.getAmplitudeAt(0), ph = data.result.getPhaseAt(0);
		Vector d = data.result.getDampingAt(0), f = data.result.getFrequencyAt(0);
		assertEquals(3, a.size());
		for (double[] p : PEAKS)
		{
			int k = 0;
			// Components are matched by frequency within 1e-3, because the fit's order is not
			// assumed; the tighter 1e-4 check follows.
			while (k < 3 && Math.abs((Double) f.get(k) - p[3]) > 1e-3)
				k++;
			assertEquals("frequency " + p[3], p[3], (Double) f.get(k), 1e-4);
			// The amplitude tolerance is 2 percent of the peak, for example 0.2 for the first
			// line.
			assertEquals(p[0], (Double) a.get(k), 0.02 * p[0]);
			assertEquals(p[1], (Double) ph.get(k), 0.02);
			assertEquals(p[2], (Double) d.get(k), 2e-4);
		}
	}

	@Test
	public void hsvdFindsThePeaks()
	{
		check(Svd.HSVD);
	}

	@Test
	public void hlsvdFindsThePeaks()
	{
		check(Svd.HLSVD);
	}

	@Test
	public void htlsFindsThePeaks()
	{
		check(Svd.HTLS);
	}

	@Test
	public void hltlsFindsThePeaks()
	{
		check(Svd.HLTLS);
	}
}
