/*
 * Builds and drives a Swing internal frame for viewing and editing one simulated peak at a time:
 * amplitude, frequency, phase and damping terms, plus two extra damping fields shown only when
 * mrui.data.areEchoes is set. Every button and field gets a GUIPeak listener carrying an action
 * code and a reference to this frame and to mrui. update() copies the simulation's current
 * compound into the fields. check() validates and normalises what the user typed. The layout
 * depends on areEchoes, so setNewDisplay() must be called to rebuild it when that flag changes.
 */
package mrui.simulation;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import mrui.DesktopWin;
import mrui.Mrui;
import mrui.utils.DecNumberField;

public class PeakWin extends JInternalFrame
{
	/**
	 * Holds the equation label added last; in echo mode two labels are created and only the second
	 * stays referenced here.
	 */
	private JLabel lEquation = null;
	private JPanel JInternalFrameContentPane = null;
	// buttons
	private JButton bAdd = null;
	private JButton bFirst = null;
	private JButton bLast = null;
	private JButton bNext = null;
	private JButton bPrevious = null;
	private JButton bRemove = null;
	// widgets for parameters
	protected DecNumberField tfAmplitude = null;
	protected DecNumberField tfOmega = null;
	protected DecNumberField tfPhi = null;
	protected DecNumberField tfAlpha = null;
	protected DecNumberField tfBeta = null;
	protected DecNumberField tfAlphaR = null;
	protected DecNumberField tfBetaR = null;
	


	/**
	 * Supplies the compound list and current index that update() reads.
	 */
	protected Simulation simulation;
	private Mrui mrui;
	
	public PeakWin(DesktopWin dW, Mrui m, Simulation s)
	{
		// JInternalFrame arguments: title, resizable, closable, maximizable, iconifiable, so the
		// frame can be resized and iconified but not closed or maximised.
		super("Peak", true, false, false, true);
		simulation = s;
		mrui = m;
		
		// Needs mrui, so mrui must be assigned before this line.
		setBounds(mrui.preferences.peakWinBounds);
		
		tfAmplitude = new DecNumberField(0.0, 1);
		tfOmega = new DecNumberField(0.0, 1);
		tfPhi = new DecNumberField(0.0, 1);
		tfAlphaR = new DecNumberField(0.0, 1);
		tfBetaR = new DecNumberField(0.0, 1);
		tfAlpha = new DecNumberField(0.0, 1);
		tfBeta = new DecNumberField(0.0, 1);

		bFirst = new JButton();
		bPrevious = new JButton();
		bNext = new JButton();
		bLast = new JButton();
		bAdd = new JButton("Add");
		bRemove = new JButton("Remove");
		
		setContentPane(getDisplay());
		
		// action codes: 0 next, 1 previous, 2 last, 3 first, 4 add, 5 remove, 6 update
		bAdd.addActionListener(new GUIPeak(4, this, mrui));
		bFirst.addActionListener(new GUIPeak(3, this, mrui));
		bLast.addActionListener(new GUIPeak(2, this, mrui));
		bNext.addActionListener(new GUIPeak(0, this, mrui));
		bPrevious.addActionListener(new GUIPeak(1, this, mrui));
		bRemove.addActionListener(new GUIPeak(5, this, mrui));
		// All seven fields share code 6, so pressing Enter in any of them triggers the same update
		// action.
		tfAmplitude.addActionListener(new GUIPeak(6, this, mrui));
		tfOmega.addActionListener(new GUIPeak(6, this, mrui));
		tfPhi.addActionListener(new GUIPeak(6, this, mrui));
		tfAlpha.addActionListener(new GUIPeak(6, this, mrui));
		tfBeta.addActionListener(new GUIPeak(6, this, mrui));
		tfAlphaR.addActionListener(new GUIPeak(6, this, mrui));
		tfBetaR.addActionListener(new GUIPeak(6, this, mrui));
		// Uses the GUIPeak constructor without an action code, registered for component events
		// such as moving or resizing the frame.
		addComponentListener(new GUIPeak(this, mrui));
		
		setVisible(true);
	}
	
