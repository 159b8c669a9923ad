package mrui;

import java.io.Serializable;

/**
 * Loaded as a whole from Mrui.init through Java serialization. No serialVersionUID is declared, so
 * adding, removing or retyping a field changes the computed one. An existing Mrui.init then fails
 * to load and Mrui keeps new defaults. Every field must be of a serializable type, as String,
 * Color, Rectangle and File are.
 */
public class Preferences implements Serializable
  {
    //options >>>>>
    public String lastWorkDirectory = "work";
    /**
     * Relative paths resolve against the process working directory. Field initializers run only
     * for new Preferences(); an object read from Mrui.init holds exactly the stored values.
     */
    public String lastPriorDirectory = "db/1.5tesla/h/Brain/short";
    public String lastOutputDirectory = "export";

    public String startWorkDirectory = "work";
    public String startPriorDirectory = "db/1.5tesla/h/Brain/short";
    public String startOutputDirectory = "export";

    /**
     * Each flag chooses, in Options, between the last and start directory of its pair: true picks
     * last.
     */
    public boolean useLastWork = true;
    public boolean useLastPrior = true;
    public boolean useLastOutput = true;

    /**
     * Options.getResultsDirPath returns this regardless of the useLast flags.
     */
    public String saveResultsDirectory = "work";

    public boolean automaticallySaveResults = true;
    public boolean automaticallyOverwriteResult = true;
    public boolean saveResultsToCurrentDir = true;
    public boolean saveResultTextWithData = false;
    public boolean saveResultTextDoublePrecision = false;
    public boolean saveResultTextWithSinvals = false;
    public boolean saveResultTextWithpHMg = true;
    public boolean saveDataAsSeparateFiles = false;
    public boolean automaticallySavePreferences = true;

    public double defaultTransmitterFrequency = 6.386114E07;
    public String lastOpenAsMethod = "jMRUI Format";

    //-------- graph preferences ---------
    //axes' visibility
    public boolean xAxisVisible = true;
    public boolean yAxisVisible = true;
    public boolean zAxisVisible = true;

    //type of view
    public boolean spectrumVisible = true;
    public boolean realVisible = true;
    public boolean imagVisible = false;
    public boolean absVisible = false;
    public int xAxisUnits = 1;

    public int spectrumLastUnits = 1; // X axis units in spectrum window of Data explorer
    public int fidLastUnits = 4;      // X axis units in FID window of Data explorer
    public boolean reverse = true;            // Flip left and right
    public boolean mosaic = false;

    public boolean dotsVisible = true; //dots visible in a multiplot
    public boolean errorsVisible = true; //error bars visible in a multiplot

    //color settings
    public java.awt.Color colorGraphBackground = java.awt.Color.white;
    public java.awt.Color colorGraphAxes = java.awt.Color.black;
    public java.awt.Color colorGraphComment = java.awt.Color.blue;
    public java.awt.Color colorGraphReal = java.awt.Color.red;
    public java.awt.Color colorGraphImag = java.awt.Color.green;
    public java.awt.Color colorGraphAbs = java.awt.Color.black;
    public boolean phaseVisible = false;
    public boolean apodizeVisible = false;
    public boolean zeroFillingVisible = false;
    //-------- end graph preferences ---------

    //Methods' options
    //HLSVD
    public boolean residueVisibleHlsvd = true;
    public boolean componantsVisibleHlsvd = true;
    public boolean originalVisibleHlsvd = true;
    public int dampingUnitsHlsvd = 0;


    //QUASAR
    public boolean residueVisible = true;
    public boolean componantsVisible = true;
    public boolean estimateVisible = true;
    public boolean originalVisible = true;
    public int dampingUnits = 0;
    public int noiseFromResidue = 0; //no

    //HSVD
    public boolean numbersVisible = true;

    //------ Window position -------
    public java.awt.Rectangle//int x, y, w, h;
    quasarWinBounds = new java.awt.Rectangle(300, 200, 500, 375);
    public java.awt.Rectangle//int x, y, w, h;
    mainWinBounds = new java.awt.Rectangle(10, 10, 800, 600);
    public java.awt.Rectangle//int x, y, w, h;
    mode1dWinBounds = new java.awt.Rectangle(10, 10, 500, 300);
    public java.awt.Rectangle//int x, y, w, h;
    amaresWinBounds = new java.awt.Rectangle(300, 200, 500, 375);
    public java.awt.Rectangle//int x, y, w, h;
    cramerWinBounds = new java.awt.Rectangle(300, 200, 500, 375);
    public java.awt.Rectangle//int x, y, w, h;
    resultsWinBounds = new java.awt.Rectangle(0, 0, 800, 500);
    public java.awt.Rectangle//int x, y, w, h;
    resultsErrorWinBounds = new java.awt.Rectangle(0, 0, 725, 425);
    public java.awt.Rectangle//int x, y, w, h;
    frequencyEvolutionWinBounds = new java.awt.Rectangle(39, 24, 600, 400);
    public java.awt.Rectangle//int x, y, w, h;
    paramEvolutionWinBounds = new java.awt.Rectangle(39, 24, 600, 400);
    public java.awt.Rectangle//int x, y, w, h;
    phaseWinBounds = new java.awt.Rectangle(625, 10, 295, 150);
    public java.awt.Rectangle//int x, y, w, h;
    apodizeWinBounds = new java.awt.Rectangle(625, 165, 295, 60);
    public java.awt.Rectangle//int x, y, w, h;
    zeroFillingWinBounds = new java.awt.Rectangle(625, 230, 295, 50);
    public java.awt.Rectangle//int x, y, w, h;
    simulationWinBounds = new java.awt.Rectangle(10, 10, 600, 500);
    public java.awt.Rectangle//int x, y, w, h;
    peakWinBounds = new java.awt.Rectangle(500, 400, 300, 300);
    public java.awt.Rectangle//int x, y, w, h;
    gaborWinBounds = new java.awt.Rectangle(10, 10, 600, 400);
    public java.awt.Rectangle//int x, y, w, h;
    gaborRidgeWinBounds = new java.awt.Rectangle(600, 10, 230, 400);
    public java.awt.Rectangle//int x, y, w, h;
    mrsiWaterMriMapBounds = new java.awt.Rectangle(10, 10, 300, 400);
    public java.awt.Rectangle//int x, y, w, h;
    mrsiResultTableBounds = new java.awt.Rectangle(600, 10, 200, 400);
    public java.awt.Rectangle//int x, y, w, h;
    mrsiResultMapBounds = new java.awt.Rectangle(10, 10, 200, 200);
    public boolean actionsWindowVisible = true;
    //------ end window position -------

    //------ Gabor options -------
    public int gaborWinType = 1; // window type
    public int gaborWinLength = 41;
    public double gaborWin1par = 0.1; // window parameter
    public double gaborWin2par = 0.0;
    public boolean gaborViewModulus = true;
    public boolean gaborViewPhase = false;
    public boolean gaborViewLegend = true;
    public double gaborTransparency = 0.2;          // 0 -> more opaque, 1 -> more transparent
    public double gaborGamma = 0.5;
    public boolean gaborSignalReal = true;
    public boolean gaborSignalImag = false;
    public boolean gaborSignalAbs = false;
    public boolean gaborFFTReal = true;
    public boolean gaborFFTImag = false;
    public boolean gaborFFTAbs = false;
    public boolean gaborViewComponentWin = false;
    /**
     * Example with maxAbs 200, minAbs 0 and gaborThreshold 0.01: true gives 200 * 0.01 = 2, and
     * false gives 200 - 0.01 * 200 = 198.
     */
    public boolean gaborThresholdFactor = true;         // type of threshold ridge extraction method : true :  maxAbs * thresh
    //                                                                                                                                                         false : maxAbs - thresh * (maxAbs-minAbs)
    public double gaborThreshold = 0.01;
    public boolean gaborMaxAutomatic = true;
    public double gaborMaximum = 1.;
    public int gaborColorScale = 1;                     // Jet type scale
    public int gaborScale = 0;                          // linear scale (0, linear 1 natural
    public boolean gaborPoint = true;                   // points joint by lines
    public int gaborStep = 4;                           // resolution reduction for rendering the result
    public int gaborInterpolationMethod = 0;                // 0 : none, 1 : Watershed, 2 : Dyn. Prog.
    //------ end Gabor options -------


    //MRSI
    public boolean mrsiFft2d = true;
    public boolean mrsiOriginInMiddle = true;
    public boolean zerofillSpace = false;
    public int orderOfSignals = 1; // slicewise
    public java.io.File pathOfOrderFile = null;
    public int mrsiShift = 0;
    public int mrsiNumberOfPoints = 256;
    public double mrsiTransparency = 0.4;
    public boolean mrsiMosaic = true;
    public boolean mrsiMosaicXAxis = false;
    public boolean mrsiMosaicYAxis = false;
    public boolean mrsiMosaicZAxis = false;
    public int mrsiViewParameter = 0;

    public double pHpkA = 6.75;
    public double pHd1 = 3.27;
    public double pHd2 = 5.63;
    public double refPcr = 0.0;
    public double refPi = 4.74;

    /**
     * No initializer, so a new object starts with false.
     */
    public boolean displaySelectivePulse;
}
