package mrui.mode1dTS;

import javax.swing.JInternalFrame;

import mrui.Mrui;

/**
 * Internal frame showing the correlation coefficients of the fitted parameters.
 */
public class CorrelationWin extends JInternalFrame
{
	private Mrui mrui;

	public CorrelationWin(Mrui mrui, int npeak, int nvar, double[] fish, int[] idx) {
		super("Correlation", true, false, true, true);
		this.mrui = mrui;
		setBounds(mrui.preferences.resultsErrorWinBounds);
		setVisible(true);
	}

	public boolean isActive() {
		return isSelected();
	}
}
