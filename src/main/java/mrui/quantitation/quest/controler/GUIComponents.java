package mrui.quantitation.quest.controler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import mrui.Mrui;
import mrui.constantInterface;
import mrui.quantitation.quest.view.ComponentsWin;
import mrui.quantitation.quest.view.Quasar;

/**
 * Controler for GUI manipulation with respect to metabolite manipulation.
 *
 * @see Mrui
 */

public class GUIComponents implements ActionListener, ListSelectionListener, FocusListener, constantInterface {

  /** Identifier of type of event to process. 
   */
  private int typeEvent;

  /** Handle to the main program. 
   */
  private static Quasar       quasar;

  /** File that was previously loaded.
   */
  private File currentFile;

  /** The Metabolite Selection Panel GUI.
   */
  private static ComponentsWin cwin;



  /** Event for In-Metabolite Selection.
   */
  public final static int INLISTSELECT         = 0;

  /** Event for Out-Metabolite Selection.
   */
  public final static int OUTLISTSELECT        = 1;

  /** Event for adding metabolite.
   */
  public final static int ADDBUTTON            = 2;

  /** Event for adding all metabolites.
   */
  public final static int ADDALLBUTTON         = 3;

  /** Event for removing metabolite.
   */
  public final static int REMOVEBUTTON         = 4;

  /** Event for removing all metabolites.
   */
  public final static int REMOVEALLBUTTON      = 5;

  /** Event for changing metabolite name.
   */
  public final static int CHANGENAMEBUTTON     = 6;

  /** Event for printing metabolite list.
   */
  public final static int PRINTBUTTON          = 7;

  /** Event for In-Metabolite Selection (Keyboard).
   */
  public final static int INLISTFOCUS        =8;

  /** Event for Out-Metabolite Selection (Keyboard).
   */
  public final static int OUTLISTFOCUS       =9; 

  /** Event for setting dampinfg values.
   */
  public final static int SETDAMPBUTTON      =10; 

  /** Event for setting concentrations.
   */
  public final static int SETCONCBUTTON      =11; 



  /** Constructor called when no buttons are enabled.
   * @param quasar Main program object.
   */
  public GUIComponents(Quasar quasar) {
    // quasar is static, so each constructor that takes it replaces the handle for every instance.
    // Instances built from typeEvent alone use whichever handle was set last.
    this.quasar = quasar;
  }



  /** Constructor called by listener of various type of event.
   * @param typeEvent Type of event. 
   * Possible values are: 
   *    ADDBUTTON,ADDALLBUTTON, REMOVEBUTTON, REMOVEALLBUTTON, CHANGENAMEBUTTON, PRINTBUTTON
   */
  public GUIComponents(int typeEvent) {
    this.typeEvent = typeEvent;
  }



  /** Constructor called by listener of various type of event.
   * @param typeEvent Type of event. 
   * possible values are:
   *   INLISTSELECT, OUTLISTSELECT,
   * @param quasar Main program object.
   */
  public GUIComponents(int typeEvent,Quasar quasar) {
    this.typeEvent = typeEvent;
    this.quasar    = quasar;
  }



  /** Binds GUI component with controler.
   * @param cwin Reference to the component GUI.
   */
  public static void setCWin (ComponentsWin cwin) {
    // cwin is static and shared by all instances. It must be set before any event reaches
    // actionPerformed, valueChanged or focusGained, which all use it.
    GUIComponents.cwin = cwin;

  }
  


  /** Listener for various type of event.
   * @param e Generated event.
   */
  public void actionPerformed(ActionEvent e) {
    // Every button branch calls cwin.update() after changing quasar, so the lists and buttons show
    // the new state.
    switch (typeEvent) {
      
    case ADDBUTTON: 
      quasar.loadMet();
      cwin.update();
      break;

    case ADDALLBUTTON: 
      quasar.loadAllMet();
      cwin.update();    
      break;

    case REMOVEBUTTON: 
      // currentMetaboliteName also follows selections in the available list. So removal runs only
      // when the current name is one already chosen; otherwise the user is told to pick from the
      // chosen list.
      if (quasar.outMetaboliteList.contains(quasar.currentMetaboliteName)) {
	quasar.removeMet();
	cwin.update();
      }
      else {
	JOptionPane.showMessageDialog(quasar,"You must first choose a metabolite in the Chosen Metabolite List.","Message",JOptionPane.ERROR_MESSAGE);
      }
      break;

    case REMOVEALLBUTTON: 
      quasar.removeAllMet();
      cwin.update();
      break;

    case CHANGENAMEBUTTON: 
      quasar.changeMetName();
      cwin.update();
      break;

    case PRINTBUTTON: 
      quasar.printMetList();
      cwin.update();
      break;
	
    case SETDAMPBUTTON:
      quasar.setDampMet();
      cwin.update();
      break;


    case SETCONCBUTTON:
      cwin.setConcentrationMet();
      cwin.update();
      break;
    
    default: break;
    
    }
  }



