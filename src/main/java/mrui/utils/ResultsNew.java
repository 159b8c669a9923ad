/*
 * ResultsNew copies the quantitation results held in mrui.data into plain arrays, writes the whole
 * object to a .results file with Java serialisation, and later rebuilds a Data object from those
 * arrays. Both public save methods end in the private saveResults and differ only in where the
 * path comes from: resultsPath builds one automatically, and saveResultsAs takes it from
 * chooseResultsPath. The arrays are filled only by that private save or by deserialisation, and
 * loadResults reads them back. Per-peak arrays are indexed [signal][peak], and per-FID arrays are
 * indexed by position in setOfFIDResult.
 */
package mrui.utils;

import mrui.Data;
import mrui.FID;
import mrui.FIDResult;
import mrui.Mrui;
import mrui.constantInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * Serialisable results that store the quantitation results in plain arrays,
 * so that they can be saved and loaded independently of the Data object.
 */
public class ResultsNew extends Results implements Serializable, constantInterface {
    /**
     * These per-FID values are read from each FIDResult's getters during the save and handed back
     * through the matching setters in loadResults.
     */
    double[] pH;
    double[] pHError;
    double[] Mg;
    double[] MgError;
    /**
     * Holds maxLength entries, one per peak column.
     */
    String[] peakNames;
    /**
     * After a save this refers to whatever result.getMetabolites() returned, so its shape is set
     * there.
     */
    double[][][] metabolites;
    int[] echoes;

    /**
     * Saves the results as a serialised java object under a name built from the data file
     * name and the algorithm name.  No questions are asked of the user.
     */
    public void saveResults(Mrui mrui) {
        this.saveResults(mrui, resultsPath(mrui));
    }

    /**
     * Builds the automatic results path; an existing file gets a counter added unless
     * overwriting is allowed.
     */
    protected String resultsPath(Mrui mrui) {
        // Only the last extension is stripped: "scan.v2.dat" becomes "scan.v2", and a name with no
        // dot is kept unchanged.
        String saveName = mrui.data.getSaveNameOfFile();
        int index = saveName.lastIndexOf('.');
        if (index != -1) saveName = saveName.substring(0, index);

        String name;
        //Save the results in the current directory by choice.
        if (mrui.preferences.saveResultsToCurrentDir) name = mrui.options.getWorkingDirPath() + File.separator + saveName;
        else name = mrui.options.getResultsDirPath() + File.separator + saveName;

        // For a file "scan.dat" this gives "<dir>/scan_<algorithm>.results".
        String savePath = name + "_" + mrui.data.result.nameOfAlgorithm + ".results";
        File savename = new File(savePath);
        int inc = 1;
        //If our results already exist we won't save over them.
        while (savename.exists() && !mrui.preferences.automaticallyOverwriteResult) {
            saveName = mrui.data.getSaveNameOfFile();
            index = saveName.lastIndexOf('.');
            if (index != -1) saveName = saveName.substring(0, index);

            if (mrui.preferences.saveResultsToCurrentDir) name = mrui.options.getWorkingDirPath() + File.separator + saveName;
            else name = mrui.options.getResultsDirPath() + File.separator + saveName;
            savePath = name + "_" + mrui.data.result.nameOfAlgorithm + "_" + inc + ".results";
            savename = new File(savePath);
            inc++;
        }
        return savePath;
    }

    /**
     * Shows a file chooser for the results file to save and saves there.
     */
    public void saveResultsAs(Mrui mrui) {
        // A null path means none was chosen, and then nothing is written.
        String savePath = chooseResultsPath(mrui);
        if (savePath != null)
            this.saveResults(mrui, savePath);
    }

