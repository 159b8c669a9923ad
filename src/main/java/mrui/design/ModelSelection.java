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
   * The one- and two-argument overrides let Swing notify its own selection listeners first, then
   * the Listeners kept here. Swing's versions of both call the three-argument method, which
   * notifies only Swing's listeners, so each change reaches the Listeners once.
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
  }
  
  /**
   * Notifies the Listeners even when no selection change is pending, when Swing's method fires
   * nothing.
   */
  public void fireAll()
  {
      fireValueChanged(false);  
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
