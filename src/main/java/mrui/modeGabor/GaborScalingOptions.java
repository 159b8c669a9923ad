/*
 * Modal dialog that sets how the Gabor display is scaled. The minimum is either a threshold factor
 * or a dynamic range in dB, the maximum is either automatic or a typed value, and a colour scale
 * is chosen. checkFields parses the choices into fields read through the getPar accessors and
 * rewrites the minimum field that was not selected, keeping both consistent. OK and Cancel are
 * handled by GUIGabor, and preferences seed every control.
 */
package mrui.modeGabor;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import mrui.DesktopWin;
import mrui.utils.OwnNumberFormat;

public class GaborScalingOptions extends JDialog {
	/**
	classe Gabor principale pour accès méthodes et mode
	 */
	Gabor gaborMain;
	
	private JPanel contentPane;
	private JButton bCancel, bOK;
	public JComboBox comboColor, comboScale;
	private JLabel lColormap, lScale;
	
	protected JRadioButton rbDynamic, rbMaxiAuto,rbMaxiField, rbThreshold;
	protected JTextField tfDynamic, tfMaxValue, tfThreshold;
	boolean isLinear=true;
    /** mis à jour par CheckFields
     */
	boolean isMaxAuto=true;
    /** mis à jour par CheckFields
     */
	protected double maxValue=1, thresholdValue=0.01;
    /** mis à jour par CheckFields
     */
	boolean isColored=true;
    /** mis à jour par CheckFields
     */
	int colorDepth=256;
	
	
	/**
	 * Modal, non-resizable dialog with fixed bounds, owned by parentFrame and disposed when
	 * closed.
	 */
	public GaborScalingOptions(Gabor gaborMain, DesktopWin parentFrame){
		super(parentFrame, "Gabor Scaling Options", true);
		this.gaborMain = gaborMain; 
		
		setResizable( false );
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setBounds(300, 300, 530, 160); 
		contentPane = new JPanel( new BorderLayout() );
	
		
		JPanel minmaxPanel = new JPanel( new GridLayout(1,2) );
			OwnNumberFormat onf = new OwnNumberFormat();
			// Minimum
			rbThreshold = new JRadioButton("Threshold Factor: ");
			rbThreshold.setSelected( gaborMain. mrui.preferences.gaborThresholdFactor );
			rbThreshold.addActionListener( new GUIGabor(GUIGabor.SCALE_RADIOTHRESHOLD, gaborMain) );		
			double t=gaborMain.mrui.preferences.gaborThreshold;
			tfThreshold = new JTextField(onf.ownFormat(t));
			tfThreshold.setEnabled(gaborMain. mrui.preferences.gaborThresholdFactor );
			tfThreshold.addCaretListener( new GUIGabor(GUIGabor.CARETTHRESHOLD, gaborMain) );		
			rbDynamic = new JRadioButton("Dynamic (dB): ");
			rbDynamic.setSelected( !gaborMain.mrui.preferences.gaborThresholdFactor );
			rbDynamic.addActionListener( new GUIGabor(GUIGabor.SCALE_RADIODYNAMIC, gaborMain) );
			// The dynamic field shows the stored threshold as -20·log10(threshold). A threshold of
			// 0.01 displays as 40 dB.
			t=-20*Math.log(gaborMain.mrui.preferences.gaborThreshold)/Math.log(10); 
			tfDynamic = new JTextField(onf.ownFormat(t));
			tfDynamic.setEnabled( !gaborMain.mrui.preferences.gaborThresholdFactor );
			tfDynamic.addCaretListener( new GUIGabor(GUIGabor.CARETDYNAMIC, gaborMain) );
		ButtonGroup radioGroupMin = new ButtonGroup();
		radioGroupMin.add( rbThreshold ); radioGroupMin.add( rbDynamic );
		JPanel minPanel = new JPanel( new GridLayout(2,2) );
		minPanel.setBorder( BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder( "Minimum" ),
			BorderFactory.createEmptyBorder( 1,1,1,1 ) ) );
			minPanel.add(rbThreshold); minPanel.add(tfThreshold);
			minPanel.add(rbDynamic); minPanel.add(tfDynamic);
		minmaxPanel.add( minPanel );
			
