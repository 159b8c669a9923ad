/*
 * Command dispatcher for the desktop window: each instance is an ActionListener bound at
 * construction to one integer command code, and actionPerformed ignores the incoming event and
 * switches on that code to drive the Mrui application object. Branches cover wizard mode
 * selection, file and exit handling, undo and redo, preprocessing steps, quantification methods,
 * options, help and internal-window management. Preprocessing steps are requested by passing a
 * keyword string to mrui.preprocessing, and many are followed by a refresh of the 1D window. State
 * is shared through the static Mrui.mainWindow, Mrui.history and Mrui.logger and the static
 * DesktopWin presence flags, so every listener sees the same windows and undo history.
 */
package mrui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * <p><b>Title:</b> Mrui</p>
 * <p><b>Description:</b> Object that handle the action for all widgets of Desktop Window</p>
  */

public class GUIMain implements ActionListener {

  /**
   * Command code chosen at construction; it alone selects the branch taken in actionPerformed, so
   * one listener instance always performs the same action.
   */
  protected int typeEvent;
  protected Object obj;
  /**
   * Application object the branches act on. The two-argument constructor leaves it null, so a
   * listener whose branch dereferences mrui must be built with the three-argument constructor.
   */
  protected Mrui mrui;

  //Wizard
  public static final int WIZARD_1D = 1;
  public static final int WIZARD_2D = 2;
  public static final int WIZARD_MRSI = 3;
  public static final int WIZARD_RESULTS = 4;
  public static final int WIZARD_BATCH = 5;
  public static final int WIZARD_SIMULATION = 6;
  public static final int WIZARD_CONFIG = 7;
  public static final int WIZARD_CLOSE = 8;
  public static final int WIZARD_BCHSIMULATION = 9;

  //menu file
  public static final int WIZARD = 100;
  /**
   * Codes are grouped by hundreds per menu (1xx file, 2xx edit, 3xx preprocessing windows, 4xx
   * preprocessing, 5xx quantification, 6xx options, 7xx help, 8xx internal windows), and each
   * value must stay unique because it is a switch label.
   */
  public static final int OPENFILE = 101;
  public static final int OPENFILEAS = 102;
  public static final int SAVEFILE = 103;
  public static final int SAVEFILEAS = 104;
  public static final int CLOSE = 105;
  public static final int PUBLISH = 106;
  public static final int CLOSEWORKWIN = 107;
  public static final int EXIT = 108;

  //menu edition
  public static final int UNDO = 200;
  public static final int REDO = 201;

  //menu preprocessing
  public static final int PHASEWINDOW = 301;
  public static final int APODIZEVIEWWINDOW = 302;
  public static final int ZEROVIEWWINDOW = 303;

  //menu window
  public static final int TOGGLE_HISTORY_VISIBLE = 304;
  
  //Pre-processing
  public static final int HARDPHASEALL = 400;
  public static final int HARDPHASESIGNAL = 401;
  public static final int HARDPHASEWATER = 402;
  public static final int HARDPHASEPEAK = 403;
  public static final int SVDFILTER = 404;
  public static final int SVDPropack = 430;
  public static final int SVDREF = 429;
  public static final int FIRFILTER = 405;
  public static final int ZEROFILLING = 406;
  public static final int TRUNCATE = 407;
  public static final int CADZOW = 408;
  public static final int ERFILTER = 409;
  public static final int APODIZE = 410;
  public static final int DC_CORRECT = 411;
  public static final int FREQUENCYSHIFT = 412;
  public static final int ALIGNWATER = 413;
  public static final int BASELINE = 414;
  public static final int CONVOLUTION = 415;
  public static final int SUM = 416;
  public static final int SUB = 417;
  public static final int MULTIPLY = 418;
  public static final int DIVIDE = 419;
  public static final int NORMALIZE = 420;
  public static final int ADDFID = 421;
  public static final int CLOSESIGNALS = 422;
  public static final int CONJUGATE = 423;
  public static final int ECHO2FIDLEFT = 424;
  public static final int ECHO2FIDRIGHT = 425;
  public static final int ECHO2FIDBOTH = 426;
  public static final int VIEW_GABOR = 427;
  public static final int TIMESHIFT = 428;

