package mrui.graph.model;

import java.util.Vector;

import mrui.design.ModelBase;

/**
 * The zoom views of a graph: a stack of {x, y, width, height}, x and width in points, y and height
 * in values. The bottom of the stack is the initial view. Graphs registered as listeners are fired
 * on every change, so graphs sharing one map share their zoom.
 */
public class SpectrumMap extends ModelBase {
    /**
     * Holds double[4] elements; element 0 is the initial view.
     */
    private Vector views = new Vector();

    /** Pushes a view and notifies the listeners. */
    public void addView(double x, double y, double width, double height) {
        views.addElement(new double[] {x, y, width, height});
        fireAll();
    }

    /** Drops the current view unless it is the initial one. */
    public void previousView() {
        if (views.size() > 1) {
            views.removeElementAt(views.size() - 1);
            fireAll();
        }
    }

    /** Keeps only the initial view. */
    public void initialView() {
        if (views.size() > 1) {
            // Truncating keeps element 0, the initial view.
            views.setSize(1);
            fireAll();
        }
    }

    /** Replaces all views by this initial view, without notifying. */
    public void reset(double x, double y, double width, double height) {
        views.removeAllElements();
        // Listeners are not fired, so other graphs on this map show the new view only on their
        // next repaint.
        views.addElement(new double[] {x, y, width, height});
    }

    /** The current view, or null before the first reset. */
    public double[] getView() {
        if (views.isEmpty())
            return null;
        // A clone, so callers cannot change the kept view.
        return ((double[]) views.lastElement()).clone();
    }

    public int getViewCount() {
        return views.size();
    }
}
