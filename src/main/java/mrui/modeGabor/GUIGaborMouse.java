/*
 * Turns mouse events on the Gabor time-frequency graph into three interactions: dragging a
 * rectangle to zoom, drawing a ridge line when the ridge window's line option is selected, and
 * tracking the pointer so Gabor shows the value under it. State passes between calls through
 * gaborGraph.mode. mousePressed sets ZOOM or DRAWLINE, mouseDragged acts on whichever mode is set,
 * and mouseReleased zooms or selects a point before resetting the mode to INIT and zoomRec to
 * null. A popup menu leads to actionPerformed, which asks the graph for its previous or initial
 * view.
 */
package mrui.modeGabor;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import mrui.Mrui;
import mrui.constantInterface;

public class GUIGaborMouse implements constantInterface, 
                                      MouseListener, MouseMotionListener,
                                      ActionListener {
  
  Gabor gabor;
  GaborGraph gaborGraph;

  // Menus
  private JPopupMenu popup;
  protected JMenuItem menuItemPreviousView;  
  protected JMenuItem menuItemInitialView;

  /**
   * Press position, used as the fixed corner of the zoom rectangle while dragging; being static,
   * it is shared by every instance of this class.
   */
  private static int xInit;
  private static int yInit;

  /**
   * Values of gaborGraph.mode set here: INIT when idle and ZOOM while a rectangle is dragged. The
   * value DRAWLINE is used while a user ridge line is drawn.
   */
  final int INIT        = 0;
  final int ZOOM        = 4;


  /**
   * createMenu must run before the listeners are attached, because it is what creates the two menu
   * items.
   */
  public GUIGaborMouse (Gabor gabor, GaborGraph gaborGraph){
    super();
    this.gabor = gabor;
    this.gaborGraph = gaborGraph;

    // Create menu
    createMenu ();
    menuItemInitialView.addActionListener(this);
    menuItemPreviousView.addActionListener(this);
  }  

  /**
   * Builds the popup that mouseReleased shows on a popup-trigger release without a usable zoom
   * rectangle.
   */
  private void createMenu() {

    popup = new JPopupMenu();

    menuItemPreviousView = new JMenuItem("Previous view");
    menuItemInitialView  = new JMenuItem("Initial view");

    popup.add(menuItemPreviousView);
    popup.add(menuItemInitialView);

    menuItemPreviousView.setEnabled(true);
    menuItemInitialView.setEnabled(true);
  }

  public void mouseClicked(MouseEvent e) {
  }

  public void mouseEntered (MouseEvent e) {
  }
 
  public void mouseExited (MouseEvent e) {
    // Passes -1, -1 as the mouse point when the pointer leaves, then repaints the graph.
    gaborGraph.setMousePoint(-1, -1);
    gaborGraph.repaint();
  }
 
  public void mousePressed (MouseEvent e){
    // Every press starts a zoom with an empty rectangle anchored at the press point, unless line
    // mode below replaces it.
    gaborGraph.mode        = ZOOM;
    gaborGraph.zoomRec     = new Rectangle ();
    xInit = e.getX();
    yInit = e.getY();
    Mrui.logger.info("press " + xInit + " " + yInit);
   // Line mode replaces the zoom setup: zoomRec becomes null and a fresh buffer of one point per
   // sample is started, so each press begins a new line.
   if (gabor.ridgeWin.rbLine.isSelected()){
      // Start drawing a user-defined ridge line
      gaborGraph.zoomRec = null;
      gaborGraph.mode                   = DRAWLINE;
      gabor.valueRidgeLinePt = new double[2][gabor.sigLght];
      gabor.userRidgeLineLength = 0;
   }
  }
  
  /** <U>Only</U> the events generated when the mouse button is pressed and 
   *  released in the graph area are handled. <BR>
   *  Depending on the context, a popup menu is displayed, or the zoom is
   *  executed.
   */
  public void mouseReleased(MouseEvent e) {
    // On a popup trigger the menu appears only when there is no rectangle or both its sides are
    // under 3 pixels. Zooming needs both sides over 3, so a rectangle with a side of exactly 3
    // does neither.
    if (e.isPopupTrigger()) {
      if ((gaborGraph.zoomRec == null)||((gaborGraph.zoomRec.width<3) && (gaborGraph.zoomRec.height<3))) {
        popup.show(e.getComponent(), e.getX(), e.getY()); 
      }
      else {
        if ((gaborGraph.mode==ZOOM) && (gaborGraph.zoomRec.width>3) && (gaborGraph.zoomRec.height>3)) {
          // The rectangle's corner is the smaller of the press and release coordinates on each
          // axis, and its size is their absolute difference. Example: a press at (100, 50) and a
          // release at (40, 80) give bounds (40, 50, 60, 30).
          if (e.getX() < xInit) {
            if (e.getY() < yInit)
              gaborGraph.zoomRec.setBounds(e.getX(), e.getY(),
                      Math.abs(e.getX()-xInit), Math.abs(e.getY()-yInit));
            else
              gaborGraph.zoomRec.setBounds(e.getX(), yInit,
                      Math.abs(e.getX()-xInit), Math.abs(e.getY()-yInit));
          } 
          else {
            if (e.getY() < yInit)
              gaborGraph.zoomRec.setBounds(xInit, e.getY(),
                      Math.abs(e.getX()-xInit), Math.abs(e.getY()-yInit));
            else
              gaborGraph.zoomRec.setBounds(xInit, yInit, Math.abs(e.getX()-xInit),
                      Math.abs(e.getY()-yInit));
          }
          gaborGraph.zoom();
        }
      } 
    }
    else {
      // Same zoom rule as the popup branch. Any other release, including one that ends a drawn
      // line (mode DRAWLINE fails the ZOOM test), selects the release point instead.
      if ((gaborGraph.mode==ZOOM) && (gaborGraph.zoomRec.width>3) && (gaborGraph.zoomRec.height>3)) {
        if (e.getX() < xInit) {
          if (e.getY() < yInit) {
            gaborGraph.zoomRec.setBounds(e.getX(), e.getY(),
                    Math.abs(e.getX()-xInit), Math.abs(e.getY()-yInit));
          } 
          else {
            gaborGraph.zoomRec.setBounds(e.getX(), yInit,
                    Math.abs(e.getX()-xInit), Math.abs(e.getY()-yInit));
          }
        }
        else {
          if (e.getY() < yInit) 
            gaborGraph.zoomRec.setBounds(xInit, e.getY(),
                    Math.abs(e.getX()-xInit), Math.abs(e.getY()-yInit));
          else
            gaborGraph.zoomRec.setBounds(xInit, yInit, Math.abs(e.getX()-xInit),
                    Math.abs(e.getY()-yInit));
        }
        gaborGraph.zoom();
      } 
      else {
        // The selected pixel is converted to image indices, Gabor recomputes the readout there,
        // and the ridge window shows the coordinates.
        gaborGraph.setMousePoint(e.getX(), e.getY());
        gaborGraph.mouseXindex = gaborGraph.translateXtoIndex(e.getX());
        gaborGraph.mouseYindex = gaborGraph.translateYtoIndex(e.getY());
        gabor.update(gaborGraph.mouseXindex, gaborGraph.mouseYindex);
        gabor.showPointCoord();
       }
    }
    // Runs after every release, so no zoom rectangle or line-drawing state carries over to the
    // next gesture.
    gaborGraph.mode = INIT;
    gaborGraph.zoomRec = null;
  }
  
  /** Mouse motion events are handled here and the position of the
   *  mouse in the data window is displayed.
   */ 
  
  public void mouseDragged(MouseEvent e) {
   // Rubber-band update: the rectangle is rebuilt from the press point on each drag event, and the
   // readout follows the pointer.
   if (gaborGraph.mode == ZOOM) {
        Mrui.logger.info("drag");
      if (e.getX() < xInit) {
        if (e.getY() < yInit)
          gaborGraph.zoomRec.setBounds(e.getX(),e.getY(),
                  Math.abs(e.getX()-xInit),Math.abs(e.getY()-yInit));
        else
          gaborGraph.zoomRec.setBounds(e.getX(),yInit,
                  Math.abs(e.getX()-xInit),Math.abs(e.getY()-yInit));
      }
      else {
        if (e.getY() < yInit)
          gaborGraph.zoomRec.setBounds(xInit,e.getY(),
                  Math.abs(e.getX()-xInit),Math.abs(e.getY()-yInit));
        else
          gaborGraph.zoomRec.setBounds(xInit,yInit,
                  Math.abs(e.getX()-xInit),Math.abs(e.getY()-yInit));
      }
      gaborGraph.setMousePoint(e.getX(), e.getY());
      gaborGraph.mouseXindex = gaborGraph.translateXtoIndex(e.getX());
      gaborGraph.mouseYindex = gaborGraph.translateYtoIndex(e.getY());
      gaborGraph.repaint();
      gabor.update(gaborGraph.mouseXindex, gaborGraph.mouseYindex);
    }

   // User-defined line mode
   if (gaborGraph.mode == DRAWLINE && gabor.userRidgeLineLength < gabor.sigLght ) {
      gabor.addPointToUserLine(gaborGraph.translateXtoIndex(e.getX()), 
		      gaborGraph.translateYtoIndex(e.getY()));
      gaborGraph.setMousePoint(e.getX(), e.getY());
      gaborGraph.mouseXindex = gaborGraph.translateXtoIndex(e.getX());
      gaborGraph.mouseYindex = gaborGraph.translateYtoIndex(e.getY());
      // Images are recomputed rather than just repainted, because addPointToUserLine replaces
      // gaborGraph.fineRidge.
      gaborGraph.calculateImages();
      gabor.update(gaborGraph.mouseXindex, gaborGraph.mouseYindex);
    }
    
    // With no zoom or line in progress, a drag only tracks the pointer, as mouseMoved does.
    if (gaborGraph.mode == INIT) {
      gaborGraph.setMousePoint(e.getX(), e.getY());
      gaborGraph.mouseXindex = gaborGraph.translateXtoIndex(e.getX());
      gaborGraph.mouseYindex = gaborGraph.translateYtoIndex(e.getY());
      gaborGraph.repaint();
      gabor.update(gaborGraph.mouseXindex, gaborGraph.mouseYindex);
    }
  }  
  

  /**
   * Each move updates the marker, the image indices and the Gabor readout for the pixel under the
   * pointer.
   */
  public void mouseMoved(MouseEvent e) {
     Mrui.logger.info("move");
     gaborGraph.setMousePoint(e.getX(), e.getY());
     gaborGraph.mouseXindex = gaborGraph.translateXtoIndex(e.getX());
     gaborGraph.mouseYindex = gaborGraph.translateYtoIndex(e.getY());
     gaborGraph.repaint();
     gabor.update(gaborGraph.mouseXindex, gaborGraph.mouseYindex);
  }
  
  public void actionPerformed (ActionEvent e){
    JMenuItem source = (JMenuItem)(e.getSource());
    // The graph is left idle with an empty rectangle before it restores a view.
    gaborGraph.mode = INIT;
    gaborGraph.zoomRec = new Rectangle();
    if (source == menuItemPreviousView) {
      gaborGraph.previousView();
    }

    if (source == menuItemInitialView) {
      gaborGraph.initialView();  
    } 
    
  }

}
