package mrui.quantitation;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import mrui.Data;
import mrui.DesktopWin;
import mrui.Mrui;
import mrui.ProgressBar;
import mrui.cancelInterface;

/**
 * Internal frame of the VARPRO quantitation: Lorentzian lines from starting frequencies and line
 * widths, fitted to every signal by variable projection (LevenbergMarquardt.varpro). It closes
 * itself.
 */
public class Varpro extends JInternalFrame implements cancelInterface, Runnable
{
	/**
	 * Column 0 holds the name and columns 1 and 2 hold numbers. start() reads them by these
	 * positions.
	 */
	static final String[] COLUMNS = {"Component", "Frequency (Hz)", "Line width (Hz)"};

	private DesktopWin desktopWin;
	private Mrui mrui;

	DefaultTableModel mComponents;
	JTable tComponents;
	JButton bAdd = new JButton("Add component"), bRemove = new JButton("Remove component");
	JButton bStart = new JButton("Start"), bCancel = new JButton("Cancel");

	/** The fit's input, read from the table by start(): per point */
	private String[] names;
	/**
	 * These hold one entry per table row, in the same order as names. run() takes the component
	 * count from freq.
	 */
	private double[] freq, damp;
	private ProgressBar progressBar;
	private boolean isCanceled;

	public Varpro(DesktopWin desktopWin, Mrui mrui) {
		// closable is false, so the frame has no close box and close() takes it off the desktop.
		super("VARPRO", true, false, true, true);
		this.desktopWin = desktopWin;
		this.mrui = mrui;
		// This uses the same bounds preference as the AMARES window.
		setBounds(mrui.preferences.amaresWinBounds);

		mComponents = new DefaultTableModel(COLUMNS, 0)
		{
			public Class getColumnClass(int c) {
				// Declaring Double makes the table edit these cells as numbers, which start()
				// casts to Number.
				return (c == 0) ? String.class : Double.class;
			}
		};
		tComponents = new JTable(mComponents);
		addComponent();
		JPanel pButtons = new JPanel();
		JButton[] buttons = {bAdd, bRemove, bStart, bCancel};
		for (int i = 0; i < buttons.length; i++) {
			// The event code is ADD plus the button's position, so this array must keep the order
			// of GUIVarpro's codes.
			buttons[i].addActionListener(new GUIVarpro(GUIVarpro.ADD + i, this));
			pButtons.add(buttons[i]);
		}
		getContentPane().add(new JScrollPane(tComponents), BorderLayout.CENTER);
		getContentPane().add(pButtons, BorderLayout.SOUTH);
		setVisible(true);
	}

	void addComponent() {
		mComponents.addRow(new Object[] {"component #" + (mComponents.getRowCount() + 1), 0.0, 10.0});
	}

	/** Removes the selected components, or the last one. */
	void removeComponent() {
		// An edit in progress is dropped, not committed, before rows are removed.
		if (tComponents.isEditing())
			tComponents.getCellEditor().cancelCellEditing();
		int[] rows = tComponents.getSelectedRows();
		if (rows.length == 0 && mComponents.getRowCount() > 0)
			rows = new int[] {mComponents.getRowCount() - 1};
		// Selected rows come in ascending order. Removing from the last one down keeps the earlier
		// indices valid.
		for (int i = rows.length - 1; i >= 0; i--)
			mComponents.removeRow(rows[i]);
	}

	/** Reads the table and fits every signal on a thread, behind a progress bar. */
	void start() {
		// This commits a value still being typed, so it takes part in the fit.
		if (tComponents.isEditing())
			tComponents.getCellEditor().stopCellEditing();
		int nc = mComponents.getRowCount();
		if (nc == 0) {
			JOptionPane.showMessageDialog(this, "There is no component to fit.", "VARPRO", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Hz to per point; a line width is the damping / pi
		double hz = mrui.data.stepTime / 1000;
		// With a step time of 0.5, hz is 0.0005. Then 100 Hz becomes 0.05 per point and a 10 Hz
		// line width becomes a damping of about 0.0157.
		names = new String[nc];
		freq = new double[nc];
		damp = new double[nc];
		for (int k = 0; k < nc; k++) {
			names[k] = String.valueOf(mComponents.getValueAt(k, 0));
			freq[k] = ((Number) mComponents.getValueAt(k, 1)).doubleValue() * hz;
			damp[k] = ((Number) mComponents.getValueAt(k, 2)).doubleValue() * Math.PI * hz;
		}
		isCanceled = false;
		// The bar's maximum is at least 2, so it still has a range with a single signal.
		progressBar = new ProgressBar(Mrui.mainWindow, this, "VARPRO quantitation", "Starting...", 0,
				Math.max(2, mrui.data.getSignalsNb()), 0);
		// The fit runs off the event thread, which stays free to repaint the bar and take a
		// cancel.
		new Thread(this).start();
		progressBar.show();
	}

	/** Fits every signal, stores the result, then shows and saves it. */
	public void run() {
		Data data = mrui.data;
		int nc = freq.length;
		data.findResult();
		data.result.nameOfAlgorithm = "VARPRO";
		data.result.numberOfPointsInQuantitation = data.getOriginalLength();
		data.result.numberOfComponentsAsked = nc;
		// isCanceled is only checked between signals, so a cancel waits for the current fit to
		// return.
		for (int i = 0; i < data.getSignalsNb() && !isCanceled; i++) {
			progressBar.setMessageAndValue("Quantifying signal " + (i + 1) + " out of " + data.getSignalsNb() + "...", i);
			// Every signal starts from fresh copies of the starting values, because varpro writes
			// its results into these arrays.
			double[] f = freq.clone(), d = damp.clone(), a = new double[nc], phi = new double[nc];
			long t = System.currentTimeMillis();
			int iter = LevenbergMarquardt.varpro(data.getSignal(i), f, d, a, phi);
			data.result.addFID(System.currentTimeMillis() - t, data.stepTime);
			// A NaN in any of a component's four values zeroes all four, so no NaN reaches the
			// result.
			for (int k = 0; k < nc; k++)
				if (Double.isNaN(f[k] + d[k] + a[k] + phi[k]))
					f[k] = d[k] = a[k] = phi[k] = 0;
			data.result.setResultAt(i, a, d, null, f, phi);
			data.result.getFIDAt(i).nbIter = iter;
		}
		// After a cancel, the signals already fitted stay in the result, without names or errors.
		if (!isCanceled) {
			data.result.setNames(names);
			// This is integer division, so 1024 original points pass 102.
			data.result.setErrors(mrui.preferences.noiseFromResidue, data.getOriginalLength() / 10);
		}
		// Disposing the bar and opening windows both happen on the event thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run() {
				progressBar.dispose();
				if (isCanceled)
					return;
				Mrui.mainWindow.phaseView.prepro();
				desktopWin.newResultsWin(mrui);
				if (mrui.preferences.automaticallySaveResults)
					mrui.saveResults();
				close();
			}
		});
	}

	/** Stops after the signal being fitted; the window stays open. */
	public void cancelThread() {
		isCanceled = true;
		progressBar.disableCancel(true);
		progressBar.setMessage("Cancelling...");
	}

	/** Takes the window off the desktop and the Window menu. */
	void close() {
		desktopWin.toolBar.accessPreprocMode();
		desktopWin.menu.removeWindow(this);
		dispose();
	}
}