		// Maximum
		rbMaxiAuto = new JRadioButton("Automatic");
			rbMaxiAuto.setSelected( gaborMain.mrui.preferences.gaborMaxAutomatic );
			rbMaxiAuto.addActionListener( new GUIGabor(GUIGabor.SCALE_RADIOMAXAUTO, gaborMain) );	
		rbMaxiField = new JRadioButton("Value :");
			rbMaxiField.setSelected( !gaborMain.mrui.preferences.gaborMaxAutomatic );
			rbMaxiField.addActionListener( new GUIGabor(GUIGabor.SCALE_RADIOMAXVALUE, gaborMain) );	
		// The maximum is shown as raw string concatenation, not through OwnNumberFormat.
		tfMaxValue = new JTextField(""+ gaborMain.mrui.preferences.gaborMaximum );
			tfMaxValue.setEnabled(!gaborMain.mrui.preferences.gaborMaxAutomatic );
		ButtonGroup radioGroupMax = new ButtonGroup();
			radioGroupMax.add( rbMaxiAuto );
			radioGroupMax.add( rbMaxiField );
		JPanel maxPanel = new JPanel( new GridLayout(2,2) ); 
		maxPanel.setBorder( BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder( "Maximum" ),
			BorderFactory.createEmptyBorder( 1,1,1,1 ) ) );
			maxPanel.add( rbMaxiAuto ); maxPanel.add( new JLabel() );
			maxPanel.add( rbMaxiField ); maxPanel.add( tfMaxValue );
		minmaxPanel.add( maxPanel );
		
		
		
		JPanel colorPanel = new JPanel( new GridLayout(2,4) );
			lColormap = new JLabel("Color Scale: ");
			String []ColorTypeArray = new String [] {"8 Colors","256 Colors","8 Black & white","256 Black & white"};
			comboColor = new JComboBox(ColorTypeArray);
			// The four colour choices, by index, are mapped to isColored and colorDepth in
			// checkFields.
			comboColor.setSelectedIndex(gaborMain.mrui.preferences.gaborColorScale);
			
		 	lScale = new JLabel( "Scale: " );
			String [] scaleArray = new String[] {"Linear", "Logarithmic" };
			comboScale = new JComboBox( scaleArray );
			// checkFields does not read this combo, but its selection is reachable through the
			// public field.
			comboScale.setSelectedIndex( gaborMain.mrui.preferences.gaborScale );
		
			 bOK   = new JButton("OK");
			bOK.addActionListener( new GUIGabor(GUIGabor.VALIDATE_GABOR_SCALING_OPTIONS, gaborMain) );
		  	bCancel= new JButton("Cancel");
		  	bCancel.addActionListener( new GUIGabor(GUIGabor.CANCEL_GABOR_SCALING_OPTIONS, gaborMain) );

		  	// The 2x4 grid fills row by row. The first row holds the colour label, the combo and
		  	// two blanks, and the second holds two blanks, OK and Cancel.
		  	colorPanel.add(lColormap);colorPanel.add(comboColor);colorPanel.add(new JLabel());colorPanel.add(new JLabel());
		colorPanel.add(new JLabel());colorPanel.add(new JLabel());colorPanel.add(bOK);colorPanel.add(bCancel);
		
		contentPane.add( minmaxPanel, BorderLayout.CENTER );
		contentPane.add( colorPanel, BorderLayout.SOUTH);
		
		setContentPane( contentPane );
	}

	

	/**
	 * Parses the maximum, then the minimum, then the colour choice, showing a dialog and returning
	 * false on the first parse error. Updates made by earlier steps are kept, so a bad minimum
	 * leaves a new maxValue and isMaxAuto in place.
	 */
	public boolean checkFields(){
		
		// check values so that attributes are updated
		try{
			if(rbMaxiAuto.isSelected()){
				isMaxAuto = true;
				// Automatic mode resets the text field to "1.0" but leaves maxValue unchanged.
				tfMaxValue.setText("1.0");
			} else { 
				isMaxAuto = false;
				maxValue = (new Double( tfMaxValue.getText())).doubleValue();
			}
		} catch (Exception exMax) {
			JOptionPane.showMessageDialog(null, "Wrong Maximum value" , "Enter a decimal value",
			                              JOptionPane.ERROR_MESSAGE);
			return false;
		}
		OwnNumberFormat onf = new OwnNumberFormat();

		try{
			if(rbThreshold.isSelected()){
				String str = tfThreshold.getText();
				str=str.replace(',', '.');
				thresholdValue = (new Double( str )).doubleValue();
				// Rewrites the dB field from the new threshold, so a factor of 0.1 shows as 20 dB.
				double dynValue =-20*Math.log(thresholdValue)/Math.log(10);
				tfDynamic.setText(onf.ownFormat(dynValue));
				
			} else {
				String str = tfDynamic.getText();
				str=str.replace(',', '.');
				double dynVal = (new Double( str )).doubleValue();
				// Inverts the dB formula: 40 dB gives 10^(-2) = 0.01, which is also written back
				// into the threshold field.
				thresholdValue =Math.pow(10,(dynVal/(-20)));
				tfThreshold.setText(onf.ownFormat(thresholdValue));
			}
		} catch (Exception exMin){
			JOptionPane.showMessageDialog(null, "Wrong Minimum value" , "Enter a decimal value",
                    						JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// Index 0/1 is coloured and 2/3 is grey, with 8 or 256 levels. Any other index leaves the
		// previous values.
		if(comboColor.getSelectedIndex() == 0){
			isColored = true; colorDepth = 8;
		}			
		if(comboColor.getSelectedIndex() == 1){
			isColored = true; colorDepth = 256;
		}
		if(comboColor.getSelectedIndex() == 2){
			isColored = false; colorDepth = 8;
		}
		if(comboColor.getSelectedIndex() == 3){
			isColored = false; colorDepth = 256;
		}
		return true;
	}
	
	
	public boolean getParIsMaxAuto() {
		return isMaxAuto;
	}
	public double getParMaxValue() {
		return maxValue;
	}	
	public double getParThresholdValue() {
		return thresholdValue;
	}	
	public boolean getParIsColored() {
			return isColored;
	}	
	public int getParColorDepth() {
			return colorDepth;
	}	


	
}
