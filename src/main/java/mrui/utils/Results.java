/*
 * Copies the loaded data's quantitation results and display settings into plain arrays and fields,
 * writes the whole object to a .results file with Java serialization, and after deserialization
 * rebuilds a new Data object from those fields. The save path comes either from the data's save
 * name or from a file chooser. Both routes end in the private saveResults, which copies everything
 * out of mrui.data just before writing. loadResults only reads fields, so it must run on an
 * instance read back from such a file; the getFirst accessors read the first signal's components.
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
 * Default serialization writes every non-static field, so each field is part of the stored file;
 * renaming or retyping one changes what older files can restore.
 */
public class Results implements Serializable,constantInterface{

	String nameOfFile;
	double samplingInterval;
	double transmitterFrequency;
	double nucleus;
	double B0;
	boolean areEchoes;
	double hzref;
	/**
	 * Indexed [signal][row][point]; each signal keeps rows 0 and 1 returned by getSignal, copied
	 * up to the original length.
	 */
	double [][][] signals;
	/**
	 * Component arrays are indexed [signal][component] and sized to the largest component count
	 * over all signals; signals with fewer components keep zeros in the unused slots.
	 */
	double [][]	compAmplitude;
	double [][] compFrequency;
	double [][]	compDamping;
	double [][] compDampingR;
	double [][]	compPhase;
	int [][] modelType;
	double [][]	compAmplitudeError;
	double [][] compFrequencyError;
	double [][]	compDampingError;
	double [][]	compDampingRError;
	double [][] compPhaseError;
	double []	sigma;
	String [] nameOfFid;
	long [] calculationTime;
	int [] iterations;
	float erfrequency;
	double referenceFrequency;
	String nameOfAlgorithm;
	int numberOfPointsInQuantitation;
	int nbTruncated;
	boolean freqSelective;

	double zeroOrderPhase;
	double beginTime;
	double apodize;
	int zeroFilling;
	double zoomStart;
	double zoomWidth;

	/**
	 * Per-FID-result values, with one entry for each entry of setOfFIDResult.
	 */
	double []T0;
	double []phi0;
	boolean [] esti0;
	boolean [] esti1;
	double []errT0;
	double []errPhi0;
	boolean mrsiFlag;
	int mrsiDataWidth;
	int mrsiDataHeight;


	public Results(){
	}
	/**
	 * Builds the default path: the last extension is removed and the algorithm name appended, so
	 * scan.dat with algorithm Alg becomes scan_Alg.results. The file goes in the working directory
	 * or in the results directory, depending on the preferences.
	 */
	public void saveResults(Mrui mrui){
			String name="";
	          name = mrui.data.getSaveNameOfFile();


			// remove the previous extension
			int index=name.lastIndexOf('.');
			if (index!=-1){
	  	         name=name.substring(0,index);
			}
			name +="_" + mrui.data.result.nameOfAlgorithm + ".results" ;

			if (mrui.preferences.saveResultsToCurrentDir)
		     		name = mrui.options.getWorkingDirPath() + File.separator + name;
			else
		     		name = mrui.options.getResultsDirPath() + File.separator + name;

			saveResults(mrui,name);
	}

	/**
	 * Saves only when the chooser returns a path; cancelling writes nothing.
	 */
	public void saveResultsAs(Mrui mrui){
		String absPath = chooseResultsPath(mrui);
		if (absPath != null)
			saveResults(mrui, absPath);
	 }

	/**
	 * Shows the chooser for the results file to save.
	 * @return the chosen path ending in ".results", or null if cancelled
	 */
	protected String chooseResultsPath(Mrui mrui){
		File f=null;
		String absPath="";
		String description[] = new String[1];
		String extensions[] = new String[1];
		description[0] = "jMRUI Results format";
		extensions[0]= "results" ;

		FilteredFileChooser fsr = new FilteredFileChooser(0,mrui.options.getResultsDirPath()
										,false
										,extensions
										,description
										,"The results file to save"
										,"");
		fsr.setFileFilter(fsr.getChoosableFileFilters()[0]);
		if (fsr.showSaveDialog(Mrui.mainWindow) != FilteredFileChooser.APPROVE_OPTION)
			return null;
		f = fsr.getSelectedFile();
		absPath = f.getAbsolutePath();
		// A typed name such as run1 becomes run1.results; a name already ending in .results is
		// kept as it is.
		if (!absPath.endsWith(".results"))
			absPath += ".results";
		return absPath;
	 }

