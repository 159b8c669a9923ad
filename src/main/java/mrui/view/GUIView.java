/*
 * One listener class serves the phase, apodize and zero filling dialogs. The type code given to
 * the constructor decides which method of obj an action or a slider change calls. The WINDOW
 * instance is registered as both component and window listener, and it records the dialog's bounds
 * and visibility in mrui.preferences, choosing the preference by obj's runtime class. Type codes
 * that match no switch case are ignored by that handler.
 */
package mrui.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import mrui.Mrui;

/**
 * Events of the phase, apodize and zero filling views: their fields and sliders, their bounds and
 * their closing.
 */
public class GUIView extends ComponentAdapter implements ActionListener, ChangeListener, WindowListener {

    /**
     * WINDOW matches no case in actionPerformed or stateChanged, so that instance reacts only to
     * moves, resizes and closing.
     */
    static final int PHASE = 1;
    static final int BEGINTIME = 2;
    static final int PHASESLIDER = 3;
    static final int APODIZE = 4;
    static final int APODIZESLIDER = 5;
    static final int ZEROFILLING = 6;
    static final int WINDOW = 10;

    protected int typeEvent;
    protected Object obj;
    protected Mrui mrui;

    GUIView(int type, Object obj, Mrui mrui) {
        typeEvent = type;
        this.obj = obj;
        this.mrui = mrui;
    }

    public void actionPerformed(ActionEvent e) {
        switch (typeEvent) {
            case PHASE:
            // Both phase fields share one handler because PhaseView.applyFields reads the phase
            // and the begin time together.
            case BEGINTIME:
                ((PhaseView) obj).applyFields();
                break;
            case APODIZE:
                ((ApodizeView) obj).applyField();
                break;
            case ZEROFILLING:
                ((ZeroView) obj).applyField();
                break;
        }
    }

    public void stateChanged(ChangeEvent e) {
        switch (typeEvent) {
            case PHASESLIDER:
                ((PhaseView) obj).applySlider();
                break;
            case APODIZESLIDER:
                ((ApodizeView) obj).applySlider();
                break;
        }
    }

    /** Bounds are kept in the preferences. */
    public void componentMoved(ComponentEvent e) {
        keepBounds();
    }

    public void componentResized(ComponentEvent e) {
        keepBounds();
    }

    /**
     * An obj of any other class leaves the preferences unchanged.
     */
    private void keepBounds() {
        if (obj instanceof PhaseView)
            mrui.preferences.phaseWinBounds = ((PhaseView) obj).getBounds();
        else if (obj instanceof ApodizeView)
            mrui.preferences.apodizeWinBounds = ((ApodizeView) obj).getBounds();
        else if (obj instanceof ZeroView)
            mrui.preferences.zeroFillingWinBounds = ((ZeroView) obj).getBounds();
    }

    /** Closed by the user: the view is no longer wanted. */
    public void windowClosing(WindowEvent e) {
        // Only the visibility flag is cleared; PhaseView and ApodizeView use HIDE_ON_CLOSE, so the
        // dialog is hidden, not disposed, and toggle can show it again.
        if (obj instanceof PhaseView)
            mrui.preferences.phaseVisible = false;
        else if (obj instanceof ApodizeView)
            mrui.preferences.apodizeVisible = false;
        else if (obj instanceof ZeroView)
            mrui.preferences.zeroFillingVisible = false;
    }

    public void windowOpened(WindowEvent e) {}
    public void windowClosed(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowActivated(WindowEvent e) {}
    public void windowDeactivated(WindowEvent e) {}
}
