package mrui.view;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSlider;

import mrui.Data;
import mrui.DesktopWin;
import mrui.Mrui;
import mrui.utils.DecNumberField;

/**
 * View dialog for the zero-order phase (kept in turns, shown in degrees) and the begin time (ms)
 * of mrui.data.
 */
public class PhaseView extends JDialog {
    protected Mrui mrui;
    JSlider sliderPhase;
    DecNumberField tfPhase, tfBeginTime;
    // set while the fields follow the data, so their listeners do not apply them again
    private boolean refreshing = false;

    public PhaseView(Mrui mrui, DesktopWin desktopWin) {
        super(desktopWin, "Phase", false);
        this.mrui = mrui;
        setDefaultCloseOperation(HIDE_ON_CLOSE);

        JPanel phasePanel = new JPanel(new BorderLayout());
        phasePanel.setBorder(BorderFactory.createTitledBorder("Zero order phase (deg)"));
        sliderPhase = new JSlider(JSlider.HORIZONTAL, -180, 180, 0);
        tfPhase = new DecNumberField(0.0, 6);
        phasePanel.add(sliderPhase, BorderLayout.CENTER);
        phasePanel.add(tfPhase, BorderLayout.EAST);

        JPanel timePanel = new JPanel(new BorderLayout());
        timePanel.setBorder(BorderFactory.createTitledBorder("Begin time (ms)"));
        tfBeginTime = new DecNumberField(0.0, 6);
        timePanel.add(tfBeginTime, BorderLayout.CENTER);

        JPanel panel = new JPanel(new GridLayout(2, 1));
        panel.add(phasePanel);
        panel.add(timePanel);
        getContentPane().add(panel);
        setBounds(mrui.preferences.phaseWinBounds);
        // Called before the listeners are added, so setting the initial values applies nothing.
        refresh();

        sliderPhase.addChangeListener(new GUIView(GUIView.PHASESLIDER, this, mrui));
        tfPhase.addActionListener(new GUIView(GUIView.PHASE, this, mrui));
        tfBeginTime.addActionListener(new GUIView(GUIView.BEGINTIME, this, mrui));
        GUIView events = new GUIView(GUIView.WINDOW, this, mrui);
        addComponentListener(events);
        addWindowListener(events);
    }

    /**
     * Sets the zero-order phase (turns) and the begin time (ms) of mrui.data, then refreshes the
     * fields and the graphs.
     */
    public void prepro(double phase, double time) {
        Data data = mrui.data;
        data.setPhases(phase, time);
        refresh();
        // Fields are refreshed before fireAll, so they already show the stored values when the
        // graphs redraw.
        data.fireAll();
    }

    /** Applies again the current phase and begin time. */
    public void prepro() {
        prepro(mrui.data.zeroOrderPhase, mrui.data.beginTime);
    }

    /** Shows or hides the view; the preference follows. */
    public void toggle() {
        refresh();
        setVisible(!isVisible());
        mrui.preferences.phaseVisible = isVisible();
    }

    void applyFields() {
        if (refreshing) return;
        // The field holds degrees and Data holds turns: 90 becomes 0.25.
        prepro(tfPhase.getValue() / 360.0, tfBeginTime.getValue());
    }

    void applySlider() {
        if (refreshing) return;
        // The slider gives whole degrees from -180 to 180. The begin time is read from its field,
        // so an edited but not yet applied time is applied too.
        prepro(sliderPhase.getValue() / 360.0, tfBeginTime.getValue());
    }

    /** The fields show the values of mrui.data. */
    void refresh() {
        if (mrui.data == null) return;
        // Set so that setValue on the slider, which fires its change listener, does not call
        // prepro again.
        refreshing = true;
        // 0.25 turns shows as 90.
        double degrees = mrui.data.zeroOrderPhase * 360.0;
        tfPhase.setValue(degrees);
        // The slider rounds and clamps to -180..180: 1.25 turns shows 450 in the field and 180 on
        // the slider.
        sliderPhase.setValue((int) Math.round(degrees));
        tfBeginTime.setValue(mrui.data.beginTime);
        refreshing = false;
    }
}
