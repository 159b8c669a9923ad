/*
 * Handles every action of the options dialog through one ActionListener class. Each instance is
 * built with one event code and, when fired, runs only the branch for that code against the
 * widgets of the shared OptionsDialog. Checkbox codes enable or disable the matching text field
 * and browse button. Browse codes fill a text field from a directory chooser, and colour codes
 * repaint a button from a colour chooser. DEFAULT resets widgets to built-in values. Within this
 * class only OPTIONS_OK writes mrui.preferences, and only after validateOptions agrees, so widget
 * edits stay local until then.
 */
package mrui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 *
 * <p>Title: jMRUI</p>
 * <p>Description: MRUI main</p>
 *
 */

public class GUIOptionsDialog implements ActionListener
{

  /**
   * Event code fixed at construction; actionPerformed switches on it, so one instance serves
   * exactly one widget's action.
   */
  protected int typeEvent;
  private OptionsDialog optionsDialog;
  private Mrui mrui;

  /**
   * Event codes passed to the constructor only need to be distinct; a code with no case, such as
   * NONE, falls to the default branch and does nothing.
   */
  public static final int CBWORKDIR=1, CBPRIORDIR=2, CBOUTPUTDIR=3;
  public static final int BWORKDIR=4, BPRIORDIR=5, BOUTPUTDIR=6;
  public static final int BCOLORS=7;
  public static final int CBSAVERESULTS=8, BAUTOSAVERESULTS=9, CBSAVEPREFERENCES=10, CBOVERWRITERESULTS=11;
  public static final int SAVERESULTSTOCURRENT=12;
  public static final int OPTIONS_OK=20;
  public static final int DEFAULT=30;
  public static final int COLORBACKGROUND=100, COLORAXES=101, COLORCOMMENT=102, COLORREAL=103, COLORIMAG=104, COLORABS=105;
  public static final int COLORDONE=106;

  public static final int NONE=255;

  public GUIOptionsDialog(int type, OptionsDialog dialog, Mrui mrui) { //constructor
    this.optionsDialog=dialog;
    this.typeEvent=type;
    this.mrui=mrui;
  }

