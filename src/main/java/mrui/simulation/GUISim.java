package mrui.simulation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyVetoException;

import javax.swing.JInternalFrame;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

import mrui.DesktopWin;
import mrui.Mrui;
import mrui.constantInterface;

/**
 *********************************************************************
 *
 * <p><b>Title:</b> GUISim.java - Interface with the user</p>
 * <p><b>Description:</b> This class manages the user interaction
 * with the simulation window.</p>
 *
 *
 ********************************************************************
 *
**/

public class GUISim implements ActionListener, ComponentListener, InternalFrameListener, ChangeListener, constantInterface {

  protected int typeEvent;
  protected Object obj;
  protected Mrui mrui;
  protected SimuWin simuWin;
  protected DesktopWin desktopWin;

  static final int QUIT = 0;		// File menu
  static final int NEW = 1;			// File menu
  static final int LOADPEAKS = 3;	// File menu
  static final int SAVEFID = 4;		// File menu
  static final int SAVEPEAKS = 5;	// File menu
  static final int SAVEMONTECARLO = 6;	// File menu
  static final int MODE1D = 7;			// File menu
  static final int INFORMATION = 8;			// File menu
  static final int VIEWXAXIS = 10;	// View menu
  static final int VIEWYAXIS = 11;	// View menu
  static final int VIEWFFT = 12;		// View menu
  static final int VIEWFID = 13;		// View menu
  static final int VIEWREAL = 14;		// View menu
  static final int VIEWIMAG = 15;		// View menu
  static final int VIEWABSOLUTE = 16;	// View menu
  static final int UNITSHZ = 20;		// View menu
  static final int UNITSKHZ = 21;		// View menu
  static final int UNITSPPM = 22;		// View menu
  static final int UNITSMS = 23;		// View menu
  static final int UNITSPOINTS = 24;	// View menu
  static final int REVERSE = 25;		// View menu
  static final int NORMAL = 26;			// View menu
  static final int PREVIOUS = 27;		// View menu
  static final int INITIAL = 28;		// View menu
  static final int NOISE = 50;			// slider
  static final int STEP = 51;			// Toolbar
  static final int BEGIN = 52;			// Toolbar
  static final int CRAMERRAO = 53;		// Toolbar
  static final int POINT = 55;			// Toolbar
  static final int ECHOES = 56;			// Toolbar
  static final int ZEROORDER = 57;			// Toolbar
  static final int ANNOTATE = 58;			// textField
  static final int NOISETEXTFIELD = 59;	// textField

  public GUISim(SimuWin simuWin, Mrui mrui, DesktopWin desktopWin) {

    this.mrui = mrui;
    this.simuWin = simuWin;
    this.desktopWin = desktopWin;

  }

  protected GUISim(int type, Object obj, Mrui mrui){

    this.mrui = mrui;
    typeEvent = type;
    this.obj = obj;
  }

  /** Constructor without an event type.
  *
  * @param obj	object the events refer to
  */
  protected GUISim(Object obj, Mrui mrui){

    this.mrui = mrui;
    this.obj = obj;

  }

