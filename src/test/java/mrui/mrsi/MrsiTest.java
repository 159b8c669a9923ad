/*
 * Drives the application's Swing windows end to end on signals written to a temporary folder. Each
 * test builds a fresh main window on the event thread, answers file choosers and dialogs from the
 * test thread, waits for windows to appear, and checks fitted amplitudes held in the data result.
 * The first test opens a four-signal file as a 2 x 2 grid, deselects one voxel with a synthetic
 * click, runs HLSVD from the menu, and checks the result table and the exit from MRSI mode. The
 * second runs batch quantitation on two files and reopens each results file it wrote in results
 * mode.
 */
package mrui.mrsi;

import static mrui.ComponentSearch.button;
import static mrui.ComponentSearch.choose;
import static mrui.ComponentSearch.dialog;
import static mrui.ComponentSearch.find;
import static mrui.ComponentSearch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mrui.DesktopWin;
import mrui.Mrui;
import mrui.Preferences;
import mrui.conversion.FileManagementWrite;
import mrui.utils.WholeNumberField;

/**
 * MRSI mode on a made 2 x 2 grid with one voxel deselected, and batch mode on two made files.
 */
public class MrsiTest {
	/**
	 * Each test gets a new folder, and start points the work and results directories at it, so
	 * chosen and written files all live there.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * N points per signal and DT as a step in ms, which write divides by 1000 to get seconds.
	 */
	static final int N = 256;
	static final double DT = 0.5;
	private Mrui mrui;

	@Before
	public void start() throws Exception {
		// The setup builds Swing components, so it runs on the event thread; the static main
		// window is replaced for every test.
		SwingUtilities.invokeAndWait(() -> {
			mrui = new Mrui();
			mrui.preferences = new Preferences();
			mrui.preferences.lastWorkDirectory = tmp.getRoot().getPath();
			mrui.preferences.saveResultsDirectory = tmp.getRoot().getPath();
			// Automatic saving is off, yet the batch test still expects results files, so those
			// files come from batch mode itself.
			mrui.preferences.automaticallySaveResults = false;
			Mrui.mainWindow = new DesktopWin(mrui);
		});
	}

	@After
	public void stop() throws Exception {
		// All windows are closed before the main window is disposed, so the next test starts with
		// none left open.
		SwingUtilities.invokeAndWait(() -> {
			Mrui.mainWindow.closeAllWindows(mrui);
			Mrui.mainWindow.dispose();
		});
	}

	/** A .mrui of signals with one 100 Hz line each, of amplitudes amp */
	private File write(String name, double... amp) throws Exception {
		// For each signal k, s[k][0] holds the real part and s[k][1] the imaginary part of a 100
		// Hz line decaying at 30 per second.
		double[][][] s = new double[amp.length][2][N];
		for (int k = 0; k < amp.length; k++)
			for (int i = 0; i < N; i++) {
				// At the last point, i = 255, t = 0.1275 s and the decay factor is exp(-3.825),
				// about 0.022 of the amplitude.
				double t = i * DT / 1000, a = amp[k] * Math.exp(-30 * t);
				s[k][0][i] = a * Math.cos(2 * Math.PI * 100 * t);
				s[k][1][i] = a * Math.sin(2 * Math.PI * 100 * t);
			}
		File f = new File(tmp.getRoot(), name + ".mrui");
		// The writer takes the path without its extension, so the file it writes is f, the file
		// the tests choose.
		FileManagementWrite.SaveMruFromRawSignalS(f.getPath().replace(".mrui", ""), DT, 3, 128e6, 0, 0, 4.7, 0, 0, N, s);
		return f;
	}

	/** Sets the first number field of the dialog and presses its button */
	static void answer(String title, String number, String buttonText) throws Exception {
		// The dialog is looked up from the test thread, then filled and clicked on the event
		// thread; a null number leaves the field's default.
		JDialog d = dialog(title);
		SwingUtilities.invokeAndWait(() -> {
			if (number != null)
				find(d.getContentPane(), WholeNumberField.class).setText(number);
			button(d.getContentPane(), buttonText).doClick();
		});
	}

