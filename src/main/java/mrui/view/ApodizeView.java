/*
 * Non-modal dialog whose slider (0 to 100) and number field both set the Lorentzian width of
 * mrui.data. GUIView listeners call applySlider or applyField, which call prepro to store the
 * width, resync both widgets and fire the data's listeners. refresh copies mrui.data.apodizeView
 * into the widgets with refreshing set, so the slider change event caused by that copy is ignored
 * rather than applied a second time.
 */
package mrui.view;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

import mrui.Data;
import mrui.DesktopWin;
import mrui.Mrui;
import mrui.utils.DecNumberField;

/**
 * View dialog for the Lorentzian line width (Hz) applied to the display of mrui.data.
 */
public class ApodizeView extends JDialog {
    protected Mrui mrui;
    JSlider sliderApodize;
    DecNumberField tfApodize;
    private boolean refreshing = false;

    public ApodizeView(Mrui mrui, DesktopWin desktopWin) {
        super(desktopWin, "Apodize (Lorentzian, Hz)", false);
        this.mrui = mrui;
        setDefaultCloseOperation(HIDE_ON_CLOSE);

        JPanel panel = new JPanel(new BorderLayout());
        sliderApodize = new JSlider(JSlider.HORIZONTAL, 0, 100, 0);
        tfApodize = new DecNumberField(0.0, 5);
        panel.add(new JLabel("Hz "), BorderLayout.WEST);
        panel.add(sliderApodize, BorderLayout.CENTER);
        panel.add(tfApodize, BorderLayout.EAST);
        getContentPane().add(panel);
        setBounds(mrui.preferences.apodizeWinBounds);
        // Runs before the listeners are attached, so the initial values are set without calling
        // prepro.
        refresh();

        sliderApodize.addChangeListener(new GUIView(GUIView.APODIZESLIDER, this, mrui));
        tfApodize.addActionListener(new GUIView(GUIView.APODIZE, this, mrui));
        GUIView events = new GUIView(GUIView.WINDOW, this, mrui);
        addComponentListener(events);
        addWindowListener(events);
    }

    /** Sets the line width (Hz) of the view of mrui.data and refreshes the graphs. */
    public void prepro(double lineWidth) {
        Data data = mrui.data;
        data.setApodizeView(lineWidth);
        // The widgets are brought up to date before the data's listeners redraw the graphs.
        refresh();
        data.fireAll();
    }

    public void toggle() {
        refresh();
        setVisible(!isVisible());
        mrui.preferences.apodizeVisible = isVisible();
    }

    void applyField() {
        if (refreshing) return;
        prepro(tfApodize.getValue());
    }

    void applySlider() {
        if (refreshing) return;
        prepro(sliderApodize.getValue());
    }

    void refresh() {
        if (mrui.data == null) return;
        refreshing = true;
        tfApodize.setValue(mrui.data.apodizeView);
        // The slider holds whole numbers, so 2.6 Hz shows as 3 on the slider while the field keeps
        // 2.6.
        sliderApodize.setValue((int) Math.round(mrui.data.apodizeView));
        refreshing = false;
    }
}
