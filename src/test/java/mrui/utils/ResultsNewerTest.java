/*
 * Calls Mrui.saveResults twice into a temporary directory with overwriting turned off. It then
 * checks that the first file remains and that the second one, which gets a _1 suffix, deserializes
 * as ResultsNew3. Finally, it checks that loadResults on that object rebuilds the signal, the peak
 * name and the fitted value.
 */
package mrui.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import mrui.Data;
import mrui.Mrui;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResultsNewerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Mrui.saveResults: the automatic name, a counter instead of overwriting, ResultsNew3's writer. */
	@Test
	public void saveResultsKeepsTheEarlierFile() throws Exception
	{
		Mrui mrui = new Mrui();
		// These four preferences send the saves to the temporary root, and because overwriting is
		// off the second save cannot replace the first file.
		mrui.preferences.useLastWork = true;
		mrui.preferences.lastWorkDirectory = tmp.getRoot().getPath();
		mrui.preferences.saveResultsToCurrentDir = true;
		mrui.preferences.automaticallyOverwriteResult = false;
		Data d = new Data();
		double[][] s = {{1, 0.5, 0.25, 0.125}, {0, 0.1, 0.2, 0.3}};
		d.addSignal(s);
		d.setSaveNameOfFile("scan.mrui");
		d.findResult();
		d.result.nameOfAlgorithm = "X";
		d.result.addFID(0, 1);
		d.result.setResultAt(0, new double[] {2}, new double[] {3}, new double[] {0}, new double[] {40}, new double[] {5});
		d.result.setResultErrorAt(0, new double[] {0.2}, new double[] {0.3}, new double[] {0}, new double[] {0.4}, new double[] {0.5});
		d.result.addNames(new String[] {"NAA"}, 1);
		mrui.data = d;

		mrui.saveResults();
		mrui.saveResults();

		// The expected name is scan, taken from the save name, joined with _X from the algorithm
		// name.
		assertEquals(true, new File(tmp.getRoot(), "scan_X.results").exists());
		File second = new File(tmp.getRoot(), "scan_X_1.results");
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(second));
		ResultsNew3 r = (ResultsNew3) in.readObject();
		in.close();
		assertEquals(1, r.daSuppressedAmpl.length);
		Data back = r.loadResults();
		assertArrayEquals(s[0], back.getSignal(0)[0], 0);
		assertEquals("NAA", back.result.getNameAt(0));
		// Index 3 of the first peak holds 40, which was passed as the fourth array to setResultAt.
		assertEquals(40.0, back.result.getFIDAt(0).getResultOfOnePeak(0).elementAt(3));
	}
}
