package mrui.mode1dTS;

import javax.swing.JInternalFrame;

import mrui.Mrui;

/**
 * Internal frame showing the frequency of one peak over the signals.
 */
public class FreqEvolutionWin extends JInternalFrame
{
	private Mrui mrui;

	public FreqEvolutionWin(Mrui mrui, int freq) {
		super("Frequency evolution", true, false, true, true);
		this.mrui = mrui;
		setBounds(mrui.preferences.frequencyEvolutionWinBounds);
		setVisible(true);
	}

	public boolean isActive() {
		return isSelected();
	}
}