	/**
	 * Builds a new panel around the same field and button objects, so their typed values and
	 * listeners carry over unchanged; only the equation images and the row visibility change.
	 */
	public void setNewDisplay()
	{
		setContentPane(getDisplay());
	}
	
	/**
	 * Lays out a four-column grid: the equation image in row 0 (and a second one in row 1 in echo
	 * mode), label and field pairs in rows 2 to 8, each half two columns wide, four navigation
	 * buttons in row 9, and Add and Remove in row 10. Every cell has weight 1 and fills
	 * horizontally.
	 */
	private JPanel getDisplay()
	{
		JPanel contentPane = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		
		// Outside echo mode only one equation image is used and grid row 1 stays empty.
		if(!mrui.data.areEchoes)
		{
			constraints.weightx = 1.0;
			constraints.weighty = 1.0;
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.gridwidth = 4;
			constraints.gridheight = 1;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			// The image path is a relative file name, so it resolves against the process working
			// directory.
			lEquation = new JLabel(new ImageIcon("images/equation.gif"));	
			contentPane.add(lEquation, constraints);
		}
		else
		{
			constraints.weightx = 1.0;
			constraints.weighty = 1.0;
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.gridwidth = 4;
			constraints.gridheight = 1;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			lEquation = new JLabel(new ImageIcon("images/equationEcho1.gif"));
	        contentPane.add(lEquation, constraints);
	        
	        constraints.weightx = 1.0;
			constraints.weighty = 1.0;
			constraints.gridx = 0;
			constraints.gridy = 1;
			constraints.gridwidth = 4;
			constraints.gridheight = 1;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			lEquation = new JLabel(new ImageIcon("images/equationEcho2.gif"));
	        contentPane.add(lEquation, constraints);
		}
		
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		JLabel lAmplitude = new JLabel("Amplitude");
		contentPane.add(lAmplitude, constraints);
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridx = 2;
		constraints.gridy = 2;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		contentPane.add(tfAmplitude, constraints);
		
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridx = 0;
		constraints.gridy = 3;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		JLabel lOmega = new JLabel("Frequency (Hz)");
		contentPane.add(lOmega, constraints);
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridx = 2;
		constraints.gridy = 3;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		contentPane.add(tfOmega, constraints);
		
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridx = 0;
		constraints.gridy = 4;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		JLabel lPhi = new JLabel("Phase (degrees)");
		contentPane.add(lPhi, constraints);
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridx = 2;
		constraints.gridy = 4;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		contentPane.add(tfPhi, constraints);
		
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridx = 0;
		constraints.gridy = 5;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		JLabel lDampingR = new JLabel("AlphaL (Hz)");
		contentPane.add(lDampingR, constraints);
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridx = 2;
		constraints.gridy = 5;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		contentPane.add(tfAlphaR, constraints);
		
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridx = 0;
		constraints.gridy = 6;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		JLabel lBetaR = new JLabel("BetaL (Hz)");
		contentPane.add(lBetaR, constraints);
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridx = 2;
		constraints.gridy = 6;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		contentPane.add(tfBetaR, constraints);
		
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridx = 0;
		constraints.gridy = 7;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		JLabel lDamping = new JLabel("Alpha (Hz)");
		contentPane.add(lDamping, constraints);
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridx = 2;
		constraints.gridy = 7;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		contentPane.add(tfAlpha, constraints);
		
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridx = 0;
		constraints.gridy = 8;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		JLabel lBeta = new JLabel("Beta (Hz)");
		contentPane.add(lBeta, constraints);
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridx = 2;
		constraints.gridy = 8;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		contentPane.add(tfBeta, constraints);
		
		// Outside echo mode the extra damping rows are hidden. In echo mode they are shown, and
		// the labels of rows 7 and 8 are renamed to AlphaR and BetaR.
		if(!mrui.data.areEchoes)
		{
			lDampingR.setVisible(false);
			tfAlphaR.setVisible(false);
			lBetaR.setVisible(false);
			tfBetaR.setVisible(false);
		}
		else
		{
			lDampingR.setVisible(true);
			lDamping.setText("AlphaR (Hz)");
			tfAlphaR.setVisible(true);
			lBetaR.setVisible(true);
			lBeta.setText("BetaR (Hz)");
			tfBetaR.setVisible(true);
		}
		
		// Navigation icons are also relative file paths, loaded again each time the display is
		// rebuilt.
		bFirst.setIcon(new ImageIcon("images/first.gif"));
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridx = 0;
		constraints.gridy = 9;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		contentPane.add(bFirst, constraints);
		bPrevious.setIcon(new ImageIcon("images/previousarr.gif"));
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridx = 1;
		constraints.gridy = 9;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		contentPane.add(bPrevious, constraints);
		bNext.setIcon(new ImageIcon("images/nextarr.gif"));
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridx = 2;
		constraints.gridy = 9;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		contentPane.add(bNext, constraints);
		bLast.setIcon(new ImageIcon("images/last.gif"));
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridx = 3;
		constraints.gridy = 9;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		contentPane.add(bLast, constraints);
		
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridx = 0;
		constraints.gridy = 10;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		contentPane.add(bAdd, constraints);
		
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridx = 2;
		constraints.gridy = 10;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		contentPane.add(bRemove, constraints);
		
		return contentPane;
	}

	
	/**
	 * Returns false at the first field that fails checkField(). It checks beta, alpha, phase,
	 * frequency and amplitude in that order, shows an error dialog and resets the failing field to
	 * 0.0. If all pass, it makes negative dampings positive, rejects an all-zero peak, wraps the
	 * phase, and only then checks the two echo fields.
	 */
	protected boolean check()	
	{
		// Values are read before validation. They are only used once every checkField() call
		// before them has passed.
		double a = tfAmplitude.getValue();
		double f = tfOmega.getValue();
		double p = tfPhi.getValue();
		double d = tfAlpha.getValue();
		double b = tfBeta.getValue();
		double dR = tfAlphaR.getValue();
		double bR = tfBetaR.getValue();

		if(!tfBeta.checkField())
		{
			JOptionPane alert = new JOptionPane();
			JOptionPane.showMessageDialog(this, "Error occurs during capturing of the beta\n", 
				"Error", JOptionPane.ERROR_MESSAGE);	
			tfBeta.setValue(0.0);
			return false;
		}

		if(!tfAlpha.checkField())
		{
			JOptionPane alert = new JOptionPane();
			JOptionPane.showMessageDialog(this, "Error occurs during capturing of the damping\n " +
				"the damping is a number", 
				"Error", JOptionPane.ERROR_MESSAGE);	
			tfAlpha.setValue(0.0);
			return false;
		}
				
		if(!tfPhi.checkField())
		{
			JOptionPane alert = new JOptionPane();
			JOptionPane.showMessageDialog(this, "Error occurs during capturing of the phase\n " +
				"the phase is a number", 
				"Error", JOptionPane.ERROR_MESSAGE);
			tfPhi.setValue(0.0);
			return false;
		}
							
		if(!tfOmega.checkField())
		{
			JOptionPane alert = new JOptionPane();
			JOptionPane.showMessageDialog(this, "Error occurs during capturing of the frequency\n " +
				"the frequency is a number", 
				"Error", JOptionPane.ERROR_MESSAGE);
			tfOmega.setValue(0.0);
			return false;
		}
								
		if(!tfAmplitude.checkField())
		{
			JOptionPane alert = new JOptionPane();
			JOptionPane.showMessageDialog(this, "Error occurs during capturing of the amplitude\n " +
				"amplitude is a number", 
				"Error", JOptionPane.ERROR_MESSAGE);	
			tfAmplitude.setValue(0.0);
			return false;
		}
								
		// The sign flip is written back to the field only; for example, -5 becomes 5 there while
		// the local b stays -5, which does not affect the zero test below.
		if(b < 0.0)
			tfBeta.setValue(-b);
				
		if(d < 0.0)
			tfAlpha.setValue(-d);
								
		// Only the five always-visible parameters are tested, so an all-zero peak is rejected even
		// if AlphaR or BetaR is non-zero.
		if(a == 0.0 && f == 0.0 && p == 0.0 && d == 0.0 && b == 0.0)
		{
				JOptionPane alert = new JOptionPane();
				JOptionPane.showMessageDialog(this, "All the textfields are zero", 
					"Error", JOptionPane.ERROR_MESSAGE);	
				return false;
		}
								
		while(p > 180.0) p -= 360.0;
		while(p < -180.0) p += 360.0;
		// The loops above wrap the phase into the range -180 to 180; for example, 540 becomes 180
		// and -190 becomes 170. The field is rewritten only when wrapping changed the value.
		if(p != tfPhi.getValue())
			tfPhi.setValue(p);
		
		// The echo fields are validated last. If one of them fails, the dampings and phase above
		// have already been rewritten in their fields.
		if(mrui.data.areEchoes)
		{
			if(!tfAlphaR.checkField())
			{
				JOptionPane alert = new JOptionPane();
				JOptionPane.showMessageDialog(this, "Error occurs during capturing of the damping\n "+
					"damping is a number", "Error", JOptionPane.ERROR_MESSAGE);	
				tfAlphaR.setValue(0.0);
				return false;
			}
			
			if(!tfBetaR.checkField())
			{
				JOptionPane alert = new JOptionPane();
				JOptionPane.showMessageDialog(this, "Error occurs during capturing of the damping\n "+
					"damping is a number", "Error", JOptionPane.ERROR_MESSAGE);	
				tfBetaR.setValue(0.0);
				return false;
			}
				
			if(bR < 0.0)
				tfBetaR.setValue(-bR);
				
			if(dR < 0.0)
				tfAlphaR.setValue(-dR);
		}
			
		return true;
	}
	
