/*
 * Opens an internal frame that plots one fit parameter of one peak as a dot per selected voxel.
 * Voxels go along x in signal order, and values go along y, scaled between the smallest and
 * largest value plotted. Each repaint calls paintDots, which recomputes that range from the
 * current results.
 */
package mrui.mrsi;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;

import mrui.Data;
import mrui.Mrui;

/**
 * Internal frame showing one parameter of one peak against the voxels (signal index) as dots,
 * for the voxels quantified.
 */
public class DotWin extends JInternalFrame
{
	private Mrui mrui;

	public DotWin(Mrui mrui, final boolean[][] selection, final int peak, final int parameter) {
		super("MRSI dots - " + MrsiResultMap.peakName(mrui.data, peak) + " - "
				+ MrsiResultMap.PARAMETERS[parameter], true, true, true, true);
		this.mrui = mrui;
		Rectangle b = mrui.preferences.mrsiResultMapBounds;
		setBounds(b.x + b.width, b.y, 360, 240);
		setContentPane(new JPanel() {
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				paintDots(g, getWidth(), getHeight(), selection, peak, parameter);
			}
		});
		setVisible(true);
	}

	private void paintDots(Graphics g, int w, int h, boolean[][] selection, int peak, int parameter) {
		Data data = mrui.data;
		int width = selection.length;
		// Only voxels that are both in the grid and among the result signals are plotted;
		// selection needs at least one column.
		int n = Math.min(width * selection[0].length, data.result.getSignalsNb());
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < n; i++) {
			double v = MrsiResultMap.value(data, i, peak, parameter);
			if (selection[i % width][i / width] && !Double.isNaN(v)) {
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
		}
		// No selected voxel has a value, so nothing is drawn, not even the frame.
		if (min > max)
			return;
		// A flat range is widened by 1 each way to avoid dividing by zero: values all 5 give 4..6,
		// and every dot sits at mid height.
		if (max == min) {
			max += 1;
			min -= 1;
		}
		// plot area inside a margin, voxels 0..n-1 along x
		int left = 10, right = w - 10, top = 20, bottom = h - 20;
		g.setColor(Color.black);
		g.drawRect(left, top, right - left, bottom - top);
		g.drawString(String.format("%.4g", max), left + 2, top - 4);
		g.drawString(String.format("%.4g", min), left + 2, h - 6);
		g.drawString("voxel 1.." + n, right - 70, h - 6);
		g.setColor(Color.blue);
		for (int i = 0; i < n; i++) {
			double v = MrsiResultMap.value(data, i, peak, parameter);
			if (!selection[i % width][i / width] || Double.isNaN(v))
				continue;
			// Each voxel takes the centre of its own slot: with n = 4 and a plot 100 wide, voxels
			// 0 and 3 land 12 and 87 pixels in.
			int x = left + (int) ((right - left) * (i + 0.5) / n);
			int y = bottom - (int) ((bottom - top) * (v - min) / (max - min));
			g.fillOval(x - 3, y - 3, 7, 7);
		}
	}
}
