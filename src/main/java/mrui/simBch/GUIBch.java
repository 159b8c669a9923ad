/*
 * Routes user input on the BCH simulation window to BchWin and the main window. Each instance
 * plays one of two roles, chosen by its constructor. In one it holds the desktop window and reacts
 * to focus, mouse and frame-close events. In the other it is bound to one event code, which
 * actionPerformed dispatches through a switch. The codes are the constants below, and any other
 * value does nothing.
 */
package mrui.simBch;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

import mrui.DesktopWin;
import mrui.Mrui;
import mrui.constantInterface;

public class GUIBch implements ActionListener, ComponentListener, InternalFrameListener, ChangeListener, FocusListener, MouseListener, constantInterface

	{
		protected int typeEvent;
		protected Object obj;
		protected Mrui mrui;
		protected BchWin bchWin;
		protected DesktopWin dw;
		
		//types of events
		final static int QUIT = 0;
		final static int NEW = 1;
		final static int LOAD = 2;
		final static int SAVE = 3;
		final static int ERASE = 4;
		final static int SPINNB = 5;
		final static int TFREQ = 6;
		final static int DAMP = 7;
		final static int CARRIER = 8;
		
		// Constructor
		public GUIBch(BchWin jif, Mrui m, DesktopWin desktopwin) {
			// Used for the frame, focus and mouse listeners; typeEvent keeps its default 0, which
			// actionPerformed treats as QUIT.
			mrui = m;
			bchWin = jif;
			dw = desktopwin;
		}
		
		//constructor for the events
		public GUIBch(int t, BchWin b, Mrui m){
			// Leaves dw unset; actionPerformed reads only typeEvent, bchWin and mrui.
			mrui = m;
			typeEvent = t;
			bchWin = b;
		}

		//Action different of the panel action
		public void actionPerformed(ActionEvent e) {

			switch(typeEvent) {
			// QUIT closes the simulation window and then starts the wizard; ERASE below only
			// closes it.
			case QUIT: 
				mrui.mainWindow.closeBCHSimWin();
				mrui.wizard.launch();
				break;
			case NEW: bchWin.newShifts();
				break;
			case LOAD: bchWin.loadShifts();
				break;
			case SAVE: bchWin.saveShifts();
				break;
			case ERASE: mrui.mainWindow.closeBCHSimWin();
				break;
			case SPINNB: bchWin.setSpinNumber();
				break;
			case TFREQ: bchWin.setTransmitterFrequency();
				break;
			case DAMP : bchWin.setDamping();
				break;
			case CARRIER: bchWin.setCarrier();
				break;
			}
		}

		public void stateChanged(ChangeEvent e) {}
		public void focusGained(FocusEvent e){}
		/**
		 * updateTables runs before refreshTableShift, so the shift table is redrawn after the
		 * tables have been updated.
		 */
		public void focusLost(FocusEvent e){
			bchWin.updateTables();
			bchWin.refreshTableShift();
		}
		/**
		 * A click first calls setSymetric and then redraws the shift table; every other mouse
		 * callback only redraws it.
		 */
		public void mouseClicked(MouseEvent e){
			bchWin.setSymetric();
			bchWin.refreshTableShift();
		}
		public void mouseEntered(MouseEvent e){
			bchWin.refreshTableShift();
		}
		public void mouseExited(MouseEvent e){
			bchWin.refreshTableShift();
		}
		public void mousePressed(MouseEvent e){
			bchWin.refreshTableShift();
		}
		public void mouseReleased(MouseEvent e){
			bchWin.refreshTableShift();
		}
		
		public void componentResized(ComponentEvent e) {}

		public void componentHidden(ComponentEvent e) {}

		public void componentMoved(ComponentEvent e) {}

		public void componentShown(ComponentEvent e) {}

		public void internalFrameClosing(InternalFrameEvent e) {}

		/**
		 * Closing the frame asks the desktop window to close the BCH simulation window, using the
		 * dw set by the first constructor.
		 */
		public void internalFrameClosed(InternalFrameEvent e) {
			dw.closeBCHSimWin();
		}

		public void internalFrameOpened(InternalFrameEvent e) {}

		public void internalFrameIconified(InternalFrameEvent e) {}

		public void internalFrameDeiconified(InternalFrameEvent e) {}

		public void internalFrameActivated(InternalFrameEvent e) {}

		public void internalFrameDeactivated(InternalFrameEvent e) {}
}
