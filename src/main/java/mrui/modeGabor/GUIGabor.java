package mrui.modeGabor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyVetoException;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

import mrui.Mrui;
import mrui.utils.OwnNumberFormat;

/**
 *	Action Listener for all classes of the Gabor Panel.
 */

public class GUIGabor implements ActionListener, ComponentListener, InternalFrameListener, CaretListener {

	/**
	 * Selects the branch taken in actionPerformed and caretUpdate; it is set by the first two
	 * constructors and left at 0 by the window constructor, a value that matches no case, so such
	 * an instance reacts only through its frame and component callbacks.
	 */
	protected int typeEvent;

	// Class : Gabor
	private Gabor gaborMain;

	// Class : GaborViewResultDialog
	private GaborViewResultDialog gabResultDialog;

	// Class : GaborWin
	private GaborWin gaborWin;
	/**
	 * Set only by the window constructor and read only by the frame and component callbacks, which
	 * reach the main window and preferences through it rather than through gaborMain.
	 */
	private Mrui mrui;

	/*
	 * /--------------------\ | Constants definition |
	 * \--------------------/
	 */
	/* Gabor parameters dialog */
	public static final int WINDOW_GABORPARAM = 1;
	public static final int VALIDATE_GABORPARAM = 2;
	public static final int CANCEL_GABORPARAM = 3;
	/* Menu Gabor */
	public static final int CLOSE = 100;
	public static final int MODULUS = 110;
	public static final int PHASE = 111;
	public static final int LEGEND = 112;
	public static final int SIGNALREAL = 113;
	public static final int SIGNALIMAG = 114;
	public static final int SIGNALABS = 115;
	public static final int FFTREAL = 116;
	public static final int FFTIMAG = 117;
	public static final int FFTABS = 118;
	public static final int COMPONENT = 120;
	public static final int SCALING = 121;
	public static final int PREVIOUS = 122;
	public static final int INITIAL = 123;
	/* Dialog Scaling Options */
	public static final int SCALE_RADIOTHRESHOLD = 200;
	public static final int SCALE_RADIODYNAMIC = 201;
	public static final int SCALE_RADIOMAXAUTO = 202;
	public static final int SCALE_RADIOMAXVALUE = 203;
	public static final int CARETTHRESHOLD = 204;
	public static final int CARETDYNAMIC = 205;
	public static final int CANCEL_GABOR_SCALING_OPTIONS = 206;
	public static final int VALIDATE_GABOR_SCALING_OPTIONS = 207;
	/* Dialog Scale Ridge */
	public static final int POINT = 300;
	public static final int LINE = 301;
	public static final int INTERPOLATIONMETHOD = 302;
	public static final int CARETSTEP = 303;
	public static final int HIDE_RIDGE_WIN = 310;
	public static final int EXTRACT_FINE_RIDGE = 311;
	public static final int PHASE_CORRECTION = 312;
	public static final int EXTRACT_COMPONENT = 313;
	public static final int SUPPRESS_COMPONENT = 314;
	/* Dialog Result */
	public static final int CONTINUERESULT = 400;
	public static final int CANCELRESULT = 401;
	public static final int MODE1DRESULT = 402;
	public static final int NONE = 65535;

	/**
	 * Builds a listener for the parameter dialog, the menu, the scaling dialog or the ridge
	 * window; all these branches go through gaborMain, so it must not be null when an event
	 * arrives.
	 */
	public GUIGabor(int type, Gabor gab) {
		gaborMain = gab;
		typeEvent = type;
	}

	/**
	 * Builds a listener for the result dialog; only the CONTINUERESULT, CANCELRESULT and
	 * MODE1DRESULT branches use gabResultDialog, and gaborMain stays null here.
	 */
	public GUIGabor(int type, GaborViewResultDialog gabResultD) {
		gabResultDialog = gabResultD;
		typeEvent = type;
	}

