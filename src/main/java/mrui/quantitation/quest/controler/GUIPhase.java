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
import javax.swing.filechooser.FileFilter;

import mrui.Mrui;
import mrui.constantInterface;
import mrui.quantitation.quest.view.OverallPhasesWin;
import mrui.quantitation.quest.view.Quasar;

/** 
 * Controler for Overall Phases Panel manipulation.
 *
 * @see Mrui
 */

public class GUIPhase implements ActionListener,constantInterface, FocusListener {

  /** Handle to the main program. 
   */
  private Quasar quasar;

  /** File that was opened last time.
   */
  private File currentFile;

 /** The Overall Phases GUI.
  */
  private static OverallPhasesWin opwin;


  /** Identifier of type of event to process. 
   */
  private int typeEvent;

  /** Identifier of Overall Phases items.
   */
  public final static int CPHI                        = 0;
  
  /** Identifier of Overall Phases items.
   */
  public final static int CT                          = 1;
  
  /** Identifier of Overall Phases items.
   */
  public final static int PHI                         = 2;
  
  /** Identifier of Overall Phases items.
   */
  public final static int PHIUPP                      = 3;
  
  /** Identifier of Overall Phases items.
   */
  public final static int PHILOW                      = 4;
  
  /** Identifier of Overall Phases items.
   */
  public final static int TVAL                        = 5;
  
  /** Identifier of Overall Phases items.
   */
  public final static int TUPP                        = 6;
  
  /** Identifier of Overall Phases items.
   */
  public final static int TLOW                        = 7;
  
  /** Identifier of Overall Phases items.
   */
  public final static int IWBEG                       = 8;
  
  /** Identifier of Overall Phases items.
   */
  public final static int IWEND                       = 9;
  
  /** Identifier of Overall Phases items.
   */
  public final static int TRUNC                       = 10;

  /** Identifier of Overall Phases items.
   */
  public final static int CSEL                        = 10;
  
  /** Identifier of Overall Phases items.
   */
  public final static int BACKSEL                     = 11;
  
  /** Identifier of Overall Phases items.
   */
  public final static int DELETE                      = 20;
  
  /** Identifier of Overall Phases items.
   */
  public final static int DEFAULT                     = 21;
  
  /** Constructor called when no buttons are enabled.
   * @param quasar Main program object.
   */
  public GUIPhase(Quasar quasar) {
    this.quasar = quasar;
  }

   /** Constructor called by listener of various type of event.
   * @param typeEvent Type of event. 
   * @param quasar Main program object.
   */
  public GUIPhase(int typeEvent,Quasar quasar) {
    this.typeEvent = typeEvent;
    this.quasar    = quasar;
  }




  /** Constructor called by listener of various type of event.
   * @param typeEvent Type of event.
   */
  public GUIPhase(int typeEvent) {
    this.typeEvent = typeEvent;
  }



    /** Binds GUI component with controler.
   * @param window Reference to the Phases GUI.
   */
  public static void setOPWin (OverallPhasesWin window) {
    // opwin is static and shared by all instances. It must be set before any event handler runs,
    // since every branch uses it.
    opwin=window;
  }