	/**
	 * Copies every value out of mrui.data into this object's fields, then serializes this object
	 * itself, so after the call the fields hold the latest save.
	 */
	private void saveResults(Mrui mrui, String absPath){
		signals = new double[mrui.data.getSignalsNb()][2][mrui.data.getOriginalLength()];
		// Largest component count over all signals; it sets the second dimension of every
		// component array.
		int maxNumberOfFeatures=0;
		for (int i=0;i<mrui.data.getSignalsNb();i++){
			 if( mrui.data.result.getAmplitudeAt(i).size() >  maxNumberOfFeatures)
			 	maxNumberOfFeatures = mrui.data.result.getAmplitudeAt(i).size();
		}

		compAmplitude = new double[mrui.data.getSignalsNb()][maxNumberOfFeatures];
		compFrequency = new double[mrui.data.getSignalsNb()][maxNumberOfFeatures];
		compDamping = new double[mrui.data.getSignalsNb()][maxNumberOfFeatures];
		compDampingR = new double[mrui.data.getSignalsNb()][maxNumberOfFeatures];
		compPhase = new double[mrui.data.getSignalsNb()][maxNumberOfFeatures];
		modelType = new int[mrui.data.getSignalsNb()][maxNumberOfFeatures];
		compAmplitudeError = new double[mrui.data.getSignalsNb()][maxNumberOfFeatures];
		compFrequencyError = new double[mrui.data.getSignalsNb()][maxNumberOfFeatures];
		compDampingError = new double[mrui.data.getSignalsNb()][maxNumberOfFeatures];
		compDampingRError = new double[mrui.data.getSignalsNb()][maxNumberOfFeatures];
		compPhaseError = new double[mrui.data.getSignalsNb()][maxNumberOfFeatures];
		nameOfFid = new String [mrui.data.getSignalsNb()];
		sigma = new double [mrui.data.getSignalsNb()];

		int nbSets = mrui.data.result.setOfFIDResult.size();
		calculationTime = new long[nbSets];
		iterations = new int[nbSets];

        T0 = new double[nbSets];
        phi0 = new double[nbSets];
        esti0 = new boolean[nbSets];
        esti1 = new boolean[nbSets];
        errT0 = new double[nbSets];
        errPhi0 = new double[nbSets];

		for(int i=0;i<mrui.data.getSignalsNb();i++){
			double [][] singleSignal = mrui.data.getSignal(i);
			for(int j=0;j<mrui.data.getOriginalLength();j++){
				 signals[i][0][j] = singleSignal[0][j];
				 signals[i][1][j] = singleSignal[1][j];
			}

			for (int k=0;k<mrui.data.result.getAmplitudeAt(i).size();k++){
				 // Feature vectors are read by position: 0 amplitude, 1 damping, 2 dampingR, 3
				 // frequency, 4 phase, 5 model type as an Integer. The error vector uses positions
				 // 0 to 4 in the same order.
				 Vector resultFeature  = mrui.data.result.getFeaturesAt(i,k);
				 compAmplitude[i][k] = ((Double)(resultFeature.elementAt(0))).doubleValue();
				 compFrequency[i][k] = ((Double)(resultFeature.elementAt(3))).doubleValue();
				 compDamping[i][k] = ((Double)(resultFeature.elementAt(1))).doubleValue();
				 compDampingR[i][k] = ((Double)(resultFeature.elementAt(2))).doubleValue();
				 compPhase[i][k] = ((Double)(resultFeature.elementAt(4))).doubleValue();
				 modelType[i][k] = ((Integer)(resultFeature.elementAt(5))).intValue();

				 resultFeature  = mrui.data.result.getFeaturesErrorsAt(i,k);
				 compAmplitudeError[i][k] = ((Double)(resultFeature.elementAt(0))).doubleValue();
				 compFrequencyError[i][k] = ((Double)(resultFeature.elementAt(3))).doubleValue();
				 compDampingError[i][k] = ((Double)(resultFeature.elementAt(1))).doubleValue();
				 compDampingRError[i][k] = ((Double)(resultFeature.elementAt(2))).doubleValue();
				 compPhaseError[i][k] = ((Double)(resultFeature.elementAt(4))).doubleValue();
			}
			sigma[i] = mrui.data.result.getFIDAt(i).sigma;

		}
		nameOfFile = mrui.data.nameOfFile;
		samplingInterval = mrui.data.stepTime;
		nucleus = mrui.data.nucleus;
		B0 = mrui.data.B0;
		transmitterFrequency=mrui.data.transmitterFreq;
		areEchoes = mrui.data.areEchoes;
		hzref = mrui.data.hzref;

		zeroOrderPhase = mrui.data.zeroOrderPhase;
		beginTime = mrui.data.beginTime;

		apodize = mrui.data.apodizeView;
		zeroFilling = mrui.data.zeroFillingView;
		zoomStart = mrui.data.zoomStart;
		zoomWidth = mrui.data.zoomWidth;

		// Runs over the FID results; nameOfFid has one slot per signal, so the result count must
		// not exceed the signal count.
		for (int i=0;i<mrui.data.result.setOfFIDResult.size();i++){
			FID fid = mrui.data.getFIDAt(i);
			nameOfFid[i] = fid.name;
                      
			FIDResult resultFid = mrui.data.result.getFIDAt(i);
			calculationTime[i] =  resultFid.calculationTime;
			iterations[i] = resultFid.nbIter;

            phi0[i] = resultFid.phi0;
            esti0[i] = resultFid.esti0;
            T0[i] = resultFid.T0;
            esti1[i] = resultFid.esti1;
            errT0[i] = resultFid.errT0;
            errPhi0[i] = resultFid.errPhi0;

		}
        erfrequency = mrui.data.result.erfrequency;
        referenceFrequency = mrui.data.result.referenceFrequency;
        nameOfAlgorithm = mrui.data.result.nameOfAlgorithm;
        numberOfPointsInQuantitation = mrui.data.result.numberOfPointsInQuantitation;
		// Only the first FID's truncated point count is stored, so at least one FID must exist.
		nbTruncated = mrui.data.getFIDAt(0).truncatedPoints;
		freqSelective = mrui.data.result.getFreqSel();
  		mrsiFlag = mrui.mrsiMode;
  		mrsiDataWidth = mrui.data.dataWidthForMrsi;
  		mrsiDataHeight = mrui.data.dataHeightForMrsi;
        // Any failure while writing is logged as a warning and not rethrown, so callers get no
        // sign that the file was not written.
        try{
			FileOutputStream fos;
			fos = new FileOutputStream(absPath);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(this);
			fos.close();
			oos.close();
			Mrui.logger.info("Results saved in "+absPath);
		}catch (Exception e) {
			Mrui.logger.warning(e);
		}
    }