	/**
	 * Builds the listener attached to the Gabor internal frame itself; typeEvent keeps its default
	 * 0, so actionPerformed and caretUpdate do nothing for this instance.
	 */
	public GUIGabor(GaborWin gaborWin, Mrui mrui) {
		this.gaborWin = gaborWin;
		this.mrui = mrui;
	}

	/**
	 * Invoked when an action occurs.
	 */
	public void actionPerformed(ActionEvent e) {
		switch (typeEvent) {

		case WINDOW_GABORPARAM:
			// The chosen window index decides which option fields apply: indexes 0 and 3 take one
			// parameter, named Alfa or Beta and prefilled from gaborWin1par, while 1 and 2 take
			// none, so both fields are reset to "0" and disabled; any other index leaves the
			// fields untouched.
			switch (gaborMain.gaborParam.comboWinName.getSelectedIndex()) {
			case 0:
				gaborMain.gaborParam.label1stOpt.setText("Alfa  ");
				gaborMain.gaborParam.textField1stOpt.setText("" + gaborMain.mrui.preferences.gaborWin1par);
				gaborMain.gaborParam.textField1stOpt.setEnabled(true);
				gaborMain.gaborParam.label2ndOpt.setText("Not Necessary  ");
				gaborMain.gaborParam.textField2ndOpt.setText("0");
				gaborMain.gaborParam.textField2ndOpt.setEnabled(false);
				break;
			case 1:
				gaborMain.gaborParam.label1stOpt.setText("Not Necessary  ");
				gaborMain.gaborParam.textField1stOpt.setText("0");
				gaborMain.gaborParam.textField1stOpt.setEnabled(false);
				gaborMain.gaborParam.label2ndOpt.setText("Not Necessary  ");
				gaborMain.gaborParam.textField2ndOpt.setText("0");
				gaborMain.gaborParam.textField2ndOpt.setEnabled(false);
				break;
			case 2:
				gaborMain.gaborParam.label1stOpt.setText("Not Necessary  ");
				gaborMain.gaborParam.textField1stOpt.setText("0");
				gaborMain.gaborParam.textField1stOpt.setEnabled(false);
				gaborMain.gaborParam.label2ndOpt.setText("Not Necessary  ");
				gaborMain.gaborParam.textField2ndOpt.setText("0");
				gaborMain.gaborParam.textField2ndOpt.setEnabled(false);
				break;
			case 3:
				gaborMain.gaborParam.label1stOpt.setText("Beta  ");
				gaborMain.gaborParam.textField1stOpt.setText("" + gaborMain.mrui.preferences.gaborWin1par);
				gaborMain.gaborParam.textField1stOpt.setEnabled(true);
				gaborMain.gaborParam.label2ndOpt.setText("Not Necessary  ");
				gaborMain.gaborParam.textField2ndOpt.setText("0");
				gaborMain.gaborParam.textField2ndOpt.setEnabled(false);
				break;
			}
			break;

		case VALIDATE_GABORPARAM:
			Mrui.logger.info("Action : Validate gabor parameters.");
			gaborMain.validateGaborParamDialog();
			break;

		case CANCEL_GABORPARAM:
			Mrui.logger.info("Action : Cancel gabor parameters.");
			gaborMain.hideGaborParamDialog();
			break;

		case CLOSE:
			gaborMain.mrui.mainWindow.closeGaborWin();
			break;

		case MODULUS:
			// Keeps at least one of modulus and phase visible: unchecking modulus while phase is
			// already off turns phase back on before both states are saved.
			if (!gaborMain.gaborWin.mViewPhase.isSelected() && !gaborMain.gaborWin.mViewModulus.isSelected()) {
				gaborMain.gaborWin.mViewPhase.setSelected(true);
			}
			gaborMain.gaborWin.gaborGraph.repaint();
			gaborMain.mrui.preferences.gaborViewModulus = gaborMain.gaborWin.mViewModulus
					.isSelected();
			gaborMain.mrui.preferences.gaborViewPhase = gaborMain.gaborWin.mViewPhase
					.isSelected();
			break;

		case PHASE:
			// Mirror of MODULUS: unchecking phase while modulus is off turns modulus back on.
			if (!gaborMain.gaborWin.mViewPhase.isSelected() && !gaborMain.gaborWin.mViewModulus.isSelected()) {
				gaborMain.gaborWin.mViewModulus.setSelected(true);
			}
			gaborMain.gaborWin.gaborGraph.repaint();
			gaborMain.mrui.preferences.gaborViewModulus = gaborMain.gaborWin.mViewModulus
					.isSelected();
			gaborMain.mrui.preferences.gaborViewPhase = gaborMain.gaborWin.mViewPhase
					.isSelected();
			break;

		case LEGEND:
			// Every legend, signal and FFT toggle calls getMinMax on the graph before repaint,
			// whereas the modulus and phase toggles only repaint.
			gaborMain.gaborWin.gaborGraph.getMinMax();
			gaborMain.gaborWin.gaborGraph.repaint();
			gaborMain.mrui.preferences.gaborViewLegend = gaborMain.gaborWin.mViewLegend
					.isSelected();
			break;

		case SIGNALREAL:
			gaborMain.mrui.preferences.gaborSignalReal = gaborMain.gaborWin.mViewSignalReal
					.isSelected();
			gaborMain.gaborWin.gaborGraph.getMinMax();
			gaborMain.gaborWin.gaborGraph.repaint();
			break;

		case SIGNALIMAG:
			gaborMain.mrui.preferences.gaborSignalImag = gaborMain.gaborWin.mViewSignalImag
					.isSelected();
			gaborMain.gaborWin.gaborGraph.getMinMax();
			gaborMain.gaborWin.gaborGraph.repaint();
			break;

		case SIGNALABS:
			gaborMain.mrui.preferences.gaborSignalAbs = gaborMain.gaborWin.mViewSignalAbs.isSelected();
			gaborMain.gaborWin.gaborGraph.getMinMax();
			gaborMain.gaborWin.gaborGraph.repaint();
			break;

		case FFTREAL:
			gaborMain.mrui.preferences.gaborFFTReal = gaborMain.gaborWin.mViewFFTReal.isSelected();
			gaborMain.gaborWin.gaborGraph.getMinMax();
			gaborMain.gaborWin.gaborGraph.repaint();
			break;

		case FFTIMAG:
			gaborMain.mrui.preferences.gaborFFTImag = gaborMain.gaborWin.mViewFFTImag.isSelected();
			gaborMain.gaborWin.gaborGraph.getMinMax();
			gaborMain.gaborWin.gaborGraph.repaint();
			break;

		case FFTABS:
			gaborMain.mrui.preferences.gaborFFTAbs = gaborMain.gaborWin.mViewFFTAbs.isSelected();
			gaborMain.gaborWin.gaborGraph.getMinMax();
			gaborMain.gaborWin.gaborGraph.repaint();
			break;

		case COMPONENT:
			// The ridge window follows the menu check state, and the same state is kept in
			// preferences so both stay in step.
			gaborMain.showRidgeWin(gaborMain.gaborWin.mViewComponent.isSelected());
			gaborMain.mrui.preferences.gaborViewComponentWin = gaborMain.gaborWin.mViewComponent
					.isSelected();
			break;

		case SCALING:
			gaborMain.showScalingOptionsDialog();
			break;

		case PREVIOUS:
			gaborMain.gaborWin.gaborGraph.previousView();
			break;

		case INITIAL:
			gaborMain.gaborWin.gaborGraph.initialView();
			break;

		case SCALE_RADIOTHRESHOLD:
			// The threshold and dynamic fields express one setting in two units, so only the one
			// whose radio button is selected stays editable.
			gaborMain.gaborScalingOptDialog.tfThreshold.setEnabled(true);
			gaborMain.gaborScalingOptDialog.tfDynamic.setEnabled(false);
			break;

		case SCALE_RADIODYNAMIC:
			gaborMain.gaborScalingOptDialog.tfThreshold.setEnabled(false);
			gaborMain.gaborScalingOptDialog.tfDynamic.setEnabled(true);
			break;

		case SCALE_RADIOMAXAUTO:
			gaborMain.gaborScalingOptDialog.tfMaxValue.setEnabled(false);
			break;

		case SCALE_RADIOMAXVALUE:
			gaborMain.gaborScalingOptDialog.tfMaxValue.setEnabled(true);
			break;

		case CANCEL_GABOR_SCALING_OPTIONS:
			// Cancel hides the dialog and then rebuilds every control from preferences, so edits
			// made since the last validation are discarded and the next opening shows the stored
			// values.
			gaborMain.hideScalingOptionsDialog();
			gaborMain.gaborScalingOptDialog.rbThreshold
					.setSelected(gaborMain.mrui.preferences.gaborThresholdFactor);
			double value = gaborMain.mrui.preferences.gaborThreshold;
			// Rounds to two decimals by shifting, adding 0.5 and truncating: a threshold of 0.123
			// gives 12.8, then 12, then 0.12.
			gaborMain.gaborScalingOptDialog.tfThreshold.setText(""
					+ ((int) (value * 100 + 0.5)) / 100d);
			gaborMain.gaborScalingOptDialog.tfThreshold
					.setEnabled(gaborMain.mrui.preferences.gaborThresholdFactor);
			gaborMain.gaborScalingOptDialog.rbDynamic
					.setSelected(!gaborMain.mrui.preferences.gaborThresholdFactor);
			// Dynamic is -20 times the base-10 logarithm of the threshold, so a stored threshold
			// of 0.01 shows as 40 and 0.1 as 20.
			value = -20 * Math.log(gaborMain.mrui.preferences.gaborThreshold)
					/ Math.log(10);
			gaborMain.gaborScalingOptDialog.tfDynamic.setText(""
					+ ((int) (value * 100 + 0.5)) / 100d);
			gaborMain.gaborScalingOptDialog.tfDynamic
					.setEnabled(!gaborMain.mrui.preferences.gaborThresholdFactor);
			gaborMain.gaborScalingOptDialog.rbMaxiAuto
					.setSelected(gaborMain.mrui.preferences.gaborMaxAutomatic);
			gaborMain.gaborScalingOptDialog.rbMaxiField
					.setSelected(!gaborMain.mrui.preferences.gaborMaxAutomatic);
			gaborMain.gaborScalingOptDialog.tfMaxValue.setText(""
					+ gaborMain.mrui.preferences.gaborMaximum);
			gaborMain.gaborScalingOptDialog.tfMaxValue
					.setEnabled(!gaborMain.mrui.preferences.gaborMaxAutomatic);
			gaborMain.gaborScalingOptDialog.comboColor
					.setSelectedIndex(gaborMain.mrui.preferences.gaborColorScale);
			break;

		case VALIDATE_GABOR_SCALING_OPTIONS:
			// Only the two radio choices are written to preferences here; the remaining fields are
			// handled by validateScalingOptionsDialog, which runs after these assignments.
			gaborMain.mrui.preferences.gaborThresholdFactor = gaborMain.gaborScalingOptDialog.rbThreshold
					.isSelected();
			gaborMain.mrui.preferences.gaborMaxAutomatic = gaborMain.gaborScalingOptDialog.rbMaxiAuto
					.isSelected();
			gaborMain.validateScalingOptionsDialog();
			break;

		case POINT:
			// Point mode enables the X/Y fields and disables the confidence range. Line mode is the
			// exact inverse.
			gaborMain.mrui.preferences.gaborPoint = true;
			gaborMain.ridgeWin.lpointX.setEnabled(gaborMain.mrui.preferences.gaborPoint);
			gaborMain.ridgeWin.tfpointX.setEnabled(gaborMain.mrui.preferences.gaborPoint);
			gaborMain.ridgeWin.lpointY.setEnabled(gaborMain.mrui.preferences.gaborPoint);
			gaborMain.ridgeWin.tfpointY.setEnabled(gaborMain.mrui.preferences.gaborPoint);
			gaborMain.ridgeWin.lConfidenceRange.setEnabled(!gaborMain.mrui.preferences.gaborPoint);
			gaborMain.ridgeWin.tfconfRange.setEnabled(!gaborMain.mrui.preferences.gaborPoint);
			break;

		case LINE:
			// Same enabling pattern as POINT with the flag set to false, so the point fields turn
			// off and the confidence range turns on.
			gaborMain.mrui.preferences.gaborPoint = false;
			gaborMain.ridgeWin.lpointX.setEnabled(gaborMain.mrui.preferences.gaborPoint);
			gaborMain.ridgeWin.tfpointX.setEnabled(gaborMain.mrui.preferences.gaborPoint);
			gaborMain.ridgeWin.lpointY.setEnabled(gaborMain.mrui.preferences.gaborPoint);
			gaborMain.ridgeWin.tfpointY.setEnabled(gaborMain.mrui.preferences.gaborPoint);
			gaborMain.ridgeWin.lConfidenceRange.setEnabled(!gaborMain.mrui.preferences.gaborPoint);
			gaborMain.ridgeWin.tfconfRange.setEnabled(!gaborMain.mrui.preferences.gaborPoint);
			break;

		case INTERPOLATIONMETHOD:
			// The combo index is stored as is, so the preference follows the order of the combo
			// entries.
			gaborMain.mrui.preferences.gaborInterpolationMethod = gaborMain.ridgeWin.comboInterpolMethod
					.getSelectedIndex();
			break;

		case HIDE_RIDGE_WIN:
			// Unchecks the menu item and clears the preference before hiding, so a later COMPONENT
			// toggle starts from the hidden state.
			gaborMain.gaborWin.mViewComponent.setSelected(false);
			gaborMain.mrui.preferences.gaborViewComponentWin = false;
			gaborMain.showRidgeWin(false);
			break;

		case EXTRACT_FINE_RIDGE:
			Mrui.logger.info("Action : Get component / Extract fine ridge.");
			gaborMain.getFineRidge();
			break;

		case PHASE_CORRECTION:
			Mrui.logger.info("Action : Phase correction.");
			gaborMain.phaseCorrection();
			break;

		case EXTRACT_COMPONENT:
			Mrui.logger.info("Action : Extract component.");
			gaborMain.extractComponent();
			break;

		case SUPPRESS_COMPONENT:
			Mrui.logger.info("Action : Suppress component and save.");
			gaborMain.supprComponent();
			break;

		case CONTINUERESULT:
			// The three result branches only forward to the result dialog, which owns what happens
			// next.
			gabResultDialog.continueGabor();
			break;

		case CANCELRESULT:
			gabResultDialog.cancelGabor();
			break;

		case MODE1DRESULT:
			gabResultDialog.mode1D();
			break;
		}
	}

