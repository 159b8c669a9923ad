/*
 * Runs a Gabor time-frequency analysis on signal 0 of the program's data. It holds the analysis
 * and display parameters, asks GaborLib for normalised modulus and phase images, and builds the
 * GaborWin and GaborRidgeWin that show them. The expected order starts with init, which opens the
 * parameter dialog. validateGaborParamDialog then stores the parameters and calls showGaborWin.
 * After that, getFineRidge finds a component ridge, and phaseCorrection, extractComponent or
 * supprComponent act on the ridge held by gaborWin.gaborGraph. Mouse handling feeds image indices
 * to update and addPointToUserLine.
 */
package mrui.modeGabor;

import javax.swing.JOptionPane;

import mrui.Data;
import mrui.Mrui;

public class Gabor {

  public static final int DISPLAY_NONE            = 0;
  public static final int DISPLAY_REAL_PART       = 1;
  public static final int DISPLAY_IMAGINARY_PART  = 2;
  public static final int DISPLAY_MODULUS         = 3; 



  Mrui mrui;
  GaborLib gaborLib;
  public Data currentDataObject;
  
  /* windows */
  public GaborWin gaborWin;
  public boolean isGaborWinShown = false;
  public GaborParam gaborParam;
  public GaborScalingOptions gaborScalingOptDialog;
  public GaborRidgeWin ridgeWin;
  /**
   * User-drawn ridge line: row 0 holds time indices and row 1 normalised frequencies in [-0.5,
   * 0.5). userRidgeLineLength counts the filled columns, and mousePressed reallocates the array to
   * sigLght columns.
   */
  double[][] valueRidgeLinePt = new double[2][1024];
  int userRidgeLineLength = 0;
  
  /* Data to be analyzed */
  double[][] signal;							// Pointer to the input signal
  int sigLght = 0;						// Length of the signal

  /* Parameters to be used for calculations */
  int sigType = 2;						// Signal type
  int windName = 4;					// Window type
  String windowNameString = ""; // to store the string associated to the chosen window 
  int windLgth = 41;				// Window length (units = points)
  double wind1OptPar = 0.1;		// First option parameters of the window
  double wind2OptPar = 0.0;		// Second option parameters of the window
  int FFTLgth = 128;				// Length of the FFT

  /* Parameters for the display of the image */
  boolean isMaxAuto = true;                 // true if automatic scaling on the Gabor window
  double maxValue = 1.0;                    // manual maximum if isMaxAuto = false
  double thresholdValue = 0.01;             // threshold of the display
  boolean isColored = true;                 // true to display an image in color, false otherwise
  int colorDepth = 256;                     // color depth: number of colors

  /* Parameters for the operations on the components */	
  public double alfa = 0.2;
	
  // Output
  public double coordinateX = 0;
  public double coordinateY = 0;
  public double valueModulus = 0;
  public double valuePhase = 0;

  /**
   * Scale factor that turns ImgNorMod values back into absolute moduli; it is refreshed from
   * GaborLib.ModMax after each getImage.
   */
  double maxModulus = 0;


  
  
  /**
   * The length of the first row of signal 0 fixes sigLght for the object's lifetime. The
   * transparency preference overrides the field default.
   */
  public Gabor(Mrui mrui) {
    this.mrui = mrui;
    this.currentDataObject = this.mrui.data;
    this.signal = this.currentDataObject.getSignal(0); // take the first signal
    this.sigLght = this.signal[0].length;
    this.gaborLib = new GaborLib();
    this.alfa = mrui.preferences.gaborTransparency;
  }
  
  /**
   * Creates both dialogs against the main window, then opens the parameter dialog, which leads to
   * validateGaborParamDialog.
   */
  public void init() {
    this.gaborParam = new GaborParam(this, this.mrui.mainWindow, this.currentDataObject);
    this.gaborScalingOptDialog = new GaborScalingOptions(this, this.mrui.mainWindow);
    showGaborParamDialog();
  }


