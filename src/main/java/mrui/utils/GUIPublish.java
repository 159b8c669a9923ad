package mrui.utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import mrui.Mrui;

/**
 * One listener per button; the action type chosen at construction decides which Publish method
 * runs.
 */
public class GUIPublish implements ActionListener {

    /**
     * The type of action handled by this listener.
     */
    protected int typeEvent;


    private Publish publishDialog;

    /**
     * The differents types of action.
     */
    public static final int PRINT_HTML = 1, SAVE_AS_HTML = 2, CLOSE_HTMLVIEWER = 3, SAVE_AS_TEXT = 4,
                            NONE = 255;


    /**
     * Creates a listener performing the action of type t on the dialog.
     */
    public GUIPublish(Publish publishDialog, int t) {
        this.publishDialog = publishDialog;
        typeEvent = t;
    }

    /**
     * Action Performed.
     */
    public void actionPerformed(ActionEvent e) {
        switch (typeEvent) {
            case PRINT_HTML : Mrui.logger.info("Action : Print.");
                publishDialog.printHTML();
                break;
            case SAVE_AS_HTML : Mrui.logger.info("Action : Save as.");
                publishDialog.saveAsHTML();
                break;
            case CLOSE_HTMLVIEWER : Mrui.logger.info("Action : Close html viewer.");
                publishDialog.dispose();
                break;
            case SAVE_AS_TEXT : Mrui.logger.info("Action : Saving quantitation  results to text.");
            	// No break here, so control falls into default, which also just breaks.
            	publishDialog.saveQResText();
			default : break;

        }
    }
}
