package mrui.preprocessing;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.beans.PropertyVetoException;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import mrui.Data;
import mrui.DataResult;
import mrui.DesktopWin;
import mrui.FID;
import mrui.Mrui;
import mrui.conversion.FileManagementRead;
import mrui.quantitation.Svd;
import mrui.utils.DecNumberField;
import mrui.utils.Fft;
import mrui.utils.WholeNumberField;

/**
 * Runs the preprocessing operations of the Preprocessing menu on mrui.data. Each operation asks
 * its parameters, keeps the state before it in Mrui.history (Undo), puts the new signals back
 * (their spectra are rebuilt) and refreshes the graphs. SVDFILTER, ERFILTER and FREQUENCYSHIFT
 * are windows that stay open while the user tries settings; each Apply is one step.
 * Units: stepTime in ms, frequencies in Hz on the axis (-0.5+i/N)*1000/stepTime.
 */
public class Preprocessing
{
	private Mrui mrui;

	// the windows that stay open (null when closed) and the fields read at each Apply
	JInternalFrame svdFilterWin, erFilterWin, frequencyShiftWin;
	WholeNumberField tfSvdComponents;
	JTextField tfSvdBands;
	int svdMethod;
	DecNumberField tfErWidth, tfShift;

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
		else if (op.equals("HARDPHASEALL")) hardPhase(op, -1);
		else if (op.equals("HARDPHASESIGNAL")) {
			int i = askSignal(op, "Phase signal:");
			if (i >= 0) hardPhase(op, i);
		}
		else if (op.equals("HARDPHASEWATER")) phaseOnLine(op, Double.NaN);
		else if (op.equals("HARDPHASEPEAK")) {
			DecNumberField tfHz = new DecNumberField(0.0, 8);
			if (ask(op, new String[] {"Frequency of the peak (Hz)"}, new JComponent[] {tfHz}))
				phaseOnLine(op, tfHz.getValue());
		}
		else if (op.equals("SVDFILTER")) openSVDFilter();
		else if (op.equals("SVDREF")) svdRef(op);
		else if (op.equals("FIRFILTER")) {
			DecNumberField tfCentre = new DecNumberField(0.0, 8), tfWidth = new DecNumberField(50.0, 8);
			if (ask(op, new String[] {"Stop band centre (Hz)", "Stop band width (Hz)"},
					new JComponent[] {tfCentre, tfWidth})) {
				// Each step is recorded before its first change, so Undo restores the data as it
				// was. Cancelled or rejected input returns before record and leaves no history
				// step.
				record(op);
				for (int i = 0; i < mrui.data.getSignalsNb(); i++)
					mrui.data.setDataOfSignal(i, stopBand(mrui.data.getSignal(i), tfCentre.getValue(), tfWidth.getValue()));
				mrui.data.fireAll();
			}
		}
		else if (op.equals("ERFILTER")) openERFilter();
		else if (op.equals("CADZOW")) {
			WholeNumberField tfK = new WholeNumberField(15, 4);
			// checkComponents runs only after OK and shows its own message when it refuses.
			if (ask(op, new String[] {"Number of components"}, new JComponent[] {tfK}) && checkComponents(tfK.getValue()))
				fitAndKeep(op, tfK.getValue(), -1);
		}
		else if (op.equals("ZEROFILLING")) zeroFilling(op);
		else if (op.equals("TRUNCATE")) truncate(op);
		else if (op.equals("APODIZE")) apodize(op);
		else if (op.equals("DC_CORRECT")) dcCorrect(op);
		else if (op.equals("TIMESHIFT")) timeShift(op);
		else if (op.equals("FREQUENCYSHIFT")) openFrequencyShift();
		else if (op.equals("ALIGNWATER")) alignWater(op);
		else if (op.equals("BASELINE")) {
			WholeNumberField tfK = new WholeNumberField(15, 4);
			DecNumberField tfWidth = new DecNumberField(100.0, 8);
			if (ask(op, new String[] {"Number of components", "Broad above line width (Hz)"},
					new JComponent[] {tfK, tfWidth}) && checkComponents(tfK.getValue()))
				fitAndKeep(op, tfK.getValue(), tfWidth.getValue());
		}
		else if (op.equals("CONVOLUTION")) convolution(op);
		else if (op.equals("SUM")) sum(op);
		else if (op.equals("SUBSTRACT") || op.equals("MULTIPLY") || op.equals("DIVIDE")) combine(op);
		else if (op.equals("NORMALIZE")) normalize(op);
		else if (op.equals("ADDFID")) addFid(op);
		else if (op.equals("CLOSEFID")) closeFid(op);
		else if (op.equals("CONJUGATE")) conjugate(op);
		else if (op.equals("ECHO2FIDLEFT") || op.equals("ECHO2FIDRIGHT") || op.equals("ECHO2FIDBOTH"))
			echoToFid(op);
		else Mrui.logger.warning("Unknown preprocessing " + op);
	}

	/** Keeps the state before the step for Undo; the history bar shows the step. */
	private void record(String op) {
		Mrui.history.saveState(mrui.data, op);
	}

	// ------------------------------------------------------------------ phase

	/**
	 * Applies the zero-order phase of the view to all signals (which < 0) or to one, then shows
	 * phase 0.
	 */
	private void hardPhase(String op, int which) {
		Data data = mrui.data;
		record(op);
		for (int i = 0; i < data.getSignalsNb(); i++)
			if (which < 0 || i == which) rotate(i, data.zeroOrderPhase);
		Mrui.mainWindow.phaseView.prepro(0, data.beginTime);
	}

	/**
	 * Turns each signal so its spectrum is real and positive at hz (NaN: at its largest line).
	 */
	private void phaseOnLine(String op, double hz) {
		Data data = mrui.data;
		record(op);
		for (int i = 0; i < data.getSignalsNb(); i++) {
			double[][] spec = data.getFFT(i);
			int n = spec[0].length;
			int k = data.getFIDAt(i).GetMaxIndexSpec();
			if (!Double.isNaN(hz))
				k = Math.max(0, Math.min(n - 1, (int) Math.round((hz * data.stepTime / 1000 + 0.5) * n)));
			// atan2 / 2 pi is the phase of that point in turns. Rotating by it brings the point
			// onto the positive real axis, and the spectrum turns with the signal.
			rotate(i, Math.atan2(spec[1][k], spec[0][k]) / (2 * Math.PI));
		}
		data.fireAll();
	}

	/** Multiplies signal i by exp(-i 2 pi turns). */
	private void rotate(int i, double turns) {
		double[][] s = mrui.data.getSignal(i);
		double c = Math.cos(2 * Math.PI * turns), sn = Math.sin(2 * Math.PI * turns);
		double[][] r = new double[2][s[0].length];
		for (int k = 0; k < s[0].length; k++) {
			// This is s times (c - i sn), the complex product with exp(-i 2 pi turns).
			r[0][k] = c * s[0][k] + sn * s[1][k];
			r[1][k] = -sn * s[0][k] + c * s[1][k];
		}
		mrui.data.setDataOfSignal(i, r);
	}

	// ------------------------------------------------------------------ SVD based

	/** Opens the SVD filter window (HLSVD, or HLSVD-PROPACK when that entry was chosen). */
	private void openSVDFilter() {
		// Any open SVD window is closed first, so only one window and one set of fields exist.
		closeSVDFilterPrepro();
		svdMethod = Mrui.mainWindow.bHLSVDPropackChosen ? Svd.HLSVDPROPACK : Svd.HLSVD;
		tfSvdComponents = new WholeNumberField(15, 4);
		tfSvdBands = new JTextField("-50 50", 12);
		svdFilterWin = window("SVD filter (" + (svdMethod == Svd.HLSVDPROPACK ? "HLSVD-PROPACK" : "HLSVD") + ")",
				new String[] {"Number of components", "Bands (Hz): from to [from to ...]"},
				new JComponent[] {tfSvdComponents, tfSvdBands},
				GUIPreprocessing.SVDAPPLY, GUIPreprocessing.SVDCLOSE);
		DesktopWin.bSVDFilterPreproPresent = true;
		Mrui.mainWindow.setPreprocessingState(true);
	}

	/**
	 * Fits each signal and subtracts the components whose frequency lies inside a band; the
	 * amplitude removed is kept on the signal.
	 */
	void applySVDFilter() {
		// The fields are read at each Apply, so edited settings take effect without reopening the
		// window.
		int k = tfSvdComponents.getValue();
		double[] bands = bands(tfSvdBands.getText());
		// Both checks come before record, so a refused Apply leaves no history step.
		if (!checkComponents(k)) return;
		if (bands == null) {
			message("Give the bands as pairs of frequencies (Hz), each from below to.");
			return;
		}
		Data data = mrui.data;
		record("SVDFILTER");
		for (int i = 0; i < data.getSignalsNb(); i++) {
			DataResult r = fit(data.getSignal(i), svdMethod, k);
			// Subtraction works on a copy; the signal is only replaced by setDataOfSignal.
			double[][] s = copy(data.getSignal(i));
			double[][][] comp = r.getSignalComponent(0);
			double removed = 0;
			for (int c = 0; c < comp.length; c++) {
				// The fitted frequency is per point; times 1000/stepTime it is in Hz. For example,
				// 0.05 at 0.5 ms gives 100 Hz.
				double hz = value(r.getFrequencyAt(0), c) * 1000 / data.stepTime;
				for (int b = 0; b < bands.length; b += 2)
					if (hz >= bands[b] && hz <= bands[b + 1]) {
						add(s, comp[c], -1);
						removed += value(r.getAmplitudeAt(0), c);
						break;
					}
			}
			data.setAmplOfSuppressedCompAt(i, removed);
			data.setDataOfSignal(i, s);
		}
		data.fireAll();
	}

	public void closeSVDFilterPrepro() {
		if (svdFilterWin != null) svdFilterWin.dispose();
		svdFilterWin = null;
		// The flags are cleared even when no window was open, because open calls this first.
		DesktopWin.bSVDFilterPreproPresent = false;
		preprocessingState();
	}

	/**
	 * Fits each signal with k components and keeps the model (width < 0, CADZOW) or subtracts the
	 * components broader than width Hz (BASELINE).
	 */
	private void fitAndKeep(String op, int k, double width) {
		Data data = mrui.data;
		record(op);
		for (int i = 0; i < data.getSignalsNb(); i++) {
			DataResult r = fit(data.getSignal(i), Svd.HLSVD, k);
			double[][][] comp = r.getSignalComponent(0);
			// CADZOW starts from zeros and adds every component, so the signal becomes the model.
			// BASELINE starts from a copy and subtracts the broad components.
			double[][] s = width < 0 ? new double[2][data.getOriginalLength()] : copy(data.getSignal(i));
			for (int c = 0; c < comp.length; c++) {
				if (width < 0) add(s, comp[c], 1);
				else if (value(r.getDampingAt(0), c) * 1000 / data.stepTime / Math.PI > width) add(s, comp[c], -1);
			}
			data.setDataOfSignal(i, s);
		}
		data.fireAll();
	}

	/** Fits the first signal; the component chosen becomes the reference at the ppm given. */
	private void svdRef(String op) {
		Data data = mrui.data;
		WholeNumberField tfK = new WholeNumberField(15, 4);
		if (!ask(op, new String[] {"Number of components"}, new JComponent[] {tfK}) || !checkComponents(tfK.getValue()))
			return;
		// Only signal 0 is fitted. Record waits for the second OK, so cancelling either dialog
		// leaves no history step.
		DataResult r = fit(data.getSignal(0), Svd.HLSVD, tfK.getValue());
		int n = r.getNBPeakOfFIDAt(0);
		String[] names = new String[n];
		for (int c = 0; c < n; c++)
			names[c] = String.format("%.2f Hz, amplitude %.4g", value(r.getFrequencyAt(0), c) * 1000 / data.stepTime,
					value(r.getAmplitudeAt(0), c));
		JComboBox combo = new JComboBox(names);
		DecNumberField tfPpm = new DecNumberField(data.ppmref, 8);
		if (!ask(op, new String[] {"Reference component", "Its ppm"}, new JComponent[] {combo, tfPpm}))
			return;
		record(op);
		data.ppmref = tfPpm.getValue();
		// The combo index is the component index, since the names were built in component order.
		data.setHzRef(value(r.getFrequencyAt(0), combo.getSelectedIndex()) * 1000 / data.stepTime);
	}

	/** The fit of one signal with k components, as SVDSuppCmdLine.processSVD does it. */
	private DataResult fit(double[][] s, int method, int k) {
		// The fit runs on a separate Data holding a copy of one signal, so mrui.data is not
		// touched. The result is read at index 0.
		Data d = new Data();
		d.setStepTime(mrui.data.stepTime);
		d.addSignal(copy(s));
		int n = d.getOriginalLength();
		new Svd(method, d, n / 2, k, n, true, false, null, 0);
		return d.result;
	}

	private boolean checkComponents(int k) {
		// The component count must be below half the points; for example, 64 points allow at most
		// 31.
		if (k >= 1 && k <= 50 && k < mrui.data.getOriginalLength() / 2) return true;
		message("The number of components must be between 1 and 50, and below half the points.");
		return false;
	}

	/** "from to from to ..." in Hz, each pair rising; null when not so. */
	static double[] bands(String text) {
		// Separators are whitespace or ';'. An empty or separator-only text gives zero or one
		// token and so returns null.
		String[] t = text.trim().split("[\\s;]+");
		if (t.length == 0 || t.length % 2 != 0) return null;
		double[] b = new double[t.length];
		try {
			for (int i = 0; i < t.length; i++) b[i] = Double.parseDouble(t[i]);
		} catch (NumberFormatException e) {
			return null;
		}
		for (int i = 0; i < b.length; i += 2)
			if (b[i] >= b[i + 1]) return null;
		return b;
	}

	// ------------------------------------------------------------------ filters and shifts

	/** The signal with the spectral points of the band centre +- width/2 (Hz) set to zero. */
	private double[][] stopBand(double[][] s, double centre, double width) {
		Fft fft = new Fft();
		double[][] spec = fft.direct_1D_Estim_fft(s);
		int n = spec[0].length;
		for (int k = 0; k < n; k++)
			if (Math.abs((-0.5 + (double) k / n) * 1000 / mrui.data.stepTime - centre) <= width / 2)
				spec[0][k] = spec[1][k] = 0;
		return fft.reverse_1D_Estim_fft(spec);
	}

	/** Opens the window that moves the largest line to 0 Hz and removes a band around it. */
	private void openERFilter() {
		closeERFilterPrepro();
		tfErWidth = new DecNumberField(50.0, 8);
		erFilterWin = window("ER filter", new String[] {"Band removed around 0 Hz (Hz)"},
				new JComponent[] {tfErWidth}, GUIPreprocessing.ERAPPLY, GUIPreprocessing.ERCLOSE);
		DesktopWin.bERFilterPreproPresent = true;
		Mrui.mainWindow.setPreprocessingState(true);
	}

	/**
	 * Shifts the largest line of each signal to 0 Hz and removes the band; the shift of the first
	 * signal moves the reference (erfrequency, hzref), so the ppm axis keeps its lines.
	 */
	void applyERFilter() {
		Data data = mrui.data;
		double width = tfErWidth.getValue();
		record("ERFILTER");
		double shift = 0;
		for (int i = 0; i < data.getSignalsNb(); i++) {
			double hz = maxLineHz(i);
			if (i == 0) shift = hz;
			// The shift must come before stopBand so the band is cut around the line now at 0 Hz.
			data.getFIDAt(i).frequencyShift(-hz);
			data.setDataOfSignal(i, stopBand(data.getSignal(i), 0, width));
		}
		// Only the first signal's shift moves the reference, even when other signals shifted
		// differently.
		data.setErfrequency(-shift);
		data.fireAll();
	}

	public void closeERFilterPrepro() {
		if (erFilterWin != null) erFilterWin.dispose();
		erFilterWin = null;
		DesktopWin.bERFilterPreproPresent = false;
		preprocessingState();
	}

	private void openFrequencyShift() {
		closeFrequencyShift();
		tfShift = new DecNumberField(0.0, 8);
		frequencyShiftWin = window("Frequency shift", new String[] {"Lines move by (Hz)"},
				new JComponent[] {tfShift}, GUIPreprocessing.SHIFTAPPLY, GUIPreprocessing.SHIFTCLOSE);
		DesktopWin.bFrequencyShiftPresent = true;
		Mrui.mainWindow.setPreprocessingState(true);
	}

	/** Moves the lines of all signals by the Hz given. */
	void applyFrequencyShift() {
		Data data = mrui.data;
		record("FREQUENCYSHIFT");
		for (int i = 0; i < data.getSignalsNb(); i++) {
			data.getFIDAt(i).frequencyShift(tfShift.getValue());
			// The shifted signal is put back through setDataOfSignal so its spectrum is rebuilt.
			data.setDataOfSignal(i, data.getSignal(i));
		}
		data.fireAll();
	}

	public void closeFrequencyShift() {
		if (frequencyShiftWin != null) frequencyShiftWin.dispose();
		frequencyShiftWin = null;
		DesktopWin.bFrequencyShiftPresent = false;
		preprocessingState();
	}

	/** Shifts each signal so its largest line sits where the first signal's does. */
	private void alignWater(String op) {
		Data data = mrui.data;
		record(op);
		// The target is taken before any change. Signal 0 is never shifted, so the loop starts at
		// 1.
		double hz0 = maxLineHz(0);
		for (int i = 1; i < data.getSignalsNb(); i++) {
			data.getFIDAt(i).frequencyShift(hz0 - maxLineHz(i));
			data.setDataOfSignal(i, data.getSignal(i));
		}
		data.fireAll();
	}

	/** Frequency (Hz) of the largest line of the spectrum shown for signal i. */
	private double maxLineHz(int i) {
		FID fid = mrui.data.getFIDAt(i);
		// For example, index 563 of 1024 at 0.5 ms gives (-0.5 + 0.5498) * 2000, about 99.6 Hz.
		return (-0.5 + (double) fid.GetMaxIndexSpec() / fid.getFftLength()) * 1000 / mrui.data.stepTime;
	}

	// ------------------------------------------------------------------ time domain

	private void zeroFilling(String op) {
		Data data = mrui.data;
		int n = data.getOriginalLength();
		WholeNumberField tfLength = new WholeNumberField(2 * n, 8);
		if (!ask(op, new String[] {"New length (points)"}, new JComponent[] {tfLength})) return;
		int length = tfLength.getValue();
		// Only lengthening is allowed here; shortening is done by truncate.
		if (length <= n) {
			message("The new length must be above " + n + " points.");
			return;
		}
		record(op);
		for (int i = 0; i < data.getSignalsNb(); i++) {
			double[][] s = new double[2][length];
			// The first n points are copied, and the new tail stays zero, as Java fills new
			// arrays.
			System.arraycopy(data.getSignal(i)[0], 0, s[0], 0, n);
			System.arraycopy(data.getSignal(i)[1], 0, s[1], 0, n);
			data.setDataOfSignal(i, s);
		}
		Mrui.mainWindow.zeroView.prepro(0);
	}

	/** Drops the first points and keeps a length; beginTime moves by the points dropped. */
	private void truncate(String op) {
		Data data = mrui.data;
		int n = data.getOriginalLength();
		WholeNumberField tfFirst = new WholeNumberField(0, 8), tfLength = new WholeNumberField(n, 8);
		if (!ask(op, new String[] {"Points dropped at the start", "Length kept (points)"},
				new JComponent[] {tfFirst, tfLength})) return;
		// The length is clipped to what is left after the start; for example, n 1024 with 100
		// dropped keeps at most 924.
		int first = tfFirst.getValue(), length = Math.min(tfLength.getValue(), n - first);
		if (first >= n || length < 1) {
			message("Nothing would be left of the " + n + " points.");
			return;
		}
		record(op);
		for (int i = 0; i < data.getSignalsNb(); i++) {
			double[][] s = new double[2][length];
			System.arraycopy(data.getSignal(i)[0], first, s[0], 0, length);
			System.arraycopy(data.getSignal(i)[1], first, s[1], 0, length);
			data.setDataOfSignal(i, s);
		}
		// truncateInPrepro accumulates across successive truncations.
		data.truncateInPrepro += first;
		// The start time shown moves by the points dropped; 10 points at 0.5 ms is 5 ms.
		Mrui.mainWindow.phaseView.prepro(data.zeroOrderPhase, data.beginTime + first * data.stepTime);
	}

	/** Weights the signals as the apodize view does (centred on the top for echoes), then view 0. */
	private void apodize(String op) {
		Data data = mrui.data;
		// a is the decay per point. With apodizeView 10 and 0.5 ms, a = 0.005, so a point 200 away
		// from the top is weighted exp(-1), about 0.37.
		double a = data.apodizeView * data.stepTime / 1000;
		record(op);
		for (int i = 0; i < data.getSignalsNb(); i++) {
			double[][] s = data.getSignal(i);
			// For echoes the weight peaks at the echo top and decays on both sides; for FIDs it
			// decays from point 0.
			int top = data.areEchoes ? data.getFIDAt(i).getMaxIndex() : 0;
			double[][] r = new double[2][s[0].length];
			for (int k = 0; k < s[0].length; k++) {
				double w = Math.exp(-Math.abs(k - top) * a);
				r[0][k] = s[0][k] * w;
				r[1][k] = s[1][k] * w;
			}
			data.setDataOfSignal(i, r);
		}
		Mrui.mainWindow.apodizeView.prepro(0);
	}

	/** Subtracts from each signal the mean of its last tenth. */
	private void dcCorrect(String op) {
		Data data = mrui.data;
		record(op);
		for (int i = 0; i < data.getSignalsNb(); i++) {
			double[][] s = data.getSignal(i);
			// At least one point is averaged, so signals under 10 points still work with no
			// division by zero. For example, 1024 points average the last 102.
			int n = s[0].length, m = Math.max(1, n / 10);
			double re = 0, im = 0;
			for (int k = n - m; k < n; k++) {
				re += s[0][k] / m;
				im += s[1][k] / m;
			}
			double[][] r = new double[2][n];
			for (int k = 0; k < n; k++) {
				r[0][k] = s[0][k] - re;
				r[1][k] = s[1][k] - im;
			}
			data.setDataOfSignal(i, r);
		}
		data.fireAll();
	}

	/** Circular shift of every signal by the points given (FID.timeShift). */
	private void timeShift(String op) {
		Data data = mrui.data;
		DecNumberField tfPoints = new DecNumberField(0.0, 8);
		if (!ask(op, new String[] {"Points (point k takes point k + shift)"}, new JComponent[] {tfPoints})) return;
		// The cast truncates toward zero: 2.7 gives 2 and -2.7 gives -2.
		int points = (int) tfPoints.getValue();
		if (Math.abs(points) >= data.getOriginalLength()) {
			message("The shift must be below " + data.getOriginalLength() + " points.");
			return;
		}
		record(op);
		for (int i = 0; i < data.getSignalsNb(); i++) {
			data.getFIDAt(i).timeShift(points);
			data.setDataOfSignal(i, data.getSignal(i));
		}
		data.fireAll();
	}

	/** Convolution difference: s(t)(1 - k exp(-pi w t)). */
	private void convolution(String op) {
		Data data = mrui.data;
		DecNumberField tfK = new DecNumberField(1.0, 8), tfWidth = new DecNumberField(50.0, 8);
		if (!ask(op, new String[] {"Factor k", "Line width w (Hz)"}, new JComponent[] {tfK, tfWidth})) return;
		record(op);
		for (int i = 0; i < data.getSignalsNb(); i++) {
			double[][] s = data.getSignal(i);
			double[][] r = new double[2][s[0].length];
			for (int k = 0; k < s[0].length; k++) {
				// The time is k*stepTime/1000 seconds. With k 1 and w 50 Hz, point 0 is weighted
				// 0, and point 20 at 0.5 ms (10 ms) is weighted 1 - exp(-1.571), about 0.79.
				double w = 1 - tfK.getValue() * Math.exp(-Math.PI * tfWidth.getValue() * k * data.stepTime / 1000);
				r[0][k] = s[0][k] * w;
				r[1][k] = s[1][k] * w;
			}
			data.setDataOfSignal(i, r);
		}
		data.fireAll();
	}

	/** Keeps the points from the echo top on (RIGHT), the points up to it reversed and conjugated (LEFT), or their mean. */
	private void echoToFid(String op) {
		Data data = mrui.data;
		int top = data.getMaxIndexFromSerie(), n = data.getOriginalLength();
		// One top serves every signal. For example, with n 1024 and top 100: RIGHT keeps 924
		// points, LEFT 101, and BOTH 101, so top + k and top - k both stay in range.
		int length = op.equals("ECHO2FIDRIGHT") ? n - top : op.equals("ECHO2FIDLEFT") ? top + 1 : Math.min(n - top, top + 1);
		record(op);
		// The data is marked as FIDs after record, so Undo brings back the echo flag.
		data.areEchoes = false;
		for (int i = 0; i < data.getSignalsNb(); i++) {
			double[][] s = data.getSignal(i);
			double[][] r = new double[2][length];
			for (int k = 0; k < length; k++) {
				if (op.equals("ECHO2FIDRIGHT")) {
					r[0][k] = s[0][top + k];
					r[1][k] = s[1][top + k];
				} else if (op.equals("ECHO2FIDLEFT")) {
					r[0][k] = s[0][top - k];
					// The reversed half is conjugated so it runs the same way in time as the right
					// half.
					r[1][k] = -s[1][top - k];
				} else {
					r[0][k] = (s[0][top + k] + s[0][top - k]) / 2;
					// This is the mean of s(top + k) and the conjugate of s(top - k).
					r[1][k] = (s[1][top + k] - s[1][top - k]) / 2;
				}
			}
			data.setDataOfSignal(i, r);
		}
		data.fireAll();
	}

	// ------------------------------------------------------------------ signals

	/** One signal, the sum of all. */
	private void sum(String op) {
		Data data = mrui.data;
		record(op);
		double[][] r = new double[2][data.getOriginalLength()];
		for (int i = 0; i < data.getSignalsNb(); i++)
			add(r, data.getSignal(i), 1);
		// Signals are removed from the last one down, so the lower indices stay valid; signal 0
		// then takes the sum.
		for (int i = data.getSignalsNb() - 1; i > 0; i--)
			data.removeSignalAt(i);
		data.setDataOfSignal(0, r);
		data.fireAll();
	}

	/** Every other signal combined point by point with the operand signal the user picks. */
	private void combine(String op) {
		Data data = mrui.data;
		if (data.getSignalsNb() < 2) {
			message(op + " needs two signals.");
			return;
		}
		int o = askSignal(op, "Operand signal:");
		if (o < 0) return;
		record(op);
		// The operand itself is skipped and stays unchanged.
		double[][] b = data.getSignal(o);
		for (int i = 0; i < data.getSignalsNb(); i++) {
			if (i == o) continue;
			double[][] a = data.getSignal(i);
			double[][] r = new double[2][a[0].length];
			for (int k = 0; k < a[0].length; k++) {
				if (op.equals("SUBSTRACT")) {
					r[0][k] = a[0][k] - b[0][k];
					r[1][k] = a[1][k] - b[1][k];
				} else if (op.equals("MULTIPLY")) {
					// This is the complex product a times b.
					r[0][k] = a[0][k] * b[0][k] - a[1][k] * b[1][k];
					r[1][k] = a[0][k] * b[1][k] + a[1][k] * b[0][k];
				} else {
					// a point divided by zero is left at zero
					double d = b[0][k] * b[0][k] + b[1][k] * b[1][k];
					if (d == 0) continue;
					// a / b = a times conj(b) over |b|^2.
					r[0][k] = (a[0][k] * b[0][k] + a[1][k] * b[1][k]) / d;
					r[1][k] = (a[1][k] * b[0][k] - a[0][k] * b[1][k]) / d;
				}
			}
			data.setDataOfSignal(i, r);
		}
		data.fireAll();
	}

	/** Each signal divided by the modulus of its first point. */
	private void normalize(String op) {
		Data data = mrui.data;
		record(op);
		for (int i = 0; i < data.getSignalsNb(); i++) {
			double[][] s = data.getSignal(i);
			double m = Math.hypot(s[0][0], s[1][0]);
			// A signal whose first point is zero is left unchanged.
			if (m == 0) continue;
			double[][] r = new double[2][s[0].length];
			for (int k = 0; k < s[0].length; k++) {
				r[0][k] = s[0][k] / m;
				r[1][k] = s[1][k] / m;
			}
			data.setDataOfSignal(i, r);
		}
		data.fireAll();
	}

	/** Appends the signals of the files chosen (same length and stepTime). */
	private void addFid(String op) {
		Data data = mrui.data;
		JFileChooser opf = new JFileChooser(mrui.options.getWorkingDirPath());
		opf.setMultiSelectionEnabled(true);
		if (opf.showOpenDialog(Mrui.mainWindow) != JFileChooser.APPROVE_OPTION) return;
		File[] files = opf.getSelectedFiles();
		// When the chooser returns an empty array, the single selected file is used instead.
		if (files.length == 0) files = new File[] {opf.getSelectedFile()};
		Data added = FileManagementRead.loadFiles(files, mrui);
		// Every check comes before record, so a refused load changes nothing. stepTime must match
		// exactly.
		if (added.getSignalsNb() == 0 || added.getOriginalLength() != data.getOriginalLength()
				|| added.stepTime != data.stepTime) {
			message("The signals added must have " + data.getOriginalLength() + " points of "
					+ data.stepTime + " ms.");
			return;
		}
		record(op);
		for (int i = 0; i < added.getSignalsNb(); i++)
			data.addSignal(copy(added.getSignal(i)));
		data.fireAll();
	}

	private void closeFid(String op) {
		Data data = mrui.data;
		// At least one signal always stays open.
		if (data.getSignalsNb() < 2) {
			message("The last signal cannot be closed.");
			return;
		}
		int i = askSignal(op, "Close signal:");
		if (i < 0) return;
		record(op);
		data.removeSignalAt(i);
		data.fireAll();
	}

	private void conjugate(String op) {
		Data data = mrui.data;
		record(op);
		for (int i = 0; i < data.getSignalsNb(); i++) {
			double[][] s = copy(data.getSignal(i));
			// Negating the imaginary part conjugates the signal, which mirrors its spectrum about
			// 0 Hz.
			for (int k = 0; k < s[1].length; k++) s[1][k] = -s[1][k];
			data.setDataOfSignal(i, s);
		}
		data.fireAll();
	}

	// ------------------------------------------------------------------ helpers

	private static double[][] copy(double[][] s) {
		return new double[][] {s[0].clone(), s[1].clone()};
	}

	/** s += f c, point by point. */
	private static void add(double[][] s, double[][] c, double f) {
		for (int k = 0; k < s[0].length; k++) {
			s[0][k] += f * c[0][k];
			s[1][k] += f * c[1][k];
		}
	}

	private static double value(Vector v, int c) {
		return ((Double) v.elementAt(c)).doubleValue();
	}

	private void message(String text) {
		JOptionPane.showMessageDialog(Mrui.mainWindow, text, "Preprocessing", JOptionPane.ERROR_MESSAGE);
	}

	/** The labelled fields in an OK/Cancel dialog; false when cancelled. */
	private boolean ask(String title, String[] labels, JComponent[] fields) {
		JPanel panel = new JPanel(new GridLayout(labels.length, 2, 5, 5));
		for (int i = 0; i < labels.length; i++) {
			panel.add(new JLabel(labels[i]));
			panel.add(fields[i]);
		}
		return JOptionPane.showConfirmDialog(Mrui.mainWindow, panel, title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
	}

	/** Index of the signal chosen, -1 when cancelled. */
	private int askSignal(String title, String text) {
		Data data = mrui.data;
		String[] names = new String[data.getSignalsNb()];
		for (int i = 0; i < names.length; i++)
			names[i] = (i + 1) + " " + data.getNameOfSignal(i);
		Object chosen = JOptionPane.showInputDialog(Mrui.mainWindow, text, title, JOptionPane.QUESTION_MESSAGE,
				null, names, names[0]);
		// Names carry the index, so signals with equal names still map to distinct indices. A
		// cancel returns null, which matches no name and gives -1.
		for (int i = 0; i < names.length; i++)
			if (names[i].equals(chosen)) return i;
		return -1;
	}

	/** A window of labelled fields with Apply and Close, on the desktop. */
	private JInternalFrame window(String title, String[] labels, JComponent[] fields, int apply, int close) {
		JInternalFrame win = new JInternalFrame(title, false, true, false, true);
		// The close box does not dispose the frame itself. The close-code listener runs the close
		// method, which disposes it, clears its flag and sets the preprocessing state.
		win.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		win.addInternalFrameListener(new GUIPreprocessing(close, this));
		JPanel panel = new JPanel(new GridLayout(labels.length, 2, 5, 5));
		for (int i = 0; i < labels.length; i++) {
			panel.add(new JLabel(labels[i]));
			panel.add(fields[i]);
		}
		JButton bApply = new JButton("Apply"), bClose = new JButton("Close");
		bApply.addActionListener(new GUIPreprocessing(apply, this));
		bClose.addActionListener(new GUIPreprocessing(close, this));
		JPanel buttons = new JPanel();
		buttons.add(bApply);
		buttons.add(bClose);
		win.getContentPane().add(panel, BorderLayout.CENTER);
		win.getContentPane().add(buttons, BorderLayout.SOUTH);
		win.pack();
		// below the 1D window, so its graph stays in sight
		Rectangle r = mrui.preferences.mode1dWinBounds;
		win.setLocation(r.x, r.y + r.height + 5);
		// The window goes one layer above the default, so it stays over the graph windows.
		Mrui.mainWindow.getDesktop().add(win, Integer.valueOf(JDesktopPane.DEFAULT_LAYER.intValue() + 1));
		win.setVisible(true);
		try {
			win.setSelected(true);
		} catch (PropertyVetoException e) {
			Mrui.logger.warning(e);
		}
		return win;
	}

	/** The preprocessing state is on while one of the three windows is open. */
	private void preprocessingState() {
		Mrui.mainWindow.setPreprocessingState(DesktopWin.bSVDFilterPreproPresent
				|| DesktopWin.bERFilterPreproPresent || DesktopWin.bFrequencyShiftPresent);
	}
}