  /** Listener for various selection Events.
   * @param e Generated event.
   */
  public void valueChanged(ListSelectionEvent e) {
    switch (typeEvent) {

    // if event is from in metabolite list
    case INLISTSELECT : cwin.addButton.setEnabled(true);
      
    // A selection in the available list can only be added, so Remove is disabled; the chosen list
    // does the reverse.
    cwin.removeButton.setEnabled(false);
     
    cwin.nameLabel.setText((String)cwin.inList.getSelectedValue());
    quasar.currentMetaboliteName = (String) cwin.inList.getSelectedValue();
     
    quasar.redrawGraph();
    break;

    // if event is from out metabolite list
    case OUTLISTSELECT : cwin.addButton.setEnabled(false);
      cwin.removeButton.setEnabled(true);

      cwin.nameLabel.setText((String)cwin.outList.getSelectedValue());
      quasar.currentMetaboliteName = (String) cwin.outList.getSelectedValue();
      

      // Selecting in the chosen list draws the metabolite's signal, while the focus handler for
      // the same list calls redrawGraph.
      quasar.drawSignalMetabolite();
      
      break;


    default: break;

    }
  }

  /** Listener for various selection Events with mouse (keyboard).
   * @param e Generated event.
   */
  public void focusGained(FocusEvent e) {
  
    // Mirrors valueChanged for focus events, so the buttons, label and current name also follow a
    // list gaining focus.
    switch (typeEvent) {

    // if event is from in metabolite list (mouse or arrows up/down)
    case INLISTFOCUS : cwin.addButton.setEnabled(true);
      
    cwin.removeButton.setEnabled(false);
     
    cwin.nameLabel.setText((String)cwin.inList.getSelectedValue());
    quasar.currentMetaboliteName = (String) cwin.inList.getSelectedValue();
     
    quasar.redrawGraph();
    break;

    // if event is from out metabolite list (mouse or arrows up/down)
    case OUTLISTFOCUS : cwin.addButton.setEnabled(false);
      cwin.removeButton.setEnabled(true);

      cwin.nameLabel.setText((String)cwin.outList.getSelectedValue());
      quasar.currentMetaboliteName = (String) cwin.outList.getSelectedValue();
      

      quasar.redrawGraph();
      
      break;


    default: break;

    }
  }
  public void focusLost(FocusEvent e) {}

  /** Listener for various type of event.
   * @param event Identifier of the requested action.
   */
  public void actionPerformed(int event) {
    switch (event) {   
      case GUIWindow.LOAD:{
	final File savedFile=getFileName("Load metabolites list");
	// currentFile takes the chosen file even when the dialog is cancelled, so a later Save with a
	// null currentFile asks for a name.
	currentFile = savedFile;
	if (savedFile != null) {
          Mrui.logger.info("Load metabolite list from: " + savedFile.getName());
          try (FileInputStream fin = new FileInputStream(savedFile)) {
            ObjectInputStream fis = new ObjectInputStream(fin);
            quasar.readObject(fis);
            fis.close();
            // The graph is refreshed only after the whole list has been read. Any failure in
            // opening or reading skips it and shows an error instead.
            quasar.graph.fire();
            Mrui.logger.info("The file contained " + quasar.metaboliteList.getSize() + " metabolites.");
          } 
          catch (Exception ex) {
            JOptionPane.showMessageDialog(quasar,"This metabolite list file could not be loaded.","Message",JOptionPane.ERROR_MESSAGE);
            Mrui.logger.warning(ex);
	  }
	}
	break;}
    case GUIWindow.SAVE:{
      // An empty chosen list is never written; the user is told and nothing is saved.
      if (quasar.outMetaboliteList.isEmpty()) {
        JOptionPane.showMessageDialog(quasar,"Sorry, your Chosen Metabolite List is empty.","Message",JOptionPane.ERROR_MESSAGE);
	break;
      }
      // The first Save asks for a file and keeps it, so later Saves reuse it without a dialog.
      final File toBeSaved = (currentFile == null) ? (currentFile = getFileName("Save metabolite list")) : currentFile;  
      if (toBeSaved != null) {
	Mrui.logger.info("Save metabolite list to: " + toBeSaved.getName());
        final String name = toBeSaved.getName();
        final int dot = name.lastIndexOf('.');
        // A name without a dot gets ".ml" appended, so "lists" is written as "lists.ml" while
        // "lists.txt" is kept as is. currentFile keeps the name as chosen, so the suffix is added
        // again on each Save.
        final File saveFile = (dot == -1) ? new File(toBeSaved.getParent() + File.separator + name + ".ml") : toBeSaved;
        try { 
          final FileOutputStream fout = new FileOutputStream(saveFile);
          final ObjectOutputStream out = new ObjectOutputStream(fout);
	  quasar.writeObject(out);
          out.flush();
	  fout.close(); 
	} 
	catch (Exception ex) {
          JOptionPane.showMessageDialog(quasar,"Could not save the file to disk.","Message",JOptionPane.ERROR_MESSAGE);
	}
      }
      break;
      }
    case GUIWindow.SAVEAS:{
      if (quasar.outMetaboliteList.isEmpty()) {
        JOptionPane.showMessageDialog(quasar,"Sorry, your Chosen Metabolite List is empty.","Message",JOptionPane.ERROR_MESSAGE);
        break; 
      }
      final File toBeSaved = getFileName("Save metabolite list");
      if (toBeSaved != null) {
        Mrui.logger.info("Save metabolite list as: " + toBeSaved.getName());
        final String name=toBeSaved.getName();
        final int dot = name.lastIndexOf('.');
        final File saveFile= (dot == -1) ? new File(toBeSaved.getParent() + File.separator + name + ".ml") : toBeSaved;
        try {
          final FileOutputStream fout = new FileOutputStream(saveFile);
          final ObjectOutputStream out = new ObjectOutputStream(fout);
          quasar.writeObject(out);
          out.flush();
          fout.close();
        } 
        catch (Exception ex) {
          Mrui.logger.warning(ex);
          JOptionPane.showMessageDialog(quasar,"Could not save the file to disk.","Message",JOptionPane.ERROR_MESSAGE);
        }
      }
      break;
      }
    case GUIWindow.SAVEASDEFAULT:{
      if (quasar.outMetaboliteList.isEmpty()) {
        JOptionPane.showMessageDialog(quasar,"Sorry, your Chosen Metabolite List is empty.","Message",JOptionPane.ERROR_MESSAGE);
        break; 
      }
      // Always writes "default.ml" in the prior directory, replacing any existing one without
      // asking.
      final File toBeSaved = new File(quasar.mrui.options.getPriorDirPath() + File.separator + "default.ml");
      Mrui.logger.info("Save metabolite list as: " + toBeSaved.getName());
      try {

        FileOutputStream fout = new FileOutputStream(toBeSaved);
        ObjectOutputStream out = new ObjectOutputStream(fout);
        quasar.writeObject(out);
        out.flush();
        fout.close();
      } 
      catch (Exception ex) {
        Mrui.logger.warning(ex);
        JOptionPane.showMessageDialog(quasar,"Could not save the file to disk.","Message",JOptionPane.ERROR_MESSAGE);
      }
      break;
      }
    case GUIWindow.PROTON: 
      // The nucleus is switched first and the chosen list then emptied, so no metabolite stays
      // chosen across a nucleus change.
      quasar.init(Quasar.PROTON);
      quasar.removeAllMet();
      cwin.update();
      break;
    case GUIWindow.PHOSPHOR: 
      quasar.init(Quasar.PHOSPHOR);
      quasar.removeAllMet();
      cwin.update();
      break;
    case GUIWindow.CHARBON: 
      quasar.init(Quasar.CHARBON);
      quasar.removeAllMet();
      cwin.update();
      break;
    default: break;
    }	
  }

