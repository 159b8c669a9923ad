/*
 * Shows one Graph bound to mrui.data in an internal frame, set up from the preferences, with a
 * View menu whose items each report to a GUIMode1D listener through an event code. The constructor
 * builds the graph, then the menu, then sets which unit items are enabled and selected, and
 * finally reopens the view dialogs recorded in the preferences. update() keeps the graph attached
 * to whichever Data object mrui.data currently holds, moving its listener registration when that
 * object has been replaced. Closing is left to GUIMode1D, so the frame's own close does nothing.
 */
package mrui.mode1dTS;

import java.awt.BorderLayout;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

import mrui.Data;
import mrui.Mrui;
import mrui.constantInterface;
import mrui.graph.Graph;

/**
 * The 1D mode window: the spectrum or the FID of every signal of mrui.data.
 */
public class Mode1DWin extends JInternalFrame implements constantInterface {
    public Graph graph;
    public JRadioButtonMenuItem mViewSpectrum, mViewFID;
    JCheckBoxMenuItem mViewReal, mViewImag, mViewAbs;
    JRadioButtonMenuItem mUnitsHz, mUnitsKHz, mUnitsPpm, mUnitsMs, mUnitsPoints;
    JMenuItem mViewPrevious, mViewInitial;

    protected Mrui mrui;
    /** The Data the graph listens to. */
    private Data data;

    public Mode1DWin(Mrui mrui) {
        super("1D mode - " + mrui.data.getNameOfFile(), true, true, true, true);
        this.mrui = mrui;
        // closing goes through GUIMode1D, which closes every window
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setBounds(mrui.preferences.mode1dWinBounds);

        // The Data is kept in a field so that update() can tell when mrui.data has been replaced
        // and detach the graph from the old object.
        data = mrui.data;
        graph = new Graph(data, mrui.preferences);
        graph.setXScaleVisible(mrui.preferences.xAxisVisible);
        graph.setYScaleVisible(mrui.preferences.yAxisVisible);
        // The axis label and the calculateSpectrum call below both follow spectrumVisible, so the
        // label always matches what the graph draws.
        if (mrui.preferences.spectrumVisible) graph.setXAxisLabel("Frequency"); else graph.setXAxisLabel("Time");
        graph.setXAxisUnit(mrui.preferences.xAxisUnits);
        graph.setYAxisLabel("Amplitude");
        graph.setYAxisUnit(NONEUNIT);
        graph.setReverse(mrui.preferences.reverse);
        graph.setReal(mrui.preferences.realVisible);
        graph.setImag(mrui.preferences.imagVisible);
        graph.setAbs(mrui.preferences.absVisible);
        graph.setMosaic(mrui.preferences.mosaic);
        graph.calculateSpectrum(mrui.preferences.spectrumVisible);
        // This registration is what update() removes when the data changes; without the removal
        // the old Data would keep notifying this graph.
        data.addListener(graph);
        getContentPane().add(graph, BorderLayout.CENTER);

        // getMenu must run before updateUnitItems, which reads the unit items that getMenu
        // creates.
        setJMenuBar(getMenu());
        updateUnitItems();
        addComponentListener(new GUIMode1D(this, mrui));
        setVisible(true);

        // the view dialogs left open last time come back
        if (Mrui.mainWindow != null) {
            // Each dialog is toggled only when it should be visible and is hidden, because
            // toggling one that is already visible would hide it.
            if (mrui.preferences.phaseVisible && !Mrui.mainWindow.phaseView.isVisible())
                Mrui.mainWindow.phaseView.toggle();
            if (mrui.preferences.apodizeVisible && !Mrui.mainWindow.apodizeView.isVisible())
                Mrui.mainWindow.apodizeView.toggle();
            if (mrui.preferences.zeroFillingVisible && !Mrui.mainWindow.zeroView.isVisible())
                Mrui.mainWindow.zeroView.toggle();
        }
    }

