package mrui.mode1dTS;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;

import mrui.DataResult;
import mrui.Mrui;

/**
 * Internal frame showing the amplitude of the selected peaks against the signal number.
 */
public class ParamEvolutionWin extends JInternalFrame
{
	/**
	 * Kept for update(), which reads the results of mrui.data each time.
	 */
	private Mrui mrui;

	public JPanel displayPanel = new JPanel(new BorderLayout());
	private EvolutionPlot plot;

	/**
	 * sel holds one flag per row of the peak table of the signal shown.
	 */
	public ParamEvolutionWin(Mrui mrui, boolean[] sel) {
		super("Parameter evolution", true, true, true, true);
		this.mrui = mrui;
		setBounds(mrui.preferences.paramEvolutionWinBounds);
		plot = new EvolutionPlot(mrui.preferences, "Amplitude");
		displayPanel.add(plot, BorderLayout.CENTER);
		setContentPane(displayPanel);
		GUIResults.listen(GUIResults.PARAMEVOLUTIONWIN, this, mrui);
		update(sel);
		setVisible(true);
	}

	/* Shows the peaks selected in sel */
	public void update(boolean[] sel) {
		DataResult result = mrui.data.result;
		Vector names = new Vector(), values = new Vector(), errors = new Vector();
		// One series per selected peak, in peak order. With no flag set, the plot gets empty
		// series.
		for (int k = 0; k < sel.length; k++) {
			if (!sel[k])
				continue;
			double[] v = new double[result.getSignalsNb()];
			double[] e = new double[v.length];
			for (int i = 0; i < v.length; i++) {
				// A signal with fewer peaks than k gives NaN for that point instead of failing.
				v[i] = value(result.getAmplitudeAt(i), k);
				e[i] = value(result.getAmplitudeErrorAt(i), k);
			}
			// Series names come from the first signal's fit.
			names.addElement(ResultsWin.peakName(result.getFIDAt(0), k));
			values.addElement(v);
			errors.addElement(e);
		}
		plot.setSeries((String[]) names.toArray(new String[0]), (double[][]) values.toArray(new double[0][]),
				(double[][]) errors.toArray(new double[0][]));
	}

	/** Element k of a vector of Double, NaN if there is none */
	static double value(Vector v, int k) {
		// Returns NaN for a null vector or a k past its end. A negative k or a non-Double element
		// throws.
		return (v == null || k >= v.size()) ? Double.NaN : ((Double) v.elementAt(k)).doubleValue();
	}

	/** The close button closes through DesktopWin, which closes the frame. */
	public void doDefaultCloseAction() {
		Mrui.mainWindow.closeParamEvolutionWin();
	}

	public boolean isActive() {
		return isSelected();
	}
}
