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
		return new double[] {0, 0, start};
	}
}
