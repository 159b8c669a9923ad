package mrui.modeGabor;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JInternalFrame;
import javax.swing.JSlider;
import javax.swing.JTextField;

import mrui.DesktopWin;

/**
 * Internal frame showing the Gabor image of the signal.
 */
public class GaborWin extends JInternalFrame
{
	private DesktopWin desktopWin;
	private Gabor gabor;

	public GaborGraph gaborGraph;
	public JSlider gaborSlider = new JSlider();
	public JSlider gaborGammaSlider = new JSlider();
	public JCheckBoxMenuItem mViewModulus = new JCheckBoxMenuItem("Modulus");
	public JCheckBoxMenuItem mViewPhase = new JCheckBoxMenuItem("Phase");
	public JCheckBoxMenuItem mViewLegend = new JCheckBoxMenuItem("Legend");
	public JCheckBoxMenuItem mViewSignalReal = new JCheckBoxMenuItem("Signal real");
	public JCheckBoxMenuItem mViewSignalImag = new JCheckBoxMenuItem("Signal imaginary");
	public JCheckBoxMenuItem mViewSignalAbs = new JCheckBoxMenuItem("Signal absolute");
	public JCheckBoxMenuItem mViewFFTReal = new JCheckBoxMenuItem("Spectrum real");
	public JCheckBoxMenuItem mViewFFTImag = new JCheckBoxMenuItem("Spectrum imaginary");
	public JCheckBoxMenuItem mViewFFTAbs = new JCheckBoxMenuItem("Spectrum absolute");
	public JCheckBoxMenuItem mViewComponent = new JCheckBoxMenuItem("Component");
	// window name and length
	public JTextField infoTextFieldW = new JTextField();
	public JTextField infoTextFieldWL = new JTextField();

	public GaborWin(DesktopWin desktopWin, Gabor gabor, double[][] mod, double[][] phase,
			boolean[][] ridge, double max) {
		super("Gabor", true, false, true, true);
		this.desktopWin = desktopWin;
		this.gabor = gabor;
		gaborGraph = new GaborGraph(gabor, mod, phase, ridge, max);
		setContentPane(gaborGraph);
		setVisible(true);
	}

	/* Shows the values under the mouse */
	public void update() {
	}

	public boolean isActive() {
		return isSelected();
	}
}
