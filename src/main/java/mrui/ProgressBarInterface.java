/*
 * Update calls through which a running task reports progress and status text.
 */
package mrui;

public interface ProgressBarInterface {
    public void setValue(int value);
    public void setMessage(String msg);
    public void setMaximum(int max);
    public void setMessageAndValue(String msg, int value);
}
