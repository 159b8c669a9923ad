/*
 * Internal frame that collects the ridge-extraction parameters, checks them in checkFields and
 * caches them in fields that the getPar accessors return. Each widget reports to a GUIGabor
 * listener built from an action code and the shared Gabor instance. The three buttons that act on
 * a component start disabled and are switched by componentDetected and noComponentDetected.
 * Initial selections, step, interpolation and bounds come from gaborMain.mrui.preferences, and
 * moving or resizing the frame writes the bounds back there. Callers should get true from
 * checkFields before reading the getters, which otherwise return defaults or values from an
 * earlier check.
 */
package mrui.modeGabor;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import mrui.Mrui;
import mrui.utils.OwnNumberFormat;

/**
 * This frame displays information linked to the ridges.
 * It allows to choose an initialization point or an initialization line according to the radiobutton.
 * The user can set the parameters - confidence range & precision & step - of the ridge extraction.
 * The interpolating method (linear or spline) can be also chosen.
 * Buttons allow to detect a component and, once one is detected, to suppress it,
 * to correct its phase or to extract it.
 */

public class GaborRidgeWin extends JInternalFrame implements ComponentListener{
	
	/**
	classe Gabor principale pour accès méthodes et mode
	 */
	
	private Gabor gaborMain;
	/**
	calcul de la ridge : mode par 1 point (=1) ou par une ligne (=2)
	 */
	int method=1; 
	/**
	Position point de départ de la ridge dans espace temps-frequence
	 */
	double pointX=0.0, pointY=0.0;
	/**
	intervalle de confiance pour le calcul de la ridge
	 */
	double confidenceRange = 1.0;
	/**
	taille de la ligne de départ en pts
	 */
	int lineLength = 10;
	/**
	position ou départ de la ridge sous [[i:x,i:y][][]...]
	 */
	double [][] LinePoint = new double [2][lineLength];
	/**
	precision sur la localisation of the ridge
	 */
	double precision = 0.001;
	/**
	méthode interpolation
		1 = linéaire
		2 = spline
	 */
	int interpolMethod=2;
	/**
	step de la détection de la ridge
	 */
	int step = 1;
	
	
	private JPanel contentPane;
	private GridBagConstraints constraints;
	protected JRadioButton rb1point;
	
		protected JLabel lpointX;
		protected JTextField tfpointX;
		
		protected JLabel lpointY;
		protected JTextField tfpointY;
		
	protected JRadioButton rbLine;

		protected JLabel lConfidenceRange;
		protected JTextField tfconfRange;
		private JComboBox comboConfangeUnit;
		
	private JLabel lPrecision;
	private JTextField tfPrecision;
	private JComboBox comboPrecisionUnit;
	
	private JLabel lStep;
	protected JTextField tfStep;
	
	protected JLabel lInterpolMethod;
	protected JComboBox comboInterpolMethod;
	
	private JButton bCloseRidgeWin;
	protected JButton bExtractRidge;
	private JButton bPhaseCorrect;
	private JButton bSupprComponent; 
	private JButton bExtractComponent;
	
	
	

