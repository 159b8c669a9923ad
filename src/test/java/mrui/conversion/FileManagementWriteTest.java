/*
 * Builds one Data holding two 16-point frames and a header whose fields all differ, saves it
 * through FileManagementWrite's binary and text writers, and reads it back the way the program
 * opens files, through fileMru and FileManagementRead.loadFiles. setUp runs before each test and
 * installs that data on a fresh Mrui, which the writers take as their source. assertSameData then
 * compares every frame and header field of the read-back Data with the source. Further tests check
 * that a later tabulated file adds its signal to the first file's, and that a save made from a
 * Simulation reads back as type 1.
 */
package mrui.conversion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import mrui.Data;
import mrui.Mrui;
import mrui.simulation.Simulation;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What the writers save reads back through fileMru and fileTXT, as the program opens files.
 */
public class FileManagementWriteTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Source of every save and the expected side of every comparison; setUp replaces it before
	 * each test.
	 */
	private Mrui mrui;

	/** Two frames of 16 points and a header with a distinct value in every field. */
	@Before
	public void setUp()
	{
		mrui = new Mrui();
		Data d = new Data();
		d.stepTime = 0.25;
		d.beginTime = 0.5;
		d.zeroOrderPhase = 12.5;
		d.transmitterFreq = 127.7e6;
		d.B0 = 3;
		d.nucleus = 1;
		d.hzref = 4.7;
		d.ppmref = 4.65;
		d.areEchoes = true;
		d.apodizeView = 2.5;
		d.zeroFillingView = 32;
		d.leftPointsEcho = 3;
		d.nameOfPatient = "Doe";
		d.dateOfExperiment = "2024-01-02";
		d.spectrometer = "3T";
		d.additionalInformation = "PRESS, TE 30";
		// Frame f gets amplitude f + 1, so the two frames differ and a swapped or repeated frame
		// fails the comparison.
		for (int f = 0; f < 2; f++)
			d.addSignal(signal(16, f + 1));
		mrui.data = d;
	}

	/**
	 * Returns n points as {re, im}: a decaying cosine and sine scaled by a, with 1e-7 per point
	 * added to the imaginary part, so neighbouring values differ by very small amounts that the
	 * zero-tolerance checks must keep.
	 */
	private static double[][] signal(int n, double a)
	{
		double[][] s = new double[2][n];
		for (int k = 0; k < n; k++)
		{
			s[0][k] = a * Math.exp(-k / 5.0) * Math.cos(k);
			s[1][k] = a * Math.exp(-k / 5.0) * Math.sin(k) + 1e-7 * k;
		}
		return s;
	}

	/**
	 * Compares d with mrui.data, always taken as the expected side, with zero tolerance: each
	 * frame's real and imaginary rows, the numeric header fields, the flags and the four text
	 * fields.
	 */
	private void assertSameData(Data d)
	{
		Data e = mrui.data;
		assertEquals(e.getSignalsNb(), d.getSignalsNb());
		for (int f = 0; f < e.getSignalsNb(); f++)
		{
			assertArrayEquals(e.getSignal(f)[0], d.getSignal(f)[0], 0);
			assertArrayEquals(e.getSignal(f)[1], d.getSignal(f)[1], 0);
		}
		assertEquals(e.stepTime, d.stepTime, 0);
		// The FID at index 1 must also carry stepTime as its sampling interval, not only the
		// header.
		assertEquals(e.stepTime, d.getFIDAt(1).samplingInterval, 0);
		assertEquals(e.beginTime, d.beginTime, 0);
		assertEquals(e.zeroOrderPhase, d.zeroOrderPhase, 0);
		assertEquals(e.transmitterFreq, d.transmitterFreq, 0);
		assertEquals(e.B0, d.B0, 0);
		assertEquals(e.nucleus, d.nucleus, 0);
		assertEquals(e.hzref, d.hzref, 0);
		assertEquals(e.ppmref, d.ppmref, 0);
		assertEquals(e.areEchoes, d.areEchoes);
		assertEquals(e.apodizeView, d.apodizeView, 0);
		assertEquals(e.zeroFillingView, d.zeroFillingView);
		assertEquals(e.leftPointsEcho, d.leftPointsEcho);
		assertEquals(e.nameOfPatient, d.nameOfPatient);
		assertEquals(e.dateOfExperiment, d.dateOfExperiment);
		assertEquals(e.spectrometer, d.spectrometer);
		assertEquals(e.additionalInformation, d.additionalInformation);
	}

	@Test
	public void mruiFileReadsBackThroughFileMru() throws Exception
	{
		File f = tmp.newFile("scan.mrui");
		// The expected length below works out as 512 header bytes, plus 2 frames of 16 points of
		// two 8-byte doubles (512 bytes), plus 31 characters for the four text lines with their
		// line feeds, plus 6 for the other six lines of one line feed each.
		FileManagementWrite.SaveMru(mrui, f);
		// 64 header doubles, 2 frames of 16 (re, im) pairs, ten text lines
		assertEquals(64 * 8 + 2 * 16 * 16 + "Doe\n2024-01-02\n3T\nPRESS, TE 30\n".length() + 6, f.length());
		fileMru reader = new fileMru(f.getPath());
		// A plain save from a Mrui reads as type 0; the simulated save in the last test reads as
		// 1.
		assertEquals(0, reader.getType());
		assertSameData(reader.loadMru());
	}

	@Test
	public void textFormReadsBackThroughFileTXT() throws Exception
	{
		File f = tmp.newFile("scan.txt");
		FileManagementWrite.SaveMruiAsText(mrui, f);
		// The text form goes through the same loadFiles entry as .mrui files and must give back
		// every field the binary form does.
		Data d = FileManagementRead.loadFiles(new File[] {f}, mrui);
		assertSameData(d);
		// The loaded data keeps the absolute path it came from, while its save name is the base
		// name with a .mrui extension.
		assertEquals(f.getAbsolutePath(), d.nameOfFile);
		assertEquals("scan.mrui", d.getSaveNameOfFile());
	}

	/** A tabulated pulse shape of 1 or 2 numbers a line joins the first file's signals, each named after its file. */
	@Test
	public void laterFilesAddTheirSignals() throws Exception
	{
		File first = tmp.newFile("scan.mrui");
		FileManagementWrite.SaveMru(mrui, first);
		File shape = tmp.newFile("selform.txt");
		FileWriter w = new FileWriter(shape);
		// Four kinds of line: one number (imaginary part 0), a tab-separated pair ending in CR LF,
		// an empty line that adds no point, and a space-separated pair; together they make the
		// three points checked below.
		w.write("0.5\n1\t-2\r\n\n3 4\n");
		w.close();
		Data d = FileManagementRead.loadFiles(new File[] {first, shape}, mrui);
		// Two frames from scan.mrui and one from the shape make three signals, and the save name
		// stays with the first file.
		assertEquals(3, d.getSignalsNb());
		assertArrayEquals(new double[] {0.5, 1, 3}, d.getSignal(2)[0], 0);
		assertArrayEquals(new double[] {0, -2, 4}, d.getSignal(2)[1], 0);
		assertEquals("scan.mrui", d.getSaveNameOfFile());
		// Signals 0 and 1 carry the first file's name and signal 2 the shape file's.
		for (int s = 0; s < 3; s++)
			assertEquals(s < 2 ? "scan.mrui" : "selform.txt", d.getNameOfSignal(s));
	}

	@Test
	public void simulatedSpectrumGivesTheSignalBack() throws Exception
	{
		Simulation sim = new Simulation(mrui);
		double[][] s = signal(64, 1);
		// The Simulation is built before signal 0 is set to 64 new points, so the save below must
		// reflect data changed after its construction.
		mrui.data.setDataOfSignal(0, s);
		File f = tmp.newFile("sim.mrui");
		FileManagementWrite.SaveMru(sim, f, false, false);
		fileMru reader = new fileMru(f.getPath());
		assertEquals(1, reader.getType());
		double[][] back = reader.loadMru().getSignal(0);
		// A tolerance of 1e-12 rather than zero allows rounding on the way through the simulated
		// spectrum.
		assertArrayEquals(s[0], back[0], 1e-12);
		assertArrayEquals(s[1], back[1], 1e-12);
	}
}
