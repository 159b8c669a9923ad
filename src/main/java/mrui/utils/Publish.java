package mrui.utils;

import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import mrui.Mrui;

/**
 *
 * Used to display/print/save html results files.
 */
public class Publish extends JDialog {

    HtmlViewerPane htmlViewerPane;

    Mrui mrui;
    /**
     * Displays the menu for printing out and saving html files.
     */
    public Publish(Mrui mrui, boolean isModal, String htmlFilename, String gifFilename) {

        // The main window owns the dialog, so it stays in front of it.
        super(mrui.mainWindow, "Publish document", isModal); // call the mother constructor

        try {
            // keep the reference to the core
            this.mrui = mrui;
            // set the close windows policy
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

            // create panes and set some Layout
            JPanel contentPane = new JPanel();
            contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
            JPanel controlPane = new JPanel();
            controlPane.setLayout(new BoxLayout(controlPane, BoxLayout.X_AXIS));

            // puis creation et ajout des boutons
            JButton printButton = new JButton("Print", new ImageIcon("images/print.gif"));
            printButton.addActionListener(new GUIPublish(this, GUIPublish.PRINT_HTML));
            JButton saveButton = new JButton("Save to HTML", new ImageIcon("images/save.gif"));
            saveButton.addActionListener(new GUIPublish(this, GUIPublish.SAVE_AS_HTML));
            JButton SaveTextButton = new JButton("Save to text");
            SaveTextButton.addActionListener(new GUIPublish(this, GUIPublish.SAVE_AS_TEXT));
            JButton closeButton = new JButton("Close");
            closeButton.addActionListener(new GUIPublish(this, GUIPublish.CLOSE_HTMLVIEWER));

            controlPane.add(printButton);
            controlPane.add(saveButton);
            controlPane.add(SaveTextButton);
            controlPane.add(closeButton);


            contentPane.add(controlPane);
            // text export is only offered for quantitation results
            if (mrui.export.export_state != Export.EXPORT_1D_RESULT){
                SaveTextButton.setVisible(false);
            }

            htmlViewerPane = new HtmlViewerPane(htmlFilename);
            JScrollPane jScrollHtml = new JScrollPane(htmlViewerPane);
            contentPane.add(jScrollHtml);

            getContentPane().add(contentPane);

            setBounds(15, 15, 900, 700);
            // show() blocks here when modal, so the constructor returns only after the dialog
            // closes.
            show();

        }
        catch (Exception e) {
            Mrui.logger.warning(e);
        }
    }

    /**
     * Displays the dialog for printing out html file.
     */
    public void printHTML() {

        PrinterJob printJob = PrinterJob.getPrinterJob(); // create a default printer
        // The page format picked in the dialog is passed with the printable; cancelling the dialog
        // returns the default unchanged.
        PageFormat pf = printJob.pageDialog(printJob.defaultPage()); // get format from dlg
        printJob.setPrintable(htmlViewerPane, pf); // bind document to printer

        if(printJob.printDialog())
        {
            try
            {
                // Double buffering is turned off during printing and back on after; if print
                // throws, it stays off.
                htmlViewerPane.setDoubleBuffered(false);
                printJob.print();
                htmlViewerPane.setDoubleBuffered(true);
            }
            catch (Exception ex) {
                Mrui.logger.warning(ex);
            }
        }
    }


    /**
     * Create save html file dialog box of different types
     * according to preset type.
     */
    public void saveAsHTML() {

        // States map to exporters one to one; EXPORT_2D and any unknown value save nothing.
        switch (mrui.export.export_state) {
            case Export.EXPORT_1D: mrui.export.export1D();
                break;
            case Export.EXPORT_1D_RESULT: mrui.export.exportQResults();
                break;
            case Export.EXPORT_ERRORS: mrui.export.exportErrors();
                break;
            case Export.EXPORT_SIMULATION: mrui.export.exportSimulation();
                break;
            case Export.EXPORT_GABOR: mrui.export.exportGabor();
                break;
            case Export.EXPORT_MRSI: mrui.export.exportMrsi();
                break;
            case Export.EXPORT_PARAMEVOLUTION: mrui.export.exportParamEvolution();
                break;
            case Export.EXPORT_ALL_RESULT: mrui.export.exportAllResults();
            	break;
            default:
                break;
        }

    }


	/**
	 * Create save to text file dialog box.
	 */
	public void saveQResText(){
		mrui.export.writeResTextFile();
	}


}
