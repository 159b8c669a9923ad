/*
 * Builds the main application frame, which hosts a JDesktopPane holding one internal frame per
 * working mode (simulation, 1D time series, Gabor, quantitation, results, MRSI) and opens, focuses
 * and closes those frames on request. Each open method creates a frame, adds it to the desktop at
 * a chosen layer, registers it with the window menu, switches the toolbar mode and activates it
 * through the shared desktop manager. Each close method undoes those steps and usually hands focus
 * back to the window that was underneath. Public static presence flags record which frames exist:
 * the open methods set them, the close methods clear them, and closeAllWindows reads them to
 * decide which close methods to run. getActiveState turns the current focus and flags into one of
 * the integer codes declared at the top of the class.
 */
package mrui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;

import javax.swing.DefaultDesktopManager;
import javax.swing.DesktopManager;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import mrui.history.OutputToolBar;
import mrui.mode1dTS.CorrelationWin;
import mrui.mode1dTS.ErrorWin;
import mrui.mode1dTS.FreqEvolutionWin;
import mrui.mode1dTS.GUIMode1D;
import mrui.mode1dTS.Mode1DWin;
import mrui.mode1dTS.ParamEvolutionWin;
import mrui.mode1dTS.ResultsWin;
import mrui.modeGabor.GUIGabor;
import mrui.modeGabor.GaborParam;
import mrui.modeGabor.GaborRidgeWin;
import mrui.modeGabor.GaborWin;
import mrui.mrsi.Mrsi;
import mrui.mrsi.MrsiResultMap;
import mrui.mrsi.MrsiResultTable;
import mrui.quantitation.Varpro;
import mrui.quantitation.amares.view.Amares;
import mrui.quantitation.quest.view.Quasar;
import mrui.simBch.BchWin;
import mrui.simBch.GUIBch;
import mrui.simBch.GUISeq;
import mrui.simBch.SeqWin;
import mrui.simulation.GUIPeak;
import mrui.simulation.GUISim;
import mrui.simulation.PeakWin;
import mrui.simulation.SimuWin;
import mrui.simulation.Simulation;
import mrui.simulation.cramer.view.Cramer;
import mrui.view.ApodizeView;
import mrui.view.PhaseView;
import mrui.view.ZeroView;

 /**
  * Creates all windows with graphical interface to jMRUI.
  *
  */
 
 public class DesktopWin extends JFrame {
	  
            // States for helping with GUI consistency
            // possible active states
            public static final int NOTHING_ACTIVE = 0;
            /**
             * Codes returned by getActiveState. The values jump from 15 to 23, so callers should
             * compare against these names rather than assume a continuous range.
             */
            public static final int WIN1D_ACTIVE = 1;
            public static final int CONV_ACTIVE = 2;
            public static final int RESULTSWIN_ACTIVE = 3;
            public static final int SIMWIN_ACTIVE = 4;
            public static final int FREQEVOL_ACTIVE = 5;
            public static final int FIDWIN_ACTIVE = 6;
            public static final int GABORWIN_ACTIVE = 7;
            public static final int AMARESTS_ACTIVE = 8;
            public static final int AMARESPK_ACTIVE = 9;
            public static final int DETAILSPK_ACTIVE = 10;
            public static final int DETAILSSV_ACTIVE = 11;
            public static final int EXPLORWIN_ACTIVE = 12;
            public static final int PARAMEVOL_ACTIVE = 13;
            public static final int ERROR_ACTIVE = 14;
            public static final int OVERALLPHASES_ACTIVE = 15;
            public static final int MRSIWIN_ACTIVE = 20;    
            public static final int QUASARTS_ACTIVE = 21;
            public static final int QUASARPK_ACTIVE = 22;	
            public static final int PREPROCESSING_ACTIVE = 23;    

            /**
             * Shared application object. Preferences, loaded data, the MRSI mode flag and the
             * history are all read from it.
             */
            private Mrui mrui;
            /**
             * The single pane that holds every internal frame. It is static, so each construction
             * of this class replaces it.
             */
            static JDesktopPane desktop;
            /**
             * Assigned in the constructor. Nearly every open and close method calls activateFrame
             * on it, so no such method may run before construction finishes.
             */
            public static DesktopManager manager;
            /**
             * The constructor creates menu and toolBar before its first setComment call, because
             * setComment writes into toolBar.message.
             */
            public MainMenu menu;
            public MainToolBar toolBar;	
            public OutputToolBar outputBar;	
            /**
             * The three view dialogs are built once in the constructor. They are disposed when the
             * 1D window closes, when results close with no 1D window, and in closeAllWindows.
             */
            public PhaseView phaseView;
            public ApodizeView apodizeView;
            public ZeroView zeroView;
            
            /**
             * References to the current frames. Only mode1DWin and mrsi are set back to null on
             * close. getActiveState checks isActive on the others, so a closed frame left in a
             * field is not reported as active.
             */
            public SimuWin simWin = null;
            public PeakWin peakWin = null;
            public BchWin bchWin = null;
            public SeqWin seqWin = null;
            public Mode1DWin mode1DWin = null;
            public Amares amaresPKWin = null;
            public Cramer cramerPKWin = null;
            public Quasar quasarPKWin = null;
            public ResultsWin resultsWin = null;
            public ParamEvolutionWin paramEvolutionWin = null;
            public FreqEvolutionWin freqEvolutionWin = null;
            public ErrorWin errorWin = null;
            public GaborParam gaborParam; 
            public GaborWin gaborWin = null;
            public GaborRidgeWin ridgeWin = null;
            /**
             * One Simulation instance, shared by the simulation window, the peak window and the
             * Cramer window opened from it.
             */
            public Simulation simulation=null;
            public Mrsi mrsi=null;
            public CorrelationWin correlationWin=null;
                       
            // These Flags are used to control the existence of the different needed windows	
            public static boolean bpeakWinPresent=false;
            public static boolean bSimWinPresent=false;
            public static boolean bBchWinPresent=false;
            public static boolean bSeqWinPresent=false;
            public static boolean bMode1DWinPresent=false;			
            public static boolean bConvWinPresent=false;
            public static boolean bGaborWinPresent=false;
            public static boolean bAmaresWinPresent=false;
            public static boolean bCramerWinPresent=false;
            public static boolean bQuasarWinPresent=false;
            public static boolean bResultsWinPresent=false;
            public static boolean bParamEvolutionWinPresent=false;
            public static boolean bFreqEvolutionWinPresent=false;
            public static boolean bErrorWinPresent=false;
            public static boolean bPreprocessingPresent=false;
            public static boolean bSVDFilterPreproPresent=false;
            public static boolean bERFilterPreproPresent=false;
            public static boolean bFrequencyShiftPresent=false;
            public static boolean bCorrelationWinPresent=false;    
                      
            public boolean bHLSVDPropackChosen = false; 

			/**
            * Creates a new window that contains all child windows.
             */
            public DesktopWin(Mrui mrui) {
                
            	super("jMRUI v.2.2");
            	// ImageIcon(String) reads the image as a file path, so it resolves against the
            	// process working directory, not the classpath.
            	setIconImage(new ImageIcon("images/MRUI.gif").getImage());
            	this.mrui= mrui;
                		
            	// set preferences
            	setBounds(mrui.preferences.mainWinBounds);

            	// The pane is created before the toolbar and menu because they receive this frame
            	// and may reach the desktop through it.
            	desktop = new JDesktopPane();
            	getContentPane().add(desktop);
       		        		
               	/** add a new window ListenerAdapter */
            	addWindowListener(new WindowAdapter() {
                     // The bounds are stored first so that, if quit saves preferences, the saved
                     // file holds the window's final position and size.
                     public void windowClosing(WindowEvent e) {
                     	changeSizeOfWindow();
                        quit();
                     }
            	});


            	/** creates menu bar: */
            	menu = new MainMenu(this,mrui);
                
                // create ToolBar
                toolBar = new MainToolBar(this,mrui);
                // The main toolbar is fixed at the top. The floatable output bar created below
                // goes to the bottom edge only when a 1D window opens or a quantitation window is
                // cancelled.
                toolBar.setFloatable(false);
                getContentPane().add( toolBar, BorderLayout.NORTH );
                
                // The output bar is created here but not yet added to the content pane. Its
                // initial visibility comes from the saved preferences.
                outputBar = new OutputToolBar(this, mrui);
                outputBar.setFloatable(true);
                outputBar.setVisible(mrui.preferences.actionsWindowVisible);
                
                // The anonymous subclass only calls the default activateFrame, so frame activation
                // behaves like DefaultDesktopManager.
                manager = new DefaultDesktopManager()
                {
                    public void activateFrame(JInternalFrame f) {
                    	super.activateFrame(f);
                    }            
                };
                // The pane uses this manager, and the open and close methods call the same object
                // directly to raise frames.
                desktop.setDesktopManager(manager);

                
                // presentation 
                setComment("jMRUI 2005");
                // The frame is shown before the view dialogs are built because each dialog
                // receives this frame as its owner.
                setVisible(true);

    			/** view dialogs */
                phaseView=new PhaseView(mrui,this);
                // The apodize and zero views are built the same way as the phase view. None is
                // shown here.
                apodizeView=new ApodizeView(mrui,this);
                zeroView=new ZeroView(mrui, this); 
  			}
        
 
            /* Updates the preferences bounds in mrui-object*/
            public void changeSizeOfWindow () {
            	// Copies the current on-screen bounds into preferences. They reach disk only if
            	// something later saves preferences, as quit may do.
            	mrui.preferences.mainWinBounds = getBounds();
            }
        
            /* Sets the message text */
            public void setComment (String str) {
            	// Reads and writes go through the toolbar's message label, so the status text
            	// lives only in that component.
            	toolBar.message.setText(str);
            }
            
            /* Returns the current message text*/
            public String getComment () {
            	// Returns the text last set by setComment, or whatever the toolbar label currently
            	// holds.
            	return toolBar.message.getText();
            }        
            
            /* Returns the JDesktop (all child windows are contained in this JDesktopPane */
            public JDesktopPane getDesktop() {
            
            	// Returns the static pane, so every instance of this class sees the same desktop.
            	return desktop;
            }
        
            /* quits the application */
            public void quit() {
            	
            	// Preferences are written only when automatic saving is turned on. Otherwise
            	// bounds stored by changeSizeOfWindow are lost at exit.
            	if (mrui.preferences.automaticallySavePreferences) {
            		mrui.savePreferences();
            	}
            	// The history cache is cleared before the JVM exits.
            	Mrui.history.resetCache();
            	// System.exit ends the process, so nothing placed after this call would run.
            	System.exit(0);     
            }

    // These methods open the windows corresponding to their names	
    public void newSimulation(Mrui mrui) {
    	
    	// Updates toolbar
        toolBar.accessSimulationMode();
    	// Creates the objects
        simulation = new Simulation(mrui);  	
    	// The simulation window and the peak window built below share the same Simulation object,
    	// so edits in one are seen by the other.
    	simWin = new SimuWin(this, mrui, simulation);
    	// Add the simulation simWin to desktop
    	desktop.add(simWin, JDesktopPane.DEFAULT_LAYER);
    	// The flag is set right after adding to the desktop. closeAllWindows then calls
    	// closeSimWin even if a later step here throws.
    	bSimWinPresent=true;
    	// looks for events happening to the simulation simWin
    	simWin.addInternalFrameListener(new GUISim(simWin, mrui, this));
    	// Registering with the menu makes the window reachable from the window list. closeSimWin
    	// removes it again.
    	menu.addWindow(simWin);
    	// The peak window closes with the simulation window (GUISim), which clears the flag (GUIPeak).
    	if (!bpeakWinPresent) {
    		// Creates the peak simWin
    		peakWin = new PeakWin(this, mrui, simulation);
    		// The peak window sits one layer above DEFAULT_LAYER, so it stays in front of the
    		// simulation window even while that one has focus.
    		desktop.add(peakWin, new Integer(JDesktopPane.DEFAULT_LAYER.intValue() + 1));
    		bpeakWinPresent = true;
            // The listener is given simWin, not peakWin. A repeated call skips this block, so an
            // existing peak window keeps the listener built for the earlier simulation window.
            peakWin.addInternalFrameListener(new GUIPeak(simWin, mrui, this));
            menu.addWindow(peakWin);
    	}
    	//finally seletes simWin
    	try {
    		// Focus is given to simWin only after both frames are on the desktop. A vetoed
    		// selection is logged and the method returns normally.
    		manager.activateFrame(simWin);
    		simWin.setSelected(true);
    	}
    	catch (Exception selExc) {
            Mrui.logger.warning("Error in DesktopWin newSimulation",selExc);
    	}
    }

    /* Closes simulation simWin */
    public void closeSimWin() {
    	// closes simWin
    	try {
    		// The menu entry is removed before closing. If setClosed is vetoed, the peak window's
    		// menu entry below is not removed.
    		menu.removeWindow(simWin);
            simWin.setSelected(false);
            simWin.setClosed(true);
            // The peak window is taken off the menu here; closing simWin closes it (GUISim).
            if (bpeakWinPresent) {
            	menu.removeWindow(peakWin);
            }
    	}
    	catch (PropertyVetoException pexc) {
            Mrui.logger.warning("Error in DesktopWin closeSimWin",pexc);
    	}
    	
    	// State reset and flag clearing run even after a veto, so the flag can read false while
    	// the frame is still open.
    	initState();
    	bSimWinPresent=false;	
    }

    /**
     * If any step throws, the method returns before activation and menu registration, but flags
     * set before the failure stay true.
     */
    public void newBCHSimulation(Mrui mrui) {
    	// Creates the objects
    	try {
            toolBar.accessSimulationMode();
            // The BCH window is selected before the sequence window is built, because SeqWin
            // receives it as a constructor argument.
            bchWin = new BchWin(this, mrui);
            desktop.add(bchWin, JDesktopPane.DEFAULT_LAYER);
            bchWin.addInternalFrameListener(new GUIBch(bchWin, mrui, this));
            bBchWinPresent=true;
            bchWin.setSelected(true);
            // Both frames share DEFAULT_LAYER. The one added later is drawn in front until
            // activation raises bchWin.
            seqWin = new SeqWin(this, mrui, bchWin);
            desktop.add(seqWin, JDesktopPane.DEFAULT_LAYER);
            // looks for events happening to the seqWin
            seqWin.addInternalFrameListener(new GUISeq(seqWin, mrui, this));
            bSeqWinPresent=true;      
    	} catch (Exception selExc) {
            Mrui.logger.warning("Error in DesktopWin newBCHSimulation",selExc);
            return;
    	}

		// Activation and menu registration run only after the whole try block has succeeded.
		manager.activateFrame(bchWin);
		menu.addWindow(bchWin);
		menu.addWindow(seqWin);
    }

    /**
     * Both frames are taken off the menu first. A veto on bchWin skips the sequence window close
     * and leaves both flags as they were.
     */
    public void closeBCHSimWin() {
    	// close bchWin
    	try {
            menu.removeWindow(bchWin);
            menu.removeWindow(seqWin);
            bchWin.setSelected(false);
            bchWin.setClosed(true);
            bBchWinPresent=false;
            seqWin.setSelected(false);
            seqWin.setClosed(true);
            bSeqWinPresent=false;
            // The sequence window may own a form window. It is closed only if it exists.
            if (seqWin.getFormWin()!=null){
            	seqWin.getFormWin().setSelected(false);
            	seqWin.getFormWin().setClosed(true);
            }
    	}
    	catch(PropertyVetoException pexc)	{
            Mrui.logger.warning("Error in DesktopWin closeBCHSimWin: ",pexc);
    	}
    	// The menu and toolbar go back to starting mode whether or not every close succeeded.
    	initState();
    }
    
    /**
     * Only the toolbar changes. No frame is created and no flag is set.
     */
    public void newConversion(Mrui mrui) {
    	// Updates toolbar
       toolBar.accessConvMode();
    }
    
    public void closeConversion() {

    }
    
    /** display 1D Window */
    public void newMode1D(Mrui mrui) {
    	
    	// Updates toolbar
    	try {
            // The toolbar switches to preprocessing mode before the 1D window is built.
            toolBar.accessPreprocMode();
            mode1DWin = new Mode1DWin(mrui);
            desktop.add(mode1DWin, JDesktopPane.DEFAULT_LAYER);
            // The GUIMode1D listener is attached before the frame is selected, so it also receives
            // the selection events.
            mode1DWin.addInternalFrameListener(new GUIMode1D(mode1DWin, mrui));
            bMode1DWinPresent = true;
            // A failure anywhere in this block is logged. Activation and menu registration below
            // still run, using whatever mode1DWin now holds.
            mode1DWin.setSelected(true);
    	}
    	catch (Exception selExc) {
            Mrui.logger.warning("Error in DesktopWin newMode1D: ",selExc);
    	}
    	manager.activateFrame(mode1DWin);
    	menu.addWindow(mode1DWin);
        // The output bar joins the bottom edge of the frame. validate and repaint are needed for
        // the layout to show a component added after display.
        getContentPane().add(outputBar, BorderLayout.SOUTH);
        validate();
        repaint();
    }
    
    /* close 1D Window */
    public void closeMode1DWin() {
    	// if there is a Mode1DWin, then it is closed
        if (bMode1DWinPresent) {
            // The flag is cleared before closing, so a nested call made while the frame closes
            // finds it false and does nothing.
            bMode1DWinPresent = false;
            try {
                menu.removeWindow(mode1DWin);
                mode1DWin.setSelected(false);
                mode1DWin.setClosed(true);
                while(mode1DWin.isClosed() == false) {}
                
                // The field is nulled because getActiveState and the MRSI branch test mode1DWin
                // against null.
                mode1DWin = (Mode1DWin) null;
                // The view dialogs belong to 1D processing, so they are released together with the
                // 1D window.
                phaseView.dispose();
                apodizeView.dispose();
                zeroView.dispose();
            }
            catch(PropertyVetoException pexc) {
                Mrui.logger.warning("Error in DesktopWin closeMode1DWin: ",pexc);
            }
            // Close de Mrsi window if tehre is one
            if (mrui.mrsiMode) {
            	// In MRSI mode the MRSI windows close as well. Any exception is logged and does
            	// not stop the state reset below.
            	try {
                    // results mode may set mrsiMode without opening the MRSI windows
                    if (mrsi != null) mrsi.closeMrsi(); else closeMrsi();
            	} catch (Exception e) {
                    Mrui.logger.warning(e);
            	}
            }
            
            // The menu and toolbar return to starting mode, then the frame is relaid out without
            // the closed window.
            initState();
            validate();
            repaint();
        }
    }
    
    /** display Gabor Window */
    public void display1DGabor (GaborWin gaborWin, GaborRidgeWin ridgeWin) {  	  
    	
        // The Gabor and ridge windows are built by the caller. This method only stores, places and
        // registers them.
        Mrui.logger.info("1D Gabor Display Window.");
    	this.gaborWin=gaborWin;
    	this.ridgeWin=ridgeWin;
    	toolBar.accessGaborMode();
    	// The listener is attached before the frame is added and selected, so it also sees those
    	// events.
    	gaborWin.addInternalFrameListener(new GUIGabor(gaborWin, mrui)); 
    	desktop.add(gaborWin, JDesktopPane.DEFAULT_LAYER);
    	// The ridge window is one layer above the Gabor window, so it stays visible in front of
    	// it.
    	desktop.add(ridgeWin, new Integer(JDesktopPane.DEFAULT_LAYER.intValue() + 1));
        bGaborWinPresent=true;
        try {
            // The Gabor window is focused after both frames are on the desktop. A vetoed selection
            // is only logged.
            manager.activateFrame(gaborWin);
            gaborWin.setSelected(true);
        } catch (Exception selExc) {
            Mrui.logger.warning("Error in Mrui.java: ",selExc);
        }
        menu.addWindow(gaborWin);
        menu.addWindow(ridgeWin);
    }

    /**
     * Both Gabor frames are closed in turn. A veto on the first skips the second and leaves
     * bGaborWinPresent true.
     */
    public void closeGaborWin() {   
        Mrui.logger.info("Closing Gabor Window + Gabor Ridge Window if any.");
    	try {
            menu.removeWindow(gaborWin);
            gaborWin.setSelected(false);
            gaborWin.setClosed(true);
            menu.removeWindow(ridgeWin);
            ridgeWin.setSelected(false);
            ridgeWin.setClosed(true);
            bGaborWinPresent=false;
            // Focus returns to the 1D window only if one still exists. When closeAllWindows calls
            // this after closing the 1D window, the flag is false and this block is skipped.
            if (bMode1DWinPresent) {
                manager.activateFrame(mode1DWin);
                mode1DWin.setSelected(true);
                initState();
            }
    	}
    	catch (Exception selExc) {
            Mrui.logger.warning("Error in DesktopWin closeGaborWin: ",selExc);
    	}
    	// Runs after initState, so the toolbar ends in preprocessing mode while the menu stays in
    	// starting mode.
    	toolBar.accessPreprocMode();    } 

    /**
     * The Varpro frame is kept only in this local variable, with no field or flag. Only the menu
     * entry and closeAllWindows' final sweep of all frames reach it afterwards.
     */
    public void newVarpro(Mrui mrui) {
    	toolBar.accessQuantifMode();
    	Varpro varpro=new Varpro(this,mrui);
    	// The Varpro frame sits one layer above DEFAULT_LAYER, in front of the 1D window.
    	desktop.add(varpro, new Integer(JDesktopPane.DEFAULT_LAYER.intValue() + 1));
    	try {
    		varpro.setSelected(true);
    	}
    	catch (Exception selExc) {
            Mrui.logger.warning("Error in DesktopWin newVarpro: ",selExc);
    	}
    	manager.activateFrame(varpro);
    	menu.addWindow(varpro);
    }

    /**
     * The Amares window receives the current mode1DWin and is placed on DEFAULT_LAYER beside it.
     */
    public void newAmaresPK(Mrui mrui) {
    	toolBar.accessQuantifMode();
    	validate();
    	amaresPKWin=new Amares(mrui, mode1DWin);
    	desktop.add(amaresPKWin, new Integer(JDesktopPane.DEFAULT_LAYER.intValue()));
    	bAmaresWinPresent=true;
    	// The window is made visible before selection because setSelected needs a showing frame.
    	amaresPKWin.setVisible(true);
    	amaresPKWin.show();
        validate();
    	try{ 
    	    amaresPKWin.setSelected(true);
   	    } catch (Exception selExc) {
            Mrui.logger.warning("Something went wrong: DesktopWin l.445 ",selExc);
   	    }
     	// Activation and menu registration run even if selection failed above.
     	manager.activateFrame(amaresPKWin);
     	menu.addWindow(amaresPKWin);	
    }

    /**
     * Series and peak quantitation open the same Amares window.
     */
    public void newAmaresSeries (Mrui mrui) {
    	newAmaresPK (mrui);
    }

    /**
     * The toolbar goes back to preprocessing mode first. A cancelled run also puts the output bar
     * back on the bottom edge.
     */
    public void closeAmaresWin(boolean isCancel) {
    	toolBar.accessPreprocMode();
    	if (isCancel) {
            getContentPane().add(outputBar, BorderLayout.SOUTH);    		
            validate();
    	}
    	try {
            // The flag is cleared only when setClosed succeeds, so after a veto closeAllWindows
            // will try again.
            menu.removeWindow(amaresPKWin);
            amaresPKWin.setSelected(false);
            amaresPKWin.setClosed(true);
            bAmaresWinPresent=false;
   	    }
    	catch (PropertyVetoException pexc) {
            Mrui.logger.warning("Error in DesktopWin closeAmaresWin: ",pexc);
    	}
   	    try {
            // Restoring the 1D window has its own try block, so a failed close does not stop
            // focus, the FID view action and a cleared annotation from returning to it.
            if (bMode1DWinPresent) {
                mode1DWin.setSelected(true);
                mode1DWin.mViewFID.setEnabled(true);
                mode1DWin.graph.setAnnotate("");
                manager.activateFrame(mode1DWin);
            }
        }
    	catch (Exception selExc) {
            Mrui.logger.warning("Error in DesktopWin closeAmaresWin: ",selExc);
    	}

    }

    /** Opens Cramer Simulation Mode */
    public void newCramerPK(Mrui mrui) {
    	// Requires simWin and simulation from newSimulation. The title change is undone by
    	// closeCramerWin.
    	simWin.setTitle("Simulation Mode - Cramer-Rao Toolbox");
    	validate();
    	cramerPKWin=new Cramer(mrui, simWin, simulation);
    	// The Cramer frame sits on DEFAULT_LAYER and, unlike the other quantitation windows, is
    	// not added to the window menu.
    	desktop.add(cramerPKWin, new Integer(JDesktopPane.DEFAULT_LAYER.intValue()));
    	bCramerWinPresent=true;
    	cramerPKWin.setVisible(true);
    	cramerPKWin.show();
    	validate();
    	try{ 
    	    cramerPKWin.setSelected(true);
    	} catch (Exception selExc) {
            Mrui.logger.warning("Something went wrong: DesktopWin l.562 ",selExc);
    	}
     	manager.activateFrame(cramerPKWin);
    	// The Cramer window is switched into its peak mode only after it is focused.
    	cramerPKWin.pkMode();    			
    }
    
    /**
     * The toolbar and menu are left alone here because newCramerPK changed neither of them.
     */
    public void closeCramerWin(boolean isCancel) {
    	if (isCancel) {
            getContentPane().add(outputBar, BorderLayout.SOUTH);
            validate();
    	}
    	try {
            cramerPKWin.setSelected(false);
            cramerPKWin.setClosed(true);
            bCramerWinPresent=false;
            // The simulation title is restored only if the close succeeded.
            simWin.setTitle("Simulation Mode");
   	    }
    	catch (PropertyVetoException pexc) {
            Mrui.logger.warning("Error in DesktopWin closeCramerWin: ",pexc);
    	}
    }
    
    /**
     * Same steps as newAmaresPK, with the Quasar window.
     */
    public void newQuasarPK(Mrui mrui) {
    	toolBar.accessQuantifMode();
    	validate();
    	quasarPKWin=new Quasar(mrui, mode1DWin);
    	// The Quasar window is placed on DEFAULT_LAYER beside the 1D window it receives.
    	desktop.add(quasarPKWin, new Integer(JDesktopPane.DEFAULT_LAYER.intValue()));
    	bQuasarWinPresent=true;
    	quasarPKWin.setVisible(true);
    	quasarPKWin.show();
        validate();
    	try{ 
    	    quasarPKWin.setSelected(true);
   	    } catch (Exception selExc) {
            Mrui.logger.warning("Something went wrong: DesktopWin l.445 ",selExc);
   	    }
     	// Activation and menu registration run even if selection failed above.
     	manager.activateFrame(quasarPKWin);
     	menu.addWindow(quasarPKWin);	
    }

    /**
     * Series and peak quantitation open the same Quasar window.
     */
    public void newQuasarSeries (Mrui mrui) {
    	newQuasarPK (mrui);
    }
    
    /**
     * Same steps as closeAmaresWin, with the Quasar window and its flag.
     */
    public void closeQuasarWin(boolean isCancel) {
    	toolBar.accessPreprocMode();
    	if (isCancel) {
            getContentPane().add(outputBar, BorderLayout.SOUTH);    		
            validate();
    	}
    	try {
            // The flag below is cleared only when the close is not vetoed.
            menu.removeWindow(quasarPKWin);
            quasarPKWin.setSelected(false);
            quasarPKWin.setClosed(true);
            bQuasarWinPresent=false;
   	    }
    	catch (PropertyVetoException pexc) {
            Mrui.logger.warning("Error in DesktopWin closeQuasarWin: ",pexc);
    	}
   	    // The 1D window is restored in a separate block so that a failed close still returns focus
   	    // to it.
   	    try {
            if (bMode1DWinPresent) {
                mode1DWin.setSelected(true);
                mode1DWin.mViewFID.setEnabled(true);
                mode1DWin.graph.setAnnotate("");
                manager.activateFrame(mode1DWin);
            }
        }
    	catch (Exception selExc) {
            Mrui.logger.warning("Error in DesktopWin closeQuasarWin: ",selExc);
    	}

    }   
 

    /** 
     * Creates the Mrsi object and, in MRSI mode, adds its water MRI map
     * to the desktop pane
     */
    public void newMrsi() {
    	// The status text changes before construction, so it reads "MRSI Mode" even if
    	// construction fails.
    	try{
            setComment("MRSI Mode");
            // The Mrsi object is created in every case, which makes mrsi non-null. That lets
            // result windows be added even when mrsiMode is false.
            mrsi=new Mrsi(mrui);
            if (mrui.mrsiMode) {
            	// The water map sits two layers above DEFAULT_LAYER, above results and evolution
            	// windows (one layer up).
            	desktop.add(mrsi.mrsiWaterMriMap,new Integer(JDesktopPane.DEFAULT_LAYER.intValue()+2));
            	menu.addWindow(mrsi.mrsiWaterMriMap);
            }
    	}
    	catch (Exception ex){
            // The exception is logged and printed, and mrsi keeps whatever value it had when the
            // failure happened.
            Mrui.logger.warning(ex);
    	    ex.printStackTrace();
    	}    	
   }            

    /** 
     * Adds an MRSI result map to the desktop pane if MRSI is open
     */
    public void newMrsiResult(MrsiResultMap resultMap) {
    	// The map is added only while an Mrsi object exists, and it is not registered with the
    	// menu.
    	if (mrsi!=null) {
            desktop.add(resultMap,new Integer(JDesktopPane.DEFAULT_LAYER.intValue()+2));
        }
    }        

    /** 
     * Adds an MRSI result table to the desktop pane if MRSI is open
     */
    public void newMrsiResult(MrsiResultTable resultTable) {
    	if (mrsi!=null) {

            // Result tables share layer +2 with the result maps.
            desktop.add(resultTable,new Integer(JDesktopPane.DEFAULT_LAYER.intValue()+2));
        }
   }        

    /** 
     * Adds a high resolution MRSI result map to the desktop pane if MRSI is open
     */
    public void newHighResMrsiResult(MrsiResultMap resultMap) {
    	if (mrsi!=null) {
            // High-resolution maps use layer +3, so they stack above ordinary result maps and the
            // water map.
            desktop.add(resultMap,new Integer(JDesktopPane.DEFAULT_LAYER.intValue()+3));
        }
    }        

    /** This method is called when the user wants to close the MrsiWin (Mode1DWin in this case ) */
    public void closeMrsi() {

    	// The mode flag and the reference are cleared first, so getActiveState can no longer
    	// report the MRSI state while the 1D window is being restored.
    	setComment("Mode 1D / Time Series");   
    	mrui.mrsiMode=false;
    	mrsi=null;
    	
    	try {
            if (bMode1DWinPresent) {
                // The title loses any MRSI wording and again shows only the data file name.
                mode1DWin.setTitle("1D mode - "+mrui.data.getNameOfFile());
                mode1DWin.setSelected(true);
                // The mosaic and axis settings are reset from preferences, undoing any layout the
                // MRSI display applied.
                mode1DWin.graph.setMosaic(mrui.preferences.mosaic);
                mode1DWin.graph.setXScaleVisible(mrui.preferences.xAxisVisible);
                mode1DWin.graph.setYScaleVisible(mrui.preferences.yAxisVisible);
                manager.activateFrame(mode1DWin);
            }
    	}
    	catch (Exception selExc) {
            Mrui.logger.warning("Error in DesktopWin closeMrsi: ",selExc);
    	}
    }

       

    /* creates Results Window */
    public void newResultsWin(Mrui mrui) {
    	// create ResultsWin
    	if (!bResultsWinPresent)
            resultsWin = new ResultsWin(mrui);
    	else { // a new resultsWin is updated
            // If a results window already exists, it is reused: it gets the current mrui and its
            // table is rebuilt.
            resultsWin.setMrui(mrui); 
            resultsWin.fillTable();
    	}
    	// The flag is set for both the new and the reused window.
    	bResultsWinPresent = true;
    	toolBar.accessResultsMode();
    	// Add resultsWin to desktop
    	desktop.add(resultsWin, new Integer(JDesktopPane.DEFAULT_LAYER.intValue() + 1));
    	
        // The window list entry is added on each call, whether the window is new or reused.
        menu.addWindow(resultsWin);
        
        try {
            // The 1D window is hidden and taken off the menu while results are shown. closeResults
            // reverses both steps.
            if (bMode1DWinPresent) {
                menu.removeWindow(mode1DWin);
                mode1DWin.setVisible(false);
            }
            resultsWin.setSelected(true);
        }
        catch (Exception selExc) {
            Mrui.logger.warning("Error in DesktopWin newResultsWin: ",selExc);
        }    
        manager.activateFrame(resultsWin);    
        // The MRSI result display is refreshed only when MRSI mode is on and an Mrsi object
        // exists.
        if (mrui.mrsiMode) {
            if (mrsi!=null) mrsi.resultsMrsi();        	
        }  
    }
    
    /* closes results window*/
    public void closeResults() {
    	// The results window is closed first, then every child window it opened, each through its
    	// own close method.
    	try {
            menu.removeWindow(resultsWin);
            resultsWin.setClosed(true);
            if (bParamEvolutionWinPresent)
                closeParamEvolutionWin();
            if (bErrorWinPresent)
                closeErrorWin();
            if (bFreqEvolutionWinPresent)
                closeFreqEvolutionWin();
            if (bCorrelationWinPresent)
                closeCorrelationWin();
            // In MRSI mode the result table, every map in the mrsiResultMap collection and the dot
            // window are closed as well.
            if (mrui.mrsiMode) {
                if (mrsi.mrsiResultTable!=null) mrsi.mrsiResultTable.setClosed(true);
                if (mrsi.mrsiResultMap!=null) {
                    // Walks the stored maps by index. An empty collection closes nothing.
                    for (int i=0;i<mrsi.mrsiResultMap.size();i++) {
                    	((MrsiResultMap)mrsi.mrsiResultMap.elementAt(i)).setClosed(true);
                    }
                }
                if (mrsi.dotWin!=null) mrsi.dotWin.setClosed(true);
                mrsi.closeResults();
            }
            // Dropping the result makes memoryDialog report zero bytes for results afterwards.
            mrui.data.result=null;
        }
    	catch (Exception pexc) {
            Mrui.logger.warning("Error in DesktopWin closeResults: ",pexc);
    	}
    	// Cleared outside the try block, so the flag is false even if a close step threw.
    	bResultsWinPresent = false;
    			try {
                    // If a 1D window exists, it is shown, focused and put back on the menu.
                    // Otherwise the view dialogs are released, since no 1D processing is left.
                    if (bMode1DWinPresent) {
                        manager.activateFrame(mode1DWin);
                        mode1DWin.setVisible(true);
                        mode1DWin.setSelected(true);
                        initState();
                        menu.addWindow(mode1DWin);
                    }
                    else {
                        phaseView.dispose();
                        apodizeView.dispose();
                        zeroView.dispose();                    	
                    }
    			} catch(Exception selExc) {
                    Mrui.logger.warning("Error in DesktopWin closeResults: ",selExc);
    			}  		
    }

    /* This method create a new FreqEvolution window to represent the frequency evolution of certain metabolite in the results*/
    public void FreqEvolutionWin(Mrui mrui, int freq) {
    	// The results window is hidden and taken off the menu while frequency evolution is shown.
    	// closeFreqEvolutionWin restores it.
    	try {
            resultsWin.setVisible(false);
            menu.removeWindow(resultsWin);
    	}
    	catch (Exception pexc) {
            Mrui.logger.warning("Error in DesktopWin freqEvolutionWin: ",pexc);
    	}

    	// There is no presence check, so a second call replaces the field's reference with a new
    	// window.
    	freqEvolutionWin = new FreqEvolutionWin(mrui, freq);
    	bFreqEvolutionWinPresent=true;
    	// Evolution windows share layer +1 with the results window.
    	desktop.add(freqEvolutionWin, new Integer(JDesktopPane.DEFAULT_LAYER.intValue() + 1));
    	try {
    		manager.activateFrame(freqEvolutionWin);
    		freqEvolutionWin.setSelected(true);
    	}
    	catch (Exception selExc) {
            Mrui.logger.warning("Error in DesktopWin freqEvolutionWin: ",selExc);
    	}
    	// The new window is added to the menu after activation, whether or not selection
    	// succeeded.
    	menu.addWindow(freqEvolutionWin);
    }

    /* closes the current evolution simWin*/
    public void closeFreqEvolutionWin() {
    	// Each step below has its own try block, so a failure in one still lets the results window
    	// be shown and refocused.
    	menu.removeWindow(freqEvolutionWin);
    	try {
            freqEvolutionWin.setSelected(false);
    	}
    	catch (Exception pexc) {
            Mrui.logger.warning("Error in DesktopWin closeFreqEvolutionWin: ",pexc);
    	}

    	try {
            freqEvolutionWin.setClosed(true);
    	}
    	catch (Exception pexc) {
            Mrui.logger.warning("Error in DesktopWin closeFreqEvolutionWin: ",pexc);
    	}

    	try {
            resultsWin.setVisible(true);
            // The results window goes back on the menu here because FreqEvolutionWin took it off.
            menu.addWindow(resultsWin);
    	}
    	catch (Exception pexc) {
            Mrui.logger.warning("Error in DesktopWin closeFreqEvolutionWin: ",pexc);
    	}
    	// Cleared after the results window is restored, before it is refocused.
    	bFreqEvolutionWinPresent = false;

    	try {
            resultsWin.setSelected(true);
    	}
    	catch (Exception selExc) {
            Mrui.logger.warning("Error in DesktopWin closeFreqEvolutionWin: ",selExc);
    	}
        // Focus goes back to the results window as the last step.
        manager.activateFrame(resultsWin);		

    }
    /*creates a new parameter evolution simWin*/
    public void paramEvolution(Mrui mrui, boolean[] sel) {
    	// Only one parameter evolution window exists at a time. The first call creates it and
    	// later calls refresh it with the new selection.
    	if (!bParamEvolutionWinPresent) {
    		paramEvolutionWin = new ParamEvolutionWin(mrui, sel);
    		bParamEvolutionWinPresent=true;
    		// Placed on layer +1. Unlike frequency evolution, the results window stays visible and
    		// on the menu.
    		desktop.add(paramEvolutionWin, new Integer(JDesktopPane.DEFAULT_LAYER.intValue() + 1));
    		try {
    			manager.activateFrame(paramEvolutionWin);
    			paramEvolutionWin.setSelected(true);
    		}
    		catch (Exception selExc) {
                Mrui.logger.warning("Error in DesktopWin.java paramEvolution: ",selExc);
    		}
    		menu.addWindow(paramEvolutionWin);
    	} 
    	else { //if simWin is active updates the content with the new information
    		// The existing window is raised before update so that the refreshed content is the
    		// focused frame.
    		try {
    			manager.activateFrame(paramEvolutionWin);
    			paramEvolutionWin.update(sel);
    			paramEvolutionWin.setSelected(true);
    		}
    		catch (Exception selExc) {
                Mrui.logger.warning("Error in DesktopWin.java paramEvolution: ",selExc);
    		}
    	}
    }
    /**
     * Updates the parameter evolution window if it is present
     */
    public void updateParamEvolutionWin(Mrui mrui, boolean[] sel) {
    	// Only refreshes an existing window, and creates none when it is absent.
    	if (bParamEvolutionWinPresent) {
    		try {
    			manager.activateFrame(paramEvolutionWin);
    			paramEvolutionWin.update(sel);
    			paramEvolutionWin.setSelected(true);
    		}
    		catch (Exception selExc) {
                Mrui.logger.warning("Error in DesktopWin.java paramEvolution: ",selExc);
    		}
    	}
    }

    /* closes de parameter evolution simWin*/
    public void closeParamEvolutionWin() {
    	// The results window was never taken off the menu for this child, so only its visibility
    	// and focus are restored below.
    	menu.removeWindow(paramEvolutionWin);
    	try {
            paramEvolutionWin.setSelected(false);
    	}
    	catch (Exception pexc) {
            Mrui.logger.warning("Error in DesktopWin closeParamEvolutionWin: ",pexc);
    	}
    	try {
            paramEvolutionWin.setClosed(true);
        } catch (Exception pexc) {
            Mrui.logger.warning("Error in DesktopWin closeParamEvolutionWin: ",pexc);
    	} 
    	try {
            resultsWin.setVisible(true);
        } catch (Exception pexc) {
            Mrui.logger.warning("Error in DesktopWin closeParamEvolutionWin: ",pexc);
    	}
    	// Cleared after the results window is shown again, before the refocus attempt.
    	bParamEvolutionWinPresent = false;
    	try {
            resultsWin.setSelected(true);
        } catch (Exception selExc) {
            Mrui.logger.warning("Error in DesktopWin closeParamEvolutionWin: ",selExc);
    	}    
        // Focus returns to the results window as the last step.
        manager.activateFrame(resultsWin);		
    }
    /*creates a new ErrorWin*/
    public void	ErrorWin(Mrui mrui, int index, int alfa) {
    	// index and alfa are passed straight to the new window. There is no presence check, so a
    	// new call replaces the reference.
    	errorWin = new ErrorWin(mrui, index, alfa);
    	bErrorWinPresent=true;
    	// Error windows also use layer +1, the same as the results window.
    	desktop.add(errorWin, new Integer(JDesktopPane.DEFAULT_LAYER.intValue() + 1));
    	try {
    		manager.activateFrame(errorWin);
    		errorWin.setSelected(true);
    	}
    	catch (Exception selExc) {
            Mrui.logger.warning("Error in DesktopWin ErrorWin: ",selExc);
    	}
    	menu.addWindow(errorWin);
    }

    /* closes the current ErrorWin*/
    public void closeErrorWin() {
    	// The menu entry is removed first. A veto on selection or close skips the rest of that
    	// block only.
    	menu.removeWindow(errorWin);
    	try {
            errorWin.setSelected(false);
            errorWin.setClosed(true);
        }
    	catch (PropertyVetoException pexc) {
            Mrui.logger.warning("Error in DesktopWin closeErrorWin: ",pexc);
    	}

    	// Showing the results window has its own try block, so it runs even after a failed close.
    	try {
            resultsWin.setVisible(true);
        } 
    	catch (Exception pexc) {
            Mrui.logger.warning("Error in DesktopWin closeErrorWin: ",pexc);
    	}
    	// Cleared before the refocus, even if closing failed.
    	bErrorWinPresent = false;
    	try {
            resultsWin.setSelected(true);
        }
    	catch (Exception selExc) {
            Mrui.logger.warning("Error in DesktopWin closeErrorWin: ",selExc);
    	}
    	manager.activateFrame(resultsWin);		
    }

    public void memoryDialog() {
        // The dialog is modal, so show at the end blocks until OK disposes it.
        final JDialog dialog=new JDialog(this,"Memory usage",true);
        // The collector is asked to run first, so the heap figure read next is less inflated by
        // garbage.
        Runtime.getRuntime().gc();
        // totalMemory is the heap the JVM currently holds, used or free, and it serves as the
        // total below.
        long mem=Runtime.getRuntime().totalMemory();
        long signals=0;
        long result=0;
        if (mrui.data!=null) {
            // Per-signal size is length*2*4*3 bytes. For example, 2 signals of 1024 points give
            // 2*1024*24 = 49152.
            signals=mrui.data.getSignalsNb()*mrui.data.getOriginalLength()*2*4*3;
            if (mrui.data.result!=null) {
                // Uses the peak count of the first signal only, plus one. For example, 5 peaks and
                // 1024 points give 6*1024*24 = 147456.
                result=(mrui.data.result.getNBPeakOfFIDAt(0)+1)*mrui.data.getOriginalLength()*2*4*3;  
            }	
        }
        JPanel panel=new JPanel(new BorderLayout());
        panel.add(new JLabel("Memory usage of jMRUI in bytes"),BorderLayout.NORTH);
        // A 4 by 2 grid of label and value pairs, filled row by row.
        JPanel panelFields=new JPanel(new GridLayout(4,2));
        panelFields.add(new JLabel("For data: "));
        panelFields.add(new JLabel(""+signals,SwingConstants.RIGHT));
        panelFields.add(new JLabel("For results: "));
        panelFields.add(new JLabel(""+result,SwingConstants.RIGHT));
        panelFields.add(new JLabel("User Interface: "));
        // The interface figure is whatever remains of the total after the data and result
        // estimates are subtracted.
        panelFields.add(new JLabel(""+(mem-signals-result),SwingConstants.RIGHT));
        panelFields.add(new JLabel("Total used: "));
        panelFields.add(new JLabel(""+mem,SwingConstants.RIGHT));
        panel.add(panelFields,BorderLayout.CENTER);
        JButton bOk=new JButton("OK");
        bOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	dialog.dispose();
            }
        });
        JPanel panelButton=new JPanel();
        panelButton.add(bOk);
        panel.add(panelButton,BorderLayout.SOUTH);
        dialog.getContentPane().add(panel);
        // The dialog has a fixed position and size rather than being packed to its content.
        dialog.setBounds(100,50,230,150);
        dialog.show();
    }

    public void initState(){
        // Returns both the menu and the toolbar to the state they have when no mode is open.
        menu.accessStartingMode();
        toolBar.accessStartingMode();        
    }

    /* Closes all windows */
    public void closeAllWindows(Mrui mrui) {
   	
        // The status text is reset before any window is closed.
        setComment("jMRUI 2005");  
        // Preprocessing tools close first, while the 1D window they depend on still exists.
        if (bSVDFilterPreproPresent)
            closeSVDFilterPrepro();
        if (bERFilterPreproPresent)
            closeERFilterPrepro(); 
        if (bFrequencyShiftPresent)
            closeFrequencyShift();
        if (bSimWinPresent)
            closeSimWin();
        // The BCH pair closes if either of its flags is still set.
        if (bBchWinPresent || bSeqWinPresent)
            closeBCHSimWin();
        // Windows opened from results close before closeResults runs.
        if (bParamEvolutionWinPresent)
            closeParamEvolutionWin();
        if (bFreqEvolutionWinPresent)
            closeFreqEvolutionWin();
        if (bErrorWinPresent)
            closeErrorWin();
        if (bResultsWinPresent)
            closeResults();
        // Cancel is passed as true, so both quantitation closes put the output bar back before the
        // 1D window goes.
        if (bAmaresWinPresent)
            closeAmaresWin(true);
        if (bQuasarWinPresent)
            closeQuasarWin(true);
        if (bMode1DWinPresent) {
            // Clear history if closed 1DWin
            Mrui.history.resetCache();
            // The active state is logged before the 1D window closes, while mode1DWin is still
            // set.
            Mrui.logger.info("GUIMain : ModelWinPresent = " + bMode1DWinPresent + " - Active State = " + getActiveState());
            closeMode1DWin();
        }
        // closeGaborWin runs after closeMode1DWin, so the 1D flag is already false and focus is
        // not handed back to a closed window.
        if (bConvWinPresent)
            closeConversion();
        if (bGaborWinPresent)
            closeGaborWin();
        // Reached only if MRSI mode is still set after the steps above. Each removal has its own
        // try block, so one failure does not skip the other.
        if (mrui.mrsiMode) { // if the workspace cointains a mrsi-result simWin
            try {    
                menu.removeWindow(mrsi.mrsiWaterMriMap);
            }
            catch (Exception e) {
                Mrui.logger.warning(e);
            }

            try {
                menu.removeWindow(paramEvolutionWin);
            }
            catch (Exception e) {
                Mrui.logger.warning(e);
            }
        }
        // Recorded actions are cleared and editing is turned off in the menu.
        Mrui.mainWindow.outputBar.removeAllActions();
    	Mrui.mainWindow.menu.setEdit(false);
    	// The view dialogs are released even if the 1D window was never open.
    	phaseView.dispose();
    	apodizeView.dispose();
        zeroView.dispose();
        // A final sweep disposes every frame still on the desktop, including ones with no flag
        // such as Varpro and MRSI result windows. Failures are ignored so that every frame is
        // visited.
        JInternalFrame allWins[]=desktop.getAllFrames();
    	for(int i=0;i<allWins.length;i++){
            try	{
                allWins[i].dispose();
            }
            catch(Exception exc){}   		
    	}      
    }



	/**
	 * Iconifies every internal frame on the desktop. A frame that refuses is skipped quietly so
	 * that the rest are still minimized.
	 */
	public void minimizeAllWindows(Mrui mrui) {
    	try {
            JInternalFrame allWins[]=desktop.getAllFrames();
    		for(int i=0;i<allWins.length;i++)
    		{
                    try	{
                        allWins[i].setIcon(true);
                    }
                    catch(Exception exc){}   		
    		}
    	}
    	catch (Exception e) {
    		Mrui.logger.warning("Error in DesktopWin minimizeAllWindows: ",e);
    	}
    }             
    
    /**
     * Sets the flag that getActiveState reports as the preprocessing state.
     */
    public void setPreprocessingState(boolean isActive){
        bPreprocessingPresent=isActive;
    }
    
    /**
     * Checks are made in a fixed order and each match overwrites the previous one, so later checks
     * win. For example, with the 1D window focused and Amares open the result is AMARESPK_ACTIVE,
     * and with the preprocessing flag also set it becomes PREPROCESSING_ACTIVE.
     */
    public int getActiveState(){
        int activeState=NOTHING_ACTIVE;
    	// Get the name of the active/selected winow
    	if ((simWin!=null && simWin.isActive() && !simWin.isIcon()) ||
    		(peakWin!=null && peakWin.isActive() && !peakWin.isIcon())) {  
        	// A Simulation simWin is active    	
            activeState=SIMWIN_ACTIVE;
            Mrui.logger.info("SIMWIN_ACTIVE");
    	}
    	// A mode1DWin exists
    	if (mode1DWin != (Mode1DWin)null){
    		// the 1D window itself is active
                if (mode1DWin.isActive() && !mode1DWin.isIcon() && !bAmaresWinPresent && !bGaborWinPresent) {			
                    // The 1D state needs the window focused, not minimized, and neither Amares nor
                    // Gabor open.
                    activeState=WIN1D_ACTIVE;
                    Mrui.logger.info("WIN1D_ACTIVE");
                }  
    		// Amares window is active
    		if (bAmaresWinPresent){
                    // The Amares and preprocessing flags count whenever mode1DWin is non-null,
                    // even if the 1D window is not focused.
                    Mrui.logger.info("AMARESPK_ACTIVE");
                    activeState=AMARESPK_ACTIVE;
    		}
    		// A preprocessing (SVD, ER) is on or off
    		if (bPreprocessingPresent){				
                    Mrui.logger.info("PREPROCESSING_ACTIVE");
                    activeState=PREPROCESSING_ACTIVE;
    		}    		
 
    	}
    	// a results window is active
    	if (resultsWin != null && resultsWin.isActive() && !resultsWin.isIcon()){
            // A focused, non-minimized results window overrides every state found above.
            activeState=RESULTSWIN_ACTIVE;
            Mrui.logger.info("RESULTSWIN_ACTIVE");
    	}
    	// a freqEvolution window is active
    	if (freqEvolutionWin != null && freqEvolutionWin.isActive() && !freqEvolutionWin.isIcon()){
            activeState=FREQEVOL_ACTIVE;
            Mrui.logger.info("FREQEVOL_ACTIVE");
    	}
    	// a parameter evolution is active
    	if (paramEvolutionWin != null && paramEvolutionWin.isActive() && !paramEvolutionWin.isIcon()){
            activeState=PARAMEVOL_ACTIVE;
            Mrui.logger.info("PARAMEVOL_ACTIVE");
    	}
    	// an error window is active
    	if (errorWin != null && errorWin.isActive() && !errorWin.isIcon()){
            activeState=ERROR_ACTIVE;
            Mrui.logger.info("ERROR_ACTIVE");
    	}
    	// a Gabor window is active
    	if ((gaborWin != null && gaborWin.isActive() && !gaborWin.isIcon()) || (ridgeWin != null && ridgeWin.isActive() && !ridgeWin.isIcon())) {
            activeState=GABORWIN_ACTIVE;
            Mrui.logger.info("GABORWIN_ACTIVE");
        }
        // The MRSI state: one of the MRSI result windows, whose table is published, is selected.
        if (mrsi!=null && mrsi.isResultSelected()){
            // The MRSI check comes last, so a selected MRSI result overrides every other state.
            activeState=MRSIWIN_ACTIVE;
            Mrui.logger.info("MRSI_ACTIVE");
    	}
        // A log line is written only when no check above matched.
        if (activeState==NOTHING_ACTIVE){
            Mrui.logger.info("Nothing active");
        }
    	// Each matching check has also written its state name to the log.
    	return activeState;
    }

    /**
     * Shows or hides the output bar without adding it to the layout or removing it.
     */
    public void setHistoryVisible(boolean visible){
        outputBar.setVisible(visible);
    }
    
    /**
     * Delegates the close. closeAllWindows calls this when bSVDFilterPreproPresent is set.
     */
    public void closeSVDFilterPrepro() {
        mrui.p.closeSVDFilterPrepro();
    }
    
    /**
     * Delegates the close. closeAllWindows calls this when bERFilterPreproPresent is set.
     */
    public void closeERFilterPrepro() {
        mrui.p.closeERFilterPrepro();
    }

    /**
     * Delegates the close. closeAllWindows calls this when bFrequencyShiftPresent is set.
     */
    public void closeFrequencyShift() {
		mrui.p.closeFrequencyShift();
	}

    /**
     * The peak and variable counts, fish and idx go straight to the new window, which sits on
     * layer +1 like the other windows opened from results.
     */
    public void CorrelationWin(Mrui mrui, int npeak, int nvar, double[] fish, int[] idx) {
        correlationWin = new CorrelationWin(mrui, npeak, nvar, fish,idx);
        bCorrelationWinPresent=true;
        desktop.add(correlationWin, new Integer(JDesktopPane.DEFAULT_LAYER.intValue() + 1));
        try {
            manager.activateFrame(correlationWin);
            correlationWin.setSelected(true);
        } catch (Exception selExc) {
            Mrui.logger.warning("Error in DesktopWin correlationWin: ",selExc);
        }
        menu.addWindow(correlationWin);
    }
    
    /**
     * Closes the correlation window, then shows and refocuses the results window, each in its own
     * try block.
     */
    public void closeCorrelationWin() {
        menu.removeWindow(correlationWin);
        try {
            correlationWin.setSelected(false);
            correlationWin.setClosed(true);
        } catch (PropertyVetoException pexc) {
            Mrui.logger.warning("Error in DesktopWin closeCorrelationWin: ",pexc);
        }
        
        try {
            resultsWin.setVisible(true);
        } catch (Exception pexc) {
            Mrui.logger.warning("Error in DesktopWin closeCorrelationWin: ",pexc);
	}
	// Cleared before the refocus, even if closing was vetoed.
	bCorrelationWinPresent = false;
	try {
            resultsWin.setSelected(true);
        } catch (Exception selExc) {
            Mrui.logger.warning("Error in DesktopWin closeCorrelationWin: ",selExc);
	}
        // Focus returns to the results window as the last step.
        manager.activateFrame(resultsWin);		
    }    
    /**
     * A new SignalInformation object is built on each call and shown at once.
     */
    public void showSignalInformation(){
    	new SignalInformation(mrui).showSignalInformation();
    }
}
