/*
 * Copies a fitted Data object's signals, per-component fit parameters, per-FID fit statistics and
 * acquisition settings into plain arrays, then writes the whole object with Java serialization;
 * loadResults goes the other way and builds a new Data from those arrays. saveResults fills both
 * its own fields and the ones inherited from ResultsNewer, so loadResults only gives meaningful
 * output on an object filled by saveResults or read back from such a file. Component arrays are
 * indexed [signal][component], and per-FID arrays are indexed by FID number.
 */
package mrui.utils;

import mrui.Data;
import mrui.FID;
import mrui.FIDResult;
import mrui.Mrui;
import mrui.constantInterface;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

public class ResultsNew3  extends ResultsNewer implements Serializable,constantInterface {
	/**
	 * Beta values per signal and component; saveResults writes 0.0 into every slot, and
	 * loadResults copies them into local arrays that are not passed to setResultAt.
	 */
	double[][] compBeta;
	double[][] compBetaR;
	double[][] compBetaError;
	double[][] compBetaRError;
	/**
	 * Background signal for each signal, two rows of getOriginalLength points, like signals; null
	 * when the result has no background signal.
	 */
	double[][][] backSignal;
	/**
	 * Macro index per component, taken as a whole from the result; null when the result reports
	 * none, and passed on as is to setBackSignal on load.
	 */
	int[] indexMacro;
/**
 * A fixed serialVersionUID keeps files written earlier readable as long as the field layout stays
 * compatible.
 */
private static final long serialVersionUID = -5133065958223661950L;

	/**
	 * All fields stay unset until saveResults runs or deserialization fills them.
	 */
	public ResultsNew3(){
	
	
	}// end of empty constructor
	

