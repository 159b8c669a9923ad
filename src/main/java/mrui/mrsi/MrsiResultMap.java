package mrui.mrsi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;

import mrui.Data;
import mrui.FIDResult;
import mrui.Mrui;

/**
 * Internal frame showing one parameter of one peak over the MRSI grid in colour, from blue (the
 * smallest value of the selected voxels) to red (the largest); voxels left out are black.
 */
public class MrsiResultMap extends JInternalFrame
{
	/** The parameters a map can show, preferences.mrsiViewParameter indexes them */
	static final String[] PARAMETERS = {"Amplitude", "Frequency (Hz)", "Damping (Hz)", "Phase (deg)"};

	private Mrui mrui;
	Mrsi mrsi;
	boolean[][] selection;
	int peak;
	JComboBox cParameter = new JComboBox(PARAMETERS);
	JButton bDots = new JButton("Dots");
	JPanel map;

	public MrsiResultMap(Mrui mrui, Mrsi mrsi, boolean[][] selection, int peak) {
		super("MRSI map - " + peakName(mrui.data, peak), true, false, true, true);
		this.mrui = mrui;
		this.mrsi = mrsi;
		this.selection = selection;
		this.peak = peak;
		// the maps are cascaded from the kept bounds
		Rectangle b = mrui.preferences.mrsiResultMapBounds;
		// Each peak's map is offset 20 px down and right. GUIMrsi removes this offset when it
		// keeps the bounds.
		setBounds(b.x + 20 * peak, b.y + 20 * peak, b.width, b.height);

		// The kept index is clamped, because an out-of-range index would make the combo box throw.
		cParameter.setSelectedIndex(Math.max(0, Math.min(PARAMETERS.length - 1, mrui.preferences.mrsiViewParameter)));
		cParameter.addActionListener(new GUIMrsi(GUIMrsi.PARAMETER, this, mrui));
		bDots.addActionListener(new GUIMrsi(GUIMrsi.DOTS, this, mrui));
		JPanel top = new JPanel(new BorderLayout());
		top.add(cParameter, BorderLayout.CENTER);
		top.add(bDots, BorderLayout.EAST);
		map = new JPanel() {
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				paintMap(g, getWidth(), getHeight());
			}
		};
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(map, BorderLayout.CENTER);
		addComponentListener(new GUIMrsi(GUIMrsi.RESULTMAP_BOUNDS, this, mrui));
		setVisible(true);
	}

	/** The number of peaks: the most any voxel's fit gave */
	static int peaksNb(Data data) {
		// Zero when there are no signals, and then no maps are made.
		int n = 0;
		for (int i = 0; i < data.result.getSignalsNb(); i++)
			n = Math.max(n, data.result.getNBPeakOfFIDAt(i));
		return n;
	}

	/** The name of a peak in the fit of the first voxel that has it, or its number */
	static String peakName(Data data, int peak) {
		for (int i = 0; i < data.result.getSignalsNb(); i++) {
			FIDResult r = data.result.getFIDAt(i);
			// Fits can differ in length and may lack a name, so later voxels are tried in turn.
			if (peak < r.Name.size() && r.Name.elementAt(peak) != null)
				return (String) r.Name.elementAt(peak);
		}
		return "peak #" + peak;
	}

	/**
	 * One parameter (an index of PARAMETERS) of one peak of signal i, NaN when its fit has no
	 * such peak.
	 */
	static double value(Data data, int i, int peak, int parameter) {
		Vector v;
		switch (parameter) {
			case 1: v = data.result.getFrequencyAt(i); break;
			case 2: v = data.result.getDampingAt(i); break;
			case 3: v = data.result.getPhaseAt(i); break;
			// Index 0 and any other index give the amplitude.
			default: v = data.result.getAmplitudeAt(i); break;
		}
		if (v == null || peak >= v.size())
			return Double.NaN;
		double x = ((Number) v.elementAt(peak)).doubleValue();
		switch (parameter) {
			case 1:
			case 2:
				// kept per point: per second over the sampling interval (ms)
				return x * 1000 / data.stepTime;
			case 3:
				// The phase is kept in radians.
				return Math.toDegrees(x);
			default:
				return x;
		}
	}

	private void paintMap(Graphics g, int w, int h) {
		Data data = mrui.data;
		int width = selection.length, height = selection[0].length;
		int parameter = cParameter.getSelectedIndex();
		int n = Math.min(width * height, data.result.getSignalsNb());
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < n; i++) {
			double v = value(data, i, peak, parameter);
			if (selection[i % width][i / width] && !Double.isNaN(v)) {
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
		}
		for (int i = 0; i < n; i++) {
			int x = i % width, y = i / width;
			// 16 px at the bottom are kept free for the min/max line.
			Rectangle r = Mrsi.cell(x, y, width, height, w, h - 16);
			double v = value(data, i, peak, parameter);
			if (!selection[x][y] || Double.isNaN(v))
				g.setColor(Color.black);
			else
				g.setColor(colour(max > min ? (v - min) / (max - min) : 1));
			g.fillRect(r.x, r.y, r.width, r.height);
		}
		// The line is drawn only when some selected voxel has a value.
		if (min <= max) {
			g.setColor(Color.black);
			g.drawString(String.format("min %.4g  max %.4g", min, max), 2, h - 4);
		}
	}

	/** Blue (0) to red (1) */
	static Color colour(double f) {
		// Hue runs from 0.66 (blue) down to 0 (red). f = 0.5 gives 0.33, green.
		return Color.getHSBColor((float) (0.66 * (1 - f)), 1f, 1f);
	}
}
