package mrui.conversion;

import mrui.Data;
import mrui.Mrui;
import mrui.constantInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Reader for text files: the form FileManagementWrite.SaveMruiAsText writes ("Key: value" header
 * lines, then a "Signal ..." line before each signal's "real imaginary" lines), and plain files of
 * lines holding 1 or 2 numbers (the imaginary part is 0 when missing).
 */
public class fileTXT extends FileManagementRead implements constantInterface
{
    /**
     * Reads nothing yet; loadTXT takes the whole file through dataFilter.
     */
    public fileTXT(String myFile) throws IOException
    {
        super(myFile, false);
    }

    /**
     * Reads the header lines and the signals of the file.
     * @return the loaded Data
     * @throws IOException if the file cannot be read
     */
    public Data loadTXT() throws IOException
    {
        Data proc = new Data();
        ArrayList<double[][]> signals = new ArrayList<double[][]>();
        ArrayList<double[]> points = new ArrayList<double[]>();
        // A BufferedReader, since ReadALine drops the tabs between the two columns.
        BufferedReader in = new BufferedReader(new InputStreamReader(dataFilter));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0)
                    continue;
                // Only a line of 1 or 2 numbers is a point; "1 2 3" goes to the header branch and,
                // having no colon, is dropped.
                double[] point = numbers(line);
                if (point != null) {
                    points.add(point);
                    continue;
                }
                // Any other line ends the signal being read.
                addPoints(signals, points);
                int colon = line.indexOf(':');
                // A line with no colon, or one starting with it, sets no field.
                if (colon > 0)
                    setField(proc, line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            // Flushes the points that follow the last header line at end of file.
            addPoints(signals, points);
        } finally {
            // Closing the BufferedReader also closes dataFilter beneath it.
            in.close();
        }
        // addSignal gives each FID the current stepTime, which the header has set by now.
        for (double[][] signal : signals)
            proc.addSignal(signal);
        return proc;
    }

    /** The 1 or 2 numbers of a line as (re, im), null if it holds anything else. */
    private static double[] numbers(String line)
    {
        // The line is trimmed, so no empty first token arises; "1.5, -2" gives two tokens.
        String[] tokens = line.split("[\\s,;]+");
        if (tokens.length > 2)
            return null;
        try {
            double re = Double.parseDouble(tokens[0]);
            double im = tokens.length == 2 ? Double.parseDouble(tokens[1]) : 0.0;
            return new double[]{re, im};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Moves the points read so far, if any, into a new signal. */
    private static void addPoints(ArrayList<double[][]> signals, ArrayList<double[]> points)
    {
        if (points.isEmpty())
            return;
        // One column per point: row 0 holds the real parts, row 1 the imaginary parts.
        double[][] signal = new double[2][points.size()];
        for (int k = 0; k < points.size(); k++) {
            signal[0][k] = points.get(k)[0];
            signal[1][k] = points.get(k)[1];
        }
        signals.add(signal);
        // Cleared so the next run of number lines starts a new signal.
        points.clear();
    }

    /** Sets the Data field named by a header key; unknown keys are skipped. */
    private static void setField(Data proc, String key, String value)
    {
        try {
            // Keys match case-sensitively. Echoes is true only for "true" in any case, and never
            // throws.
            if (key.equals("SamplingInterval")) proc.stepTime = Double.parseDouble(value);
            else if (key.equals("BeginTime")) proc.beginTime = Double.parseDouble(value);
            else if (key.equals("ZeroOrderPhase")) proc.zeroOrderPhase = Double.parseDouble(value);
            else if (key.equals("TransmitterFrequency")) proc.transmitterFreq = Double.parseDouble(value);
            else if (key.equals("MagneticField")) proc.B0 = Double.parseDouble(value);
            else if (key.equals("TypeOfNucleus")) proc.nucleus = Double.parseDouble(value);
            else if (key.equals("HzRef")) proc.hzref = Double.parseDouble(value);
            else if (key.equals("PpmRef")) proc.ppmref = Double.parseDouble(value);
            else if (key.equals("Echoes")) proc.areEchoes = Boolean.parseBoolean(value);
            else if (key.equals("Apodization")) proc.apodizeView = Double.parseDouble(value);
            else if (key.equals("ZeroFilling")) proc.zeroFillingView = Integer.parseInt(value);
            else if (key.equals("LeftPointsEcho")) proc.leftPointsEcho = Integer.parseInt(value);
            else if (key.equals("NameOfPatient")) proc.nameOfPatient = value;
            else if (key.equals("DateOfExperiment")) proc.dateOfExperiment = value;
            else if (key.equals("Spectrometer")) proc.spectrometer = value;
            else if (key.equals("AdditionalInfo")) proc.additionalInformation = value;
        } catch (NumberFormatException e) {
            // A bad number leaves that field unchanged and reading goes on.
            Mrui.logger.warning("Bad value for " + key + ": " + value);
        }
    }
}