    private JMenuBar getMenu() {
        JMenuBar bar = new JMenuBar();
        JMenu mView = new JMenu("View");

        ButtonGroup type = new ButtonGroup();
        mViewSpectrum = new JRadioButtonMenuItem("Spectrum", mrui.preferences.spectrumVisible);
        mViewFID = new JRadioButtonMenuItem("FID", !mrui.preferences.spectrumVisible);
        type.add(mViewSpectrum);
        type.add(mViewFID);
        mViewSpectrum.addActionListener(new GUIMode1D(GUIMode1D.VIEWSPECTRUM, this, mrui));
        mViewFID.addActionListener(new GUIMode1D(GUIMode1D.VIEWFID, this, mrui));
        mView.add(mViewSpectrum);
        mView.add(mViewFID);
        mView.addSeparator();

        mViewReal = new JCheckBoxMenuItem("Real", mrui.preferences.realVisible);
        mViewImag = new JCheckBoxMenuItem("Imaginary", mrui.preferences.imagVisible);
        mViewAbs = new JCheckBoxMenuItem("Modulus", mrui.preferences.absVisible);
        mViewReal.addActionListener(new GUIMode1D(GUIMode1D.VIEWREAL, this, mrui));
        mViewImag.addActionListener(new GUIMode1D(GUIMode1D.VIEWIMAG, this, mrui));
        mViewAbs.addActionListener(new GUIMode1D(GUIMode1D.VIEWABS, this, mrui));
        mView.add(mViewReal);
        mView.add(mViewImag);
        mView.add(mViewAbs);
        mView.addSeparator();

        JMenu mUnits = new JMenu("Units");
        ButtonGroup units = new ButtonGroup();
        mUnitsHz = new JRadioButtonMenuItem(HZUNITSTRING);
        mUnitsKHz = new JRadioButtonMenuItem(KHZUNITSTRING);
        mUnitsPpm = new JRadioButtonMenuItem(PPMUNITSTRING);
        mUnitsMs = new JRadioButtonMenuItem(MILLISECUNITSTRING);
        mUnitsPoints = new JRadioButtonMenuItem(POINTSUNITSTRING);
        // The order of this array must match the order of the unit constants: with HZUNIT = 1,
        // mUnitsPpm at i = 2 gets event code UNITS + 3.
        JRadioButtonMenuItem[] items = {mUnitsHz, mUnitsKHz, mUnitsPpm, mUnitsMs, mUnitsPoints};
        for (int i = 0; i < items.length; i++) {
            units.add(items[i]);
            // the unit constants HZUNIT..POINTSUNIT are 1..5
            items[i].addActionListener(new GUIMode1D(GUIMode1D.UNITS + HZUNIT + i, this, mrui));
            mUnits.add(items[i]);
        }
        mView.add(mUnits);
        mView.addSeparator();

        mViewPrevious = new JMenuItem("Previous view");
        mViewInitial = new JMenuItem("Initial view");
        mViewPrevious.addActionListener(new GUIMode1D(GUIMode1D.PREVIOUS, this, mrui));
        mViewInitial.addActionListener(new GUIMode1D(GUIMode1D.INITIAL, this, mrui));
        mView.add(mViewPrevious);
        mView.add(mViewInitial);

        bar.add(mView);
        return bar;
    }

    /** Frequency units for the spectrum, time units for the FID; points for both. */
    void updateUnitItems() {
        boolean s = mrui.preferences.spectrumVisible;
        // Points stays enabled in both views, milliseconds only for the FID, and Hz, kHz and ppm
        // only for the spectrum.
        mUnitsHz.setEnabled(s);
        mUnitsKHz.setEnabled(s);
        mUnitsPpm.setEnabled(s);
        mUnitsMs.setEnabled(!s);
        JRadioButtonMenuItem[] items = {mUnitsHz, mUnitsKHz, mUnitsPpm, mUnitsMs, mUnitsPoints};
        int u = mrui.preferences.xAxisUnits;
        // The constant is turned back into an array index: xAxisUnits = 3 selects items[2],
        // mUnitsPpm. A value outside HZUNIT..POINTSUNIT leaves the selection unchanged.
        if (u >= HZUNIT && u <= POINTSUNIT) items[u - HZUNIT].setSelected(true);
    }

    /**
     * Retitles and redraws the graph on the current mrui.data, which a step may have replaced.
     */
    public void update() {
        setTitle("1D mode - " + mrui.data.getNameOfFile());
        // This is a reference comparison; a Data object that is updated in place takes the else
        // branch.
        if (mrui.data != data) {
            data.removeListener(graph);
            data = mrui.data;
            data.addListener(graph);
            // The new Data is passed in so the graph recomputes from it; the else branch
            // recomputes from the data the graph already holds.
            graph.calculatePreprocessing(data);
        } else {
            graph.calculatePreprocessing();
        }
    }

    /** Enables the FID view (quantitation windows disable it while they show their fit). */
    public void fidEnable(boolean enable) {
        mViewFID.setEnabled(enable);
    }

    /**
     * The frame counts as active when it is the selected internal frame.
     */
    public boolean isActive() {
        return isSelected();
    }
}
