package mrui.mrsi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import mrui.DataResult;
import mrui.Mrui;
import mrui.mode1dTS.Mode1DWin;

/**
 * MRSI mode: the water map of the voxel grid with its selection, and the result windows.
 * Signal i is voxel [i % width][i / width].
 */
public class Mrsi
{
	private Mrui mrui;

	public JInternalFrame mrsiWaterMriMap;
	public MrsiResultTable mrsiResultTable;
	public DotWin dotWin;
	public Vector mrsiResultMap;
	public MrsiSelection mrsiSelection;

	/** The water map: the panel drawing the grid */
	JPanel waterMap;

	public Mrsi(Mrui mrui) {
		this.mrui = mrui;
		mrsiWaterMriMap = new JInternalFrame("MRSI - water map", true, false, true, true);
		mrsiWaterMriMap.setBounds(mrui.preferences.mrsiWaterMriMapBounds);
		// The selection has the grid size, one flag per voxel.
		mrsiSelection = new MrsiSelection(mrui.data.dataWidthForMrsi, mrui.data.dataHeightForMrsi);

		waterMap = new WaterMap();
		waterMap.addMouseListener(new GUIMrsi(GUIMrsi.WATERMAP_CLICK, this, mrui));
		mrsiWaterMriMap.getContentPane().add(waterMap, BorderLayout.CENTER);
		mrsiWaterMriMap.getContentPane().add(new JLabel(" Click a voxel to select or deselect it"),
				BorderLayout.SOUTH);
		mrsiWaterMriMap.addComponentListener(new GUIMrsi(GUIMrsi.WATERMAP_BOUNDS, this, mrui));
		mrsiWaterMriMap.setVisible(true);

		// while MRSI is open the 1D window shows the voxels as a mosaic; DesktopWin.closeMrsi
		// puts it back
		Mode1DWin mode1DWin = Mrui.mainWindow == null ? null : Mrui.mainWindow.mode1DWin;
		if (mrui.mrsiMode && mode1DWin != null) {
			mode1DWin.setTitle("MRSI mode - " + mrui.data.getNameOfFile());
			mode1DWin.graph.setMosaic(mrui.preferences.mrsiMosaic, mrui.data.dataWidthForMrsi);
			mode1DWin.graph.setXScaleVisible(mrui.preferences.mrsiMosaicXAxis);
			mode1DWin.graph.setYScaleVisible(mrui.preferences.mrsiMosaicYAxis);
		}
	}

	/** The grid cell of voxel [x][y] in a panel of the given size */
	static Rectangle cell(int x, int y, int width, int height, int panelWidth, int panelHeight) {
		// Cells are square, sized to the tighter axis, and at least 1 px. Example: a 200 x 150
		// panel with a 16 x 16 grid gives 9 px cells. The 1 px floor keeps voxelAt from dividing
		// by zero.
		int side = Math.max(1, Math.min(panelWidth / width, panelHeight / height));
		return new Rectangle(x * side, y * side, side, side);
	}

	/** The voxel [x, y] at a point of a panel of the given size, or null outside the grid */
	static int[] voxelAt(int px, int py, int width, int height, int panelWidth, int panelHeight) {
		int side = cell(0, 0, width, height, panelWidth, panelHeight).width;
		int x = px / side, y = py / side;
		// The negative checks are needed because integer division truncates toward zero. Without
		// them, -5 / 9 = 0 would land on voxel 0.
		if (px < 0 || py < 0 || x >= width || y >= height)
			return null;
		return new int[] {x, y};
	}

	/* Selects or deselects the voxel at a point of the water map */
	void toggleVoxelAt(int px, int py) {
		int[] v = voxelAt(px, py, mrui.data.dataWidthForMrsi, mrui.data.dataHeightForMrsi,
				waterMap.getWidth(), waterMap.getHeight());
		if (v == null)
			return;
		mrsiSelection.toggle(v[0], v[1]);
		waterMap.repaint();
	}

	/* Keeps the selection as it is before the quantitation */
	public void copySelection() {
		mrsiSelection.copySelection();
	}

