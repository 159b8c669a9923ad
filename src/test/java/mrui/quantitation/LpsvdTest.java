package mrui.quantitation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.util.Random;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Test;

import mrui.ComponentSearch;
import mrui.Mrui;
import mrui.DataResult;
import mrui.utils.WholeNumberField;

public class LpsvdTest {

	// three lines in sample units: frequency (cycles/sample), damping (per sample), amplitude, phase
	static final double[] F = { -0.1, 0.05, 0.2 }, D = { 0.01, 0.02, 0.005 }, A = { 10, 5, 3 },
			P = { 0.3, -1.0, 2.0 };

	static double at(Vector v, int i) {
		return ((Double) v.elementAt(i)).doubleValue();
	}

	/** The non-interactive fit, with 4 leading points dropped, finds all four parameters of each line. */
	@Test
	public void recoversThreeComponents() {
		Mrui mrui = new Mrui();
		mrui.data.stepTime = 0.5;
		int n = 256;
		double[][] x = new double[2][n];
		Random noise = new Random(3);
		for (int k = 0; k < n; k++) {
			for (int c = 0; c < 3; c++) {
				double e = A[c] * Math.exp(-D[c] * k), w = P[c] + 2 * Math.PI * F[c] * k;
				x[0][k] += e * Math.cos(w);
				x[1][k] += e * Math.sin(w);
			}
			x[0][k] += 0.01 * noise.nextGaussian();
			x[1][k] += 0.01 * noise.nextGaussian();
		}
		mrui.data.addSignal(x);

		// Fits all 256 points, dropping the first 4, with 3 components; the result goes to
		// data.result.
		new Lpsvd(mrui, n, 4, 3, 0);

		DataResult r = mrui.data.result;
		assertEquals(3, r.getAmplitudeAt(0).size());
		for (int c = 0; c < 3; c++) {
			int j = 0;
			while (Math.abs(at(r.getFrequencyAt(0), j) - F[c]) > 1e-3) j++;
			assertEquals(D[c], at(r.getDampingAt(0), j), 1e-4);
			assertEquals(A[c], at(r.getAmplitudeAt(0), j), 0.01);
			assertEquals(P[c], at(r.getPhaseAt(0), j), 0.005);
			// the error estimate (unit noise) ran too
			double e = at(r.getAmplitudeErrorAt(0), j);
			assertTrue(e > 0 && e < 1);
		}
	}

	/** Too few points left after the dropped ones: the native fit fails and no component is stored. */
	@Test
	public void failedFitStoresNoComponent() {
		Mrui mrui = new Mrui();
		mrui.data.stepTime = 0.5;
		mrui.data.addSignal(new double[][] { new double[16], new double[16] });
		// With 14 of 16 points dropped, only 2 are left for 3 components.
		new Lpsvd(mrui, 16, 14, 3, 0);
		assertEquals(0, mrui.data.result.getAmplitudeAt(0).size());
	}

	/** The dialog refuses more points than the signal holds: 1000 for 256 stays open, then Cancel. */
	@Test
	public void dialogRefusesMorePointsThanTheSignal() throws Exception {
		Mrui mrui = new Mrui();
		mrui.data.stepTime = 0.5;
		mrui.data.addSignal(new double[][] { new double[256], new double[256] });
		boolean[] stayed = new boolean[1];
		// new Lpsvd(mrui) blocks in its modal dialog, so that dialog is driven from a thread
		// started first.
		new Thread(() -> {
			try {
				JDialog d = ComponentSearch.dialog("LPSVD Quantitation");
				SwingUtilities.invokeAndWait(() -> {
					// the details panel, third of the dialog's panel, holds the points field second
					Container details = (Container) ((Container) d.getContentPane().getComponent(0)).getComponent(2);
					((WholeNumberField) details.getComponent(1)).setText("1000");
					ComponentSearch.button(d.getContentPane(), "LPSVD").doClick();
				});
				// Read after the click: if the dialog still shows, the 1000 was refused.
				stayed[0] = d.isShowing();
				SwingUtilities.invokeAndWait(() -> ComponentSearch.button(d.getContentPane(), "Cancel").doClick());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		new Lpsvd(mrui);
		// The constructor returns only after Cancel has closed the dialog, so stayed is set by
		// then.
		assertTrue(stayed[0]);
	}
}
