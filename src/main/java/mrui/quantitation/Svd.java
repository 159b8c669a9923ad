/*
 * Runs SVD-based quantitation of every FID in a Data object through one of five native routines,
 * and writes the fitted amplitudes, dampings, frequencies, phases and singular values into
 * data.result. The interactive path shows a modal parameter dialog and then runs svdCalls(true) on
 * a worker thread behind a ProgressBar, which cancelThread can stop between signals. The scripted
 * constructors call svdCalls(false) or svdCallsWithoutGUI directly on the calling thread. Each fit
 * copies a window of points into a two-row buffer and calls a native routine. It then reads the
 * component arrays from the fields, shifts them back to point zero when leading points were
 * skipped, and stores them.
 */
package mrui.quantitation;

import mrui.Data;
import mrui.Mrui;
import mrui.ProgressBar;
import mrui.cancelInterface;
import mrui.constantInterface;
import mrui.utils.WholeNumberField;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class performs singular value decomposition
 */

public class Svd implements constantInterface, cancelInterface, Runnable
{
	/**
	 * Gives access to the main window, preferences and MRSI mode; the headless constructor leaves
	 * it null, so only svdCallsWithoutGUI may run in that case.
	 */
	protected Mrui mrui;
	protected Data data;
	/**
	 * 0 means the dialog was accepted and 1 means it was cancelled or closed; dialog() presets 1
	 * so closing the window counts as a cancel.
	 */
	protected int userChoice;

	// Constants for the algorithms
	static final int MAXLEN = 32768;		// 2**15
	/**
	 * The dialog accepts component counts from 1 to KMAX inclusive.
	 */
	static final int KMAX = 50;			// Max number of components
	// Methods
	public static final int HLTLS = 0;			// Lanczos bidiagonalisation with Total Least Squares
	public static final int HLSVDPROPACK = 1;		// Lanczos bidiagonalisation using PROPACK package
	public static final int HLSVD = 2;			// Lanczos bidiagonalisation
	public static final int HTLS = 3;			// Total Least Squares
	public static final int HSVD = 4;			// Singular Value Decomposition

	/**
	 * Passed as kmax to the native routine and also sizes the zero arrays stored for skipped
	 * voxels.
	 */
	int kuser = 10;
	/**
	 * Number of Hankel matrix rows; the dialog proposes half the number of points.
	 */
	int lrow = 500;
	int kfit;
	/**
	 * Count of leading points taken from each signal, including the truncated ones; the dialog and
	 * the second constructor cap it at MAXLEN.
	 */
	int numberOfPointsOfFID;
	/**
	 * Only the dialog sets this to a nonzero value; the fit then covers numberOfPointsOfFID -
	 * nbPointsBegin points, and the results are shifted back to point 0.
	 */
	int nbPointsBegin = 0;

	/**
	 * Per-component results read after each native call, one entry per fitted component, and
	 * assigned here only through the private setters below.
	 */
	double[] ampl;
	double[] phase;
	double[] damp;
	double[] freq;
	double[] sinvals;

	/**
	 * Exists only on the background path; svdCalls(true) and cancelThread dereference it.
	 */
	ProgressBar progressBar;

	// Useful variables
	int iMaxProgress = 0;
	/**
	 * Checked after each signal in svdCalls, so a native call that is already running completes
	 * before the loop stops.
	 */
	private boolean isCanceled = false;
	/**
	 * Together with isTotalLS, this selects one of four routines; the dialog check boxes rewrite
	 * both flags.
	 */
	private boolean isLanczos = true;
	private boolean isTotalLS = false;

	/**
	 * When false, the loops stop after signal 0.
	 */
	boolean allSignals = true;
	boolean isErrorsNeeded = true;
	/**
	 * Enables selection-based skipping in svdCalls; the second and fourth constructors force it
	 * off.
	 */
	boolean mrsiMode = false;

	// Components of the dSVD frame
	private JDialog dSVD;
	private JButton bSvd;
	private JLabel pointsLabel;

	// Load native library for dynamic linking
	static
	{
		// Runs once at class initialization; if the library cannot be loaded, an
		// UnsatisfiedLinkError is thrown on first use of the class, before any constructor body
		// runs.
		System.loadLibrary("hlsvdQuantitation");
	}

