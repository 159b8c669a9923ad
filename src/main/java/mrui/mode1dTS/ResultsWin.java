package mrui.mode1dTS;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import mrui.Data;
import mrui.DataResult;
import mrui.DesktopWin;
import mrui.FIDResult;
import mrui.Mrui;
import mrui.constantInterface;
import mrui.graph.Graph;
import mrui.utils.OwnNumberFormat;
import mrui.utils.pH;

/**
 * Internal frame showing the results of a quantitation: the list of the signals, for the signal
 * selected the spectra of the data, the estimate, the residue and the components, the fit
 * information and the table of the peaks. Its buttons open the evolution, error and correlation
 * windows and compute the pH and the [Mg++].
 */
public class ResultsWin extends JInternalFrame implements constantInterface
{
	private Mrui mrui;

	public JPanel displayPanel = new JPanel();
	public JList listFID = new JList();
	public JTable tPeak = new JTable();
	// fit information read by Export
	public JTextField tTime = new JTextField();
	public JTextField tNameOfAlgorithm = new JTextField();
	public JTextField tNbIterations = new JTextField();
	public JTextField tNb = new JTextField();
	public JTextField tStep = new JTextField();
	public JTextField tphi0 = new JTextField();
	public JTextField tBegin = new JTextField();
	public JTextField tNbTruncated = new JTextField();
	public JTextField tNbComponentA = new JTextField();
	public JTextField tNbNoiseLevel = new JTextField();
	/** pH and [Mg++] of the signal shown */
	JTextField tPH = new JTextField();
	/**
	 * Filled by showSignal() from the FIDResult; both are blank until computed.
	 */
	JTextField tMg = new JTextField();

	JCheckBoxMenuItem mOriginal, mEstimate, mResidue, mComponents;
	/**
	 * Index u is the damping unit u (ALFAHZUNIT, ALFAHZPIUNIT, ALFAMSUNIT), matching
	 * DAMPING_NAMES.
	 */
	JRadioButtonMenuItem[] mDampingUnits = new JRadioButtonMenuItem[3];

	static final DecimalFormat FIXED = new DecimalFormat("0.00");
	static final OwnNumberFormat NUMBER = new OwnNumberFormat();
	/** Names of the damping units ALFAHZUNIT, ALFAHZPIUNIT, ALFAMSUNIT */
	static final String[] DAMPING_NAMES = {"Damping (Hz)", "Linewidth (Hz)", "T2* (ms)"};

	/** Set while the list is refilled, so that its events do not redraw */
	private boolean filling = false;