	/**
	 * Save results in a new bribetor file
	 */
   @Override
   public void saveResults(Data data,String file_name){
	  
   	this.signals = new double[data.getSignalsNb()][2][data.getOriginalLength()];
	
	int signalsNb = data.getSignalsNb();
	int maxComponents=0;			
	// find the largest number of components over all signals
	for (int i=0;i<signalsNb;i++){
		
		// maxComponents is the largest component count over all signals, so every per-component array
		// is wide enough for every signal; signals with fewer components keep zeros in the unused
		// slots.
		if( data.result.getAmplitudeAt(i).size()>maxComponents)
			maxComponents=data.result.getAmplitudeAt(i).size();		
	}// end of for i

	
	// Per-FID arrays are sized by the number of FID results, while component arrays use signalsNb;
	// the per-FID loop below indexes both data.getFIDAt(n) and data.result.getFIDAt(n) up to this
	// count.
	int nbFID=data.result.setOfFIDResult.size();
	 this.peakNames = new String[maxComponents];
	 this.metabolites = new double [maxComponents][2][data.getOriginalLength()]; 
	 this.compAmplitude = new double[signalsNb][maxComponents];
	 this.compFrequency= new double[signalsNb][maxComponents];
	 this.compDamping= new double[signalsNb][maxComponents];
	 this.compDampingR= new double[signalsNb][maxComponents];
	 this.compBeta= new double[signalsNb][maxComponents];
	 this.compBetaR= new double[signalsNb][maxComponents];
	 this.compPhase= new double[signalsNb][maxComponents];
	 this.modelType = new int[signalsNb][maxComponents];
	 this.compAmplitudeError = new double[signalsNb][maxComponents];
	 this.compFrequencyError= new double[signalsNb][maxComponents];
	 this.compDampingError= new double[signalsNb][maxComponents];
	 this.compDampingRError= new double[signalsNb][maxComponents];
	 this.compBetaError= new double[signalsNb][maxComponents];
	 this.compBetaRError= new double[signalsNb][maxComponents];
	 this.compPhaseError= new double[signalsNb][maxComponents];
	 this.nameOfFid=new String[signalsNb];
	 this.sigma = new double[signalsNb];
	 this.calculationTime = new long[nbFID];
	 this.iterations = new int[nbFID];
	 this.T0 = new double[nbFID];
	 this.phi0 = new double[nbFID];
	 this.esti0 = new boolean[nbFID];
	 this.esti1 = new boolean[nbFID];
	 this.errT0 = new double[nbFID];
	 this.errPhi0 = new double[nbFID];
	 this.pH = new double[nbFID];
	 this.pHError = new double[nbFID];
	 this.Mg = new double[nbFID];
	 this.MgError = new double[nbFID];
	 this.echoes = new int[nbFID];
	 
	 // A row per FID is kept only when the result holds singular values; null tells loadResults to
	 // skip restoring them.
	 if(data.result.checkForSingularValues())
	 	daSinvals = new double[nbFID][];
	 else 
	 	daSinvals = null;
	 
	 	daSuppressedAmpl = new double[nbFID];
	 
	// check if there is background signal
	if (data.result.isBackSignal())
	 	this.backSignal= new double [signalsNb][2][data.getOriginalLength()];
	else 
		this.backSignal = null;
	
	
	// check if there is a macro index
	if (data.result.isIndexMacro())
	 	this.indexMacro = new int[maxComponents];
	else 
		this.indexMacro = null;
	
	
	
	// errors while reading the names are ignored
	try{
	for(int i=0;i<maxComponents;i++){
		this.peakNames[i]=data.result.getNameAt(i);

	}// end of i
	}catch(Exception e){}
	// The result's own metabolites array replaces the one allocated above, so its shape is
	// whatever getMetabolites returns.
	this.metabolites = data.result.getMetabolites();
	
	// The result's macro index replaces the maxComponents-wide array only when isIndexMacro was
	// true.
	if(indexMacro != null)
		this.indexMacro = data.result.getIndexMacro();
	
	
	// then loop on the signals 
	for(int n=0;n<signalsNb;n++){

		double[][]MySignal = data.getSignal(n);
		double[][] MyBackSignal = null;
		
		if (this.backSignal != null)
			MyBackSignal = data.result.getBackSignal(n);

		// Copies getOriginalLength points from each row, so getSignal(n) and getBackSignal(n) must
		// have at least that many points.
		for(int i=0;i<data.getOriginalLength();i++){

			this.signals[n][0][i]=MySignal[0][i];
			this.signals[n][1][i]=MySignal[1][i];

			if(this.backSignal!= null){
				this.backSignal[n][0][i]=MyBackSignal[0][i];
				this.backSignal[n][1][i]=MyBackSignal[1][i];
			}


		}// end of for i


		// loop on the metabolites
		for(int j=0;j<data.result.getAmplitudeAt(n).size();j++){
			// Feature vector layout: 0 amplitude, 1 damping, 2 dampingR, 3 frequency, 4 phase, 5
			// model type as an Integer; the error vector uses the same slots 0 to 4. For example,
			// with 3 components and maxComponents 5, columns 3 and 4 of this signal stay 0.
			Vector v=data.result.getFeaturesAt(n,j);
			this.compAmplitude[n][j]=((Double)v.elementAt(0)).doubleValue();
			this.compFrequency[n][j]=((Double)v.elementAt(3)).doubleValue();
			this.compDamping[n][j]=((Double)v.elementAt(1)).doubleValue();
			this.compDampingR[n][j]=((Double)v.elementAt(2)).doubleValue();
			this.compBeta[n][j]=0.0;
			this.compBetaR[n][j]=0.0;
			this.compPhase[n][j]=((Double)v.elementAt(4)).doubleValue();
			this.modelType[n][j]=((Integer)v.elementAt(5)).intValue();
		
			v=data.result.getFeaturesErrorsAt(n,j);
			this.compAmplitudeError[n][j]=((Double)v.elementAt(0)).doubleValue();
			this.compFrequencyError[n][j]=((Double)v.elementAt(3)).doubleValue();
			this.compDampingError[n][j]=((Double)v.elementAt(1)).doubleValue();
			this.compDampingRError[n][j]=((Double)v.elementAt(2)).doubleValue();
			this.compBetaError[n][j]=0.0;
			this.compBetaRError[n][j]=0.0;
			this.compPhaseError[n][j]=((Double)v.elementAt(4)).doubleValue();
		}// end of for j	

		// Reads result FID n for signal n, so the result must hold at least signalsNb FIDs.
		this.sigma[n]=  data.result.getFIDAt(n).sigma;
		
	}// end of n

	this.nameOfFile = data.nameOfFile;
	this.samplingInterval = data.stepTime;
	this.nucleus = data.nucleus;
	this.B0 = data.B0;
	this.transmitterFrequency = data.transmitterFreq;
	this.areEchoes = data.areEchoes;
	this.hzref = data.hzref;
	this.zeroOrderPhase = data.zeroOrderPhase;
	this.beginTime = data.beginTime;
	this.apodize = data.apodizeView;
	this.zeroFilling = data.zeroFillingView;


	for(int n=0;n<data.result.setOfFIDResult.size();n++){
		
		FID f = data.getFIDAt(n);
		this.nameOfFid[n] = f.name;
		FIDResult fR = data.result.getFIDAt(n);
		this.calculationTime[n]= fR.calculationTime;
		this.iterations[n]= fR.nbIter;
		this.phi0[n]  = fR.phi0;
		this.esti0[n] = fR.esti0;
		this.T0[n]   = fR.T0;
		this.esti1[n] = fR.esti1;
		this.errT0[n]   =fR.errT0;
		this.errPhi0[n]  = fR.errPhi0;
		this.pH[n]=fR.getPH();
		this.pHError[n]=fR.getPHError();
		this.Mg[n]=fR.getMg();
		this.MgError[n]=fR.getMgError();
		this.echoes[n]=fR.echoes;
		this.daSuppressedAmpl[n] = data.getAmplOfSuppressedCompAt(n);
		
		if (daSinvals != null)
			daSinvals[n] = data.result.getSingularValuesAt(n);
	}	
	
	
	this.erfrequency = data.result.erfrequency;
	this.referenceFrequency = data.result.referenceFrequency;
	this.nameOfAlgorithm = data.result.nameOfAlgorithm;
	this.numberOfPointsInQuantitation = data.result.numberOfPointsInQuantitation;
	// Only the first FID's truncated-point count is stored, so data must hold at least one FID.
	this.nbTruncated = data.getFIDAt(0).truncatedPoints;

	freqSelective = data.result.getFreqSel();
	
	// MRSI data dimensions
	mrsiDataWidth = data.dataWidthForMrsi;
	mrsiDataHeight = data.dataHeightForMrsi;
	
	
	// Serializes this object with every field set above; any exception is only logged, so the
	// caller is not told the write failed.
	try{
		FileOutputStream fos =new FileOutputStream(file_name);
		ObjectOutputStream o= new ObjectOutputStream(fos);
		o.writeObject(this);
		fos.close();
		o.close();
		Mrui.logger.info("ResultsNewer saved in "+file_name);
		}catch (Exception e){Mrui.logger.warning(e);}

	}// end of save results
	



/**
	 * Rebuild a Data object from the saved results
	 */
   @Override
   public Data loadResults(){
	
	 Data data 	= new Data();

		data.stepTime = this.samplingInterval;	
		
		// data.result is used from here on, so findResult is called before any of those accesses.
		data.findResult();

		String[] p_name = new String[this.peakNames.length] ;
		// Array widths are taken from the first signal's component count; this works because
		// saveResults makes every row maxComponents wide.
		double[] mamp = new double[(this.compAmplitude[0]).length];
		double[] mf = new double[(this.compAmplitude[0]).length];
		double[] md = new double[(this.compAmplitude[0]).length];
		double[] mdR = new double[(this.compAmplitude[0]).length];
		double[] mbeta = new double[(this.compAmplitude[0]).length];
		double[] mbetaR = new double[(this.compAmplitude[0]).length];
		double[] mphase = new double[(this.compAmplitude[0]).length];
		int[] mtype = new int[(this.compAmplitude[0]).length];
		double[] mampE = new double[(this.compAmplitude[0]).length];
		
		double[] mfE = new double[(this.compAmplitude[0]).length];
		double[] mdE = new double[(this.compAmplitude[0]).length];
		double[] mdRE = new double[(this.compAmplitude[0]).length];
		double[] mbetaE = new double[(this.compAmplitude[0]).length];
		double[] mbetaRE = new double[(this.compAmplitude[0]).length];
		double[] mphaseE = new double[(this.compAmplitude[0]).length];
		double sig=0;
		
		
		// backSel goes from 2 to 1 if any peak name starts with the five characters compared here,
		// e.g. "BackModel2" gives 1; null names are skipped.
		int backSel   = 2; //initialize
		
		for(int k=0;k<this.peakNames.length;k++){
			p_name[k] = this.peakNames[k];
			if (p_name[k] == null) continue;
			if (p_name[k].regionMatches( 0 , "BackModel", 0, 5))
				backSel = 1 ;
		}// end of k	
		Mrui.logger.info("val of backsel"+backSel);
		// Each signal is rebuilt with the first signal's row count and length, so all saved
		// signals are assumed to share that shape.
		for(int i=0;i<this.signals.length;i++){
		double[][] MySignal = new double[this.signals[0].length][this.signals[0][0].length];

		double[][] MyBackSignal = null;
		if(this.backSignal!=null)
			MyBackSignal = new double[2][this.signals[0][0].length];

		for(int k=0;k<this.signals[0][0].length;k++){

			MySignal[0][k]=this.signals[i][0][k];
			MySignal[1][k]=this.signals[i][1][k];

			if(this.backSignal!=null){
				MyBackSignal[0][k] = this.backSignal[i][0][k];
				MyBackSignal[1][k] = this.backSignal[i][1][k];
			}
		}// end of k
		data.addSignal(MySignal);

		// addFID creates result slot i before setResultAt, setResultErrorAt and getFIDAt(i) use
		// it.
		data.result.addFID(this.calculationTime[i],this.samplingInterval);
		for (int a=0;a<mamp.length;a++){
			mamp[a]   = this.compAmplitude[i][a];
			mf[a]     = this.compFrequency[i][a];
			md[a]	  = this.compDamping[i][a];
			mdR[a]		  = this.compDampingR[i][a];
			mbeta[a]   = this.compBeta[i][a];
			mbetaR[a]   = this.compBetaR[i][a];
			mphase[a] = this.compPhase[i][a];
			mtype[a]  = this.modelType[i][a];
			mampE[a] = this.compAmplitudeError[i][a] ;
			mfE[a]   = this.compFrequencyError[i][a];
			mdE[a]	 = this.compDampingError[i][a] ;
			mdRE[a]		= this.compDampingRError[i][a];
			mbetaE[a]   = this.compBetaError[i][a] ;
			mbetaRE[a]   = this.compBetaRError[i][a] ;
			mphaseE[a] =  this.compPhaseError[i][a] ;

			
			// sig is set inside the component loop, so a signal with zero components keeps the
			// previous signal's sigma, or 0 for the first signal.
			sig =  this.sigma[i]; 
		}	
		
		// The background is restored only when one was saved, together with backSel and the
		// possibly null indexMacro.
		if(MyBackSignal!=null)
			data.result.setBackSignal(MyBackSignal,backSel,this.indexMacro);
		
			data.result.setResultAt(i,mamp,md,mdR,mf,mphase,mtype);
			data.result.setResultErrorAt(i,mampE,mdE,mdRE,mfE,mphaseE);
			
			data.result.getFIDAt(i).sigma = sig;
	}// end of for i
	

	
	// Names are added once, after all signals exist, with the signal count.
	data.result.addNames(p_name,this.signals.length);

data.result.setMetabolites(this.metabolites);
// The second argument scales with the signal length, e.g. 1024 points gives 102.
data.result.setNewErrors(1,data.getOriginalLength()/10);



data.nameOfFile = this.nameOfFile;
data.stepTime   = this.samplingInterval;
data.nucleus    =this.nucleus;
data.B0 		= this.B0;
data.transmitterFreq = this.transmitterFrequency;
data.areEchoes =  this.areEchoes;
data.hzref = this.hzref;
// zeroOrderPhase and beginTime go through setPhases instead of being assigned directly.
data.setPhases(this.zeroOrderPhase, this.beginTime);
data.apodizeView = this.apodize;
data.zeroFillingView = this.zeroFilling;
// saveResults does not set zoomStart or zoomWidth, so these carry whatever the inherited fields
// hold.
data.zoomStart = this.zoomStart;
data.zoomWidth = this.zoomWidth;

// Loops over the signal count but reads per-FID arrays, so those arrays must be at least as long
// as signals.
for(int n=0;n<signals.length;n++){
	FID fid = data.getFIDAt(n);
	fid.name = this.nameOfFid[n];
	FIDResult fidR = data.result.getFIDAt(n);
	fidR.nbIter = this.iterations[n];
	fidR.calculationTime = this.calculationTime[n];
	fidR.phi0 = this.phi0[n];
	fidR.esti0 = this.esti0[n];
	fidR.T0= this.T0[n];
	fidR.esti1= this.esti1[n];
	fidR.errT0= this.errT0[n];
	fidR.errPhi0= this.errPhi0[n];
	fidR.samplingIntervalResult=this.samplingInterval;
	fidR.setPH(this.pH[n]);
	fidR.setPHError(this.pHError[n]);
	fidR.setMg(this.Mg[n]);
	fidR.setMgError(this.MgError[n]);
	fidR.setEchoes(echoes[n]);
	data.setAmplOfSuppressedCompAt(n,this.daSuppressedAmpl[n]);
	
	// Singular values are restored only when saved for this FID and non-empty.
	if (daSinvals != null && daSinvals[n] != null && daSinvals[n].length>0)
		data.result.setSingularValuesAt(n,daSinvals[n]);
	
}

data.result.erfrequency =this.erfrequency;
data.result.referenceFrequency =this.referenceFrequency;
data.result.nameOfAlgorithm = this.nameOfAlgorithm;
data.result.numberOfPointsInQuantitation = this.numberOfPointsInQuantitation;
// truncatedPoints is restored on the first FID only, as it was saved from it.
data.getFIDAt(0).truncatedPoints = this.nbTruncated;

data.result.setFreqSel(freqSelective);

return data;
}// end of load results

}
