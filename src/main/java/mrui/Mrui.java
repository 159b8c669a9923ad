package mrui;

import mrui.utils.Fft;

import mrui.conversion.FileManagementWrite;
import mrui.utils.ResultsNew3;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Locale;
import java.util.logging.LogManager;

import javax.swing.JFileChooser;
import javax.swing.UIManager;

public class Mrui implements constantInterface {
    public final int MODE_1D = 0;
    public final int MODE_2D = 1;
    public final int MODE_MRSI = 2;
    public final int MODE_BATCH = 3;
    public final int MODE_GABOR = 4;
    public final int MODE_SIMULATION = 5;
    public final int MODE_CONVERSION = 6;
    public final int MODE_SETUP = 7;
    public boolean mrsiMode = false;

    public static Mrui mrui;
    /**
     * Created when the class is initialised, before main reads the logging configuration.
     */
    public static MruiLogger logger = new MruiLogger("mrui.Mrui", null);

    public Data data;
    public Options options;
    public Preferences preferences;

    String returnValue;

    private long lastMemory = 0;

    public Mrui() {
        // Defaults are created first, so a failed load in loadPreferences still leaves usable
        // preferences.
        preferences = new Preferences();
        loadPreferences();
    }

    public static void main(String[] args) {
         // Set first, so numbers formatted with the default locale use a dot as decimal separator.
         Locale.setDefault(new Locale("en", "US"));
        try {
            try {
                // The path is relative to the process working directory. A missing or bad file is
                // logged as severe, and start-up continues, including setting the look and feel.
                LogManager.getLogManager().readConfiguration(new FileInputStream(
                        "log/logging.properties"));
                logger.info("Log properties loaded");
            } catch (Exception e) {
                logger.severe(e);
            }
            UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
        }
        catch(Exception ex) {
            logger.warning("Warning : Could not load L&F: ", ex);
        }

        // The constructor only loads preferences. options and data stay null, so options must be
        // assigned before Mode1D or saveFile run.
        mrui = new Mrui();


    }

    public void Mode1D() {
        // Replaces any previously loaded data with an empty Data object.
        data = new Data();
            JFileChooser opf = null;
            try {
                opf = new JFileChooser(options.getWorkingDirPath());
                opf.setMultiSelectionEnabled(true);
                File[] selectedFiles = null;
            } catch (Exception ex) {
                logger.warning("Error in Mrui.java (Mode1D): ",ex);
        }
    }
    public void saveFile() {
           // The target directory comes from Options and so depends on useLastWork.
           String path = options.getWorkingDirPath() + File.separator;
           String fp = path + data.getSaveNameOfFile();
            File f = null;
            try {
                f = new File(fp);
                // Receives the static instance set in main, not necessarily this object.
                FileManagementWrite.SaveMru(mrui, f);

            } catch (Exception ex) {
                logger.warning("Error in Mrui.java: ", ex);
            }
    }

    public void loadPreferences() { // restore previously saved preferences (main window position and size, etc.)
        try {
            // Read relative to the process working directory. Any failure, such as a missing file
            // or a Preferences class that no longer matches the stored one, is logged and the
            // defaults stay.
            FileInputStream in = new FileInputStream("Mrui.init");
            ObjectInputStream objonlyIn = new ObjectInputStream(in);

            // read the preferences
            preferences = (Preferences)objonlyIn.readObject();

            in.close();
            objonlyIn.close();
            logger.info("Preferences loaded");
        }
        catch (Exception e) {
            logger.warning("Problem loading preferences", e);
        }
    }


    public void saveResults() {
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
        Fft fft = new Fft();
        // The grid is fixed at 8 x 8, so d must hold at least 64 signals, indexed i +
        // j*syntheticNX with x varying fastest. Example: x 3, y 2 is signal 19.
        int syntheticNX = 8; // size of x axis if mrs data are organised as a 1D matrix (2D MRSI)
        int syntheticNY = 8; // size of y axis if mrs data are organised as a 1D matrix (2D MRSI)

        double[][][][] spectrum = new double[syntheticNX][syntheticNY][2][d.getOriginalLength()];

        for (int i = 0; i < syntheticNX; i++) {
            for (int j = 0; j < syntheticNY; j++) {
               double[][] dummy = new double[2][d.getOriginalLength()];
               double[][] dummy2 = d.getSignal(i+j*syntheticNX);

               for (int k = 0; k < d.getOriginalLength(); k++) {
                   spectrum[i][j][0][k] = dummy2[0][k];
                   spectrum[i][j][1][k] = dummy2[1][k];
               }
            }
        }

        for (int s=0; s < d.getOriginalLength(); s++) {
         // The \r returns to the line start so each percentage overwrites the last. Example: s =
         // 128 of 256 prints 50 % ready.
         logger.print((int)(100.0*s/d.getOriginalLength()) + " % ready.\r");
         // For each time point the grid is transformed along y for every x, then along x for every
         // y. pom is sized by syntheticNX but indexed up to syntheticNY, so the two sizes must
         // stay equal.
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
               double[][] dummy2 = new double[2][d.getOriginalLength()];

               for (int k = 0; k < d.getOriginalLength(); k++) {
                     dummy2[0][k] = spectrum[i][j][0][k];
                     dummy2[1][k] = spectrum[i][j][1][k];
               }

               // Results go back to the indices they were read from, replacing the signals held in
               // d.
               d.setDataOfSignal(i+j*syntheticNX, dummy2);
             }
        }
    }
}
