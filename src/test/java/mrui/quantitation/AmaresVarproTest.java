package mrui.quantitation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.Random;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import mrui.Data;
import mrui.DesktopWin;
import mrui.Mrui;
import mrui.Preferences;

/**
 * AMARES and VARPRO from the Quantitation menu on a made three-line signal (0.5 ms, 512 points):
 * starting values typed in the window's table, Start, the fit in data.result and the results
 * window.
 */
public class AmaresVarproTest
{
	static final double DT = 0.5;
	// frequency (Hz), line width (Hz, the damping over pi), amplitude, phase (rad)
	static final double[] HZ = {-200, 100, 400}, LW = {8, 12, 5}, A = {10, 5, 3}, P = {0.3, -1.0, 2.0};

	private Mrui mrui;

	/** Three lines, Lorentzian or Gaussian, in a little noise, shown in the 1D window. */
	private void open(boolean gauss) throws Exception
	{
		Data d = new Data();
		d.setStepTime(DT);
		double[][] s = new double[2][512];
		Random noise = new Random(1);
		for (int n = 0; n < 512; n++)
			for (int k = 0; k < 3; k++)
			{
				// Damping per point from the line width: 8 Hz × π × 0.0005 s ≈ 0.0126, so the
				// first line falls to e^-1 after about 80 points.
				double dp = LW[k] * Math.PI * DT / 1000;
				double e = A[k] * (gauss ? Math.exp(-dp * dp * n * n) : Math.exp(-dp * n));
				// 2π × HZ × DT/1000 is the turn per point, e.g. -200 Hz at 0.5 ms gives -0.2π,
				// plus the line's phase.
				double w = 2 * Math.PI * HZ[k] * DT / 1000 * n + P[k];
				// Noise is drawn inside the line loop, three draws per point and channel; seed 1
				// keeps the signal the same on every run.
				s[0][n] += e * Math.cos(w) + 0.01 * noise.nextGaussian();
				s[1][n] += e * Math.sin(w) + 0.01 * noise.nextGaussian();
			}
		d.addSignal(s);
		// The windows are built on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			mrui = new Mrui();
			mrui.preferences = new Preferences();
			mrui.preferences.automaticallySaveResults = false;
			mrui.data = d;
			Mrui.mainWindow = new DesktopWin(mrui);
			Mrui.mainWindow.newMode1D(mrui);
		});
	}

	@After
	public void stop() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			Mrui.mainWindow.closeAllWindows(mrui);
			Mrui.mainWindow.dispose();
		});
	}

	private static <T> T find(Container c, Class<T> type, String text)
	{
		for (Component k : c.getComponents())
		{
			// The cast to AbstractButton runs only when text is given, so text must be null for
			// any other type.
			if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText())))
				return type.cast(k);
			if (k instanceof Container)
			{
				T t = find((Container) k, type, text);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** Types the rows into the window's table (adding rows with its first button), then Start. */
	private void run(JInternalFrame win, Object[][] rows) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			JTable t = find(win, JTable.class, null);
			for (int r = 0; r < rows.length; r++)
			{
				// Rows past the table's end are added with the window's own button, "Add peak" in
				// AMARES and "Add component" otherwise.
				if (r >= t.getRowCount())
					find(win, AbstractButton.class, win.getTitle().equals("AMARES") ? "Add peak" : "Add component").doClick();
				for (int c = 0; c < rows[r].length; c++)
					if (rows[r][c] != null)
						t.setValueAt(rows[r][c], r, c);
			}
		});
		// Start waits in the modal progress bar until the fit is shown
		SwingUtilities.invokeLater(() -> find(win, AbstractButton.class, "Start").doClick());
		// Polls the results-window flag every 50 ms, for at most 600 × 50 ms = 30 s.
		for (int i = 0; i < 600 && !DesktopWin.bResultsWinPresent; i++)
			Thread.sleep(50);
		// An empty task flushes the events queued before it, so the visibility checks see the
		// finished state.
		SwingUtilities.invokeAndWait(() -> {});
		assertTrue(Mrui.mainWindow.resultsWin.isVisible());
		assertFalse(win.isVisible());
	}

	private static double at(Vector v, int k)
	{
		return (Double) v.get(k);
	}

	/** Frequency (Hz), line width (Hz) and amplitude of each line as data.result holds them. */
	private void check(String algorithm, int fixed)
	{
		assertEquals(algorithm, mrui.data.result.nameOfAlgorithm);
		assertEquals(3, mrui.data.result.getAmplitudeAt(0).size());
		for (int k = 0; k < 3; k++)
		{
			// The line whose frequency was typed as Fixed is not compared with the made values.
			if (k == fixed)
				continue;
			// The result holds frequency as Hz × DT/1000, so -200 Hz is stored as -0.1.
			assertEquals(HZ[k], at(mrui.data.result.getFrequencyAt(0), k) * 1000 / DT, 0.05);
			assertEquals(LW[k], at(mrui.data.result.getDampingAt(0), k) * 1000 / DT / Math.PI, 0.05);
			assertEquals(A[k], at(mrui.data.result.getAmplitudeAt(0), k), 0.01 * A[k]);
			assertEquals(P[k], at(mrui.data.result.getPhaseAt(0), k), 0.01);
		}
	}

	@Test
	public void amaresFitsTheLines() throws Exception
	{
		open(false);
		SwingUtilities.invokeAndWait(() -> mrui.amares());
		// The FID view stays disabled while the AMARES window is open and is enabled again after
		// the fit.
		assertFalse(Mrui.mainWindow.mode1DWin.mViewFID.isEnabled());
		run(Mrui.mainWindow.amaresPKWin, new Object[][] {{"NAA", -197.0, null, 10.0}, {"Cr", 103.0, null, 10.0},
				{"Cho", 403.0, null, 10.0}});
		check("AMARES", -1);
		assertEquals("Cr", mrui.data.result.getNameAt(1));
		assertFalse(DesktopWin.bAmaresWinPresent);
		assertTrue(Mrui.mainWindow.mode1DWin.mViewFID.isEnabled());
		// the Cramer-Rao errors of the fit (unit noise)
		double e = at(mrui.data.result.getAmplitudeErrorAt(0), 0);
		assertTrue(e > 0 && e < 1);
	}

	/** Gaussian lines; a Fixed frequency, 0.5 Hz off, stays where it was typed. */
	@Test
	public void amaresHoldsAFixedFrequency() throws Exception
	{
		open(true);
		SwingUtilities.invokeAndWait(() -> {
			mrui.amares();
			find(Mrui.mainWindow.amaresPKWin, JComboBox.class, null).setSelectedItem("Gaussian");
		});
		run(Mrui.mainWindow.amaresPKWin, new Object[][] {{null, -197.0, null, 10.0}, {null, 103.0, null, 10.0},
				{null, 400.5, "Fixed", 10.0}});
		check("AMARES", 2);
		// A fixed frequency comes back exactly as typed: 400.5 × 0.5/1000 = 0.20025.
		assertEquals(400.5 * DT / 1000, at(mrui.data.result.getFrequencyAt(0), 2), 1e-15);
		assertEquals(1, mrui.data.result.getTypeAt(0, 2));
	}

	@Test
	public void varproFitsTheLines() throws Exception
	{
		open(false);
		SwingUtilities.invokeAndWait(() -> mrui.varpro());
		JInternalFrame win = find(Mrui.mainWindow.getContentPane(), Varpro.class, null);
		run(win, new Object[][] {{null, -197.0, 10.0}, {null, 103.0, 10.0}, {null, 403.0, 10.0}});
		check("VARPRO", -1);
	}
}
