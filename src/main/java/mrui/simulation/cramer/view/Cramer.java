package mrui.simulation.cramer.view;

import javax.swing.JInternalFrame;

import mrui.Mrui;
import mrui.simulation.Simulation;
import mrui.simulation.SimuWin;

/**
 * Internal frame of the Cramer-Rao toolbox: the bounds of the simulation's peak parameters.
 */
public class Cramer extends JInternalFrame
{
	private Mrui mrui;
	private SimuWin simWin;
	private Simulation simulation;

	public Cramer(Mrui mrui, SimuWin simWin, Simulation simulation) {
		super("Cramer-Rao", true, false, true, true);
		this.mrui = mrui;
		this.simWin = simWin;
		this.simulation = simulation;
		setBounds(mrui.preferences.cramerWinBounds);
	}

	/* Shows the bounds of the peaks of the simulation */
	public void pkMode() {
	}
}
