package mrui.mrsi;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import mrui.Mrui;

/**
 * Events of the MRSI windows: clicks on the water map, the parameter and dots of a result map,
 * and the bounds kept in the preferences.
 */
public class GUIMrsi extends MouseAdapter implements ActionListener, ComponentListener
{
	static final int WATERMAP_CLICK = 0;
	static final int WATERMAP_BOUNDS = 1;
	static final int PARAMETER = 2;
	static final int DOTS = 3;
	static final int RESULTMAP_BOUNDS = 4;
	static final int RESULTTABLE_BOUNDS = 5;

	private int typeEvent;
	private Object source;
	private Mrui mrui;

	/** source is the Mrsi (water map), the MrsiResultMap or the MrsiResultTable */
	GUIMrsi(int typeEvent, Object source, Mrui mrui) {
		this.typeEvent = typeEvent;
		this.source = source;
		this.mrui = mrui;
	}

	/** A click on the water map selects or deselects the voxel */
	public void mouseClicked(MouseEvent e) {
		if (typeEvent == WATERMAP_CLICK)
			((Mrsi) source).toggleVoxelAt(e.getX(), e.getY());
	}

	public void actionPerformed(ActionEvent e) {
		// Action events come only from a result map's combo box and Dots button, so this cast
		// holds.
		MrsiResultMap map = (MrsiResultMap) source;
		switch (typeEvent) {
			case PARAMETER:
				// The preference is shared by all maps and gives the start index of later maps.
				// Only this map repaints.
				mrui.preferences.mrsiViewParameter = map.cParameter.getSelectedIndex();
				map.repaint();
				break;
			case DOTS:
				map.mrsi.showDots(map, map.peak, map.cParameter.getSelectedIndex());
				break;
		}
	}

	public void componentMoved(ComponentEvent e) {
		keepBounds();
	}

	public void componentResized(ComponentEvent e) {
		keepBounds();
	}

	/**
	 * Showing or hiding a window leaves the kept bounds unchanged.
	 */
	public void componentShown(ComponentEvent e) {}

	public void componentHidden(ComponentEvent e) {}

	private void keepBounds() {
		switch (typeEvent) {
			case WATERMAP_BOUNDS:
				mrui.preferences.mrsiWaterMriMapBounds = ((Mrsi) source).mrsiWaterMriMap.getBounds();
				break;
			case RESULTMAP_BOUNDS:
				// the maps are cascaded from the first one's bounds
				MrsiResultMap map = (MrsiResultMap) source;
				java.awt.Rectangle b = map.getBounds();
				// Undoes the cascade offset, so the first map's bounds are kept. Peak 2 at (140,
				// 90) is stored as (100, 50).
				b.translate(-20 * map.peak, -20 * map.peak);
				mrui.preferences.mrsiResultMapBounds = b;
				break;
			case RESULTTABLE_BOUNDS:
				mrui.preferences.mrsiResultTableBounds = ((MrsiResultTable) source).getBounds();
				break;
		}
	}
}
