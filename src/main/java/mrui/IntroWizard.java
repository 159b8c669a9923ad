/*
 * Builds the modal start-up dialog that offers the program's modes as nine icon buttons under a
 * banner image. Each button gets its own GUIMain listener carrying a WIZARD_ code, this dialog and
 * the shared Mrui, so the mode actions run in GUIMain rather than here. The constructor only lays
 * out the window. launch shows it and, because the dialog is modal, returns once it is hidden or
 * disposed.
 */
package mrui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Description: MRUI scheme for the wizard
 */
public class IntroWizard extends JDialog
{
   public IntroWizard(JFrame mainWindow, Mrui mrui)
   {
      // Modal with the main window as owner, so input to the owner is blocked while the wizard is
      // showing.
      super(mainWindow,true);
      GridBagConstraints gbc=new GridBagConstraints();
	  
	  // The content pane itself becomes the GridBagLayout panel holding the banner and the button
	  // grid.
	  JComponent modePanel = (JComponent)this.getContentPane();
	  modePanel.setLayout(new GridBagLayout());
	  // Closing from the title bar disposes the dialog, which ends the modal show in launch.
	  setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	  setTitle("MRUI Wizard");
	  
	  // Icons load from paths relative to the process's current directory; a missing file gives an
	  // icon with no image rather than an error.
	  JLabel lWizard=new JLabel(new ImageIcon("images/quick.gif"));
	  // A three by three grid fills row by row, so the nine adds below give rows 1D, 2D, MRSI;
	  // Batch, Simulation, NMR Scope; Results, Setup, Exit.
	  JPanel buttonPanel= new JPanel(new GridLayout(3,3));
	  
	  JButton bMode1D=new JButton("1D/Time Series",new ImageIcon("images/1dts.gif"));
	  bMode1D.setVerticalTextPosition(AbstractButton.BOTTOM);
	  bMode1D.setHorizontalTextPosition(AbstractButton.CENTER);
	  bMode1D.setToolTipText("Process signal(s) in 1D spectroscopy");
	  bMode1D.addActionListener(new GUIMain(GUIMain.WIZARD_1D,this,mrui));
	  
	  JButton bMode2D=new JButton("2D",new ImageIcon("images/2d.gif"));
	  bMode2D.setVerticalTextPosition(AbstractButton.BOTTOM);
	  bMode2D.setHorizontalTextPosition(AbstractButton.CENTER);
	  bMode2D.setToolTipText("2D spectroscopy");
	  bMode2D.addActionListener(new GUIMain(GUIMain.WIZARD_2D,this,mrui));
	  // Shown but disabled, so its listener never fires.
	  bMode2D.setEnabled(false);//TEMP
	  
	  JButton bModeMRSI=new JButton("MRSI",new ImageIcon("images/mrsi.gif"));
	  bModeMRSI.setVerticalTextPosition(AbstractButton.BOTTOM);
	  bModeMRSI.setHorizontalTextPosition(AbstractButton.CENTER);
	  bModeMRSI.setToolTipText("Magnetic Resonance Spectroscopic Imaging");
	  bModeMRSI.addActionListener(new GUIMain(GUIMain.WIZARD_MRSI,this,mrui));
	  bModeMRSI.setEnabled(true);//TEMP
	  
	  JButton bModeRESULTS=new JButton("Results",new ImageIcon("images/rw.gif"));
	  bModeRESULTS.setVerticalTextPosition(AbstractButton.BOTTOM);
	  bModeRESULTS.setHorizontalTextPosition(AbstractButton.CENTER);
	  bModeRESULTS.setToolTipText("Load previously saved results");
	  bModeRESULTS.addActionListener(new GUIMain(GUIMain.WIZARD_RESULTS,this,mrui));
	  
	  JButton bBatch=new JButton("Batch",new ImageIcon("images/conversion.gif"));
	  bBatch.setVerticalTextPosition(AbstractButton.BOTTOM);
	  bBatch.setHorizontalTextPosition(AbstractButton.CENTER);
	  bBatch.setToolTipText("NMR automatic batch processing");
	  bBatch.addActionListener(new GUIMain(GUIMain.WIZARD_BATCH,this,mrui));
	  
	  JButton bSimulation=new JButton("Simulation",new ImageIcon("images/simulation.gif"));
	  bSimulation.setVerticalTextPosition(AbstractButton.BOTTOM);
	  bSimulation.setHorizontalTextPosition(AbstractButton.CENTER);
	  bSimulation.setToolTipText("Signal simulation");
	  bSimulation.addActionListener(new GUIMain(GUIMain.WIZARD_SIMULATION,this,mrui));
	  
      JButton bBCHSimulation=new JButton("NMR Scope", new ImageIcon("images/bchsimulation.gif"));
	  bBCHSimulation.setVerticalTextPosition(AbstractButton.BOTTOM);
	  bBCHSimulation.setHorizontalTextPosition(AbstractButton.CENTER);
	  bBCHSimulation.setToolTipText("Signal simulation");
	  bBCHSimulation.addActionListener(new GUIMain(GUIMain.WIZARD_BCHSIMULATION,this,mrui));
      
	  JButton bConfiguration=new JButton("Setup",new ImageIcon("images/config.gif"));
	  bConfiguration.setVerticalTextPosition(AbstractButton.BOTTOM);
	  bConfiguration.setHorizontalTextPosition(AbstractButton.CENTER);
	  bConfiguration.setToolTipText("Modify software options");
	  bConfiguration.addActionListener(new GUIMain(GUIMain.WIZARD_CONFIG,this,mrui));
	  
	  JButton bCancel=new JButton("Exit");
      bCancel.addActionListener(new GUIMain(GUIMain.WIZARD_CLOSE,this,mrui));
	  
	  // Row 0 holds the banner, stretched horizontally only.
	  gbc.weightx=0.0;
      gbc.weighty=0.0;
      gbc.gridy=0;
      gbc.gridx=0;
      gbc.gridheight=1;
      gbc.gridwidth=1;
      gbc.fill=GridBagConstraints.HORIZONTAL;
      modePanel.add(lWizard,gbc);
	  
	  buttonPanel.add(bMode1D);
	  buttonPanel.add(bMode2D);
	  buttonPanel.add(bModeMRSI);
	  buttonPanel.add(bBatch);
	  buttonPanel.add(bSimulation);
      buttonPanel.add(bBCHSimulation);
	  buttonPanel.add(bModeRESULTS);
	  buttonPanel.add(bConfiguration);
	  buttonPanel.add(bCancel);
	  
	  gbc.weightx=0.0;
      gbc.weighty=0.0;
      gbc.gridy=1;
      gbc.gridx=0;
      // The button grid starts at row 1 and fills its cell in both directions.
      gbc.gridheight=5;
      gbc.gridwidth=1;
      gbc.fill=GridBagConstraints.BOTH;
      modePanel.add(buttonPanel,gbc);
      
      // pack then resizes to the preferred size, so only the 300,300 location of these bounds is
      // kept.
      setBounds(300,300,400,270);
	  pack();
	  setContentPane(modePanel);
   }
   
   public void launch()
   {
	   // Because the dialog is modal, show blocks the caller until the wizard is closed.
	   show();
   }
}
