/*
 * Top-level controller of the program. main configures logging and the look and feel, creates the
 * one Mrui instance kept in the static field mrui and the main window, then hands control to a
 * modal wizard. Each mode method replaces the shared data field and asks the main window to open
 * the matching view. File reading goes through showFiles, which delegates to FileManagementRead
 * and opens the 1D window only when at least one signal was read. Preferences are restored in the
 * constructor before anything reads them, because Options takes every directory path from them.
 * Batch quantitation loads, fits and saves each file on its own and gathers a text report.
 */
package mrui;

import mrui.utils.Fft;

import mrui.conversion.FileManagementRead;
import mrui.conversion.FileManagementWrite;
import mrui.history.History;
import mrui.modeGabor.Gabor;
import mrui.preprocessing.Preprocessing;
import mrui.quantitation.Hlsvd;
import mrui.quantitation.Hltls;
import mrui.quantitation.Hsvd;
import mrui.quantitation.Htls;
import mrui.quantitation.Lpsvd;
import mrui.quantitation.Svd;
import mrui.utils.Export;
import mrui.utils.FilteredFileChooser;
import mrui.utils.Results;
import mrui.utils.ResultsNew3;
import mrui.utils.WholeNumberField;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;
import java.util.logging.LogManager;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class Mrui implements constantInterface {
    /**
     * The mode numbers run from 0 to 7. They are instance constants, so reading them needs an Mrui
     * object.
     */
    public final int MODE_1D = 0;
    public final int MODE_2D = 1;
    public final int MODE_MRSI = 2;
    public final int MODE_BATCH = 3;
    public final int MODE_GABOR = 4;
    public final int MODE_SIMULATION = 5;
    public final int MODE_CONVERSION = 6;
    public final int MODE_SETUP = 7;
    /**
     * Set to true by modeMrsi only after a grid has been accepted. lpsvd passes it on to Lpsvd.
     */
    public boolean mrsiMode = false;

    /**
     * Assigned once in main. saveFile passes this field instead of this; for the object main
     * creates, both are the same.
     */
    public static Mrui mrui;
    public static MruiLogger logger = new MruiLogger("mrui.Mrui", null);

    /**
     * Each opening mode assigns a new object rather than clearing this one, so any reference taken
     * earlier still points to the old data.
     */
    public Data data;
    public Options options;
    public Preferences preferences;

    /** The main window; set by main before the wizard is shown. */
    public static DesktopWin mainWindow;
    /** Undo/redo states of the preprocessing steps. */
    public static History history = new History();
    public IntroWizard wizard;
    public OptionsDialog optionsDialog;
    public Export export;
    public Gabor gabor;
    public Preprocessing p;

    /**
     * Holds the format chosen in the Open-as dialog. It is set to null before the dialog opens, so
     * null afterwards means no format was chosen.
     */
    String returnValue;

    private long lastMemory = 0;

    /**
     * The defaults are built first, and loadPreferences replaces them only when Mrui.init is read.
     * Options, Preprocessing and Export all receive this object after the preferences exist.
     */
    public Mrui() {
        preferences = new Preferences();
        loadPreferences();
        options = new Options(this);
        data = new Data();
        p = new Preprocessing(this);
        export = new Export(this);
    }

    public static void main(String[] args) {
         // Sets the JVM-wide default locale. Number formatting and parsing that use the default
         // locale then take a dot as the decimal separator, whatever the system locale is.
         Locale.setDefault(new Locale("en", "US"));
        try {
            try {
                // The path is relative to the process working directory. If the file is missing,
                // the error is logged as severe and start-up goes on with the default logging
                // setup.
                LogManager.getLogManager().readConfiguration(new FileInputStream(
                        "log/logging.properties"));
                logger.info("Log properties loaded");
            } catch (Exception e) {
                logger.severe(e);
            }
            // A look and feel that fails to load is only logged, and the platform default stays.
            UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
        }
        catch(Exception ex) {
            logger.warning("Warning : Could not load L&F: ", ex);
        }

        // Mrui is built before the window because DesktopWin takes it as its argument.
        mrui = new Mrui();
        mainWindow = new DesktopWin(mrui);
        // The wizard is modal: launch returns once it is closed.
        mrui.wizard = new IntroWizard(mainWindow, mrui);
        mrui.wizard.launch();
    }

    public void Mode1D() {
        // Data is reset before the chooser opens, so cancelling still leaves a fresh Data rather
        // than the files opened earlier. modeMrsi counts the signals of that fresh Data.
        data = new Data();
            JFileChooser opf = null;
            try {
                opf = new JFileChooser(options.getWorkingDirPath());
                opf.setMultiSelectionEnabled(true);
                File[] selectedFiles = null;
                // The dialog is modal; the call returns only when the user closes it.
                if (opf.showOpenDialog(mainWindow) == JFileChooser.APPROVE_OPTION) {
                    selectedFiles = chosenFiles(opf);
                    showFiles(selectedFiles, null);
                }
            } catch (Exception ex) {
                logger.warning("Error in Mrui.java (Mode1D): ",ex);
        }
    }

    /** The files chosen; a typed name gives no selected files but a selected file. */
    private static File[] chosenFiles(JFileChooser opf) {
        File[] files = opf.getSelectedFiles();
        if (files.length == 0 && opf.getSelectedFile() != null)
            files = new File[] {opf.getSelectedFile()};
        return files;
    }

    /**
     * Loads the files, in the given format or, when null, each in the format recognised, and
     * shows them in the 1D window.
     */
    private void showFiles(File[] files, String manufacturer) {
        // An empty selection changes nothing: the data and the windows stay as they were.
        if (files.length == 0) return;
        data = FileManagementRead.loadFiles(files, manufacturer, this);
        // The directory is remembered before the signal count is checked, so a file that gives no
        // signals still moves the next chooser to its directory.
        if (preferences.useLastWork) preferences.lastWorkDirectory = files[0].getParent();
        // On this path data keeps the empty result of loadFiles, and no 1D window opens.
        if (data.getSignalsNb() == 0) {
            JOptionPane.showMessageDialog(mainWindow, "No signal could be read from "
                    + files[0].getName() + ".", "Open", JOptionPane.ERROR_MESSAGE);
            return;
        }
        mainWindow.newMode1D(this);
    }

    public void saveFile() {
           // The file goes to the current working directory under the saved name. After
           // saveFileAs, this is the same file only while useLastWork is on.
           String path = options.getWorkingDirPath() + File.separator;
           String fp = path + data.getSaveNameOfFile();
            File f = null;
            try {
                f = new File(fp);
                FileManagementWrite.SaveMru(mrui, f);

            } catch (Exception ex) {
                // A failed save is only logged; the user gets no message.
                logger.warning("Error in Mrui.java: ", ex);
            }
    }

    /** Writes the preferences to Mrui.init, where loadPreferences reads them. */
    public void savePreferences() {
        try {
            // Mrui.init is relative to the process working directory. The whole Preferences object
            // is written, window bounds included.
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream("Mrui.init"));
            out.writeObject(preferences);
            out.close();
            logger.info("Preferences saved");
        }
        catch (Exception e) {
            logger.warning("Problem saving preferences", e);
        }
    }

    public void loadPreferences() { // restore previously saved preferences (main window position and size, etc.)
        try (FileInputStream in = new FileInputStream("Mrui.init")) {
            // Read relative to the process working directory. Any failure, such as a missing file
            // or a Preferences class that no longer matches the stored one, is logged and the
            // defaults stay; the file is closed either way.
            ObjectInputStream objIn = new ObjectInputStream(in);

            // read the preferences
            preferences = (Preferences)objIn.readObject();

            in.close();
            objIn.close();
            logger.info("Preferences loaded");
        }
        catch (Exception e) {
            logger.warning("Problem loading preferences", e);
        }
    }


    /** Opens the options dialog, built anew so that it shows the current preferences. */
    public void configuration() {
        optionsDialog = new OptionsDialog(this);
        optionsDialog.setVisible(true);
    }

    public void showAbout() {
        // The About box shows the main window's title as its text.
        JOptionPane.showMessageDialog(mainWindow, mainWindow.getTitle(), "About",
                JOptionPane.INFORMATION_MESSAGE);
    }

    /** The program has no local help pages. */
    public void showHelpIndex() {
        JOptionPane.showMessageDialog(mainWindow, "No help index is available.", "Help",
                JOptionPane.INFORMATION_MESSAGE);
    }

    /** The program names no online help address. */
    public void showOnlineHelp() {
        JOptionPane.showMessageDialog(mainWindow, "No online help is available.", "Help",
                JOptionPane.INFORMATION_MESSAGE);
    }

    /** Asks for the format, then for the files, and shows them in the 1D window. */
    public void openFileAs() {
        returnValue = null;
        JDialog dialog = new JDialog(mainWindow, "Open as", true);
        JComboBox comboManufacturer = new JComboBox(MANUFACTURER);
        // Preselects the last format used. In a non-editable JComboBox, a value missing from
        // MANUFACTURER leaves the first entry selected.
        comboManufacturer.setSelectedItem(preferences.lastOpenAsMethod);
        JButton bOk = new JButton("OK");
        JButton bCancel = new JButton("Cancel");
        bOk.addActionListener(new ManufacturerChooseListener(this, comboManufacturer, dialog));
        bCancel.addActionListener(new CloseDialogListener(this, dialog));
        JPanel buttons = new JPanel();
        buttons.add(bOk);
        buttons.add(bCancel);
        dialog.getContentPane().add(new JLabel(" Format of the files:"), BorderLayout.NORTH);
        dialog.getContentPane().add(comboManufacturer, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(mainWindow);
        // modal: returns once OK (which sets returnValue) or Cancel disposed it
        dialog.setVisible(true);
        // This also covers the dialog being closed from its frame, since only the OK listener
        // provides a value.
        if (returnValue == null) return;

        // Data is reset only after a format has been chosen. Cancelling the format keeps the
        // current data; cancelling the file chooser after that leaves a fresh Data.
        data = new Data();
        try {
            JFileChooser opf = new JFileChooser(options.getWorkingDirPath());
            opf.setMultiSelectionEnabled(true);
            if (opf.showOpenDialog(mainWindow) == JFileChooser.APPROVE_OPTION)
                showFiles(chosenFiles(opf), returnValue);
        } catch (Exception ex) {
            logger.warning("Error in Mrui.java (openFileAs): ", ex);
        }
    }

    /** Saves the data as .mrui under a name chosen in the working directory. */
    public void saveFileAs() {
        try {
            JFileChooser opf = new JFileChooser(options.getWorkingDirPath());
            // Cancelling leaves the data, the save name and the preferences unchanged.
            if (opf.showSaveDialog(mainWindow) != JFileChooser.APPROVE_OPTION) return;
            File f = opf.getSelectedFile();
            // The extension test ignores case. "scan.MRUI" is kept as it is, and "scan" becomes
            // "scan.mrui".
            if (!f.getName().toLowerCase().endsWith(".mrui"))
                f = new File(f.getPath() + ".mrui");
            if (preferences.useLastWork) preferences.lastWorkDirectory = f.getParent();
            // The save name is recorded before writing. A later saveFile therefore writes
            // "scan.mrui" in the working directory, which is this same directory when useLastWork
            // is on.
            data.setSaveNameOfFile(f.getName());
            FileManagementWrite.SaveMru(this, f);
        } catch (Exception ex) {
            logger.warning("Error in Mrui.java (saveFileAs): ", ex);
        }
    }

    /**
     * Opens files as Mode1D does, asks the width x height grid of voxels their signals form
     * (signal i is voxel [i % width][i / width]) and shows the grid in MRSI mode.
     */
    public void modeMrsi() {
        // Relies on Mode1D replacing data. The chooser and the loading run first, and the grid is
        // asked for only afterwards.
        Mode1D();
        int n = data.getSignalsNb();
        // Stops unless signals were read and the 1D window is open. In that case the signals stay
        // in 1D mode.
        if (n == 0 || !DesktopWin.bMode1DWinPresent) return;
        // The default guess is a square grid. For 64 signals it gives 8 x 8. For 60 signals,
        // round(7.75) gives 8, and 8 x 8 = 64 will be refused until the user changes it.
        int side = (int) Math.round(Math.sqrt(n));
        // Dimensions already stored with the data are offered only if their product matches, for
        // example 16 x 4 for 64 signals.
        boolean known = data.dataWidthForMrsi * data.dataHeightForMrsi == n && n > 0;
        WholeNumberField tWidth = new WholeNumberField(known ? data.dataWidthForMrsi : side, 5);
        WholeNumberField tHeight = new WholeNumberField(known ? data.dataHeightForMrsi : side, 5);
        JPanel panel = new JPanel(new GridLayout(2, 2));
        panel.add(new JLabel("Width (voxels)"));
        panel.add(tWidth);
        panel.add(new JLabel("Height (voxels)"));
        panel.add(tHeight);
        while (true) {
            // cancelled: the signals stay open in the 1D mode
            if (JOptionPane.showConfirmDialog(mainWindow, panel, "MRSI grid of " + n + " signals",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
            // For 60 signals, 6 x 10 is accepted and 8 x 8 is refused. The positive-width test
            // also refuses two negative sides whose product is n.
            if (tWidth.getValue() > 0 && tWidth.getValue() * tHeight.getValue() == n) break;
            JOptionPane.showMessageDialog(mainWindow, "Width x height must be the number of signals, "
                    + n + ".", "MRSI grid", JOptionPane.ERROR_MESSAGE);
        }
        // The grid is stored and MRSI mode is set only after it has been accepted.
        data.dataWidthForMrsi = tWidth.getValue();
        data.dataHeightForMrsi = tHeight.getValue();
        mrsiMode = true;
        // the spatial transform handles only its fixed 8 x 8 grid
        if (preferences.mrsiFft2d && data.dataWidthForMrsi == 8 && data.dataHeightForMrsi == 8) {
            // The signals are rewritten in place, and the 1D window is refreshed so that it shows
            // them before the MRSI view opens.
            performFFT2Dinv(data);
            mainWindow.mode1DWin.update();
        }
        mainWindow.newMrsi();
    }

    /**
     * Opens a saved .results file from the results directory: its signals in the 1D window and
     * its fit in the results window.
     */
    public void modeResults() {
        FilteredFileChooser opf = new FilteredFileChooser(JFileChooser.OPEN_DIALOG, options.getResultsDirPath(),
                false, new String[] {"results"}, new String[] {"Results"}, "Results file to open", "");
        opf.setFileFilter(opf.getChoosableFileFilters()[1]);
        if (opf.showOpenDialog(mainWindow) != JFileChooser.APPROVE_OPTION) return;
        File f = opf.getSelectedFile();
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
            Results results = (Results) in.readObject();
            in.close();
            // Data is replaced only once loadResults returns. A failure before that point is
            // logged and reported, the current data stays, and no window opens.
            data = results.loadResults();
            data.setSaveNameOfFile(f.getName());
            results.getMrsiModeInfo(this);
        } catch (Exception ex) {
            logger.warning("Error in Mrui.java (modeResults): ", ex);
            JOptionPane.showMessageDialog(mainWindow, f.getName() + " could not be read as results.",
                    "Results", JOptionPane.ERROR_MESSAGE);
            return;
        }
        mainWindow.newMode1D(this);
        mainWindow.newResultsWin(this);
    }

    /**
     * Quantifies every signal of every chosen file with an SVD method run without a window, and
     * saves each file's results as "name_METHOD.results" where results are saved.
     */
    public void modeBatch() {
        JFileChooser opf = new JFileChooser(options.getWorkingDirPath());
        opf.setMultiSelectionEnabled(true);
        opf.setDialogTitle("Files to quantify");
        if (opf.showOpenDialog(mainWindow) != JFileChooser.APPROVE_OPTION) return;
        File[] files = chosenFiles(opf);
        if (files.length == 0) return;
        if (preferences.useLastWork) preferences.lastWorkDirectory = files[0].getParent();

        // the methods by the names the results carry, with their Svd constants
        String[] names = {"HLSVD", "HLSVDPropack", "HSVD", "HTLS", "HLTLS"};
        int[] methods = {Svd.HLSVD, Svd.HLSVDPROPACK, Svd.HSVD, Svd.HTLS, Svd.HLTLS};
        JComboBox cMethod = new JComboBox(names);
        // The defaults are 10 components and 0 points, where 0 means the whole signal.
        WholeNumberField tComponents = new WholeNumberField(10, 5);
        WholeNumberField tPoints = new WholeNumberField(0, 5);
        JPanel panel = new JPanel(new GridLayout(3, 2));
        panel.add(new JLabel("Method"));
        panel.add(cMethod);
        panel.add(new JLabel("Number of components"));
        panel.add(tComponents);
        panel.add(new JLabel("Number of points (0: all)"));
        panel.add(tPoints);
        while (true) {
            if (JOptionPane.showConfirmDialog(mainWindow, panel, "Batch quantitation of " + files.length + " files",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
            // A negative number of points is refused as well, although the message names only the
            // components.
            if (tComponents.getValue() > 0 && tPoints.getValue() >= 0) break;
            JOptionPane.showMessageDialog(mainWindow, "The number of components must be positive.",
                    "Batch", JOptionPane.ERROR_MESSAGE);
        }
        int method = methods[cMethod.getSelectedIndex()];
        // Every file's results go to this one directory, chosen once before the loop.
        String dir = preferences.saveResultsToCurrentDir ? options.getWorkingDirPath() : options.getResultsDirPath();

        StringBuilder report = new StringBuilder();
        // Every file is handled inside its own try, so one failing file cannot stop the loop or
        // leave the wait cursor showing.
        mainWindow.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
        for (File f : files) {
            try {
                // Each file gets its own Data. The shared data field is not touched by the batch.
                Data d = FileManagementRead.loadFiles(new File[] {f}, this);
                if (d.getSignalsNb() == 0) {
                    report.append(f.getName()).append(": no signal could be read\n");
                    continue;
                }
                // at most 32768 points, as the SVD dialog allows
                int n = Math.min(d.getOriginalLength(), 32768);
                // With an original length of 4096: 1000 points gives n = 1000, and 0 points gives
                // 4096. A length of 65536 is capped at 32768.
                if (tPoints.getValue() > 0) n = Math.min(n, tPoints.getValue());
                // The constructor is used only for its effect. The algorithm name used below is
                // read from d.result, so the fit must have completed here.
                new Svd(method, d, n / 2, tComponents.getValue(), n, true, true, null, preferences.noiseFromResidue);

                String base = f.getName();
                // Only the last extension is removed: "a.b.raw" becomes "a.b", and a name without
                // a dot stays whole.
                if (base.lastIndexOf('.') != -1) base = base.substring(0, base.lastIndexOf('.'));
                base = dir + File.separator + base + "_" + d.result.nameOfAlgorithm;
                File out = new File(base + ".results");
                // When overwriting is off, the numbered suffix is raised until a free name is
                // found, for example scan_X.results, then scan_X_1.results. When it is on, the
                // first name is reused.
                for (int inc = 1; out.exists() && !preferences.automaticallyOverwriteResult; inc++)
                    out = new File(base + "_" + inc + ".results");
                out.delete(); // so that only a file written now is reported
                new ResultsNew3().saveResults(d, out.getPath());
                // Each file adds one line to the report: either the written path or the reason it
                // failed.
                report.append(out.exists() ? out.getPath() : f.getName() + ": results could not be written to " + dir)
                        .append('\n');
            } catch (Exception ex) {
                logger.warning("Error in Mrui.java (modeBatch): ", ex);
                report.append(f.getName()).append(": ").append(ex).append('\n');
            }
        }
        mainWindow.setCursor(java.awt.Cursor.getDefaultCursor());
        // The same report is logged and then shown to the user.
        logger.info("Batch written:\n" + report);
        JOptionPane.showMessageDialog(mainWindow, "Batch " + cMethod.getSelectedItem() + ":\n" + report,
                "Batch", JOptionPane.INFORMATION_MESSAGE);
    }

    /** Shows the given data in the 1D window. */
    public void Mode1D(Data d) {
        // The given object becomes the shared data as it is, without being copied.
        data = d;
        mainWindow.newMode1D(this);
    }

    public void simulation() {
        // Both simulations start from a fresh Data; the signals they produce replace what was
        // open.
        data = new Data();
        mainWindow.newSimulation(this);
    }

    public void bchsimulation() {
        data = new Data();
        mainWindow.newBCHSimulation(this);
    }

    public void cramer() {
        mainWindow.newCramerPK(this);
    }

    public void quasar() {
        mainWindow.newQuasarPK(this);
    }

    public void amares() {
        mainWindow.newAmaresPK(this);
    }

    public void varpro() {
        mainWindow.newVarpro(this);
    }

    public void Mode1DGabor() {
        // A new Gabor object is built and initialised on every call.
        gabor = new Gabor(this);
        gabor.init();
    }

    /** Runs the preprocessing operation of the given name on the data. */
    public void preprocessing(String op) {
        p.preprocessing(op);
    }

    /**
     * Each quantitation runs from its constructor, and the object is not kept. Only Lpsvd is also
     * told whether MRSI mode is on.
     */
    public void hsvd() {
        new Hsvd(this);
    }

    public void hlsvd() {
        new Hlsvd(this);
    }

    public void htls() {
        new Htls(this);
    }

    public void hltls() {
        new Hltls(this);
    }

    public void lpsvd() {
        new Lpsvd(this, mrsiMode);
    }

    public void saveResults() {
        // A new ResultsNew3 is created for each save.
        ResultsNew3 r3 = new ResultsNew3();
        r3.saveResults(this);
    }

       public void saveResultsAs() {
         ResultsNew3 r3 = new ResultsNew3();
         r3.saveResultsAs(this);
    }

    /**
     * Performs a inverse 2D fourier transform.
     * @param d data object
     */
    private void performFFT2Dinv(Data d) {
        // The grid is fixed at 8 x 8. The caller runs this only for that grid, so at least 64
        // signals of getOriginalLength points must exist. Voxel (i, j) is signal i + 8j; for
        // example, voxel (3, 2) is signal 19.
        Fft fft = new Fft();
        int syntheticNX = 8; // size of x axis if mrs data are organised as a 1D matrix (2D MRSI)
        int syntheticNY = 8; // size of y axis if mrs data are organised as a 1D matrix (2D MRSI)

        // Holds every voxel at once. For 1024 points that is 8 * 8 * 2 * 1024 = 131072 doubles,
        // about 1 MB.
        double[][][][] spectrum = new double[syntheticNX][syntheticNY][2][d.getOriginalLength()];

        for (int i = 0; i < syntheticNX; i++) {
            for (int j = 0; j < syntheticNY; j++) {
               double[][] signal = d.getSignal(i+j*syntheticNX);

               for (int k = 0; k < d.getOriginalLength(); k++) {
                   spectrum[i][j][0][k] = signal[0][k];
                   spectrum[i][j][1][k] = signal[1][k];
               }
            }
        }

        for (int s=0; s < d.getOriginalLength(); s++) {
         // The carriage return makes each progress figure overwrite the previous one on the same
         // console line.
         logger.print((int)(100.0*s/d.getOriginalLength()) + " % ready.\r");
         // For each time point s, this pass transforms the eight values along the second index for
         // every fixed first index, using Fft.direct_1D_Estim_fft.
         double[][] pom = new double[2][syntheticNX];

          for(int j = 0; j < syntheticNX; j++) {

             for(int k = 0; k < syntheticNY; k++) {
                pom[0][k] = spectrum[j][k][0][s];
                pom[1][k] = spectrum[j][k][1][s];
              }

              pom = fft.direct_1D_Estim_fft(pom);

              for(int k = 0; k < syntheticNY; k++) {
                  spectrum[j][k][0][s] = pom[0][k];
                  spectrum[j][k][1][s] = pom[1][k];
              }
          }

          // The second pass transforms along the first index for every fixed second index, which
          // completes the 2D transform for this time point.
          pom = new double[2][syntheticNY];

          for(int k = 0; k < syntheticNY; k++) {
             for(int j = 0; j < syntheticNX; j++) {
                 pom[0][j] = spectrum[j][k][0][s];
                 pom[1][j] = spectrum[j][k][1][s];
              }

              pom = fft.direct_1D_Estim_fft(pom);

              for(int j = 0; j < syntheticNX; j++){
                  spectrum[j][k][0][s] = pom[0][j];
                  spectrum[j][k][1][s] = pom[1][j];
              }
          }
        }

        for (int i = 0; i < syntheticNX; i++) {
             for (int j = 0; j < syntheticNY; j++) {
               double[][] signal = new double[2][d.getOriginalLength()];

               for (int k = 0; k < d.getOriginalLength(); k++) {
                     signal[0][k] = spectrum[i][j][0][k];
                     signal[1][k] = spectrum[i][j][1][k];
               }

               // Each result is written back to the voxel it came from, replacing that signal in
               // d.
               d.setDataOfSignal(i+j*syntheticNX, signal);
             }
        }
    }
}
