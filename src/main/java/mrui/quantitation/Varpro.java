package mrui.quantitation;

import javax.swing.JInternalFrame;

import mrui.DesktopWin;
import mrui.Mrui;

/**
 * Internal frame of the VARPRO quantitation.
 */
public class Varpro extends JInternalFrame
{
	private DesktopWin desktopWin;
	private Mrui mrui;

	public Varpro(DesktopWin desktopWin, Mrui mrui) {
		super("VARPRO", true, false, true, true);
		this.desktopWin = desktopWin;
		this.mrui = mrui;
		setBounds(mrui.preferences.amaresWinBounds);
		setVisible(true);
	}
}
