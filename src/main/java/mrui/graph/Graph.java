/*
 * Plots every signal of the mediateur's Data, either the spectrum or the apodized FID, as real,
 * imaginary and modulus curves. Curves are overlaid in one area, or drawn one cell per signal in
 * mosaic mode. The view stack is read through mediateur.getMap() rather than kept here. resetView
 * derives the initial view from the longest curve and the value range of the parts shown, and
 * records that length in viewLength so fire and calculatePreprocessingButKeepView can tell whether
 * a zoom still fits. A left-button drag goes to zoomTo, which pushes a new view. paintComponent
 * maps points and values to pixels through xPixel and yPixel, honouring the reversed x axis in
 * spectrum mode, then draws axes, rounded tick scales, the annotation and the drag rectangle.
 */
package mrui.graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import mrui.Data;
import mrui.Preferences;
import mrui.constantInterface;
import mrui.design.Listener;
import mrui.graph.model.DefaultMediateur;
import mrui.graph.model.Mediateur;
import mrui.graph.model.SpectrumMap;

/**
 * Plot of every signal of a Data: the spectrum (getFFT) or the FID (getSignalApoView), real,
 * imaginary and modulus, overlaid or one cell per signal in mosaic mode. Views are kept on the
 * mediateur's SpectrumMap as {x, y, width, height}: x and width in points, y and height in values.
 * Dragging the mouse zooms on the rectangle.
 */
public class Graph extends JPanel implements Listener, constantInterface {
    /**
     * Source of the data and of the view stack; it can be replaced through setMediateur.
     */
    private Mediateur mediateur;
    /**
     * Supplies the initial flags here and the colours read at every paint.
     */
    private Preferences preferences;

    /**
     * spectrum chooses getFFT over getSignalApoView. When none of real, imag and abs is set, the
     * real part is still drawn and ranged. reverse only has an effect together with spectrum.
     */
    private boolean spectrum, real, imag, abs, reverse, mosaic;
    // columns of the mosaic; 0: as square as the number of signals allows
    private int mosaicColumns;
    /**
     * The scale flags reserve room (LEFT_SCALE, BOTTOM_SCALE) and draw ticks and labels; the axis
     * flags only draw the two lines.
     */
    private boolean xScaleVisible, yScaleVisible, xAxisVisible = true, yAxisVisible = true;
    private String xAxisLabel = "", yAxisLabel = "", annotate = "";
    /**
     * xAxisUnit is set in the constructor from the last unit used for spectra or for FIDs;
     * calculateSpectrum does not change it.
     */
    private int xAxisUnit, yAxisUnit = NONEUNIT;

    // number of points the initial view was computed for; -1 until computed
    private int viewLength = -1;
    // zoom rectangle being dragged, in pixels
    private int dragX0, dragY0, dragX1, dragY1;
    /**
     * True only between a left press and its release; while true, paintComponent draws the dashed
     * rectangle.
     */
    private boolean dragging = false;

    /**
     * Pixel sizes: the border around the plot, the room for y tick labels on the left, and the
     * room for x tick labels plus the axis label below.
     */
    private static final int MARGIN = 6, LEFT_SCALE = 62, BOTTOM_SCALE = 36;

    /**
     * A graph on its own mediateur holding this Data.
     */
    public Graph(Data data, Preferences preferences) {
        this(new DefaultMediateur(data), preferences);
    }

