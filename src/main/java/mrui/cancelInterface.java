package mrui;

/**
 * Interface implemented by the class which want to cancel a
 * running thread by pressing the appropriate button on the progress bar
 *
 */
public interface cancelInterface {

    /**
     * Cancel the running thread.
     */
    public void cancelThread ();
};
