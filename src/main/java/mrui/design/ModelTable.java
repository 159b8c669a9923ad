/*
 * Abstract Swing table model with its own Listener list, kept apart from Swing's table listeners;
 * only fireAll notifies these Listeners, in registration order, and nothing here links table
 * events to them.
 */
package mrui.design;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public abstract class  ModelTable extends AbstractTableModel implements Model
{
  private Vector listenerList=new Vector();
    
  public void fireAll()
  {
       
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
