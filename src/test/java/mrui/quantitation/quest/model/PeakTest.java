package mrui.quantitation.quest.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * An echo peak rises with its left-side damping (params[5]) and decays with its damping
 * (params[3]).
 */
public class PeakTest
{
	@Test
	public void echoSidesUseTheirOwnDamping()
	{
		// phase, amplitude, frequency (Hz), damping, Gaussian, left damping, left Gaussian (1/s)
		Peak peak = new Peak("echo", new double[] {0, 1, 0, 10, 0, 100, 0});
		// 1 ms a point, the top at point 10
		double[][] s = peak.getSignal(21, 10, 1.0, 0, 0, true);
		assertEquals(Math.exp(-100 * 0.01), s[0][0], 1e-9);
		assertEquals(1, s[0][10], 1e-9);
		assertEquals(Math.exp(-10 * 0.01), s[0][20], 1e-9);
	}
}
