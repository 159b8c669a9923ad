package mrui.modeGabor;

import mrui.Mrui;

/**
 * Gabor analysis of frequency-modulating signals.
 *
 * This class uses native functions to access the native C library.
 */
public class GaborLib {
    
    // static fields
    static final int REAL=0; 
    /**
     * Row indices into the [2][n] signal arrays: row 0 holds real parts, row 1 imaginary parts.
     */
    static final int IMAG=1;   
    static final int LEN=512;  

    // fields relative to getImage function;
    double [][] ImgNorMod;
    double [][] ImgNorPhas;
    boolean [][] ImgRidgPt;
    String ErrorString;
    /**
     * ImgLgthX, ImgLgthY and ModMax have no setter and are never assigned in this class, so any
     * value other than 0 here comes from the native call.
     */
    int ImgLgthX=0;
    int ImgLgthY=0;
    double ModMax=0.;

    // fields relative to getGaborFineRidge function;
    int RidgLgthFineRidge=0;
    double [][] RidgPtFineRidge;
    boolean [][] ImgRidgPtFineRidge;
    String ErrorStringFineRidge;

    // fields relative to processGaborPhaseCorrection function;
    String ErrorStringPhaseCorrection;
    int OutSigLgth=0;
    double [][] OutSig;

    // fields relative to getGaborCompExt function;
    int OutSigLgthCompExt=0;
    double [][] OutSigCompExt;
    String ErrorStringCompExt;

    // fields relative to delGaborComp function;
    int OutSigLgthComp=0;
    double [][] OutSigComp;
    String ErrorStringComp;

    // setters used to store the results of the native functions
    private void setError(String err){
        this.ErrorString=err;
    };

    /**
     * Nothing in Java calls these private setters; they exist for the native side, so their names
     * and parameter types must stay as they are.
     */
    private void setMod(double[][] mod){
        this.ImgNorMod=mod;
    };

    private void setPhas(double[][] phas){
        this.ImgNorPhas=phas;
    };

    private void setRidg(boolean[][] ridge){
        this.ImgRidgPt=ridge;
    };

    private void setErrorStringFineRidge(String err){
        this.ErrorStringFineRidge=err;
    };

    private void setRidgPtFineRidge(double[][] points){
        this.RidgPtFineRidge=points;
    }
    private void setImgRidgPtFineRidge(boolean[][] points){
        this.ImgRidgPtFineRidge=points;
    }

    private void setErrorStringPhaseCorrection(String err){
        this.ErrorStringPhaseCorrection=err;
    };

    private void setOutSig(double[][] sig){
        this.OutSig=sig;
    };

    private void setErrorStringCompExt(String err){
        this.ErrorStringCompExt=err;
    };

    private void setOutSigCompExt(double[][] sig){
        this.OutSigCompExt=sig;
    };

    private void setErrorStringComp(String err){
        this.ErrorStringComp=err;
    };

    private void setOutSigComp(double[][] sig){
        this.OutSigComp=sig;
    };

    
    /**
     * Native library calls
     */
    static {        
       // Runs once when the class is initialised; if the "gabor" library cannot be found, an
       // UnsatisfiedLinkError is thrown and every native method below is unusable.
       System.loadLibrary("gabor");
    }

    /**
     * Each native method stores its results in its own group of fields declared above, so one call
     * does not overwrite the outputs of another.
     */
    public native int getImage
            (int SigLght, double [][]  Signal, int SigType, int WindName,
                int WindLgth, double Wind1OptPar, double Wind2OptPar, int FFTLgth);

    public native int getGaborFineRidge
            (int SigLght, double [][] Signal, int SigType, int WindName,
                int WindLgth, double Wind1OptPar, double Wind2OptPar, int FFTLgth,
                double MaxColmapVal, double ThresFactor, double FreqPrec,
                int Method, double [] InitPoint, double ConfRange,
                int LineLgth, double [][] LinePt, int RidgStep, int InterpMeth);
    
    public native int processGaborPhaseCorrection
            (int SigLght, double [][] Signal, int SigType, int WindName,
                int WindLgth, double Wind1OptPar, double Wind2OptPar,
                int FFTLgth, int RidgLgth, double [][] RidgPt);

    public native int getGaborCompExt
            (int SigLght, double [][] Signal, int SigType, int WindName,
                int WindLgth, double Wind1OptPar, double Wind2OptPar, int FFTLgth, int RidgLgth,
                double [][] RidgPt);

    public native int delGaborComp
            (int SigLght, double [][] Signal, int SigType, int WindName,
                int WindLgth, double Wind1OptPar, double Wind2OptPar, int FFTLgth, int RidgLgth,
                double [][] RidgPt);

    /* Main method
     */

    public static void main(String[] args){
        new GaborLib();
    };