  /**
   * x is a time index and y a frequency bin. Example: with y = 96 in a 128-row image and stepTime
   * 0.5, coordinateY = (0.75 - 0.5) * 1000 / 0.5 = 500. Indices outside the image zero all four
   * outputs. gaborWin is updated in both cases, so showGaborWin must have run first.
   */
  public void update(int x, int y){
    if (x < gaborLib.ImgNorMod.length && y < gaborLib.ImgNorMod[0].length &&
        x>=0 && y>=0) {
          coordinateX = x*this.mrui.data.stepTime;
          coordinateY = (((double)y/gaborLib.ImgNorMod[0].length)-0.5)*1000/this.mrui.data.stepTime;
          valueModulus = gaborLib.ImgNorMod[x][y] * maxModulus;
          valuePhase = gaborLib.ImgNorPhas[x][y];
    } else {
      coordinateX = 0.0;
      coordinateY = 0.0;
      valueModulus = 0.0;
      valuePhase = 0.0;
    }
    this.gaborWin.update();
  }

  /* Windows */
  public void showGaborParamDialog() {
	  gaborParam.show();
  }

  public void hideGaborParamDialog() {
    gaborParam.hide();
  }

  public void validateGaborParamDialog() {
    // Nothing changes unless the dialog fields pass their check; on success the parameters are
    // also saved as preferences.
    if (gaborParam.checkFields()){
      hideGaborParamDialog();
      windName = gaborParam.getParWindowName();
	    windLgth = gaborParam.getParWindowLength();
	    wind1OptPar = gaborParam.getPar1stOpt();
      wind2OptPar = gaborParam.getPar2ndOpt();
      // Store preferences
      mrui.preferences.gaborWinType = windName;
      mrui.preferences.gaborWinLength = windLgth;
      mrui.preferences.gaborWin1par = wind1OptPar;
      mrui.preferences.gaborWin2par = wind2OptPar;

      showGaborWin();
    }
  }
  
  public void showGaborWin() {
		// The image must be computed first, because GaborWin is built from GaborLib's result
		// arrays.
		gaborLib.getImage(sigLght, signal, sigType, windName, windLgth, wind1OptPar, wind2OptPar, FFTLgth);
		maxModulus = gaborLib.ModMax;

		gaborWin = new GaborWin(mrui.mainWindow, this, gaborLib.ImgNorMod, gaborLib.ImgNorPhas, gaborLib.ImgRidgPt, gaborLib.ModMax);

		// Creating ridge window
		ridgeWin = new GaborRidgeWin(this);
		showRidgeWin(mrui.preferences.gaborViewComponentWin);

		// Showing windows in dataWindow
    mrui.mainWindow.display1DGabor(gaborWin, ridgeWin);

		// Shrink the sliders by one pixel
		gaborWin.gaborSlider.setSize(gaborWin.gaborSlider.getSize().width-1, gaborWin.gaborSlider.getSize().height);
		// The width is read from gaborSlider after its own shrink, so the gamma slider ends up
		// with gaborSlider's original width minus 2 and gaborSlider's height.
		gaborWin.gaborGammaSlider.setSize(gaborWin.gaborSlider.getSize().width-1, gaborWin.gaborSlider.getSize().height);

		isGaborWinShown = true;
  }


  public void updateDataInGraph(double[][] newSignal) {
    // The new signal replaces index 0, the one analysed, and is the one analysed from now on.
    // sigLght is not recomputed, so newSignal is expected to have the same length as the old
    // signal.
    mrui.data.setDataOfSignal(0, newSignal);
    signal = newSignal;
    // New Gabor window
		gaborLib.getImage(sigLght, newSignal, sigType, windName, windLgth, wind1OptPar, wind2OptPar, FFTLgth);
		maxModulus = gaborLib.ModMax;

		gaborWin = new GaborWin(mrui.mainWindow, this, gaborLib.ImgNorMod, gaborLib.ImgNorPhas, gaborLib.ImgRidgPt, gaborLib.ModMax);
    mrui.mainWindow.closeGaborWin();
    
		// Creating ridge window
		ridgeWin = new GaborRidgeWin(this);
		showRidgeWin(mrui.preferences.gaborViewComponentWin);

		// Showing windows in dataWindow
    mrui.mainWindow.display1DGabor(gaborWin, ridgeWin);
		// Shrink the sliders by one pixel
		gaborWin.gaborSlider.setSize(gaborWin.gaborSlider.getSize().width-1, gaborWin.gaborSlider.getSize().height);
		gaborWin.gaborGammaSlider.setSize(gaborWin.gaborSlider.getSize().width-1, gaborWin.gaborSlider.getSize().height);

		isGaborWinShown = true;
  }

