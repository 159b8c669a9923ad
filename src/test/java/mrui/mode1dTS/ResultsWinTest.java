/*
 * Drives the desktop program through HLSVD on a synthetic file: three decaying lines with slight
 * seeded noise are written as a .mrui file, opened in 1D mode on a fresh main window, fitted
 * through Quantitation > HLSVD and its dialog, and the peak table and correlation window are
 * checked. The test then closes all windows, reopens the results file the fit saved through
 * results mode's file chooser, and expects the same peak table. Swing work goes through
 * invokeAndWait or invokeLater, waitFor polls for windows that actions open, and the @After method
 * closes and disposes the main window.
 */
package mrui.mode1dTS;

import static mrui.ComponentSearch.button;
import static mrui.ComponentSearch.find;
import static mrui.ComponentSearch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.Random;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mrui.DesktopWin;
import mrui.Mrui;
import mrui.Preferences;
import mrui.conversion.FileManagementRead;
import mrui.conversion.FileManagementWrite;
import mrui.utils.WholeNumberField;

/**
 * HLSVD from the Quantitation menu on a made three-line signal, its results window, and the
 * results file saved with it opened again in results mode.
 */
public class ResultsWinTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Line frequencies in Hz and amplitudes; with DT in milliseconds, 512 points span 256 ms.
	 */
	static final double[] HZ = {-200, 50, 300}, AMP = {10, 5, 2};
	static final int N = 512;
	static final double DT = 0.5;

	private Mrui mrui;

	@After
	public void stop() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			Mrui.mainWindow.closeAllWindows(mrui);
			Mrui.mainWindow.dispose();
		});
	}

	/** An item of the main window's menu bar */
	static JMenuItem menuItem(String menu, String item) {
		JMenuBar bar = Mrui.mainWindow.getJMenuBar();
		for (int m = 0; m < bar.getMenuCount(); m++)
			if (menu.equals(bar.getMenu(m).getText()))
				for (int i = 0; i < bar.getMenu(m).getItemCount(); i++) {
					JMenuItem it = bar.getMenu(m).getItem(i);
					if (it != null && item.equals(it.getText()))
						return it;
				}
		throw new AssertionError("no menu item " + item);
	}

	/** The showing dialog that holds a component of this type, or null */
	static JDialog dialogWith(Class<?> type) {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && find(((JDialog) w).getContentPane(), type) != null)
				return (JDialog) w;
		return null;
	}

	/**
	 * Reads every cell as a String, so a table holding another cell type would fail here with a
	 * ClassCastException.
	 */
	private String[][] cells(JTable t) {
		String[][] c = new String[t.getRowCount()][t.getColumnCount()];
		for (int r = 0; r < c.length; r++)
			for (int k = 0; k < c[r].length; k++)
				c[r][k] = (String) t.getValueAt(r, k);
		return c;
	}

	@Test
	public void hlsvdShowsTheLinesAndTheSavedResultsOpenAgain() throws Exception {
		double[][] sig = new double[2][N];
		// A fixed seed gives the same noise, and so the same fitted values, on every run.
		Random noise = new Random(2);
		for (int k = 0; k < N; k++) {
			double t = k * DT / 1000;
			for (int c = 0; c < 3; c++) {
				// t is in seconds because DT is in milliseconds; each line decays at 20 per
				// second.
				sig[0][k] += AMP[c] * Math.exp(-20 * t) * Math.cos(2 * Math.PI * HZ[c] * t);
				sig[1][k] += AMP[c] * Math.exp(-20 * t) * Math.sin(2 * Math.PI * HZ[c] * t);
			}
			sig[0][k] += 0.01 * noise.nextGaussian();
			sig[1][k] += 0.01 * noise.nextGaussian();
		}
		File f = new File(tmp.getRoot(), "three.mrui");
		// The writer is given the path without its extension, and loadFiles below opens
		// three.mrui, so the writer adds it back.
		FileManagementWrite.SaveMruFromRawSignalS(f.getPath().replace(".mrui", ""), DT, 3, 128e6, 0, 0, 4.7,
				0, 0, N, new double[][][] {sig});
		SwingUtilities.invokeAndWait(() -> {
			mrui = new Mrui();
			mrui.preferences = new Preferences();
			// Both directories point at the temporary folder, where the test later expects
			// three_HLSVD.results.
			mrui.preferences.lastWorkDirectory = tmp.getRoot().getPath();
			mrui.preferences.saveResultsDirectory = tmp.getRoot().getPath();
			Mrui.mainWindow = new DesktopWin(mrui);
			mrui.data = FileManagementRead.loadFiles(new File[] {f}, mrui);
			Mrui.mainWindow.newMode1D(mrui);
		});

		// Quantitation > HLSVD: the dialog asks for 3 components
		SwingUtilities.invokeLater(() -> menuItem("Quantitation", "HLSVD").doClick());
		// The menu click goes through invokeLater so the test thread is not held by the dialog it
		// opens; the thread then polls until that dialog shows.
		waitFor(() -> dialogWith(WholeNumberField.class) != null);
		JDialog d = dialogWith(WholeNumberField.class);
		assertEquals("HLSVD Quantitation", d.getTitle());
		SwingUtilities.invokeAndWait(() -> {
			find(d.getContentPane(), WholeNumberField.class).setText("3");
			button(d.getContentPane(), "HLSVD").doClick();
		});
		// The results window showing marks the end of the fit.
		waitFor(() -> DesktopWin.bResultsWinPresent && Mrui.mainWindow.resultsWin.isShowing());

		assertEquals(3, mrui.data.result.getAmplitudeAt(0).size());
		ResultsWin win = Mrui.mainWindow.resultsWin;
		// Row order is not relied on: column 1's frequencies are sorted before each is compared
		// with HZ within 0.05 Hz.
		String[][] table = cells(win.tPeak);
		assertEquals("Frequency (Hz)", win.tPeak.getColumnName(1));
		double[] hz = new double[3];
		for (int r = 0; r < 3; r++)
			hz[r] = Double.parseDouble(table[r][1]);
		Arrays.sort(hz);
		for (int c = 0; c < 3; c++)
			assertEquals(HZ[c], hz[c], 0.05);
		assertEquals("HLSVD", win.tNameOfAlgorithm.getText());

		// the correlation window: C[a][b]/sqrt(C[a][a]C[b][b]) of the covariance kept
		SwingUtilities.invokeAndWait(() -> win.correlation());
		JTable corr = Mrui.mainWindow.correlationWin.tCorrelation;
		// completeErrors holds a 12 x 12 covariance row by row, entry (a, b) at a * 12 + b.
		double[] fish = mrui.data.result.completeErrors;
		assertEquals(12, corr.getRowCount());
		// Cell (5, 6) showing 1.00 means column k holds parameter k - 1, which is why cell (5, 5)
		// is compared with the correlation of parameters 5 and 4.
		assertEquals("1.00", corr.getValueAt(5, 6));
		assertEquals(ResultsWin.FIXED.format(fish[5 * 12 + 4] / Math.sqrt(fish[5 * 12 + 5] * fish[4 * 12 + 4])),
				corr.getValueAt(5, 5));

		// saved after the fit, it opens again from the wizard's Results
		File saved = new File(tmp.getRoot(), "three_HLSVD.results");
		// The fit saves on its own; the name joins the data file's base name and the algorithm.
		assertTrue(saved.exists());
		// the correlation window closes with the results
		SwingUtilities.invokeAndWait(() -> Mrui.mainWindow.closeAllWindows(mrui));
		// closeAllWindows must clear the correlation window's flag as well as closing the results.
		assertFalse(DesktopWin.bCorrelationWinPresent);
		// modeResults opens a file chooser, so it is started with invokeLater and the test thread
		// fills in the chooser once it shows.
		SwingUtilities.invokeLater(() -> mrui.modeResults());
		waitFor(() -> dialogWith(JFileChooser.class) != null);
		JFileChooser fc = find(dialogWith(JFileChooser.class).getContentPane(), JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			// Selecting the file and approving acts as choosing it in the chooser.
			fc.setSelectedFile(saved);
			fc.approveSelection();
		});
		waitFor(() -> DesktopWin.bResultsWinPresent && Mrui.mainWindow.resultsWin.isShowing());
		// Reopening a results file brings the 1D window back too.
		assertTrue(DesktopWin.bMode1DWinPresent);
		// The reopened table must match the table read after the fit, cell for cell as strings.
		assertTrue(Arrays.deepEquals(table, cells(Mrui.mainWindow.resultsWin.tPeak)));
	}
}
