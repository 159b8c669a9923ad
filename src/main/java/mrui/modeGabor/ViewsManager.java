package mrui.modeGabor;

import java.util.Vector;

/**
 * The stack of zoom views of the Gabor image; the base view stays at the bottom.
 */
public class ViewsManager
{
	private Vector views = new Vector();

	/* Sets the base view */
	public void init(int x, int y, int width, int height) {
		views.clear();
		views.addElement(new View(x, y, width, height));
	}

	public void addView(int x, int y, int width, int height) {
		views.addElement(new View(x, y, width, height));
	}

	/* Goes back to the previous view, keeping the base view */
	public void deleteLastView() {
		// The base view is never removed.
		if (views.size() > 1) {
			views.removeElementAt(views.size() - 1);
		}
	}

	/* Goes back to the base view */
	public void deleteAllViews() {
		while (views.size() > 1) {
			views.removeElementAt(views.size() - 1);
		}
	}

	/**
	 * Throws NoSuchElementException if init was never called.
	 */
	public Object getCurrentView() {
		return views.lastElement();
	}
}
