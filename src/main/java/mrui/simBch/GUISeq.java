/*
 * Routes user input on the pulse-sequence window to SeqWin. An instance built with a desktop
 * window listens to frame and mouse events: closing the frame closes the BCH simulation window,
 * and a click makes SeqWin update its parameters. An instance built with an event code forwards
 * actionPerformed to the matching SeqWin action, such as editing, launching or saving,
 * selective-pulse loading or unit changes.
 */
package mrui.simBch;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

import mrui.DesktopWin;
import mrui.Mrui;
import mrui.constantInterface;

public class GUISeq implements ActionListener, ComponentListener, InternalFrameListener, ChangeListener, MouseListener, constantInterface

	{
		protected int typeEvent;
		protected Object obj;
		protected Mrui mrui;
		protected SeqWin seqWin;
		protected DesktopWin dw;
		
		//types of events
		static final int QUIT = 0;
		static final int NEW = 1;
		static final int LOAD = 2;
		static final int SAVE = 3;
		static final int LAUNCH = 4;
		static final int SAVESIGNAL = 5;
		static final int COMBO = 6;
		static final int ADD = 7;
		static final int MODIFY = 8;
		static final int DELETE = 9;
		static final int LAUNCH1D = 10;
		static final int MODE1D = 11;
		static final int MODE2D = 12;
		static final int DISPLAY = 13;
		static final int FORMCOMBO = 14;
		static final int UNITHZ = 15;
		static final int UNITKHZ = 16;
		static final int UNITPPM = 17;
		static final int UNITMS = 18;
		static final int UNITPOINTS = 19;
		static final int INSERT = 20;
		
		// Constructor
		public GUISeq(SeqWin jif, Mrui m, DesktopWin desktopwin) {
			// Frame and mouse listener role; typeEvent keeps its default 0, so as an action
			// listener it would act as QUIT.
			mrui = m;
			seqWin = jif;
			dw = desktopwin;
		}
		
		//constructor for the events
		public GUISeq(int t, SeqWin s, Mrui m){
			// Action role: dw stays unset, and only actionPerformed uses this instance's fields.
			mrui = m;
			typeEvent = t;
			seqWin = s;
		}
		
		//Action different of the panel action
		public void actionPerformed(ActionEvent e) {

			switch(typeEvent) {
			// Unlike QUIT in GUIBch, this only closes the simulation window and does not start the
			// wizard.
			case QUIT: mrui.mainWindow.closeBCHSimWin();
				break;
			case NEW: seqWin.newSequence();
				break;
			case LOAD: seqWin.loadSequence();
				break;
			case SAVE: seqWin.saveSequence();
				break;
			case LAUNCH: seqWin.background();
				break;
			case SAVESIGNAL: seqWin.saveSignal();
				break;
			case COMBO :seqWin.setParameters();
				break;
			case ADD : seqWin.addToSequence(); 
				break;
			case MODIFY : seqWin.modifySequence();
				break;
			case DELETE : seqWin.deleteFromSequence();
				break;
			case LAUNCH1D: seqWin.launch1D();
				break;
			// Both mode codes are accepted and ignored.
			case MODE1D :
			case MODE2D :
				break;
			// DISPLAY falls through, so it also loads the selective pulses.
			case DISPLAY : 
			case FORMCOMBO: seqWin.loadSelectivePulses();
				break;
			case UNITHZ: 
			case UNITKHZ:
			case UNITPPM:
			case UNITMS:
			// Maps the five consecutive codes 15 to 19 onto 1 to 5, the unit constants FormWin
			// uses; for example UNITMS gives 18 - 15 + 1 = 4, which is UNITSMS. The unit codes
			// must stay consecutive and in the same order as FormWin's for this to hold.
			case UNITPOINTS: seqWin.changeUnit(typeEvent-UNITHZ+1);
				break;
			case INSERT: seqWin.insertChoice();
				break;
			}
		}

		public void stateChanged(ChangeEvent e) {}
		/**
		 * Clicks make SeqWin update its parameters; the other mouse callbacks do nothing.
		 */
		public void mouseClicked(MouseEvent e){
			seqWin.updateParameters();
		}
		public void mouseEntered(MouseEvent e){}
		public void mouseExited(MouseEvent e){}
		public void mousePressed(MouseEvent e){}
		public void mouseReleased(MouseEvent e){}
		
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
