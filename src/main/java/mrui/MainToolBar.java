package mrui;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * <p>Title: jMRUI</p>
 * <p>Description: MRUI ToolBar</p>
 *
 */
public class MainToolBar extends JToolBar
{
   // Button for toolbar
   public 	JButton bWizard;
   public 	JButton bOpen, bSave, bPrint;
   public   JButton bPhase,bApodize,bZeroFilling;
   public   JButton message;

   /**
    * Each button is told apart only by the integer code passed to GUIMain.
    */
   public MainToolBar(DesktopWin dW, Mrui mrui) {
      setBorderPainted(true);

      //Separator
      addSeparator();

      // Set things button
      bWizard=new JButton(new ImageIcon("images/wizardMenu2.gif"));
      bWizard.setToolTipText("Close all windows and show wizard");
      bWizard.addActionListener(new GUIMain(GUIMain.WIZARD,this,mrui));
      add(bWizard);

      addSeparator();

      bOpen=new JButton(new ImageIcon("images/open.gif"));
      bOpen.setToolTipText("Open file");
      bOpen.addActionListener(new GUIMain(GUIMain.OPENFILE,this,mrui));
      add(bOpen);

      bSave=new JButton(new ImageIcon("images/save.gif"));
      bSave.setToolTipText("Save current file");
      bSave.addActionListener(new GUIMain(GUIMain.SAVEFILE,this,mrui));
      add(bSave);

      //Separator
      addSeparator();

      bPrint=new JButton(new ImageIcon("images/print.gif"));
      bPrint.setToolTipText("Print current window");
      bPrint.addActionListener(new GUIMain(GUIMain.PUBLISH,this,mrui));
      add(bPrint);

      //Separator
      addSeparator();
      // Three separators in a row widen the gap before the preprocessing buttons.
      addSeparator();
      addSeparator();

      bPhase=new JButton(new ImageIcon("images/phase.gif"));
      bPhase.setToolTipText("Toggle the phase window");
      bPhase.addActionListener(new GUIMain(GUIMain.PHASEWINDOW,this,mrui));
      add(bPhase);

      bApodize=new JButton(new ImageIcon("images/apodize.gif"));
      bApodize.setToolTipText("Toggle the apodize window");
      bApodize.addActionListener(new GUIMain(GUIMain.APODIZEVIEWWINDOW,this,mrui));
      add(bApodize);

      bZeroFilling=new JButton(new ImageIcon("images/zero.gif"));
      bZeroFilling.setToolTipText("Toggle the zero filling window");
      bZeroFilling.addActionListener(new GUIMain(GUIMain.ZEROVIEWWINDOW,this,mrui));
      add(bZeroFilling);

      //Separator
      add(Box.createHorizontalGlue());

	  //message button
      message=new JButton();//put here a text if you need
	  // The glue added before this pushes the message button and the logo to the right end. The
	  // button has no text and no border, so it is invisible until text is set.
	  message.setBorderPainted(false);
      add(message);


      //Separator
      addSeparator();

      // The logo has no listener; clicking it does nothing.
      JButton logo=new JButton(new ImageIcon("images/mrui2005.gif"));
      logo.setBorderPainted(false);
      add(logo);

	  //set the starting button access
      accessStartingMode();

   }//MainToolBar

   /* Method to access the buttons for starting mode */
   public void accessStartingMode() {
     // Buttons
     bOpen.setEnabled(true);bOpen.setToolTipText("Open file");
     // Save and Print start disabled; a later mode method must enable them.
     bSave.setEnabled(false);
     bPrint.setEnabled(false);
     bPhase.setEnabled(true);
     bApodize.setEnabled(true);
     bZeroFilling.setEnabled(true);
   }

   /* Method to access the buttons for Simulation mode */
   public void accessSimulationMode() {
     // Buttons
     bOpen.setEnabled(true);bOpen.setToolTipText("Open simulation parameters file");
     // Only this mode changes the Open tooltip, which is why every other mode method sets it back.
     bSave.setEnabled(true);
     bPrint.setEnabled(true);
     // Every mode method sets all six buttons, so the result never depends on the mode set before.
     bPhase.setEnabled(false);
     bApodize.setEnabled(false);
     bZeroFilling.setEnabled(false);
   }

   /* Method to access the buttons for preprocessing mode */
   public void accessPreprocMode() {
     // Buttons
     bOpen.setEnabled(true);bOpen.setToolTipText("Open file");
     bSave.setEnabled(true);
     bPrint.setEnabled(true);
     bPhase.setEnabled(true);
     bApodize.setEnabled(true);
     bZeroFilling.setEnabled(true);
   }

   /* Method to access the buttons for conversion mode */
   public void accessConvMode() {
     // Buttons
     bOpen.setEnabled(true);bOpen.setToolTipText("Open file");
     bSave.setEnabled(true);
     bPrint.setEnabled(true);
     bPhase.setEnabled(false);
     bApodize.setEnabled(false);
     bZeroFilling.setEnabled(false);
   }

   /* Method to access the buttons for gabor mode */
   public void accessGaborMode() {
     // Buttons
     bOpen.setEnabled(true);bOpen.setToolTipText("Open file");
     bSave.setEnabled(true);
     bPrint.setEnabled(true);
     bPhase.setEnabled(true);
     bApodize.setEnabled(true);
     bZeroFilling.setEnabled(true);
   }

   /* Method to access the buttons for quantification mode */
   public void accessQuantifMode() {
     // Buttons
     bOpen.setEnabled(true);bOpen.setToolTipText("Open file");
     bSave.setEnabled(false);
     bPrint.setEnabled(false);
     bPhase.setEnabled(true);
     bApodize.setEnabled(true);
     bZeroFilling.setEnabled(true);
   }

   /* Method to access the buttons for results mode */
   public void accessResultsMode() {
     // Buttons
     bOpen.setEnabled(true);bOpen.setToolTipText("Open file");
     bSave.setEnabled(true);
     bPrint.setEnabled(true);
     bPhase.setEnabled(true);
     bApodize.setEnabled(true);
     bZeroFilling.setEnabled(true);
   }
}
