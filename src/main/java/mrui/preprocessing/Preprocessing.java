package mrui.preprocessing;

import mrui.Mrui;

/**
 * Runs the preprocessing operations of the Preprocessing menu on mrui.data.
 */
public class Preprocessing
{
	private Mrui mrui;

	public Preprocessing(Mrui mrui) {
		this.mrui = mrui;
	}

	/**
	 * Runs the operation of the given name (the names GUIMain passes).
	 */
	public void preprocessing(String op) {
		Mrui.logger.info("Preprocessing " + op);
		// the view dialogs of the toolbar are shown or hidden
		if (op.equals("PHASE")) Mrui.mainWindow.phaseView.toggle();
		else if (op.equals("APODIZEVIEW")) Mrui.mainWindow.apodizeView.toggle();
		else if (op.equals("ZEROVIEW")) Mrui.mainWindow.zeroView.toggle();
	}

	public void closeSVDFilterPrepro() {
	}

	public void closeERFilterPrepro() {
	}

	public void closeFrequencyShift() {
	}
}
