/*
 * Builds a modal preferences dialog that fills its text fields and check boxes from
 * mrui.preferences and mrui.options, and writes validated entries back to mrui.preferences. The
 * constructor lays out four stacked sections (environment directories, automatic saving, defaults,
 * buttons) and gives most controls a GUIOptionsDialog listener that carries an action code plus
 * references to this dialog and to mrui, so handlers can read and toggle the protected component
 * fields. validateOptions checks each section in turn, stops at the first bad entry, shows an
 * error box, restores a field and returns false. The six color buttons exist only after
 * colorDialog has run, and validateOptions copies their background colors into the preferences
 * only in that case.
 */
package mrui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

// View and Modify Preferences
public class OptionsDialog extends JDialog {
   /**
    * Shared application object; it supplies preferences and options and is passed to every
    * listener built here.
    */
   Mrui mrui;
   /**
    * Taken from mrui.options once in the constructor; the initial directory fields and the resetW,
    * resetP and resetO methods read their paths from it.
    */
   private Options mruiOptions;

   /**
    * Components are protected, which in Java also grants access to classes in the same package, so
    * listener classes in mrui can enable, disable and read them directly.
    */
   protected JLabel lWorkingDir;
                             // Label  Working Dir
   protected JCheckBox cbWorkingDir;
                                      // Checkbox  Use last working directory
   protected JTextField tfWorkingDir;
                                        // Textfield Working Directory
   protected JButton bWorkingDir;
                                            // Button    Browse Working Directory
   protected JLabel lPriorDir;
                               // Label  Prior knowledge Dir
   protected JCheckBox cbPriorDir;
                                        // Checkbox  Use last prior knowledge directory
   protected JTextField tfPriorDir;
                                          // Textfield Prior knowledge Directory
   protected JButton bPriorDir;
                                              // Button    Browse Prior knowledge Directory
   protected JLabel lOutputDir;
                              // Label  Output Dir
   protected JCheckBox cbOutputDir;
                                       // Checkbox  Use last output directory
   protected JTextField tfOutputDir;
                                         // Textfield Output Directory
   protected JButton bOutputDir;
                                             // Button    Browse Output Directory
   protected JButton bColors;
                                                 // Button    set color scheme for Graphs
   protected JCheckBox cbAutoSaveResults;
                                                     // Checkbox  Automatically save results?
   protected JLabel lAutoSaveResults;
                                         // Label  Results Dir
   protected JTextField tfAutoSaveResults;
                                        // Textfield  Results directory (if auto save)
   protected JButton bAutoSaveResults;
                                          // Button    Browse Results directory
   protected JCheckBox cbAutoOverwriteResults;
                                                  // Checkbox  Automatically overwrite results?
   protected JCheckBox cbSaveResultsToWorkingDir;
                                                  // Checkbox  Automatically save results in current directory?
   protected JCheckBox cbData;
                                               // Checkbox  saved results with data points
   protected JCheckBox cbDataDouble;
                                               // Checkbox  saved results with data points in double precision
   protected JCheckBox cbDataSinvals;
                                               // Checkbox  saved results with singular values
   protected JCheckBox cbDataphMg;
                                               // Checkbox  saved results with pH and [Mg2+]
   protected JCheckBox cbDataSeparate;
                                               // Checkbox  saved data as separate files
   protected JCheckBox cbAutoSavePreferences;
                                                   // Checkbox  Automatically save preferences on exit?
   protected JLabel ltransmitter;
                                       // Label  Transmitter frequency default
   protected JTextField tfTransmitter;
                                      // TextField Transmitter frequency default
   protected JDialog cDialog;                  // cDialog for color selection
   // *** Colors ***
   protected JButton bBackground;
                                           // Button Color-Selection Background
   protected JButton bAxes;
                                               // Button Color-Selection Axes
   protected JButton bComment;
                                          // Button Color-Selection Comment
   protected JButton bReal;
                                              // Button Color-Selection RealPart
   protected JButton bImag;
                                              // Button Color-Selection ImagPart
   protected JButton bAbs;                               // Button Color-Selection Absolute