	/**
	 * Invoked when the caret has been updated.
	 */
	public void caretUpdate(CaretEvent e) {
		// A fresh formatter is created on every caret event; caret events fire on each keystroke
		// or caret move, so the conversion below runs that often.
		OwnNumberFormat onf = new OwnNumberFormat();
		String text;
		double thresValue, dynValue;

		switch (typeEvent) {
		case CARETTHRESHOLD:
			try {
				// Commas are turned into dots so that both decimal separators parse: "0,1" becomes
				// 0.1, stored as thresholdValue, and the dynamic field is rewritten as 20.
				text = gaborMain.gaborScalingOptDialog.tfThreshold.getText().replace(',', '.');
				// Empty or partial input such as "" or "-" makes the Double constructor throw,
				// which the catch below absorbs.
				gaborMain.gaborScalingOptDialog.thresholdValue = (new Double(text)).doubleValue();
				thresValue = gaborMain.gaborScalingOptDialog.thresholdValue;
				// Same decibel relation as in the cancel branch: a threshold of 0.001 gives a
				// dynamic of 60.
				dynValue = -20 * Math.log(thresValue) / Math.log(10);
				gaborMain.gaborScalingOptDialog.tfDynamic.setText(onf.ownFormat(dynValue));
			} catch (Exception ex) {
				// Incomplete or invalid number while typing: leave the other field as is
			}
			break;

		case CARETDYNAMIC:
			try {
				text = gaborMain.gaborScalingOptDialog.tfDynamic.getText().replace(',', '.');
				// Inverse conversion: the threshold is 10 raised to dynamic divided by -20, so
				// typing 40 stores 0.01 in thresholdValue and writes it into the threshold field.
				dynValue = (new Double(text)).doubleValue();
				gaborMain.gaborScalingOptDialog.thresholdValue = Math.pow(10, dynValue
						/ (-20));
				gaborMain.gaborScalingOptDialog.tfThreshold
						.setText(onf.ownFormat(gaborMain.gaborScalingOptDialog.thresholdValue));
			} catch (Exception ex) {
				// Incomplete or invalid number while typing: leave the other field as is
			}
			break;

		case CARETSTEP:
			// Interpolation applies only when the step differs from one; the test compares text
			// exactly, so " 1" or "1.0" still enable the interpolation controls.
			if (gaborMain.ridgeWin.tfStep.getText().equals("1")) {
				gaborMain.ridgeWin.lInterpolMethod.setEnabled(false);
				gaborMain.ridgeWin.comboInterpolMethod.setEnabled(false);
			} else {
				gaborMain.ridgeWin.lInterpolMethod.setEnabled(true);
				gaborMain.ridgeWin.comboInterpolMethod.setEnabled(true);
			}
			break;
		}
	}

