package mrui.conversion;

import mrui.Data;
import mrui.FIDResult;
import mrui.Mrui;
import mrui.constantInterface;
import mrui.simulation.Simulation;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * Writers of .mrui files (the layout fileMru reads), of their text form (the one fileTXT reads)
 * and of the MRSI result tables.
 */
public class FileManagementWrite implements constantInterface
{
    /** Header of a .mrui file: 64 doubles. */
    private static final int HEADER_SIZE = 64;

    /**
     * Saves the data of mrui as a measured FID file (type 0), one frame per signal,
     * followed by the text information.
     */
    public static void SaveMru(Mrui mrui, File file) throws IOException
    {
        Data data = mrui.data;
        double[][][] signals = new double[data.getSignalsNb()][][];
        for (int i = 0; i < signals.length; i++)
            signals[i] = data.getSignal(i);
        writeMru(file, header(data, 0, signals.length), signals, data);
    }

    /**
     * Saves a simulation: the signal (fid, type 2), the peak table (peaks, type 3) or else the
     * raw spectrum (type 1).
     */
    public static void SaveMru(Simulation simulation, File file, boolean fid, boolean peaks) throws IOException
    {
        Data data = simulation.mrui.data;
        if (peaks) {
            double[][] table = simulation.getPeaks();
            double[] head = header(data, 3, 1);
            // Index 9 holds ppmref in the other types; for a peak table it holds the number of
            // peaks.
            head[9] = table.length;
            // the simulation keeps its begin time and phase (degrees) apart from the data's
            head[3] = simulation.beginTimeSim;
            // Stored as a fraction of a turn, so 90 degrees gives 0.25.
            head[4] = simulation.zeroOrderPhaseSim / 360.0;
            // 8 doubles per peak: phase, amplitude, frequency, damping, beta, dampingR, betaR,
            // echo flag.
            double[][][] rows = new double[1][1][8 * table.length];
            // A peak with fewer than 8 values leaves zeros, and values past the eighth are
            // dropped.
            for (int i = 0; i < table.length; i++)
                for (int j = 0; j < 8 && j < table[i].length; j++)
                    rows[0][0][8 * i + j] = table[i][j];
            writeMru(file, head, rows, data);
        }
        else if (fid)
            writeMru(file, header(data, 2, 1), new double[][][]{simulation.getSignal()}, data);
        else
            writeMru(file, header(data, 1, 1), new double[][][]{data.getInitialFFT(0)}, data);
    }

    /**
     * Saves signals as a measured FID file (type 0) named name + ".mrui", without text
     * information.
     */
    public static void SaveMruFromRawSignalS(String name, double stepTime, double B0,
            double transmitterFreq, double nucleus, double hzref, double ppmref,
            double zeroOrderPhase, double beginTime, int nbPoints, double[][][] signals)
            throws IOException
    {
        // Entries not set stay 0, so the type is 0 (measured FID) and the echo flag is off.
        double[] head = new double[HEADER_SIZE];
        head[1] = nbPoints;
        head[2] = stepTime;
        head[3] = beginTime;
        head[4] = zeroOrderPhase;
        head[5] = transmitterFreq;
        head[6] = B0;
        head[7] = nucleus;
        head[8] = hzref;
        head[9] = ppmref;
        head[13] = signals.length;
        writeMru(new File(name + ".mrui"), head, signals, null);
    }

    /**
     * Saves the header and the signals of mrui as text: "Key: value" lines, then for each signal
     * a "Signal i out of n" line and one "real<TAB>imaginary" line per point.
     */
    public static void SaveMruiAsText(Mrui mrui, File file) throws IOException
    {
        Data data = mrui.data;
        PrintWriter out = new PrintWriter(new FileWriter(file));
        try {
            out.println("mrui text file");
            out.println("PointsInDataset: " + data.getOriginalLength());
            out.println("DatasetsInFile: " + data.getSignalsNb());
            out.println("SamplingInterval: " + data.stepTime);
            out.println("BeginTime: " + data.beginTime);
            out.println("ZeroOrderPhase: " + data.zeroOrderPhase);
            out.println("TransmitterFrequency: " + data.transmitterFreq);
            out.println("MagneticField: " + data.B0);
            out.println("TypeOfNucleus: " + data.nucleus);
            out.println("HzRef: " + data.hzref);
            out.println("PpmRef: " + data.ppmref);
            out.println("Echoes: " + data.areEchoes);
            out.println("Apodization: " + data.apodizeView);
            out.println("ZeroFilling: " + data.zeroFillingView);
            out.println("LeftPointsEcho: " + data.leftPointsEcho);
            out.println("NameOfPatient: " + oneLine(data.nameOfPatient));
            out.println("DateOfExperiment: " + oneLine(data.dateOfExperiment));
            out.println("Spectrometer: " + oneLine(data.spectrometer));
            out.println("AdditionalInfo: " + oneLine(data.additionalInformation));
            for (int s = 0; s < data.getSignalsNb(); s++) {
                double[][] signal = data.getSignal(s);
                out.println();
                out.println("Signal " + (s + 1) + " out of " + data.getSignalsNb() + " in file");
                // Row 0 is written as the real part and row 1 as the imaginary part.
                for (int k = 0; k < signal[0].length; k++)
                    out.println(signal[0][k] + "\t" + signal[1][k]);
            }
        } finally {
            out.close();
        }
        // PrintWriter does not throw on write errors, so they surface only through checkError. It
        // is read after close so the last flush is included.
        if (out.checkError())
            throw new IOException("Error writing " + file);
    }