	/**
	 * The super arguments make the frame resizable and iconifiable but neither closable nor
	 * maximizable. It is built hidden, and its title is replaced before the constructor ends.
	 */
	public GaborRidgeWin( Gabor gaborMain )	{
		super("Gabor Ridge Window", true, false, false, true);	
		this.gaborMain = gaborMain; 
		
		// Restores the bounds saved by componentMoved and componentResized, so the frame reopens
		// where it was left.
		setBounds(gaborMain.mrui.preferences.gaborRidgeWinBounds);
		constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		
		JPanel panelPoint = new JPanel( new GridLayout( 2,1 ) );

		panelPoint.setBorder( BorderFactory.createLineBorder( Color.black, 1 ));
		rb1point = new JRadioButton("Initialization point:");
		// The gaborPoint preference selects one radio button, and the same flag enables the
		// matching inputs. X and Y are enabled only in point mode, and the confidence range only
		// in line mode.
		rb1point.setSelected( gaborMain. mrui.preferences.gaborPoint );
		rb1point.addActionListener( new GUIGabor(GUIGabor.POINT, gaborMain) );
		lpointX = new JLabel("X (ms):  ", JLabel.RIGHT);
		lpointX.setEnabled( gaborMain.mrui.preferences.gaborPoint );
		tfpointX = new JTextField("      0");
			tfpointX.setEnabled( gaborMain.mrui.preferences.gaborPoint );
		lpointY = new JLabel("Y (Hz):  ", JLabel.RIGHT);
			lpointY.setEnabled( gaborMain.mrui.preferences.gaborPoint );
		tfpointY = new JTextField("      0");
			tfpointY.setEnabled( gaborMain.mrui.preferences.gaborPoint );

		JPanel panelLine = new JPanel( new GridBagLayout() );
		panelLine.setBorder( BorderFactory.createLineBorder( Color.black, 1 ));
		rbLine = new JRadioButton("Line:");
		rbLine.setSelected( !gaborMain. mrui.preferences.gaborPoint );
		rbLine.addActionListener( new GUIGabor(GUIGabor.LINE, gaborMain) );
		lConfidenceRange = new JLabel("Confidence range:  ", JLabel.RIGHT);
		lConfidenceRange.setEnabled( !gaborMain.mrui.preferences.gaborPoint );
			tfconfRange = new JTextField("0.005");
			tfconfRange.setEnabled( !gaborMain.mrui.preferences.gaborPoint );


		lPrecision = new JLabel("  Precision");
		tfPrecision = new JTextField("0.001");

		lStep = new JLabel("  Step :");
			// The step field is seeded from the preference, and each caret move in it is reported
			// to GUIGabor.
			tfStep = new JTextField(""+gaborMain.mrui.preferences.gaborStep);
			tfStep.addCaretListener( new GUIGabor(GUIGabor.CARETSTEP, gaborMain));

		lInterpolMethod = new JLabel("  Interpolating Method");
			String [] interpolMethodArray = {"Linear", "Spline"};
			comboInterpolMethod = new JComboBox(interpolMethodArray);
			// Index 0 is Linear and 1 is Spline. checkFields stores index+1, giving the 1/2 coding
			// documented on interpolMethod.
			comboInterpolMethod.setSelectedIndex(gaborMain.mrui.preferences.gaborInterpolationMethod);
			comboInterpolMethod.addActionListener( new GUIGabor(GUIGabor.INTERPOLATIONMETHOD, gaborMain) );
			// Interpolation is disabled at start when the saved step is 1.
			if(gaborMain.mrui.preferences.gaborStep ==1) comboInterpolMethod.setEnabled(false);
		// Grouping makes the two radio buttons mutually exclusive, so checkFields only has to test
		// rb1point.
		ButtonGroup radioGroupMethod = new ButtonGroup();
		radioGroupMethod.add(rb1point);
		radioGroupMethod.add(rbLine);
			
		bExtractRidge = new JButton("Detect Component");
			bExtractRidge.addActionListener( new GUIGabor(GUIGabor.EXTRACT_FINE_RIDGE,  gaborMain) );
		bSupprComponent = new JButton("Suppress component");
			// Suppress, phase correction and extract stay disabled until componentDetected is
			// called.
			bSupprComponent.setEnabled(false);
			bSupprComponent.addActionListener( new GUIGabor(GUIGabor.SUPPRESS_COMPONENT,  gaborMain) );
		bPhaseCorrect = new JButton("Phase correction");
			bPhaseCorrect.setEnabled(false);
			bPhaseCorrect.addActionListener( new GUIGabor(GUIGabor.PHASE_CORRECTION,  gaborMain) );
		bExtractComponent = new JButton("Extract component");
			bExtractComponent.setEnabled(false);
			bExtractComponent.addActionListener( new GUIGabor(GUIGabor.EXTRACT_COMPONENT,  gaborMain) );
		bCloseRidgeWin = new JButton("Close");
			bCloseRidgeWin.addActionListener( new GUIGabor(GUIGabor.HIDE_RIDGE_WIN,  gaborMain) );

			
		contentPane = new JPanel( new GridBagLayout() );

		panelPoint.add(rb1point);
			JPanel panelPos = new JPanel(new GridLayout(1,4) );
			panelPos.add(lpointX); panelPos.add(tfpointX); 
			panelPos.add(lpointY); panelPos.add(tfpointY); 
			panelPoint.add( panelPos );
		// One constraints object is shared and overwritten by setConstraints before each add.
		// GridBagLayout copies the constraints when a component is added, so reusing the object
		// does not disturb components already placed.
		setConstraints(1,1, 2,3, 1.0,1.0 );
		contentPane.add( panelPoint, constraints );
		
		// panelLine has its own grid, so its coordinates start again at (1,1) independently of
		// contentPane.
		setConstraints(1,1, 1,1, 1.0,1.0 );
		panelLine.add(rbLine, constraints );
		setConstraints(1,2, 1,1, 1.0,1.0 );
		panelLine.add(lConfidenceRange, constraints );
		setConstraints(2,2, 1,1, 2.0,1.0 );
		panelLine.add(tfconfRange, constraints );
		setConstraints(1,4, 2,2, 1.0,1.0 );
		contentPane.add( panelLine, constraints );
		
		// Empty labels in rows 7, 11 and 16 act as spacers between the groups.
		setConstraints(1,7, 1,1, 1.0,1.0 );
		contentPane.add(new JLabel(), constraints );
		setConstraints(1,8, 1,1, 1.0,1.0 );
		contentPane.add( lPrecision, constraints );
		setConstraints(2,8, 1,1, 1.0,1.0 );
		contentPane.add( tfPrecision, constraints );
		
		setConstraints(1,9, 1,1, 1.0,1.0 );
		contentPane.add( lStep, constraints );
		setConstraints(2,9, 1,1, 1.0,1.0 );
		contentPane.add( tfStep, constraints );
		
		setConstraints(1,10, 1,1, 1.0,1.0 );
		contentPane.add( lInterpolMethod, constraints );
		setConstraints(2,10, 1,1, 1.0,1.0 ); 		
		contentPane.add( comboInterpolMethod, constraints );
		
		setConstraints(1,11, 1,1, 1.0,1.0 );
		contentPane.add(new JLabel(), constraints );
		
		setConstraints(1,12, 2,1, 1.0,1.0 );
		contentPane.add(bExtractRidge, constraints);
		setConstraints(1,13, 2,1, 1.0,1.0 );
		contentPane.add(bSupprComponent, constraints);
		setConstraints(1,14, 2,1, 1.0,1.0 );
		contentPane.add(bPhaseCorrect, constraints);
		setConstraints(1,15, 2,1, 1.0,1.0 );
		contentPane.add(bExtractComponent, constraints);
		
		setConstraints(1,16, 1,1, 1.0,1.0 );
		contentPane.add(new JLabel(), constraints );
		setConstraints(1,17, 2,1, 1.0,1.0 );
		contentPane.add(bCloseRidgeWin, constraints);
		

		setContentPane( contentPane );
		// Replaces the title passed to super, so the frame shows "Components window".
		setTitle("Components window");
		setVisible(false);
		
		addComponentListener(this);
	}
	

