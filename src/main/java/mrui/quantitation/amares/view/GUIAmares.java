/*
 * Handles the AMARES window's events. Each instance carries one event code: the four button
 * listeners pick in actionPerformed which Amares method runs, Cancel instead closing the window
 * through the main window, and the BOUNDS instance, used as a component listener, copies the
 * frame's bounds into the preferences on each move or resize.
 */
package mrui.quantitation.amares.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import mrui.Mrui;

/**
 * Events of the AMARES window: its buttons, and its bounds kept in the preferences.
 */
public class GUIAmares extends ComponentAdapter implements ActionListener
{
	/**
	 * ADD to CANCEL follow the button order, since Amares gives its i-th button the code ADD + i.
	 */
	static final int ADD = 0;
	static final int REMOVE = 1;
	static final int START = 2;
	static final int CANCEL = 3;
	static final int BOUNDS = 10;

	private int typeEvent;
	private Amares amares;
	private Mrui mrui;

	GUIAmares(int typeEvent, Amares amares, Mrui mrui) {
		this.typeEvent = typeEvent;
		this.amares = amares;
		this.mrui = mrui;
	}

	public void actionPerformed(ActionEvent e) {
		switch (typeEvent) {
			case ADD:
				amares.addPeak();
				break;
			case REMOVE:
				amares.removePeak();
				break;
			case START:
				amares.start();
				break;
			case CANCEL:
				Mrui.mainWindow.closeAmaresWin(true);
				break;
		}
	}

	public void componentMoved(ComponentEvent e) {
		mrui.preferences.amaresWinBounds = amares.getBounds();
	}

	public void componentResized(ComponentEvent e) {
		mrui.preferences.amaresWinBounds = amares.getBounds();
	}
}
