package mrui.simulation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

import mrui.DesktopWin;
import mrui.Mrui;

/**
 * Handles the user's actions on the peak window.
 */
public class GUIPeak implements ActionListener, ComponentListener, InternalFrameListener {

  /**
   * Only the widget constructor sets this; the other two leave it 0.
   */
  protected int typeEvent;
  protected PeakWin peakWin;
  protected Mrui mrui;
  protected SimuWin simuWin;
  protected DesktopWin desktopWin;

  /** Listener of the peak window frame. */
  public GUIPeak(SimuWin simuWin, Mrui mrui, DesktopWin desktopWin) {
    this.simuWin = simuWin;
    this.mrui = mrui;
    this.desktopWin = desktopWin;
  }

  /** Listener of a widget: 0 next, 1 previous, 2 last, 3 first, 4 add, 5 remove, 6 update. */
  protected GUIPeak(int type, PeakWin peakWin, Mrui mrui) {
    typeEvent = type;
    this.peakWin = peakWin;
    this.mrui = mrui;
  }

  /** Listener of the moves and resizes of the peak window. */
  protected GUIPeak(PeakWin peakWin, Mrui mrui) {
    this.peakWin = peakWin;
    this.mrui = mrui;
  }

  /** Steps through, adds, removes or changes the peaks, then shows the current one. */
  public void actionPerformed(ActionEvent e) {
    Simulation sim = peakWin.simulation;
    switch (typeEvent) {
      case 0:
        sim.getNext();
        break;
      case 1:
        sim.getPrevious();
        break;
      case 2:
        sim.getLast();
        break;
      case 3:
        sim.getFirst();
        break;
      case 4:
        // Invalid field values stop here: no peak is added and the window is not refreshed.
        if (!peakWin.check()) return;
        sim.addCompound(peakWin.tfPhi.getValue(), peakWin.tfAmplitude.getValue(), peakWin.tfOmega.getValue(),
            peakWin.tfAlpha.getValue(), peakWin.tfBeta.getValue(), peakWin.tfAlphaR.getValue(),
            peakWin.tfBetaR.getValue(), mrui.data.areEchoes);
        break;
      case 5:
        sim.deleteCompound();
        break;
      case 6:
        // Enter in a field changes the current peak, if there is one
        if (sim.listOfCompounds.size() == 0 || !peakWin.check()) return;
        sim.changeCompound(sim.getIndex(), peakWin.tfPhi.getValue(), peakWin.tfAmplitude.getValue(),
            peakWin.tfOmega.getValue(), peakWin.tfAlpha.getValue(), peakWin.tfBeta.getValue(),
            peakWin.tfAlphaR.getValue(), peakWin.tfBetaR.getValue(), mrui.data.areEchoes);
        break;
    }
    // This is reached for every code, navigation included, so after each action the window shows
    // the current peak and calculatePreprocessing runs on the current data.
    peakWin.update();
    Mrui.mainWindow.simWin.estimSpectrum.calculatePreprocessing(mrui.data);
  }

  /** The peak window's bounds are kept in the preferences. */
  public void componentResized(ComponentEvent e) {
    mrui.preferences.peakWinBounds = peakWin.getBounds();
  }
  public void componentMoved(ComponentEvent e) {
    mrui.preferences.peakWinBounds = peakWin.getBounds();
  }
  public void componentShown(ComponentEvent e) {}
  public void componentHidden(ComponentEvent e) {}

  public void internalFrameClosing(InternalFrameEvent e) {}
  /** The next simulation makes a new peak window. */
  public void internalFrameClosed(InternalFrameEvent e) {
    DesktopWin.bpeakWinPresent = false;
  }
  public void internalFrameOpened(InternalFrameEvent e) {}
  public void internalFrameIconified(InternalFrameEvent e) {}
  public void internalFrameDeiconified(InternalFrameEvent e) {}
  public void internalFrameActivated(InternalFrameEvent e) {}
  public void internalFrameDeactivated(InternalFrameEvent e) {}
}
