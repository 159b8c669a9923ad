package mrui.utils;

import mrui.Data;
import mrui.Mrui;

import java.io.Serializable;

/**
 * Results that are saved from a Data object alone, with the singular values and the suppressed
 * amplitudes of the SVD suppression; ResultsNew3 writes them.
 */
public abstract class ResultsNewer extends ResultsNew implements Serializable {
	/** Singular values of each signal, null if there are none */
	double[][] daSinvals;
	/** Amplitude of the suppressed components of each signal */
	double[] daSuppressedAmpl;

	/**
	 * Saves the results under the automatic name, without overwriting unless allowed.
	 */
	@Override
	public void saveResults(Mrui mrui) {
		// Both save paths end in the abstract saveResults(Data, String), so a subclass gives only
		// the file format.
		saveResults(mrui.data, resultsPath(mrui));
	}

	/**
	 * Shows the chooser and saves the results in the chosen ".results" file.
	 */
	@Override
	public void saveResultsAs(Mrui mrui) {
		String savePath = chooseResultsPath(mrui);
		// A null path writes nothing.
		if (savePath != null)
			saveResults(mrui.data, savePath);
	}

	/**
	 * Writes the results of data to file_name; subclasses give the format.
	 */
	public abstract void saveResults(Data data, String file_name);
}