   // c'tor
   public OptionsDialog(Mrui m) {
      // Modal with the main window as owner, so once shown it blocks input to that window until it
      // is closed.
      super(Mrui.mainWindow, true); // Modal
      mrui = m;
      mruiOptions = mrui.options;
      // Closing from the title bar only disposes the dialog; validateOptions is not run, so
      // preferences keep their previous values.
      this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      this.setTitle("Options - Setup");
      // Construct dialog
      JPanel mainPanel = new JPanel();
      /// Set Layout: Vertical


      mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
      // Four rows, filled in add order: working, prior and output directory panels, then the color
      // scheme button.
      JPanel jpEnvir = new JPanel(new GridLayout(4, 1));
      // --- Environment Options Panel ---
      jpEnvir.setBorder(BorderFactory.createTitledBorder("Environment options"));
      // Working Dir Panel
      JPanel workingDirPanel = new JPanel();
      // A one pixel gray frame around each directory row separates it visually from its
      // neighbours.
      workingDirPanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.gray));
      // X_AXIS keeps label, check box, text field and Browse button on a single line.
      workingDirPanel.setLayout(new BoxLayout(workingDirPanel, BoxLayout.X_AXIS));
      // LAB: Working Dir
      lWorkingDir = new JLabel("Working Dir:  ", SwingConstants.CENTER);
      // CHB: Last Working Dir
      cbWorkingDir = new JCheckBox("Use last  ", mrui.preferences.useLastWork);
      // The integer code tells the shared listener class which control fired; this dialog and mrui
      // are passed so the handler can reach the fields and the preferences.
      cbWorkingDir.addActionListener(new GUIOptionsDialog(GUIOptionsDialog.CBWORKDIR, this, mrui));
      // TF.: Working Dir
      tfWorkingDir = new JTextField(mruiOptions.getWorkingDirPath(), 20);
      // BEB: Browse Working Dir
      bWorkingDir = new JButton("  Browse  ");
      bWorkingDir.addActionListener(new GUIOptionsDialog(GUIOptionsDialog.BWORKDIR, this, mrui));

      // With "Use last" checked, validateOptions skips this text field entirely, so the field and
      // Browse button start disabled to show that the typed path is not used.
      if (mrui.preferences.useLastWork) {
         tfWorkingDir.setEnabled(false);
         bWorkingDir.setEnabled(false);
      }

      // LAB: Working Dir
      workingDirPanel.add(lWorkingDir);
      // CHB: Last Working Dir
      workingDirPanel.add(cbWorkingDir);
      // TF.: Working Dir
      workingDirPanel.add(tfWorkingDir);
      // BEB: Browse Working Dir
      workingDirPanel.add(bWorkingDir);
      // Put Panel into Frame
      jpEnvir.add(workingDirPanel);
      // PriorKnowledge Dir Panel
      // construct gui components for prior knowledge directory
      JPanel priorDirPanel = new JPanel();
      // Build border and set layout
      priorDirPanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.gray));
      priorDirPanel.setLayout(new BoxLayout(priorDirPanel, BoxLayout.X_AXIS));
      // LAB: "Prior Dir"
      lPriorDir = new JLabel("Database Dir:", SwingConstants.CENTER);
      // CHB: "Use last"
      cbPriorDir = new JCheckBox("Use last  ", mrui.preferences.useLastPrior);
      cbPriorDir.addActionListener(new GUIOptionsDialog(GUIOptionsDialog.CBPRIORDIR, this, mrui));
      // TF.: "Prior directory"
      tfPriorDir = new JTextField(mruiOptions.getPriorDirPath(), 20);
      // BEB: "Browse: Prior directory"
      bPriorDir = new JButton("  Browse  ");
      bPriorDir.addActionListener(new GUIOptionsDialog(GUIOptionsDialog.BPRIORDIR, this, mrui));

      // Same rule as the working directory row: "Use last" disables the field and Browse button,
      // and validateOptions then ignores this path.
      if (mrui.preferences.useLastPrior) {
         tfPriorDir.setEnabled(false);
         bPriorDir.setEnabled(false);
      }

      priorDirPanel.add(lPriorDir);
      priorDirPanel.add(cbPriorDir);
      priorDirPanel.add(tfPriorDir);
      priorDirPanel.add(bPriorDir);
      jpEnvir.add(priorDirPanel);
      // OutputDir Panel
      JPanel outputDirPanel = new JPanel();
      // Build border and set layout
      outputDirPanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.gray));
      outputDirPanel.setLayout(new BoxLayout(outputDirPanel, BoxLayout.X_AXIS));
      // LAB: "Output Dir:
      lOutputDir = new JLabel("Export Dir:     ", SwingConstants.CENTER);
      // CHB: "Use last"
      cbOutputDir = new JCheckBox("Use last  ", mrui.preferences.useLastOutput);
      cbOutputDir.addActionListener(new GUIOptionsDialog(GUIOptionsDialog.CBOUTPUTDIR, this, mrui));
      // TF.: "Output directory"
      tfOutputDir = new JTextField(mruiOptions.getOutputDirPath(), 20);
      // BEB: "Browse: Output directory"
      bOutputDir = new JButton("  Browse  ");
      bOutputDir.addActionListener(new GUIOptionsDialog(GUIOptionsDialog.BOUTPUTDIR, this, mrui));

      // Same rule again for the export directory: a checked box leaves the field unread by
      // validateOptions.
      if (mrui.preferences.useLastOutput) {
         tfOutputDir.setEnabled(false);
         bOutputDir.setEnabled(false);
      }

      outputDirPanel.add(lOutputDir);
      outputDirPanel.add(cbOutputDir);
      outputDirPanel.add(tfOutputDir);
      outputDirPanel.add(bOutputDir);
      jpEnvir.add(outputDirPanel);
      // color scheme for graphs
      bColors = new JButton("Change color schemes");
      // Fills the fourth grid row of the environment panel; the button opens nothing by itself and
      // relies on its listener.
      jpEnvir.add(bColors);
      bColors.addActionListener(new GUIOptionsDialog(GUIOptionsDialog.BCOLORS, this, mrui));

      // ------------------------------------------------------------------------------------------------------------
      // Automatically save
      // Results
      JPanel autoSavePanel = new JPanel(new BorderLayout());
      // BorderLayout so the results grid sits at NORTH and the option check boxes fill CENTER.
      autoSavePanel.setBorder(BorderFactory.createTitledBorder("Automatically save"));
      // Results Save Panel   -- added to autoSavePanel (BorderLayout.North)
      JPanel autoSaveResultsPanel = new JPanel(new GridLayout(2, 3));
      // Two rows of three cells, filled row by row in add order: the three check boxes on top,
      // then label, field and Browse button below.
      autoSaveResultsPanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.gray));
      // CHB: "Automatically Save Results?"
      cbAutoSaveResults = new JCheckBox("Results        ", mrui.preferences.automaticallySaveResults);
      cbAutoSaveResults.addActionListener(new GUIOptionsDialog(GUIOptionsDialog.CBSAVERESULTS, this, mrui));
      // LAB: "Results directory"
      lAutoSaveResults = new JLabel("Use Dir.:    ", SwingConstants.CENTER);
      // TF.: "Results directory"
      tfAutoSaveResults = new JTextField(mrui.preferences.saveResultsDirectory, 20);
      // BEB: "Browse: Results directory"
      bAutoSaveResults = new JButton("  Browse  ");
      bAutoSaveResults.addActionListener(new GUIOptionsDialog(GUIOptionsDialog.BAUTOSAVERESULTS, this, mrui));

      // The results directory is only read when autosave is on, so with autosave off the field and
      // button start disabled.
      if (!mrui.preferences.automaticallySaveResults) {
         tfAutoSaveResults.setEnabled(false);
         bAutoSaveResults.setEnabled(false);
      }

      // Saving to the current directory also makes the field unused; either condition alone
      // disables it, matching the test validateOptions applies before reading the field.
      if (mrui.preferences.saveResultsToCurrentDir) {
         tfAutoSaveResults.setEnabled(false);
         bAutoSaveResults.setEnabled(false);
      }

      // CHB: "Overwrite existing results? yes/no
      cbAutoOverwriteResults = new JCheckBox("Automatically Overwrite Results", mrui.preferences.automaticallyOverwriteResult);
      // Overwrite choice is passed to the listener as it changes; validateOptions does not read
      // this box.
      cbAutoOverwriteResults.addActionListener(new GUIOptionsDialog(GUIOptionsDialog.CBOVERWRITERESULTS, this, mrui));
      // CHB: "Save results in current directory? yes/no
      cbSaveResultsToWorkingDir = new JCheckBox("Save Results to current directory", mrui.preferences.saveResultsToCurrentDir);
      // Toggling this box goes to the listener, which may switch the results field on or off.
      cbSaveResultsToWorkingDir.addActionListener(new GUIOptionsDialog(GUIOptionsDialog.SAVERESULTSTOCURRENT, this, mrui));
      // Add order decides grid position, so moving these lines rearranges the two rows.
      autoSaveResultsPanel.add(cbAutoSaveResults);
      autoSaveResultsPanel.add(cbAutoOverwriteResults);
      autoSaveResultsPanel.add(cbSaveResultsToWorkingDir);
      autoSaveResultsPanel.add(lAutoSaveResults);
      autoSaveResultsPanel.add(tfAutoSaveResults);
      autoSaveResultsPanel.add(bAutoSaveResults);
      // Add Panel to autoSavePanel
      autoSavePanel.add(autoSaveResultsPanel, BorderLayout.NORTH);
      // Several Mrui option 'CheckBoxes'
      JPanel autoSavePanelCBs = new JPanel(new GridLayout(3, 2));
      cbData = new JCheckBox("Datapoints with results textfile");     // added to autoSavePanelCBs
      // Initial state comes from preferences through setSelected; none of these five data boxes
      // gets a listener here.
      cbData.setSelected(mrui.preferences.saveResultTextWithData);
      autoSavePanelCBs.add(cbData);
      cbDataDouble = new JCheckBox("Data in results textfile in double precision");     // added to autoSavePanelCBs
      cbDataDouble.setSelected(mrui.preferences.saveResultTextDoublePrecision);
      autoSavePanelCBs.add(cbDataDouble);
      cbDataSinvals = new JCheckBox("Singular values with results textfile");     // added to autoSavePanelCBs
      cbDataSinvals.setSelected(mrui.preferences.saveResultTextWithSinvals);
      autoSavePanelCBs.add(cbDataSinvals);
      cbDataphMg = new JCheckBox("pH / [Mg2+] with results textfile");    // added to autoSavePanelCBs
      cbDataphMg.setSelected(mrui.preferences.saveResultTextWithpHMg);
      autoSavePanelCBs.add(cbDataphMg);
      cbDataSeparate = new JCheckBox("Data in separate files");    // added to autoSavePanelCBs
      cbDataSeparate.setSelected(mrui.preferences.saveDataAsSeparateFiles);
      autoSavePanelCBs.add(cbDataSeparate);
      // CHB: "Automatically Save option settings?"
      cbAutoSavePreferences = new JCheckBox("Options and Preferences on exit", mrui.preferences.automaticallySavePreferences);
      // Unlike the data boxes above, this one reports changes through its listener.
      cbAutoSavePreferences.addActionListener(new GUIOptionsDialog(GUIOptionsDialog.CBSAVEPREFERENCES, this, mrui));
      autoSavePanelCBs.add(cbAutoSavePreferences);
      // Add sub-panel with CheckBoxes to autoSavePanel
      autoSavePanel.add(autoSavePanelCBs, BorderLayout.CENTER);
      // Default Panel
      // Default panel for transmitter frequency
      JPanel defaultPanel = new JPanel(new GridLayout(1, 1));
      // One-cell grid under a titled border holding the transmitter frequency row.
      defaultPanel.setBorder(BorderFactory.createTitledBorder("Defaults"));
      // Transmitter frequency
      JPanel transmitterPanel = new JPanel();
      transmitterPanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.gray));
      transmitterPanel.setLayout(new BoxLayout(transmitterPanel, BoxLayout.X_AXIS));
      ltransmitter = new JLabel("Transmitter Frequency (Hz):", SwingConstants.CENTER);
      // Concatenation uses Double.toString, so for example 6.38e7 appears as "6.38E7", a form that
      // Double.valueOf in validateOptions parses back.
      tfTransmitter = new JTextField("" + mrui.preferences.defaultTransmitterFrequency, 20);
      transmitterPanel.add(ltransmitter);
      transmitterPanel.add(tfTransmitter);
      defaultPanel.add(transmitterPanel);
      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
      JButton bOK = new JButton("    OK    ");
      // OK hands control to the listener with OPTIONS_OK; whether preferences change depends on
      // that handler.
      bOK.addActionListener(new GUIOptionsDialog(GUIOptionsDialog.OPTIONS_OK, this, mrui));
      buttonPanel.add(bOK);
      JButton bDefault = new JButton("Default");
      // Default goes through the same listener class with its own action code.
      bDefault.addActionListener(new GUIOptionsDialog(GUIOptionsDialog.DEFAULT, this, mrui));
      buttonPanel.add(bDefault);
      JButton bCancel = new JButton(" Cancel ");
      // Cancel is handled by GUIMain rather than GUIOptionsDialog, using its OPTIONS_CANCEL code.
      bCancel.addActionListener(new GUIMain(GUIMain.OPTIONS_CANCEL, this, mrui));
      buttonPanel.add(bCancel);
      // BoxLayout Y_AXIS stacks the sections top to bottom in this add order.
      mainPanel.add(jpEnvir);
      mainPanel.add(autoSavePanel);
      mainPanel.add(defaultPanel);
      mainPanel.add(buttonPanel);
      this.setContentPane(mainPanel);
      this.validate();
      // pack sizes the dialog to its components' preferred sizes; it must come before positioning
      // because centering uses the final size.
      this.pack();
      // Centers the dialog over the main window.
      this.setLocationRelativeTo(Mrui.mainWindow);
   }

   //         Methods
   //      Reset method for Working Directory
   public void resetW() {
      // Puts the stored working directory back after a rejected entry, discarding what the user
      // typed.
      tfWorkingDir.setText(mruiOptions.getWorkingDirPath());
   }

   //      Reset method for Prior knowledge Directory
   public void resetP() {
      // Restores the prior knowledge field from the options object.
      tfPriorDir.setText(mruiOptions.getPriorDirPath());
   }

   //      Reset method for Output Directory
   public void resetO() {
      // Restores the export directory field from the options object.
      tfOutputDir.setText(mruiOptions.getOutputDirPath());
   }

   //      Reset method for Results Directory
   public void resetR() {
      // Reads saveResultsDirectory, which validateOptions updates only after a successful check,
      // so this restores the last accepted value.
      tfAutoSaveResults.setText(mrui.preferences.saveResultsDirectory);
   }

   //***********         Preference changing Method             ************
   public boolean validateOptions() {
      // Method does not include font preference !!!
      String dirEntered;

      // First, check validity of working directory
      if (!cbWorkingDir.isSelected()) {
         // isDirectory is false both for a path that does not exist and for a regular file, so
         // either case produces the "not valid" message; any exception instead gives the "Wrong
         // path" message.
         try {
            dirEntered = tfWorkingDir.getText();

            if (!(new File(dirEntered)).isDirectory()) {
               JOptionPane.showMessageDialog(this, "This is not a valid working directory.", "Warning", JOptionPane.ERROR_MESSAGE);
               resetW();
               return false;
            } else {
               // Start and last working directory are both set to the accepted path.
               mrui.preferences.startWorkDirectory = dirEntered;
               mrui.preferences.lastWorkDirectory = dirEntered;
            }
         } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Wrong path for the working directory", "Warning", JOptionPane.ERROR_MESSAGE);
            resetW();
            return false;
         }
      }

      // Second, check validity of prior knowledge directory
      if (!cbPriorDir.isSelected()) {
         try {
            dirEntered = tfPriorDir.getText();

            if (!(new File(dirEntered)).isDirectory()) {
               JOptionPane.showMessageDialog(this, "The directory for the Prior Knowledge is not valid.", "Warning", JOptionPane.ERROR_MESSAGE);
               resetP();
               return false;
            } else {
               // An accepted prior knowledge path becomes both the start and the last prior
               // directory.
               mrui.preferences.startPriorDirectory = dirEntered;
               mrui.preferences.lastPriorDirectory = dirEntered;
            }
         } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Wrong path for the prior knowledge directory", "Warning", JOptionPane.ERROR_MESSAGE);
            resetW();
            return false;
         }
      }

      // Third, check validity of output directory
      if (!cbOutputDir.isSelected()) {
         try {
            dirEntered = tfOutputDir.getText();

            if (!(new File(dirEntered)).isDirectory()) {
               JOptionPane.showMessageDialog(this, "The export directory is not valid.", "Warning", JOptionPane.ERROR_MESSAGE);
               resetO();
               return false;
            } else {
               // An accepted export path becomes both the start and the last output directory.
               mrui.preferences.startOutputDirectory = dirEntered;
               mrui.preferences.lastOutputDirectory = dirEntered;
            }
         } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Wrong path for the export directory", "Warning", JOptionPane.ERROR_MESSAGE);
            resetW();
            return false;
         }
      }

      // Fourth, check validity of results save directory
      if (cbAutoSaveResults.isSelected() && !cbSaveResultsToWorkingDir.isSelected()) {
         try {
            dirEntered = tfAutoSaveResults.getText();

            if (!(new File(dirEntered)).isDirectory()) {
               JOptionPane.showMessageDialog(this, "The directory to autosave the results in is not valid.", "Warning", JOptionPane.ERROR_MESSAGE);
               resetR();
               return false;
            } else {
               mrui.preferences.saveResultsDirectory = dirEntered;
            }
         } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Wrong path for the autosave results directory", "Warning", JOptionPane.ERROR_MESSAGE);
            resetW();
            return false;
         }
      }

      // Fifth, check validity of transmitter frequency
      try {
         // Double.valueOf throws NumberFormatException for text such as "abc", which lands in the
         // catch block below.
         double tf = Double.valueOf(tfTransmitter.getText()).doubleValue();

         // A negative entry is stored as its magnitude; for example "-6.38e7" parses to -6.38E7
         // and is saved as 6.38E7.
         if (tf < 0) {
            tf = -tf;
         }

         // Directory checks that already passed have written their values before this point, so a
         // failure here still leaves those earlier changes in place.
         mrui.preferences.defaultTransmitterFrequency = tf;
      } catch (Exception e) {
         JOptionPane.showMessageDialog(this, "The value entered for the Transmitter Frequency is incorrect.", "Warning", JOptionPane.ERROR_MESSAGE);
         // The preference still holds its old value at this point, so writing it back restores the
         // last accepted frequency.
         tfTransmitter.setText(mrui.preferences.defaultTransmitterFrequency + "");
         return false;
      }

      // Sixth, Colorpreferences (only if the color dialog has been opened)
      if (bBackground != null) {
         // The button backgrounds serve as the store for chosen colors; colorDialog starts them at
         // the current preferences, so untouched buttons copy back unchanged values.
         mrui.preferences.colorGraphBackground = bBackground.getBackground();
         mrui.preferences.colorGraphAxes = bAxes.getBackground();
         mrui.preferences.colorGraphComment = bComment.getBackground();
         mrui.preferences.colorGraphReal = bReal.getBackground();
         mrui.preferences.colorGraphImag = bImag.getBackground();
         mrui.preferences.colorGraphAbs = bAbs.getBackground();
      }

      // Reached only when every section has passed.
      return true;
   }

   /**
    * Builds a fresh color chooser on each call, so the buttons always start from the current
    * preference colors rather than earlier unsaved choices.
    */
   public void colorDialog() {
      // Modal child of this dialog, so the show call at the end blocks until the chooser is
      // closed.
      cDialog = new JDialog(this, "Choose colors", true);
      cDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      // Seven rows: six color buttons followed by Done.
      JPanel buttonPanel = new JPanel(new GridLayout(7, 1));
      bBackground = new JButton("Background in Graphs");
      bBackground.setBackground(mrui.preferences.colorGraphBackground);

      // Only exact black switches the label to white for contrast; other dark colors keep the
      // default foreground.
      if (mrui.preferences.colorGraphBackground.equals(Color.black)) {
         bBackground.setForeground(Color.white);
      }

      // Each color button has its own action code so one listener class can tell which graph color
      // to change.
      bBackground.addActionListener(new GUIOptionsDialog(GUIOptionsDialog.COLORBACKGROUND, this, mrui));
      buttonPanel.add(bBackground);
      bAxes = new JButton("Axes in Graphs");
      bAxes.setBackground(mrui.preferences.colorGraphAxes);

      // Same contrast rule for the axes button.
      if (mrui.preferences.colorGraphAxes.equals(Color.black)) {
         bAxes.setForeground(Color.white);
      }

      bAxes.addActionListener(new GUIOptionsDialog(GUIOptionsDialog.COLORAXES, this, mrui));
      buttonPanel.add(bAxes);
      bComment = new JButton("Comments in Graphs");
      bComment.setBackground(mrui.preferences.colorGraphComment);

      // Same contrast rule for the comment button.
      if (mrui.preferences.colorGraphComment.equals(Color.black)) {
         bComment.setForeground(Color.white);
      }

      bComment.addActionListener(new GUIOptionsDialog(GUIOptionsDialog.COLORCOMMENT, this, mrui));
      buttonPanel.add(bComment);
      bReal = new JButton("Real part in Graphs");
      bReal.setBackground(mrui.preferences.colorGraphReal);

      // Same contrast rule for the real part button.
      if (mrui.preferences.colorGraphReal.equals(Color.black)) {
         bReal.setForeground(Color.white);
      }

      bReal.addActionListener(new GUIOptionsDialog(GUIOptionsDialog.COLORREAL, this, mrui));
      buttonPanel.add(bReal);
      bImag = new JButton("Imaginary part in Graphs");
      bImag.setBackground(mrui.preferences.colorGraphImag);

      // Same contrast rule for the imaginary part button.
      if (mrui.preferences.colorGraphImag.equals(Color.black)) {
         bImag.setForeground(Color.white);
      }

      bImag.addActionListener(new GUIOptionsDialog(GUIOptionsDialog.COLORIMAG, this, mrui));
      buttonPanel.add(bImag);
      bAbs = new JButton("Absolute part in Graphs");
      bAbs.setBackground(mrui.preferences.colorGraphAbs);

      // Same contrast rule for the absolute value button.
      if (mrui.preferences.colorGraphAbs.equals(Color.black)) {
         bAbs.setForeground(Color.white);
      }

      bAbs.addActionListener(new GUIOptionsDialog(GUIOptionsDialog.COLORABS, this, mrui));
      buttonPanel.add(bAbs);
      JButton bDone = new JButton("Done");
      // Done is routed through the listener with COLORDONE; the chooser itself has no other close
      // path besides the title bar.
      bDone.addActionListener(new GUIOptionsDialog(GUIOptionsDialog.COLORDONE, this, mrui));
      buttonPanel.add(bDone);
      cDialog.setContentPane(buttonPanel);
      // Offset twenty pixels right of and below this dialog, with a fixed 300 by 200 size instead
      // of pack.
      cDialog.setBounds(this.getBounds().x + 20, this.getBounds().y + 20, 300, 200);
      // Because the chooser is modal, this call returns only after it closes, leaving the color
      // buttons for validateOptions to read later.
      cDialog.show();
   }
}
