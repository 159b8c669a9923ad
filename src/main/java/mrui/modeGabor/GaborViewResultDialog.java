/*
 * Modal dialog that shows Gabor graphs of the signal before and after an operation, and lets the
 * user continue in Gabor with the new signal, cancel, or switch to Mode1D. Its buttons pass this
 * dialog to GUIGabor, which calls one of the three methods. eraseComponent records whether the new
 * signal was adopted, so the caller can test it after the modal dialog closes.
 */
package mrui.modeGabor;

import mrui.utils.Fft;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import mrui.Mrui;

public class GaborViewResultDialog extends JDialog {

	private JPanel contentPane;
	private JButton bContinue, bCancel, bMode1D;
	
	/**
	 * signal resulting from the Gabor operation
	 */
	private double[][] newSignal;
	
	
	/**
	lien avec classe Gabor principale
	 */
	private Gabor gaborMain;
	
	/**
	Permet aux callers de savoir si remplacement du signal source pas lors du cancel operation
	 */
	protected boolean eraseComponent=false;
	
	/**
	 * instructionsStr becomes the dialog title. The signal array is kept by reference and used by
	 * all three actions.
	 */
	public GaborViewResultDialog(JFrame parentFrame, GaborLib before,
			GaborLib after, double[][] signal, String instructionsStr, Gabor gaborObject){
		super( parentFrame, instructionsStr, true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setBounds(200, 250, 568, 470); 
		gaborMain=gaborObject;
		newSignal = signal;
		
		bContinue = new JButton( "Continue Gabor with signal" );
		bContinue.addActionListener( new GUIGabor(GUIGabor.CONTINUERESULT, this) );
	  	bCancel = new JButton("Cancel Gabor operation");
	  	bCancel.addActionListener( new GUIGabor(GUIGabor.CANCELRESULT, this) );
	  	bMode1D = new JButton("Continue in Mode1D");
	  	bMode1D.addActionListener( new GUIGabor(GUIGabor.MODE1DRESULT, this) );
		
		GaborGraph graphBefore = new GaborGraph(gaborObject, before.ImgNorMod, before.ImgNorPhas, before.ImgRidgPt, before.ModMax);
	        graphBefore.annotate = "before";
	        graphBefore.repaint();
		
		GaborGraph graphAfter = new GaborGraph(gaborObject,after.ImgNorMod, after.ImgNorPhas, after.ImgRidgPt, after.ModMax);
	       graphAfter.annotate = "after";
	        graphAfter.data = newSignal;
	        // Only the after graph receives the signal and its FFT. The before graph is built from
	        // the transform images alone.
	        graphAfter.fft = new Fft().direct_1D_Estim_fft( newSignal );
	        graphAfter.repaint() ;
	
		contentPane = new JPanel( new BorderLayout() );
		JPanel graphPanel = new JPanel( new GridLayout(2,1));
		graphPanel.add(graphBefore);
		graphPanel.add(graphAfter);
			
		contentPane.add( graphPanel, BorderLayout.CENTER );		
		JPanel buttonPanel = new JPanel( new GridLayout(1,3) );
		buttonPanel.add( bContinue );
		buttonPanel.add( bCancel);
		buttonPanel.add( bMode1D);
		contentPane.add( buttonPanel, BorderLayout.SOUTH );
		setContentPane( contentPane );
	}
	
	
	
	
	/**
	 * Pushes the new signal into the Gabor graphs and sets the flag before hiding, so the caller
	 * sees true once the modal call returns.
	 */
	public void continueGabor(){
		Mrui.logger.info("Continuing with modified signal");
		gaborMain.updateDataInGraph(newSignal);
		eraseComponent=true;
		hide();
		dispose();
	}
	
	/**
	 * Leaves the source signal as it was and reports that through the false flag.
	 */
	public void cancelGabor(){
		Mrui.logger.info("Cancel Gabor operation");
		eraseComponent=false;
		
		hide();
		dispose();	
	}
	
	/**
	 * Closes this dialog, writes the new signal into data signal 0 and then closes the Gabor
	 * window, so the signal is already replaced when that window goes away.
	 */
	public void mode1D(){
		Mrui.logger.info("Mode1D");
		// replace the data signal by the new signal and close the Gabor window
		hide();
		dispose();

		eraseComponent =true;
		// newSignal replaces signal 0 before the Gabor window is closed.
		gaborMain.mrui.data.setDataOfSignal(0, newSignal);
		gaborMain.mrui.mainWindow.closeGaborWin();
	}
	
}
