package mrui.mode1dTS;

import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import mrui.Mrui;

/**
 * Internal frame showing the parameters of one signal's peaks with their standard deviations.
 */
public class ErrorWin extends JInternalFrame
{
	private Mrui mrui;

	public JTable tPeak = new JTable();

	public ErrorWin(Mrui mrui, int index, int alfa) {
		super("Errors", true, false, true, true);
		this.mrui = mrui;
		setBounds(mrui.preferences.resultsErrorWinBounds);
		setContentPane(new JScrollPane(tPeak));
		setVisible(true);
	}

	public boolean isActive() {
		return isSelected();
	}
}