  /**
  *	Manages events posted by the user in the simulation window.
  */
  public void actionPerformed(ActionEvent e){

    // The action performed is fixed by the type given at construction, not by the event; an
    // instance built with the three-argument public constructor has type 0 and so acts as QUIT.
    switch (typeEvent){

      case QUIT:
        Mrui.mainWindow.closeSimWin();
      break;

      case NEW:
        // launches a new simulation
        ((SimuWin)obj).newSimulation();
        Mrui.mainWindow.peakWin.update();
      break;

      case LOADPEAKS:
        ((SimuWin)obj).loadPEAKS();
      break;

      case SAVEFID:
        ((SimuWin)obj).savefid();
      break;

      case SAVEPEAKS:
        ((SimuWin)obj).savepeaks();
      break;

      case SAVEMONTECARLO:
        ((SimuWin)obj).savemontecarlo();
      break;

	  case MODE1D:
		// update data show
		Mrui.mainWindow.closeSimWin();

		// The simulation window is closed before switching to 1D mode on the same data.
		mrui.Mode1D(mrui.data);
	  break;

      case INFORMATION:
        Mrui.mainWindow.showSignalInformation();
      break;

      case VIEWXAXIS:
        // change the state of the x axis in the spectrum
        ((SimuWin)obj).estimSpectrum.setXAxisVisible(((SimuWin)obj).mViewXAxis.getState());
        ((SimuWin)obj).estimSpectrum.setXScaleVisible(((SimuWin)obj).mViewXAxis.getState());
        ((SimuWin)obj).estimSpectrum.repaint();
        mrui.preferences.xAxisVisible = ((SimuWin)obj).mViewXAxis.getState();
      break;

      case VIEWYAXIS:
        // change the state of the y axis in the spectrum
        ((SimuWin)obj).estimSpectrum.setYAxisVisible(((SimuWin)obj).mViewYAxis.getState());
        ((SimuWin)obj).estimSpectrum.setYScaleVisible(((SimuWin)obj).mViewYAxis.getState());
        ((SimuWin)obj).estimSpectrum.repaint();
        mrui.preferences.yAxisVisible = ((SimuWin)obj).mViewYAxis.getState();
      break;

      case VIEWFFT:
        // change to FFT view
        if (!mrui.preferences.spectrumVisible){		// if in fid view, change to fft
          // The guard makes repeated FFT selections a no-op, so the saved units are not
          // overwritten by the current ones.
          mrui.preferences.spectrumVisible = true;
          ((SimuWin)obj).estimSpectrum.calculateSpectrum(true);
          ((SimuWin)obj).estimSpectrum.setXAxisLabel("Frequency");
          ((SimuWin)obj).estimSpectrum.setXAxisUnit(HZUNIT);
          ((SimuWin)obj).estimSpectrum.setReverse(mrui.preferences.reverse);	// set reverse/normal to spectrum

          ((SimuWin)obj).mOptionsUnitsHz.setEnabled(true);	// enable Hz
          ((SimuWin)obj).mOptionsUnitsKHz.setEnabled(true);	// enable KHz
          ((SimuWin)obj).mOptionsUnitsPpm.setEnabled(true);	// enable ppm
          ((SimuWin)obj).mOptionsUnitsMs.setEnabled(false);	// disable ms
          ((SimuWin)obj).mOptionsReverse.setEnabled(true);	// enable reverse

          ((SimuWin)obj).mOptionsReverse.setSelected(mrui.preferences.reverse);	// restore reverse/normal
          ((SimuWin)obj).mOptionsNormal.setSelected(!mrui.preferences.reverse);

          // Units are remembered separately per view: the FID units are saved before the spectrum
          // units are restored, so toggling views brings back each view's last choice.
          mrui.preferences.fidLastUnits = mrui.preferences.xAxisUnits;
          mrui.preferences.xAxisUnits = mrui.preferences.spectrumLastUnits;	// restore units

          // Only units 1, 2, 3 and 5 select a menu item here; any other stored value leaves the
          // axis at Hz, set just above.
          if (mrui.preferences.xAxisUnits == HZUNIT){
            ((SimuWin)obj).mOptionsUnitsHz.setSelected(true);			// set Hz units
            ((SimuWin)obj).estimSpectrum.setXAxisUnit(HZUNIT);
          }
          if (mrui.preferences.xAxisUnits == KHZUNIT){
            ((SimuWin)obj).mOptionsUnitsKHz.setSelected(true);			// set KHz units
            ((SimuWin)obj).estimSpectrum.setXAxisUnit(KHZUNIT);
          }
          if (mrui.preferences.xAxisUnits == PPMUNIT){
            ((SimuWin)obj).mOptionsUnitsPpm.setSelected(true);			// set ppm units
            ((SimuWin)obj).estimSpectrum.setXAxisUnit(PPMUNIT);
          }
          if (mrui.preferences.xAxisUnits == POINTSUNIT){
            ((SimuWin)obj).mOptionsUnitsPoints.setSelected(true);			// set points
            ((SimuWin)obj).estimSpectrum.setXAxisUnit(POINTSUNIT);
          }
          ((SimuWin)obj).estimSpectrum.repaint();
        }
      break;

      case VIEWFID:
        // change to FID view
        if (mrui.preferences.spectrumVisible) {		// if in spectrum view, change to fid
          // The guard makes repeated FID selections a no-op, so spectrumLastUnits keeps the value
          // from the last real switch.
          mrui.preferences.spectrumVisible = false;
          ((SimuWin)obj).estimSpectrum.calculateSpectrum(false);
          ((SimuWin)obj).estimSpectrum.setXAxisLabel("Time");
          ((SimuWin)obj).estimSpectrum.setXAxisUnit(MILLISECUNIT);
          ((SimuWin)obj).estimSpectrum.setReverse(false);				// fid always normal

          ((SimuWin)obj).mOptionsUnitsHz.setEnabled(false);	// disable Hz
          ((SimuWin)obj).mOptionsUnitsKHz.setEnabled(false);	// disable KHz
          ((SimuWin)obj).mOptionsUnitsPpm.setEnabled(false);	// disable ppm
          ((SimuWin)obj).mOptionsUnitsMs.setEnabled(true);		// enable ms
          ((SimuWin)obj).mOptionsUnitsMs.setSelected(true);	// select ms

          ((SimuWin)obj).mOptionsReverse.setEnabled(false);	// set reverse/normal
          ((SimuWin)obj).mOptionsNormal.setSelected(true);

          // Mirror of the FFT case: the spectrum units are saved before the FID units are
          // restored, and the order matters since both write xAxisUnits.
          mrui.preferences.spectrumLastUnits = mrui.preferences.xAxisUnits;
          mrui.preferences.xAxisUnits = mrui.preferences.fidLastUnits;

          // Only units 4 and 5 are handled; any other stored value leaves the axis in ms, set
          // above.
          if (mrui.preferences.xAxisUnits == MILLISECUNIT){
            ((SimuWin)obj).mOptionsUnitsMs.setSelected(true);			// set ms units
            ((SimuWin)obj).estimSpectrum.setXAxisUnit(MILLISECUNIT);
          }
          if (mrui.preferences.xAxisUnits == POINTSUNIT){
            ((SimuWin)obj).mOptionsUnitsPoints.setSelected(true);			// set points
            ((SimuWin)obj).estimSpectrum.setXAxisUnit(POINTSUNIT);
          }
          ((SimuWin)obj).estimSpectrum.repaint();
        }
      break;

      case VIEWREAL:
        ((SimuWin)obj).estimSpectrum.repaint();
        ((SimuWin)obj).estimSpectrum.setReal(((SimuWin)obj).mViewReal.getState());
        mrui.preferences.realVisible = ((SimuWin)obj).mViewReal.getState();
      break;

      case VIEWIMAG:
        ((SimuWin)obj).estimSpectrum.setImag(((SimuWin)obj).mViewImag.getState());
        ((SimuWin)obj).estimSpectrum.repaint();
        mrui.preferences.imagVisible = ((SimuWin)obj).mViewImag.getState();
      break;

      case VIEWABSOLUTE:
        ((SimuWin)obj).estimSpectrum.setAbs(((SimuWin)obj).mViewAbs.getState());
        ((SimuWin)obj).estimSpectrum.repaint();
        mrui.preferences.absVisible = ((SimuWin)obj).mViewAbs.getState();
      break;

      case UNITSHZ:
        ((SimuWin)obj).estimSpectrum.setXAxisUnit(HZUNIT);
        ((SimuWin)obj).estimSpectrum.repaint();
        // Units choices update the shared preferences, so they also become the value saved on the
        // next view switch.
        mrui.preferences.xAxisUnits = HZUNIT;
      break;

      case UNITSKHZ:
        ((SimuWin)obj).estimSpectrum.setXAxisUnit(KHZUNIT);
        ((SimuWin)obj).estimSpectrum.repaint();
        mrui.preferences.xAxisUnits = KHZUNIT;
      break;

      case UNITSPPM:
        ((SimuWin)obj).estimSpectrum.setXAxisUnit(PPMUNIT);
        ((SimuWin)obj).estimSpectrum.repaint();
        mrui.preferences.xAxisUnits = PPMUNIT;
      break;

      case UNITSMS:
        ((SimuWin)obj).estimSpectrum.setXAxisUnit(MILLISECUNIT);
        ((SimuWin)obj).estimSpectrum.repaint();
        mrui.preferences.xAxisUnits = MILLISECUNIT;
      break;

      case UNITSPOINTS:
        ((SimuWin)obj).estimSpectrum.setXAxisUnit(POINTSUNIT);
        ((SimuWin)obj).estimSpectrum.repaint();
        mrui.preferences.xAxisUnits = POINTSUNIT;
      break;

      case REVERSE:
        ((SimuWin)obj).estimSpectrum.setReverse(true);
        ((SimuWin)obj).estimSpectrum.repaint();
        mrui.preferences.reverse = true;
      break;

      case NORMAL:
        ((SimuWin)obj).estimSpectrum.setReverse(false);
        ((SimuWin)obj).estimSpectrum.repaint();
        mrui.preferences.reverse = false;
      break;

      case PREVIOUS:
        ((SimuWin)obj).estimSpectrum.previousView();
        ((SimuWin)obj).estimSpectrum.repaint();
      break;

      case INITIAL:
        ((SimuWin)obj).estimSpectrum.initialView();
        ((SimuWin)obj).estimSpectrum.repaint();
      break;

      // Stepping changes the simulated signal, so preprocessing is recomputed rather than only
      // repainted.
      case STEP:
        ((SimuWin)obj).step();
        ((SimuWin)obj).estimSpectrum.calculatePreprocessing();
      break;

      case BEGIN:
        ((SimuWin)obj).begin();
        ((SimuWin)obj).estimSpectrum.calculatePreprocessing();
      break;

      // The Cramer-Rao computation runs on the main object, not on the window held in obj.
      case CRAMERRAO:
        Mrui.logger.info("Starting Cramer Rao");
        mrui.cramer();
      break;

      case POINT:
        ((SimuWin)obj).point();
        ((SimuWin)obj).estimSpectrum.repaint();
      break;

      case ECHOES:
        ((SimuWin)obj).echoes();		// change number of echoes
        ((SimuWin)obj).estimSpectrum.repaint();
      break;

      case ZEROORDER:
        ((SimuWin)obj).zeroorder();	// change to 0th order
        ((SimuWin)obj).estimSpectrum.calculatePreprocessing();
      break;

      case ANNOTATE:
        ((SimuWin)obj).estimSpectrum.setAnnotate(((SimuWin)obj).tfAnnotate.getText());
      break;

      // The text field and slider mirror each other: this path sets the slider, and the slider
      // handler below sets the text field once the drag ends.
      case NOISETEXTFIELD:

        // get value in TextField
        double noise = ((SimuWin)obj).tfNoise.getValue();

        // Verify that tfNoise is in the range (0.00,100.00)
        if (noise < 0.00)
          noise = 0.00;
        // The text field value is clamped to 0..100 so the slider, which stores hundredths, gets
        // 0..10000; for example 12.345 becomes slider value 1234 after truncation.
        if (noise > 100.00)
          noise = 100.00;

        // Update the slider and the noise in the simulation.
        ((SimuWin)obj).sliderNoise.setValue((int) (noise * 100));
        ((SimuWin)obj).simulation.changeNoise(noise);

        // Repaint
        ((SimuWin)obj).estimSpectrum.calculatePreprocessing();
        ((SimuWin)obj).estimSpectrum.repaint();
      break;
    }
  }

