/*
 * Routes each VARPRO window button to the Varpro method for its code; every button gets its own
 * instance holding a fixed code.
 */
package mrui.quantitation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Events of the VARPRO window's buttons.
 */
public class GUIVarpro implements ActionListener
{
	static final int ADD = 0;
	static final int REMOVE = 1;
	static final int START = 2;
	static final int CANCEL = 3;

	private int typeEvent;
	private Varpro varpro;

	GUIVarpro(int typeEvent, Varpro varpro) {
		this.typeEvent = typeEvent;
		this.varpro = varpro;
	}

	/**
	 * The event is not read, and a code outside the four does nothing.
	 */
	public void actionPerformed(ActionEvent e) {
		switch (typeEvent) {
			case ADD:
				varpro.addComponent();
				break;
			case REMOVE:
				varpro.removeComponent();
				break;
			case START:
				varpro.start();
				break;
			case CANCEL:
				varpro.close();
				break;
		}
	}
}
