package mrui.utils;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

import mrui.Mrui;

/**
 * Used to display and print out HTML results files.
 */
public class HtmlViewerPane extends JEditorPane implements Printable {


    /**
     * The html file viewed and printed by the viewer.
     */
    public File htmlFile;


    /**
     * The Url of the html file.
     */
    private URL url;

    /**
     * A page that fails to load is logged and the pane stays empty.
     */
    public HtmlViewerPane(String tempHtmlFileName) {
        try {
            // load the html page from file tempHtmlFileName
            File htmlFile = new File(tempHtmlFileName);
            url = htmlFile.toURL();
            setPage(url);

        }
        catch(Exception e) {
            Mrui.logger.warning(e);
        }
    }

    public static void main(String[] arg) {
        // create the frame
        final JFrame myFrame = new JFrame("Test frame for html output");
        // create and add the html viewer
        final HtmlViewerPane htmlLabel = new HtmlViewerPane("out.html");
        JScrollPane jscroll = new JScrollPane(htmlLabel);
        myFrame.getContentPane().add(jscroll);
        myFrame.pack();

        myFrame.setBounds(15, 15, 400, 500);
        myFrame.setVisible(true);
        // display the print dialog
        PrinterJob printJob = PrinterJob.getPrinterJob();
        printJob.pageDialog(printJob.defaultPage());
        printJob.setPrintable(htmlLabel);
        if (printJob.printDialog()) {
            try {
                printJob.print();
            }
            catch(Exception ex) {
                Mrui.logger.warning(ex);
            }
        }
    }

    /**
     * Prints a single page.
     */
    public int print(Graphics g, PageFormat pf, int pi) throws PrinterException {

        if (pi >= 1) {
            return NO_SUCH_PAGE;
        }

        Graphics2D g2 = (Graphics2D)g;
        Font f = new Font("Monospaced", Font.PLAIN, 10);
        g2.setFont(f);
     // translate to the top left of the printable area
     g2.translate(pf.getImageableX(), pf.getImageableY());
     double imageableWidth = pf.getImageableWidth();
     double imageableHeight = pf.getImageableHeight();
     // set clipping area
     g2.setClip(0, 0, (int) imageableWidth, (int) imageableHeight);
     // scale the page to fit
     double scale = imageableWidth / getWidth();
     // if page is still too long then scale that way
     if((imageableHeight / getHeight()) < scale)
     {
       scale = imageableHeight / getHeight();
     }
     g2.scale(scale, scale);
        paint(g2);
        return PAGE_EXISTS;
    }
}