	private JPanel getJInternalFrameContentPane()
	{
		// Create a panel without a layout manager
		JInternalFrameContentPane = new JPanel();
		JInternalFrameContentPane.setLayout(null);
		
		return JInternalFrameContentPane;
	}
	
	/**
	 * Copies the compound at simulation.getIndex() into the fields. The params array order is
	 * phase, amplitude, frequency, alpha, beta, alphaR, betaR, so the index must be valid for a
	 * non-empty list. The title is 1-based; for example, index 2 with five compounds gives "Peak 3
	 * / 5".
	 */
	protected void update()
	{
		if(simulation.listOfCompounds.size() != 0)
		{
			double[] params = ((Compound)simulation.listOfCompounds.elementAt(simulation.getIndex())).getParams();
			tfPhi.setValue(params[0]);
			tfAmplitude.setValue(params[1]);
			tfOmega.setValue(params[2]);	
			tfAlpha.setValue(params[3]);
			tfBeta.setValue(params[4]);
			tfAlphaR.setValue(params[5]);
			tfBetaR.setValue(params[6]);
			
			setTitle("Peak " + (simulation.getIndex() + 1) + " / " + simulation.getCompounds().size());
		}
		else
		{
			tfAmplitude.setValue(0.0);
			tfOmega.setValue(0.0);
			tfPhi.setValue(0.0);
			tfAlpha.setValue(0.0);
			tfBeta.setValue(0.0);
			tfAlphaR.setValue(0.0);
			tfBetaR.setValue(0.0);
			
			setTitle("Peak");
		}
	}

	/**
	 * Reports whether this frame is the selected internal frame on its desktop.
	 */
	public boolean isActive()
	{
		return isSelected();
	}
}
