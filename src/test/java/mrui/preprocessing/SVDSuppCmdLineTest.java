package mrui.preprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Random;

import mrui.Data;
import mrui.conversion.FileManagementWrite;
import mrui.conversion.fileMru;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command removes the line inside the band and keeps the one outside.
 */
public class SVDSuppCmdLineTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void bandRemovesOnlyTheLineInside() throws Exception
	{
		int n = 1024;
		double dt = 0.5; // ms
		// a large line at 0 Hz and a small one at 300 Hz, both 10 Hz wide
		double[][] sig = new double[2][n];
		double[][] small = new double[2][n];
		Random noise = new Random(2);
		for (int k = 0; k < n; k++)
		{
			double t = k * dt / 1000, e = Math.exp(-Math.PI * 10 * t);
			small[0][k] = 10 * e * Math.cos(2 * Math.PI * 300 * t);
			small[1][k] = 10 * e * Math.sin(2 * Math.PI * 300 * t);
			// The 0 Hz line is real only and ten times the small one.
			sig[0][k] = 100 * e + small[0][k] + 0.05 * noise.nextGaussian();
			sig[1][k] = small[1][k] + 0.05 * noise.nextGaussian();
		}
		File in = new File(tmp.getRoot(), "x.mrui");
		// hzref 4.7 and beginTime 0.2 are set so the output can be checked to carry them over.
		FileManagementWrite.SaveMruFromRawSignalS(in.getPath().replace(".mrui", ""), dt, 3, 127.7e6, 0,
				4.7, 4.7, 0.1, 0.2, n, new double[][][] {sig});

		// The band runs from -50 to 50 Hz. It holds the 0 Hz line, and 300 Hz lies outside it.
		SVDSuppCmdLine.main(new String[] {"-b", "-50", "50", in.getPath()});

		// The output is written next to the input, with "_SVDSup" added to the name.
		Data out = new fileMru(new File(tmp.getRoot(), "x_SVDSup.mrui").getPath()).loadMru();
		assertEquals(1, out.getSignalsNb());
		assertEquals(4.7, out.hzref, 1e-9);
		assertEquals(0.2, out.beginTime, 1e-9);
		double[][] res = out.getSignal(0);
		double worst = 0;
		// worst is the largest distance at any point. Noise is 0.05 per part, well under the 0.5
		// allowed.
		for (int k = 0; k < n; k++)
			worst = Math.max(worst, Math.hypot(res[0][k] - small[0][k], res[1][k] - small[1][k]));
		// what is left is the small line and the noise
		assertTrue("largest difference " + worst, worst < 0.5);
	}
}
