package mrui.mode1dTS;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;

import mrui.Mrui;

/**
 * Internal frame showing the evolution of the parameters of the selected peaks over the signals.
 */
public class ParamEvolutionWin extends JInternalFrame
{
	private Mrui mrui;

	public JPanel displayPanel = new JPanel();

	public ParamEvolutionWin(Mrui mrui, boolean[] sel) {
		super("Parameter evolution", true, false, true, true);
		this.mrui = mrui;
		setBounds(mrui.preferences.paramEvolutionWinBounds);
		setContentPane(displayPanel);
		setVisible(true);
	}

	/* Shows the peaks selected in sel */
	public void update(boolean[] sel) {
	}

	public boolean isActive() {
		return isSelected();
	}
}
