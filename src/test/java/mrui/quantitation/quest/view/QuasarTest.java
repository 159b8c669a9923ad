/*
 * Drives the QUEST window with basis and data files written to a temporary folder. start writes
 * four basis files and one data file that mixes three of them, then opens the data in the 1D
 * window and the QUEST window. Tests add the basis through a file chooser that a background thread
 * answers, edit the lists and overall phase settings, and press Quantify, then wait for the
 * results window and the results file. Steps that open modal windows start with invokeLater, so
 * another thread can reach the dialogs they open.
 */
package mrui.quantitation.quest.view;

import static mrui.ComponentSearch.button;
import static mrui.ComponentSearch.dialog;
import static mrui.ComponentSearch.find;
import static mrui.ComponentSearch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.Random;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mrui.DataResult;
import mrui.DesktopWin;
import mrui.Mrui;
import mrui.Preferences;
import mrui.conversion.FileManagementRead;
import mrui.conversion.FileManagementWrite;
import mrui.quantitation.quest.controler.GUIWindow;
import mrui.utils.DecNumberField;

/**
 * The QUEST window: basis files added with "Add More", one taken out again, the fit from
 * "Quantify", and the overall phases kept as default.
 */
public class QuasarTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final int N = 512;
	static final double DT = 0.5;
	/**
	 * Line frequencies in Hz for each basis: Cr has two lines at -55 and -45, and AMP weights only
	 * the first three.
	 */
	static final double[][] HZ = {{-300}, {-55, -45}, {20}, {150}};
	static final double[] AMP = {3, 2, 1};

	private Mrui mrui;
	private Quasar quasar;
	/**
	 * Filled in the order NAA, Cr, Cho, Extra; they are chosen in that order and appear as
	 * Metabolite#1 to #4.
	 */
	private File[] basis = new File[4];

	File save(String name, double[][] signal) throws Exception {
		File f = new File(tmp.getRoot(), name + ".mrui");
		FileManagementWrite.SaveMruFromRawSignalS(f.getPath().replace(".mrui", ""), DT, 7.05, 300e6, 0, 0, 4.7,
				0, 0, N, new double[][][] {signal});
		return f;
	}

	/** Basis files NAA, Cr, Cho and Extra; the data is 3 NAA + 2 Cr + 1 Cho, damped, and noise. */
	@Before
	public void start() throws Exception {
		double[][] data = new double[2][N];
		String[] names = {"NAA", "Cr", "Cho", "Extra"};
		for (int m = 0; m < 4; m++) {
			double[][] b = new double[2][N];
			for (int k = 0; k < N; k++) {
				// t is in seconds: at k = 100, t = 0.05 s and the basis decay is exp(-0.4), about
				// 0.670.
				double t = k * DT / 1000;
				for (double f : HZ[m]) {
					b[0][k] += Math.exp(-8 * t) * Math.cos(2 * Math.PI * f * t);
					b[1][k] += Math.exp(-8 * t) * Math.sin(2 * Math.PI * f * t);
				}
				// with an extra damping of 4/s
				if (m < 3) {
					// The data adds exp(-4t) on top of the basis decay, so at k = 100 it holds
					// about 0.670 * 0.819 = 0.549 of AMP times the basis.
					data[0][k] += AMP[m] * Math.exp(-4 * t) * b[0][k];
					data[1][k] += AMP[m] * Math.exp(-4 * t) * b[1][k];
				}
			}
			// Extra, m = 3, is written as a basis file but left out of the data.
			basis[m] = save(names[m], b);
		}
		Random noise = new Random(7);
		for (int k = 0; k < N; k++) {
			data[0][k] += 0.02 * noise.nextGaussian();
			data[1][k] += 0.02 * noise.nextGaussian();
		}
		File f = save("data", data);
		SwingUtilities.invokeAndWait(() -> {
			mrui = new Mrui();
			mrui.preferences = new Preferences();
			mrui.preferences.lastWorkDirectory = tmp.getRoot().getPath();
			mrui.preferences.lastPriorDirectory = tmp.getRoot().getPath();
			Mrui.mainWindow = new DesktopWin(mrui);
			// The data is loaded on the event thread before the 1D and QUEST windows are opened on
			// it.
			mrui.data = FileManagementRead.loadFiles(new File[] {f}, mrui);
			Mrui.mainWindow.newMode1D(mrui);
			Mrui.mainWindow.newQuasarPK(mrui);
			quasar = Mrui.mainWindow.quasarPKWin;
		});
	}

	@After
	public void stop() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			Mrui.mainWindow.closeAllWindows(mrui);
			Mrui.mainWindow.dispose();
		});
	}

	/** Answers the file chooser with files, then the information message. */
	static void answer(File[] files) {
		// The background thread checks the showing dialogs up to 600 times, 50 ms apart, about 30
		// s in all, and ends silently if nothing appears.
		new Thread(() -> {
			boolean chosen = false;
			for (int i = 0; i < 600; i++) {
				for (Window w : Window.getWindows()) {
					if (!(w instanceof JDialog) || !w.isShowing())
						continue;
					Container c = ((JDialog) w).getContentPane();
					JFileChooser fc = find(c, JFileChooser.class);
					// The chooser's dialog may still be showing on the next pass, so chosen keeps
					// it from being answered twice.
					if (!chosen && fc != null) {
						chosen = true;
						SwingUtilities.invokeLater(() -> {
							fc.setSelectedFiles(files);
							fc.approveSelection();
						});
					} else if (chosen && find(c, JOptionPane.class) != null) {
						// Only after the chooser was answered does a dialog holding an option pane
						// count as the information message; OK ends the thread.
						SwingUtilities.invokeLater(() -> button(c, "OK").doClick());
						return;
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		}).start();
	}

	@Test
	public void questFitsTheBasisLeftAfterARemoval() throws Exception {
		// The answering thread starts first, because the click below waits on the event thread
		// while the modal chooser is open.
		answer(basis);
		SwingUtilities.invokeAndWait(() -> button(quasar.getContentPane(), ">>> Add More >>>").doClick());
		assertEquals(4, quasar.outMetaboliteList.size());
		// Extra came fourth
		SwingUtilities.invokeAndWait(() -> {
			// Metabolite#4 is Extra, so removing it leaves the three bases that make up the data.
			quasar.componentsWin.outList.setSelectedValue("Metabolite#4", false);
			button(quasar.getContentPane(), "< Remove <").doClick();
			quasar.overallPhasesWin.backsel.setSelectedIndex(0);
			quasar.overallPhasesWin.nbTrunc.setText("10");
		});
		assertEquals(3, quasar.outMetaboliteList.size());

		// invokeLater keeps the test thread free to wait for the results window instead of being
		// held by the fit.
		SwingUtilities.invokeLater(() -> button(quasar.getContentPane(), "Quantify").doClick());
		waitFor(() -> DesktopWin.bResultsWinPresent && Mrui.mainWindow.resultsWin.isShowing());
		DataResult r = mrui.data.result;
		assertEquals("QUEST", r.nameOfAlgorithm);
		assertEquals(3, r.getAmplitudeAt(0).size());
		for (int m = 0; m < 3; m++) {
			assertEquals("Metabolite#" + (m + 1), r.getNameAt(m));
			// Each amplitude may differ from AMP by 2 percent: 3 by 0.06, 2 by 0.04, 1 by 0.02.
			assertEquals(AMP[m], (Double) r.getAmplitudeAt(0).get(m), 0.02 * AMP[m]);
		}
		// saved after the window shows
		waitFor(() -> new File(tmp.getRoot(), "data_QUEST.results").exists());
	}

	@Test
	public void overallPhasesSavedAsDefaultComeBack() throws Exception {
		OverallPhasesWin opw = quasar.overallPhasesWin;
		SwingUtilities.invokeAndWait(() -> {
			quasar.opMode();
			opw.nbTrunc.setText("12");
			opw.cphi.setSelectedIndex(0);
			// DataBase > Save as default
			new GUIWindow(GUIWindow.SAVEASDEFAULT, quasar).actionPerformed(null);
			button(opw.getPhasesWin(), "Reset").doClick();
		});
		// Reset shows 25 and index 1, so the values 12 and 0 seen after Load default can only come
		// from default.op.
		assertEquals("25", opw.nbTrunc.getText());
		assertEquals(1, opw.cphi.getSelectedIndex());
		assertTrue(new File(tmp.getRoot(), "default.op").exists());
		SwingUtilities.invokeAndWait(() -> button(opw.getPhasesWin(), "Load default").doClick());
		assertEquals("12", opw.nbTrunc.getText());
		assertEquals(0, opw.cphi.getSelectedIndex());
		// The point count shown after the load equals the data length, N = 512.
		assertEquals("" + N, opw.nbPoints.getText());
	}

	/** Types c in the Set Concentration dialog of metabolite name and presses the named button. */
	void concentration(String name, String c, String press) throws Exception {
		// The name is set on the event thread before the button click that reads it.
		SwingUtilities.invokeAndWait(() -> quasar.currentMetaboliteName = name);
		// The dialog is modal, so the click is queued and the dialog is then found from the test
		// thread.
		SwingUtilities.invokeLater(() -> quasar.componentsWin.setConcentration.doClick());
		JDialog d = dialog("Set Concentration");
		SwingUtilities.invokeAndWait(() -> {
			find(d.getContentPane(), DecNumberField.class).setText(c);
			button(d.getContentPane(), press).doClick();
		});
		waitFor(() -> !d.isShowing());
		// An empty invokeAndWait lets the updates queued by the closing dialog run before the
		// checks.
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** Cancel writes nothing, and with no row selected the current metabolite gets the value. */
	@Test
	public void setConcentrationKeepsToTheCurrentMetabolite() throws Exception {
		answer(basis);
		SwingUtilities.invokeAndWait(() -> button(quasar.getContentPane(), ">>> Add More >>>").doClick());
		// With no row selected, the value goes to the metabolite named by currentMetaboliteName.
		SwingUtilities.invokeAndWait(() -> quasar.componentsWin.outList.clearSelection());
		concentration("Metabolite#2", "2.5", "Set Concentration");
		// Index 1 is Metabolite#2; the list entry and the metabolite hold the same text.
		assertEquals("conc= 2.5", quasar.outConcentrationList.get(1));
		assertEquals("conc= 2.5", quasar.metaboliteList.getMetabolite("Metabolite#2").getConcentration());
		SwingUtilities.invokeAndWait(() -> quasar.componentsWin.outList.setSelectedValue("Metabolite#1", false));
		concentration("Metabolite#1", "3", "Cancel");
		// After Cancel, Metabolite#1 keeps its earlier value of 1.0, not the typed 3.
		assertEquals("conc= 1.0", quasar.outConcentrationList.get(0));
		assertEquals("conc= 1.0", quasar.metaboliteList.getMetabolite("Metabolite#1").getConcentration());
	}

	/** A run after a cancel shows and saves its results. */
	@Test
	public void runAfterACancelSavesItsResults() throws Exception {
		answer(basis);
		SwingUtilities.invokeAndWait(() -> {
			button(quasar.getContentPane(), ">>> Add More >>>").doClick();
			quasar.overallPhasesWin.backsel.setSelectedIndex(0);
			quasar.overallPhasesWin.nbTrunc.setText("10");
		});
		File saved = new File(tmp.getRoot(), "data_QUEST.results");
		for (int run = 0; run < 2; run++) {
			SwingUtilities.invokeLater(() -> button(quasar.getContentPane(), "Quantify").doClick());
			// Each run must write the file again, since the previous one is deleted at the end of
			// every pass.
			waitFor(() -> saved.exists());
			// the first run's Cancel comes once its fit is over
			waitFor(() -> !quasar.progressBar.isDisplayable());
			SwingUtilities.invokeAndWait(() -> quasar.cancelThread());
			// assertTrue on delete fails if the run left no results file.
			assertTrue(saved.delete());
		}
	}
}
