/*
 * Keeps Listeners in registration order, and fireAll calls fire on each in turn; a Listener added
 * twice is held and notified twice.
 */
package mrui.design;

import java.util.Vector;

public class ModelBase implements Model
{
  private Vector listenerList=new Vector();
  
  public void fireAll()
  {
       
      // The size is read on each pass, so a Listener added during fire is also notified in this
      // round.
      for(int k=0;k<listenerList.size();k++)
      {
          Listener l=(Listener)listenerList.elementAt(k);
          l.fire();
      }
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
