package mrui.simulation.cramer.view;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import mrui.Mrui;
import mrui.simulation.Simulation;
import mrui.simulation.SimuWin;
import mrui.utils.CramerRao;

/**
 * Internal frame of the Cramer-Rao toolbox: the bounds of the simulation's peak parameters.
 */
public class Cramer extends JInternalFrame
{
	private static final String[] COLUMNS = {"Peak", "Amplitude", "SD", "Frequency (Hz)", "SD",
		"Damping (Hz)", "SD", "Phase (deg)", "SD"};

	private Mrui mrui;
	private SimuWin simWin;
	private Simulation simulation;
	/** One row per peak: each parameter followed by its standard deviation. */
	public JTable table;
	private DefaultTableModel model;

	public Cramer(Mrui mrui, SimuWin simWin, Simulation simulation) {
		// The frame is not closable from its title bar; it closes only through the Close button,
		// via the main window.
		super("Cramer-Rao", true, false, true, true);
		this.mrui = mrui;
		this.simWin = simWin;
		this.simulation = simulation;
		setBounds(mrui.preferences.cramerWinBounds);

		// The table is read-only, and pkMode replaces its rows as a whole.
		model = new DefaultTableModel(COLUMNS, 0) {
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		table = new JTable(model);
		JButton bClose = new JButton("Close");
		bClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Mrui.mainWindow.closeCramerWin(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(bClose);
		JPanel contentPane = new JPanel(new BorderLayout());
		contentPane.add(new JScrollPane(table), BorderLayout.CENTER);
		contentPane.add(buttons, BorderLayout.SOUTH);
		setContentPane(contentPane);

		// moves and resizes are kept in the preferences
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Cramer.this.mrui.preferences.cramerWinBounds = getBounds();
			}
			public void componentMoved(ComponentEvent e) {
				Cramer.this.mrui.preferences.cramerWinBounds = getBounds();
			}
		});
	}

	/**
	 * Shows the bounds of the peaks of the simulation for its noise level (standard deviation
	 * max amplitude times the noise ratio), the peaks taken as Lorentzian lines from the first point.
	 */
	public void pkMode() {
		double[][] peaks = simulation.getPeaks();
		int n = peaks.length;
		// CramerRao works in sample units: damping and frequency per point, phase in radians
		double dt = mrui.data.stepTime / 1000.0;
		double[] ampl = new double[n], damp = new double[n], freq = new double[n], phas = new double[n];
		for (int i = 0; i < n; i++) {
			ampl[i] = peaks[i][1];
			// New arrays are passed, so CramerRao's in-place sign change of the damping never
			// reaches peaks.
			freq[i] = peaks[i][2] * dt;
			damp[i] = peaks[i][3] * dt;
			phas[i] = peaks[i][0] * Math.PI / 180.0;
		}
		// A product of 0 or less makes CramerRao estimate the noise from the signal's last tenth.
		double sigma = simulation.maxAmplitude * simulation.getSignalToNoiseRatio();
		// stepTime goes in unscaled; CramerRao divides it by 1000 itself.
		CramerRao cr = new CramerRao(sigma, simulation.getSignal(), mrui.data.beginTime, mrui.data.stepTime,
			ampl, damp, freq, phas);
		if (cr.error) {
			// undefined bounds (singular Fisher matrix) are shown as NaN
			double[] undefined = new double[n];
			Arrays.fill(undefined, Double.NaN);
			cr.ampl = cr.freq = cr.damp = cr.phas = undefined;
		}
		model.setRowCount(0);
		for (int i = 0; i < n; i++)
			model.addRow(new Object[] {i + 1, peaks[i][1], cr.ampl[i], peaks[i][2], cr.freq[i] / dt,
				peaks[i][3], cr.damp[i] / dt, peaks[i][0], cr.phas[i] * 180.0 / Math.PI});
	}
}