  	/**
  	 * Must be called on an instance read back from a .results file: it builds a new Data from the
  	 * stored fields without touching the current data. compAmplitude[0] gives the component count,
  	 * so at least one signal must be stored.
  	 */
  	public Data loadResults(){
		Data data = new Data();
		data.stepTime = samplingInterval;
		data.findResult();
		// These arrays are refilled for each signal before being passed to setResultAt and
		// setResultErrorAt.
		double [] amplitude = new double[compAmplitude[0].length];
  		double [] frequency = new double[compAmplitude[0].length];
  		double [] damping = new double[compAmplitude[0].length];
  		double [] phase = new double[compAmplitude[0].length];
  		double [] dampingR = new double[compAmplitude[0].length];
		double [][] signal;
  		int [] modType = new int[compAmplitude[0].length];
		double [] amplitudeError = new double[compAmplitude[0].length];
		double [] frequencyError = new double[compAmplitude[0].length];
		double [] dampingError = new double[compAmplitude[0].length];
		double [] dampingRError = new double[compAmplitude[0].length];
  		double [] phaseError = new double[compAmplitude[0].length];
		double sig=0;
		for(int i=0;i<signals.length;i++){
			// The row and point counts come from the first stored signal; the loop copies rows 0
			// and 1.
			signal = new double[signals[0].length][signals[0][0].length];
			for(int j=0; j< signals[0][0].length;j++){
				signal[0][j] = signals[i][0][j];
				signal[1][j] = signals[i][1][j];
			}
			data.addSignal(signal);
       		// calculationTime is indexed by signal here, so it needs one entry per stored signal.
       		data.result.addFID(calculationTime[i],samplingInterval);


			for (int j=0;j<compAmplitude[0].length;j++){

				amplitude[j] = compAmplitude[i][j];
				frequency[j] = compFrequency[i][j];
				damping[j] = compDamping[i][j];
				dampingR[j] = compDampingR[i][j];
				phase[j] = compPhase[i][j];
				modType[j] = modelType[i][j];

				amplitudeError[j] = compAmplitudeError[i][j];
				frequencyError[j] = compFrequencyError[i][j];
				dampingError[j] = compDampingError[i][j];
				dampingRError[j] = compDampingRError[i][j];
				phaseError[j] = compPhaseError[i][j];
				// sig is only set inside this loop, so with zero stored components every sigma
				// stays 0.
				sig= sigma[i];
			}
			data.result.setResultAt(i,amplitude,damping,dampingR,frequency,phase, modType);
			data.result.setResultErrorAt(i,amplitudeError,dampingError,dampingRError,frequencyError,phaseError);
			data.result.getFIDAt(i).sigma = sig;
  		}
  		// The second argument is a tenth of the original length by integer division; for example,
  		// 1024 points give 102.
  		data.result.setNewErrors(1,data.getOriginalLength()/10);

        data.nameOfFile = nameOfFile;
  		data.stepTime = samplingInterval;
  		data.nucleus = nucleus;
  		data.B0 = B0;
  		data.transmitterFreq = transmitterFrequency;
  		data.areEchoes = areEchoes;
  		data.hzref = hzref;
  		data.setPhases(zeroOrderPhase,beginTime);

  		data.apodizeView = apodize;
  		data.zeroFillingView = zeroFilling;
  		data.zoomStart = zoomStart;
  		data.zoomWidth = zoomWidth;

  		// Restores per-FID names and fit details. The loop runs over the signals, so iterations
  		// and the other per-result arrays need one entry per signal.
  		for(int i=0;i<signals.length;i++){
  			data.getFIDAt(i).name = nameOfFid[i];
  			FIDResult resultFid = data.result.getFIDAt(i);
  			resultFid.nbIter = iterations[i];
  			resultFid.calculationTime = calculationTime[i];

            resultFid.phi0 = phi0[i];
            resultFid.esti0 = esti0[i];
            resultFid.T0 = T0[i];
            resultFid.esti1 = esti1[i];
            resultFid.errT0 = errT0[i];
            resultFid.errPhi0 = errPhi0[i];
            resultFid.samplingIntervalResult = samplingInterval;

  		}
 		data.result.erfrequency = erfrequency;
 		data.result.referenceFrequency = referenceFrequency;
 		data.result.nameOfAlgorithm = nameOfAlgorithm;
 		data.result.numberOfPointsInQuantitation = numberOfPointsInQuantitation;
 		// As when saving, only the first FID gets its truncated point count back.
 		data.getFIDAt(0).truncatedPoints = nbTruncated;
 		data.result.setFreqSel(freqSelective);
 		return data;
	}
	/**
	 * Writes the stored MRSI flag and grid size into mrui, which loadResults does not restore;
	 * call it alongside loading to get MRSI mode back.
	 */
	public void getMrsiModeInfo(Mrui mrui){
  		mrui.mrsiMode=mrsiFlag;
  		mrui.data.dataWidthForMrsi=mrsiDataWidth;
  		mrui.data.dataHeightForMrsi=mrsiDataHeight;
    }
  	/**
  	 * Reads component i of the first stored signal; valid values of i run from 0 to getLength()
  	 * minus one.
  	 */
  	public double getFirstcompAmplitude(int i){
  		return compAmplitude[0][i];
  	}
  	public double getFirstcompFrequency(int i){
  		return compFrequency[0][i];
  	}
  	public double getFirstcompDamping(int i){
  		return compDamping[0][i];
  	}
  	public double getFirstcompPhase(int i){
  		return compPhase[0][i];
  	}
  	public int getFirstmodelType(int i){
  		return modelType[0][i];
  	}
  	/**
  	 * Padded component count shared by all stored signals, taken from the first row.
  	 */
  	public int getLength(){
  		return compAmplitude[0].length;
  	}
  	public double getSamplingInterval(){
  		return samplingInterval;
  	}

}