	/**
	 * Interactive entry: dialog() blocks until the modal window is disposed, and the background
	 * run starts only if the user accepted.
	 */
	public Svd(Mrui mrui, boolean isLanczos, boolean isTotalLS)
	{
		this.mrui = mrui;
		this.data = this.mrui.data;

		allSignals = true;
		this.isLanczos = isLanczos;
		this.isTotalLS = isTotalLS;
		mrsiMode = this.mrui.mrsiMode;
		dialog();
		if (userChoice == 0)
			background();
	}

	/**
	 * Scripted entry: no dialog and no progress bar, with the fit run on the caller's thread over
	 * the original length capped at MAXLEN; lrow is capped at MAXLEN - 1.
	 */
	public Svd(Mrui mrui, int lrow, int kuser, boolean isLanczos, boolean isTotalLS)
	{
		this.mrui = mrui;
		this.data = this.mrui.data;
		this.isLanczos = isLanczos;
		this.isTotalLS = isTotalLS;
		this.lrow = lrow;
		this.kuser = kuser;
		mrsiMode = false;

		numberOfPointsOfFID = mrui.data.getOriginalLength();
		if (numberOfPointsOfFID > MAXLEN)
			numberOfPointsOfFID = MAXLEN;
		if (this.lrow > MAXLEN - 1)
			this.lrow = MAXLEN - 1;

		allSignals = true;
		svdCalls(false);
	}

	/**
	 * The caller supplies the data and all sizes, and nothing is clamped here, so
	 * numberOfPointsOfFID must not exceed the length of each signal.
	 */
	public Svd(Mrui mrui, Data data, int lrow, int kuser, int numberOfPointsOfFID, boolean allSignals, boolean isErrorsNeeded, boolean isLanczos, boolean isTotalLS)
	{
		this.mrui = mrui;
		this.data = data;
		this.isLanczos = isLanczos;
		this.isTotalLS = isTotalLS;
		this.lrow = lrow;
		this.kuser = kuser;
		mrsiMode = this.mrui.mrsiMode;

		this.numberOfPointsOfFID = numberOfPointsOfFID;
		this.allSignals = allSignals;
		this.isErrorsNeeded = isErrorsNeeded;
		svdCalls(false);
	}

	/**
	 * Headless entry: the method code sets both flags and the result label; an unknown code is
	 * only logged, leaving the flags at their field defaults and the name empty.
	 */
	public Svd(int method, Data data, int lrow, int kuser,int numberOfPointsOfFID, boolean allSignals, boolean isErrorsNeeded, boolean[][] selection, int typeOfErrors)
	{
		this.mrui = null;
		this.data = data;

		String nameOfAlgorithm = "";
		switch (method)
		{
			case HLTLS :
			{
				isLanczos = true;
				isTotalLS = true;
				nameOfAlgorithm= "HLTLS";
				break;
			}
			case HLSVDPROPACK :
			{
				isLanczos = true;
				isTotalLS = false;
				nameOfAlgorithm= "HLSVDPropack";
				break;
			}
			case HLSVD :
			{
				isLanczos = true;
				isTotalLS = false;
				nameOfAlgorithm= "HLSVD";
				break;
			}
			case HTLS :
			{
				isLanczos = false;
				isTotalLS = true;
				nameOfAlgorithm= "HTLS";
				break;
			}
			case HSVD :
			{
				isLanczos = false;
				isTotalLS = false;
				nameOfAlgorithm= "HSVD";
				break;
			}
			default :
			{
				Mrui.logger.severe("Unknown svd method");
				break;
			}

		}
		this.lrow = lrow;
		this.kuser = kuser;
		mrsiMode = false;

		this.numberOfPointsOfFID = numberOfPointsOfFID;
		this.allSignals = allSignals;
		this.isErrorsNeeded = isErrorsNeeded;
		svdCallsWithoutGUI(method, nameOfAlgorithm, selection, typeOfErrors);
	}

