/*
 * Handles events for the 1D window: each instance is built for one event code, and actionPerformed
 * switches on that code to update a display preference and pass it to the window's graph. The same
 * class also records the window bounds in the preferences, and it handles the window's closing so
 * that closing the 1D window closes all windows and removes the history bar from the main window.
 */
package mrui.mode1dTS;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

import mrui.DesktopWin;
import mrui.Mrui;
import mrui.constantInterface;

/**
 * Events of the 1D window: its View menu, its bounds and its closing.
 */
public class GUIMode1D extends ComponentAdapter implements ActionListener, InternalFrameListener, constantInterface {

    /**
     * These are event codes; each menu item's listener is built with one code, and actionPerformed
     * switches on it.
     */
    static final int NONE = 0;
    static final int VIEWSPECTRUM = 1;
    static final int VIEWFID = 2;
    static final int VIEWREAL = 3;
    static final int VIEWIMAG = 4;
    static final int VIEWABS = 5;
    static final int PREVIOUS = 6;
    static final int INITIAL = 7;
    /** UNITS + a unit constant (HZUNIT..POINTSUNIT) */
    static final int UNITS = 10;

    protected int typeEvent;
    protected Mode1DWin mode1DWin;
    protected Mrui mrui;

    public GUIMode1D(Mode1DWin mode1DWin, Mrui mrui) {
        // A NONE instance does nothing in actionPerformed, so it serves only as the component and
        // internal-frame listener.
        this(NONE, mode1DWin, mrui);
    }

    GUIMode1D(int type, Mode1DWin mode1DWin, Mrui mrui) {
        typeEvent = type;
        this.mode1DWin = mode1DWin;
        this.mrui = mrui;
    }

    public void actionPerformed(ActionEvent e) {
        switch (typeEvent) {
            case VIEWSPECTRUM:
                showSpectrum(true);
                break;
            case VIEWFID:
                showSpectrum(false);
                break;
            case VIEWREAL:
                // The preference takes the menu item's selected state, so the setting carries
                // over, and then the graph is updated from it.
                mrui.preferences.realVisible = mode1DWin.mViewReal.isSelected();
                mode1DWin.graph.setReal(mrui.preferences.realVisible);
                break;
            case VIEWIMAG:
                mrui.preferences.imagVisible = mode1DWin.mViewImag.isSelected();
                mode1DWin.graph.setImag(mrui.preferences.imagVisible);
                break;
            case VIEWABS:
                mrui.preferences.absVisible = mode1DWin.mViewAbs.isSelected();
                mode1DWin.graph.setAbs(mrui.preferences.absVisible);
                break;
            case PREVIOUS:
                mode1DWin.graph.previousView();
                break;
            case INITIAL:
                mode1DWin.graph.initialView();
                break;
            default:
                // Only codes from UNITS + 1 to UNITS + POINTSUNIT select a unit; UNITS +
                // POINTSUNIT, for example, sets xAxisUnits to POINTSUNIT.
                if (typeEvent > UNITS && typeEvent <= UNITS + POINTSUNIT) {
                    mrui.preferences.xAxisUnits = typeEvent - UNITS;
                    mode1DWin.graph.setXAxisUnit(mrui.preferences.xAxisUnits);
                }
                break;
        }
    }

    /** Switches between spectrum and FID, each view keeping its last units. */
    private void showSpectrum(boolean spectrum) {
        // This returns early when the requested view is already shown, so the saved units of the
        // other view are not overwritten with the current ones.
        if (mrui.preferences.spectrumVisible == spectrum) return;
        if (spectrum) {
            // The units of the view being left are saved before xAxisUnits is replaced by the
            // units last used in the target view.
            mrui.preferences.fidLastUnits = mrui.preferences.xAxisUnits;
            mrui.preferences.xAxisUnits = mrui.preferences.spectrumLastUnits;
        } else {
            mrui.preferences.spectrumLastUnits = mrui.preferences.xAxisUnits;
            mrui.preferences.xAxisUnits = mrui.preferences.fidLastUnits;
        }
        mrui.preferences.spectrumVisible = spectrum;
        // The label, the unit and the transform are set on the graph before the unit menu items
        // are refreshed to match xAxisUnits.
        mode1DWin.graph.setXAxisLabel(spectrum ? "Frequency" : "Time");
        mode1DWin.graph.setXAxisUnit(mrui.preferences.xAxisUnits);
        mode1DWin.graph.calculateSpectrum(spectrum);
        mode1DWin.updateUnitItems();
    }

    /** Bounds are kept in the preferences. */
    public void componentMoved(ComponentEvent e) {
        mrui.preferences.mode1dWinBounds = mode1DWin.getBounds();
    }

    public void componentResized(ComponentEvent e) {
        mrui.preferences.mode1dWinBounds = mode1DWin.getBounds();
    }

    /** Closing the 1D window closes all windows, unless DesktopWin is closing it. */
    public void internalFrameClosing(InternalFrameEvent e) {
        // While the flag is set, the close goes through closeAllWindows; otherwise DesktopWin is
        // already closing the window, and the window only disposes itself.
        if (DesktopWin.bMode1DWinPresent)
            Mrui.mainWindow.closeAllWindows(mrui);
        else
            mode1DWin.dispose();
    }

    public void internalFrameOpened(InternalFrameEvent e) {}
    /** The history bar is shown only while the 1D window is open. */
    public void internalFrameClosed(InternalFrameEvent e) {
        // The parent is null when the bar was never added or has already been removed, and the
        // layout is revalidated only when the bar is actually taken out.
        if (Mrui.mainWindow == null) return;
        Container parent = Mrui.mainWindow.outputBar.getParent();
        if (parent != null) {
            parent.remove(Mrui.mainWindow.outputBar);
            Mrui.mainWindow.validate();
            Mrui.mainWindow.repaint();
        }
    }
    public void internalFrameIconified(InternalFrameEvent e) {}
    public void internalFrameDeiconified(InternalFrameEvent e) {}
    public void internalFrameActivated(InternalFrameEvent e) {}
    public void internalFrameDeactivated(InternalFrameEvent e) {}
}
