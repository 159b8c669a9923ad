/*
 * Holds a series of FID signals together with the shared acquisition header (step time, field,
 * transmitter frequency, nucleus, echo flag, reference shifts) and view settings (zero-order
 * phase, begin time, apodization, zero filling). Signals enter through addSignal or addSpectrum,
 * the latter first turned into a time signal by Fft, and each addition builds its spectrum at once
 * with the current view settings. The view setters and constructSpectrum push those settings to
 * every stored FID and, when a DataResult exists, to the result's FIDs as well, using extra
 * QUEST-specific arguments in constructSpectrum(int,double,double). The header round-trips as a
 * seven-element Vector in a fixed order, and clone rebuilds a new Data field by field, cloning
 * each FID and dropping the result.
 */
package mrui;

import mrui.utils.Fft;

import mrui.design.ModelBase;

import java.io.Serializable;
import java.util.Vector;

/**
 * Of all the setters here, only the seven-argument setHeader and setHzRef call ModelBase.fireAll;
 * the others change state without it.
 */
public class Data extends ModelBase implements constantInterface,
                                               Cloneable, Serializable,
                                               SignalSet {
   
   /**
    * Raw Vector whose elements getFIDAt casts to FID; length queries treat the element at index 0
    * as representative of the whole series.
    */
   public Vector setOfFIDs;      // vector containing objcts of FID class 

   //header information
   public String saveNameOfFile = "", nameOfFile = "";       
   public String nameOfConversion = "";
   /**
    * Stays null until findResult is called; every method that touches it checks for null first.
    */
   public DataResult result=null;
   public double    stepTime  = 1;         // step time in ms
   public double    nucleus   =-1;         // type of nucleus
   public double    B0        = 0 ;        //field 
   public double    transmitterFreq = 63861140;//transmitter frequency
   public boolean   areEchoes = false;     //are echoes or not?
   public int       truncateInPrepro = 0;           // 1 after truncate
   /**
    * Changed by setHeader, by setHzRef and additively by setErfrequency.
    */
   public double hzref = 0,ppmref = 0;           // how the spectrum is shifted

   //information about measurement and experiment
   public String nameOfPatient = "", dateOfExperiment = "",
                 spectrometer = "", additionalInformation = "";
   /**
    * Float although setErfrequency adds a double; the compound assignment narrows each sum back to
    * float.
    */
   private float erfrequency = 0;

   /**
    * After any setPhases call zeroOrderPhase lies in [-0.5, 0.5]; these three values plus
    * zeroFillingView are passed to every FID spectrum rebuild.
    */
   public double zeroOrderPhase = 0, beginTime = 0, apodizeView=0;  
   public int zeroFillingView = 0;
   /* zoomStart is a position of windows_width from the maximum position in Hz*/
   public double zoomStart = 0.0;
   // zoomwidth is a width of the screen
   public double zoomWidth = 1024.0;

   /**
    * Only stored here and copied by clone.
    */
   public int dataWidthForMrsi = 0;
   public int dataHeightForMrsi = 0;

   /** <b>leftPointsEcho</b> number of datapoints on the left side of the echo peak, 
       before this point real something starts to be present:
       diff = N - 4*numberLeftPointsEcho;
       then: from the right side we have N/2 - numberLeftPointsEcho - diff points
       from the left side we have numberLeftPointsEcho points   */   
   public int leftPointsEcho = 0;

   public Data() {
      super();
      setOfFIDs = new Vector();
   }  

   // creates the result holder for this data
   public void findResult() {
      // Replaces any earlier result; DataResult is given this Data, so it is built from the
      // signals present at that moment.
      result = new DataResult(this);
   }   
  
   public void destroyResult() {
      result = null;
   } 

   public void setNameOfFile(String name) {
      nameOfFile = name;
   }
  
   public void setSaveNameOfFile(String name) {
      saveNameOfFile = name;
   }

   public String getNameOfFile() { 
      return nameOfFile; 
   }  

   public String getSaveNameOfFile() { 
      return saveNameOfFile; 
   }  
  
   /**
    * Returns 0 for an empty series, otherwise the first FID's signal length, whereas getLength
    * below reports the first FID's FFT length.
    */
   public int getOriginalLength() {
      if(!setOfFIDs.isEmpty())
         return getFIDAt(0).getSignalLength();
      else
         return 0;   
   
   } 
  
   public int getLength() {
      if(!setOfFIDs.isEmpty())
         return getFIDAt(0).getFftLength();
      else
         return 0;   
   } 


   /**
    * Returns -1 for an index outside the series instead of throwing.
    */
   public int getMaxIndex(int whichSignal) {
      if(whichSignal < 0 || whichSignal >= setOfFIDs.size()) return -1;
      return getFIDAt(whichSignal).getMaxIndex();
   }   

   /** finds index of maximum point after summing of all fids in a series*/
   public int getMaxIndexFromSerie() {
      // The sum has the raw (not zero filled) length of the first FID, taken as the same for all.
      double[] sumOfFids = new double[getOriginalLength()];
      // Each FID's absolute signal must hold at least getOriginalLength() points; for an empty
      // series the sum array has length 0 and the method returns 0.
      for(int i = 0; i < setOfFIDs.size(); i++) {   
         double[] sumDataSet = getFIDAt(i).getAbsoluteSignal();
         for(int k = 0; k < getOriginalLength(); k++) {
            sumOfFids[k] += sumDataSet[k];
         }   
      }   
      int indexOfMaximum = 0;
      // Starting from 0 with a strict comparison keeps the earliest index on ties and returns 0
      // when no sum is positive; sums [1, 3, 3, 2] give index 1.
      double sumOfMaximum = 0.0;
      for(int i = 0; i < getOriginalLength(); i++) {
         if(sumOfFids[i] > sumOfMaximum) {
            sumOfMaximum = sumOfFids[i];
            indexOfMaximum = i;
         }   
      }   
      return indexOfMaximum;
   }   

   /** returns the shift of max line in Hz.*/
   public float getErfrequency() { 
      return erfrequency; 
   } 

   /** adds to the shift of max line in Hz*/
   public void setErfrequency(double val) {  
      // Accumulates rather than replaces: calls with 5 and then -2 leave erfrequency at 3 and
      // raise hzref by 3 in total.
      erfrequency += val; 
      hzref += val;
   } 

   /** finds MinMax on all the spectrums*/
   public double[] getMinMax() {
      // Slots are min real, max real, min imaginary, max imaginary, min absolute, max absolute;
      // the same layout is used by the three methods below.
      double[] minmax = new double[6];
    
      if(setOfFIDs.size() == 0)
         return null; 
    
      /** Find the first Min and Max*/
      FID fid1 = getFIDAt(0);
      minmax[0] = fid1.GetMinReal();
      minmax[1] = fid1.GetMaxReal();
      minmax[2] = fid1.GetMinImag();
      minmax[3] = fid1.GetMaxImag();
      minmax[4] = fid1.GetMinAbs();
      minmax[5] = fid1.GetMaxAbs();
    
      /** correct this Min Max for all rest*/
      for(int i = 1; i < setOfFIDs.size(); i++) {
         FID fid = getFIDAt(i);
         // Seeding from the first FID avoids sentinel values, so the extremes always come from
         // real data.
         if(minmax[0] > fid.GetMinReal()) minmax[0] = fid.GetMinReal();
         if(minmax[1] < fid.GetMaxReal()) minmax[1] = fid.GetMaxReal();
         if(minmax[2] > fid.GetMinImag()) minmax[2] = fid.GetMinImag();
         if(minmax[3] < fid.GetMaxImag()) minmax[3] = fid.GetMaxImag();
         if(minmax[4] > fid.GetMinAbs())  minmax[4] = fid.GetMinAbs();
         if(minmax[5] < fid.GetMaxAbs())  minmax[5] = fid.GetMaxAbs();
      } 
    
      return minmax;
   }   

   /** Returns the MinMax of one spectrum*/
   public double[] getMinMaxAt(int index) {
      double[] minmax = new double[6];
    
      if(index < 0 || index >= setOfFIDs.size())
         return null;
    
      /** Get the MinMax*/
      FID fid = getFIDAt(index);
      minmax[0] = fid.GetMinReal();
      minmax[1] = fid.GetMaxReal();
      minmax[2] = fid.GetMinImag();
      minmax[3] = fid.GetMaxImag();
      minmax[4] = fid.GetMinAbs();
      minmax[5] = fid.GetMaxAbs();
     
      return minmax;
   }   

   /** MinMax for all the FIDs*/
   public double[] getMinMaxFID() {
      // Same six-slot layout as getMinMax, but read from the FIDs' S-suffixed getters.
      double[] minmax = new double[6];
    
      if(setOfFIDs.size() == 0)
         return null; 
    
      /** Find the first Min and Max*/
      FID fid1 = getFIDAt(0);
      minmax[0] = fid1.GetMinRealS();
      minmax[1] = fid1.GetMaxRealS();
      minmax[2] = fid1.GetMinImagS();
      minmax[3] = fid1.GetMaxImagS();
      minmax[4] = fid1.GetMinAbsS();
      minmax[5] = fid1.GetMaxAbsS();
    
      // correct this Min Max for all rest
      for(int i = 1; i < setOfFIDs.size(); i++) {
         FID fid = getFIDAt(i);
         if(minmax[0] > fid.GetMinRealS()) minmax[0] = fid.GetMinRealS();
         if(minmax[1] < fid.GetMaxRealS()) minmax[1] = fid.GetMaxRealS();
         if(minmax[2] > fid.GetMinImagS()) minmax[2] = fid.GetMinImagS();
         if(minmax[3] < fid.GetMaxImagS()) minmax[3] = fid.GetMaxImagS();
         if(minmax[4] > fid.GetMinAbsS())  minmax[4] = fid.GetMinAbsS();
         if(minmax[5] < fid.GetMaxAbsS())  minmax[5] = fid.GetMaxAbsS();
      } 
    
      return minmax;
   }   

   /** Returns the MinMax of one FID*/
   public double[] getMinMaxFIDAt(int index) {
      double[] minmax = new double[6];
    
      if(index < 0 || index >= setOfFIDs.size())
         return null;
    
      /** Get the MinMax*/
      FID fid = getFIDAt(index);
      minmax[0] = fid.GetMinRealS();
      minmax[1] = fid.GetMaxRealS();
      minmax[2] = fid.GetMinImagS();
      minmax[3] = fid.GetMaxImagS();
      minmax[4] = fid.GetMinAbsS();
      minmax[5] = fid.GetMaxAbsS();
     
      return minmax;
   }   
 
   public double getTransmitterFrequency() { 
      return transmitterFreq; 
   }  

   public void setTransmitterFrequency(double frequency) {
      transmitterFreq = frequency;  
   }  

   public boolean getSignalsType() { 
      return areEchoes; 
   }  

   public int getSignalsNb() { 
      return setOfFIDs.size(); 
   } 

   /**
    * Reads the order written by getHeader: indices 0–3, 5 and 6 must be Double and 4 a Boolean,
    * otherwise the casts throw; unlike the other overload it does not call fireAll.
    */
   public void setHeader(Vector header) {
      stepTime         = ((Double)header.elementAt(0)).doubleValue();
      B0               = ((Double)header.elementAt(1)).doubleValue();
      transmitterFreq  = ((Double)header.elementAt(2)).doubleValue();
      nucleus          = ((Double)header.elementAt(3)).doubleValue();
      areEchoes        = ((Boolean)header.elementAt(4)).booleanValue();
      hzref       = ((Double)header.elementAt(5)).doubleValue();
      ppmref      = ((Double)header.elementAt(6)).doubleValue();
   }

   /** This is for constructin new empty data */
   public void setHeader(double stepTime, double B0, double transmitterFreq,
                         double nucleus, boolean areEchoes,
                         double hzref, double ppmref) {
      this.stepTime         = stepTime;
      this.B0               = B0;
      this.transmitterFreq  = transmitterFreq;
      this.nucleus          = nucleus;
      this.areEchoes        = areEchoes;
      this.hzref            = hzref;
      this.ppmref           = ppmref;   
      // Called after all seven fields are set, so whatever it triggers sees the complete header.
      fireAll();
   }

   public void setHzRef(double hzVal) {
      this.hzref = hzVal;
      fireAll();
   }  

   /**
    * Boxes the header in the order setHeader(Vector) unpacks it, so passing the result back
    * restores the same values.
    */
   public Vector getHeader() {
      Vector header = new Vector();
      header.addElement(new Double(stepTime));
      header.addElement(new Double(B0));
      header.addElement(new Double(transmitterFreq));
      header.addElement(new Double(nucleus));
      header.addElement(new Boolean(areEchoes));
      header.addElement(new Double(hzref));
      header.addElement(new Double(ppmref));
      return header;
   }

   // function adds signal to the inner datacontainer and make
   // spectrum out of it
   public void addSignal(final double[][] signalToAdd) {
      FID fid = new FID(signalToAdd);
      // The sampling interval is copied at insertion time; a later setStepTime does not update
      // FIDs already stored.
      fid.samplingInterval = stepTime;
      setOfFIDs.addElement(fid);
      // Builds only the new spectrum, using the current phase, begin time and view settings; if a
      // result exists with an FID at the same index, that one is rebuilt too.
      constructSpectrum(setOfFIDs.size() - 1);
   }   

   /** Function adds spectrum to the inner datacontainer and makes 
      time information out of it*/
   public void addSpectrum(final double[][] spectrum) {
      Fft fft = new Fft();
      //  spectrum must be swapped and flipped to get time signal
      double[][] signalToAdd = fft.reverse_1D_Estim_fft(spectrum);
      FID fid = new FID(signalToAdd);
      fid.samplingInterval = stepTime;
      setOfFIDs.addElement(fid);
      constructSpectrum(setOfFIDs.size() - 1);
   }   

   public boolean removeSignalAt(int whichSignal) {
      if(whichSignal >= 0 && whichSignal < setOfFIDs.size()) {
         FID fid = getFIDAt(whichSignal);
         // Vector.removeElement removes the first element equal to this FID, so the one at
         // whichSignal goes unless an equal FID sits earlier; result FIDs are not touched.
         setOfFIDs.removeElement(fid);
         return true;
      }   
      return false;
   }   

   public double[][] getSignal(int whichSignal) {  
      if(whichSignal >= 0 && whichSignal < setOfFIDs.size())
         return getFIDAt(whichSignal).getSignal();
      return null;
   }

   public double[][] getSignalApoView(int whichSignal) {  
      if(whichSignal >= 0 && whichSignal < setOfFIDs.size())
         return getFIDAt(whichSignal).getSignalApoView();
      return null;
   }   

   public double[][] getFFT(int whichSignal) { 
      if(whichSignal >= 0 && whichSignal < setOfFIDs.size())
         return getFIDAt(whichSignal).getFft();
      return null;
   }

   /** This calculate the fft of the original raw data
      for comparision with the fft of the processed one
      Not very fast!!*/
   public double[][] getInitialFFT(int whichSignal) { 
      if(whichSignal >= 0 && whichSignal < setOfFIDs.size()) {
         // Nothing is cached: each call builds a new Fft and transforms the stored signal again.
         Fft fft = new Fft(); 
         double[][] originalSpec = 
            fft.direct_1D_Estim_fft(getFIDAt(whichSignal).getSignal());
         return originalSpec;
      }
      return null;
   } 

   public void setDataOfSignal(int whichSignal, double[][] data) {
      if(whichSignal >= 0 && whichSignal < setOfFIDs.size()) {
         getFIDAt(whichSignal).setSignal(data);
         // The signal is replaced before the rebuild so the spectrum uses the new data; the result
         // FID at this index is not rebuilt here, unlike constructSpectrum(int).
         getFIDAt(whichSignal).constructSpectrum(zeroOrderPhase, 
                                                 beginTime, 
                                                 apodizeView, 
                                                 zeroFillingView, 
                                                 areEchoes);
         getFIDAt(whichSignal).setMinMaxSignal();
      }
   }

   /**
    * Returns [zeroOrderPhase, beginTime] as a new array each call.
    */
   public double[] getPhases() {
      double[] returnedBeginTimeAndPhase = new double[2];
      returnedBeginTimeAndPhase[0] = zeroOrderPhase;
      returnedBeginTimeAndPhase[1] = beginTime;
      return returnedBeginTimeAndPhase;
   }   
 
   /**
    * Re-wraps the stored phase and rebuilds all spectra with the current settings.
    */
   public void setPhases() {
      setPhases(zeroOrderPhase, beginTime);
   }

   public void setStepTime(double stepTime) {
      this.stepTime = stepTime;
   }   
 
   public void setPhases(double phase,double time) {
      // Wraps the phase by whole units into [-0.5, 0.5]: 1.7 becomes 0.7 then -0.3, -0.9 becomes
      // 0.1, and exactly ±0.5 is kept since the comparisons are strict.
      while(phase > 0.5) 
         phase = phase - 1;
   
      while(phase < -0.5) 
         phase = phase + 1;

      zeroOrderPhase = phase;
      beginTime      = time; 
      constructSpectrum();
   }    

   /**
    * Stores phase and time for the whole series but rebuilds only one signal; the other spectra
    * keep their old phase until rebuilt.
    */
   public void setPhases(double phase, double time, int whichSignal) {
      while(phase > 0.5) 
         phase = phase - 1;
   
      while(phase < -0.5) 
         phase = phase + 1;

      zeroOrderPhase = phase;
      beginTime      = time; 
      constructSpectrum(whichSignal);
   } 

   public void setApodizeView(double val) {
      apodizeView = val;   
      // Every data FID is rebuilt with the new value and the current phase, begin time and zero
      // filling.
      for(int i = 0; i < setOfFIDs.size(); i++) {   
         getFIDAt(i).constructSpectrum(zeroOrderPhase, beginTime, apodizeView, 
                                       zeroFillingView, areEchoes);
      }   

      /** do the same for result if exist*/
      if(result != null) {
         // Result FIDs are rebuilt with the five-argument call here, without the QUEST-specific
         // arguments that constructSpectrum(int,double,double) passes.
         for(int i = 0; i < result.setOfFIDResult.size(); i++) {   
            result.getFIDAt(i) .constructSpectrum(zeroOrderPhase,
                                                  beginTime,
                                                  apodizeView, 
                                                  zeroFillingView,
                                                  areEchoes);
         }   
      }   
   }   

   public void setZeroFillingView(int val) {
      zeroFillingView = val;   
      for(int i = 0; i < setOfFIDs.size(); i++) {   
         // Same rebuild pattern as setApodizeView, for data and result FIDs alike.
         getFIDAt(i).constructSpectrum(zeroOrderPhase,
                                       beginTime,
                                       apodizeView, 
                                       zeroFillingView,
                                       areEchoes);
      }   
      /** do the same for result if exist*/
      if(result != null) {
         for(int i = 0; i < result.setOfFIDResult.size(); i++) {   
            result.getFIDAt(i).constructSpectrum(zeroOrderPhase, 
                                                 beginTime, apodizeView, 
                                                 zeroFillingView, areEchoes);
         }   
      }   
   }      

   public void constructSpectrum() {
      // Goes through constructSpectrum(int) so result FIDs at each data index are refreshed as
      // well.
      for(int i=0;i<setOfFIDs.size();i++) constructSpectrum(i);
   }   

   public void constructSpectrum(int whichSignal) {  
      constructSpectrum(whichSignal,zeroOrderPhase,beginTime);
   }   

   /**
    * Uses the given phase and time without storing them, so a later rebuild with no arguments
    * returns to zeroOrderPhase and beginTime.
    */
   public void constructSpectrum(int whichSignal,double phase, double time) {  
      if((whichSignal>=0)&&(whichSignal<getSignalsNb()))
         getFIDAt(whichSignal).constructSpectrum(phase,time,
                                                 apodizeView,
                                                 zeroFillingView,areEchoes);    

      // Checked against the result's own count, separately from the data check above, so an index
      // valid only for the result still rebuilds that result FID.
      if((result != null)&&(whichSignal>=0)&&
         (whichSignal<result.getSignalsNb())) {
         // For QUEST results the rebuild also receives the metabolite data, this signal's
         // background signal and the macro index.
         if(result.nameOfAlgorithm.equals("QUEST")) {

            result
               .getFIDAt(whichSignal)
               .constructSpectrum(phase,time,
                                  apodizeView, zeroFillingView, areEchoes,
                                  result.metaboliteData,
                                  result.getBackSignal(whichSignal),
                                  result.getIndexMacro());
         }  
         else {
            result.getFIDAt(whichSignal).constructSpectrum(phase,time,
                                                           apodizeView,
                                                           zeroFillingView,
                                                           areEchoes);     
         } 
      }   
   }   
   // -------- stuff for FIDs -------------------------------

   public String getNameOfSignal(int whichSignal) {
      // Returns null for an index outside the series.
      if(whichSignal < 0 || whichSignal >= setOfFIDs.size())
         return null;
    
      return getFIDAt(whichSignal).GetName();
   }   
 
   public void setNameOfSignal(int whichSignal, String nameOfSignal) {
      if(whichSignal >= 0 && whichSignal < setOfFIDs.size())
         getFIDAt(whichSignal).SetName(nameOfSignal);
   }   

   public double getAmplOfSuppressedCompAt(int whichSignal) {
      // No bounds check: getFIDAt gives null for a bad index, so this call then throws
      // NullPointerException, as does the setter below.
      return getFIDAt(whichSignal).getAmplOfSuppressedComp();
   }

   public void setAmplOfSuppressedCompAt(int whichSignal, double amplOfSuppressedComp) {
      getFIDAt(whichSignal).setAmplOfSuppressedComp(amplOfSuppressedComp);
   }


   public int getFIDIndex(FID fid) { 
      // Vector.indexOf compares with equals and gives -1 when the FID is absent.
      return setOfFIDs.indexOf(fid); 
   }   
   public FID getFIDAt(int index) {   
      if(index >=0 && index < setOfFIDs.size())
         return(FID)setOfFIDs.elementAt(index);
      return null;   
   }

   /**
    * Unlike addSignal, neither sets the sampling interval nor builds a spectrum.
    */
   public void addFID(FID fid) { setOfFIDs.addElement(fid); }


   public void removeFID(FID fid) { setOfFIDs.removeElement(fid); }


   public Data getCopyDataObject() {
      try {
         // Returns null only when clone throws, after logging the exception.
         return (Data)this.clone();
      }
      catch (CloneNotSupportedException e) {
         Mrui.logger.warning(e);
      }
      return null;
   } 

   public Object clone() throws CloneNotSupportedException {
      // Builds a new Data instead of calling super.clone, so the copy gets its own Vector; any
      // field added to Data must also be copied here or the clone keeps its default.
      Data dataClone = new Data();

      for(int i = 0; i < setOfFIDs.size(); i++) {
         // Each FID is copied through its own clone, so changes to a copied FID leave this Data's
         // FIDs unchanged.
         dataClone.addFID((FID)getFIDAt(i).clone());
      }
      dataClone.saveNameOfFile = new String(saveNameOfFile);
      dataClone.nameOfFile = new String(nameOfFile);
      dataClone.nameOfConversion = new String(nameOfConversion);
      // The copy starts without a result; findResult must be called on it before result-dependent
      // paths run.
      dataClone.result = null;              // result cannot be cloned
      dataClone.stepTime = stepTime;
      dataClone.nucleus = nucleus;
      dataClone.B0 = B0; 
      dataClone.transmitterFreq = transmitterFreq;    
      dataClone.areEchoes = areEchoes;    
      dataClone.truncateInPrepro = truncateInPrepro;           
      dataClone.hzref = hzref; 
      dataClone.ppmref = ppmref;  
      dataClone.nameOfPatient = new String(nameOfPatient);
      dataClone.dateOfExperiment = new String(dateOfExperiment);
      dataClone.spectrometer = new String(spectrometer);
      dataClone.additionalInformation = new String(additionalInformation);
      dataClone.erfrequency = erfrequency;        
      dataClone.zeroOrderPhase = zeroOrderPhase;
      dataClone.beginTime = beginTime;
      dataClone.apodizeView = apodizeView; 
      dataClone.zeroFillingView = zeroFillingView;
      dataClone.zoomStart = zoomStart; 
      dataClone.zoomWidth = zoomWidth; 
      dataClone.dataWidthForMrsi = dataWidthForMrsi;
      dataClone.dataHeightForMrsi = dataHeightForMrsi;
      dataClone.leftPointsEcho = leftPointsEcho;
    
      return dataClone; 
   }   
 
   /**
    * The constants H, NA, P, C and F come from constantInterface; a null string throws on the
    * first equals call.
    */
   public void setNucleus(String nucleusString) {
      Mrui.logger.info("Nucleus: ");   
      // H, P, C and F need an exact match such as "1H" or "P"; sodium is matched by substring in
      // three casings, so "23Na" gives NA while "nA" or "1H " fall through to -1.
      if(nucleusString.equals("1H") || nucleusString.equals("H")) {
         Mrui.logger.info("H");
         nucleus = H;
      }   
      else if(nucleusString.indexOf("NA") >= 0 ||
              nucleusString.indexOf("Na") >= 0 ||
              nucleusString.indexOf("na") >= 0) {
         Mrui.logger.info("Na");
         nucleus = NA;
      }   
      else if(nucleusString.equals("31P") || nucleusString.equals("P")) {
         Mrui.logger.info("P");
         nucleus = P;
      } 
      else if(nucleusString.equals("13C") || nucleusString.equals("C")) {
         Mrui.logger.info("C");
         nucleus = C;
      } 
      else if(nucleusString.equals("19F") || nucleusString.equals("F")) {
         Mrui.logger.info("F");
         nucleus = F;
      } 
      else {
         Mrui.logger.info("Unknown");
         nucleus = -1;
      }   
   }       
}
