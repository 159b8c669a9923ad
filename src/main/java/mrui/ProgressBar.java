/*
 * Shows a fixed-size dialog with a message line, a horizontal progress bar and a line of elapsed
 * and estimated remaining time, optionally with a Cancel button that calls back into a
 * cancelInterface. Each constructor records the owner and the cancel target, then calls build,
 * which lays out the widgets, shows a non-modal dialog at once and starts the clock. Callers then
 * report progress through setValue, setMessage or setMessageAndValue, and each setValue recomputes
 * the processed ratio and refreshes the time label from it. The remaining time is extrapolated
 * linearly from the elapsed time and that ratio.
 */
package mrui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

/**
 * Customizable Progress Bar.
 *
 */
public class ProgressBar
    extends JDialog
    implements ProgressBarInterface {
    // Parent
    protected Frame owner = null;

    // Title
    protected String sTitle;
    // Message
    protected String sMessage;
    // Values
    protected int minimum; // minimum value
    /**
     * Also the divisor of ratio, not only the bar's upper bound.
     */
    protected int maximum; // maximum value
    protected int value; // value currently processed
    // Time
    protected long tStart; // start timer (for ms)
    /**
     * Computed as value divided by maximum, e.g. value 25 with maximum 100 gives 0.25; it drives
     * timeLeft and decides whether progressTime can show times at all.
     */
    protected double ratio; // ratio already processed
    // Contents
    protected JPanel jpMain; // main panel for JDialog
    protected JPanel jpContent;
    protected JLabel jlMessage; // message
    protected JProgressBar jpb; // progress bar itself
    protected JLabel jlTime; // elapsed/estimated time

    // Cancel capable
    protected JButton btnCancel;
    /**
     * Set only by makeCancelCapable when given a non-null target; build reads it once to decide
     * whether to add the Cancel button.
     */
    protected boolean isCancelCapable = false;
    protected cancelInterface cancelableProcess;

    // Constructors combinations
    // without parent
    public ProgressBar() {
        // Parentless constructors rely on JDialog's default constructor, so the dialog is not
        // modal and build shows it immediately.
        build("","",0,100,0);
    }

    public ProgressBar(String title) {
        build(title,"",0,100,0);
    }

    public ProgressBar(String title, String message) {
        build(title,message,0,100,0);
    }

    public ProgressBar(String title, String message, int min, int max, int val){
        build(title,message,min,max,val);
    }

    // cancel capable without parent
    public ProgressBar(cancelInterface cancelProcess) {
        // makeCancelCapable must run before build, because build checks isCancelCapable only while
        // laying out the panel.
        makeCancelCapable(cancelProcess);
        build("","",0,100,0);
    }

    public ProgressBar(String title, cancelInterface cancelProcess) {
        makeCancelCapable(cancelProcess);
        build(title,"",0,100,0);
    }

    public ProgressBar(String title, cancelInterface cancelProcess,
                       String message) {
        makeCancelCapable(cancelProcess);
        build(title,message,0,100,0);
    }

    public ProgressBar(String title, cancelInterface cancelProcess,
                       String message, int min, int max, int val) {
        makeCancelCapable(cancelProcess);
        build(title,message,min,max,val);
    }

    // with parent
    public ProgressBar(Frame owner){
        // Constructors with an owner create a modal dialog, and build then does not show it, since
        // setVisible(true) on a modal dialog blocks until it closes; the caller has to show it.
        super(owner, true);
        this.owner = owner;
        build("","",0,100,0);
    }

    public ProgressBar(Frame owner, String title){
        super(owner, true);
        this.owner = owner;
        build(title,"",0,100,0);
    }

    public ProgressBar(Frame owner, String title, String message){
        super(owner, true);
        this.owner = owner;
        build(title,message,0,100,0);
    }

    public ProgressBar(Frame owner, String title, String message,
                       int min, int max, int val){
        super(owner, true);
        this.owner = owner;
        build(title,message,min,max,val);
    }

    // cancel capable with parent
    public ProgressBar(Frame owner, cancelInterface cancelProcess){
        super(owner, true);
        this.owner = owner;
        makeCancelCapable(cancelProcess);
        build("","",0,100,0);
    }

    public ProgressBar(Frame owner, cancelInterface cancelProcess,
                       String title){
        super(owner, true);
        this.owner = owner;
        makeCancelCapable(cancelProcess);
        build(title,"",0,100,0);
    }

    public ProgressBar(Frame owner, cancelInterface cancelProcess,
                       String title, String message){
        super(owner, true);
        this.owner = owner;
        makeCancelCapable(cancelProcess);
        build(title,message,0,100,0);
    }

    public ProgressBar(Frame owner, cancelInterface cancelProcess,
                       String title, String message,
                       int min, int max, int val){
        super(owner, true);
        this.owner = owner;
        makeCancelCapable(cancelProcess);
        build(title,message,min,max,val);
    }

    /**
     * A null target leaves the bar without a Cancel button and raises no exception.
     */
    private void makeCancelCapable(cancelInterface cancelProcess) {
        if (cancelProcess != null) {
            this.isCancelCapable = true;
            this.cancelableProcess = cancelProcess;
        }
    }
    /** Assemble all structures of the ProgressBar.*/

    private void build(String title, String msg, int min, int max, int val) {
        sTitle = title; setTitle(sTitle);
        sMessage = msg;
        minimum = min;
        maximum = max;
        value = val;
        // val 0 gives a ratio of 0, so the time label starts as not available; a maximum of 0
        // makes this double division yield an infinite or NaN value instead of throwing.
        ratio = (double)value / maximum;

        jlTime = new JLabel("Time (elapsed/remaining): not available");
        jlTime.setHorizontalAlignment(JLabel.CENTER);
        jlTime.setVerticalAlignment(JLabel.CENTER);
        jlTime.setPreferredSize(new Dimension(400,40));

        jlMessage = new JLabel(sMessage);
        jlMessage.setHorizontalAlignment(JLabel.CENTER);
        jlMessage.setVerticalAlignment(JLabel.CENTER);
        jlMessage.setPreferredSize(new Dimension(400,40));
        // The Swing bar keeps its own min, max and value and paints its percentage string; the
        // fields mirror them for the ratio.
        jpb = new JProgressBar(SwingConstants.HORIZONTAL, minimum, maximum);
        jpb.setValue(value);
        jpb.setStringPainted(true);
        jpb.setPreferredSize(new Dimension(400,20));
        jpMain = new JPanel(new BorderLayout());
        jpMain.add(jpb, BorderLayout.CENTER);
        jpMain.add(jlMessage, BorderLayout.NORTH);
        jpMain.add(jlTime,BorderLayout.SOUTH);

        jpContent = new JPanel(new BorderLayout());
        // The button sits below the main panel; its listener only calls cancelThread and neither
        // closes the dialog nor disables the button.
        if (this.isCancelCapable) {
            btnCancel = new JButton ("Cancel");
            btnCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    cancelableProcess.cancelThread ();
                }
            });
            btnCancel.setPreferredSize(new Dimension(400,30));
            jpContent.add(btnCancel,BorderLayout.SOUTH);
        }
        jpContent.add(jpMain, BorderLayout.CENTER);


        getContentPane().add(jpContent);
        setResizable(false);
        // The window's close box does nothing, so the dialog stays up until code hides or disposes
        // it.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        pack();
        // With a null owner Swing centers the dialog on the screen; any exception here is logged
        // and construction continues.
        try { setLocationRelativeTo(owner);
        } catch (Exception e) {Mrui.logger.warning(e);}
        if (!this.isModal()) setVisible(true);
        // Elapsed time is measured from the end of construction, not from the first setValue.
        start();
    }

    public void disableCancel(boolean mode) {
        // mode true disables the button and false enables it; with no button only a warning is
        // logged.
        if (isCancelCapable && btnCancel != null)
            btnCancel.setEnabled(!mode);
        else
            Mrui.logger.warning("ProgressBar.disableCancel() called without cancel button!");}

    /** Update the value and the message. */
    public void setMessageAndValue(String msg, int val) {
        setMessage(msg);
        setValue(val);
        // pack resizes the dialog to fit the new message text before repainting.
        pack();
        repaint();
    }

    /** Change the current (already processed) value.*/
    public void setValue(int val) {
        value = val;
        // Only setValue refreshes the ratio and the time label, so changes made by setMinimum or
        // setMaximum reach them only at the next setValue.
        ratio = (double)value / maximum;
        jpb.setValue(value);
        setDisplayedTime();
    }

    /** Change the message. */
    public void setMessage(String msg) {
        sMessage = msg;
        jlMessage.setText(sMessage);
    }

    /** Set a new minimum value.*/
    public void setMinimum(int min) {
        minimum = min;
        jpb.setMinimum(minimum);
    }

    /** Set new maximum value.*/
    public void setMaximum(int max) {
        maximum = max;
        jpb.setMaximum(maximum);
    }

    // Time stuff

    /** Start the timer.*/
    public void start() {
        // Also called at the end of build; calling it again restarts the elapsed-time clock.
        tStart = System.currentTimeMillis();
    }

    /** Get elapsed time.*/
    public long elapsedTime() {
        return System.currentTimeMillis() - tStart;
    }

    /** Calculate the time still to wait for process termination.*/
    public long timeLeft() {
        // Linear extrapolation: elapsed 30000 ms at ratio 0.25 gives 30000 × 0.75 / 0.25 = 90000
        // ms left. A ratio of 0 divides by zero, which progressTime avoids by testing the ratio
        // first.
        return (long)(elapsedTime() * (1.0-ratio) / ratio);
    }

    /** Convert time stored in a long to a string.
     *
     * @param tl          The time stored in milliseconds (long).
     * @param start       Start displaying with this variable
     *                    0 - day
     *                    1 - hour
     *                    2 - min
     *                    3 - sec
     * @param ndiv      if 0 display as little number as possible
     *                    > 0 number of divisions to display
     */
    public static String longTimeToString(long tl, int start, int ndiv) {
        String[] s = {"d","h","m","s"};
        long[] tlong = new long[4];
        long div;
        // Splits milliseconds into days, hours, minutes and seconds, dropping the sub-second
        // remainder; e.g. 3725000 ms gives 3725 s, so 5 s, then 62 min becomes 2 min and 1 h, and
        // 0 d.
        long seconds = tl / 1000L;
        tlong[3] = seconds % 60;
        div = seconds / 60;
        tlong[2] = div % 60;
        div = div / 60;
        tlong[1] = div % 24;
        tlong[0] = div / 24;
        String tString = new String();
        int si, sf;
        if (ndiv == 0) { // determine how many numbers are necessary
            int n = 0;
            while((n < 3) && (tlong[n] == 0)) n++;
            si = n;
            sf = 4;
        } else {
            // Fixed range of ndiv units from start; start + ndiv must not exceed 4 or the arrays
            // are indexed out of bounds. E.g. start 1, ndiv 2 gives "01h02m".
            si = start;
            sf = si+ndiv;
        }
        StringBuffer tsb = new StringBuffer("");
        int j=si;
        while (j < sf) {
            tString = Long.toString(tlong[j]);
            // Pads one-digit values to two digits; days above 99 print with all their digits.
            if (tString.length() == 1) tsb.append("0");
            tsb.append (tString); tsb.append(s[j]);
            j++;
        }
        return tsb.toString();
    }

    /** Report the elapsed and the remaining time.
      */
    public String progressTime() {
        String s = "";
        // Before any progress the ratio is 0, so no estimate is possible and the same text as
        // build's initial label is shown.
        if(ratio != 0)
            s = "Time (elapsed/remaining): " + longTimeToString(elapsedTime(),0,0) + " / " +
                longTimeToString(timeLeft(),0,0);
        else
            s = "Time (elapsed/remaining): not available";

        return s;
    }

    /** Set displayed time with specified string.
     */
    public void setDisplayedTime (String s) {
        jlTime.setText(s);
    }

    /** Set displayed time.
     */
    public void setDisplayedTime () {
        setDisplayedTime (progressTime ());
    }
}
