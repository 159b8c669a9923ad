package mrui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.event.ActionEvent;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import mrui.ComponentSearch;
import mrui.Data;

/**
 * The pH of the results window from the PCr line given in its dialog.
 */
public class pHTest {
	/** Runs calculate, answers its dialog on the event thread and returns what it gave. */
	private static Object calculate(Data data, Consumer<JDialog> answer) throws Exception {
		// "none" tells a calculate that never returned apart from one that returned null.
		AtomicReference<Object> got = new AtomicReference<>("none");
		// calculate blocks on its modal dialog, so it runs off the test thread while the answer
		// runs on the event thread.
		Thread t = new Thread(() -> got.set(new pH(true).calculate(data, null)));
		t.start();
		JDialog d = ComponentSearch.dialog("Frequency of PCr line");
		SwingUtilities.invokeAndWait(() -> answer.accept(d));
		// A bounded wait: a hang shows as "none" instead of stalling the test.
		t.join(5000);
		return got.get();
	}

	/** Escape on the frequency dialog cancels: no pH, nothing computed from a zero frequency. */
	@Test
	public void escapeCancels() throws Exception {
		assertNull(calculate(new Data(), d -> {
			// the action Escape is bound to
			JOptionPane op = ComponentSearch.find(d.getContentPane(), JOptionPane.class);
			// JOptionPane binds Escape to its "close" action; calling it cancels as the key does.
			op.getActionMap().get("close").actionPerformed(new ActionEvent(op, 0, "close"));
		}));
	}

	/** PCr at 0 Hz fitted before Pi 4.9 ppm above it (121.5 MHz, 0.5 ms): pH 6.75 + log(1.63/0.79). */
	@Test
	public void piFittedAfterPCrGivesThePH() throws Exception {
		Data data = new Data();
		data.transmitterFreq = 121.5e6;
		data.stepTime = 0.5;
		data.findResult();
		data.addSignal(new double[2][64]);
		data.result.addFID(0, 1);
		// Pi at 4.9 ppm of 121.5 MHz is 595.35 Hz. Times the 0.5 ms step that gives 0.2977 cycles
		// per point.
		double[] z = {0, 0}, e = {0.01, 0.01}, f = {0, 4.9 * 121.5 * 0.5 / 1000};
		data.result.setResultAt(0, new double[] {1, 1}, z, z, f, z, new int[2]);
		data.result.setResultErrorAt(0, e, e, e, e, e);
		Double[] ph = (Double[]) calculate(data, d -> {
			// The PCr line is given at 0.
			ComponentSearch.find(d.getContentPane(), DecNumberField.class).setText("0");
			ComponentSearch.button(d.getContentPane(), "OK").doClick();
		});
		assertEquals(6.75 + Math.log10(1.63 / 0.79), ph[0], 1e-9);
	}
}