	public ResultsWin(Mrui mrui) {
		super("Results", true, true, true, true);
		this.mrui = mrui;
		setBounds(mrui.preferences.resultsWinBounds);

		JPanel fitPanel = new JPanel(new GridBagLayout());
		fitPanel.setBorder(new TitledBorder(new EtchedBorder(), "Fit"));
		addField(fitPanel, "Algorithm", tNameOfAlgorithm);
		addField(fitPanel, "Calculation time (ms)", tTime);
		addField(fitPanel, "Iterations", tNbIterations);
		addField(fitPanel, "Points", tNb);
		addField(fitPanel, "Step (ms)", tStep);
		addField(fitPanel, "Phi0 (deg)", tphi0);
		addField(fitPanel, "Begin time (ms)", tBegin);
		addField(fitPanel, "Truncated points", tNbTruncated);
		addField(fitPanel, "Components asked", tNbComponentA);
		addField(fitPanel, "Noise level", tNbNoiseLevel);
		addField(fitPanel, "pH", tPH);
		addField(fitPanel, "[Mg++] (uM)", tMg);

		listFID.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Single selection: showSignal() shows one signal at a time.
		listFID.addListSelectionListener(new GUIResults(GUIResults.SIGNAL, this, mrui));
		JScrollPane listPane = new JScrollPane(listFID);
		listPane.setPreferredSize(new Dimension(100, 80));
		listPane.setBorder(new TitledBorder(new EtchedBorder(), "Signals"));
		JPanel west = new JPanel(new BorderLayout());
		west.add(listPane, BorderLayout.CENTER);
		west.add(fitPanel, BorderLayout.SOUTH);

		// Peak selection drives an open parameter evolution window.
		tPeak.getSelectionModel().addListSelectionListener(new GUIResults(GUIResults.PEAKS, this, mrui));
		JScrollPane tablePane = new JScrollPane(tPeak);
		tablePane.setPreferredSize(new Dimension(400, 120));
		displayPanel.setPreferredSize(new Dimension(400, 250));
		JSplitPane center = new JSplitPane(JSplitPane.VERTICAL_SPLIT, displayPanel, tablePane);
		center.setResizeWeight(0.7);

		JPanel buttons = new JPanel();
		addButton(buttons, "Parameter evolution", GUIResults.PARAMEVOLUTION);
		addButton(buttons, "Frequency evolution", GUIResults.FREQEVOLUTION);
		addButton(buttons, "Errors", GUIResults.ERRORS);
		addButton(buttons, "Correlation", GUIResults.CORRELATION);
		addButton(buttons, "pH", GUIResults.PH);
		addButton(buttons, "Mg", GUIResults.MG);

		getContentPane().add(west, BorderLayout.WEST);
		getContentPane().add(center, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Must run before fillTable(), which sets the check boxes and unit items that getMenu()
		// creates.
		setJMenuBar(getMenu());

		GUIResults.listen(GUIResults.RESULTSWIN, this, mrui);
		fillTable();
		setVisible(true);
	}

	private static void addField(JPanel panel, String name, JTextField field) {
		field.setEditable(false);
		// Seven columns wide, so the fit panel keeps its width whatever the text.
		field.setColumns(7);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.anchor = GridBagConstraints.WEST;
		panel.add(new JLabel(name + " "), c);
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		panel.add(field, c);
	}

	private void addButton(JPanel panel, String name, int event) {
		JButton b = new JButton(name);
		b.addActionListener(new GUIResults(event, this, mrui));
		panel.add(b);
	}

	private JMenuBar getMenu() {
		JMenuBar bar = new JMenuBar();
		JMenu mFile = new JMenu("File");
		JMenuItem mSaveAs = new JMenuItem("Save results as...");
		mSaveAs.addActionListener(new GUIResults(GUIResults.SAVEAS, this, mrui));
		JMenuItem mClose = new JMenuItem("Close");
		mClose.addActionListener(new GUIResults(GUIResults.CLOSE, this, mrui));
		JMenuItem mPublishAll = new JMenuItem("Publish all results");
		mPublishAll.addActionListener(new GUIResults(GUIResults.PUBLISHALL, this, mrui));
		mFile.add(mSaveAs);
		mFile.add(mPublishAll);
		mFile.addSeparator();
		mFile.add(mClose);

		JMenu mView = new JMenu("View");
		mOriginal = new JCheckBoxMenuItem("Original");
		mEstimate = new JCheckBoxMenuItem("Estimate");
		mResidue = new JCheckBoxMenuItem("Residue");
		mComponents = new JCheckBoxMenuItem("Components");
		JCheckBoxMenuItem[] items = {mOriginal, mEstimate, mResidue, mComponents};
		for (int i = 0; i < items.length; i++) {
			items[i].addActionListener(new GUIResults(GUIResults.VIEW, this, mrui));
			mView.add(items[i]);
		}
		mView.addSeparator();
		ButtonGroup units = new ButtonGroup();
		for (int u = 0; u < mDampingUnits.length; u++) {
			mDampingUnits[u] = new JRadioButtonMenuItem(DAMPING_NAMES[u]);
			mDampingUnits[u].addActionListener(new GUIResults(GUIResults.UNITS + u, this, mrui));
			units.add(mDampingUnits[u]);
			mView.add(mDampingUnits[u]);
		}
		bar.add(mFile);
		bar.add(mView);
		return bar;
	}

	public void setMrui(Mrui mrui) {
		this.mrui = mrui;
	}

	/** true for the SVD family, whose view preferences are the ...Hlsvd ones */
	boolean isSvd() {
		// Decides which set of view preferences (plain or ...Hlsvd) the check boxes and damping
		// unit use.
		return mrui.data.result.checkForSingularValues();
	}

	/** The damping unit of the table (constantInterface ALFA*) */
	int dampingUnit() {
		// Values 0..2 index mDampingUnits and DAMPING_NAMES.
		return isSvd() ? mrui.preferences.dampingUnitsHlsvd : mrui.preferences.dampingUnits;
	}

	/** The index of the signal shown */
	int signalShown() {
		// With no selection (-1), the first signal is shown.
		return Math.max(0, listFID.getSelectedIndex());
	}

	/* Fills the list, the fields, the table and the display with the results of mrui.data */
	public void fillTable() {
		Data data = mrui.data;
		setTitle("Results - " + data.result.nameOfAlgorithm + " - " + data.getNameOfFile());
		boolean svd = isSvd();
		mOriginal.setSelected(svd ? mrui.preferences.originalVisibleHlsvd : mrui.preferences.originalVisible);
		mEstimate.setSelected(mrui.preferences.estimateVisible);
		mResidue.setSelected(svd ? mrui.preferences.residueVisibleHlsvd : mrui.preferences.residueVisible);
		mComponents.setSelected(svd ? mrui.preferences.componantsVisibleHlsvd : mrui.preferences.componantsVisible);
		int unit = dampingUnit();
		// A stored unit outside 0..2 selects no item.
		if (unit >= 0 && unit < mDampingUnits.length)
			mDampingUnits[unit].setSelected(true);

		// Keeps the signal shown when results are refilled, limited to the last signal when there
		// are fewer. For example, signal 7 of 5 becomes 4.
		int index = Math.min(signalShown(), data.result.getSignalsNb() - 1);
		Vector names = new Vector();
		for (int i = 0; i < data.result.getSignalsNb(); i++) {
			String name = data.getNameOfSignal(i);
			// Labels are 1-based: "3: name", or just "3" when the signal has no name.
			names.addElement((i + 1) + ((name == null || name.length() == 0) ? "" : ": " + name));
		}
		// While filling is set, the list events from setListData and setSelectedIndex do not
		// redraw. showSignal() then runs once with the final selection.
		filling = true;
		listFID.setListData(names);
		listFID.setSelectedIndex(Math.max(0, index));
		filling = false;
		showSignal();
	}

	/** Shows the fit information, the table and the display of the signal selected. */
	void showSignal() {
		if (filling)
			return;
		Data data = mrui.data;
		DataResult result = data.result;
		int index = signalShown();
		FIDResult r = result.getFIDAt(index);
		// With no FIDResult for the index, the fields, table and display keep what they showed
		// before.
		if (r == null)
			return;

		tNameOfAlgorithm.setText(result.nameOfAlgorithm);
		tTime.setText("" + result.getCalculationTime(index));
		tNbIterations.setText("" + r.nbIter);
		tNb.setText("" + result.numberOfPointsInQuantitation);
		tStep.setText("" + data.stepTime);
		boolean quest = result.nameOfAlgorithm.equals("QUEST");
		// QUEST fits its own phi0 and t0; the others use the phase and begin time of the data
		tphi0.setText(FIXED.format(quest ? r.phi0 : data.zeroOrderPhase * 360));
		tBegin.setText(FIXED.format(quest ? r.T0 : data.beginTime));
		tNbTruncated.setText("" + data.getFIDAt(index).truncatedPoints);
		tNbComponentA.setText("" + result.numberOfComponentsAsked);
		tNbNoiseLevel.setText(NUMBER.ownFormat(result.getNoiseLevel(index)));
		// NaN until computed (0 in files saved before)
		tPH.setText(Double.isNaN(r.getPH()) || r.getPH() == 0 ? ""
				: FIXED.format(r.getPH()) + " +- " + FIXED.format(r.getPHError()));
		tMg.setText(Double.isNaN(r.getMg()) || r.getMg() == 0 ? ""
				: NUMBER.ownFormat(r.getMg()) + " +- " + NUMBER.ownFormat(r.getMgError()));

		// The frequency column is in ppm only when the x axis is in ppm; kHz, ms and points axes
		// give Hz.
		boolean ppm = mrui.preferences.xAxisUnits == PPMUNIT;
		int unit = dampingUnit();
		String[] columns = {"Peak", "Frequency (" + (ppm ? PPMUNITSTRING : HZUNITSTRING) + ")",
				DAMPING_NAMES[unit], "Amplitude", "SD (amplitude)", "Phase (deg)"};
		DefaultTableModel model = new DefaultTableModel(columns, 0) {
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		// Amplitude errors may be missing or shorter than the peak list; those cells stay blank.
		Vector ampErr = result.getAmplitudeErrorAt(index);
		for (int k = 0; k < r.getNbPeak(); k++) {
			Vector v = r.getResultOfOnePeak(k);
			// A peak vector holds 0 amplitude, 1 damping, 3 frequency and 4 phase (radians);
			// element 2 is not read here.
			double damp = ((Double) v.elementAt(1)).doubleValue();
			model.addRow(new String[] {peakName(r, k),
					FIXED.format(frequency(data, ((Double) v.elementAt(3)).doubleValue(), ppm)),
					FIXED.format(damping(data, damp, unit)),
					NUMBER.ownFormat(((Double) v.elementAt(0)).doubleValue()),
					(ampErr == null || k >= ampErr.size()) ? "" : NUMBER.ownFormat((Double) ampErr.elementAt(k)),
					FIXED.format(((Double) v.elementAt(4)).doubleValue() * 180 / Math.PI)});
		}
		// the peaks selected stay selected from one signal to the next
		int[] rows = tPeak.getSelectedRows();
		tPeak.setModel(model);
		for (int i = 0; i < rows.length; i++)
			if (rows[i] < model.getRowCount())
				tPeak.addRowSelectionInterval(rows[i], rows[i]);
		showDisplay(index);
	}

	/** Graphs of the data, the estimate, the residue and the components of signal index. */
	private void showDisplay(int index) {
		Data data = mrui.data;
		DataResult result = data.result;
		// The panel is rebuilt on every call, so the graphs always match the check boxes and the
		// signal.
		displayPanel.removeAll();
		Vector graphs = new Vector();
		double[][] original = data.getFFT(index);
		double[][] estimate = result.getFFT(index);
		if (mOriginal.isSelected())
			graphs.addElement(graph("Original", curves(data, original)));
		if (mEstimate.isSelected())
			graphs.addElement(graph("Estimate", curves(data, estimate)));
		// The residue needs both spectra. Both rows are subtracted over the shorter length.
		if (mResidue.isSelected() && original != null && estimate != null) {
			int n = Math.min(original[0].length, estimate[0].length);
			double[][] residue = new double[2][n];
			for (int i = 0; i < n; i++) {
				residue[0][i] = original[0][i] - estimate[0][i];
				residue[1][i] = original[1][i] - estimate[1][i];
			}
			graphs.addElement(graph("Residue", curves(data, residue)));
		}
		if (mComponents.isSelected()) {
			double[][][] components = result.getFFTComponent(index);
			Curves c = new Curves(data);
			// Null components still add an empty Components graph; null curves are not stored.
			for (int k = 0; components != null && k < components.length; k++)
				c.add(components[k]);
			graphs.addElement(graph("Components", c));
		}
		// one row per graph, the same height each, plus the frequency scale under the last one
		displayPanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 1;
		for (int g = 0; g < graphs.size(); g++) {
			Graph graph = (Graph) graphs.elementAt(g);
			boolean last = (g == graphs.size() - 1);
			// Only the last graph shows the x scale. Its 46-pixel preferred height, against 10,
			// leaves room for that scale.
			graph.setXScaleVisible(last && mrui.preferences.xAxisVisible);
			graph.setPreferredSize(new Dimension(10, last ? 46 : 10));
			displayPanel.add(graph, c);
		}
		displayPanel.revalidate();
		// laid out at once: publishing every signal captures the panel right after each selection
		displayPanel.validate();
		displayPanel.repaint();
	}

	private static Curves curves(Data data, double[][] curve) {
		Curves c = new Curves(data);
		c.add(curve);
		return c;
	}

	private Graph graph(String name, Data curves) {
		Graph graph = new Graph(curves, mrui.preferences);
		graph.setAnnotate(name);
		graph.setYScaleVisible(mrui.preferences.yAxisVisible);
		graph.setXAxisLabel("Frequency");
		int unit = mrui.preferences.xAxisUnits;
		// Spectra take only Hz, kHz or ppm; an axis in ms or points falls back to Hz.
		graph.setXAxisUnit((unit == HZUNIT || unit == KHZUNIT || unit == PPMUNIT) ? unit : HZUNIT);
		graph.setYAxisUnit(NONEUNIT);
		graph.setReverse(mrui.preferences.reverse);
		graph.setReal(mrui.preferences.realVisible);
		graph.setImag(mrui.preferences.imagVisible);
		graph.setAbs(mrui.preferences.absVisible);
		graph.calculateSpectrum(true);
		return graph;
	}

	/** The rows selected in the table, as a flag per peak of the signal shown */
	boolean[] selectedPeaks() {
		// Indexed by table row, so a flag's index is the peak number in the signal shown.
		boolean[] sel = new boolean[tPeak.getRowCount()];
		int[] rows = tPeak.getSelectedRows();
		for (int i = 0; i < rows.length; i++)
			sel[rows[i]] = true;
		return sel;
	}

	/** Opens the parameter evolution of the selected peaks. */
	void paramEvolution() {
		if (tPeak.getSelectedRowCount() == 0) {
			JOptionPane.showMessageDialog(this, "Select one or more peaks in the table.", "Parameter evolution",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		Mrui.mainWindow.paramEvolution(mrui, selectedPeaks());
	}

	/** Opens the frequency evolution of the selected peak. */
	void freqEvolution() {
		// Exactly one peak: the window plots a single series.
		if (tPeak.getSelectedRowCount() != 1) {
			JOptionPane.showMessageDialog(this, "Select one peak in the table.", "Frequency evolution",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		Mrui.mainWindow.FreqEvolutionWin(mrui, tPeak.getSelectedRow());
	}

	/** Opens the errors of the signal shown. */
	void errors() {
		// Any open error window is closed first, so one error window shows the signal now
		// selected.
		if (DesktopWin.bErrorWinPresent)
			Mrui.mainWindow.closeErrorWin();
		Mrui.mainWindow.ErrorWin(mrui, signalShown(), dampingUnit());
	}

	/**
	 * Opens the correlations of the four parameters (frequency, phase, amplitude, damping) of the
	 * selected peaks, all peaks when none is selected, from the covariance kept by the fit.
	 */
	void correlation() {
		double[] fish = mrui.data.result.completeErrors;
		// completeErrors is a square matrix of 4 parameters per peak, (4n)^2 values. For example
		// 576 values give sqrt 24 and 6 peaks. Null or empty gives 0. The division is integer
		// division after rounding.
		int npeak = (int) Math.round(Math.sqrt(fish == null ? 0 : fish.length)) / 4;
		if (npeak == 0) {
			JOptionPane.showMessageDialog(this, "This fit kept no covariance matrix.", "Correlation",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		boolean[] sel = selectedPeaks();
		boolean none = tPeak.getSelectedRowCount() == 0;
		Vector idx = new Vector();
		for (int k = 0; k < npeak; k++)
			if (none || (k < sel.length && sel[k]))
				for (int p = 0; p < 4; p++)
					idx.addElement(new Integer(4 * k + p));
		int[] index = new int[idx.size()];
		for (int i = 0; i < index.length; i++)
			index[i] = ((Integer) idx.elementAt(i)).intValue();
		if (DesktopWin.bCorrelationWinPresent)
			Mrui.mainWindow.closeCorrelationWin();
		Mrui.mainWindow.CorrelationWin(mrui, npeak, 4, fish, index);
	}

	/** pH of every signal from the PCr line given by the user, kept in the result. */
	void calculatePH() {
		DataResult result = mrui.data.result;
		// Two entries per signal, value then error. A null array changes nothing; a null value
		// means no pH for that signal.
		Double[] values = new pH(mrui.preferences.xAxisUnits != PPMUNIT).calculate(mrui.data, this);
		if (values == null)
			return;
		String missing = "";
		for (int i = 0; i < result.getSignalsNb(); i++) {
			if (values[2 * i] == null) {
				// Missing signals are listed 1-based, as in the list.
				missing += " " + (i + 1);
				continue;
			}
			result.getFIDAt(i).setPH(values[2 * i].doubleValue());
			result.getFIDAt(i).setPHError(values[2 * i + 1].doubleValue());
		}
		if (missing.length() > 0)
			JOptionPane.showMessageDialog(this, "No pH found for signal(s):" + missing + ".", "pH",
					JOptionPane.INFORMATION_MESSAGE);
		showSignal();
	}

	/** [Mg++] of every signal from the two selected peaks (beta-ATP, then PCr). */
	void calculateMg() {
		int[] rows = tPeak.getSelectedRows();
		// getSelectedRows() returns rows in increasing order, so the beta-ATP peak must be the
		// higher row of the two.
		if (rows.length != 2) {
			JOptionPane.showMessageDialog(this, "Select the beta-ATP and the PCr peaks in the table.", "Mg",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		mrui.data.result.setMg(rows[0], rows[1]);
		showSignal();
	}

	/** Keeps the view check boxes and the damping unit in the preferences and redraws. */
	void viewChanged(int unit) {
		// SVD-family results keep their own check boxes and damping unit; the estimate setting is
		// shared.
		if (isSvd()) {
			mrui.preferences.originalVisibleHlsvd = mOriginal.isSelected();
			mrui.preferences.residueVisibleHlsvd = mResidue.isSelected();
			mrui.preferences.componantsVisibleHlsvd = mComponents.isSelected();
			// -1 comes from a check box and keeps the current damping unit.
			if (unit >= 0)
				mrui.preferences.dampingUnitsHlsvd = unit;
		} else {
			mrui.preferences.originalVisible = mOriginal.isSelected();
			mrui.preferences.residueVisible = mResidue.isSelected();
			mrui.preferences.componantsVisible = mComponents.isSelected();
			if (unit >= 0)
				mrui.preferences.dampingUnits = unit;
		}
		mrui.preferences.estimateVisible = mEstimate.isSelected();
		// Redraws with the new settings, which also rebuilds the table in the new damping unit.
		showSignal();
	}

	/** The close button closes through DesktopWin, which closes the frame. */
	public void doDefaultCloseAction() {
		Mrui.mainWindow.closeResults();
	}

	public boolean isActive() {
		return isSelected();
	}

	/** The name of peak k, its number when the fit gave none */
	static String peakName(FIDResult r, int k) {
		// A name list shorter than the peaks, or a null name, gives the 1-based peak number.
		if (k < r.Name.size() && r.Name.elementAt(k) != null)
			return (String) r.Name.elementAt(k);
		return "" + (k + 1);
	}

	/** A frequency kept in cycles per point, in Hz, or in ppm (with hzref and ppmref) */
	static double frequency(Data data, double f, boolean ppm) {
		// stepTime is in ms, so f times 1000 / stepTime is Hz. For example, f = 0.1 and stepTime =
		// 0.5 give 200 Hz. With transmitterFreq = 1e8 (100 MHz), hzref = 0 and ppmref = 0, that is
		// 2 ppm.
		double hz = f * 1000 / data.stepTime;
		return ppm ? (hz - data.hzref) / (data.transmitterFreq / 1e6) + data.ppmref : hz;
	}

	/** The standard deviation of a frequency, in Hz or in ppm */
	static double frequencyError(Data data, double e, boolean ppm) {
		double hz = e * 1000 / data.stepTime;
		// A deviation is a width, so hzref and ppmref do not apply; only the scale changes.
		return ppm ? hz / (data.transmitterFreq / 1e6) : hz;
	}

	/**
	 * A damping kept per point, in the unit: ALFAHZUNIT the damping factor (1/s), ALFAHZPIUNIT
	 * the Lorentzian line width (factor / pi, Hz), ALFAMSUNIT the decay time (ms).
	 */
	static double damping(Data data, double d, int unit) {
		// For example, d = 0.01 and stepTime = 0.5 give alfa = 20 /s. That is 6.37 Hz as a line
		// width and 50 ms as a decay time. A zero damping gives Infinity in ms.
		double alfa = d * 1000 / data.stepTime;
		switch (unit) {
			case ALFAHZPIUNIT:
				return alfa / Math.PI;
			case ALFAMSUNIT:
				return 1000 / alfa;
			default:
				return alfa;
		}
	}

	/** The standard deviation of a damping d, in the unit of damping() */
	static double dampingError(Data data, double d, double e, int unit) {
		double alfa = d * 1000 / data.stepTime;
		double err = e * 1000 / data.stepTime;
		switch (unit) {
			case ALFAHZPIUNIT:
				return err / Math.PI;
			case ALFAMSUNIT:
				// The derivative of 1000 / alfa is 1000 / alfa^2 in size. For example, alfa = 20
				// and err = 2 give 5 ms.
				return 1000 * err / (alfa * alfa);
			default:
				return err;
		}
	}

	/**
	 * Spectra already computed, shown by a Graph: the header of the data gives the axis units.
	 */
	static class Curves extends Data {
		private Vector curves = new Vector();

		Curves(Data data) {
			// Copies the header fields that axis units depend on, so Hz, kHz and ppm match the
			// source data.
			stepTime = data.stepTime;
			transmitterFreq = data.transmitterFreq;
			hzref = data.hzref;
			ppmref = data.ppmref;
			beginTime = data.beginTime;
		}

		void add(double[][] curve) {
			// Null curves are skipped, so getSignalsNb() counts only real curves.
			if (curve != null)
				curves.addElement(curve);
		}

		public int getSignalsNb() {
			return curves.size();
		}

		public double[][] getFFT(int k) {
			return (double[][]) curves.elementAt(k);
		}

		public double[][] getSignalApoView(int k) {
			// Returns the spectra unchanged.
			return getFFT(k);
		}
	}
}
