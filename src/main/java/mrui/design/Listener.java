/*
 * Declares a no-argument notification callback that a Model calls through fire.
 */
package mrui.design;

public interface Listener 
{
   public void fire();
}
