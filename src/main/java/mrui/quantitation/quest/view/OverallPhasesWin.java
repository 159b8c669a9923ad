/*
 * Builds the panel of the overall phases tab for Quasar and keeps its settings. The constructor
 * creates the combos and number fields, wires them to GUIPhase and GUIOverallPhases listeners,
 * lays four groups out in a 2 by 2 grid, then loads the defaults. The start values and bounds of
 * phase and begin time live in the public doubles, set before the combos are selected. writeObject
 * and readObject store the settings as a fixed sequence of ints, texts and one boolean.
 */
package mrui.quantitation.quest.view;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import mrui.quantitation.quest.controler.GUIOverallPhases;
import mrui.quantitation.quest.controler.GUIPhase;
import mrui.utils.DecNumberField;

/**
 * Creation of the GUI for quasar when the overall phases tab is displayed: the zero-order phase
 * and the begin time (fixed or estimated within bounds), the points used, the weighting window
 * and the background handling.
 */
public class OverallPhasesWin {

	private Quasar quasar;

	public DecNumberField phival, philow, phiupp, tval, tlow, tupp;
	// whole numbers
	public DecNumberField nbTrunc, nbPoints, iwbeg, iwend;
	public JComboBox cphi, ct, csel, backsel;
	public JCheckBox choiceDamping;
	public JLabel phiLabel, phiLowLabel, phiUppLabel, tLabel, tLowLabel, tUppLabel, begin, end;
	/**
	 * Start value and bounds of the zero-order phase (zero...) and of the begin time (first...),
	 * kept outside the fields; fillFields and readObject both assign them before selecting cphi
	 * and ct.
	 */
	public double zeroStart, zeroMin, zeroMax, firstStart, firstMin, firstMax;
	public int freqSel, backSel;

	private JPanel phasesPanel;

