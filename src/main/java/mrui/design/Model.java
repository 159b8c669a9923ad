/*
 * Contract for objects that keep Listener callbacks and notify all of them on demand.
 */
package mrui.design;

public interface Model
{
   public void fireAll();
   public void addListener(Listener l);
   public void removeListener(Listener l);
}
