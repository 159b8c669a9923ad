/*
 * Checks Graph's conversion of a point to each x unit on a small data set with known step time,
 * frequency and references, and checks a mouse-drag zoom and previousView on a reversed spectrum.
 * Each test builds its Graph on a fresh Data whose single signal is all zeros, so only the axis
 * matters.
 */
package mrui.graph;

import static org.junit.Assert.assertEquals;

import java.awt.event.MouseEvent;

import org.junit.Test;

import mrui.Data;
import mrui.Preferences;
import mrui.constantInterface;

/**
 * The x axis of the plot: units, and the zoom on a flipped spectrum.
 */
public class GraphTest implements constantInterface {

    /**
     * Step time 0.5 and n points fix the frequency axis, hzref and ppmref anchor the ppm scale,
     * and beginTime offsets the time axis.
     */
    private static Data data(int n) {
        Data d = new Data();
        d.stepTime = 0.5;
        d.transmitterFreq = 63.86e6;
        d.hzref = 100;
        d.ppmref = 4.7;
        d.beginTime = 2;
        d.addSignal(new double[2][n]);
        return d;
    }

    @Test
    public void unitsOfAPoint() {
        Graph g = new Graph(data(8), new Preferences());
        g.calculateSpectrum(true);
        // point 6 of 8 lies at (-0.5 + 6/8) * 1000 / 0.5 = 500 Hz
        assertEquals(500, g.toUnit(6, HZUNIT), 1e-9);
        assertEquals(0.5, g.toUnit(6, KHZUNIT), 1e-12);
        // ppm is (Hz - hzref) divided by the transmitter frequency in MHz, plus ppmref: 400 /
        // 63.86 + 4.7 is about 10.96.
        assertEquals((500 - 100) / 63.86 + 4.7, g.toUnit(6, PPMUNIT), 1e-9);
        // Milliseconds are beginTime + point * stepTime: 2 + 6 * 0.5 = 5.
        assertEquals(2 + 6 * 0.5, g.toUnit(6, MILLISECUNIT), 1e-12);
        assertEquals(6, g.toUnit(6, POINTSUNIT), 0);
    }

    @Test
    public void dragOnTheLeftOfAReversedSpectrumZoomsOnTheHighPoints() {
        Preferences p = new Preferences();
        p.reverse = true;
        Graph g = new Graph(data(65), p);
        g.calculateSpectrum(true);
        g.setSize(400, 300);
        double[] initial = g.getView();
        assertEquals(64, initial[2], 0);

        // the plot spans x = 68 .. 394: drag over its left half
        g.dispatchEvent(new MouseEvent(g, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 68, 50, 1, false, MouseEvent.BUTTON1));
        g.dispatchEvent(new MouseEvent(g, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, 231, 150, 0, false, MouseEvent.BUTTON1));
        g.dispatchEvent(new MouseEvent(g, MouseEvent.MOUSE_RELEASED, 0, 0, 231, 150, 1, false, MouseEvent.BUTTON1));
        // Reversed, the left half of the plot holds the high points, so dragging from x 68 to 231,
        // half of 68..394, moves index 0 of the view to about 32 and halves index 2 from 64 to
        // about 32.
        double[] zoom = g.getView();
        assertEquals(32, zoom[0], 0.5);
        assertEquals(32, zoom[2], 0.5);

        // previousView must restore the view held before the zoom exactly.
        g.previousView();
        assertEquals(initial[0], g.getView()[0], 0);
        assertEquals(initial[2], g.getView()[2], 0);
    }
}