	/**
	 * Constructor
	 */
	public OverallPhasesWin(Quasar quasar) {
		this.quasar = quasar;
		// Passed to GUIPhase through a static call, before any GUIPhase listener below is created.
		GUIPhase.setOPWin(this);

		String[] fixedEstimated = {"Fixed", "Estimated"};
		cphi = new JComboBox(fixedEstimated);
		ct = new JComboBox(fixedEstimated);
		// The item indices of cphi, ct, csel and backsel are what writeObject saves, so reordering
		// these items changes the meaning of saved settings.
		csel = new JComboBox(new String[] {"off", "on"});
		backsel = new JComboBox(new String[] {"None", "In base", "Subtract"});
		choiceDamping = new JCheckBox("Same damping");

		phival = new DecNumberField(0, 6);
		philow = new DecNumberField(0, 6);
		phiupp = new DecNumberField(0, 6);
		tval = new DecNumberField(0, 6);
		tlow = new DecNumberField(0, 6);
		tupp = new DecNumberField(0, 6);
		nbTrunc = new DecNumberField(0, 6);
		nbPoints = new DecNumberField(0, 6);
		iwbeg = new DecNumberField(0, 6);
		iwend = new DecNumberField(0, 6);

		// The first label of each group matches the defaults fillFields picks: phi Estimated, so a
		// start value, and t Fixed, so a fixed value.
		phiLabel = new JLabel("  Start.Value:");
		phiLowLabel = new JLabel("Lower bound:");
		phiUppLabel = new JLabel("Upper bound:");
		tLabel = new JLabel("Fixed Value:");
		tLowLabel = new JLabel("Lower bound:");
		tUppLabel = new JLabel("Upper bound:");
		begin = new JLabel("First point:");
		end = new JLabel("Last point:");

		cphi.addActionListener(new GUIPhase(GUIPhase.CPHI, quasar));
		ct.addActionListener(new GUIPhase(GUIPhase.CT, quasar));
		csel.addActionListener(new GUIPhase(GUIPhase.CSEL, quasar));
		backsel.addActionListener(new GUIPhase(GUIPhase.BACKSEL, quasar));
		// csel and backsel also take an item listener, which Swing fires only when the selection
		// changes, besides the action listener.
		csel.addItemListener(new GUIOverallPhases(GUIOverallPhases.FS, this, quasar.mrui));
		backsel.addItemListener(new GUIOverallPhases(GUIOverallPhases.BS, this, quasar.mrui));

		phival.addFocusListener(new GUIPhase(GUIPhase.PHI, quasar));
		phiupp.addFocusListener(new GUIPhase(GUIPhase.PHIUPP, quasar));
		philow.addFocusListener(new GUIPhase(GUIPhase.PHILOW, quasar));
		tval.addFocusListener(new GUIPhase(GUIPhase.TVAL, quasar));
		tupp.addFocusListener(new GUIPhase(GUIPhase.TUPP, quasar));
		tlow.addFocusListener(new GUIPhase(GUIPhase.TLOW, quasar));
		iwbeg.addFocusListener(new GUIPhase(GUIPhase.IWBEG, quasar));
		iwend.addFocusListener(new GUIPhase(GUIPhase.IWEND, quasar));
		nbTrunc.addFocusListener(new GUIPhase(GUIPhase.TRUNC, quasar));

		JPanel phiPanel = new JPanel(new GridLayout(4, 2));
		phiPanel.setBorder(new TitledBorder(new EtchedBorder(), "Zero order phase (degrees)"));
		phiPanel.add(new JLabel("Zero order phase:"));
		phiPanel.add(cphi);
		phiPanel.add(phiLabel);
		phiPanel.add(phival);
		phiPanel.add(phiLowLabel);
		phiPanel.add(philow);
		phiPanel.add(phiUppLabel);
		phiPanel.add(phiupp);

		JPanel tPanel = new JPanel(new GridLayout(4, 2));
		tPanel.setBorder(new TitledBorder(new EtchedBorder(), "Begin time (ms)"));
		tPanel.add(new JLabel("Begin time:"));
		tPanel.add(ct);
		tPanel.add(tLabel);
		tPanel.add(tval);
		tPanel.add(tLowLabel);
		tPanel.add(tlow);
		tPanel.add(tUppLabel);
		tPanel.add(tupp);

		// Seven components in a 4-row grid give (7 + 3) / 4 = 2 columns, so the damping check box
		// takes the left cell of the last row.
		JPanel pointsPanel = new JPanel(new GridLayout(4, 2));
		pointsPanel.setBorder(new TitledBorder(new EtchedBorder(), "Points and background"));
		pointsPanel.add(new JLabel("Truncated points:"));
		pointsPanel.add(nbTrunc);
		pointsPanel.add(new JLabel("Points used:"));
		pointsPanel.add(nbPoints);
		pointsPanel.add(new JLabel("Background:"));
		pointsPanel.add(backsel);
		pointsPanel.add(choiceDamping);

		// Six components give (6 + 3) / 4 = 2 columns again, filling three rows and leaving the
		// fourth empty at the same row height.
		JPanel weightPanel = new JPanel(new GridLayout(4, 2));
		weightPanel.setBorder(new TitledBorder(new EtchedBorder(), "Weighting"));
		weightPanel.add(new JLabel("Weighted window:"));
		weightPanel.add(csel);
		weightPanel.add(begin);
		weightPanel.add(iwbeg);
		weightPanel.add(end);
		weightPanel.add(iwend);

		JPanel fields = new JPanel(new GridLayout(2, 2));
		fields.add(top(phiPanel));
		fields.add(top(tPanel));
		fields.add(top(pointsPanel));
		fields.add(top(weightPanel));

		JButton deleteButton = new JButton("Reset");
		JButton defaultButton = new JButton("Load default");
		deleteButton.addActionListener(new GUIPhase(GUIPhase.DELETE, quasar));
		defaultButton.addActionListener(new GUIPhase(GUIPhase.DEFAULT, quasar));
		JPanel buttons = new JPanel();
		buttons.add(deleteButton);
		buttons.add(defaultButton);

		phasesPanel = new JPanel(new BorderLayout());
		phasesPanel.add(fields, BorderLayout.CENTER);
		phasesPanel.add(buttons, BorderLayout.SOUTH);

		// the weighting window shows while weighting is on (GUIOverallPhases FS)
		begin.setVisible(false);
		end.setVisible(false);
		iwbeg.setVisible(false);
		iwend.setVisible(false);
		fillFields();
	}

