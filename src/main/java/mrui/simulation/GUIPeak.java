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

  public void actionPerformed(ActionEvent e) {}

  public void componentResized(ComponentEvent e) {}
  public void componentMoved(ComponentEvent e) {}
  public void componentShown(ComponentEvent e) {}
  public void componentHidden(ComponentEvent e) {}

  public void internalFrameClosing(InternalFrameEvent e) {}
  public void internalFrameClosed(InternalFrameEvent e) {}
  public void internalFrameOpened(InternalFrameEvent e) {}
  public void internalFrameIconified(InternalFrameEvent e) {}
  public void internalFrameDeiconified(InternalFrameEvent e) {}
  public void internalFrameActivated(InternalFrameEvent e) {}
  public void internalFrameDeactivated(InternalFrameEvent e) {}
}
