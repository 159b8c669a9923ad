package mrui.quantitation.quest.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import mrui.conversion.FileManagementWrite;
import mrui.conversion.fileMru;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The quest command on a data file made from three basis files with known amplitudes, frequency
 * shifts, extra damping and phase.
 */
public class QuestCmdLineTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final int N = 512;
	static final double DT = 0.5; // ms
	static final String[] NAMES = {"NAA", "Cr", "Cho"};
	static final double[] AMP = {3, 2, 1};
	static final double PHASE = 25; // degrees
	/**
	 * The noiseless sum is kept to compare with the written estimate.
	 */
	double[][] clean = new double[2][N];

	/** Writes the basis files and data.mrui (noise 0.02), and returns the data file. */
	File makeFiles() throws Exception
	{
		double[][] hz = {{-300}, {-55, -45}, {20}};
		double[] shift = {1.5, -1, 2}; // Hz
		double[][] data = new double[2][N];
		for (int m = 0; m < 3; m++)
		{
			double[][] b = new double[2][N];
			for (int k = 0; k < N; k++)
			{
				double t = k * DT / 1000;
				for (double f : hz[m])
				{
					b[0][k] += Math.exp(-8 * t) * Math.cos(2 * Math.PI * f * t);
					b[1][k] += Math.exp(-8 * t) * Math.sin(2 * Math.PI * f * t);
				}
				// Each metabolite turns by the common 25° plus its own shift. NAA's 1.5 Hz adds 2π
				// × 1.5 × 0.2555 ≈ 2.41 rad by the last point.
				double ang = Math.PI * PHASE / 180 + 2 * Math.PI * shift[m] * t;
				double a = AMP[m] * Math.exp(-4 * t);
				// The complex product of e^(i·ang) and the basis, written out.
				clean[0][k] += a * (Math.cos(ang) * b[0][k] - Math.sin(ang) * b[1][k]);
				clean[1][k] += a * (Math.cos(ang) * b[1][k] + Math.sin(ang) * b[0][k]);
			}
			save(NAMES[m], b);
		}
		Random noise = new Random(7);
		for (int k = 0; k < N; k++)
		{
			data[0][k] = clean[0][k] + 0.02 * noise.nextGaussian();
			data[1][k] = clean[1][k] + 0.02 * noise.nextGaussian();
		}
		return save("data", data);
	}

	File save(String name, double[][] signal) throws Exception
	{
		File f = new File(tmp.getRoot(), name + ".mrui");
		FileManagementWrite.SaveMruFromRawSignalS(f.getPath().replace(".mrui", ""), DT, 7.05, 300e6, 0,
				0, 4.7, 0, 0, N, new double[][][] {signal});
		return f;
	}

	/** Writes param.txt with the basis and the given extra keys. */
	File param(String keys) throws Exception
	{
		// newFile fails if param.txt already exists, so param is called once per test.
		File param = tmp.newFile("param.txt");
		try (FileWriter w = new FileWriter(param))
		{
			for (String name : NAMES)
				w.write("met = " + new File(tmp.getRoot(), name + ".mrui") + " " + name + " 1 0\n");
			// The extra keys go after the defaults and before "run".
			w.write("backsel = 0\nnbTrunc = 10\nExtraDampinglow/upp = -10 10\n"
					+ "FrequencyShiftlow/upp = -5 5\nSaveTXT = y\n" + keys + "run\n");
		}
		return param;
	}

	/** Runs the command with the basis and the given extra keys; returns the rows of data_quest.txt. */
	List<String> run(File data, String keys) throws Exception
	{
		QuestCmdLine.main(new String[] {"-f", param(keys).getPath(), data.getPath()});
		// One header row and one row per metabolite; the header is dropped.
		List<String> rows = Files.readAllLines(new File(tmp.getRoot(), "data_quest.txt").toPath());
		assertEquals(4, rows.size());
		return rows.subList(1, 4);
	}

	@Test
	public void recoversTheAmplitudesAndWritesTheEstimate() throws Exception
	{
		File data = makeFiles();
		List<String> rows = run(data, "");
		for (int m = 0; m < 3; m++)
		{
			// Tab-separated: column 2 is the name, column 3 the amplitude, column 7 the phase in
			// radians.
			String[] c = rows.get(m).split("\t");
			assertEquals(NAMES[m], c[2]);
			assertEquals(AMP[m], Double.parseDouble(c[3]), 0.02 * AMP[m]);
			assertEquals(PHASE, Math.toDegrees(Double.parseDouble(c[7])), 1);
		}
		// the estimate Java rebuilds from the fitted parameters is the noiseless signal
		double[][] est = new fileMru(new File(tmp.getRoot(), "data_quest_estim.mrui").getPath())
				.loadMru().getSignal(0);
		double worst = 0;
		// The first 10 points are left out, matching nbTrunc = 10.
		for (int k = 10; k < N; k++)
			worst = Math.max(worst, Math.hypot(est[0][k] - clean[0][k], est[1][k] - clean[1][k]));
		// Allows for about 2.5 times the noise level of 0.02.
		assertTrue("largest difference " + worst, worst < 0.05);
	}

	@Test
	public void estimatesOnePhasePerNamedMetabolite() throws Exception
	{
		File data = makeFiles();
		// names after '=' come with a leading space
		List<String> rows = run(data, "estim_phi0 = Fixed\nestimate_phase = NAA\nestimate_phase = Cr\n"
				+ "estimate_phase = Cho\n");
		for (int m = 0; m < 3; m++)
		{
			String[] c = rows.get(m).split("\t");
			assertEquals(AMP[m], Double.parseDouble(c[3]), 0.02 * AMP[m]);
			assertEquals(PHASE, Math.toDegrees(Double.parseDouble(c[7])), 2);
		}
	}

	@Test
	public void hardRelationTiesTheAmplitudeToItsReference() throws Exception
	{
		File data = makeFiles();
		List<String> rows = run(data, "rel = Cho NAA amplitude\n");
		double naa = Double.parseDouble(rows.get(0).split("\t")[3]);
		double cho = Double.parseDouble(rows.get(2).split("\t")[3]);
		// A hard relation makes the two amplitudes equal up to rounding.
		assertEquals(naa, cho, 1e-9 * naa);
		// Cr, which is free, stays close to what was put in
		assertEquals(AMP[1], Double.parseDouble(rows.get(1).split("\t")[3]), 0.1 * AMP[1]);
	}

	/** A subtracted background with one iteration ends after its second pass, as with two. */
	@Test(timeout = 60000)
	public void subtractedBackgroundWithOneIterationEnds() throws Exception
	{
		// The timeout turns a run that never ends into a failure.
		List<String> rows = run(makeFiles(), "backsel = 2\nnbIteration = 1\n");
		for (int m = 0; m < 3; m++)
			assertEquals(AMP[m], Double.parseDouble(rows.get(m).split("\t")[3]), 0.02 * AMP[m]);
	}

	/** A fit that fails (2 points left for 10 parameters) ends the run with its error, not repeated. */
	@Test(timeout = 60000)
	public void failedFitEndsTheRunWithItsError() throws Exception
	{
		File data = makeFiles();
		Quest quest = new Quest(new fileMru(data.getPath()).loadMru());
		// nbTrunc = 510 of 512 points leaves 2 for the fit.
		assertTrue(new QuestCmdLine().initQuest(quest, param("backsel = 1\nnbTrunc = 510\n").getPath(), new boolean[5]));
		try
		{
			// The fit must throw its own message once, not go on.
			quest.estimateParam(null);
			fail();
		}
		catch (Exception e)
		{
			assertEquals("2 points can not fit 10 parameters", e.getMessage());
		}
	}
}