	/** The panel at the top of a cell, at its own height */
	private static JPanel top(JPanel panel) {
		// The grid of fields gives every cell the same size; under BorderLayout.NORTH the panel
		// keeps its preferred height instead of being stretched over the cell.
		JPanel cell = new JPanel(new BorderLayout());
		cell.add(panel, BorderLayout.NORTH);
		return cell;
	}

	/* The panel of the overall phases tab */
	public JPanel getPhasesWin() {
		return phasesPanel;
	}

	/** The zero-order phase of the data, in degrees. */
	public double getPhi0() {
		// The data's phase is multiplied by 360, so it is held in cycles: 0.25 gives 90 degrees.
		return quasar.mrui.data.zeroOrderPhase * 360;
	}

	/** The begin time of the data, in ms. */
	public double getT0() {
		return quasar.mrui.data.beginTime;
	}

	/* Puts the default values in the fields */
	public void fillFields() {
		// Defaults: phase from 0 within -180 to 180 degrees, begin time from 0 within -10 to 10
		// ms, 25 truncated points and all points of the signal used.
		zeroStart = 0;
		zeroMin = -180;
		zeroMax = 180;
		firstStart = 0;
		firstMin = -10;
		firstMax = 10;
		nbTrunc.setText("25");
		nbPoints.setText("" + quasar.mrui.data.getOriginalLength());
		iwbeg.setText("1");
		iwend.setText("20");
		choiceDamping.setSelected(false);
		// the combos' listeners put the start values and bounds in their fields
		cphi.setSelectedIndex(1);
		ct.setSelectedIndex(0);
		csel.setSelectedIndex(0);
		backsel.setSelectedIndex(2);
	}

	/**
	 * Writes the combos as their indices and the fields as their texts, in an order readObject
	 * must follow item by item.
	 */
	public void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(cphi.getSelectedIndex());
		out.writeUTF(phival.getText());
		out.writeUTF(philow.getText());
		out.writeUTF(phiupp.getText());
		out.writeInt(ct.getSelectedIndex());
		out.writeUTF(tval.getText());
		out.writeUTF(tlow.getText());
		out.writeUTF(tupp.getText());
		out.writeUTF(nbTrunc.getText());
		out.writeUTF(nbPoints.getText());
		out.writeInt(csel.getSelectedIndex());
		out.writeUTF(iwbeg.getText());
		out.writeUTF(iwend.getText());
		out.writeInt(backsel.getSelectedIndex());
		out.writeBoolean(choiceDamping.isSelected());
	}

	public void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int phiChoice = in.readInt();
		// The phase and begin-time texts go into the doubles, not the fields; the counts are
		// parsed as integers, so a text that is not a whole number throws NumberFormatException
		// part way through.
		zeroStart = Double.parseDouble(in.readUTF());
		zeroMin = Double.parseDouble(in.readUTF());
		zeroMax = Double.parseDouble(in.readUTF());
		int tChoice = in.readInt();
		firstStart = Double.parseDouble(in.readUTF());
		firstMin = Double.parseDouble(in.readUTF());
		firstMax = Double.parseDouble(in.readUTF());
		nbTrunc.setText("" + Integer.parseInt(in.readUTF()));
		nbPoints.setText("" + Integer.parseInt(in.readUTF()));
		int selChoice = in.readInt();
		iwbeg.setText("" + Integer.parseInt(in.readUTF()));
		iwend.setText("" + Integer.parseInt(in.readUTF()));
		int backChoice = in.readInt();
		choiceDamping.setSelected(in.readBoolean());
		// The combos come last, as in fillFields, so the start values, bounds and texts are
		// already loaded when their listeners run.
		cphi.setSelectedIndex(phiChoice);
		ct.setSelectedIndex(tChoice);
		csel.setSelectedIndex(selChoice);
		backsel.setSelectedIndex(backChoice);
	}
}