	/**
	 * Invoked when the panel is closing.
	 */
	public void internalFrameClosing(InternalFrameEvent e) {
		try {
			// Focus moves to the 1D window, if still open (Close all closes it first), before the
			// frame closes. A vetoed selection is only logged and does not stop the close.
			gaborWin.setSelected(false);
			if (mrui.mainWindow.mode1DWin != null)
				mrui.mainWindow.mode1DWin.setSelected(true);
		} catch (PropertyVetoException pexc) {
			Mrui.logger.warning("Error in GUIGabor: ", pexc);
		}
	}

	/**
	 * Invoked when the window is closed.
	 */
	public void internalFrameClosed(InternalFrameEvent e) {
		// Uses the same main window call as the CLOSE menu entry, so closing the frame by its own
		// control and by the menu both end there.
		mrui.mainWindow.closeGaborWin();
	}

	public void internalFrameOpened(InternalFrameEvent e) {
	}

	public void internalFrameIconified(InternalFrameEvent e) {
	}

	public void internalFrameDeiconified(InternalFrameEvent e) {
	}

	public void internalFrameActivated(InternalFrameEvent e) {
	}

	public void internalFrameDeactivated(InternalFrameEvent e) {
	}

	/**
	 * Invoked when the window is resized.
	 */
	public void componentResized(ComponentEvent e) {
		// Each resize and each move copies the frame's current bounds into preferences, so they
		// always hold the latest position and size.
		mrui.preferences.gaborWinBounds = gaborWin.getBounds();
	}

	public void componentHidden(ComponentEvent e) {
	}

	/**
	 * Invoked when the window is moved.
	 */
	public void componentMoved(ComponentEvent e) {
		mrui.preferences.gaborWinBounds = gaborWin.getBounds();
	}

	public void componentShown(ComponentEvent e) {
	}
}
