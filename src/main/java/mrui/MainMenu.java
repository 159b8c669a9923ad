/*
 * Builds the main window's menu bar and keeps its Window menu in step with a list of open internal
 * frames. Each item gets its own GUIMain listener that carries an event code. The constructor
 * builds the fixed menus and records how many fixed components open the Window menu. It then
 * installs the bar on dW, disables Undo and Redo, and enables the data menus. addWindow and
 * removeWindow edit the windows vector and rebuild the menu's tail. The item at position i fires
 * SHOWWINDOW + i, and showWindow(i) looks up the frame at that same position, so menu order and
 * vector order must match.
 */
package mrui;

import java.beans.PropertyVetoException;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Menu bar of the main window. Every item fires a GUIMain event code; the Window menu lists the
 * open internal frames (codes SHOWWINDOW + index).
 */
public class MainMenu extends JMenuBar
{
   private DesktopWin dW;
   private Mrui mrui;

   /**
    * Kept public so callers can reach them; setEdit toggles both together.
    */
   public JMenuItem mUndo, mRedo;
   /**
    * Kept as fields because accessStartingMode toggles the first two and updateWindowMenu rebuilds
    * the tail of the third.
    */
   public JMenu mPreprocessing, mQuantitation, mWindow;
   /**
    * Its initial tick comes from mrui.preferences.actionsWindowVisible.
    */
   public JCheckBoxMenuItem mDisplayHistory;

   // open windows, in the order of the Window menu
   private Vector windows = new Vector();
   // number of fixed items at the top of the Window menu
   private int windowMenuFixed;

