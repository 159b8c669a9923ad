package mrui.mode1dTS;

import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

import mrui.Mrui;

/**
 * Internal frame showing the results of a quantitation.
 */
public class ResultsWin extends JInternalFrame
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

	public ResultsWin(Mrui mrui) {
		super("Results", true, false, true, true);
		this.mrui = mrui;
		setBounds(mrui.preferences.resultsWinBounds);
		setContentPane(displayPanel);
		setVisible(true);
	}

	public void setMrui(Mrui mrui) {
		this.mrui = mrui;
	}

	/* Fills the table with the results of mrui.data */
	public void fillTable() {
	}

	public boolean isActive() {
		return isSelected();
	}
}