    //Private method that saves the results with the chosen filename.
    private void saveResults(Mrui mrui, String saveName) {
        //We do the transfer from mrui to the objects in this class.
        signals = new double[mrui.data.getSignalsNb()][2][mrui.data.getOriginalLength()];
        // maxLength is the largest peak count over all signals. For signals with 3 and 5 peaks it
        // is 5, and the first signal's columns 3 and 4 keep the default 0.0.
        int signalsNb = mrui.data.getSignalsNb();
        int maxLength = 0;
        for (int i = 0; i < signalsNb; i++)
            if (mrui.data.result.getAmplitudeAt(i).size() > maxLength)
                maxLength = mrui.data.result.getAmplitudeAt(i).size();
        //maxLength is the number of peaks in the data.

        int count = mrui.data.result.setOfFIDResult.size();

        peakNames = new String[maxLength];
        metabolites = new double[maxLength][2][mrui.data.getOriginalLength()];

        // Each per-peak array is signalsNb by maxLength, and each has a matching error array
        // below.
        compAmplitude = new double[signalsNb][maxLength];
        compFrequency = new double[signalsNb][maxLength];
        compDamping = new double[signalsNb][maxLength];
        compDampingR = new double[signalsNb][maxLength];
        compPhase = new double[signalsNb][maxLength];
        modelType = new int[signalsNb][maxLength];//Label of the model function used for fitting
        compAmplitudeError = new double[signalsNb][maxLength];
        compFrequencyError = new double[signalsNb][maxLength];
        compDampingError = new double[signalsNb][maxLength];
        compDampingRError = new double[signalsNb][maxLength];
        compPhaseError = new double[signalsNb][maxLength];
        nameOfFid = new String[signalsNb];
        sigma = new double[signalsNb];
        // The per-FID arrays use count, the size of setOfFIDResult, which is also the bound of the
        // FID loop further down. The per-signal arrays use signalsNb instead.
        calculationTime = new long[count];
        iterations = new int[count];
        T0 = new double[count];
        phi0 = new double[count];
        esti0 = new boolean[count];
        esti1 = new boolean[count];
        errT0 = new double[count];
        errPhi0 = new double[count];
        pH = new double[count];
        pHError = new double[count];
        Mg = new double[count];
        MgError = new double[count];
        echoes = new int[count];


        // If getNameAt throws, the loop stops silently and the remaining entries of peakNames stay
        // null.
        try {
            for (int i = 0; i < maxLength; i++)
                peakNames[i] = mrui.data.result.getNameAt(i);
        } catch (Exception e) {
        }

        metabolites = mrui.data.result.getMetabolites();

        for (int i = 0; i < signalsNb; i++) {
            // Only the first getOriginalLength points of each real and imaginary row are copied,
            // matching the size of the signals array.
            double[][] signal = mrui.data.getSignal(i);

            //We copy the signal information into the signals array.
            for (int j = 0; j < mrui.data.getOriginalLength(); j++) {
                signals[i][0][j] = signal[0][j];
                signals[i][1][j] = signal[1][j];
            }
            //Now we copy the information from the Vectors data into the arrays.
            //Non existent data (experimental peaks with no correspondence to theoretical peaks) will be filled with the value 0.0 that must be interpreted as no data.
            for (int j = 0; j < mrui.data.result.getAmplitudeAt(i).size(); j++) {
                // The feature vector holds amplitude at 0, damping at 1, the second damping at 2,
                // frequency at 3, phase at 4 and the model label as an Integer at 5. The error
                // vector uses the same order for 0 to 4. Any other element type makes the cast
                // throw.
                Vector data = mrui.data.result.getFeaturesAt(i, j);
                compAmplitude[i][j] = ((Double) data.elementAt(0)).doubleValue();
                compFrequency[i][j] = ((Double) data.elementAt(3)).doubleValue();
                compDamping[i][j] = ((Double) data.elementAt(1)).doubleValue();
                compDampingR[i][j] = ((Double) data.elementAt(2)).doubleValue();
                compPhase[i][j] = ((Double) data.elementAt(4)).doubleValue();
                modelType[i][j] = ((Integer) data.elementAt(5)).intValue();
                data = mrui.data.result.getFeaturesErrorsAt(i, j);
                compAmplitudeError[i][j] = ((Double) data.elementAt(0)).doubleValue();
                compFrequencyError[i][j] = ((Double) data.elementAt(3)).doubleValue();
                compDampingError[i][j] = ((Double) data.elementAt(1)).doubleValue();
                compDampingRError[i][j] = ((Double) data.elementAt(2)).doubleValue();
                compPhaseError[i][j] = ((Double) data.elementAt(4)).doubleValue();
            }
            // sigma is taken from the FIDResult at the same index as the signal.
            sigma[i] = mrui.data.result.getFIDAt(i).sigma;
        }

        nameOfFile = mrui.data.nameOfFile;
        samplingInterval = mrui.data.stepTime;
        nucleus = mrui.data.nucleus;
        B0 = mrui.data.B0;
        transmitterFrequency = mrui.data.transmitterFreq;
        areEchoes = mrui.data.areEchoes;
        hzref = mrui.data.hzref;
        zeroOrderPhase = mrui.data.zeroOrderPhase;
        beginTime = mrui.data.beginTime;
        apodize = mrui.data.apodizeView;
        zeroFilling = mrui.data.zeroFillingView;
        // FID i and FIDResult i are paired by index, so the two collections are expected to line
        // up.
        for (int i = 0; i < mrui.data.result.setOfFIDResult.size(); i++) {
            FID fid = mrui.data.getFIDAt(i);
            nameOfFid[i] = fid.name;
            FIDResult res = mrui.data.result.getFIDAt(i);
            calculationTime[i] = res.calculationTime;
            iterations[i] = res.nbIter;
            phi0[i] = res.phi0;
            esti0[i] = res.esti0;
            T0[i] = res.T0;
            esti1[i] = res.esti1;
            errT0[i] = res.errT0;
            errPhi0[i] = res.errPhi0;
            pH[i] = res.getPH();
            pHError[i] = res.getPHError();
            Mg[i] = res.getMg();
            MgError[i] = res.getMgError();
            echoes[i] = res.echoes;
        }

        erfrequency = mrui.data.result.erfrequency;
        referenceFrequency = mrui.data.result.referenceFrequency;
        nameOfAlgorithm = mrui.data.result.nameOfAlgorithm;
        numberOfPointsInQuantitation = mrui.data.result.numberOfPointsInQuantitation;
        // Only the first FID's truncated-point count is stored, and it is restored onto the first
        // FID alone.
        nbTruncated = mrui.data.getFIDAt(0).truncatedPoints;
        freqSelective = mrui.data.result.getFreqSel();
        mrsiFlag = mrui.mrsiMode;
        mrsiDataWidth = mrui.data.dataWidthForMrsi;
        mrsiDataHeight = mrui.data.dataHeightForMrsi;

        // writeObject serialises this object together with its inherited fields. Any failure is
        // logged and not rethrown, so callers get no sign that the save failed.
        try {
            FileOutputStream fileOutput = new FileOutputStream(saveName);
            ObjectOutputStream objectOutput = new ObjectOutputStream(fileOutput);
            objectOutput.writeObject(this);
            objectOutput.close();
            fileOutput.close();

            Mrui.logger.info("ResultsNew saved in " + saveName);

        } catch (Exception e) {
            Mrui.logger.warning(e);
        }

    }//end saveResults