   /**
    * Builds the menus and installs itself as the menu bar of dW.
    */
   public MainMenu(DesktopWin dW, Mrui mrui) {
      this.dW = dW;
      this.mrui = mrui;

      JMenu mFile = new JMenu("File");
      addItem(mFile, "Wizard", GUIMain.WIZARD);
      addItem(mFile, "Open", GUIMain.OPENFILE);
      addItem(mFile, "Open as", GUIMain.OPENFILEAS);
      addItem(mFile, "Save", GUIMain.SAVEFILE);
      addItem(mFile, "Save as", GUIMain.SAVEFILEAS);
      addItem(mFile, "Close", GUIMain.CLOSE);
      mFile.addSeparator();
      addItem(mFile, "Publish", GUIMain.PUBLISH);
      addItem(mFile, "Close working window", GUIMain.CLOSEWORKWIN);
      mFile.addSeparator();
      addItem(mFile, "Exit", GUIMain.EXIT);
      add(mFile);

      JMenu mEdit = new JMenu("Edit");
      mUndo = addItem(mEdit, "Undo", GUIMain.UNDO);
      mRedo = addItem(mEdit, "Redo", GUIMain.REDO);
      add(mEdit);

      // The names are the operation names GUIMain passes to Mrui.preprocessing.
      mPreprocessing = new JMenu("Preprocessing");
      addItem(mPreprocessing, "PHASE", GUIMain.PHASEWINDOW);
      addItem(mPreprocessing, "APODIZEVIEW", GUIMain.APODIZEVIEWWINDOW);
      addItem(mPreprocessing, "ZEROVIEW", GUIMain.ZEROVIEWWINDOW);
      mPreprocessing.addSeparator();
      addItem(mPreprocessing, "HARDPHASEALL", GUIMain.HARDPHASEALL);
      addItem(mPreprocessing, "HARDPHASESIGNAL", GUIMain.HARDPHASESIGNAL);
      addItem(mPreprocessing, "HARDPHASEWATER", GUIMain.HARDPHASEWATER);
      addItem(mPreprocessing, "HARDPHASEPEAK", GUIMain.HARDPHASEPEAK);
      mPreprocessing.addSeparator();
      addItem(mPreprocessing, "SVDFILTER", GUIMain.SVDFILTER);
      addItem(mPreprocessing, "SVDFILTER (PROPACK)", GUIMain.SVDPropack);
      addItem(mPreprocessing, "SVDREF", GUIMain.SVDREF);
      addItem(mPreprocessing, "FIRFILTER", GUIMain.FIRFILTER);
      addItem(mPreprocessing, "ERFILTER", GUIMain.ERFILTER);
      addItem(mPreprocessing, "CADZOW", GUIMain.CADZOW);
      mPreprocessing.addSeparator();
      addItem(mPreprocessing, "ZEROFILLING", GUIMain.ZEROFILLING);
      addItem(mPreprocessing, "TRUNCATE", GUIMain.TRUNCATE);
      addItem(mPreprocessing, "APODIZE", GUIMain.APODIZE);
      addItem(mPreprocessing, "DC_CORRECT", GUIMain.DC_CORRECT);
      addItem(mPreprocessing, "TIMESHIFT", GUIMain.TIMESHIFT);
      mPreprocessing.addSeparator();
      addItem(mPreprocessing, "FREQUENCYSHIFT", GUIMain.FREQUENCYSHIFT);
      addItem(mPreprocessing, "ALIGNWATER", GUIMain.ALIGNWATER);
      addItem(mPreprocessing, "BASELINE", GUIMain.BASELINE);
      addItem(mPreprocessing, "CONVOLUTION", GUIMain.CONVOLUTION);
      mPreprocessing.addSeparator();
      addItem(mPreprocessing, "SUM", GUIMain.SUM);
      addItem(mPreprocessing, "SUBSTRACT", GUIMain.SUB);
      addItem(mPreprocessing, "MULTIPLY", GUIMain.MULTIPLY);
      addItem(mPreprocessing, "DIVIDE", GUIMain.DIVIDE);
      addItem(mPreprocessing, "NORMALIZE", GUIMain.NORMALIZE);
      addItem(mPreprocessing, "ADDFID", GUIMain.ADDFID);
      addItem(mPreprocessing, "CLOSEFID", GUIMain.CLOSESIGNALS);
      addItem(mPreprocessing, "CONJUGATE", GUIMain.CONJUGATE);
      mPreprocessing.addSeparator();
      addItem(mPreprocessing, "ECHO2FIDLEFT", GUIMain.ECHO2FIDLEFT);
      addItem(mPreprocessing, "ECHO2FIDRIGHT", GUIMain.ECHO2FIDRIGHT);
      addItem(mPreprocessing, "ECHO2FIDBOTH", GUIMain.ECHO2FIDBOTH);
      mPreprocessing.addSeparator();
      addItem(mPreprocessing, "GABOR", GUIMain.VIEW_GABOR);
      add(mPreprocessing);

      mQuantitation = new JMenu("Quantitation");
      addItem(mQuantitation, "VARPRO", GUIMain.STARTVARPRO);
      addItem(mQuantitation, "AMARES", GUIMain.STARTAMARES);
      addItem(mQuantitation, "HSVD", GUIMain.STARTHSVD);
      addItem(mQuantitation, "HLSVD", GUIMain.STARTHLSVD);
      addItem(mQuantitation, "HTLS", GUIMain.STARTHTLS);
      addItem(mQuantitation, "HLTLS", GUIMain.STARTHLTLS);
      addItem(mQuantitation, "LPSVD", GUIMain.STARTLPSVD);
      addItem(mQuantitation, "QUEST", GUIMain.STARTQUASAR);
      add(mQuantitation);

      JMenu mOptions = new JMenu("Options");
      addItem(mOptions, "Memory", GUIMain.MEMORY);
      addItem(mOptions, "Options", GUIMain.OPTIONS);
      add(mOptions);

      mWindow = new JMenu("Window");
      addItem(mWindow, "Minimize all", GUIMain.MINIMIZEALL);
      addItem(mWindow, "Close all", GUIMain.CLOSEALL);
      // Built by hand rather than through addItem, since addItem only makes plain JMenuItems.
      mDisplayHistory = new JCheckBoxMenuItem("Display history", mrui.preferences.actionsWindowVisible);
      mDisplayHistory.addActionListener(new GUIMain(GUIMain.TOGGLE_HISTORY_VISIBLE, this, mrui));
      mWindow.add(mDisplayHistory);
      mWindow.addSeparator();
      // Counts the four fixed components (Minimize all, Close all, the check box and the
      // separator). It must be taken after the separator and before any window is listed, because
      // updateWindowMenu deletes everything from this index on.
      windowMenuFixed = mWindow.getMenuComponentCount();
      add(mWindow);

      JMenu mHelp = new JMenu("Help");
      addItem(mHelp, "Help index", GUIMain.HELPINDEX);
      addItem(mHelp, "Online help", GUIMain.ONLINEHELP);
      addItem(mHelp, "About", GUIMain.ABOUT);
      add(mHelp);

      dW.setJMenuBar(this);
      // Undo and Redo start disabled until setEdit(true) is called.
      setEdit(false);
      // Must run after mPreprocessing and mQuantitation exist, since it dereferences both.
      accessStartingMode();
   }

