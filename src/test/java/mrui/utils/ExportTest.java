/*
 * Drives the publish path on real Swing windows: a file is written and opened in the 1D window on
 * the event thread, the modal Publish dialog is triggered with invokeLater and found by polling
 * every window, and its temporary page and picture are checked before Save to HTML is answered
 * through the file chooser. Saved pages, pictures and the stylesheet are then read from the
 * temporary folder, and the temporary files must be gone after Close. Two smaller tests check the
 * simulation page text and a viewer built on a missing file.
 */
package mrui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mrui.ComponentSearch;
import mrui.Data;
import mrui.DesktopWin;
import mrui.Mrui;
import mrui.conversion.FileManagementRead;
import mrui.conversion.FileManagementWrite;
import mrui.graph.Graph;
import mrui.quantitation.Svd;

/**
 * Publishing a window: the temporary page and picture, and Save to HTML.
 */
public class ExportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static <T> T find(Container c, Class<T> type, String text) {
        for (Component k : c.getComponents()) {
            // A non-null text must only be used with button types, as the match casts to
            // AbstractButton; a null text takes the first component of the type, searched depth
            // first.
            if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText())))
                return type.cast(k);
            if (k instanceof Container) {
                T t = find((Container) k, type, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Waits (at most 10 s) for a shown dialog holding a component of the type. */
    private static JDialog waitFor(Class<?> type, String text) throws Exception {
        // Each try scans every window for a showing dialog holding a match; null comes back after
        // 200 tries of 50 ms.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && find(((JDialog) w).getContentPane(), type, text) != null)
                    return (JDialog) w;
            Thread.sleep(50);
        }
        return null;
    }

    /** Writes a file of decaying signals and opens it in the 1D window. */
    private Mrui open1D(String name, int signals) throws Exception {
        File f = new File(folder.getRoot(), name);
        Mrui writer = new Mrui();
        writer.data = new Data();
        for (int j = 0; j < signals; j++) {
            double[][] s = new double[2][256];
            for (int i = 0; i < 256; i++) {
                // Signal j turns by 1/(3+j) radians per sample, so each signal of the file
                // differs.
                s[0][i] = Math.exp(-i / 20.) * Math.cos(i / (3. + j));
                s[1][i] = Math.exp(-i / 20.) * Math.sin(i / (3. + j));
            }
            writer.data.addSignal(s);
        }
        writer.data.stepTime = 0.5;
        FileManagementWrite.SaveMru(writer, f);
        Mrui mrui = new Mrui();
        // invokeAndWait makes sure the window exists before the test goes on.
        SwingUtilities.invokeAndWait(() -> {
            Mrui.mainWindow = new DesktopWin(mrui);
            mrui.Mode1D(FileManagementRead.loadFiles(new File[] {f}, mrui));
        });
        return mrui;
    }

    @Test
    public void publishing1DWritesPageAndPictureAndSavesThem() throws Exception {
        Mrui mrui = open1D("sig.mrui", 1);
        // the toolbar's Print; the Publish dialog is modal
        SwingUtilities.invokeLater(() -> Mrui.mainWindow.toolBar.bPrint.doClick());
        // Print is clicked through invokeLater because the modal dialog would block this thread;
        // the test polls for the dialog instead.
        JDialog publish = waitFor(AbstractButton.class, "Save to HTML");
        assertNotNull(publish);

        // While the dialog is open, the temporary page and picture sit at Export's fixed names,
        // the picture the size of the graph.
        File html = new File(Export.htmlFilename), gif = new File(Export.htmlGifFilename);
        assertTrue(new String(Files.readAllBytes(html.toPath())).contains("Name of file: " + mrui.data.getNameOfFile()));
        assertTrue(mrui.data.getNameOfFile().endsWith("sig.mrui"));
        BufferedImage img = ImageIO.read(gif);
        Graph graph = Mrui.mainWindow.mode1DWin.graph;
        assertEquals(graph.getWidth(), img.getWidth());
        assertEquals(graph.getHeight(), img.getHeight());

        SwingUtilities.invokeLater(() -> find(publish.getContentPane(), AbstractButton.class, "Save to HTML").doClick());
        JFileChooser fc = find(waitFor(JFileChooser.class, null).getContentPane(), JFileChooser.class, null);
        File report = new File(folder.getRoot(), "report");
        SwingUtilities.invokeAndWait(() -> {
            // The name has no extension: the page becomes report.html, with report.gif and
            // export.css beside it.
            fc.setSelectedFile(report);
            fc.approveSelection();
        });
        SwingUtilities.invokeAndWait(() -> find(publish.getContentPane(), AbstractButton.class, "Close").doClick());
        // The empty task runs after every event Close queued, so the files are complete when read;
        // the temporary page and picture must then be gone.
        SwingUtilities.invokeAndWait(() -> { });
        String saved = new String(Files.readAllBytes(new File(folder.getRoot(), "report.html").toPath()));
        assertTrue(saved.contains("src=\"report.gif\""));
        assertNotNull(ImageIO.read(new File(folder.getRoot(), "report.gif")));
        assertTrue(new File(folder.getRoot(), "export.css").isFile());
        assertFalse(html.exists() || gif.exists());

        SwingUtilities.invokeAndWait(() -> {
            Mrui.mainWindow.closeAllWindows(mrui);
            Mrui.mainWindow.dispose();
        });
    }

    /** The results window's File > Publish all results: one page with every signal's section and picture. */
    @Test
    public void publishAllResultsShowsEverySignalOnOnePage() throws Exception {
        Mrui mrui = open1D("two.mrui", 2);
        SwingUtilities.invokeAndWait(() -> {
            new Svd(mrui, 64, 2, true, false);
            Mrui.mainWindow.newResultsWin(mrui);
        });
        // the results window's File menu
        AbstractButton publishAll = ComponentSearch.button(
                Mrui.mainWindow.resultsWin.getJMenuBar().getMenu(0).getPopupMenu(), "Publish all results");
        SwingUtilities.invokeLater(() -> publishAll.doClick());
        JDialog publish = waitFor(AbstractButton.class, "Save to HTML");
        assertNotNull(publish);
        String page = new String(Files.readAllBytes(new File(Export.htmlFilename).toPath()));
        // Splitting on the file's row gives one more part than there are rows, so two signals must
        // give three parts.
        assertEquals(2, page.split("Current file</th><td>two.mrui").length - 1);
        // the last signal's picture is drawn, not a blank panel
        BufferedImage img = ImageIO.read(new File(Export.htmlGifFilename));
        boolean drawn = false;
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++)
                drawn |= img.getRGB(x, y) != img.getRGB(0, 0);
        assertTrue(drawn);

        SwingUtilities.invokeLater(() -> find(publish.getContentPane(), AbstractButton.class, "Save to HTML").doClick());
        JFileChooser fc = find(waitFor(JFileChooser.class, null).getContentPane(), JFileChooser.class, null);
        SwingUtilities.invokeAndWait(() -> {
            fc.setSelectedFile(new File(folder.getRoot(), "all"));
            fc.approveSelection();
        });
        // Close and disposal run on the event thread before the saved page is read.
        SwingUtilities.invokeAndWait(() -> {
            find(publish.getContentPane(), AbstractButton.class, "Close").doClick();
            Mrui.mainWindow.closeAllWindows(mrui);
            Mrui.mainWindow.dispose();
        });
        String saved = new String(Files.readAllBytes(new File(folder.getRoot(), "all.html").toPath()));
        assertEquals(2, saved.split("<img").length - 1);
        // pictures named beside the page, as the other exports do
        assertTrue(saved.contains("<img src=\"all_2.gif\""));
        // Pictures are numbered from 1 after the page name.
        for (int j = 1; j <= 2; j++)
            assertNotNull(ImageIO.read(new File(folder.getRoot(), "all_" + j + ".gif")));
        assertTrue(new File(folder.getRoot(), "export.css").isFile());
    }

    @Test
    public void simulationPageShowsTheSimulationsPhaseAndBeginTime() {
        Mrui mrui = new Mrui();
        Mrui.mainWindow = new DesktopWin(mrui);
        // This test builds its windows on the test thread and sets the phase and begin time
        // directly; the page prints them as doubles.
        mrui.simulation();
        Mrui.mainWindow.simulation.zeroOrderPhaseSim = 30;
        Mrui.mainWindow.simulation.beginTimeSim = 2;
        String page = mrui.export.getHTMLCodeSimulation("s.gif");
        assertTrue(page.contains("Zero Phase: 30.0 degrees"));
        assertTrue(page.contains("Begin time : 2.0 ms"));
        Mrui.mainWindow.closeAllWindows(mrui);
        Mrui.mainWindow.dispose();
    }

    @Test
    public void aPageThatFailsToLoadLeavesTheProgramRunning() {
        HtmlViewerPane pane = new HtmlViewerPane(new File(folder.getRoot(), "missing.html").getPath());
        // A missing page leaves the pane with an empty document instead of an exception.
        assertEquals(0, pane.getDocument().getLength());
    }
}
