package mrui.quantitation.amares.view;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import mrui.Data;
import mrui.Mrui;
import mrui.ProgressBar;
import mrui.cancelInterface;
import mrui.constantInterface;
import mrui.mode1dTS.Mode1DWin;
import mrui.quantitation.LevenbergMarquardt;

/**
 * Internal frame of the AMARES quantitation: a table of peaks with the starting value of each
 * parameter, Estimated or Fixed, fitted to every signal by LevenbergMarquardt. It works on the
 * spectrum of the 1D window, whose FID view stays disabled while it is open.
 */
public class Amares extends JInternalFrame implements constantInterface, cancelInterface, Runnable
{
	/** Constraint names, indexed by FIXED and ESTIM */
	static final String[] CONSTRAINTS = {"Fixed", "Estimated"};
	/** The value of parameter p (FREQ..AMPL) is in column 1 + 2p, its constraint in 2 + 2p */
	static final String[] COLUMNS = {"Peak", "Frequency (Hz)", "Constraint", "Line width (Hz)",
			"Constraint", "Phase (deg)", "Constraint", "Amplitude", "Constraint"};

	private Mrui mrui;
	private Mode1DWin mode1DWin;

	DefaultTableModel mPeaks;
	JTable tPeaks;
	/** Lorentzian or Gaussian, as LevenbergMarquardt.LORENTZIAN and GAUSSIAN */
	JComboBox cLineShape = new JComboBox(new String[] {"Lorentzian", "Gaussian"});
	JButton bAdd = new JButton("Add peak"), bRemove = new JButton("Remove peak");
	JButton bStart = new JButton("Start"), bCancel = new JButton("Cancel");

	/** The fit's input, read from the table by start() */
	private String[] names;
	private double[] startValues;
	private boolean[] free;
	/**
	 * There is one line shape per peak, all equal to the combo box choice made when start() runs.
	 */
	private int[] type;
	private ProgressBar progressBar;
	private boolean isCanceled;

	public Amares(Mrui mrui, Mode1DWin mode1DWin) {
		super("AMARES", true, false, true, true);
		this.mrui = mrui;
		this.mode1DWin = mode1DWin;
		setBounds(mrui.preferences.amaresWinBounds);

		mPeaks = new DefaultTableModel(COLUMNS, 0)
		{
			public Class getColumnClass(int c) {
				// Odd columns hold the four values as Double. Column 0 and the constraint columns
				// hold strings.
				return (c % 2 == 1) ? Double.class : String.class;
			}
		};
		tPeaks = new JTable(mPeaks);
		// the columns keep their widths, with a scroll bar in a narrow window
		tPeaks.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		for (int c = 0; c < COLUMNS.length; c++)
			tPeaks.getColumnModel().getColumn(c).setPreferredWidth(c == 0 ? 80 : 100);
		// The even columns from 2 on are the constraints. Their combo editor limits the cells to
		// the CONSTRAINTS strings that start() compares.
		for (int c = 2; c < COLUMNS.length; c += 2)
			tPeaks.getColumnModel().getColumn(c).setCellEditor(new DefaultCellEditor(new JComboBox(CONSTRAINTS)));
		addPeak();

		JPanel pShape = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pShape.add(new JLabel("Line shape"));
		pShape.add(cLineShape);
		JPanel pButtons = new JPanel();
		JButton[] buttons = {bAdd, bRemove, bStart, bCancel};
		for (int i = 0; i < buttons.length; i++) {
			// The codes ADD to CANCEL follow this array's order.
			buttons[i].addActionListener(new GUIAmares(GUIAmares.ADD + i, this, mrui));
			pButtons.add(buttons[i]);
		}
		getContentPane().add(pShape, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(tPeaks), BorderLayout.CENTER);
		getContentPane().add(pButtons, BorderLayout.SOUTH);
		// A separate listener with the BOUNDS code keeps the preferences up to date as the window
		// moves or is resized.
		addComponentListener(new GUIAmares(GUIAmares.BOUNDS, this, mrui));

		// the starting values are read on the spectrum
		if (mode1DWin.mViewFID.isSelected())
			mode1DWin.mViewSpectrum.doClick();
		mode1DWin.fidEnable(false);
		mode1DWin.graph.setAnnotate("AMARES");
	}

	/** Adds a peak, all parameters estimated. */
	void addPeak() {
		String e = CONSTRAINTS[ESTIM];
		mPeaks.addRow(new Object[] {"peak #" + (mPeaks.getRowCount() + 1), 0.0, e, 10.0, e, 0.0, e, 1.0, e});
	}

	/** Removes the selected peaks, or the last one. */
	void removePeak() {
		if (tPeaks.isEditing())
			tPeaks.getCellEditor().cancelCellEditing();
		int[] rows = tPeaks.getSelectedRows();
		if (rows.length == 0 && mPeaks.getRowCount() > 0)
			rows = new int[] {mPeaks.getRowCount() - 1};
		for (int i = rows.length - 1; i >= 0; i--)
			mPeaks.removeRow(rows[i]);
	}

