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

import mrui.Data;
import mrui.DesktopWin;
import mrui.Mrui;
import mrui.conversion.FileManagementRead;
import mrui.conversion.FileManagementWrite;
import mrui.graph.Graph;

/**
 * Publishing a window: the temporary page and picture, and Save to HTML.
 */
public class ExportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static <T> T find(Container c, Class<T> type, String text) {
        for (Component k : c.getComponents()) {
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
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && find(((JDialog) w).getContentPane(), type, text) != null)
                    return (JDialog) w;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void publishing1DWritesPageAndPictureAndSavesThem() throws Exception {
        File f = new File(folder.getRoot(), "sig.mrui");
        Mrui writer = new Mrui();
        writer.data = new Data();
        double[][] s = new double[2][128];
        for (int i = 0; i < 128; i++) s[0][i] = Math.exp(-i / 20.) * Math.cos(i / 3.);
        writer.data.addSignal(s);
        writer.data.stepTime = 0.5;
        FileManagementWrite.SaveMru(writer, f);

        Mrui mrui = new Mrui();
        SwingUtilities.invokeAndWait(() -> {
            Mrui.mainWindow = new DesktopWin(mrui);
            mrui.Mode1D(FileManagementRead.loadFiles(new File[] {f}, mrui));
        });
        // the toolbar's Print; the Publish dialog is modal
        SwingUtilities.invokeLater(() -> Mrui.mainWindow.toolBar.bPrint.doClick());
        JDialog publish = waitFor(AbstractButton.class, "Save to HTML");
        assertNotNull(publish);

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
            fc.setSelectedFile(report);
            fc.approveSelection();
        });
        SwingUtilities.invokeAndWait(() -> find(publish.getContentPane(), AbstractButton.class, "Close").doClick());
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

    @Test
    public void simulationPageShowsTheSimulationsPhaseAndBeginTime() {
        Mrui mrui = new Mrui();
        Mrui.mainWindow = new DesktopWin(mrui);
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
        assertEquals(0, pane.getDocument().getLength());
    }
}
