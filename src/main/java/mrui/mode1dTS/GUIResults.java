package mrui.mode1dTS;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JInternalFrame;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import mrui.Mrui;

/**
 * Events of the results window (its menus, buttons, list and table) and the bounds of the results
 * windows.
 */
public class GUIResults extends ComponentAdapter implements ActionListener, ListSelectionListener {

	/**
	 * Codes of listeners made by ResultsWin. UNITS..12 are the three damping units. PUBLISHALL,
	 * 13, lies just past them.
	 */
	static final int SAVEAS = 1;
	static final int CLOSE = 2;
	static final int PARAMEVOLUTION = 3;
	static final int FREQEVOLUTION = 4;
	static final int ERRORS = 5;
	static final int CORRELATION = 6;
	static final int PH = 7;
	static final int MG = 8;
	/** a view check box */
	static final int VIEW = 9;
	/** UNITS + a damping unit (constantInterface ALFA*) */
	static final int UNITS = 10;
	/** publish the results of every signal on one page */
	static final int PUBLISHALL = 13;
	/** the signal selected in the list */
	static final int SIGNAL = 20;
	/** the peaks selected in the table */
	static final int PEAKS = 21;
	/** the windows, for their bounds and their closing */
	static final int RESULTSWIN = 30;
	static final int PARAMEVOLUTIONWIN = 31;
	static final int FREQEVOLUTIONWIN = 32;
	static final int ERRORWIN = 33;
	static final int CORRELATIONWIN = 34;

	private int typeEvent;
	private JInternalFrame frame;
	private Mrui mrui;

	/**
	 * frame is the window the event belongs to. actionPerformed and valueChanged cast it to
	 * ResultsWin.
	 */
	GUIResults(int typeEvent, JInternalFrame frame, Mrui mrui) {
		this.typeEvent = typeEvent;
		this.frame = frame;
		this.mrui = mrui;
	}

	/** Keeps the bounds of a window of the kind typeEvent in the preferences. */
	static void listen(int typeEvent, JInternalFrame frame, Mrui mrui) {
		// Only a component listener is added, so a frame registered here gets bounds handling
		// only, never the casts below.
		frame.addComponentListener(new GUIResults(typeEvent, frame, mrui));
	}

	public void actionPerformed(ActionEvent e) {
		// Only ResultsWin adds action listeners of this class, so the cast holds for every action
		// event.
		ResultsWin win = (ResultsWin) frame;
		switch (typeEvent) {
			case SAVEAS:
				mrui.saveResultsAs();
				break;
			case CLOSE:
				Mrui.mainWindow.closeResults();
				break;
			case PUBLISHALL:
				mrui.export.publishAllResults();
				break;
			case PARAMEVOLUTION:
				win.paramEvolution();
				break;
			case FREQEVOLUTION:
				win.freqEvolution();
				break;
			case ERRORS:
				win.errors();
				break;
			case CORRELATION:
				win.correlation();
				break;
			case PH:
				win.calculatePH();
				break;
			case MG:
				win.calculateMg();
				break;
			case VIEW:
				// -1 keeps the damping unit; only the check boxes are saved.
				win.viewChanged(-1);
				break;
			default:
				// 10, 11 and 12 index mDampingUnits and DAMPING_NAMES. For example 11 selects the
				// line width.
				if (typeEvent >= UNITS && typeEvent < UNITS + 3)
					win.viewChanged(typeEvent - UNITS);
				break;
		}
	}

	public void valueChanged(ListSelectionEvent e) {
		// Intermediate events while the mouse drags are skipped; only the final selection redraws.
		if (e.getValueIsAdjusting())
			return;
		ResultsWin win = (ResultsWin) frame;
		switch (typeEvent) {
			case SIGNAL:
				win.showSignal();
				break;
			case PEAKS:
				// an open parameter evolution follows the peaks selected
				if (win.tPeak.getSelectedRowCount() > 0)
					Mrui.mainWindow.updateParamEvolutionWin(mrui, win.selectedPeaks());
				break;
		}
	}

	public void componentMoved(ComponentEvent e) {
		keepBounds();
	}

	public void componentResized(ComponentEvent e) {
		keepBounds();
	}

	private void keepBounds() {
		switch (typeEvent) {
			case RESULTSWIN:
				mrui.preferences.resultsWinBounds = frame.getBounds();
				break;
			case PARAMEVOLUTIONWIN:
				mrui.preferences.paramEvolutionWinBounds = frame.getBounds();
				break;
			case FREQEVOLUTIONWIN:
				mrui.preferences.frequencyEvolutionWinBounds = frame.getBounds();
				break;
			case ERRORWIN:
			// The error and correlation windows share one bounds preference.
			case CORRELATIONWIN:
				mrui.preferences.resultsErrorWinBounds = frame.getBounds();
				break;
		}
	}
}
