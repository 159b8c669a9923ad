package mrui.quantitation.quest.controler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import mrui.Mrui;
import mrui.quantitation.quest.view.Quasar;

/**
 * Class of events handle for windows and tabbed pannels of the Quasar class.
 */
public class GUIWindow implements ActionListener, ComponentListener, ChangeListener {
	
	public static final int NEW 				 = 0;
	public static final int LOAD 				 = 1;
	public static final int SAVE 				 = 2;
	public static final int SAVEAS 				 = 3;
	public static final int SAVEASDEFAULT 		 = 4;
	public static final int CHANGEDATABASE 		 = 5;
	public static final int DEFAULT 			 = 10;
	public static final int LAUNCH 				 = 11;
	public static final int CANCEL 				 = 12;
	public static final int PROTON				 = 101;
	public static final int PHOSPHOR			 = 102;
	public static final int CHARBON				 = 103;
	public static final int SPECIALMETABOLITE	 = 104;
	public static final int COMPLETEERRORS		 = 105;
	
	private JInternalFrame  jif;
	private Mrui   			mrui;
	private Quasar 			quasar;
	private int 			typeEvent;

	/**
	 * Constructor
	 */
	public GUIWindow(JInternalFrame jif, Mrui mrui){
		this.mrui   = mrui;
		this.jif    = jif;
	} 
	
	/**
	 * Constructor
	 */
	public GUIWindow(Quasar quasar){
		this.mrui   = quasar.mrui;
		this.quasar = quasar;
	} 
	
	/**
	 * Constructor
	 */
	public GUIWindow(int typeEvent, Quasar quasar){
		this.typeEvent = typeEvent;
		this.quasar = quasar;
	} 

	/**
	 * Method dealing with the Quasar menu items and key events.
	 * The way these event are handled depend of the actual mode of the 
	 * program (mode 0: components window, mode 1: phase window).
	 */
	public void actionPerformed(ActionEvent e) {
		// Only the constructor taking an event type sets typeEvent, so instances built with the
		// other constructors keep 0 (NEW) and fall through every case here.
		switch(typeEvent){
			// The same menu event goes to the components controller in mode 0 and to the phase
			// controller in mode 1; any other mode value does nothing.
			case LOAD 			:switch (quasar.getMode()){
									case 0 :quasar.guiComponents.actionPerformed(LOAD);
											break;
									case 1 :quasar.guiPhase.actionPerformed(LOAD);
											break;
								}
								break;
			case SAVE 			:switch (quasar.getMode()){
									case 0 :quasar.guiComponents.actionPerformed(SAVE);
											break;
									case 1 :quasar.guiPhase.actionPerformed(SAVE);
											break;
								}
								break;
			case SAVEAS			:switch (quasar.getMode()){
									case 0 :quasar.guiComponents.actionPerformed(SAVEAS);
											break;
									case 1 :quasar.guiPhase.actionPerformed(SAVEAS);
											break;
								}
								break;
			case SAVEASDEFAULT 	:switch (quasar.getMode()){
									case 0 :quasar.guiComponents.actionPerformed(SAVEASDEFAULT);
											break;
									case 1 :quasar.guiPhase.actionPerformed(SAVEASDEFAULT);
											break;
								}
								break;
			// The database change does not depend on the mode, so it is handled here rather than
			// passed to a controller.
			case CHANGEDATABASE	:changeDirectory();
								break;
			// DEFAULT is accepted but has no action.
			case DEFAULT 		:break;
			case LAUNCH 		:quasar.background();
								break;
			case CANCEL 		:quasar.doDefaultCloseAction();
								break;
			// In mode 1 the nucleus events PROTON, PHOSPHOR and CHARBON all pass 0 to the phase
			// controller instead of their own constant.
			case PROTON		:	switch (quasar.getMode()){
									case 0 :quasar.guiComponents.actionPerformed(PROTON);
											break;
									case 1 :quasar.guiPhase.actionPerformed(0);
											break;
								}
								break;
								
			case PHOSPHOR		:switch (quasar.getMode()){
									case 0 :quasar.guiComponents.actionPerformed(PHOSPHOR);
											break;
									case 1 :quasar.guiPhase.actionPerformed(0);
											break;
								}
								break;
								
			case CHARBON		:switch (quasar.getMode()){
									case 0 :quasar.guiComponents.actionPerformed(CHARBON);
											break;
									case 1 :quasar.guiPhase.actionPerformed(0);
											break;
								}
								break;
		}
	}
	
	/**
	 * Method dealing with the tab change event in the Quasar class
	 */
	public void stateChanged(ChangeEvent e){
		// Tab index 0 selects components mode and index 1 selects phase mode; other indices,
		// including -1 when no tab is selected, leave the mode unchanged.
		int i = quasar.tabbedPane.getSelectedIndex();
		switch(i){
			case 0 			:quasar.compMode();
							break;
			case 1 			:quasar.opMode();
							break;
		}
	}

	/**
	 * Method dealing with the JInternalFrame change of bounds event.
	 */
	public void componentResized(ComponentEvent e){
		// Resize and move both store the current frame bounds, so the preference always holds the
		// latest position and size. This needs the constructor that sets jif and mrui.
		mrui.preferences.quasarWinBounds = jif.getBounds();
	}

	/** Invoked when the component has been made invisible. */
	public void componentHidden(ComponentEvent e){
	}

	/** Invoked when the component's position changes. */
	public void componentMoved(ComponentEvent e){
		mrui.preferences.quasarWinBounds =jif.getBounds();
	}

	/** Invoked when the component has been made visible. */
	public void componentShown(ComponentEvent e){
	}
	
	/**
	 * Method changing the actual directory through a file browser.
	 */
	private void changeDirectory(){
		final JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// The chooser opens at the prior directory path from the options.
		File currentDirectory = new File( quasar.mrui.options.getPriorDirPath());
		fc.setCurrentDirectory ( currentDirectory );
		int returnVal = fc.showDialog(quasar,"Select dir");
		// A directory is used only when the user approves a selection; closing or cancelling the
		// dialog changes nothing.
		if( returnVal == JFileChooser.APPROVE_OPTION){
			fc.validate();	
			File f = fc.getSelectedFile();
			if(f != null){
				Mrui.logger.info("Change directory to: "+ f);
				// The chosen directory is kept only when useLastPrior is set; otherwise it is
				// logged and then discarded.
				if(quasar.mrui.preferences.useLastPrior)
					quasar.mrui.preferences.lastPriorDirectory = f.toString();
			}
		}	
	}
}