  //Quantification method
  public static final int STARTVARPRO = 500;
  public static final int STARTAMARES = 501;
  public static final int STARTHSVD = 502;
  public static final int STARTHLSVD = 503;
  public static final int STARTHTLS = 504;
  public static final int STARTHLTLS = 505;
  public static final int STARTLPSVD = 506;
  public static final int STARTQUASAR = 507;

  //Options
  public static final int MEMORY = 600;
  public static final int OPTIONS=601;
  public static final int OPTIONS_CANCEL=602;

  //Help
  public static final int HELPINDEX = 700;
  public static final int ONLINEHELP = 701;
  public static final int ABOUT = 702;

  //Internal Windows
  public static final int MINIMIZEALL = 800;
  public static final int CLOSEALL = 801;
  /**
   * Base of a code range rather than a single command: codes from 802 up to but not including
   * SHOWWINDOWMAX fall to the default branch and select window index typeEvent - 802, so 805 shows
   * window 3.
   */
  public static final int SHOWWINDOW = 802;//Last is 802. Max is 819
  public static final int SHOWWINDOWMAX = 820;

  /**
   * No case matches 65535 and it lies above the window range, so a listener built with this code
   * does nothing when fired.
   */
  public static final int NONE = 65535;

  /**
   * Full constructor storing the application object that most branches need.
   */
  GUIMain(int e, Object o,Mrui mrui) {
    this.mrui=mrui;
    typeEvent = e;
    obj = o;
  }
  /**
   * Leaves mrui null; the reference is dereferenced by most branches and by the default window
   * branch.
   */
  GUIMain(int e, Object o) {
    typeEvent = e;
    obj = o;
  }

