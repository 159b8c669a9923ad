package mrui.mrsi;

import javax.swing.JInternalFrame;

import mrui.Mrui;

/**
 * Internal frame showing one parameter against the voxels as dots.
 */
public class DotWin extends JInternalFrame
{
	private Mrui mrui;

	public DotWin(Mrui mrui) {
		super("MRSI dots", true, false, true, true);
		this.mrui = mrui;
		setVisible(true);
	}
}
