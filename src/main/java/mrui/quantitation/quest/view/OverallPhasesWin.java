package mrui.quantitation.quest.view;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import mrui.utils.DecNumberField;

/**
 * Creation of the GUI for quasar when the overall phases tab is displayed.
 */
public class OverallPhasesWin {

	private Quasar quasar;

	public DecNumberField phival, philow, phiupp, tval, tlow, tupp;
	// whole numbers
	public DecNumberField nbTrunc, nbPoints, iwbeg, iwend;
	public JComboBox cphi, ct, csel, backsel;
	public JCheckBox choiceDamping;
	public JLabel phiLabel, phiLowLabel, phiUppLabel, tLabel, tLowLabel, tUppLabel, begin, end;
	public double zeroStart, zeroMin, zeroMax, firstStart, firstMin, firstMax;
	public int freqSel, backSel;

	/**
	 * Constructor
	 */
	public OverallPhasesWin(Quasar quasar) {
		this.quasar = quasar;
	}

	/* The panel of the overall phases tab */
	public JPanel getPhasesWin() {
		return new JPanel();
	}

	public double getPhi0() {
		return 0.0;
	}

	public double getT0() {
		return 0.0;
	}

	/* Puts the default values in the fields */
	public void fillFields() {
	}

	public void writeObject(ObjectOutputStream out) throws IOException {
	}

	public void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	}
}