  /** Listener for various type of event.
   * @param e Generated event.
   */
  public void actionPerformed(ActionEvent e) {
    switch (typeEvent) {

      case CPHI:
	  // With no stored start, the value comes from getPhi0() truncated toward zero to one decimal,
	  // so 12.37 becomes 12.3 and -12.37 becomes -12.3.
	  if (Double.isNaN(opwin.zeroStart))
	    opwin.phival.setText(""+((int)(opwin.getPhi0()*10.0))/10.0);
	  else opwin.phival.setText(""+opwin.zeroStart);

	  // Index 0 means a fixed value, so the bound fields and labels are hidden; otherwise the
	  // value is a start value shown with its bounds.
	  if (opwin.cphi.getSelectedIndex()==0) {
	    opwin.phiLowLabel.setVisible(false);
	    opwin.phiUppLabel.setVisible(false);
	    opwin.philow.setVisible(false);
	    opwin.phiupp.setVisible(false);
	    opwin.phiLabel.setText("Fixed Value:");
	  } else {
	    opwin.phiLowLabel.setVisible(true);
	    opwin.phiUppLabel.setVisible(true);
	    opwin.philow.setVisible(true);
	    opwin.phiupp.setVisible(true);
	    opwin.phiLabel.setText("  Start.Value:");
	  }


	  // Bounds are refilled from zeroMax and zeroMin whether shown or hidden.
	  opwin.phiupp.setText(""+opwin.zeroMax);
	 opwin.philow.setText(""+opwin.zeroMin);
 	break;

      // Same rules as CPHI, using firstStart, getT0() and the t fields.
      case CT: if (Double.isNaN(opwin.firstStart))
	opwin.tval.setText(""+((int)(opwin.getT0()*10.0))/10.0);
      else opwin.tval.setText(""+opwin.firstStart);
   
      if (opwin.ct.getSelectedIndex()==0) {
	opwin.tLowLabel.setVisible(false);
	opwin.tUppLabel.setVisible(false);
	opwin.tlow.setVisible(false);
	opwin.tupp.setVisible(false);
	opwin.tLabel.setText("Fixed Value:");
      }
      else {
	opwin.tLowLabel.setVisible(true);
	opwin.tUppLabel.setVisible(true);
	opwin.tlow.setVisible(true);
	opwin.tupp.setVisible(true);
	opwin.tLabel.setText("  Start.Value:");	
      }
      opwin.tupp.setText(""+opwin.firstMax);
      opwin.tlow.setText(""+opwin.firstMin);      
      break;
      // CSEL has the same value 10 as TRUNC. They do not collide because CSEL is matched only in
      // this switch and TRUNC only in focusLost.
      case CSEL: 
  	opwin.freqSel=opwin.csel.getSelectedIndex();
  	break;
      case BACKSEL: 
  	opwin.backSel=opwin.backsel.getSelectedIndex();
  	break;
  	case DELETE: 
      opwin.fillFields();
      break;
      case DEFAULT: 
      // Reads "default.op" from the prior directory, the file that SAVEASDEFAULT writes. A missing
      // or unreadable file shows an error.
      File defaultFile = new File(quasar.mrui.options.getPriorDirPath() + File.separator + "default.op");
      if (defaultFile != null) {
      try {
      ObjectInputStream fis = new ObjectInputStream(new FileInputStream(defaultFile));
      opwin.readObject(fis);
      fis.close();
      }
      catch(Exception ex) {
      JOptionPane.showMessageDialog(quasar,"Phases default file could not be loaded.","Message",JOptionPane.ERROR_MESSAGE);
      }
      }       
      break;

    default: break;
    
    }
    
  }
  /** Listener for requests without parameters.
   * @param event Identifier of the requested action.
   */
  public void actionPerformed(int event) { 
    
    switch (event) {

      case GUIWindow.NEW: 
      opwin.fillFields();
      // Clearing currentFile makes the next Save ask for a file name.
      currentFile=null;
      break;
      
      case GUIWindow.LOAD: {
	final File file=getFileName("Load phases");
	// currentFile takes the chosen file even when the dialog is cancelled, so a Save after a
	// cancelled Load asks again.
	currentFile = file;
	if (file!= null) {
	  Mrui.logger.info("Load overall phases from: " + file.getName());
	  try {
	    ObjectInputStream fis = new ObjectInputStream(new FileInputStream(file));
	    opwin.readObject(fis);
	    fis.close(); 	
	  }
	  catch(Exception ex) {
	    JOptionPane.showMessageDialog(quasar,"Phases file could not be loaded.","Message",JOptionPane.ERROR_MESSAGE);
	  }
	}
      break;}

      case GUIWindow.SAVE: {
	final File file=(currentFile==null)?(currentFile=getFileName("Save phases")):currentFile;
	if (file!= null) {
	  Mrui.logger.info("Save overall phases to: " + file.getName());
	  
	  final String name = file.getName();
	  final int dot = name.lastIndexOf('.');
	  // A name without a dot gets ".op", so "run1" is written as "run1.op" while "run1.txt" is
	  // kept. currentFile keeps the name as chosen.
	  final File saveFile = (dot == -1) ?  new File(file.getParent() + File.separator + name + ".op") : file;
	  
	  try { 
	    FileOutputStream fout = new FileOutputStream(saveFile);
	    ObjectOutputStream out = new ObjectOutputStream(fout);
	    opwin.writeObject(out);
	    out.flush();
	    fout.close(); 
	  } 
	  catch(Exception ex) {
	    JOptionPane.showMessageDialog(quasar,"Could not write the phases file to disk.","Message",JOptionPane.ERROR_MESSAGE);
	  }
	}
      break;}

      case GUIWindow.SAVEAS: {
	final File file=getFileName("Save phases");
	if (file!= null) {
	  Mrui.logger.info("Save overall phases as: " + file.getName());
	  final String name = file.getName();
	  final int dot = name.lastIndexOf('.');
	  final File saveFile = (dot == -1) ?  new File(file.getParent() + File.separator + name + ".op") : file;        
	  try{ 
	    FileOutputStream fout = new FileOutputStream(saveFile);
	    ObjectOutputStream out = new ObjectOutputStream(fout);
	    opwin.writeObject(out);
	    out.flush();
	    fout.close(); 
	  }
	  catch(Exception ex) {
	    JOptionPane.showMessageDialog(quasar,"Could not write the phases file to disk.","Message",JOptionPane.ERROR_MESSAGE);
	  }
	}
      break;}

      case GUIWindow.SAVEASDEFAULT: {
	// Replaces "default.op" in the prior directory without asking.
	final File file=new File(quasar.mrui.options.getPriorDirPath() + File.separator + "default.op");
	Mrui.logger.info("Save overall phases as: " + file.getName());
	try{ 
	  FileOutputStream fout = new FileOutputStream(file);
	  ObjectOutputStream out = new ObjectOutputStream(fout);
	  opwin.writeObject(out);
	  out.flush();
	  fout.close(); 
	}
	catch(Exception ex) {
	  JOptionPane.showMessageDialog(quasar,"Could not write the phases file to disk.","Message",JOptionPane.ERROR_MESSAGE); 
	}
	break;}


      default: break;

    }

  }