    /**
     * Load results - returns the stored results directly as a Data object.
     */
    public Data loadResults() {
        Data data = new Data();
        data.stepTime = samplingInterval;
        data.findResult();
        // The peak names are copied into a fresh array of the same length before they are passed
        // to addNames.
        String[] peakName = new String[peakNames.length];
        // These buffers have one slot per stored peak column, the maxLength from save time. The
        // same buffers are refilled for every signal.
        double[] amp = new double[compAmplitude[0].length];
        double[] freq = new double[compAmplitude[0].length];
        double[] damp = new double[compAmplitude[0].length];
        double[] dampr = new double[compAmplitude[0].length];
        double[] phase = new double[compAmplitude[0].length];
        int[] model = new int[compAmplitude[0].length];
        double[] ampE = new double[compAmplitude[0].length];
        double[] freqE = new double[compAmplitude[0].length];
        double[] dampE = new double[compAmplitude[0].length];
        double[] drE = new double[compAmplitude[0].length];
        double[] phaseE = new double[compAmplitude[0].length];
        double sig = 0;


        for (int i = 0; i < peakNames.length; i++)
            peakName[i] = peakNames[i];

        for (int i = 0; i < this.signals.length; i++) {
            // The shape comes from the first stored signal: two rows, real and imaginary, each as
            // long as the saved original length.
            double signal[][] = new double[this.signals[0].length][this.signals[0][0].length];
            for (int j = 0; j < this.signals[0][0].length; j++) {
                signal[0][j] = this.signals[i][0][j];
                signal[1][j] = this.signals[i][1][j];
            }
            data.addSignal(signal);
            // A FID result is added for each signal before setResultAt and setResultErrorAt fill
            // index i.
            data.result.addFID(calculationTime[i], samplingInterval);
            for (int j = 0; j < this.compAmplitude[0].length; j++) {
                amp[j] = this.compAmplitude[i][j];
                freq[j] = this.compFrequency[i][j];
                damp[j] = this.compDamping[i][j];
                dampr[j] = this.compDampingR[i][j];
                phase[j] = this.compPhase[i][j];
                model[j] = this.modelType[i][j];
                ampE[j] = this.compAmplitudeError[i][j];
                freqE[j] = this.compFrequencyError[i][j];
                dampE[j] = this.compDampingError[i][j];
                drE[j] = this.compDampingRError[i][j];
                phaseE[j] = this.compPhaseError[i][j];
                // sig gets the same value on each pass. If there are no peak columns, it stays 0
                // for that signal.
                sig = this.sigma[i];
            }
            data.result.setResultAt(i, amp, damp, dampr, freq, phase, model);
            data.result.setResultErrorAt(i, ampE, dampE, drE, freqE, phaseE);
            data.result.getFIDAt(i).sigma = sig;
        }
        // Names are added once after all signals, and the signal count is passed along.
        data.result.addNames(peakName, this.signals.length);

        data.result.setMetabolites(metabolites);
        // The second argument uses integer division, so an original length of 1024 gives 102.
        data.result.setNewErrors(1, data.getOriginalLength() / 10);

        data.nameOfFile = nameOfFile;
        data.stepTime = samplingInterval;
        data.nucleus = nucleus;
        data.B0 = B0;
        data.transmitterFreq = transmitterFrequency;
        data.areEchoes = areEchoes;
        data.hzref = hzref;
        // Zero-order phase and begin time are applied together through setPhases and not assigned
        // as separate fields.
        data.setPhases(zeroOrderPhase, beginTime);
        data.apodizeView = apodize;
        data.zeroFillingView = zeroFilling;
        data.zoomStart = zoomStart;
        data.zoomWidth = zoomWidth;
        // The per-FID arrays are indexed by signal number, so this assumes one FID result per
        // signal, as at save time.
        for (int i = 0; i < signals.length; i++) {
            data.getFIDAt(i).name = nameOfFid[i];
            FIDResult fidres = data.result.getFIDAt(i);

            fidres.nbIter = iterations[i];
            fidres.calculationTime = calculationTime[i];
            fidres.phi0 = phi0[i];
            fidres.esti0 = esti0[i];
            fidres.T0 = T0[i];
            fidres.esti1 = esti1[i];
            fidres.errT0 = errT0[i];
            fidres.errPhi0 = errPhi0[i];
            // The sampling interval is copied into each FID result as well as into data.stepTime.
            fidres.samplingIntervalResult = this.samplingInterval;
            fidres.setPH(pH[i]);
            fidres.setPHError(pHError[i]);
            fidres.setMg(Mg[i]);
            fidres.setMgError(MgError[i]);
            fidres.setEchoes(echoes[i]);
        }

        data.result.erfrequency = erfrequency;
        data.result.referenceFrequency = referenceFrequency;
        data.result.nameOfAlgorithm = nameOfAlgorithm;
        data.result.numberOfPointsInQuantitation = numberOfPointsInQuantitation;
        // This mirrors the save, where the value came from the first FID only.
        data.getFIDAt(0).truncatedPoints = nbTruncated;
        data.result.setFreqSel(freqSelective);

        return data;

    }

}//end ResultsNew