    /**
     * Saves the results of data as a table, one row per voxel and metabolite.
     */
    public static void SaveMrsiResultsAsText(Data data, File file) throws IOException
    {
        PrintWriter out = new PrintWriter(new FileWriter(file));
        try {
            writeResultsTable(data, out);
        } finally {
            out.close();
        }
        if (out.checkError())
            throw new IOException("Error writing " + file);
    }

    /**
     * Like SaveMrsiResultsAsText, starting with the echo flag and the warning of each iteration.
     */
    public static void SaveMrsiResultsAsText2(Data data, File file, boolean[] forWarning, boolean echo)
            throws IOException
    {
        PrintWriter out = new PrintWriter(new FileWriter(file));
        try {
            out.println("Echo: " + echo);
            out.print("Warnings:");
            if (forWarning != null)
                for (int i = 0; i < forWarning.length; i++)
                    out.print("\t" + forWarning[i]);
            out.println();
            writeResultsTable(data, out);
        } finally {
            out.close();
        }
        if (out.checkError())
            throw new IOException("Error writing " + file);
    }

    /**
     * Header of data for the given type and number of frames.
     */
    private static double[] header(Data data, int type, int frames)
    {
        double[] head = new double[HEADER_SIZE];
        head[0] = type;
        head[1] = data.getOriginalLength();
        head[2] = data.stepTime;
        head[3] = data.beginTime;
        head[4] = data.zeroOrderPhase;
        head[5] = data.transmitterFreq;
        head[6] = data.B0;
        head[7] = data.nucleus;
        head[8] = data.hzref;
        head[9] = data.ppmref;
        head[10] = data.areEchoes ? 1 : 0;
        head[11] = data.apodizeView;
        head[12] = data.zeroFillingView;
        head[13] = frames;
        head[14] = data.leftPointsEcho;
        return head;
    }

    /**
     * Writes the header, then each frame as (re, im) pairs, or a single row as it is, then the
     * ten text lines of info if info is not null.
     */
    private static void writeMru(File file, double[] head, double[][][] frames, Data info) throws IOException
    {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            // Always 64 doubles, 512 bytes, written big-endian by DataOutputStream, so sample data
            // starts at byte 512.
            for (int i = 0; i < HEADER_SIZE; i++)
                out.writeDouble(head[i]);
            for (int f = 0; f < frames.length; f++) {
                double[][] frame = frames[f];
                // A one-row frame, such as the peak table, is written as it is. Otherwise rows 0
                // and 1 are interleaved, so re {1,2} and im {3,4} give 1,3,2,4. Row 1 must be at
                // least as long as row 0, and further rows are not written.
                if (frame.length == 1) {
                    for (int k = 0; k < frame[0].length; k++)
                        out.writeDouble(frame[0][k]);
                } else {
                    for (int k = 0; k < frame[0].length; k++) {
                        out.writeDouble(frame[0][k]);
                        out.writeDouble(frame[1][k]);
                    }
                }
            }
            if (info != null) {
                // writeBytes keeps only the low eight bits of each char, so characters above 255
                // change.
                out.writeBytes(oneLine(info.nameOfPatient) + "\n");
                out.writeBytes(oneLine(info.dateOfExperiment) + "\n");
                out.writeBytes(oneLine(info.spectrometer) + "\n");
                out.writeBytes(oneLine(info.additionalInformation) + "\n");
                // Six empty lines bring the text part to ten lines.
                for (int i = 0; i < 6; i++)
                    out.writeBytes("\n");
            }
        } finally {
            out.close();
        }
    }

    /** The text with line breaks turned into spaces, "" for null. */
    private static String oneLine(String text)
    {
        if (text == null)
            return "";
        return text.replace('\r', ' ').replace('\n', ' ');
    }

    /**
     * One row per voxel and metabolite: x, y, name, amplitude, damping, dampingR, frequency,
     * phase, model type, their errors (NaN if none), T0, phi0, sigma.
     */
    private static void writeResultsTable(Data data, PrintWriter out)
    {
        out.println("x\ty\tname\tamplitude\tdamping\tdampingR\tfrequency\tphase\tmodel"
                + "\terr_amplitude\terr_damping\terr_dampingR\terr_frequency\terr_phase\tT0\tphi0\tsigma");
        // A width of 0 or less puts every voxel at x 0, with y the signal index. With width 16,
        // signal 35 gives x 3, y 2.
        int width = data.dataWidthForMrsi > 0 ? data.dataWidthForMrsi : 1;
        for (int s = 0; s < data.result.getSignalsNb(); s++) {
            FIDResult fid = data.result.getFIDAt(s);
            // The row count of each signal follows its amplitude list, and the name is looked up
            // by j alone.
            for (int j = 0; j < data.result.getAmplitudeAt(s).size(); j++) {
                Vector features = data.result.getFeaturesAt(s, j);
                Vector errors = data.result.getFeaturesErrorsAt(s, j);
                StringBuilder row = new StringBuilder();
                row.append(s % width).append('\t').append(s / width).append('\t').append(data.result.getNameAt(j));
                // features needs at least six entries, and errors, when not null, needs five;
                // elementAt throws otherwise. A null errors writes NaN in all five columns.
                for (int k = 0; k < 6; k++)
                    row.append('\t').append(features.elementAt(k));
                for (int k = 0; k < 5; k++)
                    row.append('\t').append(errors == null ? Double.NaN : errors.elementAt(k));
                row.append('\t').append(fid.T0).append('\t').append(fid.phi0).append('\t').append(fid.sigma);
                out.println(row);
            }
        }
    }
}