	/* Shows the results of the quantitation as maps (one per peak) and a table */
	public void resultsMrsi() {
		// Result windows from an earlier quantitation are disposed before the new ones are made.
		disposeResults();
		DataResult result = mrui.data.result;
		if (result == null)
			return;
		// The maps use the selection taken before quantitation, so later clicks on the water map
		// don't change them.
		boolean[][] selection = mrsiSelection.getSelectionBeforeQuantitation();
		mrsiResultTable = new MrsiResultTable(mrui, selection);
		Mrui.mainWindow.newMrsiResult(mrsiResultTable);
		mrsiResultTable.moveToFront();
		mrsiResultMap = new Vector();
		for (int peak = 0; peak < MrsiResultMap.peaksNb(mrui.data); peak++) {
			MrsiResultMap map = new MrsiResultMap(mrui, this, selection, peak);
			Mrui.mainWindow.newMrsiResult(map);
			// cascaded over the water map, the last on top
			map.moveToFront();
			mrsiResultMap.addElement(map);
		}
	}

	/* Shows one parameter of one peak against the voxels as dots */
	void showDots(MrsiResultMap map, int peak, int parameter) {
		if (dotWin != null)
			dotWin.dispose();
		dotWin = new DotWin(mrui, mrsiSelection.getSelectionBeforeQuantitation(), peak, parameter);
		JDesktopPane desktop = map.getDesktopPane();
		if (desktop != null)
			desktop.add(dotWin, Integer.valueOf(JDesktopPane.DEFAULT_LAYER.intValue() + 3));
		// setSelected can throw PropertyVetoException. The failure is logged and the window stays
		// open.
		try {
			dotWin.setSelected(true);
		} catch (Exception e) {
			Mrui.logger.warning(e);
		}
	}

	/* True when the result table, a result map or the dots window is the selected window */
	public boolean isResultSelected() {
		if (mrsiResultTable == null)
			return false;
		boolean selected = mrsiResultTable.isSelected() || (dotWin != null && dotWin.isSelected());
		for (int i = 0; i < mrsiResultMap.size(); i++)
			selected |= ((MrsiResultMap) mrsiResultMap.elementAt(i)).isSelected();
		return selected;
	}

	/* Forgets the result windows */
	public void closeResults() {
		// This only drops the references. disposeResults also closes the windows.
		mrsiResultMap = null;
		mrsiResultTable = null;
		dotWin = null;
	}

	private void disposeResults() {
		if (mrsiResultTable != null)
			mrsiResultTable.dispose();
		if (mrsiResultMap != null)
			for (int i = 0; i < mrsiResultMap.size(); i++)
				((MrsiResultMap) mrsiResultMap.elementAt(i)).dispose();
		if (dotWin != null)
			dotWin.dispose();
		closeResults();
	}

	/* Closes the MRSI windows and leaves MRSI mode */
	public void closeMrsi() {
		// Results go first, then the menu entry, then the water map. After that the main window
		// leaves MRSI mode.
		disposeResults();
		Mrui.mainWindow.menu.removeWindow(mrsiWaterMriMap);
		mrsiWaterMriMap.dispose();
		Mrui.mainWindow.closeMrsi();
	}

	/**
	 * A width x height grid of the modulus of the first point of each voxel's signal in grey;
	 * selected voxels are framed in green, the others crossed in red.
	 */
	class WaterMap extends JPanel
	{
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			int width = mrui.data.dataWidthForMrsi, height = mrui.data.dataHeightForMrsi;
			// Voxels with no signal, or signals past the grid, are left out.
			int n = Math.min(width * height, mrui.data.getSignalsNb());
			double[] value = new double[n];
			double max = 0;
			for (int i = 0; i < n; i++) {
				double[][] s = mrui.data.getSignal(i);
				value[i] = Math.hypot(s[0][0], s[1][0]);
				max = Math.max(max, value[i]);
			}
			for (int i = 0; i < n; i++) {
				int x = i % width, y = i / width;
				Rectangle r = cell(x, y, width, height, getWidth(), getHeight());
				// The strongest voxel is white. If every modulus is 0, all cells are black.
				int grey = max > 0 ? (int) (255 * value[i] / max) : 0;
				g.setColor(new Color(grey, grey, grey));
				g.fillRect(r.x, r.y, r.width, r.height);
				if (mrsiSelection.isSelected(x, y)) {
					g.setColor(Color.green);
					// The frame is inset by one pixel so it stays inside the cell.
					g.drawRect(r.x + 1, r.y + 1, r.width - 3, r.height - 3);
				} else {
					g.setColor(Color.red);
					g.drawLine(r.x, r.y, r.x + r.width - 1, r.y + r.height - 1);
					g.drawLine(r.x, r.y + r.height - 1, r.x + r.width - 1, r.y);
				}
			}
		}
	}
}