  public void actionPerformed(ActionEvent e)
  {
    switch(typeEvent){
      case CBWORKDIR:
        // A selected checkbox means the directory is not typed in, so the field and its browse
        // button are disabled; clearing it enables them. The prior and output directory cases
        // below follow the same pattern.
        if (!optionsDialog.cbWorkingDir.isSelected()) {
           optionsDialog.tfWorkingDir.setEnabled(true);
           optionsDialog.bWorkingDir.setEnabled(true);
        } else {
           optionsDialog.tfWorkingDir.setEnabled(false);
           optionsDialog.bWorkingDir.setEnabled(false);
        }
        break;
      case CBPRIORDIR:
        if (!optionsDialog.cbPriorDir.isSelected()) {
           optionsDialog.tfPriorDir.setEnabled(true);
           optionsDialog.bPriorDir.setEnabled(true);
        } else {
           optionsDialog.tfPriorDir.setEnabled(false);
           optionsDialog.bPriorDir.setEnabled(false);
        }
        break;
      case CBOUTPUTDIR:
        if (!optionsDialog.cbOutputDir.isSelected()) {
           optionsDialog.tfOutputDir.setEnabled(true);
           optionsDialog.bOutputDir.setEnabled(true);
        } else {
           optionsDialog.tfOutputDir.setEnabled(false);
           optionsDialog.bOutputDir.setEnabled(false);
        }
        break;
      case BWORKDIR:
        // Opens the chooser at the field's current text and writes back an absolute path, which is
        // the old text made absolute if the user cancels.
        optionsDialog.tfWorkingDir.setText(callJFileChooser(optionsDialog.tfWorkingDir.getText()));
        break;
      case BPRIORDIR:
        optionsDialog.tfPriorDir.setText(callJFileChooser(optionsDialog.tfPriorDir.getText()));
        break;
      case BOUTPUTDIR:
        optionsDialog.tfOutputDir.setText(callJFileChooser(optionsDialog.tfOutputDir.getText()));
        break;
      case BCOLORS:
        optionsDialog.colorDialog();
        break;
      case CBSAVERESULTS:
         // Unlike the directory checkboxes, selecting this one enables the auto-save path field
         // and its button.
         if (optionsDialog.cbAutoSaveResults.isSelected()){
            optionsDialog.tfAutoSaveResults.setEnabled(true);
            optionsDialog.bAutoSaveResults.setEnabled(true);
         }else{
            optionsDialog.tfAutoSaveResults.setEnabled(false);
            optionsDialog.bAutoSaveResults.setEnabled(false);
         }
         break;
      case BAUTOSAVERESULTS:
         optionsDialog.tfAutoSaveResults.setText(callJFileChooser(optionsDialog.tfAutoSaveResults.getText()));
         break;
      case SAVERESULTSTOCURRENT:
         // Saving to the working directory makes the auto-save path irrelevant. Unchecking
         // re-enables it only if automatic saving of results is on.
         if (optionsDialog.cbSaveResultsToWorkingDir.isSelected()){
            optionsDialog.tfAutoSaveResults.setEnabled(false);
            optionsDialog.bAutoSaveResults.setEnabled(false);
         }else{
            optionsDialog.tfAutoSaveResults.setEnabled(optionsDialog.cbAutoSaveResults.isSelected());
            optionsDialog.bAutoSaveResults.setEnabled(optionsDialog.cbAutoSaveResults.isSelected());
         }
         break;
      case OPTIONS_OK:
        //confirm all the values
        if(optionsDialog.validateOptions()){
          // Reached only when validateOptions returns true; otherwise nothing is stored and the
          // dialog is not hidden, so the user can correct the values.
          mrui.preferences.useLastWork=optionsDialog.cbWorkingDir.isSelected();
          mrui.preferences.startWorkDirectory = optionsDialog.tfWorkingDir.getText();
          mrui.preferences.useLastPrior=optionsDialog.cbPriorDir.isSelected();
          mrui.preferences.startPriorDirectory = optionsDialog.tfPriorDir.getText();
          mrui.preferences.useLastOutput=optionsDialog.cbOutputDir.isSelected();
          mrui.preferences.startOutputDirectory = optionsDialog.tfOutputDir.getText();
          mrui.preferences.automaticallySaveResults=optionsDialog.cbAutoSaveResults.isSelected();
          mrui.preferences.automaticallyOverwriteResult=optionsDialog.cbAutoOverwriteResults.isSelected();

          mrui.preferences.saveResultsToCurrentDir=optionsDialog.cbSaveResultsToWorkingDir.isSelected();
          mrui.preferences.saveResultTextWithData=optionsDialog.cbData.isSelected();
          mrui.preferences.saveResultTextDoublePrecision=optionsDialog.cbDataDouble.isSelected();
          mrui.preferences.saveResultTextWithSinvals=optionsDialog.cbDataSinvals.isSelected();
          mrui.preferences.saveResultTextWithpHMg=optionsDialog.cbDataphMg.isSelected();
          mrui.preferences.saveDataAsSeparateFiles=optionsDialog.cbDataSeparate.isSelected();

          mrui.preferences.automaticallySavePreferences=optionsDialog.cbAutoSavePreferences.isSelected();

          // Hidden rather than disposed, which keeps the dialog and its widget state for a later
          // show.
          optionsDialog.hide();
        }
        break;
      case DEFAULT:
         // Resets widgets only; preferences change only if OK is pressed afterwards.
         optionsDialog.tfWorkingDir.setText("work");
         optionsDialog.tfPriorDir.setText("db/1.5tesla/h/Brain/short");
         optionsDialog.tfOutputDir.setText("export");

         optionsDialog.cbWorkingDir.setSelected(true);
         optionsDialog.cbPriorDir.setSelected(true);
         optionsDialog.cbOutputDir.setSelected(true);

         optionsDialog.tfAutoSaveResults.setText("work");
         optionsDialog.cbAutoSaveResults.setSelected(true);
         optionsDialog.tfTransmitter.setText("63861140");

         optionsDialog.cbData.setSelected(false);
         optionsDialog.cbDataDouble.setSelected(false);
         optionsDialog.cbDataSinvals.setSelected(false);
         optionsDialog.cbDataphMg.setSelected(true);
         optionsDialog.cbDataSeparate.setSelected(false);

         optionsDialog.cbAutoSavePreferences.setSelected(true);

         // Directory fields are disabled to match the checkboxes selected above, the same state
         // the checkbox cases would produce.
         optionsDialog.tfWorkingDir.setEnabled(false);
         optionsDialog.tfPriorDir.setEnabled(false);
         optionsDialog.tfOutputDir.setEnabled(false);
         optionsDialog.bWorkingDir.setEnabled(false);
         optionsDialog.bPriorDir.setEnabled(false);
         optionsDialog.bOutputDir.setEnabled(false);
         // The auto-save path stays editable because cbAutoSaveResults was just selected.
         optionsDialog.tfAutoSaveResults.setEnabled(true);
         optionsDialog.bAutoSaveResults.setEnabled(true);
       break;

      //color management
      case COLORBACKGROUND:
         // Each colour case opens a chooser seeded with its button's current background and stores
         // the pick back on that button.
         setColor(optionsDialog.bBackground, "Choose the new background color");
       break;
      case COLORAXES:
         setColor(optionsDialog.bAxes, "Choose the new axes color");
       break;
      case COLORCOMMENT:
         setColor(optionsDialog.bComment, "Choose the color of the comments");
       break;
      case COLORREAL:
         setColor(optionsDialog.bReal, "Choose the new real part color");
       break;
      case COLORIMAG:
         setColor(optionsDialog.bImag, "Choose the new imaginary part color");
       break;
      case COLORABS:
         setColor(optionsDialog.bAbs, "Choose the new absolute part color");
       break;
      case COLORDONE:
         // Disposes the colour sub-dialog held by the options dialog in cDialog.
         optionsDialog.cDialog.dispose();
       break;

      // NONE and any other unlisted code end up here and leave the widgets untouched.
      default:
        break;
    }
  }

