package mrui.mrsi;

import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import mrui.Data;
import mrui.Mrui;

/**
 * Internal frame showing the results of every voxel in a table: a row per quantified voxel, a
 * column per peak amplitude, then the mean and standard deviation rows.
 */
public class MrsiResultTable extends JInternalFrame
{
	private Mrui mrui;
	private JTable table = new JTable();

	public MrsiResultTable(Mrui mrui, boolean[][] selection) {
		super("MRSI results", true, false, true, true);
		this.mrui = mrui;
		setBounds(mrui.preferences.mrsiResultTableBounds);
		table.setModel(model(mrui.data, selection));
		setContentPane(new JScrollPane(table));
		addComponentListener(new GUIMrsi(GUIMrsi.RESULTTABLE_BOUNDS, this, mrui));
		setVisible(true);
	}

	/** Voxels are named (x, y) from 1, x along the width */
	private static DefaultTableModel model(Data data, boolean[][] selection) {
		// The selection is [width][height], so at least one column must exist.
		int width = selection.length, height = selection[0].length;
		int peaks = MrsiResultMap.peaksNb(data);
		DefaultTableModel model = new DefaultTableModel() {
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		model.addColumn("Voxel");
		for (int p = 0; p < peaks; p++)
			model.addColumn("Amplitude " + MrsiResultMap.peakName(data, p));
		double[] sum = new double[peaks], sum2 = new double[peaks];
		int voxels = 0;
		// The bound keeps i inside both the grid and the quantified signals when their counts
		// differ. Voxel i lies at x = i % width, y = i / width; with width 4, i = 6 gives x 2, y
		// 1, shown "(3, 2)".
		for (int i = 0; i < Math.min(width * height, data.result.getSignalsNb()); i++) {
			int x = i % width, y = i / width;
			if (!selection[x][y])
				continue;
			voxels++;
			Object[] row = new Object[peaks + 1];
			row[0] = "(" + (x + 1) + ", " + (y + 1) + ")";
			for (int p = 0; p < peaks; p++) {
				double a = MrsiResultMap.value(data, i, p, 0);
				// A NaN amplitude counts as 0 in the sums and the voxel is still counted, so it
				// pulls the mean toward 0.
				if (Double.isNaN(a))
					a = 0;
				sum[p] += a;
				sum2[p] += a * a;
				row[p + 1] = String.format("%.4g", a);
			}
			model.addRow(row);
		}
		Object[] mean = new Object[peaks + 1], sd = new Object[peaks + 1];
		mean[0] = "Mean";
		sd[0] = "SD";
		for (int p = 0; p < peaks; p++) {
			// With no voxel selected, the mean and SD rows read 0.
			double m = voxels > 0 ? sum[p] / voxels : 0;
			// the sample standard deviation, 0 for a single voxel
			double v = voxels > 1 ? (sum2[p] - voxels * m * m) / (voxels - 1) : 0;
			mean[p + 1] = String.format("%.4g", m);
			// The sum-of-squares form can round slightly below zero for near-equal values;
			// clamping makes sqrt give 0 rather than NaN.
			sd[p + 1] = String.format("%.4g", Math.sqrt(Math.max(0, v)));
		}
		model.addRow(mean);
		model.addRow(sd);
		return model;
	}

	public JTable getTable() {
		return table;
	}
}
