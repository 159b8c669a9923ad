/*
 * Builds the internal frame for the Gabor view: a GaborGraph made from the modulus, phase and
 * ridge arrays fills the centre, with read-only fields and two sliders below it. Each slider
 * writes straight into the shared Gabor object or the graph, stores the new value in the
 * preferences and has the graph recompute its images. The View menu's check items start from the
 * preferences, and each menu item gets its own GUIGabor listener carrying its code. update()
 * copies the mouse coordinates and values last stored in Gabor into the fields.
 */
package mrui.modeGabor;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import mrui.DesktopWin;
import mrui.Preferences;
import mrui.utils.OwnNumberFormat;

/**
 * Internal frame showing the Gabor image of the signal: the graph, the values under the mouse,
 * the window used and two sliders, the weight of the ridges drawn on the image and the gamma of
 * the colour scale.
 */
public class GaborWin extends JInternalFrame implements ChangeListener
{
	private DesktopWin desktopWin;
	private Gabor gabor;

	public GaborGraph gaborGraph;
	/** ridge weight in percent (gabor.alfa) */
	public JSlider gaborSlider;
	/** gamma of the colour scale in hundredths (gaborGraph.gamma) */
	public JSlider gaborGammaSlider;
	public JCheckBoxMenuItem mViewModulus, mViewPhase, mViewLegend;
	public JCheckBoxMenuItem mViewSignalReal, mViewSignalImag, mViewSignalAbs;
	public JCheckBoxMenuItem mViewFFTReal, mViewFFTImag, mViewFFTAbs;
	public JCheckBoxMenuItem mViewComponent;
	// window name and length
	public JTextField infoTextFieldW, infoTextFieldWL;
	// values under the mouse
	private JTextField tfTime, tfFrequency, tfModulus, tfPhase;

	/**
	 * Preferences must hold a gamma of about 0.1 to 3.0, and gabor.alfa must lie in 0..1 after
	 * rounding to hundredths. A JSlider built with a value outside its range throws
	 * IllegalArgumentException, so the frame would never be made.
	 */
	public GaborWin(DesktopWin desktopWin, Gabor gabor, double[][] mod, double[][] phase,
			boolean[][] ridge, double max) {
		super("Gabor", true, true, true, true);
		this.desktopWin = desktopWin;
		this.gabor = gabor;
		Preferences p = gabor.mrui.preferences;
		// The frame starts at the bounds kept in the preferences; the GUIGabor component listener
		// added at the end receives its later move and resize events.
		setBounds(p.gaborWinBounds);

		gaborGraph = new GaborGraph(gabor, mod, phase, ridge, max);

		// values under the mouse, window used
		JPanel infoPanel = new JPanel(new GridLayout(2, 6));
		tfTime = infoField("");
		tfFrequency = infoField("");
		tfModulus = infoField("");
		tfPhase = infoField("");
		infoTextFieldW = infoField(gabor.windowNameString);
		infoTextFieldWL = infoField("" + gabor.windLgth);
		// GridLayout fills row by row, so this order puts Time, Modulus and Window on the first
		// row and Freq., Phase and Length under them; reordering the adds moves labels away from
		// their fields.
		infoPanel.add(new JLabel("Time (ms) ", JLabel.RIGHT));
		infoPanel.add(tfTime);
		infoPanel.add(new JLabel("Modulus ", JLabel.RIGHT));
		infoPanel.add(tfModulus);
		infoPanel.add(new JLabel("Window ", JLabel.RIGHT));
		infoPanel.add(infoTextFieldW);
		infoPanel.add(new JLabel("Freq. (Hz) ", JLabel.RIGHT));
		infoPanel.add(tfFrequency);
		infoPanel.add(new JLabel("Phase (deg) ", JLabel.RIGHT));
		infoPanel.add(tfPhase);
		infoPanel.add(new JLabel("Length ", JLabel.RIGHT));
		infoPanel.add(infoTextFieldWL);

		// Rounds to the nearest hundredth: alfa 0.296 gives 29.6 + 0.5 = 30.1, so 30, where plain
		// truncation would give 29.
		gaborSlider = new JSlider(0, 100, (int) (gabor.alfa * 100 + 0.5));
		gaborSlider.addChangeListener(this);
		// Gamma is held in hundredths, so 1.0 gives 100, and the range 10..300 covers gamma 0.1 to
		// 3.0.
		gaborGammaSlider = new JSlider(10, 300, (int) (p.gaborGamma * 100 + 0.5));
		gaborGammaSlider.addChangeListener(this);
		JPanel sliderPanel = new JPanel(new GridLayout(1, 4));
		sliderPanel.add(new JLabel("Ridges ", JLabel.RIGHT));
		sliderPanel.add(gaborSlider);
		sliderPanel.add(new JLabel("Gamma ", JLabel.RIGHT));
		sliderPanel.add(gaborGammaSlider);

		JPanel southPanel = new JPanel(new BorderLayout());
		southPanel.add(infoPanel, BorderLayout.CENTER);
		southPanel.add(sliderPanel, BorderLayout.SOUTH);
		getContentPane().add(gaborGraph, BorderLayout.CENTER);
		getContentPane().add(southPanel, BorderLayout.SOUTH);

		setJMenuBar(getMenu(p));
		addComponentListener(new GUIGabor(this, gabor.mrui));
		setVisible(true);
	}

