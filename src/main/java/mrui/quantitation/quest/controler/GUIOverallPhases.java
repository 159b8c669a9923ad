package mrui.quantitation.quest.controler;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import mrui.Mrui;
import mrui.quantitation.quest.view.OverallPhasesWin;

/** 
 * Controler for Overall Phases Panel manipulation.
 *
 */

public class GUIOverallPhases implements ItemListener {

  /** Identifier of type of event to process. 
   */

  public  int typeEvent;

  /** Handle to the Overall Phases panel. 
   */

  public Object obj;

  /** Handle to the main program. 
   */

  public Mrui mrui;


  /** Identifier for folding item selection
   */
  public final static int PHI=0;

  /** Identifier for folding item selection.
   */
  public final static int T0=1;
  
  /** Identifier for folding item selection.
   */
  public final static int FS=2;

  /** Identifier for folding item selection.
   */
  public final static int BS=3;

  /** Constructor called when no buttons are enabled.
   */
  public GUIOverallPhases(Mrui host) {
    this.mrui   =host ;
  }

   /** Constructor called by listener of various type of event.
   * @param typeEvent Type of event.
   * @param obj Overall Phases panel involved in the event.
   * @param host  host program object.
   */
  public GUIOverallPhases(int typeEvent,Object obj,Mrui host){
    this.mrui    = host;
    this.typeEvent = typeEvent;
    this.obj       = obj;
  }


   /** Constructor called by listener of various type of event.
   * @param typeEvent Type of event.
   * @param obj Overall Phases panel involved in the event.
   */
  public GUIOverallPhases(int typeEvent,Object obj){
    this.typeEvent = typeEvent;
    this.obj       = obj;
  }


  /** Listener for various type of event.
   * @param e Generated event.
   */
  public void itemStateChanged(ItemEvent e)  {
   
    // obj is cast to OverallPhasesWin, so it must be that window for FS and BS. PHI and T0 fall
    // through to default and do nothing.
    switch (typeEvent) {

      case FS : 
	 // Index 0 of csel hides the begin and end fields and their labels; any other index shows all
	 // four.
	 if( ((OverallPhasesWin)obj).csel.getSelectedIndex()==0) {
	   ((OverallPhasesWin) obj).iwbeg.setVisible(false);
	   ((OverallPhasesWin) obj).iwend.setVisible(false); 
           ((OverallPhasesWin) obj).end.setVisible(false);
	   ((OverallPhasesWin) obj).begin.setVisible(false); 
	  
	 }
	 else {
	   ((OverallPhasesWin) obj).iwbeg.setVisible(true);
	   ((OverallPhasesWin) obj).iwend.setVisible(true); 
           ((OverallPhasesWin) obj).end.setVisible(true);
	   ((OverallPhasesWin) obj).begin.setVisible(true); 
	 }
	
	
       break;
    
     case BS :
       
       // The background choice is only logged here; indices above 2 log nothing.
       if( ((OverallPhasesWin)obj).backsel.getSelectedIndex()==0) {
	 Mrui.logger.info("None");
       }
       else if( ((OverallPhasesWin)obj).backsel.getSelectedIndex()==1) {
	 Mrui.logger.info("Inbase");
       }
       else if( ((OverallPhasesWin)obj).backsel.getSelectedIndex()==2) {
	 Mrui.logger.info("Sub");
       }
       break;
    default: break;
    } 


  }




}
