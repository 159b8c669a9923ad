/*
 * Turns a click or a close box into a call on Preprocessing: each instance holds one fixed event
 * code and the Preprocessing it drives, and actionPerformed maps that code to the matching apply
 * or close method. Preprocessing.window registers the close code as the frame listener, so the
 * close box runs the same close method as the Close button.
 */
package mrui.preprocessing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Listener of the preprocessing windows that stay open: their Apply and Close buttons, and the
 * close box of the window (a close code).
 */
public class GUIPreprocessing extends InternalFrameAdapter implements ActionListener {
	public static final int SVDAPPLY = 0;
	public static final int SVDCLOSE = 1;
	public static final int ERAPPLY = 2;
	public static final int ERCLOSE = 3;
	public static final int SHIFTAPPLY = 4;
	public static final int SHIFTCLOSE = 5;

	protected int typeEvent;
	protected Preprocessing p;

	public GUIPreprocessing(int typeEvent, Preprocessing p) {
		this.typeEvent = typeEvent;
		this.p = p;
	}

	/**
	 * The event is never read, so the null passed from internalFrameClosing is harmless; a code
	 * outside the six does nothing.
	 */
	public void actionPerformed(ActionEvent e) {
		switch (typeEvent) {
			case SVDAPPLY: p.applySVDFilter(); break;
			case SVDCLOSE: p.closeSVDFilterPrepro(); break;
			case ERAPPLY: p.applyERFilter(); break;
			case ERCLOSE: p.closeERFilterPrepro(); break;
			case SHIFTAPPLY: p.applyFrequencyShift(); break;
			case SHIFTCLOSE: p.closeFrequencyShift(); break;
		}
	}

	/**
	 * The windows use DO_NOTHING_ON_CLOSE, so the close method reached here is what disposes of
	 * the window.
	 */
	public void internalFrameClosing(InternalFrameEvent e) {
		actionPerformed(null);
	}
}
