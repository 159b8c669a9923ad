/*
 * Draws several series of per-signal values as coloured lines inside a framed area with margins.
 * Each paint scans every value together with its error to find the y range, draws the axes with
 * signal numbers and five value ticks, and then draws each series with optional dots and error
 * bars. setSeries replaces the data and repaints. NaN values are skipped, and a NaN breaks the
 * line.
 */
package mrui.mode1dTS;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

import mrui.Preferences;

/**
 * Plot of one value per signal for one or more series (a line each), against the signal number,
 * with dots and error bars as the preferences dotsVisible and errorsVisible say.
 */
class EvolutionPlot extends JPanel {
	private static final Color[] COLORS = {Color.red, Color.blue, new Color(0, 140, 0), Color.magenta,
			Color.orange, Color.cyan, Color.darkGray, Color.pink};
	private static final int LEFT = 70, RIGHT = 15, TOP = 20, BOTTOM = 40;

	private Preferences preferences;
	private String yLabel;
	private String[] names = new String[0];
	/** values[series][signal] and their standard deviations, NaN where there is none */
	private double[][] values = new double[0][], errors = new double[0][];

	EvolutionPlot(Preferences preferences, String yLabel) {
		this.preferences = preferences;
		this.yLabel = yLabel;
		setBackground(preferences.colorGraphBackground);
	}

	void setSeries(String[] names, double[][] values, double[][] errors) {
		this.names = names;
		this.values = values;
		this.errors = errors;
		repaint();
	}

	protected void paintComponent(Graphics g0) {
		super.paintComponent(g0);
		Graphics2D g = (Graphics2D) g0;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setFont(new Font("SansSerif", Font.PLAIN, 10));
		FontMetrics fm = g.getFontMetrics();
		// This is the plot area inside the fixed margins; if the panel is too small to leave a
		// positive area, nothing is drawn.
		int w = getWidth() - LEFT - RIGHT, h = getHeight() - TOP - BOTTOM;
		if (w <= 0 || h <= 0)
			return;

		int n = 0;
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		// n is the longest series. The range includes each value plus or minus its error, so error
		// bars stay inside the frame.
		for (int s = 0; s < values.length; s++) {
			n = Math.max(n, values[s].length);
			for (int i = 0; i < values[s].length; i++) {
				double e = error(s, i);
				if (Double.isNaN(values[s][i]))
					continue;
				min = Math.min(min, values[s][i] - e);
				max = Math.max(max, values[s][i] + e);
			}
		}
		// When there is no value at all, min is still greater than max, so the range falls back to
		// 0 to 1.
		if (min > max) {
			min = 0;
			max = 1;
		}
		// When all values are equal the span is zero and y() would divide by zero, so the range is
		// widened by 1 on each side: 5 becomes 4 to 6.
		if (max - min <= 0) {
			min -= 1;
			max += 1;
		}
		// A 5% margin on each side keeps the extreme points off the frame; a range of 0 to 10
		// becomes -0.5 to 10.5.
		double margin = 0.05 * (max - min);
		min -= margin;
		max += margin;

		g.setColor(preferences.colorGraphAxes);
		g.drawRect(LEFT, TOP, w, h);
		// signal numbers 1..n on x
		int xStep = Math.max(1, (int) Math.ceil(n / (w / 40.0)));
		// Labels are spaced so there are about one per 40 pixels: for w = 400 and n = 25, xStep =
		// ceil(25 / 10) = 3, which labels 1, 4, 7 and so on.
		for (int i = 0; i < n; i += xStep) {
			int x = x(i, n, w);
			g.drawLine(x, TOP + h, x, TOP + h + 4);
			String t = "" + (i + 1);
			g.drawString(t, x - fm.stringWidth(t) / 2, TOP + h + 6 + fm.getAscent());
		}
		g.drawString("Signal", LEFT + (w - fm.stringWidth("Signal")) / 2, TOP + h + 10 + 2 * fm.getAscent());
		for (int k = 0; k <= 4; k++) {
			double v = min + k * (max - min) / 4;
			int y = y(v, min, max, h);
			g.drawLine(LEFT - 4, y, LEFT, y);
			String t = ResultsWin.NUMBER.ownFormat(v);
			g.drawString(t, LEFT - 6 - fm.stringWidth(t), y + fm.getAscent() / 2);
		}
		g.drawString(yLabel, 4, TOP - 6);

		for (int s = 0; s < values.length; s++) {
			g.setColor(COLORS[s % COLORS.length]);
			int px = -1, py = -1;
			for (int i = 0; i < values[s].length; i++) {
				// Setting px to -1 means the next valid point is not joined to the point before
				// the gap.
				if (Double.isNaN(values[s][i])) {
					px = -1;
					continue;
				}
				int x = x(i, n, w), y = y(values[s][i], min, max, h);
				if (px >= 0)
					g.drawLine(px, py, x, y);
				if (preferences.dotsVisible)
					g.fillOval(x - 3, y - 3, 6, 6);
				double e = error(s, i);
				// A bar is drawn only for a positive error, and it has 6-pixel caps at value minus
				// error and value plus error.
				if (preferences.errorsVisible && e > 0) {
					int y0 = y(values[s][i] - e, min, max, h), y1 = y(values[s][i] + e, min, max, h);
					g.drawLine(x, y0, x, y1);
					g.drawLine(x - 3, y0, x + 3, y0);
					g.drawLine(x - 3, y1, x + 3, y1);
				}
				px = x;
				py = y;
			}
			if (s < names.length)
				g.drawString(names[s], LEFT + 8, TOP + 14 + s * (fm.getHeight() + 2));
		}
	}

	/**
	 * A missing or NaN standard deviation counts as 0. The absolute value is used so that a
	 * negative entry still widens the range and the bar.
	 */
	private double error(int s, int i) {
		if (errors == null || s >= errors.length || errors[s] == null || i >= errors[s].length
				|| Double.isNaN(errors[s][i]))
			return 0;
		return Math.abs(errors[s][i]);
	}

	private static int x(int i, int n, int w) {
		// Signal 0 maps to the left edge and signal n-1 maps to the right edge; a single signal is
		// centred.
		return LEFT + (n <= 1 ? w / 2 : (int) Math.round(i * (double) w / (n - 1)));
	}

	private static int y(double v, double min, double max, int h) {
		// y grows downward, so max maps to TOP and min maps to TOP + h.
		return TOP + (int) Math.round((1 - (v - min) / (max - min)) * h);
	}
}
