/*
 * Builds a read-only table of one signal's fitted peaks, one row per peak, with frequency,
 * damping, amplitude and phase, each followed by its standard deviation. The constructor reads the
 * FIDResult at index once and converts the values through ResultsWin helpers, so the table keeps
 * the values it read when the window was built.
 */
package mrui.mode1dTS;

import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import mrui.Data;
import mrui.FIDResult;
import mrui.Mrui;
import mrui.constantInterface;

/**
 * Internal frame showing the parameters of one signal's peaks with their standard deviations.
 */
public class ErrorWin extends JInternalFrame implements constantInterface
{
	private Mrui mrui;

	public JTable tPeak = new JTable();

	/**
	 * @param index the signal
	 * @param unit the damping unit (constantInterface ALFA*)
	 */
	public ErrorWin(Mrui mrui, int index, int unit) {
		super("Errors - signal " + (index + 1), true, true, true, true);
		this.mrui = mrui;
		setBounds(mrui.preferences.resultsErrorWinBounds);

		Data data = mrui.data;
		FIDResult r = data.result.getFIDAt(index);
		// Frequency and its SD are shown in ppm when the x-axis preference is PPMUNIT, and
		// otherwise in Hz.
		boolean ppm = mrui.preferences.xAxisUnits == PPMUNIT;
		String[] columns = {"Peak", "Frequency (" + (ppm ? PPMUNITSTRING : HZUNITSTRING) + ")", "SD",
				ResultsWin.DAMPING_NAMES[unit], "SD", "Amplitude", "SD", "Phase (deg)", "SD"};
		DefaultTableModel model = new DefaultTableModel(columns, 0) {
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		// A null result gives an empty table. In each peak vector, element 0 is read as amplitude,
		// 1 as damping, 3 as frequency and 4 as phase, and the error vector is read at the same
		// positions.
		for (int k = 0; r != null && k < r.getNbPeak(); k++) {
			Vector v = r.getResultOfOnePeak(k);
			Vector e = r.getResultErrorsOfOnePeak(k);
			// The raw damping is kept because dampingError needs both it and its error to convert
			// to the chosen unit.
			double damp = ((Double) v.elementAt(1)).doubleValue();
			String[] row = new String[9];
			row[0] = ResultsWin.peakName(r, k);
			row[1] = ResultsWin.FIXED.format(ResultsWin.frequency(data, ((Double) v.elementAt(3)).doubleValue(), ppm));
			row[3] = ResultsWin.FIXED.format(ResultsWin.damping(data, damp, unit));
			row[5] = ResultsWin.NUMBER.ownFormat(((Double) v.elementAt(0)).doubleValue());
			// Phase is converted from radians to degrees, so pi/2 gives 90.
			row[7] = ResultsWin.FIXED.format(((Double) v.elementAt(4)).doubleValue() * 180 / Math.PI);
			if (e != null) {
				row[2] = ResultsWin.NUMBER.ownFormat(ResultsWin.frequencyError(data, ((Double) e.elementAt(3)).doubleValue(), ppm));
				row[4] = ResultsWin.NUMBER.ownFormat(ResultsWin.dampingError(data, damp, ((Double) e.elementAt(1)).doubleValue(), unit));
				row[6] = ResultsWin.NUMBER.ownFormat(((Double) e.elementAt(0)).doubleValue());
				row[8] = ResultsWin.NUMBER.ownFormat(((Double) e.elementAt(4)).doubleValue() * 180 / Math.PI);
			} else {
				// When there are no errors, the four SD columns are left blank.
				row[2] = row[4] = row[6] = row[8] = "";
			}
			model.addRow(row);
		}
		tPeak.setModel(model);
		setContentPane(new JScrollPane(tPeak));
		GUIResults.listen(GUIResults.ERRORWIN, this, mrui);
		setVisible(true);
	}

	/** The close button closes through DesktopWin, which closes the frame. */
	public void doDefaultCloseAction() {
		Mrui.mainWindow.closeErrorWin();
	}

	public boolean isActive() {
		return isSelected();
	}
}