    public Graph(Mediateur mediateur, Preferences preferences) {
        this.mediateur = mediateur;
        this.preferences = preferences;
        spectrum = preferences.spectrumVisible;
        real = preferences.realVisible;
        imag = preferences.imagVisible;
        abs = preferences.absVisible;
        reverse = preferences.reverse;
        xScaleVisible = preferences.xAxisVisible;
        yScaleVisible = preferences.yAxisVisible;
        // The unit follows the mode the graph starts in.
        xAxisUnit = spectrum ? preferences.spectrumLastUnits : preferences.fidLastUnits;
        setBackground(preferences.colorGraphBackground);

        // One adapter serves both listener interfaces: press and release arrive as mouse events,
        // drags as motion events.
        MouseAdapter zoom = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // Only the left button starts a zoom; other buttons leave the view alone.
                if (!SwingUtilities.isLeftMouseButton(e)) return;
                dragX0 = dragX1 = e.getX();
                dragY0 = dragY1 = e.getY();
                dragging = true;
            }
            public void mouseDragged(MouseEvent e) {
                if (!dragging) return;
                dragX1 = e.getX();
                dragY1 = e.getY();
                // Repaints so the dashed rectangle follows the mouse.
                repaint();
            }
            public void mouseReleased(MouseEvent e) {
                if (!dragging) return;
                dragging = false;
                // zoomTo ignores tiny drags; the repaint below clears the rectangle either way.
                zoomTo(dragX0, dragY0, e.getX(), e.getY());
                repaint();
            }
        };
        addMouseListener(zoom);
        addMouseMotionListener(zoom);
    }

    /** Repaints; an unzoomed view follows the data (length or amplitude changes). */
    public void fire() {
        SpectrumMap map = getViewManager();
        // A view count of 1 or less means no zoom has been pushed, so the view follows the data. A
        // length change since the last reset also resets it: zero filling from 1024 to 2048 points
        // gives viewLength 1024 ≠ 2048.
        if (map.getViewCount() <= 1 || viewLength != getLength())
            resetView();
        repaint();
    }

    public void setAnnotate(String text) {
        // Null becomes "" so cells and paintComponent can test the length.
        annotate = (text == null) ? "" : text;
        repaint();
    }

    /** true shows the spectrum, false the FID; the view goes back to the whole signal. */
    public void calculateSpectrum(boolean spectrum) {
        this.spectrum = spectrum;
        calculatePreprocessing();
    }

    /** Recomputes the initial view from the data and shows it. */
    public void calculatePreprocessing() {
        resetView();
        repaint();
    }

    /** Shows another Data, from its initial view. */
    public void calculatePreprocessing(Data data) {
        mediateur.setData(data);
        calculatePreprocessing();
    }

    /** Like calculatePreprocessing, but keepView true leaves the zoom as it is. */
    public void calculatePreprocessingButKeepView(boolean keepView) {
        // The zoom is kept only when one exists and the data length still equals the length it was
        // computed for.
        if (keepView && viewLength == getLength() && getViewManager().getViewCount() > 1)
            repaint();
        else
            calculatePreprocessing();
    }

    public Mediateur getMediateur() {
        return mediateur;
    }

    public void setMediateur(Mediateur mediateur) {
        this.mediateur = mediateur;
        // A mediateur with no view yet gets the initial view of its data.
        if (mediateur.getMap().getView() == null)
            resetView();
        repaint();
    }

    public void setXScaleVisible(boolean visible) { xScaleVisible = visible; repaint(); }
    public void setYScaleVisible(boolean visible) { yScaleVisible = visible; repaint(); }
    public void setXAxisVisible(boolean visible) { xAxisVisible = visible; repaint(); }
    public void setYAxisVisible(boolean visible) { yAxisVisible = visible; repaint(); }
    public void setXAxisLabel(String label) { xAxisLabel = (label == null) ? "" : label; repaint(); }
    public void setYAxisLabel(String label) { yAxisLabel = (label == null) ? "" : label; repaint(); }
    public void setXAxisUnit(int unit) { xAxisUnit = unit; repaint(); }
    public void setYAxisUnit(int unit) { yAxisUnit = unit; repaint(); }
    /** Flips the x axis in spectrum mode (high frequencies on the left). */
    public void setReverse(boolean reverse) { this.reverse = reverse; repaint(); }
    /**
     * Toggling a part changes the value range, so the view is recomputed from the data.
     */
    public void setReal(boolean visible) { real = visible; resetView(); repaint(); }
    public void setImag(boolean visible) { imag = visible; resetView(); repaint(); }
    public void setAbs(boolean visible) { abs = visible; resetView(); repaint(); }
    /** One cell per signal instead of all signals overlaid. */
    public void setMosaic(boolean mosaic) { setMosaic(mosaic, 0); }
    /** A mosaic of the given number of columns (the MRSI grid width). */
    public void setMosaic(boolean mosaic, int columns) { this.mosaic = mosaic; mosaicColumns = columns; repaint(); }

    public boolean isSpectrum() { return spectrum; }

    public void previousView() {
        getViewManager().previousView();
        repaint();
    }

    public void initialView() {
        getViewManager().initialView();
        repaint();
    }

    /** The current view {x, y, width, height}: x and width in points, y and height in values. */
    public double[] getView() {
        // The initial view is computed lazily on first use.
        if (getViewManager().getView() == null)
            resetView();
        return getViewManager().getView();
    }

    /** The stack of views; addView pushes a zoom. */
    public SpectrumMap getViewManager() {
        return mediateur.getMap();
    }

    /** The unit value of point i on the x axis (formulas of constantInterface's units). */
    public double toUnit(double i, int unit) {
        Data d = mediateur.getData();
        // With no data the point index itself is returned.
        if (d == null) return i;
        int n = getLength();
        // stepTime is in milliseconds; zero is replaced by 1 to avoid dividing by zero.
        double step = (d == null || d.stepTime == 0) ? 1 : d.stepTime;
        // Point 0 sits at minus half the bandwidth and point n/2 at 0 Hz. With n = 1024 and a step
        // of 0.5 ms the bandwidth is 2000 Hz, so i = 0 gives -1000 Hz and i = 512 gives 0. Every
        // unit is linear in i, which drawXScale relies on.
        double hz = (n == 0) ? 0 : (-0.5 + i / n) * 1000 / step;
        switch (unit) {
            case HZUNIT:
                return hz;
            case KHZUNIT:
                return hz / 1000;
            case PPMUNIT:
                // Dividing by the transmitter frequency in MHz gives Hz per ppm; the result is
                // shifted so hzref maps to ppmref.
                return (hz - d.hzref) / (d.transmitterFreq / 1e6) + d.ppmref;
            case MILLISECUNIT:
                return d.beginTime + i * step;
            default:
                return i;
        }
    }

    /** The label of a unit constant. */
    public static String unitString(int unit) {
        switch (unit) {
            case HZUNIT: return HZUNITSTRING;
            case KHZUNIT: return KHZUNITSTRING;
            case PPMUNIT: return PPMUNITSTRING;
            case MILLISECUNIT: return MILLISECUNITSTRING;
            case POINTSUNIT: return POINTSUNITSTRING;
            default: return NONEUNITSTRING;
        }
    }

    // ---------------------------------------------------------------- data

    private int signalsNb() {
        // No data counts as zero signals, so every loop over signals draws nothing.
        Data d = mediateur.getData();
        return (d == null) ? 0 : d.getSignalsNb();
    }

    /** The curves of signal k, real and imaginary rows; null if absent. */
    private double[][] curve(int k) {
        Data d = mediateur.getData();
        try {
            // Any failure while building a curve makes it null, and every caller skips null
            // curves.
            return spectrum ? d.getFFT(k) : d.getSignalApoView(k);
        } catch (Exception e) {
            // the spectrum of a signal is not built yet
            return null;
        }
    }

    /** Number of points on the x axis: the longest signal shown. */
    private int getLength() {
        // Each call fetches every curve again to find the longest.
        int n = 0;
        for (int k = 0; k < signalsNb(); k++) {
            double[][] c = curve(k);
            if (c != null && c[0].length > n) n = c[0].length;
        }
        return n;
    }

    /** Sets the initial view to every point and the range of the curves shown. */
    private void resetView() {
        int n = getLength();
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        // Matches paintComponent: the real part is ranged when no part is selected.
        boolean r = real || (!imag && !abs);
        for (int k = 0; k < signalsNb(); k++) {
            double[][] c = curve(k);
            if (c == null) continue;
            for (int i = 0; i < c[0].length; i++) {
                if (r) { min = Math.min(min, c[0][i]); max = Math.max(max, c[0][i]); }
                if (imag) { min = Math.min(min, c[1][i]); max = Math.max(max, c[1][i]); }
                if (abs) {
                    double a = Math.hypot(c[0][i], c[1][i]);
                    min = Math.min(min, a); max = Math.max(max, a);
                }
            }
        }
        // No points at all leaves min above max, so the range becomes -1..1.
        if (min > max) { min = -1; max = 1; }
        // A flat curve, such as all zeros, is widened by 1 on each side.
        if (max - min <= 0) { min -= 1; max += 1; }
        // Adds a 5% margin: min 0 and max 100 give y -5 and height 110.
        double m = 0.05 * (max - min);
        // A width of n - 1 puts the last point on the right edge; the floor of 1 avoids a zero
        // width when there are one or no points.
        getViewManager().reset(0, min - m, Math.max(n - 1, 1), max - min + 2 * m);
        viewLength = n;
    }

    // ---------------------------------------------------------------- drawing

    /** The plot areas: one, or one per signal in mosaic mode. */
    private Rectangle[] cells() {
        int left = MARGIN + (yScaleVisible ? LEFT_SCALE : 0);
        int bottom = MARGIN + (xScaleVisible ? BOTTOM_SCALE : 0);
        // A 14-pixel band on top is kept for the annotation when there is one.
        Rectangle all = new Rectangle(left, MARGIN + (annotate.length() > 0 ? 14 : 0),
                                      getWidth() - left - MARGIN, 0);
        all.height = getHeight() - all.y - bottom;
        int n = signalsNb();
        // There is a single cell unless in mosaic mode with more than one signal.
        if (!mosaic || n <= 1)
            return new Rectangle[] {all};
        // By default the grid is as square as possible: 10 signals give ceil(sqrt 10) = 4 columns
        // and (10 + 3) / 4 = 3 rows.
        int cols = (mosaicColumns > 0) ? mosaicColumns : (int) Math.ceil(Math.sqrt(n));
        int rows = (n + cols - 1) / cols;
        Rectangle[] cells = new Rectangle[n];
        for (int k = 0; k < n; k++) {
            // Multiplying before dividing spreads the integer remainder over the columns.
            int cx = all.x + (k % cols) * all.width / cols;
            int cy = all.y + (k / cols) * all.height / rows;
            // The 1-pixel inset keeps the borders of neighbouring cells from overlapping.
            cells[k] = new Rectangle(cx + 1, cy + 1, all.width / cols - 2, all.height / rows - 2);
        }
        return cells;
    }

    private boolean flipped() {
        return spectrum && reverse;
    }

    private double xPixel(double i, double[] v, Rectangle r) {
        // The fraction of the view width; in flipped mode it is mirrored.
        double f = (i - v[0]) / v[2];
        if (flipped()) f = 1 - f;
        return r.x + f * r.width;
    }

    private double yPixel(double val, double[] v, Rectangle r) {
        // Values grow upward: v[1] maps to the bottom of r and v[1] + v[3] to its top.
        return r.y + (1 - (val - v[1]) / v[3]) * r.height;
    }

    /** Turns a dragged rectangle into a view pushed on the view manager. */
    private void zoomTo(int x0, int y0, int x1, int y1) {
        // Drags under 4 pixels in either direction are ignored, so a plain click does not zoom.
        if (Math.abs(x1 - x0) < 4 || Math.abs(y1 - y0) < 4) return;
        Rectangle[] cells = cells();
        Rectangle r = cells[0];
        // Uses the cell holding the press point, falling back to the first cell.
        for (int k = 0; k < cells.length; k++)
            if (cells[k].contains(x0, y0)) r = cells[k];
        double[] v = getView();
        double fa = (Math.min(x0, x1) - r.x) / (double) r.width;
        double fb = (Math.max(x0, x1) - r.x) / (double) r.width;
        // In flipped mode the fractions are mirrored and swapped so that fa ≤ fb: 0.2 and 0.5
        // become 0.5 and 0.8.
        if (flipped()) { double t = 1 - fb; fb = 1 - fa; fa = t; }
        // The lower screen edge (larger y) gives the smaller value.
        double ya = v[1] + (1 - (Math.max(y0, y1) - r.y) / (double) r.height) * v[3];
        double yb = v[1] + (1 - (Math.min(y0, y1) - r.y) / (double) r.height) * v[3];
        getViewManager().addView(v[0] + fa * v[2], ya, (fb - fa) * v[2], yb - ya);
    }

    protected void paintComponent(Graphics g0) {
        super.paintComponent(g0);
        Graphics2D g = (Graphics2D) g0;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setFont(new Font("SansSerif", Font.PLAIN, 10));
        // May compute the initial view on first paint.
        double[] v = getView();
        Rectangle[] cells = cells();
        // The bounding box of the first and last cells; the axes, scales and annotation are placed
        // against it.
        Rectangle all = cells[0].union(cells[cells.length - 1]);
        // A panel with no usable area draws nothing.
        if (all.width <= 0 || all.height <= 0) return;

        int n = signalsNb();
        for (int c = 0; c < cells.length; c++) {
            Rectangle r = cells[c];
            Graphics2D gc = (Graphics2D) g.create();
            // Clips to the cell, plus one pixel for its border, so zoomed curves do not spill into
            // neighbouring cells or the scales.
            gc.clipRect(r.x, r.y, r.width + 1, r.height + 1);
            // In mosaic mode cell c draws only signal c; a single cell draws all signals.
            int first = (cells.length > 1) ? c : 0;
            int last = (cells.length > 1) ? c : n - 1;
            for (int k = first; k <= last; k++) {
                double[][] d = curve(k);
                if (d == null) continue;
                if (real || (!imag && !abs)) drawCurve(gc, d, 0, preferences.colorGraphReal, v, r);
                if (imag) drawCurve(gc, d, 1, preferences.colorGraphImag, v, r);
                if (abs) drawCurve(gc, d, 2, preferences.colorGraphAbs, v, r);
            }
            gc.dispose();
            g.setColor(preferences.colorGraphAxes);
            // Cell borders are drawn only in mosaic mode.
            if (cells.length > 1) g.drawRect(r.x, r.y, r.width, r.height);
        }

        g.setColor(preferences.colorGraphAxes);
        if (xAxisVisible) g.drawLine(all.x, all.y + all.height, all.x + all.width, all.y + all.height);
        if (yAxisVisible) g.drawLine(all.x, all.y, all.x, all.y + all.height);
        // Tick positions use the first cell's width; in mosaic mode every cell shares the same
        // view.
        if (xScaleVisible) drawXScale(g, v, cells[0], all);
        if (yScaleVisible) drawYScale(g, v, all);

        if (annotate.length() > 0) {
            g.setColor(preferences.colorGraphComment);
            g.drawString(annotate, all.x + 4, MARGIN + 10);
        }
        if (dragging) {
            g.setColor(preferences.colorGraphAxes);
            // The dashed stroke is set last, so only the zoom rectangle is dashed.
            g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f,
                                        new float[] {3f, 3f}, 0f));
            g.drawRect(Math.min(dragX0, dragX1), Math.min(dragY0, dragY1),
                       Math.abs(dragX1 - dragX0), Math.abs(dragY1 - dragY0));
        }
    }

    /** part 0 real, 1 imaginary, 2 modulus; at most two points per pixel column are drawn. */
    private void drawCurve(Graphics2D g, double[][] d, int part, Color color, double[] v, Rectangle r) {
        int len = d[0].length;
        // floor and ceil widen the visible range by up to one point on each side, so the curve
        // reaches the edges of the clip; both ends are clamped to the curve.
        int from = Math.max(0, (int) Math.floor(v[0]));
        int to = Math.min(len - 1, (int) Math.ceil(v[0] + v[2]));
        if (to < from) return;
        int[] xs = new int[2 * (to - from + 1)];
        int[] ys = new int[xs.length];
        int np = 0;
        int col = Integer.MIN_VALUE;
        double lo = 0, hi = 0;
        for (int i = from; i <= to; i++) {
            double val = (part == 2) ? Math.hypot(d[0][i], d[1][i]) : d[part][i];
            int x = (int) Math.round(xPixel(i, v, r));
            // On entering a new pixel column, the previous column's highest and lowest values are
            // emitted as a vertical pair, if it held more than one value. Then the first point of
            // the new column is added, which cuts the number of vertices for long signals.
            if (x != col) {
                if (col != Integer.MIN_VALUE && lo != hi) {
                    xs[np] = col; ys[np++] = (int) Math.round(yPixel(hi, v, r));
                    xs[np] = col; ys[np++] = (int) Math.round(yPixel(lo, v, r));
                }
                col = x;
                lo = hi = val;
                xs[np] = x; ys[np++] = (int) Math.round(yPixel(val, v, r));
            } else {
                lo = Math.min(lo, val);
                hi = Math.max(hi, val);
            }
            // Stops while there is still room for the three entries one step can add.
            if (np > xs.length - 3) break;
        }
        g.setColor(color);
        g.drawPolyline(xs, ys, np);
    }

    /** A round step giving about n ticks over span. */
    private static double niceStep(double span, int n) {
        // Spans that are empty, NaN or infinite fall back to a step of 1.
        if (span <= 0 || Double.isNaN(span) || Double.isInfinite(span)) return 1;
        double raw = span / n;
        double p = Math.pow(10, Math.floor(Math.log10(raw)));
        double m = raw / p;
        // Rounds the raw step to 1, 2, 5 or 10 times a power of ten: a span of 37 over 5 ticks
        // gives a raw step of 7.4, so the step is 5.
        return (m < 1.5 ? 1 : m < 3.5 ? 2 : m < 7.5 ? 5 : 10) * p;
    }

    private static String format(double value, double step) {
        // Values within a millionth of a step from zero print as 0, hiding the drift of the
        // accumulated tick value.
        if (Math.abs(value) < step * 1e-6) value = 0;
        // The decimals follow the step: 0.05 gives log10 ≈ -1.3, floor -2, so 2 decimals; a step
        // of 5 gives 0 decimals. The count is capped at 6.
        int decimals = Math.max(0, (int) -Math.floor(Math.log10(step)));
        return String.format("%." + Math.min(decimals, 6) + "f", value);
    }

    private void drawXScale(Graphics2D g, double[] v, Rectangle cell, Rectangle all) {
        FontMetrics fm = g.getFontMetrics();
        // the unit is linear in points: u(i) = a + b*i
        double a = toUnit(0, xAxisUnit);
        double b = toUnit(1, xAxisUnit) - a;
        // u0 and u1 are the unit values at the left and right ends of the view.
        double u0 = a + b * v[0], u1 = a + b * (v[0] + v[2]);
        // A zero or non-finite slope, for example when there are no points and every Hz value is
        // 0, leaves the scale undrawn.
        if (b == 0 || Double.isNaN(b) || Double.isInfinite(b)) return;
        // Aims for about one tick per 70 pixels of cell width, with at least 2.
        double step = niceStep(Math.abs(u1 - u0), Math.max(2, cell.width / 70));
        int y = all.y + all.height;
        // Starts at the first multiple of step at or above the lower end; the small tolerance
        // keeps an end tick that rounding pushes just past the upper end.
        for (double t = Math.ceil(Math.min(u0, u1) / step) * step; t <= Math.max(u0, u1) + step * 1e-9; t += step) {
            // Inverts the linear unit back to a point index, then maps that to pixels.
            int x = (int) Math.round(xPixel((t - a) / b, v, cell));
            g.drawLine(x, y, x, y + 4);
            String s = format(t, step);
            // labels at the ends stay inside the panel
            int tx = Math.max(0, Math.min(getWidth() - fm.stringWidth(s), x - fm.stringWidth(s) / 2));
            g.drawString(s, tx, y + 5 + fm.getAscent());
        }
        String label = xAxisLabel;
        if (unitString(xAxisUnit).length() > 0)
            label = label + " (" + unitString(xAxisUnit) + ")";
        // The axis label is centred under the plot, below the tick labels.
        g.drawString(label, all.x + (all.width - fm.stringWidth(label)) / 2, y + 8 + 2 * fm.getAscent());
    }

    private void drawYScale(Graphics2D g, double[] v, Rectangle all) {
        FontMetrics fm = g.getFontMetrics();
        Rectangle r = new Rectangle(all);
        // Aims for about one tick per 40 pixels of height.
        double step = niceStep(v[3], Math.max(2, r.height / 40));
        for (double t = Math.ceil(v[1] / step) * step; t <= v[1] + v[3]; t += step) {
            int y = (int) Math.round(yPixel(t, v, r));
            g.drawLine(r.x - 4, y, r.x, y);
            // Very large or very small non-zero values switch to scientific notation.
            String s = (Math.abs(t) >= 1e5 || (Math.abs(t) < 1e-3 && t != 0))
                ? String.format("%.2e", t) : format(t, step);
            g.drawString(s, r.x - 6 - fm.stringWidth(s), y + fm.getAscent() / 2);
        }
        String label = yAxisLabel;
        if (unitString(yAxisUnit).length() > 0)
            label = label + " (" + unitString(yAxisUnit) + ")";
        AffineTransform old = g.getTransform();
        g.rotate(-Math.PI / 2);
        // After the -90° rotation, the drawing x is minus the screen y and the drawing y is the
        // screen x. The label's baseline therefore sits MARGIN plus the ascent from the left edge,
        // and the text runs upward, centred on the plot's height.
        g.drawString(label, -(r.y + (r.height + fm.stringWidth(label)) / 2), MARGIN + fm.getAscent());
        // Restores the transform so later drawing is not rotated.
        g.setTransform(old);
    }
}