  /** Dialog window interface for loading or saving metabolite list file.
   * @param title a String the message.
   */
  private File getFileName(final String title) {
    final JFileChooser fc = new JFileChooser();
    final File currentDirectory = new File(quasar.mrui.options.getPriorDirPath());
    fc.setCurrentDirectory(currentDirectory);
    final FileFilter[] filters = fc.getChoosableFileFilters();
    // All default filters, including the accept-all one, are removed, so only directories and .ml
    // files are listed.
    for (int i = 0; i < filters.length; i++) fc.removeChoosableFileFilter(filters[i]);
    fc.addChoosableFileFilter(new ModelFilterTable());
    final int returnVal = fc.showDialog(quasar, title);
    if(returnVal == JFileChooser.APPROVE_OPTION) {
      fc.validate();
      final File file = fc.getSelectedFile();
      // With useLastPrior set, the chosen file's directory is stored in lastPriorDirectory.
      if ((file != null) && (quasar.mrui.preferences.useLastPrior)) quasar.mrui.preferences.lastPriorDirectory = file.getParent();
      return file;
    }

    // Returns null when the dialog is cancelled or closed; callers skip loading or saving on null.
    return null;
  }

  /** FilterTable utility class.
   */
  private class ModelFilterTable extends FileFilter {
    
    /** Gets the extension of a file.
     * @param f File from which the extension must be computed.
     * @return a String the computed extension.
     */
    private String getExtension(final File f) {
      String ext = "";
      final String s = f.getName();
      final int i = s.lastIndexOf('.');
      // A leading or trailing dot yields "", so ".ml" and "list." are rejected, while "List.ML"
      // gives "ml" and is accepted.
      if ((i > 0) && (i < (s.length() - 1))) ext = s.substring(i+1).toLowerCase();
      return ext;
    }

    /** Checks if the current file is compatible with quaasar.
     * @param f File that must be compatible.
     * @return the computed compatibility.
     */
    public boolean accept(final File f){
      // Directories always pass so the user can navigate the chooser.
      if (f.isDirectory()) return true;
      final String extension = getExtension(f);
      if (extension != null) {
	if (extension.equals("ml")) return true; else return false;
      }
      return false;
    }

    /** Returns the description of quasar.
     * @return a String the description.
     */
    public String getDescription() {
      return "Metabolites List (*.ml)";
    }
  }


}
