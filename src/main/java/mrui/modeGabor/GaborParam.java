package mrui.modeGabor;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import mrui.Data;
import mrui.DesktopWin;
import mrui.graph.Graph;

public class GaborParam extends JDialog {
    
    // references to main classes
    private Gabor gaborMain;
    private JPanel contentPane;
    // references to widgets
    private JPanel editPanel;
    private JLabel labelWinName;
    protected JComboBox comboWinName;
    private JLabel labelLength;
    private JTextField textFieldLength;
    protected JLabel label1stOpt;
    protected JTextField textField1stOpt;
    protected JLabel label2ndOpt;
    protected JTextField textField2ndOpt;
    private JButton bOK;
    private JButton bCancel;

    // parameter variables
    int winName=0;
    int winLength=41;
    double opt1=0.1;
    double opt2=0.0;
    
    public GaborParam(Gabor gm, DesktopWin parentFrame, Data currentData) {
        // Modal, so while shown the dialog blocks input to the parent frame.
        super(parentFrame,"Gabor Parameters", true);
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        
        gaborMain = gm;

        // Display original signal
        Graph graphFID = new Graph(currentData, gaborMain.mrui.preferences);
        graphFID.setAnnotate("Original signal");
        graphFID.calculateSpectrum(false);

        // Display FT of original signal
        Graph graphFFT = new Graph(currentData, gaborMain.mrui.preferences);
        graphFFT.setAnnotate("Fourier transform");
        graphFFT.calculateSpectrum(true);

        // set up the editable fields
        JPanel textFieldPanel = new JPanel(new GridLayout(3, 4));
        labelWinName = new JLabel("Window type  ", SwingConstants.RIGHT);

        // The order is fixed: position plus one gives the window code 1..4 listed at
        // getParWindowName.
        String[] winNameArray = { "Gaussian", "Hanning", "Hamming", "Kaiser-Bessel" };
        comboWinName = new JComboBox(winNameArray);
        // The stored preference is 1-based and the combo index 0-based, e.g. 4 (Kaiser-Bessel)
        // selects index 3; a stored 0 leaves nothing selected.
        comboWinName.setSelectedIndex(gaborMain.mrui.preferences.gaborWinType-1);
        comboWinName.addActionListener(new GUIGabor(GUIGabor.WINDOW_GABORPARAM, gaborMain));

        textFieldPanel.add(labelWinName);
        textFieldPanel.add(comboWinName);
        labelLength = new JLabel("Win.Length (pixels) ", SwingConstants.RIGHT);
        textFieldLength = new JTextField(""+gaborMain.mrui.preferences.gaborWinLength);
        textFieldPanel.add(labelLength);
        textFieldPanel.add(textFieldLength);
        label1stOpt = new JLabel("Alfa  ", SwingConstants.RIGHT);
        textField1stOpt = new JTextField(""+gaborMain.mrui.preferences.gaborWin1par);
        textFieldPanel.add(label1stOpt);
        textFieldPanel.add(textField1stOpt);
        label2ndOpt = new JLabel("Not necessary  ", SwingConstants.RIGHT);
        textField2ndOpt = new JTextField(""+gaborMain.mrui.preferences.gaborWin2par);
        textFieldPanel.add(label2ndOpt);
        textFieldPanel.add(textField2ndOpt);
        // A disabled field is still parsed by checkFields, so it must always hold a number.
        textField2ndOpt.setEnabled(false);

        bOK = new JButton("OK");
        bOK.addActionListener(new GUIGabor(GUIGabor.VALIDATE_GABORPARAM, gaborMain));
        bCancel = new JButton("Cancel");
        bCancel.addActionListener(new GUIGabor(GUIGabor.CANCEL_GABORPARAM, gaborMain));
        textFieldPanel.add(new JLabel());
        textFieldPanel.add(new JLabel());
        textFieldPanel.add(bOK);
        textFieldPanel.add(bCancel);

        contentPane = new JPanel(new GridLayout(3, 1));
        contentPane.add(graphFID);
        contentPane.add(graphFFT);
        contentPane.add(textFieldPanel);
        this.setContentPane(contentPane);
        // set this page position
        this.setBounds(parentFrame.getBounds().x + 100, parentFrame.getBounds().y + 50,
                        1, 1);
        this.setResizable(false);
        this.pack();
    }
    
    /**
     * Reads and checks the window parameters entered in the dialog fields.
     *
     * @return The return value indicate if the operation was successful or not.
     */
    public boolean checkFields()
    {
        // Retrieve index from combobox and relative name
        winName=comboWinName.getSelectedIndex()+1;
        // Set before parsing, so the window choice is kept even when checkFields returns false.
        gaborMain.windowNameString=(String)comboWinName.getSelectedItem();

        // Retrieve and check data parameters
        try{
            // Only the integer format is checked; even, zero or negative lengths pass.
            winLength=(new Integer(textFieldLength.getText())).intValue();
            try{
                opt1 = (new Double(textField1stOpt.getText())).doubleValue();
                // If this parse fails, opt1 and winLength already hold the new values.
                opt2 = (new Double(textField2ndOpt.getText())).doubleValue();
                return true;
            }catch(Exception exOpt){
                JOptionPane.showMessageDialog(null,
                  "Wrong Optional parameters" ,"Enter a decimal value",JOptionPane.ERROR_MESSAGE);
                return false;
            }                
        }catch(Exception exWinLength){
            JOptionPane.showMessageDialog(null,
              "Wrong window length" ,"Enter an odd integer value",JOptionPane.ERROR_MESSAGE);
            return false;
        }

    }

    /**
     * Gives the window name for Gabor analysis
     *
     * @return Int value indicating the window type
     * 1-gaussian
     * 2-hanning
     * 3-hamming
     * 4-kaiser-bessel
     */
    public int getParWindowName(){
        return winName;
    }

    /**
     * Gives the window length for Gabor analysis
     *
     * @return Int value indicating window length
     */
    public int getParWindowLength(){
        return winLength;
    }

    /**
     * The value of one of the optional parameters, namely
     * the first optional parameter of the selected window
     *
     * @return Double value of the optional window parameter
     */
    public double getPar1stOpt(){
        return opt1;
    }

    /**
     * The value of one of the optional parameters, namely
     * the second optional parameter of the selected window
     *
     * @return Double value of the optional window parameter
     */
    public double getPar2ndOpt(){
        return opt2;
    }
}
