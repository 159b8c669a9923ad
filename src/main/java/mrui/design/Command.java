/*
 * Declares one callback that takes an int index and a boolean lastComponent flag.
 */
package mrui.design;

public interface Command
{
    public void perform(int i,boolean lastComponent); 
}