	@Test
	public void hlsvdFitsTheSelectedVoxelsAndShowsThemInTheTable() throws Exception {
		File f = write("grid", 1, 2, 3, 4);
		// invokeLater leaves the test thread free to answer the file chooser and the grid dialog
		// that follow.
		SwingUtilities.invokeLater(() -> mrui.modeMrsi());
		choose(f);
		answer("MRSI grid", null, "OK"); // the default is the 2 x 2 square
		waitFor(() -> Mrui.mainWindow.mrsi != null);
		Mrsi mrsi = Mrui.mainWindow.mrsi;
		assertTrue(mrui.mrsiMode);
		assertTrue(mrsi.mrsiWaterMriMap.isShowing());

		// a click on voxel [1][0], signal 1, leaves it out
		SwingUtilities.invokeAndWait(() -> {
			// Mrsi.cell gives the rectangle of one voxel of the 2 x 2 grid over the map's current
			// size, and the click lands at its centre.
			Rectangle r = Mrsi.cell(1, 0, 2, 2, mrsi.waterMap.getWidth(), mrsi.waterMap.getHeight());
			mrsi.waterMap.dispatchEvent(new MouseEvent(mrsi.waterMap, MouseEvent.MOUSE_CLICKED, 0, 0,
					r.x + r.width / 2, r.y + r.height / 2, 1, false));
		});
		assertFalse(mrsi.mrsiSelection.isSelected(1, 0));

		// The HLSVD item is found by its text; invokeLater is used because its click opens the
		// dialog that answer fills next.
		JMenuBar bar = Mrui.mainWindow.getJMenuBar();
		for (int m = 0; m < bar.getMenuCount(); m++)
			if ("Quantitation".equals(bar.getMenu(m).getText()))
				for (int i = 0; i < bar.getMenu(m).getItemCount(); i++)
					if (bar.getMenu(m).getItem(i) != null && "HLSVD".equals(bar.getMenu(m).getItem(i).getText())) {
						AbstractButton item = bar.getMenu(m).getItem(i);
						SwingUtilities.invokeLater(item::doClick);
					}
		// One component, which matches the single line in each written signal.
		answer("HLSVD", "1", "HLSVD");
		waitFor(() -> mrsi.mrsiResultTable != null && mrsi.mrsiResultTable.isShowing());
		// An empty invokeAndWait lets the events queued before it run first.
		SwingUtilities.invokeAndWait(() -> {}); // the maps follow the table in the same event

		// The deselected voxel gets amplitude 0, and the others keep their written amplitudes 1, 3
		// and 4.
		double[] amp = {1, 0, 3, 4};
		for (int i = 0; i < 4; i++)
			assertEquals(amp[i], (Double) mrui.data.result.getAmplitudeAt(i).get(0), 0.01);
		JTable t = mrsi.mrsiResultTable.getTable();
		assertEquals(3 + 2, t.getRowCount()); // three voxels, mean and SD
		assertEquals("(2, 2)", t.getValueAt(2, 0));
		assertEquals(4, Double.parseDouble((String) t.getValueAt(2, 1)), 0.01);
		assertEquals("Mean", t.getValueAt(3, 0));
		// The mean counts only the three selected voxels: (1 + 3 + 4) / 3 = 8/3, about 2.667.
		assertEquals(8 / 3., Double.parseDouble((String) t.getValueAt(3, 1)), 0.01);
		assertEquals(1, mrsi.mrsiResultMap.size());

		// leaving the 1D window leaves MRSI mode
		SwingUtilities.invokeAndWait(() -> Mrui.mainWindow.closeAllWindows(mrui));
		assertFalse(mrui.mrsiMode);
		assertNull(Mrui.mainWindow.mrsi);
		assertFalse(mrsi.mrsiWaterMriMap.isShowing());
	}

	@Test
	public void batchWritesResultsThatOpenInResultsMode() throws Exception {
		File a = write("a", 2), b = write("b", 5, 7);
		SwingUtilities.invokeLater(() -> mrui.modeBatch());
		choose(a, b);
		// The dialog title carries the file count, and one component is asked for, as in the first
		// test.
		answer("Batch quantitation of 2 files", "1", "OK");
		JDialog report = dialog("Batch");
		String text = (String) find(report.getContentPane(), JOptionPane.class).getMessage();
		// The report is disposed after its message is read, so it does not stay open over the
		// checks.
		SwingUtilities.invokeAndWait(report::dispose);

		double[][] amp = {{2}, {5, 7}};
		// Results are named after each input file with an _HLSVD.results suffix in the results
		// directory.
		File[] results = {new File(tmp.getRoot(), "a_HLSVD.results"), new File(tmp.getRoot(), "b_HLSVD.results")};
		for (int k = 0; k < 2; k++) {
			assertTrue(text, text.contains(results[k].getPath()));
			File r = results[k];
			SwingUtilities.invokeLater(() -> mrui.modeResults());
			choose(r);
			waitFor(() -> DesktopWin.bResultsWinPresent && Mrui.mainWindow.resultsWin.isShowing());
			assertEquals(amp[k].length, mrui.data.getSignalsNb());
			for (int i = 0; i < amp[k].length; i++)
				assertEquals(amp[k][i], (Double) mrui.data.result.getAmplitudeAt(i).get(0), 0.01);
			// Windows are closed before the next file is opened in results mode.
			SwingUtilities.invokeAndWait(() -> Mrui.mainWindow.closeAllWindows(mrui));
		}
	}
}
