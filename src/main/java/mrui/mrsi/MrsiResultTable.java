package mrui.mrsi;

import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import mrui.Mrui;

/**
 * Internal frame showing the results of every voxel in a table.
 */
public class MrsiResultTable extends JInternalFrame
{
	private Mrui mrui;
	private JTable table = new JTable();

	public MrsiResultTable(Mrui mrui) {
		super("MRSI results", true, false, true, true);
		this.mrui = mrui;
		setBounds(mrui.preferences.mrsiResultTableBounds);
		setContentPane(new JScrollPane(table));
		setVisible(true);
	}

	public JTable getTable() {
		return table;
	}
}
