package mrui.design;

import java.util.Vector;

import javax.swing.DefaultListSelectionModel;

/**
 * Selection model that also notifies plain Listeners whenever the Swing selection-change methods
 * fire.
 */
public class ModelSelection extends DefaultListSelectionModel implements Model
{
  private Vector listenerList=new Vector();
  
  /**
   * Each override lets Swing notify its own selection listeners first, then the Listeners kept
   * here.
   */
  protected void fireValueChanged(boolean isAdjusting)
  {
      super.fireValueChanged(isAdjusting);
            
      for(int k=0;k<listenerList.size();k++)
      {
          Listener l=(Listener)listenerList.elementAt(k);
          l.fire();
      }  
  }
  
  protected void fireValueChanged(int firstIndex,int lastIndex)
  {
      super.fireValueChanged(firstIndex,lastIndex);
           
      for(int k=0;k<listenerList.size();k++)
      {
          Listener l=(Listener)listenerList.elementAt(k);
          l.fire();
      }  
  }
  
  protected void fireValueChanged(int firstIndex,int lastIndex,boolean isAdjusting)
  {
      super.fireValueChanged(firstIndex,lastIndex,isAdjusting);
           
      for(int k=0;k<listenerList.size();k++)
      {
          Listener l=(Listener)listenerList.elementAt(k);
          l.fire();
      }  
  }
  
  /**
   * The super call bypasses this class's one-argument override, so the loop in that override is
   * not run directly.
   */
  public void fireAll()
  {
      super.fireValueChanged(false);  
  }
  
  public void addListener(Listener l)
  {
      listenerList.addElement(l);
  }
  
  public void removeListener(Listener l)
  {
      listenerList.removeElement(l);
  }
  
}
