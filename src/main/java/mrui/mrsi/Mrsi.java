package mrui.mrsi;

import java.util.Vector;

import javax.swing.JInternalFrame;

import mrui.Mrui;

/**
 * MRSI mode: the water map of the voxel grid with its selection, and the result windows.
 */
public class Mrsi
{
	private Mrui mrui;

	public JInternalFrame mrsiWaterMriMap;
	public MrsiResultTable mrsiResultTable;
	public DotWin dotWin;
	public Vector mrsiResultMap;
	public MrsiSelection mrsiSelection;

	public Mrsi(Mrui mrui) {
		this.mrui = mrui;
		mrsiWaterMriMap = new JInternalFrame("MRSI", true, false, true, true);
		mrsiWaterMriMap.setBounds(mrui.preferences.mrsiWaterMriMapBounds);
		mrsiWaterMriMap.setVisible(true);
		mrsiSelection = new MrsiSelection(mrui.data.dataWidthForMrsi, mrui.data.dataHeightForMrsi);
	}

	/* Keeps the selection as it is before the quantitation */
	public void copySelection() {
	}

	/* Shows the results of the quantitation as maps and a table */
	public void resultsMrsi() {
	}

	/* Forgets the result windows */
	public void closeResults() {
	}

	/* Closes the MRSI windows */
	public void closeMrsi() {
	}
}
