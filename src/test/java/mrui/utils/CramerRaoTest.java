/*
 * Checks the Cramér-Rao bounds of one undamped line against their closed form, their linear growth
 * with sigma, and the error flag for two identical components.
 */
package mrui.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CramerRaoTest {

	static final int N = 512;

	static CramerRao bounds(double sigma, double[] a, double[] d, double[] f, double[] p) {
		// Every case passes sigma, a zero 2×N signal, 0 and 0.5, then per-component amplitudes,
		// dampings, frequencies and phases.
		return new CramerRao(sigma, new double[2][N], 0, 0.5, a, d, f, p);
	}

	/**
	 * One undamped line: the bounds match the closed form (frequency-phase and amplitude-damping
	 * pairs) and double with sigma.
	 */
	@Test
	public void boundsGrowWithSigma() {
		// s1 and s2 are the sums of k and k² for k = 0 to N-1; for N = 512, det = N·s2 - s1² =
		// 5,726,601,216, which equals N²(N²-1)/12.
		double a = 4, s1 = N * (N - 1) / 2., s2 = (N - 1) * N * (2 * N - 1) / 6., det = N * s2 - s1 * s1;
		CramerRao one = bounds(1, new double[] { a }, new double[] { 0 }, new double[] { 0.1 }, new double[] { 0.5 });
		CramerRao two = bounds(2, new double[] { a }, new double[] { 0 }, new double[] { 0.1 }, new double[] { 0.5 });
		assertFalse(one.error || two.error);
		assertEquals(Math.sqrt(N / det) / (2 * Math.PI * a), one.freq[0], 1e-12);
		assertEquals(Math.sqrt(s2 / det), one.ampl[0], 1e-9);
		assertEquals(Math.sqrt(s2 / det) / a, one.phas[0], 1e-9);
		assertEquals(Math.sqrt(N / det) / a, one.damp[0], 1e-12);
		// covariance row-major in the order frequency, phase, amplitude, damping
		assertEquals(16, one.errors.length);
		assertEquals(one.freq[0] * one.freq[0], one.errors[0], 1e-15);
		assertEquals(one.ampl[0] * one.ampl[0], one.errors[2 * 4 + 2], 1e-12);
		assertArrayEquals(new double[] { 2 * one.ampl[0], 2 * one.damp[0], 2 * one.freq[0], 2 * one.phas[0] },
				new double[] { two.ampl[0], two.damp[0], two.freq[0], two.phas[0] }, 1e-9);
	}

	@Test
	public void identicalComponentsReportError() {
		CramerRao c = bounds(1, new double[] { 1, 1 }, new double[] { 0.01, 0.01 }, new double[] { 0.1, 0.1 },
				new double[] { 0, 0 });
		// Two components with the same parameters cannot be told apart, so the bounds must carry
		// the error flag.
		assertTrue(c.error);
	}
}
