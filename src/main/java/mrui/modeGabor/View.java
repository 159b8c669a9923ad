package mrui.modeGabor;

/**
 * A zoom view of the Gabor image: a rectangle of image indexes.
 */
public class View
{
	private int x, y, width, height;

	public View(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Axis ticks over [start, start + length]: {count, step, first tick}.
	 */
	public double[] getTicks(double start, double length) {
		// A length that is zero, negative or NaN gives no ticks.
		if (!(length > 0))
			return new double[] {0, 0, start};
		// a step of 1, 2 or 5 times a power of ten giving at most 8 ticks
		double step = Math.pow(10, Math.floor(Math.log10(length / 8)));
		if (length / step > 8) step *= 2;
		if (length / step > 8) step *= 2.5;
		if (length / step > 8) step *= 2;
		double first = Math.ceil(start / step) * step;
		// The 1e-9 tolerance keeps the last tick when rounding puts it just short of the end.
		int count = (int) Math.floor((start + length - first) / step + 1e-9) + 1;
		return new double[] {count, step, first};
	}
}
