/*
 * Builds one plot of a single peak's frequency across all signals, with a standard deviation for
 * each signal, from the fit result held by the shared Data. The values are computed once in the
 * constructor and handed to an EvolutionPlot as a single named series.
 */
package mrui.mode1dTS;

import java.awt.BorderLayout;

import javax.swing.JInternalFrame;

import mrui.DataResult;
import mrui.Mrui;

/**
 * Internal frame showing the frequency (Hz) of one peak against the signal number.
 */
public class FreqEvolutionWin extends JInternalFrame
{
	private Mrui mrui;

	public FreqEvolutionWin(Mrui mrui, int peak) {
		super("Frequency evolution", true, true, true, true);
		this.mrui = mrui;
		setBounds(mrui.preferences.frequencyEvolutionWinBounds);
		DataResult result = mrui.data.result;
		double[] v = new double[result.getSignalsNb()];
		double[] e = new double[v.length];
		for (int i = 0; i < v.length; i++) {
			// The false argument keeps the frequency and its error in Hz, matching the axis label,
			// whatever the ppm preference is.
			v[i] = ResultsWin.frequency(mrui.data, ParamEvolutionWin.value(result.getFrequencyAt(i), peak), false);
			e[i] = ResultsWin.frequencyError(mrui.data, ParamEvolutionWin.value(result.getFrequencyErrorAt(i), peak), false);
		}
		EvolutionPlot plot = new EvolutionPlot(mrui.preferences, "Frequency (Hz)");
		// The series is named after the peak as labelled in the first signal's result.
		plot.setSeries(new String[] {ResultsWin.peakName(result.getFIDAt(0), peak)}, new double[][] {v},
				new double[][] {e});
		getContentPane().add(plot, BorderLayout.CENTER);
		GUIResults.listen(GUIResults.FREQEVOLUTIONWIN, this, mrui);
		setVisible(true);
	}

	/** The close button closes through DesktopWin, which closes the frame. */
	public void doDefaultCloseAction() {
		Mrui.mainWindow.closeFreqEvolutionWin();
	}

	public boolean isActive() {
		return isSelected();
	}
}