	/**
	 * The dialog asks the user to choose the parameters of SVD
	 */
	private void dialog()
	{
		// Preset to cancel, so any way of closing the window other than a valid SVD press leaves
		// the constructor idle.
		userChoice = 1;
		// For example, an original length of 40000 is cut to 32768.
		numberOfPointsOfFID = data.getOriginalLength();
		if (numberOfPointsOfFID > MAXLEN)
			numberOfPointsOfFID = MAXLEN;

		// Modal, so the show() at the end of this method blocks until dispose().
		dSVD = new JDialog(Mrui.mainWindow, true);
		dSVD.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dSVD.setResizable(false);

		// The main panel
		JPanel mainPanel = new JPanel(new BorderLayout());
		// The number of components panel
		JPanel componentsPanel = new JPanel(new GridLayout(1, 2));
		JLabel componentsLabel = new JLabel("Number of Components");
		WholeNumberField componentsField = new WholeNumberField(15, 1);
		componentsField.selectAll();
		componentsPanel.add(componentsLabel);
		componentsPanel.add(componentsField);
		// The buttons
		bSvd = new JButton("SVD");
		JButton cancelButton = new JButton("Cancel");
		JButton bDetails = new JButton("Details>>>");
		JPanel buttonPanel = new JPanel(new GridLayout(1, 3));
		buttonPanel.add(bSvd);
		buttonPanel.add(cancelButton);
		buttonPanel.add(bDetails);

		// The details panel
		JPanel detailsPanel = new JPanel(new GridLayout(4, 2));
		detailsPanel.setBorder(new TitledBorder(new EtchedBorder(), "Details"));
		pointsLabel = new JLabel("Number of points in SVD");
		WholeNumberField pointsField = new WholeNumberField(numberOfPointsOfFID, 1);
		pointsField.selectAll();
		detailsPanel.add(pointsLabel);
		detailsPanel.add(pointsField);

		JLabel truncatedLabel = new JLabel("Number of truncated points");
		WholeNumberField truncatedPointsField = new WholeNumberField(0, 1);
		truncatedPointsField.selectAll();
		detailsPanel.add(truncatedLabel);
		detailsPanel.add(truncatedPointsField);

		JLabel hankelLabel = new JLabel("Rows in Hankel Matrix");
		// Proposes half the points, for example 512 rows for 1024 points.
		WholeNumberField hankelField = new WholeNumberField(numberOfPointsOfFID / 2, 1);
		hankelField.selectAll();
		detailsPanel.add(hankelLabel);
		detailsPanel.add(hankelField);
		detailsPanel.setVisible(false);

		final JCheckBox detailsLanczosCB = new JCheckBox("Use Lanczos", isLanczos);
		final JCheckBox detailsTotalLSCB = new JCheckBox("Total Least Squares", isTotalLS);
		// Keeps the flags in sync with the check boxes and retitles the dialog; the call to
		// algorithmChanged below makes the initial title match the initial flags.
		ChangeListener listener = new ChangeListener()
									{
		public void stateChanged(ChangeEvent e) {
		isLanczos = detailsLanczosCB.isSelected();isTotalLS = detailsTotalLSCB.isSelected();
		algorithmChanged();}
									};

		detailsLanczosCB.addChangeListener(listener);
		detailsTotalLSCB.addChangeListener(listener);

		detailsPanel.add(detailsLanczosCB);
		detailsPanel.add(detailsTotalLSCB);
		algorithmChanged();

		bDetails.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				if (!detailsPanel.isVisible())
				{
					detailsPanel.setVisible(true);
					bDetails.setText("No details");
					dSVD.pack();
				}
				else
				{
					detailsPanel.setVisible(false);
					bDetails.setText("Details>>>");
					dSVD.pack();
				}
			}
		});

		bSvd.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				// Every rule must hold. For example, with 1024 original points, 1024 points, 512
				// rows and 10 components are accepted, while 600 rows with 500 points are
				// rejected.
				if (hankelField.checkField()
				    && componentsField.checkField()
				    && pointsField.checkField()
				    && truncatedPointsField.checkField()
				    && componentsField.getValue() <= KMAX
				    && componentsField.getValue() > 0
				    && hankelField.getValue() <= data.getOriginalLength()
				    && hankelField.getValue() <= pointsField.getValue()
				    && hankelField.getValue() > 0
				    && pointsField.getValue() <= data.getOriginalLength()
				    && pointsField.getValue() <= MAXLEN)
				{
					lrow = hankelField.getValue();
					kuser = componentsField.getValue();
					// Tells the constructor to start the background run once show() returns.
					userChoice = 0;
					numberOfPointsOfFID = pointsField.getValue();
					nbPointsBegin = truncatedPointsField.getValue();
					isLanczos = detailsLanczosCB.isSelected();
					isTotalLS = detailsTotalLSCB.isSelected();
					dSVD.dispose();
				}
				else
				{
					// Each failed rule shows its own message box, so several boxes may appear in
					// turn.
					if (!componentsField.checkField() || componentsField.getValue() <= 0 || componentsField.getValue() > KMAX)
						JOptionPane.showMessageDialog(dSVD, "Please fill out a positive number (<" + KMAX
						                      + ") of components.", "Message",
						                      JOptionPane.ERROR_MESSAGE);
					if (!pointsField.checkField() || pointsField.getValue() > data.getOriginalLength() || pointsField.getValue() <= 0)
						JOptionPane.showMessageDialog(dSVD, "Please fill out a positive number of points less than "
						                      + data.getOriginalLength() + ".", "Message",
						                      JOptionPane.ERROR_MESSAGE);
					if (!hankelField.checkField() || hankelField.getValue() > data.getOriginalLength() || hankelField.getValue() <= 0)
						JOptionPane.showMessageDialog(dSVD, "Please fill out a positive number of rows equal or less than "
						                      + data.getOriginalLength() + ".", "Message",
						                      JOptionPane.ERROR_MESSAGE);
					if (pointsField.getValue() > MAXLEN)
						JOptionPane.showMessageDialog(dSVD, getNameOfAlgorithm() + " can take only equal or less than "
						                      + MAXLEN + " points.", "Message",
						                      JOptionPane.ERROR_MESSAGE);
					if (hankelField.getValue() > pointsField.getValue())
						JOptionPane.showMessageDialog(dSVD, "The number of rows must be smaller than the points in the FID.", "Message",
						                      JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				userChoice = 1;
				dSVD.dispose();
			}
		});

		mainPanel.add(componentsPanel, "North");
		mainPanel.add(buttonPanel, "Center");
		mainPanel.add(detailsPanel, "South");
		dSVD.getContentPane().add(mainPanel);
		// Lets Enter trigger the SVD button.
		dSVD.getRootPane().setDefaultButton(bSvd);
		dSVD.pack();
		dSVD.setLocationRelativeTo(Mrui.mainWindow);
		dSVD.show();
	}

	/**
	 * Each native routine receives the two-row buffer, the Hankel row count and the component
	 * count; the results are taken from the fields afterwards.
	 */
	private native void hsvdQuantitation(double[][] data, int lrow, int kmax);

	private native void hlsvdQuantitation(double[][] data, int lrow, int kmax);

	private native void hlsvdPropackQuantitation(double[][] data, int lrow, int kmax);

	private native void htlsQuantitation(double[][] data, int lrow, int kmax);

	private native void hltlsQuantitation(double[][] data, int lrow, int kmax);

	private void setAmpl(double[] ampl)
	{
		this.ampl = ampl;
	}

	private void setPhase(double[] phase)
	{
		this.phase = phase;
	}

	private void setDamp(double[] damp)
	{
		this.damp = damp;
	}

	private void setFreq(double[] freq)
	{
		this.freq = freq;
	}

	private void setSinvals(double[] sinvals)
	{
		this.sinvals = sinvals;
	}

	private boolean background()
	{
		// A single signal gets a maximum of 2, so svdCalls showing value 1 puts the bar halfway.
		if (mrui.data.getSignalsNb() > 1)
			iMaxProgress = mrui.data.getSignalsNb();
		else
			iMaxProgress = 2;
		progressBar = new ProgressBar(Mrui.mainWindow, this, getNameOfAlgorithm() + " quantitation",
		                              "Starting...", 0, iMaxProgress, 0);

		// The fit runs off the event thread so the progress bar can repaint and the cancel button
		// can respond.
		Thread t = new Thread(this);
		t.setPriority(Thread.NORM_PRIORITY + 1);
		t.start();

		progressBar.show();
		progressBar.repaint();
		return true;
	}

	/************************************************************************/
	/**
	 * Runs the quantitation in the background thread.
	 */

	public void run()
	{
		svdCalls(true);

		// The modal progress bar and the windows belong to the event thread; disposing there also
		// closes a bar whose show() came after a fast fit.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				progressBar.dispose();
				// A cancelled run opens no results window, even though some result slots may
				// already be filled.
				if (!isCanceled)
					showResults(mrui);
			}
		});
	}

	/**
	 * Shows the results of mrui.data in the results window and saves them when the preferences
	 * ask for it.
	 */
	static void showResults(Mrui mrui)
	{
		Mrui.mainWindow.phaseView.prepro();
		Mrui.mainWindow.newResultsWin(mrui);
		// Saving happens only after the results window is built, and only when the preference asks
		// for it.
		if (mrui.preferences.automaticallySaveResults)
			mrui.saveResults();
	}

	/**
	 * Implements cancelInterface method. Use it to cancel the quantitation.
	 */
	public void cancelThread()
	{
		// The guard makes repeated cancels a no-op. The native call cannot be interrupted, so the
		// loop stops only after it returns.
		if (!isCanceled)
		{
			isCanceled = true;
			Mrui.logger.info(getNameOfAlgorithm() + " canceled!");
			progressBar.disableCancel(true);
			progressBar.setMessageAndValue("Cancelling! Waiting for Fortran procedure to return....", iMaxProgress);
		}
	}

	/**
	 * Performs the calls to the singular value decomposition routines.
	 * @param showProgress when true the progress bar showing the progress of quantitation is updated.
	 */
	public void svdCalls(boolean showProgress)
	{
		// Prepares data.result before its metadata is written; every signal index then receives a
		// slot through addFID, whether fitted or skipped.
		data.findResult();
		data.result.nameOfAlgorithm = getNameOfAlgorithm();
		data.result.numberOfPointsInQuantitation = numberOfPointsOfFID;
		data.result.numberOfComponentsAsked = kuser;
		// In MRSI mode the voxels left out of the selection are not fitted (as in svdCallsWithoutGUI)
		boolean[][] selection = null;
		double[] zeroArray = new double[kuser];
		// The selection applies only when the MRSI window exists.
		if (mrsiMode && Mrui.mainWindow.mrsi != null)
		{
			Mrui.logger.info("In MrsiMode. Will treat only selected signals.");
			Mrui.mainWindow.mrsi.copySelection();
			selection = Mrui.mainWindow.mrsi.mrsiSelection.getSelectionBeforeQuantitation();
		}

		for (int i = 0, skip = 0; i < data.getSignalsNb(); i++)
		{
			if (showProgress)
			{
				String s = "Quantifying signal " + (i + 1) + " out of " + mrui.data.getSignalsNb() + "...";
				Mrui.logger.info(s);

				// With 8 signals, signal i = 3 shows 3 of 8; a single signal shows 1 of 2.
				int progressValue = 1;
				if (mrui.data.getSignalsNb() > 1)
					progressValue = i;

				progressBar.setMessageAndValue(s, progressValue);
			}
			// Signals are laid out row by row; with a width of 16, i = 37 reads selection[5][2].
			if (selection != null && !selection[i % data.dataWidthForMrsi][i / data.dataWidthForMrsi])
			{
				// Unselected voxels still get an entry, so result slot i keeps matching signal i.
				data.result.addFID(0L, data.stepTime);
				data.result.setResultAt(i, zeroArray, zeroArray, null, zeroArray, zeroArray);
				data.result.setSingularValuesAt(i, zeroArray);
				continue;
			}
			data.getFIDAt(i).truncatedPoints = nbPointsBegin;

			// The buffer holds the numberOfPointsOfFID - nbPointsBegin points used.
			double[][] sig = new double[2][numberOfPointsOfFID - nbPointsBegin];
			double[][] tempData = data.getSignal(i);
			// With 1024 points and nbPointsBegin = 4, sig holds 1020 points, taken from
			// tempData[..][4..1023].
			for (int jm = 0; jm < numberOfPointsOfFID - nbPointsBegin; jm++)
			{
				sig[0][jm] = tempData[0][jm + nbPointsBegin];
				sig[1][jm] = tempData[1][jm + nbPointsBegin];
			}

			// The timing covers only the native call and is stored with addFID.
			long startTime = new Date().getTime();
			svdQuantitation(sig, lrow, kuser);

			if (nbPointsBegin != 0)
				for (int iUndoTruncated = 0; iUndoTruncated < ampl.length; iUndoTruncated++)
				{
					// Moves the amplitude back to point 0 using the damping before its sign is
					// flipped below; for example, damp 0.05 and 10 points give ampl × exp(-0.5) ≈
					// ampl × 0.607.
					ampl[iUndoTruncated] *= Math.exp(nbPointsBegin * (-damp[iUndoTruncated]));
					phase[iUndoTruncated] -= 2 * Math.PI * freq[iUndoTruncated] * nbPointsBegin;
					// Wraps into [-π, π]; for example, 0.2 - 2π·0.25·10 = -15.508, and adding 2π
					// twice gives -2.942.
					while (phase[iUndoTruncated] < -Math.PI)
						phase[iUndoTruncated] += 2 * Math.PI;
					while (phase[iUndoTruncated] > Math.PI)
						phase[iUndoTruncated] -= 2 * Math.PI;
				}

			if (skip == 0)
			{
				long endTime = new Date().getTime();
				data.result.addFID(endTime - startTime, data.stepTime);
				data.getFIDAt(i).truncatedPoints = nbPointsBegin;

				String[] names = new String[ampl.length];
				for (int k = 0; k < ampl.length; k++)
				{
					// NaN values become 0 so later error and display code gets finite numbers; the
					// damping sign is flipped only after the truncation undo.
					if (Double.isNaN(ampl[k]))
						ampl[k] = 0;
					if (Double.isNaN(damp[k]))
						damp[k] = 0;
					if (Double.isNaN(freq[k]))
						freq[k] = 0;
					if (Double.isNaN(phase[k]))
						phase[k] = 0;
					damp[k] = -damp[k];
					// Peaks are numbered from 0.
					names[k] = "peak #" + k;
				}
				data.result.setResultAt(i, ampl, damp, null, freq, phase);
				data.result.setSingularValuesAt(i, sinvals);
				data.result.setNames(names);
			}
			// If just one signal then leave
			if (!allSignals || isCanceled)
				break;
		}

		// A cancelled run skips both the finish message and the error computation.
		if (!isCanceled)
		{
			if (showProgress)
			{
				progressBar.disableCancel(true);
				progressBar.setMessageAndValue("Finished.", iMaxProgress);
			}

			// Add the errors for all the components of all the FIDs
			// The number of trailing points for noise standard deviation is equal
			// to a 10th of all the data points
			if (isErrorsNeeded)
				data.result.setErrors(mrui.preferences.noiseFromResidue, mrui.data.getOriginalLength() / 10);
		}

	}

	/**
	 * Performs the calls to the singular value decomposition routines without the svd progress bar.
	 * @param selection when not null and there are several signals, only the selected signals are quantified.
	 * @param typeOfErrors passed to the error computation of the result.
	 */
	public void svdCallsWithoutGUI(int method,String nameOfAlgorithm,boolean[][] selection,int typeOfErrors)
	{
		// Same per-signal steps as svdCalls, but with no progress bar and no cancel check, and
		// with the routine chosen by the method code.
		data.findResult();
		data.result.nameOfAlgorithm = nameOfAlgorithm;
		data.result.numberOfPointsInQuantitation = numberOfPointsOfFID;
		data.result.numberOfComponentsAsked = kuser;

		double[] zeroArray=new double[kuser];
		// This buffer is reused for every signal. It holds the numberOfPointsOfFID -
		// nbPointsBegin points used.
		double[][] sig = new double[2][numberOfPointsOfFID - nbPointsBegin];
		for (int i = 0; i < data.getSignalsNb(); i++)
		{

			// A single-signal data set is always fitted, whatever the selection says.
			if(selection!=null && data.getSignalsNb()>1)
			{
				int dataWidthForMrsi=data.dataWidthForMrsi;
				int sX=i%dataWidthForMrsi;
				int sY=i/dataWidthForMrsi;
				if(!selection[sX][sY])
				{
					// A skipped voxel still gets a slot with zero results, so slot i keeps
					// matching signal i.
					data.result.addFID(0L,data.stepTime);
					data.result.setResultAt(i, zeroArray, zeroArray, null, zeroArray, zeroArray);
					data.result.setSingularValuesAt(i,zeroArray);
					continue;
				}
			}

			data.getFIDAt(i).truncatedPoints = nbPointsBegin;

			double[][] tempData = data.getSignal(i);
			for (int jm = 0; jm < numberOfPointsOfFID - nbPointsBegin; jm++)
			{
				sig[0][jm] = tempData[0][jm + nbPointsBegin];
				sig[1][jm] = tempData[1][jm + nbPointsBegin];
			}

			long startTime = new Date().getTime();
			svdQuantitation(sig, lrow, kuser,method);
			// The end time is taken before the truncation undo, so the stored duration covers only
			// the native call.
			long endTime = new Date().getTime();

			if (nbPointsBegin != 0)
				for (int iUndoTruncated = 0; iUndoTruncated < ampl.length; iUndoTruncated++)
				{
					ampl[iUndoTruncated] *= Math.exp(nbPointsBegin * (-damp[iUndoTruncated]));
					phase[iUndoTruncated] -= 2 * Math.PI * freq[iUndoTruncated] * nbPointsBegin;
					while (phase[iUndoTruncated] < -Math.PI)
						phase[iUndoTruncated] += 2 * Math.PI;
					while (phase[iUndoTruncated] > Math.PI)
						phase[iUndoTruncated] -= 2 * Math.PI;
				}

			data.result.addFID(endTime - startTime, data.stepTime);
			data.getFIDAt(i).truncatedPoints = nbPointsBegin;

			String[] names = new String[ampl.length];
			for (int k = 0; k < ampl.length; k++)
			{
				if (Double.isNaN(ampl[k]))
					ampl[k] = 0;
				if (Double.isNaN(damp[k]))
					damp[k] = 0;
				if (Double.isNaN(freq[k]))
					freq[k] = 0;
				if (Double.isNaN(phase[k]))
					phase[k] = 0;
				damp[k] = -damp[k];
				names[k] = "peak #" + k;
			}
			data.result.setResultAt(i, ampl, damp, null, freq, phase);
			data.result.setSingularValuesAt(i, sinvals);
			data.result.setNames(names);

			//      If just one signal then leave
			if (!allSignals)
				break;
		}
		// Add the errors for all the components of all the FIDs
		// The number of trailing points for noise standard deviation is equal
		// to a 10th of all the data points
		if (isErrorsNeeded)
			data.result.setErrors(typeOfErrors, data.getOriginalLength() / 10);

	}

	/**
	 * Requires dSVD, bSvd and pointsLabel to exist, so it is called only from inside dialog()
	 * after they are built.
	 */
	private void algorithmChanged()
	{
		String nameOfAlgorithm = getNameOfAlgorithm();
		dSVD.setTitle(nameOfAlgorithm + " Quantitation");
		bSvd.setText(nameOfAlgorithm);
		pointsLabel.setText("Number of points in " + nameOfAlgorithm);
	}

	/**
	 * Translates the algorithm choosen in the dialog in a String.
	 */
	private String getNameOfAlgorithm()
	{
		// Maps the two flags to one of four names; the PROPACK variant has no flag combination and
		// is never named here.
		if (isLanczos)
		{
			if (isTotalLS)
				return "HLTLS";
			else
				return "HLSVD";
		}
		else
		{
			if (isTotalLS)
				return "HTLS";
			else
				return "HSVD";
		}
	}

	/**
	 * Calls the appropriate native function to perform the singular value decomposition using
	 * the given method.
	 */
	private void svdQuantitation(double[][] sig, int lrow, int kuser,int method)
	{
		// Dispatches on the method code; an unknown code only logs, leaving the result fields as
		// they were.
		switch(method)
		{
			case HLTLS:hltlsQuantitation(sig, lrow, kuser);
			break;
			case HLSVDPROPACK:hlsvdPropackQuantitation(sig, lrow, kuser);
			break;
			case HLSVD:hlsvdQuantitation(sig, lrow, kuser);
			break;
			case HTLS:htlsQuantitation(sig, lrow, kuser);
			break;
			case HSVD:hsvdQuantitation(sig, lrow, kuser);
			break;
			default:Mrui.logger.severe("Unknown method for svd quantitation.");
		}
	}

	/**
	 * Calls the appropriate native function to perform the singular value decomposition using
	 * the algorithm chosen in the dialog.
	 */
	private void svdQuantitation(double[][] sig, int lrow, int kuser)
	{
		// Two-flag dispatch used by the dialog and scripted paths; Lanczos without total least
		// squares always runs the plain HLSVD routine.
		if (isLanczos)
		{
			if (isTotalLS)
				hltlsQuantitation(sig, lrow, kuser);
			else
				hlsvdQuantitation(sig, lrow, kuser);
		}
		else
		{
			if (isTotalLS)
				htlsQuantitation(sig, lrow, kuser);
			else
				hsvdQuantitation(sig, lrow, kuser);
		}
	}

}