	/** Reads the table and fits every signal on a thread, behind a progress bar. */
	void start() {
		if (tPeaks.isEditing())
			tPeaks.getCellEditor().stopCellEditing();
		int np = mPeaks.getRowCount();
		if (np == 0) {
			JOptionPane.showMessageDialog(this, "There is no peak to fit.", "AMARES", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// from the table's units to the result's: per point, radians; a line width is the damping / pi
		double hz = mrui.data.stepTime / 1000;
		// With a step time of 0.5, hz is 0.0005. Then 100 Hz becomes 0.05, a 10 Hz line width
		// becomes about 0.0157 and 90 degrees becomes about 1.571, while amplitudes pass
		// unchanged.
		double[] scale = new double[4];
		scale[FREQ] = hz;
		scale[DAMP] = Math.PI * hz;
		scale[PHASE] = Math.PI / 180;
		scale[AMPL] = 1;
		names = new String[np];
		// Parameter p of peak k sits at 4k + p, four slots per peak. When FREQ is 0, peak 2 uses
		// indices 8 to 11.
		startValues = new double[4 * np];
		free = new boolean[4 * np];
		type = new int[np];
		for (int k = 0; k < np; k++) {
			names[k] = String.valueOf(mPeaks.getValueAt(k, 0));
			for (int p = FREQ; p <= AMPL; p++) {
				startValues[4 * k + p] = ((Number) mPeaks.getValueAt(k, 1 + 2 * p)).doubleValue() * scale[p];
				// Only a cell equal to "Estimated" is free. Any other value, null included, fixes
				// the parameter.
				free[4 * k + p] = CONSTRAINTS[ESTIM].equals(mPeaks.getValueAt(k, 2 + 2 * p));
			}
			type[k] = cLineShape.getSelectedIndex();
		}
		isCanceled = false;
		// The bar's maximum is at least 2, so it still has a range with a single signal.
		progressBar = new ProgressBar(Mrui.mainWindow, this, "AMARES quantitation", "Starting...", 0,
				Math.max(2, mrui.data.getSignalsNb()), 0);
		// The fit runs off the event thread, which stays free to repaint the bar and take a
		// cancel.
		new Thread(this).start();
		progressBar.show();
	}

	/** Fits every signal, stores the result, then shows and saves it. */
	public void run() {
		Data data = mrui.data;
		int np = type.length;
		data.findResult();
		data.result.nameOfAlgorithm = "AMARES";
		data.result.numberOfPointsInQuantitation = data.getOriginalLength();
		data.result.numberOfComponentsAsked = np;
		// isCanceled is only checked between signals, so a cancel waits for the current fit to
		// return.
		for (int i = 0; i < data.getSignalsNb() && !isCanceled; i++) {
			progressBar.setMessageAndValue("Quantifying signal " + (i + 1) + " out of " + data.getSignalsNb() + "...", i);
			// Each signal starts from a fresh copy, because amares writes the fitted values into
			// x.
			double[] x = startValues.clone();
			long t = System.currentTimeMillis();
			int iter = LevenbergMarquardt.amares(data.getSignal(i), x, free, type);
			data.result.addFID(System.currentTimeMillis() - t, data.stepTime);
			// The values are regrouped from per-peak order into one array per parameter. Each NaN
			// becomes 0 on its own and leaves the peak's other values as fitted.
			double[][] fit = new double[4][np];
			for (int k = 0; k < np; k++)
				for (int p = FREQ; p <= AMPL; p++)
					fit[p][k] = Double.isNaN(x[4 * k + p]) ? 0 : x[4 * k + p];
			// type is cloned so each signal's result owns its own array.
			data.result.setResultAt(i, fit[AMPL], fit[DAMP], null, fit[FREQ], fit[PHASE], type.clone());
			data.result.getFIDAt(i).nbIter = iter;
		}
		// After a cancel, the signals already fitted stay in the result, without names or errors.
		if (!isCanceled) {
			data.result.setNames(names);
			data.result.setErrors(mrui.preferences.noiseFromResidue, data.getOriginalLength() / 10);
		}
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run() {
				progressBar.dispose();
				if (isCanceled)
					return;
				Mrui.mainWindow.phaseView.prepro();
				Mrui.mainWindow.newResultsWin(mrui);
				if (mrui.preferences.automaticallySaveResults)
					mrui.saveResults();
				Mrui.mainWindow.closeAmaresWin(false);
			}
		});
	}

	/** Stops after the signal being fitted; the window stays open. */
	public void cancelThread() {
		isCanceled = true;
		progressBar.disableCancel(true);
		progressBar.setMessage("Cancelling...");
	}
}