  /**
   * The ActionEvent argument is not read; the behaviour depends only on the code fixed at
   * construction, and the locals below are only used by the undo and redo branches.
   */
  public void actionPerformed(ActionEvent e) {

  double zeroOrder;
  double beginTime;
  double apodize;
  int zeroFilling;
  int truncBefore;

    switch (typeEvent) {
      // Every wizard choice hides the wizard before switching the application into the chosen
      // mode.
      case WIZARD_1D:
        mrui.wizard.hide();
        mrui.Mode1D();
        break;

      // Only hides the wizard; no mode is started for this choice.
      case WIZARD_2D:
        mrui.wizard.hide();
        break;

      case WIZARD_MRSI:
        mrui.wizard.hide();
        mrui.modeMrsi();
        break;

      case WIZARD_RESULTS:
        mrui.wizard.hide();
        mrui.modeResults();
        break;

      case WIZARD_BATCH:
        mrui.wizard.hide();
        mrui.modeBatch();
        break;

      case WIZARD_SIMULATION:
        Mrui.logger.info("Simulation launched from Wizard...");
        mrui.wizard.hide();
        mrui.simulation();
        break;

      case WIZARD_BCHSIMULATION:
                Mrui.logger.info("BCH Simulation launched from Wizard...");
                mrui.wizard.hide();
                mrui.bchsimulation();
                break;
            
      case WIZARD_CONFIG:
        mrui.wizard.hide();
        mrui.configuration();
        break;

      // Window geometry is recorded before disposal, and preferences are saved only when automatic
      // saving is enabled; System.exit ends the process, so the break is never reached.
      case WIZARD_CLOSE:
        mrui.wizard.hide();
        mrui.mainWindow.changeSizeOfWindow();
        mrui.mainWindow.dispose();

        if (mrui.preferences.automaticallySavePreferences)
          mrui.savePreferences();

        System.exit(0);
        break;
      // Returning to the wizard closes every internal window and saves preferences first, so the
      // wizard reopens on an empty desktop.
      case WIZARD:
        mrui.mainWindow.closeAllWindows(mrui);

        if (mrui.preferences.automaticallySavePreferences)
          mrui.savePreferences();

        mrui.wizard.show();
        break;

      // Opening a file clears the desktop and reuses the same 1D mode entry point as the wizard's
      // 1D choice.
      case OPENFILE:
        mrui.mainWindow.closeAllWindows(mrui);
        mrui.Mode1D();
        break;

      case OPENFILEAS:
        mrui.mainWindow.closeAllWindows(mrui);
        mrui.openFileAs();
        break;

      case SAVEFILE:
        Mrui.logger.info("Save File");
        mrui.saveFile();
        break;

      case SAVEFILEAS:
        Mrui.logger.info("Save File As");
        mrui.saveFileAs();
        break;


      case CLOSE:
        // Logs the desktop window presence flags before they are changed by closing all windows.
        Mrui.logger.info("Sim: " + DesktopWin.bSimWinPresent);
        Mrui.logger.info("Mode1D: " + DesktopWin.bMode1DWinPresent);
        Mrui.logger.info("bConvWinPresent: " + DesktopWin.bConvWinPresent);
        mrui.mainWindow.closeAllWindows(mrui);
        break;

      case PUBLISH:

        // The active window state picks which exporter runs, so the result depends on which
        // internal window has focus when the command fires.
        int activeState = mrui.mainWindow.getActiveState();

        Mrui.logger.info("Publishing State : " + activeState);
        // The 1D window and a preprocessing both publish the 1D view. Any state without a case
        // here publishes nothing.
        switch (activeState) {
          case DesktopWin.WIN1D_ACTIVE:
          case DesktopWin.PREPROCESSING_ACTIVE:
            mrui.export.publish1D();
            break;
          case DesktopWin.RESULTSWIN_ACTIVE:
            mrui.export.publishQResults();
            break;
          case DesktopWin.SIMWIN_ACTIVE:
            mrui.export.publishSimulation();
            break;
          case DesktopWin.GABORWIN_ACTIVE:
            mrui.export.publishGabor();
            break;
          case DesktopWin.PARAMEVOL_ACTIVE:
            mrui.export.publishParamEvolution();
            break;
          case DesktopWin.ERROR_ACTIVE:
            mrui.export.publishErrors();
            break;
          case DesktopWin.MRSIWIN_ACTIVE:
            mrui.export.publishMrsi();
            break;
        }
        break;
      // Only writes a log line; no window is closed here.
      case CLOSEWORKWIN:
        Mrui.logger.info("Close Working Window");
        break;

      // Same shutdown sequence as closing from the wizard, without hiding the wizard first.
      case EXIT:
        mrui.mainWindow.changeSizeOfWindow();
        mrui.mainWindow.dispose();

        if (mrui.preferences.automaticallySavePreferences)
          mrui.savePreferences();

        System.exit(0);
        break;

      case UNDO:

        // View settings are captured before undoState runs, because restoring a history state can
        // overwrite them; they are then reapplied on top of the restored data.
        zeroOrder = mrui.data.zeroOrderPhase;
        beginTime = mrui.data.beginTime;
        apodize = mrui.data.apodizeView;
        zeroFilling = mrui.data.zeroFillingView;
        truncBefore = mrui.data.truncateInPrepro;

        // When an undo is available, the begin time is shifted by one time step per point of
        // change in truncation, so stepTime 0.5 with truncation going from 10 to 4 moves beginTime
        // by 0.5 * (4 - 10) = -3. The saved zero-order phase and shifted begin time are then
        // reapplied through phaseView.prepro, followed by the saved apodization and zero filling.
        if (Mrui.history.undoState())  {
          int truncAfter = mrui.data.truncateInPrepro;
          beginTime += mrui.data.stepTime * (truncAfter - truncBefore);
          Mrui.mainWindow.phaseView.prepro(zeroOrder, beginTime);
          mrui.data.setApodizeView(apodize);
          mrui.data.setZeroFillingView(zeroFilling);

          // The 1D window is refreshed only when the presence flag says it exists.
          if (DesktopWin.bMode1DWinPresent) {
            Mrui.mainWindow.mode1DWin.update();
            Mrui.mainWindow.mode1DWin.graph.calculatePreprocessing();
          }
        } else
          Mrui.logger.info("UNDO NOT AVAILABLE");
        break;

      case REDO:

        // Mirrors the undo branch: settings are snapshotted first, then reapplied with the begin
        // time shifted by the truncation difference after redoState succeeds.
        zeroOrder = mrui.data.zeroOrderPhase;
        beginTime = mrui.data.beginTime;
        apodize = mrui.data.apodizeView;
        zeroFilling = mrui.data.zeroFillingView;
        truncBefore = mrui.data.truncateInPrepro;

        if (Mrui.history.redoState()) {
          int truncAfter = mrui.data.truncateInPrepro;
          beginTime += mrui.data.stepTime * (truncAfter - truncBefore);
          Mrui.mainWindow.phaseView.prepro( zeroOrder, beginTime);
          mrui.data.setApodizeView(apodize);
          mrui.data.setZeroFillingView(zeroFilling);

          if (DesktopWin.bMode1DWinPresent) {
            Mrui.mainWindow.mode1DWin.update();
            Mrui.mainWindow.mode1DWin.graph.calculatePreprocessing();
          }
        } else
          Mrui.logger.info("REDO NOT AVAILABLE");
        break;

      case PHASEWINDOW:
        mrui.preprocessing("PHASE");
        break;

      case APODIZEVIEWWINDOW:
        mrui.preprocessing("APODIZEVIEW");
        break;

      case ZEROVIEWWINDOW:
        mrui.preprocessing("ZEROVIEW");
        break;

      case TOGGLE_HISTORY_VISIBLE:
     	  // Copies the menu item's check state into the preferences, then applies that preference,
     	  // so the stored setting and the visible history window stay in step.
     	  if (Mrui.mainWindow.menu.mDisplayHistory.isSelected()) 
     		 mrui.preferences.actionsWindowVisible=true;
     	  else
     		  mrui.preferences.actionsWindowVisible=false; 

         // Apply setting
     	  Mrui.mainWindow.setHistoryVisible(mrui.preferences.actionsWindowVisible);  
     	  
     	  Mrui.logger.info("GUIMAIN : Toggle.");
     	  break;

      // The hard-phase and filter branches refresh the 1D window right after preprocessing.
      case HARDPHASEALL:        mrui.preprocessing("HARDPHASEALL");
      Mrui.mainWindow.mode1DWin.update();
      break;

      case HARDPHASESIGNAL:
        // With one signal or none, per-signal phasing falls back to phasing all signals.
        if (mrui.data.getSignalsNb() > 1)
          mrui.preprocessing("HARDPHASESIGNAL");
        else
          mrui.preprocessing("HARDPHASEALL");

        Mrui.mainWindow.mode1DWin.update();
        break;

      case HARDPHASEWATER:      mrui.preprocessing("HARDPHASEWATER");
      Mrui.mainWindow.mode1DWin.update();
      break;

      case HARDPHASEPEAK:       mrui.preprocessing("HARDPHASEPEAK");
      Mrui.mainWindow.mode1DWin.update();
      break;

      case SVDFILTER:
      	// SVDFILTER and SVDPropack run the same preprocessing keyword; the flag on mainWindow, set
      	// before the call, is what distinguishes the two, so it must be assigned first.
      	Mrui.mainWindow.bHLSVDPropackChosen=false;
      	mrui.preprocessing("SVDFILTER");
      	Mrui.mainWindow.mode1DWin.update();
      	break;

      case SVDPropack:
      	Mrui.mainWindow.bHLSVDPropackChosen=true;
        mrui.preprocessing("SVDFILTER");
        System.out.println("Lancement de hlsvd propack");
        Mrui.mainWindow.mode1DWin.update();
        break;

      case SVDREF:
        mrui.preprocessing("SVDREF");
        Mrui.mainWindow.mode1DWin.update();
        break;

      case FIRFILTER:
        mrui.preprocessing("FIRFILTER");
        Mrui.mainWindow.mode1DWin.update();
        break;

      case ZEROFILLING:
        mrui.preprocessing("ZEROFILLING");
        Mrui.mainWindow.mode1DWin.update();
        break;

      case TRUNCATE:
        mrui.preprocessing("TRUNCATE");
        Mrui.mainWindow.mode1DWin.update();
        break;

      case CADZOW:              mrui.preprocessing("CADZOW");
      Mrui.mainWindow.mode1DWin.update();
      break;

      case ERFILTER:            mrui.preprocessing("ERFILTER");
      Mrui.mainWindow.mode1DWin.update();
      break;

      // These branches, unlike their neighbours, do not refresh the 1D window after preprocessing.
      case APODIZE:             mrui.preprocessing("APODIZE");            break;
      case DC_CORRECT:          mrui.preprocessing("DC_CORRECT");         break;
      case FREQUENCYSHIFT:      mrui.preprocessing("FREQUENCYSHIFT");     break;
      case ALIGNWATER:          mrui.preprocessing("ALIGNWATER");         break;
      case BASELINE:            mrui.preprocessing("BASELINE");           break;

      case CONVOLUTION:         mrui.preprocessing("CONVOLUTION");
      Mrui.mainWindow.mode1DWin.update();
      break;

      case SUM:
        mrui.preprocessing("SUM");
        Mrui.mainWindow.mode1DWin.update();
        break;

      // Some keywords differ from the constant names, e.g. SUB sends "SUBSTRACT" and CLOSESIGNALS
      // sends "CLOSEFID"; the keyword string, not the constant, is what preprocessing receives.
      case SUB:                 mrui.preprocessing("SUBSTRACT");          break;
      case MULTIPLY:            mrui.preprocessing("MULTIPLY");           break;
      case DIVIDE:              mrui.preprocessing("DIVIDE");             break;
      case NORMALIZE:           mrui.preprocessing("NORMALIZE");          break;
      case ADDFID:              mrui.preprocessing("ADDFID");             break;
      case CLOSESIGNALS:        mrui.preprocessing("CLOSEFID");           break;
      case CONJUGATE:           mrui.preprocessing("CONJUGATE");          break;

      case ECHO2FIDLEFT:        mrui.preprocessing("ECHO2FIDLEFT");
      Mrui.mainWindow.mode1DWin.update();
      break;

      case ECHO2FIDRIGHT:       mrui.preprocessing("ECHO2FIDRIGHT");
      Mrui.mainWindow.mode1DWin.update();
      break;

      case ECHO2FIDBOTH:        mrui.preprocessing("ECHO2FIDBOTH");
      Mrui.mainWindow.mode1DWin.update();
      break;

      // Opens the Gabor view of the 1D data instead of running a preprocessing step.
      case VIEW_GABOR:          mrui.Mode1DGabor();                       break;

      case TIMESHIFT:           mrui.preprocessing("TIMESHIFT");          break;


      case STARTVARPRO:
        Mrui.logger.info("Starting Varpro");
        mrui.varpro();
        break;

      case STARTAMARES:
        Mrui.logger.info("Starting Amares");
        mrui.amares();
        break;

      // Echo data is first confirmed with the user; on Yes the echoes are converted to FIDs using
      // their right half before HSVD runs, and on No nothing is quantified. The 1D window is
      // refreshed in either case.
      case STARTHSVD:

        Mrui.logger.info("Starting Hsvd");

        if (!mrui.data.areEchoes)
          mrui.hsvd();
        else {

          int val = JOptionPane.showConfirmDialog(
              Mrui.mainWindow,
              "To quantify with HSVD, the right part of the echo(es) will"+
          " be taken. The left part is thrown away. Continue?",
          "Confirm", JOptionPane.YES_NO_OPTION);

          if (val == JOptionPane.YES_OPTION) {
            mrui.preprocessing("ECHO2FIDRIGHT");
            mrui.hsvd();
          }
          Mrui.mainWindow.mode1DWin.update();
        }
        break;

      // Same echo confirmation and right-half conversion as the HSVD branch, then HLSVD.
      case STARTHLSVD:

        Mrui.logger.info("Starting Hlsvd");

        if (!mrui.data.areEchoes)
          mrui.hlsvd();
        else {

          int val = JOptionPane.showConfirmDialog(
              Mrui.mainWindow,
              "To quantify with HLSVD, the right part of the echo(es) will"+
          " be taken. The left part is thrown away. Continue?",
          "Confirm", JOptionPane.YES_NO_OPTION);

          if (val == JOptionPane.YES_OPTION) {
            mrui.preprocessing("ECHO2FIDRIGHT");
            mrui.hlsvd();
          }
          Mrui.mainWindow.mode1DWin.update();
        }
        break;

      // Same echo confirmation and right-half conversion as the HSVD branch, then HTLS.
      case STARTHTLS:

        Mrui.logger.info("Starting Htls");

        if (!mrui.data.areEchoes)
          mrui.htls();
        else {

          int val = JOptionPane.showConfirmDialog(
              Mrui.mainWindow,
              "To quantify with HTLS, the right part of the echo(es) will"+
          " be taken. The left part is thrown away. Continue?",
          "Confirm", JOptionPane.YES_NO_OPTION);

          if (val == JOptionPane.YES_OPTION) {
            mrui.preprocessing("ECHO2FIDRIGHT");
            mrui.htls();
          }
          Mrui.mainWindow.mode1DWin.update();
        }
        break;

      // Same echo confirmation and right-half conversion as the HSVD branch, then HLTLS.
      case STARTHLTLS:

        Mrui.logger.info("Starting Hltls");

        if (!mrui.data.areEchoes)
          mrui.hltls();
        else {

          int val = JOptionPane.showConfirmDialog(
              Mrui.mainWindow,
              "To quantify with HLTLS, the right part of the echo(es) will"+
          " be taken. The left part is thrown away. Continue?",
          "Confirm", JOptionPane.YES_NO_OPTION);

          if (val == JOptionPane.YES_OPTION) {
            mrui.preprocessing("ECHO2FIDRIGHT");
            mrui.hltls();
          }
          Mrui.mainWindow.mode1DWin.update();
        }
        break;

      // Same echo confirmation and right-half conversion as the HSVD branch, then LPSVD.
      case STARTLPSVD:

        Mrui.logger.info("Starting Lpsvd");

        if (!mrui.data.areEchoes) {
          mrui.lpsvd();
        } else {

          int val = JOptionPane.showConfirmDialog(
              Mrui.mainWindow,
              "To quantify with LPSVD, the right part of the echo(es) will"+
          " be taken. The left part is thrown away. Continue?",
          "Confirm", JOptionPane.YES_NO_OPTION);

          if (val == JOptionPane.YES_OPTION) {
            mrui.preprocessing("ECHO2FIDRIGHT");
            mrui.lpsvd();
          }
          Mrui.mainWindow.mode1DWin.update();
        }
        break;

      case STARTQUASAR:
        Mrui.logger.info("Starting Quest");
// Any exception thrown by the quantification is caught and printed, so the listener returns
// normally to the Swing event thread.
try{
        mrui.quasar();
}
catch(Exception qe){
qe.printStackTrace();
}
        break;

      case MEMORY:
        Mrui.mainWindow.memoryDialog();
        break;

      // Opens the same configuration dialog as the wizard's configuration choice.
      case OPTIONS:
        mrui.configuration();
        break;

      // Hides the options dialog.
      case OPTIONS_CANCEL:
      	mrui.optionsDialog.hide();
      	break;

      case HELPINDEX:
        mrui.showHelpIndex();
        break;

      case ONLINEHELP:
        mrui.showOnlineHelp();
        break;

      case ABOUT:
        mrui.showAbout();
        break;

      case MINIMIZEALL:
        mrui.mainWindow.minimizeAllWindows(mrui);
        break;

      case CLOSEALL:
        mrui.mainWindow.closeAllWindows(mrui);
        break;

      default:
        // Window codes 802 through 819 map to a window index by subtracting the base; any other
        // code without a case does nothing.
        if ((typeEvent>=SHOWWINDOW)&&(typeEvent<SHOWWINDOWMAX))
          mrui.mainWindow.menu.showWindow(typeEvent - SHOWWINDOW);
        break;
      
    }
  }

}