  /** Listener for various type of event.
   * @param e Generated event.
   */
  public void focusGained(FocusEvent e) {
    
  }

  /** Listener for various type of event.
   * @param e Generated event.
   */
  public void focusLost(FocusEvent e) {
    
    // Each case rewrites a field in canonical number form once it loses focus. Text that does not
    // parse is left as typed, since the exception is ignored.
    switch(typeEvent) {

    case PHI:
    try{
    // "3" becomes "3.0" and "1e3" becomes "1000.0".
    opwin.phival.setText(new Double(opwin.phival.getText()).toString());
    }
    catch(Exception ex) {   }
    break;

    case PHIUPP:
    try{
    opwin.phiupp.setText(new Double(opwin.phiupp.getText()).toString());}
    catch(Exception ex) {  } 
    break;

    case PHILOW:
    try{
    opwin.philow.setText(new Double(opwin.philow.getText()).toString());
    } 
    catch(Exception ex) {   }
    break;
    
    case TVAL:
    try{
    opwin.tval.setText(new Double(opwin.tval.getText()).toString());
    }
    catch(Exception ex) {  }
    break;

    case TUPP:
    try{
    opwin.tupp.setText(new Double(opwin.tupp.getText()).toString());
    }
    catch(Exception ex) {   }
    break;
    
    case TLOW:
    try{
    opwin.tlow.setText(new Double(opwin.tlow.getText()).toString());
    }
    catch(Exception ex) {   }
    break;

    case IWBEG:
    try{
    // The text is parsed as a double and truncated toward zero, so "12.9" becomes "12" and "-2.7"
    // becomes "-2".
    opwin.iwbeg.setText(new Integer((int)(new Double(opwin.iwbeg.getText())).doubleValue()).toString());
    }
    catch(Exception ex) {   }
    break;
    
    case IWEND:
    try{
    opwin.iwend.setText(new Integer((int)(new Double(opwin.iwend.getText())).doubleValue()).toString());
  }
  catch(Exception ex) {  }
    break;
    
    case TRUNC:
    try{
    opwin.nbTrunc.setText(new Integer((int)(new Double(opwin.nbTrunc.getText())).doubleValue()).toString());
    }
    catch(Exception ex) {   }
    break;


    default: break;

    }


  }



  /** Dialog window interface.
   * @param title a String the message.
   */
  private File getFileName(final String title) {
    final JFileChooser fc = new JFileChooser();
    final File currentDirectory = new File(quasar.mrui.options.getPriorDirPath());
    fc.setCurrentDirectory(currentDirectory);
    final FileFilter[] filters = fc.getChoosableFileFilters();
    // All default filters, including the accept-all one, are removed, so only directories and .op
    // files are listed.
    for (int i = 0; i < filters.length; i++) fc.removeChoosableFileFilter(filters[i]);
    fc.addChoosableFileFilter(new ModelFilterTable());
    final int returnVal = fc.showDialog(quasar, title);
    if(returnVal == JFileChooser.APPROVE_OPTION) {
      fc.validate();
      final File file = fc.getSelectedFile();
      if (file != null) {
	if (quasar.mrui.preferences.useLastPrior) quasar.mrui.preferences.lastPriorDirectory = file.getParent();
	Mrui.logger.info(title+": " + file.getName());
      }
      return file;
    }
    // Returns null on cancel; callers then skip loading or saving.
    return null;
  }
  
  /** FilterTable utility class.
   * @see mrui.Mrui
   */
  
  
   private class ModelFilterTable extends FileFilter {
    
    /** Gets the extension of a file.
     * @param f File from which the extension must be computed.
     */
    private String getExtension(final File f) {
      String ext = "";
      final String s = f.getName();
      final int i = s.lastIndexOf('.');
      // A leading or trailing dot yields "", so ".op" is rejected while "Run.OP" is accepted.
      if ((i > 0) && (i < (s.length() - 1))) ext = s.substring(i+1).toLowerCase();
      return ext;
    }

    public boolean accept(final File f){
      if (f.isDirectory()) return true;
      final String extension = getExtension(f);
      if (extension != null) {
	if (extension.equals("op")) return true; else return false;
      }
      return false;
    }

    /** Returns the description.
     * @return a String the description.
     */
    public String getDescription() {
      return "Overall phases file (*.op)";
    }
  }


}