    public void mainFunction(){
        int i=0, result=-1;

        // ------------- getImage
        // parameters corresponding to function arguments
        double [][] Signal = new double[2][GaborLib.LEN];
        for(i=0;i<GaborLib.LEN;i++){
            // Each sample is uniform in [-50, 50), e.g. random 0.73 gives 23.
            Signal[GaborLib.REAL][i]=Math.random()*100-50;
            Signal[GaborLib.IMAG][i]=Math.random()*100-50;
        }
        // 512 with LEN unchanged; the log lines below read index 100, so LEN must stay above 100.
        int SigLght = Signal[0].length;        // signal length
        int SigType = 2;            // signal data type
                                    // (0)=complex,(1)=real,(2)=modulus,(3)=power
        int WindName = 4;          // window type (1-->4)
        int WindLgth = 41;          // window length
        double Wind1OptPar = 2.;    // alfa for gauss,hamming,hanning windows
        double Wind2OptPar = 0.;    // beta for the kaiser-bessel window
        int FFTLgth=64;

        Mrui.logger.info("java "+SigLght+" "+SigType+" "+WindName);
        Mrui.logger.info("java "+WindLgth+" "+Wind1OptPar+" "+Wind2OptPar+" "+FFTLgth);
        Mrui.logger.info("java "+Signal[0][0]+" "+Signal[0][100]+" "+Signal[0][SigLght-1]);
        Mrui.logger.info("java "+Signal[1][0]+" "+Signal[1][100]+" "+Signal[1][SigLght-1]);

        result = getImage(SigLght, Signal, SigType,
                            WindName, WindLgth, Wind1OptPar, Wind2OptPar, FFTLgth);

        Mrui.logger.info("java "+ImgLgthX+" "+ImgLgthY+" "+ModMax+" "+ErrorString);
        
        // Reads the output whatever getImage returned, so ImgNorMod must be non-null with at least
        // 24 rows and 24 columns.
        Mrui.logger.info("java "+ImgNorMod[0][0]+" "+ImgNorMod[10][0]+" "+ImgNorMod[23][23]);
        
        // --------------------- getGaborFineRidge
        Mrui.logger.info("start getGaborFineRidge");
        // parameters corresponding to function arguments
        double MaxColmapVal = 256.;       // max. value of the colormap
        double ThresFactor = 1.;     // position of the threshold
                                     // with respect to (0,1)
                                     // (threshold=low+thresFactor*(high-low)
        double FreqPrec = 1.E-3;      // Precision of the freq. res.
        int Method = 1;    // To select the method adopted
                                     // for ridge calculation
        double [] InitPoint = new double[2];   // initial ridge point
        InitPoint[0] = 10.;
        // The start point is x = 10, y = 0.45.
        InitPoint[1] = 0.45;
        double ConfRange = 1.;     // confidence interval size expressed
                                   // as multiple of FreqPrec (>1)
        int LineLgth = 10;             // length of the selecting line
        double [][] LinePt = new double[2][LineLgth]; // selecting line points
        for(i=0;i<LineLgth;i++){
            LinePt[0][i]=i;
            // Line x coordinates are 0..9 and y coordinates are uniform in [-0.5, 0.5).
            LinePt[1][i]=Math.random()-0.5;
        }
        int RidgStep = 1;               // reconstruction step: pixels with row step 
                                     // not less than this parameter
                                     // will be added in row to the actual point
        int InterpMeth = 2;            // interpolation method to reconstruct
//          1 for nearest neigh. average,
//          2 for linear interpolation,
//          3 for quadratic interpolation
//          4 for Spline interpolation

        result = getGaborFineRidge(SigLght, Signal, SigType,
                            WindName, WindLgth, Wind1OptPar, Wind2OptPar, FFTLgth,
                            MaxColmapVal, ThresFactor, FreqPrec,
                            Method, InitPoint, ConfRange,
                            LineLgth, LinePt, RidgStep, InterpMeth);

        // Read without a guard, so RidgPtFineRidge needs at least 3 rows and 3 columns.
        Mrui.logger.info("java "+RidgLgthFineRidge+" "+RidgPtFineRidge[0][0]+" "+RidgPtFineRidge[2][2]+" "+ErrorStringFineRidge);
        Mrui.logger.info("end   getGaborFineRidge");

        // ------------- getGaborCompExt
        Mrui.logger.info("start getGaborCompExt");
        // parameters corresponding to function arguments
        // Signal same as above
        // SigLght same as above
        // SigType same as above
        // WindName same as above
        // WindLgth same as above
        // Wind1OptPar same as above
        // Wind2OptPar same as above
        // FFTLgth same as before
        int RidgLgthCompExt = 10;        // ridge array length
        // Four rows: x then y of the first segment, x then y of the second; every column is one
        // point.
        double [][] RidgPtCompExt = new double[4][RidgLgthCompExt];      // ridge points [4 x RidgLgth]
        /* ridge point values: the first row of the array contains the X coordinates of the first segment
                               the second row contains the Y coordinates of the first segment
                               the third row contains the X coordinates of the second segment
                               the fourth row contains the Y coordinates of the second segment        */
        for(i=0;i<RidgLgthCompExt;i++){
            // Both segments share x = 0..9, while their y values are random in [-0.5, 0.5).
            RidgPtCompExt[0][i]=i;
            RidgPtCompExt[1][i]=Math.random()-0.5;
            RidgPtCompExt[2][i]=i;
            RidgPtCompExt[3][i]=Math.random()-0.5;
        }
        // Column 9 is the last one only while the length is 10; a shorter ridge makes this log
        // line throw.
        Mrui.logger.info(""+RidgPtCompExt[0][9]+" "+RidgPtCompExt[1][9]+" "+RidgPtCompExt[2][9]+" "+RidgPtCompExt[3][9]);
        result = getGaborCompExt(SigLght, Signal, SigType,
                            WindName, WindLgth, Wind1OptPar, Wind2OptPar,
                            FFTLgth, RidgLgthCompExt, RidgPtCompExt);

        Mrui.logger.info("java "+OutSigLgthCompExt+" "+ErrorStringCompExt);
        // A length of 0 means no output array, so the array is read only when the length is
        // non-zero; reading [1][2] also needs at least 3 columns.
        if(OutSigLgthCompExt!=0)
            Mrui.logger.info(""+OutSigCompExt[0][0]+" "+OutSigCompExt[1][2]+" "+ErrorStringCompExt);
        Mrui.logger.info("end getGaborCompExt");
        
        // ------------- processGaborPhaseCorrection
        Mrui.logger.info("start processGaborPhaseCorrection");
        // parameters corresponding to function arguments
        // Signal same as above
        // SigLght same as above
        // SigType same as above
        // WindName same as above
        // WindLgth same as above
        // Wind1OptPar same as above
        // Wind2OptPar same as above
        // FFTLgth same as before
        int RidgLgth = 10;        // ridge array length
        double [][] RidgPt = new double[4][RidgLgth];      // ridge points [4 x RidgLgth]
        /* ridge point values: the first row of the array contains the X coordinates of the first segment
                               the second row contains the Y coordinates of the first segment
                               the third row contains the X coordinates of the second segment
                               the fourth row contains the Y coordinates of the second segment        */
        for(i=0;i<RidgLgth;i++){
            RidgPt[0][i]=i;
            RidgPt[1][i]=Math.random()-0.5;
            RidgPt[2][i]=i;
            RidgPt[3][i]=Math.random()-0.5;
        }
        Mrui.logger.info(""+RidgPt[0][9]+" "+RidgPt[1][9]+" "+RidgPt[2][9]+" "+RidgPt[3][9]);
        result = processGaborPhaseCorrection(SigLght, Signal, SigType,
                            WindName, WindLgth, Wind1OptPar, Wind2OptPar,
                            FFTLgth, RidgLgth, RidgPt);

        Mrui.logger.info("java "+OutSigLgth+" "+ErrorStringPhaseCorrection);
        // Same guard as above: OutSig is indexed only after a non-zero length.
        if(OutSigLgth!=0)
            Mrui.logger.info(""+OutSig[0][0]+" "+OutSig[1][2]+" "+ErrorStringPhaseCorrection);
        Mrui.logger.info("end processGaborPhaseCorrection");
        
        // ------------- delGaborComp
        Mrui.logger.info("start delGaborComp");
        // parameters corresponding to function arguments
        // Signal same as above
        // SigLght same as above
        // SigType same as above
        // WindName same as above
        // WindLgth same as above
        // Wind1OptPar same as above
        // Wind2OptPar same as above
        // FFTLgth same as before
        int RidgLgthComp = 10;        // ridge array length
        double [][] RidgPtComp = new double[4][RidgLgthComp];      // ridge points [4 x RidgLgth]
        /* ridge point values: the first row of the array contains the X coordinates of the first segment
                               the second row contains the Y coordinates of the first segment
                               the third row contains the X coordinates of the second segment
                               the fourth row contains the Y coordinates of the second segment        */
        for(i=0;i<RidgLgthComp;i++){
            RidgPtComp[0][i]=i;
            RidgPtComp[1][i]=Math.random()-0.5;
            RidgPtComp[2][i]=i;
            RidgPtComp[3][i]=Math.random()-0.5;
        }

        Mrui.logger.info(""+RidgPtComp[0][9]+" "+RidgPtComp[1][9]+" "+RidgPtComp[2][9]+" "+RidgPtComp[3][9]);

        result = delGaborComp(SigLght, Signal, SigType,
                            WindName, WindLgth, Wind1OptPar, Wind2OptPar,
                            FFTLgth, RidgLgthComp, RidgPtComp);

        Mrui.logger.info("java "+OutSigLgthComp+" "+ErrorStringComp);
        // Same guard: OutSigComp is indexed only after a non-zero length.
        if(OutSigLgthComp!=0)
            Mrui.logger.info(""+OutSigComp[0][0]+" "+OutSigComp[1][2]+" "+ErrorStringComp);
        Mrui.logger.info("end delGaborComp");
    }
}
