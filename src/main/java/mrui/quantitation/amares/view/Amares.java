package mrui.quantitation.amares.view;

import javax.swing.JInternalFrame;

import mrui.Mrui;
import mrui.mode1dTS.Mode1DWin;

/**
 * Internal frame of the AMARES quantitation.
 */
public class Amares extends JInternalFrame
{
	private Mrui mrui;
	private Mode1DWin mode1DWin;

	public Amares(Mrui mrui, Mode1DWin mode1DWin) {
		super("AMARES", true, false, true, true);
		this.mrui = mrui;
		this.mode1DWin = mode1DWin;
		setBounds(mrui.preferences.amaresWinBounds);
	}
}
