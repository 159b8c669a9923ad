package mrui.mode1dTS;

import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import mrui.Mrui;

/**
 * Internal frame showing the correlation coefficients of the fitted parameters:
 * C[a][b]/sqrt(C[a][a]C[b][b]) of the covariance C for the parameters chosen.
 */
public class CorrelationWin extends JInternalFrame
{
	private Mrui mrui;

	public JTable tCorrelation = new JTable();

	/** Names of the parameters of a peak, in the order of the covariance */
	static final String[] PARAMETERS = {"freq", "phase", "ampl", "damp"};

	/**
	 * @param npeak the number of peaks in the covariance
	 * @param nvar the parameters of a peak (frequency, phase, amplitude, damping)
	 * @param fish the covariance, (npeak*nvar) x (npeak*nvar), row-major
	 * @param idx the parameters shown, nvar*peak+parameter
	 */
	public CorrelationWin(Mrui mrui, int npeak, int nvar, double[] fish, int[] idx) {
		super("Correlation", true, true, true, true);
		this.mrui = mrui;
		setBounds(mrui.preferences.resultsErrorWinBounds);

		// The covariance row length.
		int p = npeak * nvar;
		String[] columns = new String[idx.length + 1];
		columns[0] = "";
		for (int b = 0; b < idx.length; b++)
			columns[b + 1] = name(idx[b], nvar, mrui);
		DefaultTableModel model = new DefaultTableModel(columns, 0) {
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		for (int a = 0; a < idx.length; a++) {
			String[] row = new String[idx.length + 1];
			row[0] = name(idx[a], nvar, mrui);
			for (int b = 0; b < idx.length; b++) {
				// With npeak 2 and nvar 4, p is 8. Parameter 5 (peak 1, phase) against 2 is
				// element 5*8+2 = 42. A zero variance on the diagonal gives NaN or infinity.
				double c = fish[idx[a] * p + idx[b]]
						/ Math.sqrt(fish[idx[a] * p + idx[a]] * fish[idx[b] * p + idx[b]]);
				row[b + 1] = ResultsWin.FIXED.format(c);
			}
			model.addRow(row);
		}
		tCorrelation.setModel(model);
		// Many parameters make a wide table, which scrolls sideways instead of squeezing the
		// columns.
		tCorrelation.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		setContentPane(new JScrollPane(tCorrelation));
		GUIResults.listen(GUIResults.CORRELATIONWIN, this, mrui);
		setVisible(true);
	}

	/** "peak:parameter" of parameter i */
	private static String name(int i, int nvar, Mrui mrui) {
		// Named parameters only when there are exactly four per peak; otherwise the index within
		// the peak.
		String parameter = (nvar == PARAMETERS.length) ? PARAMETERS[i % nvar] : "" + (i % nvar);
		// Peak names come from signal 0's result.
		return ResultsWin.peakName(mrui.data.result.getFIDAt(0), i / nvar) + ":" + parameter;
	}

	/** The close button closes through DesktopWin, which closes the frame. */
	public void doDefaultCloseAction() {
		Mrui.mainWindow.closeCorrelationWin();
	}

	public boolean isActive() {
		return isSelected();
	}
}