  public void showRidgeWin(boolean tf) {
    ridgeWin.setVisible(tf);
  }

  public void showScalingOptionsDialog() {
    gaborScalingOptDialog.show();
  }

  public void hideScalingOptionsDialog() {
    gaborScalingOptDialog.hide();
  }


  public void validateScalingOptionsDialog() {
    // In automatic mode maxValue is reset to 1.0. Images are recomputed only when the window is
    // shown, since gaborWin exists only after showGaborWin.
    if (gaborScalingOptDialog.checkFields()){
      gaborScalingOptDialog.hide();
      isMaxAuto = gaborScalingOptDialog.getParIsMaxAuto();
      if (!isMaxAuto) {
        maxValue = gaborScalingOptDialog.getParMaxValue();
      } else {
        maxValue = 1.0;
      }
      thresholdValue = gaborScalingOptDialog.getParThresholdValue();
      isColored = gaborScalingOptDialog.getParIsColored();
      colorDepth = gaborScalingOptDialog.getParColorDepth();
      
      // If Gabor Window is shown, recalculate its images
      if (isGaborWinShown) {
        gaborWin.gaborGraph.calculateImages();
      }
      // Store preferences
      mrui.preferences.gaborThreshold = thresholdValue;
      mrui.preferences.gaborMaximum = maxValue;
      mrui.preferences.gaborColorScale = gaborScalingOptDialog.comboColor.getSelectedIndex();
    }
  }


  /**
   * The gaborPoint preference picks the method: true is the point method, seeded by the ridge
   * window's coordinates, and false is the line method, which needs a drawn line of at least two
   * points.
   */
  public void getFineRidge() {
	  ridgeWin.getParMethod();
	  // the line method needs a user-drawn curve of at least two points
    if(!mrui.preferences.gaborPoint && userRidgeLineLength<2) {
      JOptionPane.showMessageDialog(null,"Draw a curve on the Gabor image","Please draw a curve on the image.", 
          JOptionPane.ERROR_MESSAGE);
	  } else {
	    if (ridgeWin.checkFields()){
		  Mrui.logger.info("Parameter entered correctly");
		  double[] initPointCoord = new double[]{ ridgeWin.getParPointX() , ridgeWin.getParPointY()}; 
		  // for display of all info.
		  Mrui.logger.info("Calling getGaborFineRidge with the following parameters : \n" +
            " Length of signal: " + sigLght + "\n"+
		    " Pointer to signal: " + signal + "\n" +
		    " Signal Type: " + sigType + "\n" +
		    " Window Type: " + windName + "\n" +
		    " Window Length: " + windLgth + "\n" +
		    " 1st parameter: " + wind1OptPar + "\n" +
		    " 2nd parameter: " + wind2OptPar + "\n" +
		    " Length of FFT: " + FFTLgth + "\n" +
		    " Maximum modulus: "+ maxModulus + "\n" +
		    " Threshold Value: "+ thresholdValue + "\n" +
		    " Precision in Frequency: "+ ridgeWin.getParPrecision() + "\n" +  
		    " Method (true= point, false=line): "+ mrui.preferences.gaborPoint + "\n" +
		    " Initpoint: (" + initPointCoord[0] + ", " + initPointCoord[1] + ")" + "\n" +
			" Confidence Range: "+ ridgeWin.getParConfidenceRange() + "\n" +
			" Line Length: "+ userRidgeLineLength + "\n" +
			" Line pointer: "+ valueRidgeLinePt + "\n" +
			" Ridge Step: "+ ridgeWin.getParStep() + "\n" +   
			" Interpolation method: "+ ridgeWin.getParInterpolMethod() ); 
	    int resultFineRidge = gaborLib.getGaborFineRidge (sigLght, signal, sigType, windName, windLgth,
  		      wind1OptPar, wind2OptPar, FFTLgth, maxModulus, thresholdValue, ridgeWin.getParPrecision(),
  		      ridgeWin.getParMethod(), initPointCoord, ridgeWin.getParConfidenceRange(),
  		      userRidgeLineLength, valueRidgeLinePt, ridgeWin.getParStep(), ridgeWin.getParInterpolMethod());
  		  Mrui.logger.info("GaborFineRidge extracted.");
  		  // A return of 0 means success: the ridge from GaborLib is handed to the graph and the
  		  // ridge window is switched to its component-detected state. Any other value shows
  		  // GaborLib's error text.
  		  if (resultFineRidge == 0) {
          gaborWin.gaborGraph.fineRidgeLength = gaborLib.RidgLgthFineRidge;
          gaborWin.gaborGraph.fineRidge = gaborLib.RidgPtFineRidge;
          gaborWin.gaborGraph.calculateImages();
          ridgeWin.componentDetected();
	      } else {
          JOptionPane.showMessageDialog(null, gaborLib.ErrorStringFineRidge,"Component not found.",
            JOptionPane.ERROR_MESSAGE);		  
  		  }
      }
	  }
  }
		