  /**
   * private method to manage the color selection
   * @param button JButton conteining the color
   * @param txt String conteining the text to show
   */
  private void setColor(JButton button, String txt){
    // showDialog blocks until the chooser closes and returns null on cancel, in which case the
    // button keeps its colour.
    Color c = JColorChooser.showDialog(optionsDialog,txt,button.getBackground());
    if(c != null){
      button.setBackground(c);
      // Only pure black gets white text, for readability; every other colour, however dark, gets
      // black text.
      if(c.equals(Color.black)) button.setForeground(Color.white);
      else button.setForeground(Color.black);
    }
  }

  /**
   * method to manage the directory selection
   * @param dir String conteining the initial directory
   * @return String conteining the chosen directory
   */
  protected String callJFileChooser(String dir) {
    JFileChooser fc = new JFileChooser();
    // A relative dir such as "work" is resolved against the process's current directory.
    File currentDirectory=new File(dir);
    fc.setCurrentDirectory(currentDirectory);
    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    // reset the filefilter so all directories are displayed
    FileFilter[] filters=fc.getChoosableFileFilters();
    for (int i=0; i<filters.length; i++) fc.removeChoosableFileFilter(filters[i]);
    // The chooser is parented on the 1D mode window of the static main window, so that window must
    // exist before any browse button is used.
    int returnVal = fc.showDialog(Mrui.mainWindow.mode1DWin,"Select Directory");
    // The starting dir is the default result, returned when the user cancels or closes the
    // chooser.
    File file=new File(dir);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
       try {
         file = fc.getSelectedFile();
         Mrui.logger.info("Directory: "+ file.getAbsolutePath());
       } catch(Exception e){
         // If getSelectedFile throws, file still holds the starting dir, which is what gets
         // returned.
         Mrui.logger.warning(e);
       }
    }
    // Always absolute: "work" in a process started in /opt/app comes back as /opt/app/work, even
    // on cancel.
    return(file.getAbsolutePath());
  }

}
