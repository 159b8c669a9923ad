/*
 * Non-modal dialog with one whole-number field that shows and sets how many zero points are
 * appended to the displayed signals of mrui.data. The constructor places it at the bounds kept in
 * preferences, fills the field through refresh, then registers GUIView handlers on the field and
 * the window. prepro stores a new count, rewrites the field and calls fireAll on the data; toggle
 * flips visibility and records it in preferences.
 */
package mrui.view;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import mrui.Data;
import mrui.DesktopWin;
import mrui.Mrui;
import mrui.utils.WholeNumberField;

/**
 * View dialog for the number of zeros appended to the signals of mrui.data before their display.
 */
public class ZeroView extends JDialog {
    protected Mrui mrui;
    WholeNumberField tfZeroFilling;

    public ZeroView(Mrui mrui, DesktopWin desktopWin) {
        super(desktopWin, "Zero filling", false);
        this.mrui = mrui;
        setDefaultCloseOperation(HIDE_ON_CLOSE);

        JPanel panel = new JPanel(new BorderLayout());
        tfZeroFilling = new WholeNumberField(0, 8);
        panel.add(new JLabel("Points added "), BorderLayout.WEST);
        panel.add(tfZeroFilling, BorderLayout.CENTER);
        getContentPane().add(panel);
        setBounds(mrui.preferences.zeroFillingWinBounds);
        // With no data loaded, refresh returns early and the field keeps its constructed value.
        refresh();

        tfZeroFilling.addActionListener(new GUIView(GUIView.ZEROFILLING, this, mrui));
        GUIView events = new GUIView(GUIView.WINDOW, this, mrui);
        addComponentListener(events);
        addWindowListener(events);
    }

    /** Appends this many zeros to the view of mrui.data and refreshes the graphs. */
    public void prepro(int points) {
        Data data = mrui.data;
        // Negative counts are stored as zero, so -5 becomes 0.
        data.setZeroFillingView(Math.max(0, points));
        refresh();
        data.fireAll();
    }

    public void toggle() {
        refresh();
        setVisible(!isVisible());
        mrui.preferences.zeroFillingVisible = isVisible();
    }

    void applyField() {
        prepro(tfZeroFilling.getValue());
    }

    void refresh() {
        if (mrui.data == null) return;
        tfZeroFilling.setText(Integer.toString(mrui.data.zeroFillingView));
    }
}
