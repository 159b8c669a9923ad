package mrui.quantitation.quest.model;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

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
		// Point 0 is 10 points (0.01 s) before the top, so it uses the left damping of 100/s;
		// point 20 is 0.01 s after and uses 10/s.
		assertEquals(Math.exp(-100 * 0.01), s[0][0], 1e-9);
		assertEquals(1, s[0][10], 1e-9);
		assertEquals(Math.exp(-10 * 0.01), s[0][20], 1e-9);
	}

	/** A peak made from the five documented parameters alone gives its signal and prints. */
	@Test
	public void fiveParametersAreEnough()
	{
		Peak peak = new Peak("p", new double[] {0, 2, 0, 10, 0});
		// At point 0 with phase 0, the real part is the amplitude, 2.
		assertEquals(2, peak.getSignal(4, 1.0, 0, 0)[0][0], 1e-9);
		assertEquals(2, peak.getSignal(4, 0, 1.0, 0, 0, true)[0][0], 1e-9);
		peak.print();
	}

	/** A "sig#0" peak written before another one leaves the stream in step for the next peak. */
	@Test
	public void signalPeakRoundTripKeepsTheNextPeak() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		// The two trailing zeros fill the left-side parameters.
		new Peak("sig#0", new double[] {1, 2, 3, 4, 5, 0, 0}).writeObject(out);
		new Peak("NAA", new double[] {10, 20, 30, 40, 50, 0, 0}).writeObject(out);
		out.close();
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		Peak first = new Peak(), second = new Peak();
		first.readObject(in);
		second.readObject(in);
		assertEquals("sig#0", first.getName());
		assertEquals("NAA", second.getName());
		// The second peak's last parameter reads as 50 only if the first read took exactly the
		// first peak's fields.
		assertEquals(50, second.getParams(4), 0);
	}
}
