package mrui.mrsi;

import javax.swing.JInternalFrame;

import mrui.Mrui;

/**
 * Internal frame showing one parameter of one peak over the MRSI grid.
 */
public class MrsiResultMap extends JInternalFrame
{
	private Mrui mrui;

	public MrsiResultMap(Mrui mrui) {
		super("MRSI result", true, false, true, true);
		this.mrui = mrui;
		setBounds(mrui.preferences.mrsiResultMapBounds);
		setVisible(true);
	}
}