	/**
	 * Only position, span and weights are overwritten, so the HORIZONTAL fill set in the
	 * constructor applies to every add.
	 */
	private void setConstraints(int x, int y, int w, int h, double wx, double wy )	{	
		constraints.gridx = x;
		constraints.gridy = y;
		constraints.gridwidth = w;
		constraints.gridheight = h;
		constraints.weightx = wx;
		constraints.weighty = wy;
	}

	/**
	 * Returns false after showing an error dialog on the first bad input. method is set before any
	 * parsing. In point mode, pointX and pointY are assigned before their range checks, so after a
	 * false return they may hold the rejected values. The shared parameters go through
	 * temporaries, so confidenceRange, precision and step change only when all three parse.
	 */
	public boolean checkFields(){
	
		if(rb1point.isSelected()){
			method = 1;
			// check X (ms) & Y (Hz) values
			try{
				// X is converted from milliseconds to a sample index by dividing by stepTime and
				// rounding half up through +0.5 and an int cast. With stepTime 0.5 and X 10.3,
				// 20.6+0.5 gives 21. The cast truncates toward zero, so a slightly negative X such
				// as -0.2 with stepTime 1 gives 0 and passes the range check.
				double samplingInterval = gaborMain.mrui.data.stepTime; 
				String str = tfpointX.getText();
				 	// Commas are accepted as decimal separators in X and Y only, not in the
				 	// confidence, precision or step fields.
				 	str=str.replace(',', '.');
				pointX =(int)(new Double( str )/samplingInterval +0.5);
				str = tfpointY.getText();
					str=str.replace(',', '.');
				pointY = new Double( str );
				// Hz times stepTime/1000 gives cycles per sample. With stepTime 0.5 and Y 500 Hz,
				// the result is 0.25. The allowed range [-0.5, 0.5] is half the sampling rate on
				// each side.
				pointY = pointY*samplingInterval/1000; //demi pt en fr/Fe [-0.5 0.5]
				Mrui.logger.info("x[arrayIndex]: " + pointX + "  y[-0.5 - 0.5]: "+pointY); 

				
				// The index must address an existing sample, 0 through sigLght-1.
				if(pointX >gaborMain.sigLght-1 || pointX <0){
					JOptionPane.showMessageDialog(null, "X value is out of range. " , "Wrong value in X",
			                                      JOptionPane.ERROR_MESSAGE);
					return false;	
				}
				if(pointY < -0.5 || pointY > 0.5){
					JOptionPane.showMessageDialog(null, "The value in Y must be within [-0.5,0.5]. " , "Wrong value in Y",
			                                      JOptionPane.ERROR_MESSAGE);
					return false;	
				}
			} catch (Exception e){
				Mrui.logger.warning(e);
				JOptionPane.showMessageDialog(null, "Could not parse number in X or Y field." , "Wrong value in X or Y",
                                              JOptionPane.ERROR_MESSAGE);
				return false;	
			}
						
			try{
				double tmpconfidenceRange = (new Double( tfconfRange.getText())).doubleValue();
				double tmpprecision = (new Double( tfPrecision.getText())).doubleValue();
				// Integer parsing rejects decimal text such as "1.0", so step must be typed as a
				// whole number.
				int tmpStep = ( new Integer( tfStep.getText())).intValue();
				confidenceRange = tmpconfidenceRange;
				precision = tmpprecision;
				step = tmpStep;
				interpolMethod = comboInterpolMethod.getSelectedIndex()+1 ;		
		 				
			}catch(Exception e){
					JOptionPane.showMessageDialog(null, "Wrong values for component extraction" , "Confidence range and precision are real numbers. Step is an integer.",
			                                      JOptionPane.ERROR_MESSAGE);
					return false;
			}
			
	       	return true;
			
			
		} else {
			// In line mode the X and Y fields are neither read nor checked, and pointX and pointY
			// keep their last values.
			method = 2; 
			try{
				double tmpconfidenceRange = (new Double( tfconfRange.getText())).doubleValue();
				double tmpprecision = (new Double( tfPrecision.getText())).doubleValue();
				int tmpStep = ( new Integer( tfStep.getText())).intValue();
				confidenceRange = tmpconfidenceRange;
				precision = tmpprecision;
				step = tmpStep;
				interpolMethod = comboInterpolMethod.getSelectedIndex()+1 ;
				return true;	
		
			}catch(Exception e){
				JOptionPane.showMessageDialog(null, "Wrong values for component extraction" , "Confidence range and precision are real numbers. Step is an integer.",
                JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
	}


	/**
	 * All getPar accessors return the values cached by the last successful checkFields, or the
	 * field defaults if none has succeeded.
	 */
	public int getParMethod() {
		return method;
	}
	public double getParPointX() {
		return pointX;
	}
	public double getParPointY() {
		return pointY;
	}
	public double getParConfidenceRange() {
		return confidenceRange;
	}
	public double getParPrecision() {
		return precision;
	}
	public int getParInterpolMethod() {
		return interpolMethod;
	}

	public int getParStep() {
		return step;
	}
	
	/**
	enables the buttons acting on a detected component
	 */
	public void componentDetected(){
			bPhaseCorrect.setEnabled(true);
			bSupprComponent.setEnabled(true);
			bExtractComponent.setEnabled(true);
	}
	/**
	disables the buttons acting on a detected component
	 */
	public void noComponentDetected(){
		bPhaseCorrect.setEnabled(false);
		bSupprComponent.setEnabled(false);
		bExtractComponent.setEnabled(false);
	}
	
	/**
	 * The formatted text is parsed again by checkFields, which turns a comma separator into a
	 * point.
	 */
	public void displayPointCoord(double xValue, double yValue){
		OwnNumberFormat onf = new OwnNumberFormat();
		tfpointX.setText(""+ onf.ownFormat(xValue));
		tfpointY.setText(""+ onf.ownFormat(yValue)); 

	}
	/**
	 * returns if the ridge window is active
	 */
	public boolean isActive(){
		// Delegates to JInternalFrame.isSelected, which reports whether this frame is the selected
		// one, not whether it is visible.
		return isSelected();
	}


	public void componentResized(ComponentEvent e) {
		// Saves the bounds into preferences so the next construction restores them.
		gaborMain.mrui.preferences.gaborRidgeWinBounds = getBounds();		
	}


	public void componentHidden(ComponentEvent e) {
	}


	public void componentMoved(ComponentEvent e) {
		gaborMain.mrui.preferences.gaborRidgeWinBounds = getBounds();
	}

	public void componentShown(ComponentEvent e) {
	}
	
}