  /**
  * Manages changes of the noise slider in the simulation window.
  */
  public void stateChanged(ChangeEvent event){

    // The event source must be a JSlider; any other source throws ClassCastException before the
    // type check.
    JSlider source = (JSlider)event.getSource();

    switch (typeEvent){

      case NOISE:
        // Updates wait until the user releases the slider, so noise is not regenerated on every
        // intermediate drag position.
        if (!source.getValueIsAdjusting()){

          // Update the noise level.
          double noise = ((SimuWin)obj).sliderNoise.getValue()/100d;

          // Update the noise in the textField
          ((SimuWin)obj).tfNoise.setValue(noise);

          // Update the noise in the simulation.
          ((SimuWin)obj).simulation.changeNoise(noise);

          // Repaint
          ((SimuWin)obj).estimSpectrum.repaint();
          ((SimuWin)obj).estimSpectrum.calculatePreprocessing();

        }
      break;
    }
  }

  // Implementation of listening methods

  /** When the simulation window is resized then it stores the new measures.
  *
  */
  public void componentResized(ComponentEvent e){
    // Bounds are stored on every resize and move so the window reopens where the user left it; obj
    // must be the window frame here.
    mrui.preferences.simulationWinBounds = ((JInternalFrame)obj).getBounds();
  }

  public void componentHidden(ComponentEvent e){}

  public void componentMoved(ComponentEvent e){
    mrui.preferences.simulationWinBounds = ((JInternalFrame)obj).getBounds();
  }

  public void componentShown(ComponentEvent e){}


  /**
   * The veto of deselection is ignored; closing goes on either way.
   */
  public void internalFrameClosing(InternalFrameEvent e){
    try{
      simuWin.setSelected(false);
    }
    catch (PropertyVetoException pexc){}
  }

  /**
   * Closing the simulation window also closes the peak window when one is present; a veto on that
   * close is ignored.
   */
  public void internalFrameClosed(InternalFrameEvent e){
    desktopWin.closeSimWin(); // close simulation window
    if (DesktopWin.bpeakWinPresent){
      try{
        desktopWin.peakWin.setClosed(true);
      }
      catch (PropertyVetoException pexc){}
    }
  }
  public void internalFrameOpened(InternalFrameEvent e){}
  public void internalFrameIconified(InternalFrameEvent e){}
  public void internalFrameDeiconified(InternalFrameEvent e){}
  public void internalFrameActivated(InternalFrameEvent e){}
  public void internalFrameDeactivated(InternalFrameEvent e){}
}