   /**
    * Returns the item so the constructor can keep Undo and Redo.
    */
   private JMenuItem addItem(JMenu menu, String name, int code) {
      JMenuItem item = new JMenuItem(name);
      item.addActionListener(new GUIMain(code, this, mrui));
      menu.add(item);
      return item;
   }

   /**
    * Lists a window in the Window menu; null and windows already listed are ignored, and at most
    * SHOWWINDOWMAX - SHOWWINDOW windows are listed.
    */
   public void addWindow(JInternalFrame win) {
      // The cap keeps the highest code fired, SHOWWINDOW + size - 1, below SHOWWINDOWMAX. With
      // room for N frames, frame N + 1 is silently left off the menu.
      if (win == null || windows.contains(win)
            || windows.size() >= GUIMain.SHOWWINDOWMAX - GUIMain.SHOWWINDOW) {
         return;
      }
      windows.addElement(win);
      updateWindowMenu();
   }

   /* Takes a window off the Window menu */
   public void removeWindow(JInternalFrame win) {
      // removeElement returns false for a frame that is not listed, so the menu is rebuilt only on
      // a real change. Later frames shift down one index, and the rebuild renumbers them.
      if (windows.removeElement(win)) {
         updateWindowMenu();
      }
   }

   /* Brings the window of the given Window menu index to the front */
   public void showWindow(int index) {
      // Indices out of range are ignored, for example a code fired from a menu that is now stale.
      if (index < 0 || index >= windows.size()) {
         return;
      }
      JInternalFrame win = (JInternalFrame)windows.elementAt(index);
      try {
         // An iconified frame is restored first so it can be shown and selected.
         if (win.isIcon()) {
            win.setIcon(false);
         }
         win.setVisible(true);
         win.setSelected(true);
      } catch (PropertyVetoException e) {
         // A vetoed selection is only logged; the frame is still activated below.
         Mrui.logger.warning("Error in MainMenu showWindow: ", e);
      }
      DesktopWin.manager.activateFrame(win);
   }

   /* Enables the menus for the windows now open: preprocessing and quantitation need the 1D window */
   public void accessStartingMode() {
      // Both menus follow the static DesktopWin.bMode1DWinPresent flag. This also runs after every
      // Window menu rebuild, so listing or removing a window refreshes them.
      mPreprocessing.setEnabled(DesktopWin.bMode1DWinPresent);
      mQuantitation.setEnabled(DesktopWin.bMode1DWinPresent);
   }

   /* Enables or disables Undo and Redo */
   public void setEdit(boolean enabled) {
      mUndo.setEnabled(enabled);
      mRedo.setEnabled(enabled);
   }

   private void updateWindowMenu() {
      // Removes the listed windows one at a time at windowMenuFixed until only the fixed
      // components remain.
      while (mWindow.getMenuComponentCount() > windowMenuFixed) {
         mWindow.remove(windowMenuFixed);
      }
      for (int i = 0; i < windows.size(); i++) {
         JInternalFrame win = (JInternalFrame)windows.elementAt(i);
         // Labels count from 1 while codes count from 0: the first frame reads "1 <title>" and
         // fires SHOWWINDOW + 0.
         JMenuItem item = new JMenuItem((i + 1) + " " + win.getTitle());
         // New listeners are created on each rebuild because a frame's index, and so its code,
         // changes when an earlier frame is removed.
         item.addActionListener(new GUIMain(GUIMain.SHOWWINDOW + i, this, mrui));
         mWindow.add(item);
      }
      accessStartingMode();
   }
}