	private JTextField infoField(String text) {
		JTextField tf = new JTextField(text);
		// Display-only: the text can be selected and copied but not typed over.
		tf.setEditable(false);
		return tf;
	}

	private JMenuBar getMenu(Preferences p) {
		JMenuBar bar = new JMenuBar();
		JMenu mFile = new JMenu("File");
		mFile.add(menuItem("Close", GUIGabor.CLOSE));
		bar.add(mFile);

		JMenu mView = new JMenu("View");
		mViewModulus = checkItem(mView, "Modulus", p.gaborViewModulus, GUIGabor.MODULUS);
		mViewPhase = checkItem(mView, "Phase", p.gaborViewPhase, GUIGabor.PHASE);
		mViewLegend = checkItem(mView, "Legend", p.gaborViewLegend, GUIGabor.LEGEND);
		mView.addSeparator();
		mViewSignalReal = checkItem(mView, "Signal real", p.gaborSignalReal, GUIGabor.SIGNALREAL);
		mViewSignalImag = checkItem(mView, "Signal imaginary", p.gaborSignalImag, GUIGabor.SIGNALIMAG);
		mViewSignalAbs = checkItem(mView, "Signal modulus", p.gaborSignalAbs, GUIGabor.SIGNALABS);
		mView.addSeparator();
		mViewFFTReal = checkItem(mView, "Spectrum real", p.gaborFFTReal, GUIGabor.FFTREAL);
		mViewFFTImag = checkItem(mView, "Spectrum imaginary", p.gaborFFTImag, GUIGabor.FFTIMAG);
		mViewFFTAbs = checkItem(mView, "Spectrum modulus", p.gaborFFTAbs, GUIGabor.FFTABS);
		mView.addSeparator();
		mViewComponent = checkItem(mView, "Components window", p.gaborViewComponentWin, GUIGabor.COMPONENT);
		mView.addSeparator();
		mView.add(menuItem("Scaling...", GUIGabor.SCALING));
		mView.add(menuItem("Previous view", GUIGabor.PREVIOUS));
		mView.add(menuItem("Initial view", GUIGabor.INITIAL));
		bar.add(mView);
		return bar;
	}

	private JMenuItem menuItem(String name, int code) {
		JMenuItem item = new JMenuItem(name);
		// Every item gets its own GUIGabor instance built from the shared Gabor, so the items
		// differ only in the code passed.
		item.addActionListener(new GUIGabor(code, gabor));
		return item;
	}

	private JCheckBoxMenuItem checkItem(JMenu menu, String name, boolean selected, int code) {
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(name, selected);
		// The item is added to the menu here and returned so the caller can keep it in a public
		// field where its state can be read later; its initial tick comes from the matching
		// preference.
		item.addActionListener(new GUIGabor(code, gabor));
		menu.add(item);
		return item;
	}

	/** The sliders: ridge weight and gamma, stored in the preferences. */
	public void stateChanged(ChangeEvent e) {
		// Any other event is taken as coming from the gamma slider, the only other component this
		// class registers the listener on.
		if (e.getSource() == gaborSlider) {
			gabor.alfa = gaborSlider.getValue() / 100.0;
			// The ridge weight is kept in the preferences under gaborTransparency.
			gabor.mrui.preferences.gaborTransparency = gabor.alfa;
		} else {
			gaborGraph.gamma = gaborGammaSlider.getValue() / 100.0;
			gabor.mrui.preferences.gaborGamma = gaborGraph.gamma;
		}
		// Both branches end here, so the graph rebuilds its images from the new alfa or gamma;
		// JSlider fires change events while the knob is dragged, so this runs for each step.
		gaborGraph.calculateImages();
	}

	/* Shows the values under the mouse */
	public void update() {
		OwnNumberFormat onf = new OwnNumberFormat();
		tfTime.setText(onf.ownFormat(gabor.coordinateX));
		tfFrequency.setText(onf.ownFormat(gabor.coordinateY));
		tfModulus.setText(onf.ownFormat(gabor.valueModulus));
		// phase in [0,1) from -180 to 180 degrees, as the legend
		tfPhase.setText(onf.ownFormat(gabor.valuePhase * 360 - 180));
	}

	/**
	 * True while this frame is the selected internal frame.
	 */
	public boolean isActive() {
		return isSelected();
	}
}