  public void phaseCorrection() {
    // Works on the ridge stored in the graph by getFineRidge or addPointToUserLine.
    int resultPhaseCorrection = gaborLib.processGaborPhaseCorrection (sigLght, signal, sigType, windName, windLgth, wind1OptPar, wind2OptPar, FFTLgth, gaborWin.gaborGraph.fineRidgeLength, gaborWin.gaborGraph.fineRidge);
    if (resultPhaseCorrection == 0) {
      // Get the image of OutSig
      GaborLib gaborLibAfter = new GaborLib();
      gaborLibAfter.getImage(sigLght, gaborLib.OutSig, sigType, windName, windLgth, wind1OptPar, wind2OptPar, FFTLgth);
      GaborViewResultDialog resultDialogPhase = new GaborViewResultDialog
              (mrui.mainWindow, gaborLib, gaborLibAfter, gaborLib.OutSig,
              "Resulting signal after phase correction.", this);
      resultDialogPhase.show();
      // If the dialog reports eraseComponent, the ridge is dropped and the ridge window returns to
      // its no-component state; the images are recomputed either way.
      if(resultDialogPhase.eraseComponent){
        gaborWin.gaborGraph.fineRidge=null;
        ridgeWin.noComponentDetected();
      }
      gaborWin.gaborGraph.calculateImages();
    } else {
      JOptionPane.showMessageDialog(null, gaborLib.ErrorStringPhaseCorrection,"Phase correction error.",
          JOptionPane.ERROR_MESSAGE);
    } 
  }
		
  public void extractComponent() {
    // Same flow as phaseCorrection, applied to OutSigCompExt, the signal holding only the ridge's
    // component.
    int resultExtractComponent = gaborLib.getGaborCompExt(sigLght, signal, sigType, windName, windLgth, wind1OptPar, wind2OptPar, FFTLgth, gaborWin.gaborGraph.fineRidgeLength, gaborWin.gaborGraph.fineRidge);
    if (resultExtractComponent == 0) {      // Everything normal
      // Get the image of OutSigCompExt
      GaborLib gaborLibAfter = new GaborLib();
      gaborLibAfter.getImage(sigLght, gaborLib.OutSigCompExt, sigType, windName, windLgth, wind1OptPar, wind2OptPar, FFTLgth);
      GaborViewResultDialog resultDialogExtr = new GaborViewResultDialog
              (mrui.mainWindow, gaborLib, gaborLibAfter,gaborLib.OutSigCompExt,
              "Resulting signal corresponding to the extracted component.", this);
      resultDialogExtr.show();
      if(resultDialogExtr.eraseComponent){
        gaborWin.gaborGraph.fineRidge=null;
        ridgeWin.noComponentDetected();
      }
      gaborWin.gaborGraph.calculateImages(); 
    } else {
      JOptionPane.showMessageDialog(null, gaborLib.ErrorStringCompExt, "Component extraction error.",
          JOptionPane.ERROR_MESSAGE);
    }
  }

  public void supprComponent() {
    // Same flow again for OutSigComp, the signal with the ridge's component removed.
    int resultDelComponent = gaborLib.delGaborComp
                      (sigLght, signal, sigType, windName, windLgth,
    							wind1OptPar, wind2OptPar, FFTLgth,
    							gaborWin.gaborGraph.fineRidgeLength, gaborWin.gaborGraph.fineRidge);
    Mrui.logger.info("supprComponent");
    if (resultDelComponent == 0) { 
      // Get the image of OutSigComp
      GaborLib gaborLibAfter = new GaborLib();
      Mrui.logger.info("signal length : " + sigLght + " " + signal[0][9] + " " + signal[1][9]);
      gaborLibAfter.getImage(sigLght, gaborLib.OutSigComp, sigType, windName, windLgth, wind1OptPar, wind2OptPar, FFTLgth);
      Mrui.logger.info("result length : " + FFTLgth + " " + gaborLib.OutSigComp[0][9] + " " + gaborLib.OutSigComp[1][9]);
      GaborViewResultDialog resultDialogDel = new GaborViewResultDialog
              (mrui.mainWindow, gaborLib, gaborLibAfter, gaborLib.OutSigComp,
              "Resulting signal without the extracted component.", this);
      resultDialogDel.show();
      if(resultDialogDel.eraseComponent){
        gaborWin.gaborGraph.fineRidge=null;
        ridgeWin.noComponentDetected();
      }
      gaborWin.gaborGraph.calculateImages();
    } else {
      JOptionPane.showMessageDialog(null, gaborLib.ErrorStringComp, "Component suppression error.",
          JOptionPane.ERROR_MESSAGE);	
    }
  }

  public void showPointCoord() {
    // Shows the coordinates last computed by update.
    ridgeWin.displayPointCoord(coordinateX, coordinateY);
  }

  /**Add a point to the user ridge line, linearly interpolate*/
  protected void addPointToUserLine(int xIndex, int yIndex){
 
  	  // Only points to the right of the last entered point are added
  	  int xMax=0;
  	  // xMax is the last stored time index rounded to the nearest integer, or 0 when the line is
  	  // empty. Because of this the first point needs xIndex of at least 1, and each later point
  	  // must lie strictly to the right.
  	  if(userRidgeLineLength>0) xMax=(int) (valueRidgeLinePt[0][userRidgeLineLength-1]+0.5);

  	  if(xIndex >= 0 && xIndex < sigLght &&
  		  yIndex >= 0 && yIndex < FFTLgth && xIndex > xMax) {
  	    // Frequency bin mapped to [-0.5, 0.5): with FFTLgth 128, bin 96 gives 0.25.
  	    double yIndexDouble = ((double)yIndex / FFTLgth) - 0.5;	  	  
  		  if(userRidgeLineLength == 0) {
  			  valueRidgeLinePt[0][0] = xIndex;
  			  valueRidgeLinePt[1][0] = yIndexDouble;
  			  userRidgeLineLength = 1;
  		  } else {
  			  // Filling every index from xMax+1 to xIndex keeps one point per time index. Example:
  			  // last point (10, 0.1) and new point (13, 0.4) give (11, 0.2), (12, 0.3) and (13,
  			  // 0.4).
  			  double yLast = valueRidgeLinePt[1][userRidgeLineLength-1];
  			  // linear interpolation:
  			  for(int i=xMax+1; i<=xIndex; i++) {
  			     valueRidgeLinePt[0][userRidgeLineLength] = i;
  			     valueRidgeLinePt[1][userRidgeLineLength] = yLast +(i-xMax)*(yIndexDouble - yLast)/(xIndex - xMax);
  			     userRidgeLineLength++;
  			  }
  		  }
  		  // Rebuilt from the whole line on each call. Row 0 holds every index, row 1 the frequency
  		  // where the line is defined, row 2 holds 1 at those indices, and row 3 stays zero. The
  		  // width is the data's original length.
  		  double[][] fineRidge = new double[4][this.currentDataObject.getOriginalLength()];  
  		  for(int i = 0; i<userRidgeLineLength;i++) {  
  	  	    fineRidge[1][(int)valueRidgeLinePt[0][i]]=valueRidgeLinePt[1][i] ;
  	  	    fineRidge[2][(int)valueRidgeLinePt[0][i]]=1;
  		  }  
  		  for(int i = 0; i<fineRidge[0].length; i++){ 
  	  	    fineRidge[0][i]=i;
  		  }  
        // The graph's ridge is replaced, so the component operations use the drawn line directly.
        gaborWin.gaborGraph.fineRidgeLength = fineRidge[0].length;
        gaborWin.gaborGraph.fineRidge = fineRidge;
  	  }
  }

}
