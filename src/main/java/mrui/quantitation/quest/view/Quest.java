/*
 * Quantifies time-domain signals by fitting each one as a weighted sum of metabolite basis signals
 * through the native questQuantitation routine, and stores amplitudes, dampings, frequencies,
 * phases and their errors in the result object of the Data it was built with. Callers fill the
 * basis with loadMet, set options through the setters, and record relations with setRel and
 * setEstimateList. estimateParam then loops over the signals, builds bounds and priors for each
 * pass, runs the native fit and reads its outputs from the fields that the protected set* methods
 * fill. With a background option the fit alternates with an HLSVD or Savitzky-Golay background
 * model taken from the residue, and the truncation shrinks from one iteration to the next.
 */
package mrui.quantitation.quest.view;

import mrui.utils.Fft;

import mrui.Data;
import mrui.Mrui;
import mrui.ProgressBarInterface;
import mrui.constantInterface;
import mrui.conversion.fileMru;
import mrui.quantitation.Svd;
import mrui.quantitation.quest.model.Metabolite;
import mrui.quantitation.quest.model.MetaboliteList;
import mrui.quantitation.quest.model.Peak;
import mrui.utils.Results;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * An instance holds the basis in parallel name and metabolite lists, split into a main group and a
 * background-metabolite group, together with every fit option. estimateParam rewrites fields such
 * as firstPoint, sel, nbIteration, nbPointLeft, lastPoint, phi0 and phi0_i while it runs. Those
 * fields are therefore working state of the fit as much as settings, and a value set before one
 * call can differ after it.
 */
public class Quest implements constantInterface {

    static final int KMAX = 50;
    /**
     * Upper limit for lastPoint: estimateParam caps the last fitted point at the smaller of MAXLEN
     * and the signal length. A 65536-point signal is therefore fitted on at most its first 32768
     * points.
     */
    static final int MAXLEN = 32768;
    /**
     * Flattened square matrix read by the correlation writer in estimateParam. With n metabolites
     * in the pass, its side is 4n and entry (r, c) sits at index r * 4n + c. Rows 4i to 4i+3
     * belong to metabolite i, in the order frequency, phase, amplitude, damping.
     */
    public double[] errors;
    public double[] errors_it1;
    public double[][] varA;
    public double[][] matD;
    public double[] vectDeriv;

    /**
     * Stores the reference it is given, with no copy. estimateParam hands that same array to the
     * result object after each fitted pass, so its layout must match the one the correlation
     * writer expects.
     */
    public void setCompleteErrors(double[] errors) {
        this.errors = errors;
    }
//--- variation constants for each peak of the metabolite (f,p,a,d)

    public double[] variation = new double[4];
    public int[] indice_var = new int[4];
    /**
     * Fitted signal for each input signal, indexed [signal][0 real, 1 imaginary][point].
     * estimateParam reallocates it at every call and fills one slot per signal on that signal's
     * final pass, through setSignalEstimate.
     */
    public double[][][] estimates;//--- number of the metabolite selected
    /**
     * estimateParam subtracts this count from the basis size when it starts and then resets it to
     * 0. calculAddError sizes its matrices as four times this value.
     */
    private int nbMetSpec = 0;
//--- minimum damping for one metabolite

    public double minDamp;
//--- treatment of the mrui file
    protected Data mruiData;

    /**
     * mruiData supplies the signals, their length, the step time and the transmitter frequency,
     * and receives every result. setType also writes its echo flag.
     */
    public Quest(Data mruiData) {
        this.mruiData = mruiData;
    }
//--- metabolite list for the quantititation

    protected MetaboliteList metaboliteList = new MetaboliteList();
//--- Metabolite list for background fitting class

    protected MetaboliteList metaboliteListMM = new MetaboliteList();
//--- Main Metabolite List ie all metabolite minus background metabolites

    protected MetaboliteList metaboliteList0 = new MetaboliteList();
//--- Progress Bar

    protected ProgressBarInterface progressBar = null;

    /**
     * Optional: while it stays null, estimateParam skips progress reporting; otherwise it receives
     * one message and value per signal.
     */
    public void setProgressBar(ProgressBarInterface progressBar) {
        this.progressBar = progressBar;
    }
//--- metabolite output parameters

    protected Vector outMetaboliteList = new Vector(); //--  metabolite list name after or during treatment
    /**
     * Names in loading order; loadMet appends every basis entry here. estimateParam passes this
     * list to getSignals and getNameList to order the basis, and reads output names from it by
     * position.
     */
    protected List metaboliteNameList = Collections.synchronizedList(new ArrayList()); //--  metabolite list name before the treatment
    /**
     * Names of the main group (every entry not loaded as a background metabolite). fillBounds and
     * the prior helpers look names up here when the main group is fitted.
     */
    protected List metaboliteName0List = Collections.synchronizedList(new ArrayList()); //--  Main metabolite list name before the treatment
    /**
     * Names loaded with back set to 1. They replace the main list during the background-metabolite
     * pass, so prior rows and bounds are indexed by position in this list.
     */
    protected List metaboliteNameextraList = Collections.synchronizedList(new ArrayList()); //--  Background metabolite list name before the treatment
    /**
     * Names loaded with back set to 2. estimateParam flags them in macroNameIsNull, and
     * calculateMacroSig keeps only their amplitudes.
     */
    protected List macroNameList = Collections.synchronizedList(new ArrayList()); //--  metabolite list for macromolecule name
    /**
     * Concentration strings of the form "conc= value" in output order. The final pass parses each
     * one with substring(6), so "conc= 2.5" yields 2.5.
     */
    protected Vector outConcentrationList = new Vector(); //--  metabolite list output concentration
    //------ options for relation between parameters 
    protected List PriorRelation = Collections.synchronizedList(new ArrayList()); // 3 element sets: metabolite, ref, relation
    /**
     * setEstimateList appends to it and setPhaseList reads it in steps of two. Only pairs whose
     * second element is "phase" have any effect.
     */
    protected List PriorSet = Collections.synchronizedList(new ArrayList()); // 2 element sets: metabolite, estimated parameter
    //--- variables for the stop button
    private boolean isCanceled;
    //--- metabolite weather is an mrui file
    protected boolean isMruiMetabolite;
    //--- boolean to to background estimation by a SVD approach
    protected boolean useHLSVD;
    /**
     * Savitzky-Golay spectral index range from startSav up to, but excluding, endSav. The pair 1,
     * 1 is replaced by length/8 and length/2 before filtering, so 1024 points give 128 to 512.
     */
    protected int startSav;
    protected int endSav;

    //--- user stop the quantitation
    public void stop() {
        // Only sets a flag. estimateParam checks it after the current signal's passes finish and
        // then leaves the signal loop. estimateParam clears the flag when it starts, so a stop
        // issued before the call is lost.
        isCanceled = true;
    }

    /**
     * Native entry point, loaded from the questQuantitation library in the static block, that fits
     * one group of metabolites. signalsRe and signalsIm hold one basis row per metabolite, signal
     * is the [2][points] data to fit, and each prior int row holds a type code, a 1-based
     * reference index and a third entry. The fitted values and errors are read afterwards from
     * amplRes, freqRes, dampRes, dampeRes, phasRes and the E* arrays, and the returned int is
     * stored with the results.
     */
    private native int questQuantitation(
            int lastPoint, int nbPointLeft, int nbMet,
            int firstPoint, double[][] signalsRe,
            double[][] signalsIm,
            // Prior parameters
            int[][] ampPrior,
            int[][] dampPrior,
            int[][] dampePrior,
            int[][] freqPrior,
            int[][] phasePrior,
            double[] ampPriorvalue,
            double[] dampPriorvalue,
            double[] dampePriorvalue,
            double[] freqPriorvalue,
            double[] phasePriorvalue,
            /* Options parameter */
            int optiPhi0,   // 0 user value, 1 estimated
            double Phi0, // zero-order phase value in degrees for all metab. 
            double Phi0Lo, // Phi0 lower (degrees)
            double Phi0Hi, // Phi0 upper (degrees)
            int opt0,         //  0 user defined time delay, 1 estimated
            double t0Value,     // time delay
            double t0Lo,      // time delay lower 
            double t0Hi,      // time delay upper
            /* Bounds of Estimated Parameters */
            int[] shapeE,
            double[] ampLo, // lower amplitudes
            double[] dampLo, // lower damping
            double[] dampeLo, // lower extra damping
            double[] freqLo, // lower frequencies
            double[] phasLo, // lower phases
            double[] ampHi, // upper amplitudes
            double[] dampHi, // upper damping
            double[] dampeHi, // upper extra damping
            double[] freqHi, // upper frequencies
            double[] phasHi, // upper phases
            int[] iwbeg,
            int[] iwend,
            /* Signal to fit */
            double[][] signal,
            double dt, // sampling interval 
            double freqStart[],
            double dampStart[],
            double dampeStart[],
            double phasStart[],
            double ampStart[],
            double noise_g,  // standard deviation of the noise
            int sel,
            double[][] paramPeak,
            int nP,
            int[] infoCriGroup
            ) throws Exception;

    //--- acquisition parameters
    protected int lastPoint = -1;
    /**
     * The value -1 means the whole signal length. estimateParam substitutes the length and passes
     * the value to the result object through setNPoints.
     */
    protected int N_NoiseCalc = -1;// number of points to calculated the noise
    //--- Treatment Parameters
    protected int nbPointLeft = 0;   // number of points left
    //--- Truncation Parameter
    protected int firstPoint = 0;
    //--- Truncation Parameter for the first iteration when using iterative approach
    protected int firstPoint_first = 0;
    // --
    protected int nbIteration = 2;
    //----- Parameters used for zero order and time delay optimization
    protected int phi0_i = 0; //0 or 1
    /**
     * Fixed zero-order phase, in degrees, passed to the fit. During background-metabolite passes
     * estimateParam overwrites it with Phi0.
     */
    protected double phi0 = 0.0;
    /**
     * Phase bounds in degrees, used by the fit when phi0_i asks for the phase to be estimated.
     */
    protected double phi0low = -180.0;         // Phi0 extreme values
    protected double phi0upp = 180.0;          // Phi0 extreme values
    /**
     * User damping bounds, used by fillBounds only when OpMinMaxDamping is non-zero. fillBounds
     * divides them by 1000, so the default -0.012 becomes -0.000012.
     */
    protected double wdamplow = -0.012;          // Min-Max Damping
    protected double wdampupp = 0.012;           // Min-Max Damping
    /**
     * The value 0 makes fillBounds derive damping bounds automatically; any other value uses
     * wdamplow and wdampupp.
     */
    protected int OpMinMaxDamping = 0; // Min-Max Damping Option
    /**
     * User frequency bounds, applied by fillBounds only when OpMinMaxFreq is exactly 1 and, like
     * the damping bounds, divided by 1000.
     */
    protected double wfreqlow = -0.012;          // Min-Max Frequency Shift
    protected double wfrequpp = 0.012;           // Min-Max Frequency Shift
    /**
     * Only the value 1 selects the user frequency bounds. Any other value keeps the automatic
     * ±0.005 or ±0.006.
     */
    protected int OpMinMaxFreq = 0; // Min-Max Frequency Shift Option
    //
    protected int opt0_i = 0;        // 0 : do not estimate the time delay :1 estimate
    /**
     * Time delay passed to the fit. When opt0_i is 1 the fit estimates it within t0low to t0upp.
     */
    protected double t0 = 0.0;
    protected double t0low = -1.0;         // T0 extreme values
    protected double t0upp = 1.0;          // T0 extreme values
    //--------------------
    protected int sel = 0;
    /**
     * Echo mode has three effects: signals are rebuilt on a two-sided time axis around the echo
     * top, nbPointLeft defaults to half the length, and the echo top index taken from the data
     * splits the HLSVD decomposition.
     */
    protected boolean isDataEcho = false;
    /**
     * With value 1, basis entries of form 2 reach the fit as form 1. With 0 they keep form 2, and
     * their fitted dampings are scaled linearly.
     */
    protected int dataLineshape = 0;
    //--- parameters used for background fitting
    protected int backsel = 0; // 0 no background : 1 simultaneous mode : 2 iterative mode
    // HLVSD background fitting model
    protected int backMatrix_Pts = 1024;
    protected int backMatrix_nbRow = 512;
    protected int backMatrix_nbCompo = 25;
    /**
     * The value 0 lets estimateParam choose the Hankel dimensions; any other value keeps those
     * given to setBackgroundModel.
     */
    protected int backgroundSVD_Mode;
    /**
     * Damping threshold for the HLSVD purge, used only when backgroundThres_Mode is non-zero.
     * Otherwise the threshold is derived from HLSVD components of the measured signal.
     */
    protected double backgroundThres = 30.0;
    protected int backgroundThres_Mode = 0;
    //--- for warning during quantitation svd
    protected boolean[] forWarning;
    String optimiz = "O2";
    /**
     * When true, every metabolite after the first has its damping and extra damping tied to the
     * first one: prior type 2, reference 1, value 1.
     */
    protected boolean choiceDamping = false;

    protected int iwbeg_0 = 0;
    protected int iwend_0 = 20;

    /**
     * firstPoint counts from 1, so the value 1 truncates nothing; estimateParam logs and stores
     * firstPoint - 1 as the truncated count. It is restored at the start of each signal and
     * lowered over the iterations in background modes.
     */
    public void setFirstPoint(int firstPoint) {
        this.firstPoint = firstPoint;
    }

    /**
     * A negative value means the full signal. estimateParam caps the value at the smaller of 32768
     * and the length.
     */
    public void setLastPoint(int lastPoint) {
        this.lastPoint = lastPoint;
    }

    public void setNPNoiseRes(int nNoise) {
        this.N_NoiseCalc = nNoise;
    }

    public void setIWBounds(int a, int b) {
        this.iwbeg_0 = a;
        this.iwend_0 = b;
    }

    /**
     * Passed unchanged to the fit. The result object records sel == 1 as frequency selection.
     */
    public void setSel(int sel) {
        this.sel = sel;
    }

    /**
     * Only the value 1 marks the data as echoes, and it also sets the data's own echo flag. Any
     * other value clears isDataEcho but leaves the data's flag as it was.
     */
    public void setType(int type) {
        isDataEcho = false;
        if (type == 1) {
            isDataEcho = true;
            mruiData.areEchoes = true;
            System.out.println("The data are echoes");
        }
    }

    public boolean getType() {
        return isDataEcho;
    }

    public void setLineshape(int lineshape) {
        this.dataLineshape = lineshape;
    }

    /**
     * Sets the delay passed to the fit. The reconstructions, the residues and the stored phase use
     * the separate field T0 instead.
     */
    public void setT0(double T0) {
        this.t0 = T0;
    }

    public void setT0Bounds(double A, double B) {
        this.t0low = A;
        this.t0upp = B;
    }

    /**
     * The value 1 asks the fit to estimate the delay. estimateParam then throws if any basis entry
     * comes from an mrui file.
     */
    public void setOpt0_i(int opt0_i) {
        this.opt0_i = opt0_i;
    }

    public void setPhi0(double Phi0) {
        this.phi0 = Phi0;
    }

    public void setPhi0Bounds(double A, double B) {
        this.phi0low = A;
        this.phi0upp = B;
    }

    /**
     * The value 1 asks the fit to estimate the zero-order phase. With that setting, the phase
     * priors of applyPriorPhase throw, and background-metabolite passes still force the flag to 0.
     */
    public void setPhi0_i(int Phi0_i) {
        this.phi0_i = Phi0_i;
    }

    /**
     * Stored as given. fillBounds divides both values by 1000 when OpMinMaxDamping selects user
     * bounds.
     */
    public void setMinMaxDamping(double A, double B) {
        this.wdamplow = A;
        this.wdampupp = B;
    }

    public void setOpMinMaxDamping(int a) {
        OpMinMaxDamping = a;
    }

    public void setMinMaxFreq(double A, double B) {
        this.wfreqlow = A;
        this.wfrequpp = B;
    }

    public void setOpMinMaxFreq(int a) {
        OpMinMaxFreq = a;
    }

    /**
     * With value 0, estimateParam runs a single iteration whatever setNbIteration holds.
     */
    public void setBacksel(int BackgroundOption) {
        this.backsel = BackgroundOption;
    }

    /**
     * The value 1 selects HLSVD for the background model; any other value selects Savitzky-Golay
     * filtering.
     */
    public void setBackMeth(int BackgroundMethod) {
        if (BackgroundMethod == 1) {
            useHLSVD = true;
        } else {
            useHLSVD = false;
        }
    }

    public void setStartEndSav(int start, int end) {
        startSav = start;
        endSav = end;
    }

    /**
     * These values take effect only with a non-zero backgroundSVD_Mode, because the automatic mode
     * overwrites them.
     */
    public void setBackgroundModel(int Pts, int nbRow, int nbCompo) {
        this.backMatrix_Pts = Pts;
        this.backMatrix_nbRow = nbRow;
        this.backMatrix_nbCompo = nbCompo;
    }

    public void setBackgroundSVD_Mode(int backgroundSVD_Mode) {
        this.backgroundSVD_Mode = backgroundSVD_Mode;
    }

    public void setBackgroundThres(double backgroundThres) {
        this.backgroundThres = backgroundThres;
    }

    public void setBackgroundThres_Mode(int backgroundThres_Mode) {
        this.backgroundThres_Mode = backgroundThres_Mode;
    }

    public int getBacksel() {
        return backsel;
    }

    public void setChoiceDamping(boolean choiceDamping) {
        this.choiceDamping = choiceDamping;
    }

    /**
     * In echo mode, 0 is replaced by half the signal length at the next estimateParam or
     * ApodizeDamping call.
     */
    public void setNbPointLeft(int nbPointLeft) {
        this.nbPointLeft = nbPointLeft;
    }

    /**
     * Has no effect when the background option is 0, because estimateParam then sets it to 1. In
     * background modes it bounds the number of background updates.
     */
    public void setNbIteration(int nbIteration) {
        this.nbIteration = nbIteration;
    }

    /**
     * Returns the live list, so changes made through it alter the basis of the next fit.
     */
    public MetaboliteList getMetaboliteList() {
        return metaboliteList;
    }

    public Vector getOutMetaboliteList() {
        return outMetaboliteList;
    }

    public Vector getOutConcentrationList() {
        return outConcentrationList;
    }

    /**
     * Holds one flag per iteration, set when that iteration's HLSVD background decomposition found
     * a negative damping. It is null before the first estimateParam call.
     */
    public boolean[] getForWarning() {
        return forWarning;
    }

    public boolean getIsMruiMetabolite() {
        return isMruiMetabolite;
    }

    public void setIsMruiMetabolite(boolean isMruiMetabolite) {
        this.isMruiMetabolite = isMruiMetabolite;
    }

    /**
     * Links the amplitude of x to that of y in the first iteration only. For example, with names
     * [NAA, NAAG, Cr], x NAAG and y NAA, row 1 becomes type 2, reference 1, value 0.30 when
     * nbIteration is 1. On any other iteration that row's type and reference are set to 0 and its
     * value to 0.0. A missing name changes nothing and raises nothing.
     */
    public void applyPriorNAA(String x, String y, MetaboliteList list, int[][] typePriorfreq, double[] ValuePriorfreq, int nbIteration, int firstpoint, boolean Primary) {
        Vector outName;
        // Primary selects the main-group names and otherwise the background group, so the
        // positions found match the rows of the arrays built for that pass.
        if (Primary) {
            outName = list.getNameList(this.metaboliteName0List);
        } else {
            outName = list.getNameList(this.metaboliteNameextraList);
        }
        // The reference stays -5 while y is absent, which makes the later test ref >= 0 fail and
        // leaves every row unchanged.
        int ref = -5;
        if (!y.equals("0")) {
            // The reference is passed to the fit as a 1-based position, hence iter + 1. If y
            // appears twice, the last match wins.
            for (int iter = 0; iter < outName.size(); iter++) {
                if (outName.elementAt(iter).equals(y)) {
                    ref = iter + 1;
                }
            }
            for (int iter = 0; iter < outName.size(); iter++) {
                if (outName.elementAt(iter).equals(x) && ref >= 0) {
                    if (nbIteration == 1) {
                        typePriorfreq[iter][0] = 2;
                        typePriorfreq[iter][1] = ref;
                        ValuePriorfreq[iter] = 0.30;
                    } else {
                        typePriorfreq[iter][0] = 0;
                        typePriorfreq[iter][1] = 0;
                        ValuePriorfreq[iter] = 0.00;

                    }
                }
            }
        }
    }

    /**
     * Ties parameter x to y with a hard relation: x's row gets type 2, the 1-based position of y
     * as reference, and value 1. With names [Cr, PCr], x PCr and y Cr, row 1 becomes [2, 1] with
     * value 1. When y is "0" no lookup runs, so x ends up reported as missing. The method throws
     * when no entry of the selected group matches x.
     */
    public void applyPrior(String x, String y, MetaboliteList list, int[][] typePriorfreq, double[] ValuePriorfreq, boolean Primary) throws Exception 
    {
        Vector outName;
        if (Primary) {
            outName = list.getNameList(this.metaboliteName0List);
        } else {
            outName = list.getNameList(this.metaboliteNameextraList);
        }
        int ref = -5;        
        boolean existRef = false;
        boolean existMet = false;
        if (!y.equals("0")) {
            for (int iter = 0; iter < outName.size(); iter++) {
                if (outName.elementAt(iter).equals(y)) 
                {
                    ref = iter + 1;
                }
                existRef = true;
            }
            // Only rows whose name equals x change, and only once a reference was found.
            for (int iter = 0; iter < outName.size(); iter++) {
                if (outName.elementAt(iter).equals(x) && ref>=0) 
                {
                   typePriorfreq[iter][0] = 2;
                   typePriorfreq[iter][1] = ref;
                   ValuePriorfreq[iter] = 1;
                   existMet = true;
                }
            }
        }
        if (!existMet) {
            throw new Exception("the metabolite " + x + " is not in the metabolite basis set");
        }
        if (!existRef) {
            throw new Exception("the metabolite " + y + " is not in the metabolite basis set");
        }
    }
    
    // Amplitude soft prior: amplitude ratio kept between 0.7 and 1.3
    public void applyPrior_SoftAmp(String x, String y, MetaboliteList list, int[][] typePriorfreq, double[] ValuePriorfreq, double[] LoSoft, double[] HiSoft, boolean Primary) throws Exception {
        // Same lookup as applyPrior, but soft: x gets type 4 with reference y, and its entries in
        // LoSoft and HiSoft become 0.7 and 1.3. setPrior passes ampLo and ampHi as those arrays,
        // so the 1e-12 and Double.MAX_VALUE amplitude bounds that fillBounds wrote for x are
        // replaced. With names [NAA, Cr] and x Cr, only ampLo[1] and ampHi[1] change.
        Vector outName;
        if (Primary) {
            outName = list.getNameList(this.metaboliteName0List);
        } else {
            outName = list.getNameList(this.metaboliteNameextraList);
        }
        int ref = -5;        
        boolean existRef = false;
        boolean existMet = false;
        if (!y.equals("0")) {
            for (int iter = 0; iter < outName.size(); iter++) {
                if (outName.elementAt(iter).equals(y)) 
                {
                    ref = iter + 1;
                }
                existRef = true;
            }
            for (int iter = 0; iter < outName.size(); iter++) {
                if (outName.elementAt(iter).equals(x) && ref>=0) 
                {
                   // Type 4 marks a relation that the fit keeps inside the bounds written below,
                   // whereas type 2 uses the value array.
                   typePriorfreq[iter][0] = 4; // Amp Soft
                   typePriorfreq[iter][1] = ref;
                   ValuePriorfreq[iter] = 1;
                   HiSoft[iter] = 1.3;
                   LoSoft[iter] = 0.7;
                   existMet = true;
                }
            }
        }
        if (!existMet) {
            throw new Exception("the metabolite " + x + " is not in the metabolite basis set");
        }
        if (!existRef) {
            throw new Exception("the metabolite " + y + " is not in the metabolite basis set");
        }
    }

    /**
     * Soft frequency relation: x gets type 4 with reference y in the frequency prior, and its
     * frequency bounds are overwritten with -0.008 and 0.008, replacing the values fillBounds
     * wrote. The value array is not touched. Like applyPrior, the method throws when x is not in
     * the selected group.
     */
    public void applyPriorFreq(String x, String y, MetaboliteList list, int[][] typePriorfreq, double[] loFreq, double[] hiFreq, boolean Primary) throws Exception 
    {
        Vector outName;
        if (Primary) {
            outName = list.getNameList(this.metaboliteName0List);
        } else {
            outName = list.getNameList(this.metaboliteNameextraList);
        }
        int ref = -5;
        boolean existRef = false;
        boolean existMet = false;
        if (!y.equals("0")) {
            for (int iter = 0; iter < outName.size(); iter++) {
                if (outName.elementAt(iter).equals(y)) {
                    ref = iter + 1;
                }
                existRef = true;
            }
           for (int iter = 0; iter < outName.size(); iter++) {
                if (outName.elementAt(iter).equals(x) && ref >= 0) {
                    typePriorfreq[iter][0] = 4;
                    typePriorfreq[iter][1] = ref;
                    hiFreq[iter] = 0.008;
                    loFreq[iter] = -0.008;
                    existMet = true;
                }
            }
        } 
        if (!existMet) {
            throw new Exception("the metabolite " + x + " is not in the metabolite basis set");
        }
        if (!existRef) {
            throw new Exception("the metabolite " + y + " is not in the metabolite basis set");
        }
    }

    /**
     * Applies the phase entries of PriorSet. Only pairs whose second element is "phase" act. The
     * name "ERETIC" uses the variant that also widens its frequency bounds to ±0.02; other names
     * only free their phase. When the list is empty or has an odd length, the phase type of every
     * row is set to -2. A missing name, or an estimated global phase, ends in an exception from
     * applyPriorPhase.
     */
    protected void setPhaseList(List PriorSet, int[][] typePriorPh, double[] valueLoPh, double[] valueHiPh, double[] valueLoF, double[] valueHiF, MetaboliteList list, boolean Primary)
            throws Exception {
        int sizePriorSet = PriorSet.size();
        // sizePriorSet % 2 <= 0 holds exactly when the length is even, since a list size cannot be
        // negative.
        if (!PriorSet.isEmpty() && sizePriorSet % 2 <= 0) {
            for (int iter = 0; iter < sizePriorSet; iter += 2) {
                if (PriorSet.get(iter + 1).equals("phase")) {
                    if (PriorSet.get(iter).equals("ERETIC")) {
                        applyPriorPhase(PriorSet.get(iter).toString(), list, typePriorPh, valueLoPh, valueHiPh, valueLoF, valueHiF, Primary);
                    } else {
                        System.out.println("Phasing Metabolite " + PriorSet.get(iter));
                        applyPriorPhase(PriorSet.get(iter).toString(), list, typePriorPh, valueLoPh, valueHiPh, Primary);
                    }
                }
            }
        } else {
            for (int i = 0; i < typePriorPh.length; i++) {
                typePriorPh[i][0] = -2;
            }
        }
    }

    /**
     * Frees the phase of x (type 0, bounds -180 to 180 degrees) and widens its frequency bounds to
     * ±0.02. The name is then also searched in the other group, so a name from either group passes
     * the check, although only rows of the selected group change. The method throws first when
     * neither group holds x, and then when the global phase is being estimated (phi0_i equal to
     * 1).
     */
    public void applyPriorPhase(String x, MetaboliteList list, int[][] typePriorPh, double[] valueLoPh, double[] valueHiPh, double[] valueLoF, double[] valueHiF, boolean Primary) throws Exception {
        Vector outName;
        if (Primary) {
            outName = list.getNameList(this.metaboliteName0List);
        } else {
            outName = list.getNameList(this.metaboliteNameextraList);
        }
        boolean existMet = false;
        for (int iter = 0; iter < outName.size(); iter++) {
            if (outName.elementAt(iter).equals(x)) {
                typePriorPh[iter][0] = 0;
                valueHiPh[iter] = 180.0;
                valueLoPh[iter] = -180.0;
                valueLoPh[iter] = -180.0;
                valueHiF[iter] = 0.02;
                valueLoF[iter] = -0.02;
                existMet = true;
            }
        }
        // Looks in the group opposite to the one selected above, only to decide whether to throw.
        outName = (!Primary) ? list.getNameList(this.metaboliteName0List) : list.getNameList(this.metaboliteNameextraList);
        if (outName.size() > 0) {
            for (int iter = 0; iter < outName.size(); iter++) {
                if (outName.elementAt(iter).equals(x)) {
                    existMet = true;
                }
            }
        }
        if (!existMet) {
            throw new Exception("The metabolite " + x + " is not in the metabolite basis set");
        }
        if (phi0_i == 1) {
            throw new Exception("A relative phase can not be estimated if the overall zero order phase is estimated ");
        }
    }

    /**
     * Same as the other applyPriorPhase but without frequency bounds. Here the global-phase test
     * comes first, so with phi0_i equal to 1 that message is thrown even for an unknown name.
     */
    public void applyPriorPhase(String x, MetaboliteList list, int[][] typePriorPh, double[] valueLoPh, double[] valueHiPh, boolean Primary) throws Exception {
        Vector outName;
        if (Primary) {
            outName = list.getNameList(this.metaboliteName0List);
        } else {
            outName = list.getNameList(this.metaboliteNameextraList);
        }
        boolean existMet = false;
        for (int iter = 0; iter < outName.size(); iter++) {
            if (outName.elementAt(iter).equals(x)) {
                typePriorPh[iter][0] = 0;
                valueHiPh[iter] = 180.0;
                valueLoPh[iter] = -180.0;
                valueLoPh[iter] = -180.0;
                existMet = true;
            }
        }
        outName = (!Primary) ? list.getNameList(this.metaboliteName0List) : list.getNameList(this.metaboliteNameextraList);
        if (outName.size() > 0) {
            for (int iter = 0; iter < outName.size(); iter++) {
                if (outName.elementAt(iter).equals(x)) {
                    existMet = true;
                }

            }
        }
        if (phi0_i == 1) {
            throw new Exception("A relative phase can not be estimated if the overall zero order phase is estimated ");
        }
        if (!existMet) {
            throw new Exception("The metabolite " + x + " is not in the metabolite basis set");
        }
    }

    /**
     * Appends the pair (x, y) to PriorSet without any check and returns true, so repeated calls
     * add repeated pairs.
     */
    public boolean setEstimateList(String x, String y) {
        List newElement = new ArrayList();
        newElement.add(x);
        newElement.add(y);
        PriorSet.addAll(newElement);
        return true;
    }

    /**
     * Records a relation "x follows y" for one parameter kind. It returns false for an unknown
     * kind, when y is already the constrained side of a relation of that kind, or when x already
     * serves as a reference for that kind, so relations stay one level deep. For example, after
     * setRel("NAAG", "NAA", "amplitude"), setRel("NAA", "Cr", "amplitude") fails because NAA is a
     * reference, and setRel("X", "NAAG", "amplitude") fails because NAAG is constrained.
     */
    public boolean setRel(String x, String y, String z) {
        List newElement = new ArrayList();
        newElement.add(x);
        newElement.add(y);
        if (z.equals("amplitude") || z.equals("extra_damping") || z.equals("frequency_shift") || z.equals("amplitude_soft") || z.equals("frequency_soft")) {
            newElement.add(z);
        } else {
            return false;
        }
        int sizePriorRel = this.PriorRelation.size();
        // contains is a quick filter over the flat list. The loop then compares the name only
        // against the first slot of each triple.
        if (this.PriorRelation.contains(y)) {
            for (int iter = 0; iter < sizePriorRel; iter += 3) {
                if (this.PriorRelation.get(iter).equals(y) && this.PriorRelation.get(iter + 2).equals(z)) {
                    return false;
                }
            }
        }
        // Same check for x, made against the reference slot of each triple.
        if (this.PriorRelation.contains(x)) {
            for (int iter = 0; iter < sizePriorRel; iter += 3) {
                if (this.PriorRelation.get(iter + 1).equals(x) && this.PriorRelation.get(iter + 2).equals(z)) {
                    return false;
                }
            }
        }
        // Appends the three strings in order, so the flat list keeps its length a multiple of
        // three.
        this.PriorRelation.addAll(newElement);
        return true;
    }

    /**
     * Turns the PriorRelation triples into the prior arrays of one pass by dispatching on the
     * relation kind. "amplitude", "extra_damping" and "frequency_shift" go through applyPrior; the
     * soft kinds go through applyPrior_SoftAmp and applyPriorFreq, which also rewrite bounds. A
     * triple naming a metabolite that is absent from the pass's group makes the helper throw, so a
     * relation involving the other group fails this pass.
     */
    protected void setPrior(List PriorRelation, int[][] typeAmpliPrior,
            int[][] typeDampingPrior,
            int[][] typeDampePrior,
            int[][] typefreqPrior,
            double[] ValueAmpliPrior,
            double[] ValueDampingPrior,
            double[] ValueDampePrior,
            double[] ValueFreqPrior,
            double[] MinAmplPrior,
            double[] MaxAmplPrior,
            double[] MinFreqPrior,
            double[] MaxFreqPrior,
            MetaboliteList list,
            boolean Primary)
            throws Exception {

        int sizePriorRel = PriorRelation.size();
        if (!PriorRelation.isEmpty() && sizePriorRel % 3 <= 0) {
            for (int iter = 0; iter < sizePriorRel; iter += 3) {
                if (PriorRelation.get(iter + 2).equals("amplitude")) {
                    applyPrior(PriorRelation.get(iter).toString(),
                            PriorRelation.get(iter + 1).toString(),
                            list,
                            typeAmpliPrior,
                            ValueAmpliPrior,
                            Primary);
                }
          
                if (PriorRelation.get(iter + 2).equals("amplitude_soft")) {
                    applyPrior_SoftAmp(PriorRelation.get(iter).toString(),
                            PriorRelation.get(iter + 1).toString(),
                            list,
                            typeAmpliPrior,
                            ValueAmpliPrior,
                            MinAmplPrior,
                            MaxAmplPrior,
                            Primary);
                }
                
                // extra_damping relations are written into typeDampingPrior and ValueDampingPrior,
                // the damping arrays.
                if (PriorRelation.get(iter + 2).equals("extra_damping")) {
                    applyPrior(PriorRelation.get(iter).toString(), PriorRelation.get(iter + 1).toString(), list, typeDampingPrior, ValueDampingPrior, Primary);
                }
                if (PriorRelation.get(iter + 2).equals("frequency_shift")) {
                    applyPrior(PriorRelation.get(iter).toString(),
                            PriorRelation.get(iter + 1).toString(),
                            list,
                            typefreqPrior,
                            ValueFreqPrior,

                    Primary);
                }
                if (PriorRelation.get(iter + 2).equals("frequency_soft")) {
                    applyPriorFreq(PriorRelation.get(iter).toString(),
                            PriorRelation.get(iter + 1).toString(),
                            list,
                            typefreqPrior,
                            MinFreqPrior,
                            MaxFreqPrior,
                            Primary);
                }
            }
        } else {
            // The j loop runs only for j = 2, so columns 0 and 1, the type and the reference, keep
            // their current values.
            for (int i = 0; i < typeAmpliPrior.length; i++) {
                for (int j = 2; j < 3; j++) {
                    int[] tabA = typeAmpliPrior[i];
                    int[] tabDe = typeDampingPrior[i];
                    int[] tabDep = typeDampePrior[i];
                    int[] tabF = typefreqPrior[i];
                    tabF[j] = 0;
                    tabDep[j] = 0;
                    tabDe[j] = 0;
                    tabA[j] = 0;
                }
                ValueFreqPrior[i] = 0.0;
                ValueDampePrior[i] = 0.0;
                ValueDampingPrior[i] = 0.0;
                ValueAmpliPrior[i] = 0.0;
            }
        }
    }

    /**
     * Shifts the damping of every peak in met by ape. Form 3 is refused, and form 2 reshapes the
     * stored signal through ApodizeDamping. Forms 0 and 1 add ape to parameter 3 and 5 (form 0) or
     * to 4 and 6 (form 1), the second of each pair only when it is non-zero. Any other form prints
     * a message after the positivity check and changes nothing.
     */
    public void setDamping(double ape, Metabolite met) throws Exception {
        if (met.getForm() == 3) {
            throw new Exception("Dampings of Voigt Signal can  not been changed");
        } else if (met.getForm() == 2) {
            ApodizeDamping(ape, met);
        } else {
            // The total damping must stay positive. With a smallest basis damping of 3, ape -2 is
            // accepted, but ape -4 gives -1 and throws.
            if (met.getMinDampMet() + ape <= 0) {
                throw new Exception("Invalid value: the whole damping is negative");
            }
            int typeAmp = 0;
            int typeDamp = 0;

            if (met.getForm() == 0) {
                typeAmp = 5;
                typeDamp = 3;
            } else if (met.getForm() == 1) {
                typeAmp = 6;
                typeDamp = 4;
            } else {
                System.out.println("the form of the peaks was not recognized : do nothing");
                return;
            }

            // Both arrays are read before any peak is changed, so each peak gets its old value
            // plus ape exactly once.
            double[] val = met.getParams(typeDamp);
            double[] valamp = met.getParams(typeAmp);
            for (int i = 0; i < met.getSize(); i++) {
                // damping
                met.getPeak(i).setParams(typeDamp, val[i] + ape);
                if (valamp[i] != 0) {
                    met.getPeak(i).setParams(typeAmp, valamp[i] + ape);
                }
            }
        }
    }

    /**
     * Multiplies the stored basis signal of met by exp(-n * ape * stepTime / 1000) on its first
     * length - nbPointLeft points. With ape 10 and stepTime 0.5 the rate is 0.005, so point 200 is
     * scaled by exp(-1), about 0.37. Outside echo mode the last nbPointLeft points keep a window
     * value of 0 and become zero.
     */
    protected void ApodizeDamping(double ape, Metabolite met) throws Exception {
        // Same echo default as in estimateParam. The field itself changes, so the half length
        // stays for later calls.
        if (isDataEcho && nbPointLeft == 0) {
            nbPointLeft = (int) Math.floor(mruiData.getOriginalLength() / 2);
        }


        double[] Apod = new double[mruiData.getOriginalLength()];
        double apotime = ape * mruiData.stepTime / 1000;
        System.out.println("dampin apo= " + ape + "         " + apotime);
        // The signal is rebuilt with delay t0 and form code 2 before the window is applied, and
        // the product replaces met's signal.
        double[][] tmpSig = met.getSignal(mruiData.getOriginalLength(), mruiData.stepTime, 0.0, t0, 2);

        for (int iter = 0; iter < mruiData.getOriginalLength() - nbPointLeft; iter++) {
            Apod[iter] = Math.exp(-iter * apotime);
            if (iter >= mruiData.getOriginalLength() - nbPointLeft - 2) {
                System.out.println("dampin apo= " + ape + "         " + Apod[iter]);
            }
        }

        if (isDataEcho) {
            int compteur = 1;
            // Counts 1, 2, ... from the last point down to index length - nbPointLeft, so the
            // window is close to 1 at the end and decays toward that index.
            for (int iter = mruiData.getOriginalLength() - 1; iter >= mruiData.getOriginalLength() - nbPointLeft; iter--) {
                Apod[iter] = Math.exp(-compteur * apotime);
                compteur++;
                if (iter <= mruiData.getOriginalLength() - nbPointLeft + 3) {
                    System.out.println("dampin apo= " + ape + "         " + Apod[compteur]);
                }
            }
        }
        System.out.println("nbPointLeft= " + nbPointLeft);
        for (int iter = 0; iter < mruiData.getOriginalLength(); iter++) {
            tmpSig[0][iter] *= Apod[iter];
            tmpSig[1][iter] *= Apod[iter];
        }
        // The windowed signal replaces the metabolite's stored one; the peak parameters are left
        // as they were.
        met.setSignal(tmpSig);
    }

    /**
     * Returns a copy of the fitted signal stored for sigNumber. estimates must already have been
     * filled by estimateParam, since nothing is computed here.
     */
    protected double[][] getSignalEstimate(int sigNumber) {

        System.out.println("length." + mruiData.getOriginalLength());
        double[][] tmpSig = new double[2][mruiData.getOriginalLength()];
        if (estimates == null) {
            System.out.println("Can not read Estimtes.");
        }

        for (int iter_real = 0; iter_real < mruiData.getOriginalLength(); iter_real++) {
            tmpSig[0][iter_real] = estimates[sigNumber][0][iter_real];
            tmpSig[1][iter_real] = estimates[sigNumber][1][iter_real];
        }
        return tmpSig;
    }

    /**
     * Copies the first length points of estimate into slot sigNumber, so each row of estimate must
     * hold at least that many points.
     */
    protected void setSignalEstimate(int sigNumber, double[][] estimate) {

        System.out.println("length." + mruiData.getOriginalLength());
        for (int iter_real = 0; iter_real < mruiData.getOriginalLength(); iter_real++) {
            estimates[sigNumber][0][iter_real] = estimate[0][iter_real];
            estimates[sigNumber][1][iter_real] = estimate[1][iter_real];
        }
    }

    /*
     * Quantifies every signal of mruiData with the native QUEST fit. When a
     * background option is selected, the fit alternates with a background
     * estimation (HLSVD or Savitzky-Golay) on the residue.
     */
    public void estimateParam(boolean[][] Mask) throws Exception {

        // Logs the settings in effect; firstPoint - 1 is the number of truncated points, because
        // firstPoint counts from 1.
        System.out.println("nb of Truncated Point " + (firstPoint - 1));
        System.out.println("lastPoint  " + lastPoint);
        System.out.println("iwbeg_0    " + iwbeg_0);
        System.out.println("iwend_0    " + iwend_0);
        System.out.println("sel        " + sel);
        System.out.println("t0     " + t0);
        System.out.println("t0upp  " + t0upp);
        System.out.println("t0low  " + t0low);
        System.out.println("opt0_i " + opt0_i);
        System.out.println("phi0     " + phi0);
        System.out.println("phi0upp  " + phi0upp);
        System.out.println("phi0low  " + phi0low);
        System.out.println("phi0_i   " + phi0_i);
        System.out.println(" backsel " + backsel);
        // Without a background there is nothing to alternate with, so a single iteration runs. The
        // field keeps this value after the call.
        if (backsel == 0) {
            nbIteration = 1;
        }
        System.out.println("choiceDamping " + choiceDamping);
        System.out.println("nbIteration " + nbIteration);
        // Echo data without a user split place the echo top at half the length, so 1024 points
        // give nbPointLeft 512.
        if (isDataEcho && nbPointLeft == 0) {
            nbPointLeft = (int) Math.floor(mruiData.getOriginalLength() / 2);
        }
        System.out.println("nbPointLeft " + nbPointLeft);
        System.out.println("isDataEcho " + isDataEcho);

        mruiData.findResult();
        mruiData.result.nameOfAlgorithm = "QUEST";
        // One warning slot per iteration, written at index iter - 1 after each HLSVD background
        // estimate.
        forWarning = new boolean[nbIteration];

        // Saved because background-metabolite passes force phi0_i to 0; every main pass restores
        // the caller's choice from this copy.
        int phi0_copy = phi0_i;
        // --- change some parameters to ensure good behave
        if (lastPoint < 0) {
            lastPoint = mruiData.getOriginalLength();
        }
        int lastPointMax = (mruiData.getOriginalLength() > MAXLEN) ? MAXLEN : mruiData.getOriginalLength();
        if (lastPoint > lastPointMax) {
            lastPoint = lastPointMax;
        } 
        if (N_NoiseCalc < 0)
        {
            N_NoiseCalc = mruiData.getOriginalLength();
        }
        System.out.println("lastPoint  " + lastPoint);

        isCanceled = false;
        // sel and firstPoint are rewritten during the passes of one signal. These copies restore
        // them at the start of the next signal.
        int selLoc = sel;
        int firstpoint0 = firstPoint;
        //--- calculate the number of metabolite for background part
        int nbMetSpec = metaboliteList.getSize() - this.nbMetSpec;
        int nb_Met_It2 = metaboliteListMM.getSize();
        int nbMetCurLoc = nbMetSpec;
        // Damping bounds are computed into these arrays on the first iteration, or on every pass
        // when there is no background, and later iterations reuse them unchanged.
        double[] damplow0;
        double[] dampupp0;
        damplow0 = new double[nbMetSpec];
        dampupp0 = new double[nbMetSpec];
        // The field is cleared here, so a later estimateParam call and calculAddError both see 0.
        this.nbMetSpec = 0;
        int nbMetFull = metaboliteList.getSize();

        mruiData.findResult();
        mruiData.result.nameOfAlgorithm = "QUEST";

        // Truncation step between iterations. With firstpoint0 10 and nbIteration 3 the quotient
        // is 5, so nStep is 5; a quotient of 1 or less gives 1. With nbIteration 1 the float
        // division by zero yields infinity, and nStep becomes Integer.MAX_VALUE.
        int nStep = (float) firstpoint0 / (nbIteration - 1) > 1 ? Math.round((float) firstpoint0 / (nbIteration - 1)) : 1;

        // Buffers shared across passes: the first holds the latest background model signal, the
        // copy holds the signal actually given to the fit, and _It2 holds the residue left by the
        // previous pass.
        double[][] tmpSig_Nobackground = new double[2][mruiData.getOriginalLength()];
        double[][] tmpSig_Nobackground_copy = new double[2][mruiData.getOriginalLength()];
        double[][] tmpSig_Nobackground_It2 = new double[2][mruiData.getOriginalLength()];
        estimates = new double[mruiData.getSignalsNb()][2][mruiData.getOriginalLength()];
        int cas_backSig; // number of results, including the background model when fitted simultaneously
        // In simultaneous mode the background model counts as one more result entry, so zero
        // results for masked voxels are one entry longer.
        if (backsel == 1) {
            cas_backSig = nbMetFull + 1;
        } else {
            cas_backSig = nbMetFull;
        }
        for (int SigNum = 0; SigNum < mruiData.getSignalsNb(); SigNum++)
        {            
            String message = "Quantifying signal " + (SigNum + 1) + " out of " + mruiData.getSignalsNb() + "...";
            // A single signal reports 1. With several signals the index of the signal being
            // started is reported, so the last report is count - 1.
            int progres = (mruiData.getSignalsNb() > 1) ? (SigNum) : 1;
            if (progressBar != null) {
                progressBar.setMessageAndValue(message, progres);
            }
            System.out.println(message);
            sel = selLoc;
            firstPoint = firstpoint0;
           
            // iter counts iterations from 1. The pass loop stops once iter equals the sentinel
            // iterMax (-1), which is set on the last pass, for a masked voxel and for an empty
            // basis.
            int iter = 1;
            int iterMax = -1;
            Metabolite metabolite = new Metabolite();
            new MetaboliteList();
            nbMetCurLoc = metaboliteList.getSize();
            nb_Met_It2 = metaboliteListMM.getSize();
            int nbPeaks = this.metaboliteList0.getNbPeaks();
            this.metaboliteList0.getNbPerMet();
            int[] nbPerMet_It2 = new int[nb_Met_It2];
            int nbPeaks_It2 = metaboliteListMM.getNbPeaks();
            nbPerMet_It2 = metaboliteListMM.getNbPerMet();
            double[][] Signal = new double[nbMetCurLoc][this.mruiData.getOriginalLength()];
            double[][][] signal_b = new double[nbMetCurLoc][2][this.mruiData.getOriginalLength()];
            double[][] initParamPeak = new double[7][nbPeaks];
            int[] nbPerMet = metaboliteList.getNbPerMet();

            double t0Loc = 0;
            if (iter == 1) {
                t0Loc = T0;
            } else {
                t0Loc = t0;
            }
            
            // The basis is generated once per signal, before the passes, with T0 as the delay.
            // Echo mode passes nbPointLeft so that the basis covers both sides of the echo top.
            if (isDataEcho) {
                signal_b = metaboliteList.getSignals(this.mruiData.getOriginalLength(), nbPointLeft, this.mruiData.stepTime, 0.0, t0Loc, true, this.metaboliteNameList);
            } else {
                System.out.println("length= " + mruiData.getOriginalLength());
                signal_b = metaboliteList.getSignals(this.mruiData.getOriginalLength(), this.mruiData.stepTime, 0.0, t0Loc, this.metaboliteNameList);
            }
            
            // Measured signal of this index. This method only reads it, while copies and residues
            // feed the passes.
            double[][] tmpSig = this.mruiData.getSignal(SigNum);
            // These arrays span the whole basis. Each pass writes only its slice from beginPeak to
            // endPeak, so the main and background groups fill disjoint parts.
            double[] freqStart = new double[nbMetCurLoc];
            double[] dampStart = new double[nbMetCurLoc];
            double[] dampeStart = new double[nbMetCurLoc];
            double[] phasStart = new double[nbMetCurLoc];
            double[] ampStart = new double[nbMetCurLoc];
            int[] FormeInit = new int[nbMetCurLoc];
            double[] AmplRes = new double[nbMetCurLoc];
            double[] DampRes = new double[nbMetCurLoc];
            double[] PhasRes = new double[nbMetCurLoc];
            double[] FreqRes = new double[nbMetCurLoc];
            double[] DampeRes = new double[nbMetCurLoc];
            double[] EAmpl = new double[nbMetCurLoc];
            double[] EDamp = new double[nbMetCurLoc];
            double[] EPhas = new double[nbMetCurLoc];
            double[] EFreq = new double[nbMetCurLoc];
            double[] EDampe = new double[nbMetCurLoc];
            int[] FormeRes = new int[nbMetCurLoc];
            double[] MinDamping = new double[nbMetCurLoc];
            metaboliteList.getMeanDamp();
            double[] MeanDamping = new double[nbMetCurLoc];
            metaboliteList.getMeanDampr();
            int[] macroNameIsNull = new int[nbMetCurLoc];

            // Each iteration starts with the main group. When background metabolites exist, a
            // second pass on them follows before the background is modelled.
            boolean isMainMet = true;
            while (iter != iterMax) {
                System.out.println("--------------  ITERATION " + iter);
                System.out.println("--------------  nb of Truncated point: " + (firstPoint - 1));
                int nbMetCurLoc_It;
                int nbPeaks_It;
                int[] tmpnbPerMet;
                MetaboliteList Met_ptr;
                List MetNamelist_ptr;
                int beginPeak;
                int endPeak;
                // The main slice is the first nbMetCurLoc - nb_Met_It2 basis entries, and the
                // background group is taken as the last nb_Met_It2 entries. Background metabolites
                // are therefore expected at the end of the loading order.
                if (isMainMet) {
                    beginPeak = 0;
                    endPeak = nbMetCurLoc - nb_Met_It2;
                    nbMetCurLoc_It = endPeak;
                    nbPeaks_It = nbPeaks;
                    tmpnbPerMet = nbPerMet;
                    Met_ptr = metaboliteList0; // all metabolite except the metabolite for background fitting              
                    MetNamelist_ptr = this.metaboliteName0List;
                    phi0_i = phi0_copy;
                } else {
                    beginPeak = nbMetCurLoc - nb_Met_It2;
                    endPeak = nbMetCurLoc;
                    nbMetCurLoc_It = nb_Met_It2;
                    nbPeaks_It = nbPeaks_It2;
                    tmpnbPerMet = nbPerMet_It2;
                    Met_ptr = metaboliteListMM;
                    MetNamelist_ptr = this.metaboliteNameextraList;
                    // the zero order phase is not estimated for the background fitting
                    phi0_i = 0;
                    // The zero-order phase is held at Phi0 and not estimated during this pass.
                    phi0 = Phi0;

                }
                Vector PointerList = new Vector();
                nbMetCurLoc = metaboliteList.getSize();
                // priors
                int[][] ampPrior = new int[nbMetCurLoc_It][3];
                // Each prior row holds a type code, a 1-based reference index and a third entry;
                // rows follow the order of the pass's group.
                int[][] dampPrior = new int[nbMetCurLoc_It][3];
                int[][] dampePrior = new int[nbMetCurLoc_It][3];
                int[][] freqPrior = new int[nbMetCurLoc_It][3];
                int[][] phasePrior = new int[nbMetCurLoc_It][3];
                double[] ampPriorvalue = new double[nbMetCurLoc_It];
                double[] dampPriorvalue = new double[nbMetCurLoc_It];
                double[] dampePriorvalue = new double[nbMetCurLoc_It];
                double[] freqPriorvalue = new double[nbMetCurLoc_It];
                double[] phasePriorvalue = new double[nbMetCurLoc_It];

                // boundaries
                double[] ampLo = new double[nbMetCurLoc_It]; //-
                double[] dampLo = new double[nbMetCurLoc_It]; //-
                double[] dampeLo = new double[nbMetCurLoc_It]; //-
                double[] freqLo = new double[nbMetCurLoc_It]; //-
                double[] phasLo = new double[nbMetCurLoc_It]; //-
                double[] ampHi = new double[nbMetCurLoc_It]; //+
                double[] dampHi = new double[nbMetCurLoc_It]; //+  
                double[] dampeHi = new double[nbMetCurLoc_It]; //+ 
                double[] freqHi = new double[nbMetCurLoc_It]; //+ 
                double[] phasHi = new double[nbMetCurLoc_It]; //+ 

                // flag the macromolecule metabolites
                for (int i = 0; i < nbMetCurLoc_It; i++) {
                    // Marks with 1 every position i whose name in metaboliteNameList is a
                    // macromolecule name. The flags reach the result together with the background
                    // signal.
                    for (int j = 0; j < this.macroNameList.size(); j++) {
                        if (this.macroNameList.get(j).toString().equals(metaboliteNameList.get(i).toString())) {
                            macroNameIsNull[i] = 1;
                        }
                    }
                }

                System.out.println("--------------   # Metabolites= " + (nbMetCurLoc - nb_Met_It2));

                double[][] signalsRe = new double[nbMetCurLoc_It][mruiData.getOriginalLength()];
                double[][] signalsIm = new double[nbMetCurLoc_It][mruiData.getOriginalLength()];
                double[][] initParamPeak2 = new double[7][nbPeaks_It];
                // For MRSI data the mask is indexed [column][row], with dataWidthForMrsi entries
                // per row: width 16 and signal 35 read Mask[3][2]. A false entry stores zero
                // results and an empty background, then ends this signal through the sentinel.
                if (Mask != null) {
                    int dataWidthForMrsi = mruiData.dataWidthForMrsi;
                    int dataHeightForMrsi = mruiData.dataHeightForMrsi;
                    if (!Mask[SigNum % dataWidthForMrsi][SigNum / dataWidthForMrsi]) {
                        double[] zeroRes = new double[cas_backSig];
                        mruiData.result.addFID(0, mruiData.stepTime);
                        mruiData.result.setResultAt(SigNum, zeroRes, zeroRes, zeroRes, zeroRes, zeroRes);
                        mruiData.result.setResultErrorAt(SigNum, zeroRes, zeroRes, zeroRes, zeroRes, zeroRes);
                        mruiData.result.setSingularValuesAt(SigNum, zeroRes);
                        mruiData.result.setBackSignal(new double[2][mruiData.getOriginalLength()], backsel, macroNameIsNull);
                        iter = iterMax;
                        continue;
                    }
                }
                // The noise estimate uses the points above 90 % of the length; for 1024 points
                // that is indices 922 to 1023, or 102 points. Each part is centred on its own
                // mean, and the level is the square root of the summed squares over twice that
                // count.
                double noiseSumSq = 0;
                double noiseMeanRe = 0;
                double noiseMeanIm = 0;
                int nbNoisePoints = 0;
                // Every pass starts by fitting the measured signal; background subtraction or the
                // previous residue may replace it below.
                for (int it1 = 0; it1 < mruiData.getOriginalLength(); it1++) {
                    tmpSig_Nobackground_copy[0][it1] = tmpSig[0][it1];
                    tmpSig_Nobackground_copy[1][it1] = tmpSig[1][it1];
                }
                //---- measurement of the noise on the last 10% of the signal
                for (int it1 = mruiData.getOriginalLength() - 1; it1 > (mruiData.getOriginalLength() * .9); it1--) {
                    noiseMeanRe += tmpSig[0][it1];
                    noiseMeanIm += tmpSig[1][it1];
                    nbNoisePoints = nbNoisePoints + 1;
                }
                noiseMeanRe = noiseMeanRe / nbNoisePoints;
                noiseMeanIm = noiseMeanIm / nbNoisePoints;
                for (int i1 = mruiData.getOriginalLength() - 1; i1 > (mruiData.getOriginalLength() * .9); i1--) {
                    noiseSumSq = noiseSumSq + Math.pow((tmpSig[0][i1] - noiseMeanRe), 2) + Math.pow((tmpSig[1][i1] - noiseMeanIm), 2);
                }
                //--- calculate noise level
                double NoiseLevel = Math.sqrt(noiseSumSq / (2 * nbNoisePoints));

                // Copies the pass's slice of basis signals, offset by beginPeak, into the rows
                // handed to the fit.
                for (int i = 0; i < nbMetCurLoc_It; i++) {
                    for (int it2 = 0; it2 < mruiData.getOriginalLength(); it2++) {
                        signalsRe[i][it2] = signal_b[i + beginPeak][0][it2];
                        signalsIm[i][it2] = signal_b[i + beginPeak][1][it2];
                    }
                }
                // Seven parameter rows covering every peak of the pass's group, taken from that
                // group's metabolite list.
                for (int i = 0; i < 7; i++) {
                    double[] tmpPeak = Met_ptr.getParams(i);
                    for (int it2 = 0; it2 < nbPeaks_It; it2++) {

                        initParamPeak2[i][it2] = tmpPeak[it2];
                    }
                }

                // Without a background, the loop ends on the last iteration once no
                // background-metabolite pass is left: at once when there are no such metabolites,
                // otherwise during their pass.
                if (backsel == 0) {
                    if (((nb_Met_It2 > 0) & (!isMainMet)) | (nb_Met_It2 == 0)) {
                        if (iter == this.nbIteration) {
                            iter = iterMax;
                        }
                        Mrui.logger.info("Normal");
                    }
                } else if (backsel == 1 | backsel == 2) {
                    // From the second iteration on, a background model is available from the
                    // previous iteration.
                    if (iter >= 2) {
                        // In background modes the last iteration is reached only after the
                        // background-metabolite pass, when such metabolites exist. The first
                        // pass is always the background-free one, so fewer than 2 iterations
                        // end at the second.
                        if ((iter >= this.nbIteration) & (((nb_Met_It2 > 0) & (!isMainMet)) | (nb_Met_It2 == 0))) {
                            iter = iterMax;
                        }
                        if (backsel == 2 | backsel == 1) {

                            // The model signal comes from the metabolite built by the previous
                            // background estimate. The HLSVD model is evaluated with nbPointLeft
                            // and the echo flag, the Savitzky-Golay model with form code 2.
                            if (useHLSVD) {
                                tmpSig_Nobackground = metabolite.getSignal(this.mruiData.getOriginalLength(), this.nbPointLeft, this.mruiData.stepTime, 0.0, 0.0, isDataEcho);
                            } else {
                                tmpSig_Nobackground = metabolite.getSignal(this.mruiData.getOriginalLength(), mruiData.stepTime, 0.0, 0.0, 2);
                            }
                            
                            // Simultaneous mode stops after this pass.
                            if (backsel == 1) {
                                iter = iterMax;
                            }
                            
                            if (backsel == 2) {
                                // Iterative mode fits the measured signal minus this background
                                // model. The k0 factors equal 1, so the model is subtracted
                                // unscaled.
                                for (int locIter = 0; locIter < mruiData.getOriginalLength(); locIter++) {
                                    double delt = T0 / 1000.0 + locIter * mruiData.stepTime / 1000.0;
                                    double k1 = 1.0;
                                    if ((Math.abs(this.mruiData.getTransmitterFrequency() - 127722280.2) <= 12772228.02)
                                            && (locIter > 4 * firstpoint0)) {
                                        double k0 = 1.0;
                                    }

                                    double k0 = 1.0;
                                    tmpSig_Nobackground[0][locIter] = tmpSig_Nobackground[0][locIter] * k0;
                                    tmpSig_Nobackground[1][locIter] = tmpSig_Nobackground[1][locIter] * k0;
                                    
                                    // subtract the background ==> residual signal
                                    tmpSig_Nobackground_copy[0][locIter] = tmpSig[0][locIter] - tmpSig_Nobackground[0][locIter];
                                    tmpSig_Nobackground_copy[1][locIter] = tmpSig[1][locIter] - tmpSig_Nobackground[1][locIter];
                                }
                            }
                        }
                    }
                    System.out.println(" INFO : option Background Handling is on");
                }
                // The background-metabolite pass fits the residue of the main pass instead of the
                // measured signal.
                if (!isMainMet) {
                    for (int locIter = 0; locIter < mruiData.getOriginalLength(); locIter++) {
                        tmpSig_Nobackground_copy[0][locIter] = tmpSig_Nobackground_It2[0][locIter];
                        tmpSig_Nobackground_copy[1][locIter] = tmpSig_Nobackground_It2[1][locIter];
                    }
                }

                // Output names and concentration strings are rebuilt on every pass from the full
                // basis, in loading order.
                outMetaboliteList = metaboliteList.getNameList(this.metaboliteNameList);
                PointerList.clear();
                PointerList = Met_ptr.getNameList(this.metaboliteNameList);

                outConcentrationList.clear();
                for (int i = 0; i < outMetaboliteList.size(); i++) {
                    outConcentrationList.add(new String(metaboliteList.getMetabolite((String) outMetaboliteList.get(i)).getConcentration()));
                }

                // Start values (frequency 1e-6, everything else 0) are set only in the first
                // iteration. Later iterations start from the previous fit through
                // updateParameterValue.
                if (iter == 1) {
                    for (int i = 0; i < nbMetCurLoc_It; i++) {
                        freqStart[i] = 1.0e-6;
                        dampStart[i] = -0.0;
                        dampeStart[i] = -0.0;
                        phasStart[i] = 0.0;
                        ampStart[i] = 0.0;
                        FormeInit[i] = 0;
                    }
                }

                if (nbMetCurLoc_It > 0) {

                    //*************   set boundaries for basis matrix **********
                    fillBounds("A", ampLo, ampHi, mruiData.stepTime, nbMetCurLoc_It, 0, isMainMet);
                    //*************   set the min-max boundaries for damping **********    

                    if ((iter == 1) | (backsel == 0)) {
                        // Damping bounds come from an HLSVD of the signal about to be fitted and
                        // from the basis dampings of the group; see fillBounds.
                        fillBounds("D", damplow0, dampupp0, mruiData.stepTime, nbMetCurLoc_It, tmpSig_Nobackground_copy, Met_ptr, isMainMet);
                    }

                    // Damping and extra damping share the same bounds.
                    for (int i = 0; i < nbMetCurLoc_It; i++) {
                        dampHi[i] = dampupp0[i];
                        dampeHi[i] = dampupp0[i];
                        dampLo[i] = damplow0[i];
                        dampeLo[i] = damplow0[i];
                    }
                    // fill boundary frequencies
                    fillBounds("F", freqLo, freqHi, mruiData.stepTime, nbMetCurLoc_It, 0, isMainMet);
                    //*************   set boundaries for zero order phase  **********
                    fillBounds("P", phasLo, phasHi, mruiData.stepTime, nbMetCurLoc_It, 0, isMainMet);

                    // *************   set the relation for the metabolite (fit prior)    **********                    
                    for (int iter1 = 0; iter1 < nbMetCurLoc_It; iter1++) {
                        // Phase priors default to type -2 with zero reference; setPhaseList then
                        // frees the listed metabolites.
                        phasePrior[iter1][0] = -2;
                        for (int iter2 = 1; iter2 < 3; iter2++) {
                            phasePrior[iter1][iter2] = 0;
                        }
                    }
                    // Only column 2 and the values are cleared here; columns 0 and 1 still hold
                    // their zero allocation.
                    for (int iter1 = 0; iter1 < nbMetCurLoc_It; iter1++) {
                        for (int iter2 = 2; iter2 < 3; iter2++) {
                            int[] tabA = ampPrior[iter1];
                            int[] tabDe = dampPrior[iter1];
                            int[] tabDep = dampePrior[iter1];
                            int[] tabF = freqPrior[iter1];
                            tabF[iter2] = 0;
                            tabDep[iter2] = 0;
                            tabDe[iter2] = 0;
                            tabA[iter2] = 0;
                        }
                        phasePriorvalue[iter1] = 0.0;
                        freqPriorvalue[iter1] = 0.0;
                        dampePriorvalue[iter1] = 0.0;
                        dampPriorvalue[iter1] = 0.0;
                        ampPriorvalue[iter1] = 0.0;
                    }

                    //********  get the forms of the peaks (Lorentzian, gaussian,ECTI etc)                      
                    int[] typepeaks = metaboliteList.getFormList(MetNamelist_ptr, nbMetCurLoc_It);
                    // The loop starts at 1, so the first metabolite is reference 1 for all the
                    // others.
                    if (choiceDamping) {
                        System.out.println("ENTER IN CHOICEDAMPING");
                        for (int p = 1; p < nbMetCurLoc_It; p++) {
                            dampPrior[p][0] = 2;
                            dampePrior[p][0] = 2;
                            dampPrior[p][1] = 1;
                            dampePrior[p][1] = 1;
                            dampPriorvalue[p] = 1;
                            dampePriorvalue[p] = 1;
                        }
                    }

                    // Runs after fillBounds, so soft relations can overwrite the amplitude and
                    // frequency bounds set above.
                    setPrior(this.PriorRelation,
                            ampPrior, dampPrior, dampePrior, freqPrior,
                            ampPriorvalue, dampPriorvalue, dampePriorvalue, freqPriorvalue,
                            ampLo, ampHi,
                            freqLo, freqHi, Met_ptr, isMainMet);

                    // Applied after setPrior, so when both names belong to the group it replaces
                    // any user amplitude relation on NAAG in the first iteration and clears that
                    // row in later ones.
                    applyPriorNAA("NAAG", "NAA", Met_ptr, ampPrior, ampPriorvalue, iter, firstpoint0, isMainMet);

                    // Runs after the frequency bounds have been set, so the ERETIC entry can widen
                    // them.
                    setPhaseList(this.PriorSet, phasePrior, phasLo, phasHi, freqLo, freqHi, Met_ptr, isMainMet);

                    int[] iwbeg = new int[nbMetCurLoc_It];
                    int[] iwend = new int[nbMetCurLoc_It];
                    int coef;
                    int wid = 1;

                    if (iter == -5) {
                        iwbeg[0] = 1;
                        coef = 4;
                        if (coef * firstpoint0 < mruiData.getOriginalLength()) {
                            iwend[0] = coef * firstpoint0;
                        } else {
                            iwend[0] = mruiData.getOriginalLength();
                        }
                    } else {
                        iwbeg[0] = iwbeg_0;
                        iwend[0] = iwend_0;
                    }

                    for (int p = 0; p < nbMetCurLoc_It; p++) {
                        iwbeg[p] = 0;
                        iwend[p] = 0;

                        // Form 2 marks a basis entry loaded from an mrui file. The flag set here
                        // blocks delay estimation just below.
                        if (typepeaks[p] == 2) {
                            isMruiMetabolite = true;
                            if (dataLineshape == 1) {
                                typepeaks[p] = 1;
                            }
                        }
                    }

                    // Delay estimation is refused while any basis entry comes from an mrui file.
                    if (opt0_i == 1) {
                        if (isMruiMetabolite) {
                            System.out.println("estimateParam T0 can not be estimated...");
                            throw new Exception("T0 can not be estimated when using mrui file in the metabolite list");
                        }
                    }
                    // The elapsed milliseconds of the native call are stored with the results
                    // through addFID.
                    Date startTime = new Date();
                    try {
                        // Fits the current slice. The outputs are indexed from 0 within the slice
                        // and are read from the fields filled by the set* methods.
                        int questResult = this.questQuantitation(lastPoint, nbPointLeft, nbMetCurLoc_It, firstPoint, signalsRe, signalsIm, ampPrior, dampPrior, dampPrior, freqPrior, phasePrior, ampPriorvalue, dampPriorvalue, dampPriorvalue, freqPriorvalue, phasePriorvalue, phi0_i, phi0, phi0low, phi0upp, opt0_i, t0, t0low, t0upp,
                                typepeaks, ampLo, dampLo, dampeLo, freqLo, phasLo, ampHi, dampHi, dampeHi, freqHi, phasHi, iwbeg, iwend, tmpSig_Nobackground_copy, mruiData.stepTime, freqStart, dampStart, dampeStart, phasStart, ampStart, 1.0, sel, initParamPeak2, nbPeaks_It, tmpnbPerMet);
                        
                        // Timing section
                        Date endTime = new Date();
                        long delay = endTime.getTime() - startTime.getTime();
                        Mrui.logger.info("delay=" + delay);
                        // j walks the native outputs from 0 while k writes them at the slice
                        // position. After five main metabolites, for example, the background group
                        // writes k from 5 with j from 0.
                        int j = 0;

                        //---- fill information of Results after the fitting
                        for (int k = beginPeak; k < (endPeak); k++) {
                            // The native fit returns frequencies in kHz. Multiplying by stepTime
                            // (ms) gives cycles per sample, the scale the result object expects.
                            FreqRes[k] = freqRes[j] * mruiData.stepTime;
                            FormeRes[k] = typepeaks[j];
                            // Form 0, and form 2 when dataLineshape is 0, scale the fitted damping
                            // linearly by stepTime: 0.04 with stepTime 0.5 gives 0.02. Other forms
                            // take the signed square root of its magnitude times stepTime, so
                            // -0.04 gives -0.1.
                            if (typepeaks[j] != 0 && !(typepeaks[j] == 2 && dataLineshape == 0)) {
                                DampRes[k] = ((dampRes[j] < 0) ? -mruiData.stepTime : mruiData.stepTime)
                                        * Math.sqrt(Math.abs(dampRes[j]));
                                DampeRes[k] = ((dampeRes[j] < 0) ? -mruiData.stepTime : mruiData.stepTime)
                                        * Math.sqrt(Math.abs(dampeRes[j]));
                            } else {
                                DampRes[k] = dampRes[j] * mruiData.stepTime;
                                DampeRes[k] = dampeRes[j] * mruiData.stepTime;    
                            }
                            
                            if (typepeaks[j] != 0
                                    && !(typepeaks[j] == 2 && dataLineshape == 0)) {

                                // Damping errors follow the same form split: square root of the
                                // magnitude for the non-linear forms, linear scaling otherwise.
                                EDamp[k] = Math.sqrt(Math.abs(EdampRes[j] * mruiData.stepTime * mruiData.stepTime));
                                EDampe[k] = Math.sqrt(Math.abs(EdampeRes[j] * mruiData.stepTime * mruiData.stepTime));
                            } else {
                                EDamp[k] = EdampRes[j] * mruiData.stepTime;
                                EDampe[k] = EdampeRes[j] * mruiData.stepTime;
                            }
                            
                            EFreq[k] = EfreqRes[j] * mruiData.stepTime;
                            // Phases and their errors arrive in degrees and are stored in radians.
                            PhasRes[k] = phasRes[j] * Math.PI / 180;
                            EPhas[k] = EphasRes[j] * Math.PI / 180;
                            AmplRes[k] = amplRes[j];
                            System.out.println("a [" + k + "] =" + AmplRes[k]);
                            EAmpl[k] = EamplRes[j];
                            j++;
                        }
                        
                        // Output names come from metaboliteNameList by position, one for each
                        // entry of outMetaboliteList.
                        String[] metaboliteOutName = new String[outMetaboliteList.size()];
                        for (int g = 0; g < outMetaboliteList.size(); g++) {
                            metaboliteOutName[g] = metaboliteNameList.get(g).toString();
                        }
                        // In the no-background mode, after the background-metabolite pass, the
                        // residue of the measured signal is kept and the iteration counter
                        // advances, which ends the loop at the next check.
                        if (((backsel == 0)
                                & ((!isMainMet)
                                & (nb_Met_It2 > 0)) & (iter > 0))) {
                            tmpSig_Nobackground_It2 = calculateResFID(tmpSig, signal_b, AmplRes, FreqRes, DampRes, DampeRes, PhasRes, FormeRes, T0, nbPointLeft, nbMetCurLoc_It, iter, beginPeak, isMainMet);
                            iter++;
                            System.out.println("*******************************************************iteration== " + iter);
                        }

                        //--- residue used for the fit of the background metabolites
                        if ((backsel == 0 & (isMainMet & nb_Met_It2 > 0))) {
                            // After the main pass, the residue of the fitted signal becomes the
                            // input of the background-metabolite pass, and the truncation is
                            // halved with a floor of 1: 9 becomes 4, and 1 stays 1.
                            tmpSig_Nobackground_It2 = calculateResFID(tmpSig_Nobackground_copy, signal_b, AmplRes, FreqRes, DampRes, DampeRes, PhasRes, FormeRes, T0, nbPointLeft, nbMetCurLoc_It, iter, beginPeak, isMainMet);
                            firstPoint = (int) Math.max(Math.floor(firstPoint / 2), 1);
                            isMainMet = false;
                        }

                        if (backsel == 1 | backsel == 2) {
                            if (iter >= 1) {
                                // The start values for the next iteration are the raw native
                                // outputs, taken before unit conversion.
                                updateParameterValue(ampStart, freqStart, dampStart, dampeStart, phasStart, t0, amplRes, freqRes, dampRes, dampeRes, phasRes, T0, nbMetCurLoc_It);
                                System.out.println("Calculate the signal RESIDUE ......");
                                if (isMainMet & nb_Met_It2 > 0) {
                                    // Same hand-over to the background-metabolite group as in the
                                    // no-background mode, computed from the measured signal.
                                    tmpSig_Nobackground_It2 = calculateResFID(tmpSig, signal_b, AmplRes, FreqRes, DampRes, DampeRes, PhasRes, FormeRes, T0, nbPointLeft, nbMetCurLoc_It, iter, beginPeak, isMainMet);
                                    firstPoint = (int) Math.max(Math.floor(firstPoint / 2), 1);
                                    isMainMet = false;

                                } else {
                                    // Once every group of this iteration has been fitted, the
                                    // residue models the background. After a background-metabolite
                                    // pass the whole basis is subtracted; otherwise only the main
                                    // slice.
                                    if (!isMainMet) {
                                        tmpSig_Nobackground_It2 = calculateResFID(tmpSig, signal_b, AmplRes, FreqRes, DampRes, DampeRes, PhasRes, FormeRes, T0, nbPointLeft, nbMetCurLoc, iter, 0, isMainMet);
                                    } else {
                                        tmpSig_Nobackground_It2 = calculateResFID(tmpSig, signal_b, AmplRes, FreqRes, DampRes, DampeRes, PhasRes, FormeRes, T0, nbPointLeft, nbMetCurLoc_It, iter, 0, isMainMet);
                                    }
                                    // Default damping threshold for the HLSVD purge, replaced
                                    // below by an automatic or a user value.
                                    double threshold = 30;

                                    // Automatic threshold, computed only when the transmitter
                                    // frequency is at most 298018653.8 Hz: the mean of the
                                    // component dampings strictly between 0 and 40, from an HLSVD
                                    // of the measured signal. Dampings of 10, 25, 50 and -3 give
                                    // 17.5, and 20 is used when none qualifies.
                                    if ((mruiData.getTransmitterFrequency() <= 298018653.8) && (backgroundThres_Mode == 0)) {
                                        // threshold taken as the mean damping of the narrow HLSVD components
                                        double thresholdtmp = 0;
                                        Metabolite metaboliteLoc;
                                        // Signals of up to 2048 points use half their length as
                                        // start and every point; longer ones use 1024 and 2048.
                                        if (mruiData.getOriginalLength() < 2049) {
                                            metaboliteLoc = preproSVD(0, mruiData.getSignal(SigNum), mruiData.getOriginalLength() / 2, 10, mruiData.getOriginalLength(), true, false, 1.0, false);
                                        } else {
                                            metaboliteLoc = preproSVD(0, mruiData.getSignal(SigNum), 1024, 10, 2048, true, false, 1.0, false);
                                        }

                                        int tracker = 0;
                                        double[] dampingTem = metaboliteLoc.getParams(3);
                                        for (int p = 0; p < metaboliteLoc.getSize(); p++) {
                                            if (dampingTem[p] > 0 && dampingTem[p] < 40) {
                                                thresholdtmp = thresholdtmp + dampingTem[p];
                                                tracker++;
                                            }
                                        }

                                        if (tracker == 0) {
                                            tracker = 1;
                                            thresholdtmp = 20;
                                        }
                                        if (metaboliteLoc.getSize() == 0) {
                                            thresholdtmp = 20;
                                            tracker = 1;
                                        }
                                        threshold = thresholdtmp / tracker;
                                    }

                                    if (useHLSVD) {
                                        if (backgroundSVD_Mode == 0) {
                                            System.out.println("Background SVD Model handled automatically");
                                            // Automatic Hankel settings: within ±10 % of
                                            // 468315027.4 Hz they are fixed at 1024 points, 512
                                            // rows and 22 components. Elsewhere they scale with
                                            // the initial truncation: firstpoint0 30 gives 60
                                            // rows, 120 points and 9 components, with components
                                            // capped at 20, and the automatic threshold is
                                            // doubled.
                                            if (Math.abs(this.mruiData.getTransmitterFrequency() - 468315027.40000004) <= 46831502.74) // 11T
                                            {
                                                backMatrix_Pts = 1024;
                                                backMatrix_nbRow = 512;
                                                backMatrix_nbCompo = 22;
                                                if (backgroundThres_Mode == 0) {
                                                    System.out.println("case 11T meanDamping=" + threshold + " threshold automatically set up ");
                                                } else {
                                                    System.out.println("case 11T meanDamping=" + backgroundThres + " threshold set up by the user  ");
                                                    threshold = backgroundThres;
                                                }
                                            } else {
                                                backMatrix_nbRow = (int) Math.floor(firstpoint0 * 2);
                                                backMatrix_Pts = (int) (Math.floor(firstpoint0) * 4);
                                                backMatrix_nbCompo = ((int) Math.floor(firstpoint0 * .3) >= 20) ? 20 : (int) Math.floor(firstpoint0 * .3);
                                                if (backgroundThres_Mode == 0) {
                                                    threshold = 2 * threshold;
                                                    System.out.println("case < 11T meanDamping=" + threshold + " threshold automatically calculated ");
                                                } else {
                                                    threshold = backgroundThres;
                                                    System.out.println("case < 11T meanDamping=" + backgroundThres + " threshold set up by the user ");
                                                }

                                            }
                                        } else {
                                            System.out.println("Background SVD Modelling using user supplied parameters");
                                            if (backgroundThres_Mode == 0) {
                                                System.out.println("meanDamping=" + threshold + " threshold automatically set up ");
                                            } else {
                                                threshold = backgroundThres;
                                                System.out.println("meanDamping=" + backgroundThres + " threshold set up by the user  ");
                                            }
                                        }
                                        System.out.println(" Hankel Matrix nb Points " + backMatrix_Pts + " nb Row " + backMatrix_nbRow + " nb Component " + backMatrix_nbCompo);
                                        System.out.println("iteration === " + iter + "nbIteration");
                                        // Index iter - 1 requires iter to be at most nbIteration
                                        // here. The returned flag reports a negative HLSVD damping
                                        // in the residue.
                                        forWarning[iter - 1] = false;
                                        metabolite = new Metabolite();
                                        // A fresh metabolite receives the purged components. With
                                        // backsel 1, preproSVD also adds it to the basis as
                                        // BackModel.
                                        forWarning[iter - 1] = preproSVD(metabolite, backsel, tmpSig_Nobackground_It2, backMatrix_nbRow, backMatrix_nbCompo, backMatrix_Pts, true, false, NoiseLevel, true, threshold);
                                    } else {
                                        System.out.println("iteration === " + iter + "nbIteration");
                                        // The default range is written into the fields, so it also
                                        // applies to later signals.
                                        if (startSav == 1 && endSav == 1) {
                                            startSav = mruiData.getOriginalLength() * 1 / 8;
                                            endSav = mruiData.getOriginalLength() / 2;
                                        }
                                        // The filtered residue becomes the background model read
                                        // at the next iteration.
                                        metabolite = SavitzkyGolay(mruiData.getOriginalLength(), tmpSig_Nobackground_It2, startSav, endSav);
                                    }

                                    iter = iter + 1;
                                    if (backsel == 1) {
                                        nbMetCurLoc = nbMetCurLoc + 1; // background model added to the metabolites
                                    }
                                    // Next iteration: the truncation shrinks by nStep and drops to
                                    // 1 once iter reaches 1 + round(firstpoint0 / nStep). With
                                    // firstpoint0 10 and nStep 5, iteration 2 uses 5 and iteration
                                    // 3 uses 1.
                                    firstPoint = firstpoint0 - nStep * (iter - 1);
                                    if (iter >= 1 + Math.round((float) firstpoint0 / nStep)) {
                                        firstPoint = 1;
                                    }
                                    
                                    // Each new iteration starts again with the main group.
                                    isMainMet = true;
                                }
                            }
                            int miseAjourbis = (mruiData.getOriginalLength() > 32768) ? 32768
                                    : mruiData.getOriginalLength();
                            if (lastPoint > miseAjourbis) {
                                lastPoint = miseAjourbis;
                                Mrui.logger.info("lastPoint > min(32768,length(signal)) ===> is reset to this min.");
                            }
                        }
                        // The error matrix is handed over after every pass, not only the last one.
                        mruiData.result.setCompleteError(errors);

                        int varIter = 0;
                        int varIter0 = 0;
                        int varIter_Corr = 0;
                        double general_var = 0;
                        int varIterXX = 0;

                        // Only the final pass writes the correlation file and the results.
                        if (iter == iterMax) {
                            try {
                                SimpleDateFormat format = new SimpleDateFormat("MM-dd_HH_mm_ss");
                                Date date = new Date();
                                String basefile;
                                String Filefichier;
                                Filefichier = mruiData.getNameOfFile();
                                String readme;
                                // The file sits next to the data file: the part after the last "/"
                                // loses its last five characters and gains "_Correlation.txt", so
                                // "/d/scan.mrui" gives "/d/scan_Correlation.txt". It is opened for
                                // appending.
                                int deb = Filefichier.lastIndexOf("/") + 1;
                                Filefichier.substring(deb, Filefichier.length() - 5);
                                basefile = Filefichier.substring(deb, Filefichier.length() - 5);
                                readme = Filefichier.substring(0, deb);
                                Filefichier = readme + basefile + "_Correlation.txt";

                                FileWriter fw = new FileWriter(Filefichier, true);
                                BufferedWriter bw = new BufferedWriter(fw);
                                String param = "  ";
                                String parmT = "  ";

                                // For metabolites i and j and parameters h and s (0 frequency, 1
                                // phase, 2 amplitude, 3 damping), the correlation is errors[r][c]
                                // / sqrt(errors[r][r] * errors[c][c]) with r = 4i + h and c = 4j +
                                // s. With two metabolites, i 1 and h 2 give r 6 and the diagonal
                                // index 6 * 8 + 6 = 54.
                                for (int state_i = 0; state_i < nbMetCurLoc_It; state_i++) {
                                    for (int h = 0; h < 4; h++) // loop on the parameters
                                    {
                                        int iter_from_i = (4 * state_i + h) * nbMetCurLoc_It * 4 + 4 * state_i + h;
                                        for (int state_j = 0; state_j < nbMetCurLoc_It; state_j++) {
                                            int varIr = iter_from_i;
                                            for (int s = 0; s < 4; s++) {
                                                double corrterm_tp_c = errors[(4 * state_i + h) * (nbMetCurLoc_It * 4) + 4 * state_j + s]
                                                        / Math.sqrt(errors[varIr] * errors[(4 * state_j + s) * (nbMetCurLoc_It * 4) + 4 * state_j + s]);

                                                if ((h == 0)) {
                                                    param = "Freq. ";
                                                }

                                                if ((h == 1)) {
                                                    param = "Phas. ";
                                                }
                                                if ((h == 2)) {
                                                    param = "Ampl. ";
                                                }
                                                if ((h == 3)) {
                                                    param = "Damp. ";
                                                }
                                                if ((s == 0)) {
                                                    parmT = "Freq. ";
                                                }
                                                if ((s == 1)) {
                                                    parmT = "Phas. ";
                                                }
                                                if ((s == 2)) {
                                                    parmT = "Ampl. ";
                                                }
                                                if ((s == 3)) {
                                                    parmT = "Damp. ";
                                                }

                                                // only the amplitude correlations are written
                                                if ((s == 2 & h == 2)) {
                                                    // Names are offset by beginPeak, so a
                                                    // background-metabolite pass labels its rows with
                                                    // that group's names.
                                                    fw.write("   " + metaboliteOutName[state_i + beginPeak] + " - " + metaboliteOutName[state_j + beginPeak] + "  /");
                                                    fw.write(" " + param + "-" + parmT + "\t\t" + corrterm_tp_c + "\n");
                                                }
                                            }
                                        }

                                    }
                                }
                                bw.close();
                            }
                            catch (Exception ex) {
                                // Write failures are printed and do not stop the results from
                                // being stored.
                                ex.printStackTrace();
                            }

                            mruiData.result.addFID(delay, mruiData.stepTime);
                            mruiData.getFIDAt(SigNum).truncatedPoints = firstpoint0 - 1;
                            // Counts the points from the current truncation to lastPoint
                            // inclusive, so 1 to 1024 gives 1024.
                            mruiData.result.numberOfPointsInQuantitation = lastPoint - firstPoint + 1;
                            mruiData.result.setFreqSel(sel == 1);
                            mruiData.result.setNames(metaboliteOutName);
                            mruiData.result.setNPoints(N_NoiseCalc);
                            if (isDataEcho) {
                                // The basis is regenerated with T0 so that the stored components
                                // match the final delay.
                                signal_b = metaboliteList.getSignals(mruiData.getOriginalLength(), nbPointLeft,
                                        mruiData.stepTime, 0.0, T0, true, metaboliteNameList);
                            } else {
                                signal_b = metaboliteList.getSignals(mruiData.getOriginalLength(), mruiData.stepTime,
                                        0.0, T0, metaboliteNameList);
                            }
                            // basis signals normalised by their concentration, amplitudes scaled accordingly
                            for (int m = 0; m < nbMetCurLoc; m++) {
                                // The concentration of entry m is parsed from its "conc= " string.
                                // A concentration of 2 halves the basis signal and doubles the
                                // amplitude and its error, which leaves their product unchanged.
                                double concentration = Double.parseDouble(outConcentrationList.elementAt(m).toString()
                                        .substring(6));
                                if (concentration != 0.0) {
                                    for (int n = 0; n < mruiData.getOriginalLength(); n++) {
                                        signal_b[m][0][n] = signal_b[m][0][n] / concentration;
                                        signal_b[m][1][n] = signal_b[m][1][n] / concentration;
                                    }
                                    AmplRes[m] *= concentration;
                                    EAmpl[m] *= concentration;
                                }
                            }
                            Vector nameList = metaboliteList.getNameList(metaboliteNameList);
                            for (int m = 0; m < nbMetCurLoc; m++) {
                                String name = (String) nameList.elementAt(m);
                                // regionMatches compares only the first four characters, so any
                                // name starting with "Back" counts as the background model. Such
                                // an entry is removed from the output and basis lists, and the
                                // background signal is modulated in place by its fitted amplitude,
                                // frequency, phase and damping.
                                if (name.regionMatches(0, "BackModel", 0, 4)) {
                                    int t0PeakIndice = 0;
                                    double[][] backPart = new double[2][mruiData.getOriginalLength()];
                                    outConcentrationList.remove(outMetaboliteList.indexOf(name));
                                    outMetaboliteList.remove(name);
                                    metaboliteList.remove(name);
                                    if (isDataEcho) {
                                        t0PeakIndice = mruiData.getMaxIndexFromSerie();
                                    }
                                    // With an echo top away from the edges, time starts
                                    // nbPointLeft points before the top, and points before it
                                    // decay with the extra damping. Otherwise time runs from T0
                                    // with the ordinary damping.
                                    if (t0PeakIndice >= 2 && t0PeakIndice <= mruiData.getOriginalLength() - 3) {
                                        for (int n = 0; n < mruiData.getOriginalLength(); n++) {
                                            double time = (n - nbPointLeft) * mruiData.stepTime + T0;
                                            double angle = PhasRes[m] + 2 * Math.PI * FreqRes[m] * time;
                                            double cos = Math.cos(angle);
                                            double sin = Math.sin(angle);
                                            double amp = time < 0.0 ? AmplRes[m] * Math.exp(DampeRes[m] * time)
                                                    : AmplRes[m] * Math.exp(-DampRes[m] * time);
                                            backPart[0][n] = amp * (cos * tmpSig_Nobackground[0][n] - sin * tmpSig_Nobackground[1][n]);
                                            backPart[1][n] = amp * (cos * tmpSig_Nobackground[1][n] + sin * tmpSig_Nobackground[0][n]);
                                            tmpSig_Nobackground[0][n] = backPart[0][n];
                                            tmpSig_Nobackground[1][n] = backPart[1][n];
                                        }
                                    } else {
                                        for (int n = 0; n < mruiData.getOriginalLength(); n++) {
                                            double time = n * mruiData.stepTime;
                                            if (time >= 0.0) {
                                                double shifted = time + T0;
                                                double angle = PhasRes[m] + 2 * Math.PI * FreqRes[m] * shifted;
                                                double cos = Math.cos(angle);
                                                double sin = Math.sin(angle);
                                                double amp = AmplRes[m] * Math.exp(-DampRes[m] * shifted);
                                                backPart[0][n] = amp * (tmpSig_Nobackground[0][n] * cos - tmpSig_Nobackground[1][n] * sin);
                                                backPart[1][n] = amp * (tmpSig_Nobackground[1][n] * cos + tmpSig_Nobackground[0][n] * sin);
                                                tmpSig_Nobackground[0][n] = backPart[0][n];
                                                tmpSig_Nobackground[1][n] = backPart[1][n];
                                            } else {
                                                tmpSig_Nobackground[0][n] = 0.0;
                                                tmpSig_Nobackground[1][n] = 0.0;
                                            }
                                        }
                                    }
                                }
                            }
                            // Stores the phase and delay, their errors, and whether each was
                            // estimated.
                            mruiData.result.setPhaseAt(SigNum, Phi0, T0, phi0_i == 1, opt0_i == 1, Ephi0, Et0);
                            if (SigNum == 0) {
                                mruiData.result.setCompleteError(errors);
                            }
                            if (macroNameList.size() > 0) {
                                System.out.println("Macro Name List to take into account");
                            }
                            // Background plus the macromolecule share of the fitted basis.
                            double[][] macroSig = calculateMacroSig(tmpSig_Nobackground, signal_b, AmplRes, FreqRes, DampRes, DampeRes, PhasRes, FormeRes, T0,
                                    nbPointLeft, nbMetCurLoc_It, beginPeak);
                            // The stored fit is the weighted basis of the last pass's group plus
                            // the background model.
                            setSignalEstimate(SigNum,
                                    calculateEstim(signal_b, AmplRes, FreqRes, DampRes, DampeRes, PhasRes, FormeRes, T0, nbPointLeft, nbMetCurLoc_It,
                                    beginPeak, tmpSig_Nobackground));
                            mruiData.result.setBackSignal(macroSig, backsel, macroNameIsNull);
                            mruiData.result.setResultAt(SigNum, AmplRes, DampRes, DampeRes, FreqRes, PhasRes, FormeRes, questResult,
                                    nbPointLeft, signal_b, macroSig);
                            mruiData.result.setResultErrorAt(SigNum, EAmpl, EDamp, EDampe, EFreq, EPhas);
                        }
                    }
                    catch (Exception e) {

                        // Any failure inside one signal's fit is logged and ends the quantitation
                        // with that error; the same fit is not run again.
                        Mrui.logger.warning("Error in Quest quantitation when treating signal " + SigNum + " of " + this.mruiData.getSignalsNb(), e);
                        throw e;
                    }
                } else // no metabolite basis          
                {
                    // With no basis entries the signal gets a single zero result, an empty name,
                    // and a step time of 0 on the data object; iter -1 equals iterMax and ends the
                    // signal.
                    mruiData.result.addFID(0, 0.0);
                    String[] tempNames = new String[1];
                    mruiData.result.setNames(tempNames);
                    mruiData.stepTime = 0.0;

                    double[] zeroRes = new double[1];
                    zeroRes[0] = 0;
                    mruiData.result.setResultAt(SigNum, zeroRes, zeroRes, null, zeroRes, zeroRes);
                    mruiData.result.setResultErrorAt(SigNum, zeroRes, zeroRes, zeroRes, zeroRes, zeroRes);
                    iter = -1;
                }

            }

            // The stop flag is checked between signals only, never inside a fit.
            if (isCanceled) {
                int locSignalNbb = this.mruiData.getSignalsNb();
                break;
            }
        }
    }

    // copies the fitted parameters into the output vectors
    protected void updateParameterValue(double[] ampOut, double[] freqOut, double[] dampOut, double[] dampeOut, double[] phasOut, double t0Value,
            double[] AmplRes, double[] FreqRes, double[] DampRes, double[] DampeRes, double[] PhasRes, double T0, int nbMetCurLoc) {
        // Copies the first nbMetCurLoc entries of each result into the start arrays; t0Value and
        // T0 are not read.
        for (int i = 0; i < nbMetCurLoc; i++) {
            ampOut[i] = AmplRes[i];
            freqOut[i] = FreqRes[i];
            dampOut[i] = DampRes[i];
            dampeOut[i] = DampeRes[i];
            phasOut[i] = PhasRes[i];
        }
    }

    /**
     * Uses signal sigNum of the data and the full basis. For codes A, F and P neither is read.
     */
    private void fillBounds(String types, double[] lb, double[] lh, double dt, int nbMetCurLoc, int sigNum, boolean isMainMet) {
        fillBounds(types, lb, lh, dt, nbMetCurLoc, mruiData.getSignal(sigNum), metaboliteList, isMainMet);
    }

    /**
     * Writes lower bounds into lb and upper bounds into lh according to the code: "A" or "E"
     * amplitudes, "D" damping, "P" phase in degrees, "F" frequency. Any other code leaves both
     * arrays unchanged.
     */
    private void fillBounds(String types, double[] lb, double[] lh, double dt, int nbMetCurLoc, double signal[][],
            MetaboliteList metList, boolean isMainMet) {
        if (types.compareTo("A") == 0 || types.compareTo("E") == 0) {
            for (int i = 0; i < nbMetCurLoc; i++) {
                // Amplitudes are kept strictly positive, with no upper limit.
                lb[i] = 1.0e-12;
                lh[i] = Double.MAX_VALUE;
            }
        }
        Vector crt;
        String Nam;
        if (types.compareTo("D") == 0) {
            // minDamp starts high and ends as the smallest basis damping met in the HLSVD branch.
            minDamp = 8000;
            metList.keys();

            if (isMainMet) {
                crt = metList.getNameList(this.metaboliteName0List);
            } else {
                crt = metList.getNameList(this.metaboliteNameextraList);
            }
            int nSize = crt.size();

            boolean preprocessedbyhlsvd = false;
            double mean_Damp_Tem = 0;

            // The loop runs over the group's names rather than nbMetCurLoc, so lb and lh need one
            // slot per name.
            for (int i = 0; i < nSize; i++) {
                Nam = (String) crt.elementAt(i);

                double dRel;
                if (OpMinMaxDamping == 0) {
                    if (i == 0) {
                        System.out.println("Min-Max Damping set up automatically");
                    }
                    lb[i] = -0.012;
                    lh[i] = 0.012;
                    if (Math.abs(this.mruiData.getTransmitterFrequency() - 127722280.2) <= 12772228.02) // 3T
                    {
                        lh[i] = 0.012;
                    }

                    // Above 400 MHz transmitter frequency the bounds are fixed at 0 and 0.008.
                    if (this.mruiData.getTransmitterFrequency() > 400000000) {
                        lb[i] = 0;
                        lh[i] = 0.008;
                    } else {

                        // The HLSVD of the signal runs once per call, with BackSelect 0 so that no
                        // component is purged. The mean of the component dampings in (0, 40)
                        // becomes mean_Damp_Tem; when none qualifies, the current upper bound is
                        // used.
                        if (!preprocessedbyhlsvd) {
                            Metabolite metab;
                            if (mruiData.getOriginalLength() <= 2048) {
                                metab = preproSVD(0, signal, mruiData.getOriginalLength() / 2, 20, mruiData.getOriginalLength(), true, false, 1.0, false);
                            } else {
                                metab = preproSVD(0, signal, 1024, 20, 2048, true, false, 1.0, false);
                            }
                            preprocessedbyhlsvd = true;

                            double[] dampingTem = metab.getParams(3);
                            double sumDamp = 0;
                            int tracker = 0;
                            for (int p = 0; p < metab.getSize(); p++) {
                                if ((dampingTem[p] > 0) && (dampingTem[p] < 40)) {
                                    sumDamp = sumDamp + dampingTem[p];
                                    tracker = tracker + 1;
                                }
                            }
                            if (tracker == 0) {
                                mean_Damp_Tem = lh[i];
                            } else {
                                mean_Damp_Tem = sumDamp / tracker;
                            }
                        }
                        double tem_Damp = metList.getMetabolite(Nam).getMinDampMet();
                        double mean_Damp = metList.getMetabolite(Nam).getMeanDamp();

                        if (minDamp > tem_Damp) {
                            minDamp = tem_Damp;                             
                        }

                        // Worked case with mean_Damp_Tem 15, a basis smallest damping of 5 and a
                        // basis mean of 10: lb becomes -0.005 + 0.001 = -0.004 and lh becomes (30
                        // - 10) / 1000 = 0.02. The clamps below then keep lb at -0.004 and lower
                        // lh to 0.015.
                        dRel = tem_Damp / 1000;
                        if (-dRel < -lb[i]) {
                            lb[i] = -dRel + 0.001;
                        }                                               
                        
                        // A basis mean of 100 or more, or of at least twice the HLSVD mean, falls
                        // back to 0.01 before the clamps.
                        if ((mean_Damp < 100) && (mean_Damp < 2.0 * mean_Damp_Tem)) {
                            lh[i] = (2 * mean_Damp_Tem - mean_Damp) / 1000;
                        } else {
                            lh[i] = 0.01;
                        }
                        
                        // Both bounds are then clipped to ±mean_Damp_Tem / 1000.
                        if ((-mean_Damp_Tem / 1000) > lb[i]) {
                            lb[i] = -mean_Damp_Tem / 1000;
                        }
                        if ((mean_Damp_Tem / 1000) < lh[i]) {
                            lh[i] = mean_Damp_Tem / 1000;
                        }
                    }
                } else {
                    if (i == 0) {
                        System.out.println("Min-Max Damping set up by the user " + wdamplow + " " + wdampupp);
                    }
                    // User bounds are divided by 1000 before use.
                    lb[i] = wdamplow / 1000;
                    lh[i] = wdampupp / 1000;
                }
            }
        } // end damp                
        // fill the value of the phases
        if (types.compareTo("P") == 0) {
            for (int i = 0; i < nbMetCurLoc; i++) {
                lb[i] = -180;
                lh[i] = 180;
            }
        }
        // fill the value of freq shift for deltas
        if (types.compareTo("F") == 0) {
            // ±0.005 when the transmitter frequency is within 10 % of 127722280.2 Hz and ±0.006
            // otherwise, unless OpMinMaxFreq is 1.
            double dRel;
            if (Math.abs(this.mruiData.getTransmitterFrequency() - 127722280.2) <= 12772228.02) // 3T
            {
                dRel = 0.005;
            } else {
                dRel = 0.006;
            }
            for (int i = 0; i < nbMetCurLoc; i++) {
                if (OpMinMaxFreq == 1) {
                    lb[i] = wfreqlow / 1000;
                    lh[i] = wfrequpp / 1000;
                } else {
                    lb[i] = -dRel;
                    lh[i] = dRel;
                }
            }
        }
    } // fillBounds

    // background signal plus the contribution of the macromolecule metabolites only
    private double[][] calculateMacroSig(double[][] MetMacro, double[][][] Signal, double[] ampliA, double[] FreqA, double[] DampA,
            double[] DampeA, double[] PhasA, int[] FormA, double t0, int nbPointLeft, int nbMetCurLoc, int beginPeak) {
        // Rebuilds each basis signal with its fitted parameters, sums only those of macromolecule
        // names (the others get amplitude 0), and adds MetMacro point by point.
        double[][] tempSig = new double[2][mruiData.getOriginalLength()];
        double[][] Recfid = new double[2][mruiData.getOriginalLength()];
        double stepTime = mruiData.stepTime;
        if (!isDataEcho) {
            for (int i = 0; i < mruiData.getOriginalLength(); i++) {
                double rec1 = 0, reci = 0;
                // Time is in seconds: with stepTime in milliseconds, point i sits at (t0 + i *
                // stepTime) / 1000. Dampings and frequencies are turned back into per-second
                // values by 1000 / stepTime, so 0.01 at stepTime 0.5 gives 20 Hz.
                double dtp = t0 / 1000.0 + i * stepTime / 1000.0;
                for (int locIter = 0; locIter < nbMetCurLoc; locIter++) {
                    double ampliAm = ampliA[locIter + beginPeak];
                    double DampAm = DampA[locIter + beginPeak] * 1000.0 / stepTime;
                    double FreqAm = FreqA[locIter + beginPeak] * 1000.0 / stepTime;
                    double PhasAm = PhasA[locIter + beginPeak];
                    int FormAm = FormA[locIter + beginPeak];
                    // isMMModel stays true for names missing from macroNameList, which zeroes
                    // their amplitude.
                    boolean isMMModel = true;
                    for (int locIter1 = 0; locIter1 < macroNameList.size(); locIter1++) {
                        if (macroNameList.get(locIter1).toString().equals(metaboliteNameList.get(locIter).toString())) {
                            isMMModel = false;
                        }
                    }
                    if (isMMModel) {
                        ampliAm = 0; // only the macromolecules contribute
                    }
                    double Compm;
                    double Sampm;
                    // Forms other than 1 decay as exp(-t d), and form 1 as exp(-t * t * |d| * d).
                    // An exponent above 709 is held at exp(709), because Math.exp overflows to
                    // infinity just above 709.78.
                    if (FormAm != 1) {
                        Compm = Math.exp(-dtp * DampAm) * Math.cos(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                        Sampm = Math.exp(-dtp * DampAm) * Math.sin(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                    } else if (-dtp * dtp * Math.abs(DampAm) * DampAm < 709.0) {
                        Compm = Math.exp(-dtp * dtp * Math.abs(DampAm) * DampAm) * Math.cos(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                        Sampm = Math.exp(-dtp * dtp * Math.abs(DampAm) * DampAm) * Math.sin(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                    } else {
                        Compm = Math.exp(709.0) * Math.cos(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                        Sampm = Math.exp(709.0) * Math.sin(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                    }
                    // Complex product of the model factor and the basis point, scaled by the
                    // amplitude: real part C * Re - S * Im, imaginary part S * Re + C * Im.
                    double recpi = ampliAm * Sampm * Signal[beginPeak + locIter][0][i] + ampliAm * Compm * Signal[beginPeak + locIter][1][i];
                    double recpr = ampliAm * Compm * Signal[beginPeak + locIter][0][i] - ampliAm * Sampm * Signal[beginPeak + locIter][1][i];
                    reci += recpi;
                    rec1 += recpr;
                }
                tempSig[0][i] = rec1;
                tempSig[1][i] = reci;
            }
        } else {
            // Echo case: points before the top use negative times with the extra damping and
            // exp(+t d), which decays toward the start. Indices are shifted by nbPointLeft.
            for (int i = -nbPointLeft; i < 0; i++) {
                double rec1 = 0, reci = 0;
                double dtp = t0 / 1000.0 + i * stepTime / 1000.0;
                for (int locIter = 0; locIter < nbMetCurLoc; locIter++) {
                    double ampliAm = ampliA[locIter];
                    double DampAm = DampeA[locIter] * 1000.0 / stepTime;
                    double FreqAm = FreqA[locIter] * 1000.0 / stepTime;
                    double PhasAm = PhasA[locIter];
                    int FormAm = FormA[locIter];
                    boolean isMMModel = true;
                    for (int locIter1 = 0; locIter1 < macroNameList.size(); locIter1++) {
                        if (macroNameList.get(locIter1).toString().equals(metaboliteNameList.get(locIter).toString())) {
                            isMMModel = false;
                        }
                    }
                    if (isMMModel) {
                        ampliAm = 0;
                    }
                    double Compm;
                    double Sampm;
                    if (FormAm != 1) {
                        Compm = Math.exp(dtp * DampAm) * Math.cos(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                        Sampm = Math.exp(dtp * DampAm) * Math.sin(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                    } else if (-dtp * dtp * Math.abs(DampAm) * DampAm < 709.0) {
                        Compm = Math.exp(dtp * dtp * Math.abs(DampAm) * DampAm) * Math.cos(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                        Sampm = Math.exp(dtp * dtp * Math.abs(DampAm) * DampAm) * Math.sin(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                    } else {
                        Compm = Math.exp(709.0) * Math.cos(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                        Sampm = Math.exp(709.0) * Math.sin(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                    }
                    double recpi = ampliAm * Sampm * Signal[beginPeak + locIter][0][i + nbPointLeft] + ampliAm * Compm * Signal[beginPeak + locIter][1][i + nbPointLeft];
                    double recpr = ampliAm * Compm * Signal[beginPeak + locIter][0][i + nbPointLeft] - ampliAm * Sampm * Signal[beginPeak + locIter][1][i + nbPointLeft];
                    reci += recpi;
                    rec1 += recpr;
                }
                tempSig[0][i + nbPointLeft] = rec1;
                tempSig[1][i + nbPointLeft] = reci;
            }
            // After the top, time runs from t0 with the ordinary damping.
            for (int i = 0; i < mruiData.getOriginalLength() - nbPointLeft; i++) {
                double rec1 = 0, reci = 0;
                double dtp = t0 / 1000.0 + i * stepTime / 1000.0;
                for (int locIter = 0; locIter < nbMetCurLoc; locIter++) {
                    double ampliAm = ampliA[locIter];
                    double DampAm = DampA[locIter] * 1000.0 / stepTime;
                    double FreqAm = FreqA[locIter] * 1000.0 / stepTime;
                    double PhasAm = PhasA[locIter];
                    int FormAm = FormA[locIter];
                    boolean isMMModel = true;
                    for (int locIter1 = 0; locIter1 < macroNameList.size(); locIter1++) {
                        if (macroNameList.get(locIter1).toString().equals(metaboliteNameList.get(locIter).toString())) {
                            isMMModel = false;
                        }
                    }
                    if (isMMModel) {
                        ampliAm = 0;
                    }
                    double Compm;
                    double Sampm;
                    if (FormAm != 1) {
                        Compm = Math.exp(-dtp * DampAm) * Math.cos(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                        Sampm = Math.exp(-dtp * DampAm) * Math.sin(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                    } else if (-dtp * dtp * Math.abs(DampAm) * DampAm < 709.0) {
                        Compm = Math.exp(-dtp * dtp * Math.abs(DampAm) * DampAm) * Math.cos(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                        Sampm = Math.exp(-dtp * dtp * Math.abs(DampAm) * DampAm) * Math.sin(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                    } else {
                        Compm = Math.exp(709.0) * Math.cos(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                        Sampm = Math.exp(709.0) * Math.sin(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                    }
                    double recpi = ampliAm * Sampm * Signal[beginPeak + locIter][0][i + nbPointLeft] + ampliAm * Compm * Signal[beginPeak + locIter][1][i + nbPointLeft];
                    double recpr = ampliAm * Compm * Signal[beginPeak + locIter][0][i + nbPointLeft] - ampliAm * Sampm * Signal[beginPeak + locIter][1][i + nbPointLeft];
                    reci += recpi;
                    rec1 += recpr;
                }
                tempSig[0][i + nbPointLeft] = rec1;
                tempSig[1][i + nbPointLeft] = reci;
            }
        }
        for (int i = 0; i < mruiData.getOriginalLength(); i++) {
            Recfid[0][i] = MetMacro[0][i] + tempSig[0][i];
            Recfid[1][i] = MetMacro[1][i] + tempSig[1][i];
        }
        return Recfid;
    }

    // fitted signal: sum of the weighted basis signals plus bandCancel
    private double[][] calculateEstim(double[][][] Signal, double[] ampliA, double[] FreqA, double[] DampA, double[] DampeA,
            double[] PhasA, int[] FormA, double t0, int nbPointLeft, int nbMetCurLoc, int beginPeak, double[][] bandCancel) {
        // Same model sum as calculateMacroSig, but over every metabolite of the slice, plus
        // bandCancel at each point.
        double[][] RecfidEst = new double[2][mruiData.getOriginalLength()];
        double stepTime = mruiData.stepTime;
        if (!isDataEcho) {
            for (int i = 0; i < mruiData.getOriginalLength(); i++) {
                double rec1 = 0, reci = 0;
                double dtp = t0 / 1000.0 + i * stepTime / 1000.0;
                for (int locIter = 0; locIter < nbMetCurLoc; locIter++) {
                    double ampliAm = ampliA[locIter + beginPeak];
                    double DampAm = DampA[locIter + beginPeak] * 1000.0 / stepTime;
                    double FreqAm = FreqA[locIter + beginPeak] * 1000.0 / stepTime;
                    double PhasAm = PhasA[locIter + beginPeak];
                    int FormAm = FormA[locIter + beginPeak];
                    double Compm;
                    double Sampm;
                    if (FormAm != 1) {
                        Compm = Math.exp(-dtp * DampAm) * Math.cos(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                        Sampm = Math.exp(-dtp * DampAm) * Math.sin(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                    } else if (-dtp * dtp * Math.abs(DampAm) * DampAm < 709.0) {
                        Compm = Math.exp(-dtp * dtp * Math.abs(DampAm) * DampAm) * Math.cos(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                        Sampm = Math.exp(-dtp * dtp * Math.abs(DampAm) * DampAm) * Math.sin(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                    } else {
                        Compm = Math.exp(709.0) * Math.cos(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                        Sampm = Math.exp(709.0) * Math.sin(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                    }
                    double recpi = ampliAm * Sampm * Signal[beginPeak + locIter][0][i] + ampliAm * Compm * Signal[beginPeak + locIter][1][i];
                    double recpr = ampliAm * Compm * Signal[beginPeak + locIter][0][i] - ampliAm * Sampm * Signal[beginPeak + locIter][1][i];
                    reci += recpi;
                    rec1 += recpr;
                }
                RecfidEst[0][i] = rec1 + bandCancel[0][i];
                RecfidEst[1][i] = reci + bandCancel[1][i];
            }
        } else {
            // Echo case: the first loop walks back from the last point with time counter *
            // stepTime, a negated frequency term and the extra damping. The second loop then fills
            // points from 0 forward and overwrites any point both loops reach.
            int counter = 0;
            for (int i = mruiData.getOriginalLength() - 1; i >= nbPointLeft; i--) {
                double rec1 = 0, reci = 0;
                double dtp = counter * stepTime / 1000.0;
                counter++;
                for (int locIter = 0; locIter < nbMetCurLoc; locIter++) {
                    double ampliAm = ampliA[locIter];
                    double DampAm = DampeA[locIter] * 1000.0 / stepTime;
                    double FreqAm = FreqA[locIter] * 1000.0 / stepTime;
                    double PhasAm = PhasA[locIter];
                    int FormAm = FormA[locIter];
                    double Compm;
                    double Sampm;
                    if (FormAm != 1) {
                        Compm = Math.exp(-dtp * DampAm) * Math.cos(2.0 * Math.PI * (-dtp * FreqAm) + PhasAm);
                        Sampm = Math.exp(-dtp * DampAm) * Math.sin(2.0 * Math.PI * (-dtp * FreqAm) + PhasAm);
                    } else if (-dtp * dtp * Math.abs(DampAm) * DampAm < 709.0) {
                        Compm = Math.exp(-dtp * dtp * Math.abs(DampAm) * DampAm) * Math.cos(2.0 * Math.PI * (-dtp * FreqAm) + PhasAm);
                        Sampm = Math.exp(-dtp * dtp * Math.abs(DampAm) * DampAm) * Math.sin(2.0 * Math.PI * (-dtp * FreqAm) + PhasAm);
                    } else {
                        Compm = Math.exp(709.0) * Math.cos(2.0 * Math.PI * (-dtp * FreqAm) + PhasAm);
                        Sampm = Math.exp(709.0) * Math.sin(2.0 * Math.PI * (-dtp * FreqAm) + PhasAm);
                    }
                    double recpi = ampliAm * Sampm * Signal[beginPeak + locIter][0][i] + ampliAm * Compm * Signal[beginPeak + locIter][1][i];
                    double recpr = ampliAm * Compm * Signal[beginPeak + locIter][0][i] - ampliAm * Sampm * Signal[beginPeak + locIter][1][i];
                    reci += recpi;
                    rec1 += recpr;
                }
                RecfidEst[0][i] = rec1 + bandCancel[0][i];
                RecfidEst[1][i] = reci + bandCancel[1][i];
            }
            for (int i = 0; i < mruiData.getOriginalLength() - nbPointLeft; i++) {
                double rec1 = 0, reci = 0;
                double dtp = t0 / 1000.0 + i * stepTime / 1000.0;
                for (int locIter = 0; locIter < nbMetCurLoc; locIter++) {
                    double ampliAm = ampliA[locIter];
                    double DampAm = DampA[locIter] * 1000.0 / stepTime;
                    double FreqAm = FreqA[locIter] * 1000.0 / stepTime;
                    double PhasAm = PhasA[locIter];
                    int FormAm = FormA[locIter];
                    double Compm;
                    double Sampm;
                    if (FormAm != 1) {
                        Compm = Math.exp(-dtp * DampAm) * Math.cos(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                        Sampm = Math.exp(-dtp * DampAm) * Math.sin(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                    } else if (-dtp * dtp * Math.abs(DampAm) * DampAm < 709.0) {
                        Compm = Math.exp(-dtp * dtp * Math.abs(DampAm) * DampAm) * Math.cos(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                        Sampm = Math.exp(-dtp * dtp * Math.abs(DampAm) * DampAm) * Math.sin(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                    } else {
                        Compm = Math.exp(709.0) * Math.cos(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                        Sampm = Math.exp(709.0) * Math.sin(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                    }
                    double recpi = ampliAm * Sampm * Signal[beginPeak + locIter][0][i] + ampliAm * Compm * Signal[beginPeak + locIter][1][i];
                    double recpr = ampliAm * Compm * Signal[beginPeak + locIter][0][i] - ampliAm * Sampm * Signal[beginPeak + locIter][1][i];
                    reci += recpi;
                    rec1 += recpr;
                }
                RecfidEst[0][i] = rec1 + bandCancel[0][i];
                RecfidEst[1][i] = reci + bandCancel[1][i];
            }
        }
        return RecfidEst;
    }

    // residue: tmpSig1 minus the fid rebuilt from the fitted parameters
    private double[][] calculateResFID(double[][] tmpSig1, double[][][] signal_b, double[] AmplRes, double[] FreqRes, double[] DampRes, double[] DampeRes, double[] PhasRes, int[] FormeRes, double T0, int nbPointLeft, int nbMetCurLoc, int iter, int beginPeak, boolean isMainMet) {
        // Rebuilds the slice's signal with the fitted parameters and the delay T0, and subtracts
        // it from tmpSig1 over the full length.
        double[][] Recfid = new double[2][mruiData.getOriginalLength()];
        double[][] fidResiduee = new double[2][mruiData.getOriginalLength()];
        double stepTime = mruiData.stepTime;
        if (!isDataEcho) {
            for (int i = 0; i < mruiData.getOriginalLength(); i++) {
                double rec1 = 0, reci = 0;
                double dtp = T0 / 1000.0 + i * stepTime / 1000.0;
                for (int locIter = 0; locIter < nbMetCurLoc; locIter++) {
                    double ampliAm = AmplRes[locIter + beginPeak];
                    double DampAm = DampRes[locIter + beginPeak] * 1000.0 / stepTime;
                    double FreqAm = FreqRes[locIter + beginPeak] * 1000.0 / stepTime;
                    double PhasAm = PhasRes[locIter + beginPeak];
                    int FormAm = FormeRes[locIter + beginPeak];
                    double Compm;
                    double Sampm;
                    if (FormAm != 1) {
                        Compm = Math.exp(-dtp * DampAm) * Math.cos(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                        Sampm = Math.exp(-dtp * DampAm) * Math.sin(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                    } else if (-dtp * dtp * Math.abs(DampAm) * DampAm < 709.0) {
                        Compm = Math.exp(-dtp * dtp * Math.abs(DampAm) * DampAm) * Math.cos(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                        Sampm = Math.exp(-dtp * dtp * Math.abs(DampAm) * DampAm) * Math.sin(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                    } else {
                        Compm = Math.exp(709.0) * Math.cos(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                        Sampm = Math.exp(709.0) * Math.sin(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                    }
                    double recpi = ampliAm * Sampm * signal_b[beginPeak + locIter][0][i] + ampliAm * Compm * signal_b[beginPeak + locIter][1][i];
                    double recpr = ampliAm * Compm * signal_b[beginPeak + locIter][0][i] - ampliAm * Sampm * signal_b[beginPeak + locIter][1][i];
                    reci += recpi;
                    rec1 += recpr;
                }
                Recfid[0][i] = rec1;
                Recfid[1][i] = reci;
            }
        } else {
            // The echo branch follows calculateMacroSig: extra damping before the top, ordinary
            // damping after it, indices shifted by nbPointLeft.
            for (int i = -nbPointLeft; i < 0; i++) {
                double rec1 = 0, reci = 0;
                double dtp = T0 / 1000.0 + i * stepTime / 1000.0;
                for (int locIter = 0; locIter < nbMetCurLoc; locIter++) {
                    double ampliAm = AmplRes[locIter];
                    double DampAm = DampeRes[locIter] * 1000.0 / stepTime;
                    double FreqAm = FreqRes[locIter] * 1000.0 / stepTime;
                    double PhasAm = PhasRes[locIter];
                    int FormAm = FormeRes[locIter];
                    double Compm;
                    double Sampm;
                    if (FormAm != 1) {
                        Compm = Math.exp(dtp * DampAm) * Math.cos(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                        Sampm = Math.exp(dtp * DampAm) * Math.sin(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                    } else if (-dtp * dtp * Math.abs(DampAm) * DampAm < 709.0) {
                        Compm = Math.exp(dtp * dtp * Math.abs(DampAm) * DampAm) * Math.cos(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                        Sampm = Math.exp(dtp * dtp * Math.abs(DampAm) * DampAm) * Math.sin(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                    } else {
                        Compm = Math.exp(709.0) * Math.cos(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                        Sampm = Math.exp(709.0) * Math.sin(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                    }
                    double recpi = ampliAm * Sampm * signal_b[beginPeak + locIter][0][i + nbPointLeft] + ampliAm * Compm * signal_b[beginPeak + locIter][1][i + nbPointLeft];
                    double recpr = ampliAm * Compm * signal_b[beginPeak + locIter][0][i + nbPointLeft] - ampliAm * Sampm * signal_b[beginPeak + locIter][1][i + nbPointLeft];
                    reci += recpi;
                    rec1 += recpr;
                }
                Recfid[0][i + nbPointLeft] = rec1;
                Recfid[1][i + nbPointLeft] = reci;
            }
            for (int i = 0; i < mruiData.getOriginalLength() - nbPointLeft; i++) {
                double rec1 = 0, reci = 0;
                double dtp = T0 / 1000.0 + i * stepTime / 1000.0;
                for (int locIter = 0; locIter < nbMetCurLoc; locIter++) {
                    double ampliAm = AmplRes[locIter];
                    double DampAm = DampRes[locIter] * 1000.0 / stepTime;
                    double FreqAm = FreqRes[locIter] * 1000.0 / stepTime;
                    double PhasAm = PhasRes[locIter];
                    int FormAm = FormeRes[locIter];
                    double Compm;
                    double Sampm;
                    if (FormAm != 1) {
                        Compm = Math.exp(-dtp * DampAm) * Math.cos(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                        Sampm = Math.exp(-dtp * DampAm) * Math.sin(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                    } else if (-dtp * dtp * Math.abs(DampAm) * DampAm < 709.0) {
                        Compm = Math.exp(-dtp * dtp * Math.abs(DampAm) * DampAm) * Math.cos(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                        Sampm = Math.exp(-dtp * dtp * Math.abs(DampAm) * DampAm) * Math.sin(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                    } else {
                        Compm = Math.exp(709.0) * Math.cos(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                        Sampm = Math.exp(709.0) * Math.sin(2.0 * Math.PI * (dtp * FreqAm) + PhasAm);
                    }
                    double recpi = ampliAm * Sampm * signal_b[beginPeak + locIter][0][i + nbPointLeft] + ampliAm * Compm * signal_b[beginPeak + locIter][1][i + nbPointLeft];
                    double recpr = ampliAm * Compm * signal_b[beginPeak + locIter][0][i + nbPointLeft] - ampliAm * Sampm * signal_b[beginPeak + locIter][1][i + nbPointLeft];
                    reci += recpi;
                    rec1 += recpr;
                }
                Recfid[0][i + nbPointLeft] = rec1;
                Recfid[1][i + nbPointLeft] = reci;
            }
        }
        for (int i = 0; i < mruiData.getOriginalLength(); i++) {
            fidResiduee[0][i] = tmpSig1[0][i] - Recfid[0][i];
            fidResiduee[1][i] = tmpSig1[1][i] - Recfid[1][i];
        }
        return fidResiduee;

    }

    // Gaussian smoothing of the spectrum; with removePeaks the zones where the real part is positive are cleared first
    private double[][] smoothRealPart(double[][] fid, double[][] unused, double dampFactor, boolean removePeaks, int start, int end) {
        // Smooths the spectrum with a normalised Gaussian kernel and returns the inverse transform
        // of the modified original spectrum.
        Fft filtres = new Fft();
        int re = 0;
        int im = 1;
        double[][] damped = new double[2][fid[0].length];
        for (int i = 0; i < fid[0].length; i++) {
            // Point i is scaled by exp(-2 * i * dampFactor / 1000). With removePeaks, zones and
            // smoothed values come from this broadened spectrum; otherwise the original spectrum
            // is smoothed.
            double exp = Math.exp(-2.0 * (i * dampFactor / 1000.0));
            damped[0][i] = fid[0][i] * exp;
            damped[1][i] = fid[1][i] * exp;
        }
        double[][] spec = filtres.direct_1D_Estim_fft(damped);
        double[][] specOrig = filtres.direct_1D_Estim_fft(fid);
        double[][] work = new double[2][fid[0].length];
        int counter = 0;
        int nbZones = 0;
        int maxZones = 100;
        int[] zones = new int[maxZones * 2 + 2];
        int inZone = 0;
        double offRe = 0.0;
        double offIm = 0.0;
        if (removePeaks) {
            int minWidth = 20;
            for (int i = (int) Math.floor(spec[re].length / 2); i < spec[re].length; i++) {
                offRe += spec[re][i];
                offIm += spec[im][i];
            }
            offRe = 0.0;
            offIm = 0.0;
            for (int i = 0; i < spec[re].length; i++) {
                work[0][i] = spec[re][i] - offRe;
                work[1][i] = spec[im][i] - offIm;
            }
            // A zone opens once 20 consecutive points have a non-positive real part, starting at
            // the first of them, and closes at the point before the next positive one. Points 0 to
            // 19 non-positive give start 0. Zone z keeps its start in zones[2z] and its end in
            // zones[2z + 1].
            for (int i = 0; i < spec[re].length; i++) {
                counter++;
                if (((work[re][i] > 0.0 ? 1 : 0) & inZone) != 0) {
                    counter = 0;
                    zones[nbZones * 2 - 1] = i - 1;
                    inZone = 0;
                }
                if (work[re][i] > 0.0) {
                    counter = 0;
                    inZone = 0;
                }
                if (counter == minWidth & nbZones <= maxZones) {
                    inZone = 1;
                    nbZones++;
                    zones[nbZones * 2 - 2] = i - minWidth + 1;
                }
            }
            // Zones whose end differs from their start and whose start is at least 1 are cleared
            // to zero.
            for (int z = 0; z < maxZones; z++) {
                if (zones[(z + 1) * 2 - 1] - zones[(z + 1) * 2 - 2] != 0 & zones[(z + 1) * 2 - 2] >= 1) {
                    for (int j = zones[(z + 1) * 2 - 2]; j < zones[(z + 1) * 2 - 1] + 1; j++) {
                        work[re][j] = 0.0;
                        work[im][j] = 0.0;
                    }
                }
            }
        } else {
            for (int i = 1; i < spec[re].length; i++) {
                work[re][i] = specOrig[re][i];
                work[im][i] = specOrig[im][i];
            }
        }
        int half = 25;
        if (removePeaks) {
            half = 15;
        }
        double[] kernel = new double[half * 2 + 1];
        // Integer division gives sigma 5 for half 15 and 8 for half 25.
        double sigma = Math.round(half / 3);
        double sum = 0.0;
        for (int k = -half; k <= half; k++) {
            kernel[k + half] = Math.exp(-(k * k) / (2.0 * sigma * sigma));
            sum += kernel[k + half];
        }
        // Normalised so the weights sum to 1.
        for (int k = -half; k <= half; k++) {
            kernel[k + half] /= sum;
        }
        double[][] smoothed = new double[2][spec[0].length];
        if (removePeaks) {
            for (int z = 0; z < maxZones; z++) {
                // Only zones starting at index half or later are smoothed, which keeps j + k
                // non-negative; the upper edge is checked term by term.
                if (zones[(z + 1) * 2 - 1] - zones[(z + 1) * 2 - 2] != 0 & zones[(z + 1) * 2 - 2] >= half) {
                    for (int j = zones[(z + 1) * 2 - 2]; j < zones[(z + 1) * 2 - 1] + 1; j++) {
                        for (int k = -half; k <= half; k++) {
                            if (j + k < spec[0].length) {
                                smoothed[re][j] += work[re][j + k] * kernel[k + half];
                                smoothed[im][j] += work[im][j + k] * kernel[k + half];
                            }
                        }
                        specOrig[re][j] = smoothed[re][j] + offRe;
                        specOrig[im][j] = smoothed[im][j] + offIm;
                    }
                }
            }
        } else {
            // Only the upper index is checked here, so start must be at least half.
            for (int j = start; j < end; j++) {
                for (int k = -half; k <= half; k++) {
                    if (j + k < spec[0].length) {
                        smoothed[re][j] += work[re][j + k] * kernel[k + half];
                        smoothed[im][j] += work[im][j + k] * kernel[k + half];
                    }
                }
                specOrig[re][j] = smoothed[re][j];
                specOrig[im][j] = smoothed[im][j];
            }
        }
        return filtres.reverse_1D_Estim_fft(specOrig);
    }

    //SAVITZKY GOLAY FILTER     
    private Metabolite SavitzkyGolay(int datLen /*DataLength*/, double[][] tmpSignal, int StartSav, int EndSav) {
        // Builds a background model by filtering the spectrum of tmpSignal from StartSav up to
        // EndSav and transforming it back. Spectral points outside that range are zero in the
        // model.
        Fft filtres = new Fft();
        Metabolite metaboliteTemp = new Metabolite();
        int WinS1 = 51;
        int WinLength = 51;
        // Only the row selected by rowSG, with its 51 entries, enters the filter sum.
        int rowSG = 6; // row of coefficients used by the filter
        double[][] signImag = new double[2][datLen];
        double[][] cofeSG_1D_Tab = new double[7][WinLength];
        cofeSG_1D_Tab[0][0] = 0.692307692307694;
        cofeSG_1D_Tab[0][1] = 0.461538461538462;
        cofeSG_1D_Tab[0][2] = 0.265734265734266;
        cofeSG_1D_Tab[0][3] = 0.104895104895105;
        cofeSG_1D_Tab[0][4] = -0.020979020979021;
        cofeSG_1D_Tab[0][5] = -0.111888111888112;
        cofeSG_1D_Tab[0][6] = -0.167832167832168;
        cofeSG_1D_Tab[0][7] = -0.188811188811189;
        cofeSG_1D_Tab[0][8] = -0.174825174825175;
        cofeSG_1D_Tab[0][9] = -0.125874125874126;
        cofeSG_1D_Tab[0][10] = -0.041958041958041;
        cofeSG_1D_Tab[0][11] = 0.076923076923078;
        cofeSG_1D_Tab[0][12] = 0.230769230769233;
        cofeSG_1D_Tab[1][0] = 1.923076923086132;
        cofeSG_1D_Tab[1][1] = -5.421e-12;
        cofeSG_1D_Tab[1][2] = -0.699300699309187;
        cofeSG_1D_Tab[1][3] = -0.664335664340913;
        cofeSG_1D_Tab[1][4] = -0.286713286713106;
        cofeSG_1D_Tab[1][5] = 0.139860139864958;
        cofeSG_1D_Tab[1][6] = 0.419580419587287;
        cofeSG_1D_Tab[1][7] = 0.454545454551088;
        cofeSG_1D_Tab[1][8] = 0.244755244756842;
        cofeSG_1D_Tab[1][9] = -0.111888111891716;
        cofeSG_1D_Tab[1][10] = -0.419580419587668;
        cofeSG_1D_Tab[1][11] = -0.384615384620773;
        cofeSG_1D_Tab[1][12] = 0.38461538462245;
        cofeSG_1D_Tab[3][0] = 2.77777777778768;
        cofeSG_1D_Tab[3][1] = -1.388888888900892;
        cofeSG_1D_Tab[3][2] = -1.388888888896699;
        cofeSG_1D_Tab[3][3] = 3.244e-12;
        cofeSG_1D_Tab[3][4] = 1.000000000009315;
        cofeSG_1D_Tab[3][5] = 0.833333333339297;
        cofeSG_1D_Tab[3][6] = -0.277777777781694;
        cofeSG_1D_Tab[3][7] = -1.111111111121033;
        cofeSG_1D_Tab[3][8] = 0.555555555561057;
        cofeSG_1D_Tab[3][9] = 0.0;
        cofeSG_1D_Tab[3][10] = 0.0;
        cofeSG_1D_Tab[3][11] = 0.0;
        cofeSG_1D_Tab[3][12] = 0.0;
        cofeSG_1D_Tab[2][0] = 0.490196078431083;
        cofeSG_1D_Tab[2][1] = 0.372549019607664;
        cofeSG_1D_Tab[2][2] = 0.2717086834733;
        cofeSG_1D_Tab[2][3] = 0.186274509803905;
        cofeSG_1D_Tab[2][4] = 0.114899576852058;
        cofeSG_1D_Tab[2][5] = 0.056290601347005;
        cofeSG_1D_Tab[2][6] = 0.00920793849466;
        cofeSG_1D_Tab[2][7] = -0.027534418022396;
        cofeSG_1D_Tab[2][8] = -0.055068836044914;
        cofeSG_1D_Tab[2][9] = -0.07447404493698;
        cofeSG_1D_Tab[2][10] = -0.086775135586011;
        cofeSG_1D_Tab[2][11] = -0.092943560402758;
        cofeSG_1D_Tab[2][12] = -0.093897133321302;
        cofeSG_1D_Tab[2][13] = -0.090500029799061;
        cofeSG_1D_Tab[2][14] = -0.083562786816783;
        cofeSG_1D_Tab[2][15] = -0.07384230287855;
        cofeSG_1D_Tab[2][16] = -0.062041838011776;
        cofeSG_1D_Tab[2][17] = -0.048811013767208;
        cofeSG_1D_Tab[2][18] = -0.034745813218926;
        cofeSG_1D_Tab[2][19] = -0.020388580964344;
        cofeSG_1D_Tab[2][20] = -0.006228023124206;
        cofeSG_1D_Tab[2][21] = 0.007300792657408;
        cofeSG_1D_Tab[2][22] = 0.019816437213088;
        cofeSG_1D_Tab[2][23] = 0.030991119852091;
        cofeSG_1D_Tab[2][24] = 0.040550688360337;
        cofeSG_1D_Tab[2][25] = 0.048274629000418;
        cofeSG_1D_Tab[2][26] = 0.053996066511593;
        cofeSG_1D_Tab[2][27] = 0.057601764109784;
        cofeSG_1D_Tab[2][28] = 0.059032123487584;
        cofeSG_1D_Tab[2][29] = 0.058281184814251;
        cofeSG_1D_Tab[2][30] = 0.055396626735713;
        cofeSG_1D_Tab[2][31] = 0.050479766374563;
        cofeSG_1D_Tab[2][32] = 0.043685559330061;
        cofeSG_1D_Tab[2][33] = 0.035222599678134;
        cofeSG_1D_Tab[2][34] = 0.025353119971379;
        cofeSG_1D_Tab[2][35] = 0.014392991239057;
        cofeSG_1D_Tab[2][36] = 0.002711722987098;
        cofeSG_1D_Tab[2][37] = -0.009267536801903;
        cofeSG_1D_Tab[2][38] = -0.02106800166868;
        cofeSG_1D_Tab[2][39] = -0.032159246677305;
        cofeSG_1D_Tab[2][40] = -0.041957208415177;
        cofeSG_1D_Tab[2][41] = -0.049824184993033;
        cofeSG_1D_Tab[2][42] = -0.055068836044939;
        cofeSG_1D_Tab[2][43] = -0.056946182728296;
        cofeSG_1D_Tab[2][44] = -0.054657607723836;
        cofeSG_1D_Tab[2][45] = -0.04735085523563;
        cofeSG_1D_Tab[2][46] = -0.034120030991067;
        cofeSG_1D_Tab[2][47] = -0.014005602240886;
        cofeSG_1D_Tab[2][48] = 0.014005602240848;
        cofeSG_1D_Tab[2][49] = 0.05098039215674;
        cofeSG_1D_Tab[2][50] = 0.098039215686056;
        cofeSG_1D_Tab[4][0] = 0.176470588235294;
        cofeSG_1D_Tab[4][1] = 0.16235294117647;
        cofeSG_1D_Tab[4][2] = 0.148715486194478;
        cofeSG_1D_Tab[4][3] = 0.135558223289316;
        cofeSG_1D_Tab[4][4] = 0.122881152460984;
        cofeSG_1D_Tab[4][5] = 0.110684273709484;
        cofeSG_1D_Tab[4][6] = 0.098967587034814;
        cofeSG_1D_Tab[4][7] = 0.087731092436975;
        cofeSG_1D_Tab[4][8] = 0.076974789915966;
        cofeSG_1D_Tab[4][9] = 0.066698679471789;
        cofeSG_1D_Tab[4][10] = 0.056902761104442;
        cofeSG_1D_Tab[4][11] = 0.047587034813926;
        cofeSG_1D_Tab[4][12] = 0.03875150060024;
        cofeSG_1D_Tab[4][13] = 0.030396158463385;
        cofeSG_1D_Tab[4][14] = 0.022521008403361;
        cofeSG_1D_Tab[4][15] = 0.015126050420168;
        cofeSG_1D_Tab[4][16] = 0.008211284513806;
        cofeSG_1D_Tab[4][17] = 0.001776710684274;
        cofeSG_1D_Tab[4][18] = -0.004177671068427;
        cofeSG_1D_Tab[4][19] = -0.009651860744298;
        cofeSG_1D_Tab[4][20] = -0.014645858343337;
        cofeSG_1D_Tab[4][21] = -0.019159663865546;
        cofeSG_1D_Tab[4][22] = -0.023193277310924;
        cofeSG_1D_Tab[4][23] = -0.026746698679472;
        cofeSG_1D_Tab[4][24] = -0.029819927971188;
        cofeSG_1D_Tab[4][25] = -0.032412965186074;
        cofeSG_1D_Tab[4][26] = -0.03452581032413;
        cofeSG_1D_Tab[4][27] = -0.036158463385354;
        cofeSG_1D_Tab[4][28] = -0.037310924369748;
        cofeSG_1D_Tab[4][29] = -0.037983193277311;
        cofeSG_1D_Tab[4][30] = -0.038175270108043;
        cofeSG_1D_Tab[4][31] = -0.037887154861945;
        cofeSG_1D_Tab[4][32] = -0.037118847539016;
        cofeSG_1D_Tab[4][33] = -0.035870348139256;
        cofeSG_1D_Tab[4][34] = -0.034141656662665;
        cofeSG_1D_Tab[4][35] = -0.031932773109244;
        cofeSG_1D_Tab[4][36] = -0.029243697478992;
        cofeSG_1D_Tab[4][37] = -0.026074429771909;
        cofeSG_1D_Tab[4][38] = -0.022424969987995;
        cofeSG_1D_Tab[4][39] = -0.018295318127251;
        cofeSG_1D_Tab[4][40] = -0.013685474189676;
        cofeSG_1D_Tab[4][41] = -0.00859543817527;
        cofeSG_1D_Tab[4][42] = -0.003025210084034;
        cofeSG_1D_Tab[4][43] = 0.003025210084034;
        cofeSG_1D_Tab[4][44] = 0.009555822328931;
        cofeSG_1D_Tab[4][45] = 0.01656662665066;
        cofeSG_1D_Tab[4][46] = 0.024057623049219;
        cofeSG_1D_Tab[4][47] = 0.03202881152461;
        cofeSG_1D_Tab[4][48] = 0.040480192076831;
        cofeSG_1D_Tab[4][49] = 0.049411764705882;
        cofeSG_1D_Tab[4][50] = 0.058823529411764;
        cofeSG_1D_Tab[5][0] = 0.2727;
        cofeSG_1D_Tab[5][1] = 0.2386;
        cofeSG_1D_Tab[5][2] = 0.2064;
        cofeSG_1D_Tab[5][3] = 0.1760;
        cofeSG_1D_Tab[5][4] = 0.1474;
        cofeSG_1D_Tab[5][5] = 0.1206;
        cofeSG_1D_Tab[5][6] = 0.0957;
        cofeSG_1D_Tab[5][7] = 0.0726;
        cofeSG_1D_Tab[5][8] = 0.0513;
        cofeSG_1D_Tab[5][9] = 0.0319;
        cofeSG_1D_Tab[5][10] = 0.0143;
        cofeSG_1D_Tab[5][11] = -0.0015;
        cofeSG_1D_Tab[5][12] = -0.0154;
        cofeSG_1D_Tab[5][13] = -0.0275;
        cofeSG_1D_Tab[5][14] = -0.0378;
        cofeSG_1D_Tab[5][15] = -0.0462;
        cofeSG_1D_Tab[5][16] = -0.0528;
        cofeSG_1D_Tab[5][17] = -0.0576;
        cofeSG_1D_Tab[5][18] = -0.0605;
        cofeSG_1D_Tab[5][19] = -0.0616;
        cofeSG_1D_Tab[5][20] = -0.0609;
        cofeSG_1D_Tab[5][21] = -0.0583;
        cofeSG_1D_Tab[5][22] = -0.0539;
        cofeSG_1D_Tab[5][23] = -0.0477;
        cofeSG_1D_Tab[5][24] = -0.0396;
        cofeSG_1D_Tab[5][25] = -0.0297;
        cofeSG_1D_Tab[5][26] = -0.0180;
        cofeSG_1D_Tab[5][27] = -0.0044;
        cofeSG_1D_Tab[5][28] = 0.0110;
        cofeSG_1D_Tab[5][29] = 0.0282;
        cofeSG_1D_Tab[5][30] = 0.0473;
        cofeSG_1D_Tab[5][31] = 0.0682;
        cofeSG_1D_Tab[5][32] = 0.0909;
        cofeSG_1D_Tab[6][0] = 0.1765;
        cofeSG_1D_Tab[6][1] = 0.1624;
        cofeSG_1D_Tab[6][2] = 0.1487;
        cofeSG_1D_Tab[6][3] = 0.1356;
        cofeSG_1D_Tab[6][4] = 0.1229;
        cofeSG_1D_Tab[6][5] = 0.1107;
        cofeSG_1D_Tab[6][6] = 0.0990;
        cofeSG_1D_Tab[6][7] = 0.0877;
        cofeSG_1D_Tab[6][8] = 0.0770;
        cofeSG_1D_Tab[6][9] = 0.0667;
        cofeSG_1D_Tab[6][10] = 0.0569;
        cofeSG_1D_Tab[6][11] = 0.0476;
        cofeSG_1D_Tab[6][12] = 0.0388;
        cofeSG_1D_Tab[6][13] = 0.0304;
        cofeSG_1D_Tab[6][14] = 0.0225;
        cofeSG_1D_Tab[6][15] = 0.0151;
        cofeSG_1D_Tab[6][16] = 0.0082;
        cofeSG_1D_Tab[6][17] = 0.0018;
        cofeSG_1D_Tab[6][18] = -0.0042;
        cofeSG_1D_Tab[6][19] = -0.0097;
        cofeSG_1D_Tab[6][20] = -0.0146;
        cofeSG_1D_Tab[6][21] = -0.0192;
        cofeSG_1D_Tab[6][22] = -0.0232;
        cofeSG_1D_Tab[6][23] = -0.0267;
        cofeSG_1D_Tab[6][24] = -0.0298;
        cofeSG_1D_Tab[6][25] = -0.0324;
        cofeSG_1D_Tab[6][26] = -0.0345;
        cofeSG_1D_Tab[6][27] = -0.0362;
        cofeSG_1D_Tab[6][28] = -0.0373;
        cofeSG_1D_Tab[6][29] = -0.0380;
        cofeSG_1D_Tab[6][30] = -0.0382;
        cofeSG_1D_Tab[6][31] = -0.0379;
        cofeSG_1D_Tab[6][32] = -0.0371;
        cofeSG_1D_Tab[6][33] = -0.0359;
        cofeSG_1D_Tab[6][34] = -0.0341;
        cofeSG_1D_Tab[6][35] = -0.0319;
        cofeSG_1D_Tab[6][36] = -0.0292;
        cofeSG_1D_Tab[6][37] = -0.0261;
        cofeSG_1D_Tab[6][38] = -0.0224;
        cofeSG_1D_Tab[6][39] = -0.0183;
        cofeSG_1D_Tab[6][40] = -0.0137;
        cofeSG_1D_Tab[6][41] = -0.0086;
        cofeSG_1D_Tab[6][42] = -0.0030;
        cofeSG_1D_Tab[6][43] = 0.0030;
        cofeSG_1D_Tab[6][44] = 0.0096;
        cofeSG_1D_Tab[6][45] = 0.0166;
        cofeSG_1D_Tab[6][46] = 0.0241;
        cofeSG_1D_Tab[6][47] = 0.0320;
        cofeSG_1D_Tab[6][48] = 0.0405;
        cofeSG_1D_Tab[6][49] = 0.0494;
        cofeSG_1D_Tab[6][50] = 0.0588;
        double[][] signal = filtres.direct_1D_Estim_fft(tmpSignal);
        double[][] tmpSg = new double[2][datLen];
        int lastStart = datLen - WinS1;
        // Clipping EndSav keeps the output index inside the spectrum.
        if (EndSav > datLen) {
            EndSav = datLen;
        }
        //  Filtering Procedure for Savitzky Golay Filter, wrapping around the end of the spectrum
        for (int ii = StartSav; ii < EndSav; ii++) {
            double reeCalcul = 0;
            double imaCalcul = 0;

            // The window runs forward from ii over 51 points and wraps past the end: with 1024
            // points, ii 1000 and i 30 read index 6.
            for (int i = 0; i < WinS1; i++) {
                if ((ii + i) < datLen) {
                    reeCalcul += signal[0][ii + i] * cofeSG_1D_Tab[rowSG][i];
                    imaCalcul += signal[1][ii + i] * cofeSG_1D_Tab[rowSG][i];
                } else {
                    reeCalcul += signal[0][ii + i - datLen] * cofeSG_1D_Tab[rowSG][i];
                    imaCalcul += signal[1][ii + i - datLen] * cofeSG_1D_Tab[rowSG][i];
                }
            }
            tmpSg[0][ii] = reeCalcul;
            tmpSg[1][ii] = imaCalcul;
        }
        // The filtered spectrum is transformed back to the time domain and wrapped as a one-peak
        // metabolite.
        loadBack_SG_Model(metaboliteTemp, filtres.reverse_1D_Estim_fft(tmpSg));
        return metaboliteTemp;
    }

    // ==== Load the background model      
    private void loadBack_SG_Model(Metabolite metabolite, double[][] signal) {
        // Wraps the filtered signal as a metabolite with concentration "conc= 1.0" and a single
        // peak whose parameter 3 is 10. The signal itself is attached with setSignal.
        double damp = 10.0;

        Peak peak = new Peak();
        metabolite.setConcentration("conc= " + 1.0);
        peak.setParams(3, damp);
        peak.setParams(signal[0]);
        metabolite.add(peak);
        metabolite.setSignal(signal);
    }

    /**
     * Same as the next overload, with 20 as the damping threshold of the purge.
     */
    protected Metabolite preproSVD(int BackSelect, double[][] tmpSig1, int fidStart, int numRowsHankel, int numGoodPointsToUse, boolean debugging, boolean TruncateFid, double NoiseLevel, boolean isFIDResidual) {
        return preproSVD(BackSelect, tmpSig1, fidStart, numRowsHankel, numGoodPointsToUse, debugging, TruncateFid, NoiseLevel, isFIDResidual, 20);

    }

    /**
     * Returns a new metabolite filled by the boolean variant; the negative-damping flag that
     * variant returns is dropped.
     */
    protected Metabolite preproSVD(int BackSelect, double[][] tmpSig1, int fidStart, int numRowsHankel, int numGoodPointsToUse, boolean debugging, boolean TruncateFid, double NoiseLevel, boolean isFIDResidual, double MeanDamping) {
        Metabolite svdRes = new Metabolite();
        preproSVD(svdRes, BackSelect, tmpSig1, fidStart, numRowsHankel, numGoodPointsToUse, debugging, TruncateFid, NoiseLevel, isFIDResidual, MeanDamping);
        return svdRes;
    }

    // HLSVD decomposition of tmpSig1 loaded into svdRes; returns true when a negative damping was found
    protected boolean preproSVD(Metabolite svdRes, int BackSelect, double[][] tmpSig1, int fidStart, int numRowsHankel, int numGoodPointsToUse, boolean debugging, boolean TruncateFid, double NoiseLevel, boolean isFIDResidual, double MeanDampingT) {
        // Decomposes tmpSig1 with HLSVD and loads the components that survive the purge into
        // svdRes as peaks, with dampings and frequencies in per-second units and phases in
        // degrees. With BackSelect non-zero, a component is dropped when its amplitude is below
        // NoiseLevel or its damping below the threshold. The return value is true only when the
        // non-echo branch met a negative damping with BackSelect non-zero.
        boolean isNegativeR = false;
        int t0PeakIndice = -1;
        if (isDataEcho) {
            t0PeakIndice = mruiData.getMaxIndexFromSerie();
        }

        // Echo data with the top away from the edges are split in two: the part from the top
        // onward is decomposed forward, and the part before it is reversed so that it also decays
        // away from the top.
        if (t0PeakIndice >= 2 && t0PeakIndice <= mruiData.getOriginalLength() - 3) {
            // echo: the two halves around the echo top are decomposed separately
            int nComposantSVD = numGoodPointsToUse;
            int firstPointSav = fidStart;
            double[][] tmpSigSav = tmpSig1;
            double[][] toFit = new double[2][mruiData.getOriginalLength() - t0PeakIndice];
            for (int i = 0; i < toFit[0].length; i++) {
                toFit[0][i] = tmpSigSav[0][t0PeakIndice + i];
                toFit[1][i] = tmpSigSav[1][t0PeakIndice + i];
            }
            Data mruiDTemp1 = new Data();
            mruiDTemp1.addSignal(toFit);
            double[][] toFit2 = new double[2][t0PeakIndice];
            for (int i = 0; i < toFit2[0].length; i++) {
                // Reversed order with a negated imaginary part, that is, the complex conjugate.
                toFit2[0][i] = tmpSigSav[0][t0PeakIndice - i - 1];
                toFit2[1][i] = -tmpSigSav[1][t0PeakIndice - i - 1];
            }
            Data mruiDTemp2 = new Data();
            mruiDTemp2.addSignal(toFit2);

            // Each half is capped at 32768 points and decomposed with half its length as start.
            int maxe = mruiDTemp1.getOriginalLength();
            if (maxe > 32768) {
                maxe = 32768;
            }
            SVD(mruiDTemp1, maxe / 2, numRowsHankel, maxe, false, false, debugging, TruncateFid, 0);
            int maxe2 = mruiDTemp2.getOriginalLength();
            if (maxe2 > 32768) {
                maxe2 = 32768;
            }
            SVD(mruiDTemp2, maxe2 / 2, numRowsHankel, maxe2, true, false, debugging, TruncateFid, 0);

            double[] amplitud2 = new double[mruiDTemp1.result.getNBPeakOfFIDAt(0)];
            double[] timeConstant2 = new double[mruiDTemp1.result.getNBPeakOfFIDAt(0)];
            double[] timeConstant3 = new double[mruiDTemp1.result.getNBPeakOfFIDAt(0)];
            double[] frequencyShift2 = new double[mruiDTemp1.result.getNBPeakOfFIDAt(0)];
            double[] phase2 = new double[mruiDTemp1.result.getNBPeakOfFIDAt(0)];
            int[] bup2 = new int[amplitud2.length];
            int metabolitNamberAfterpurge = amplitud2.length;
            int nMetaboliteTmp = 0;
            Vector amplP2 = mruiDTemp1.result.getAmplitudeAt(0);
            Vector dampFP2 = mruiDTemp1.result.getDampingAt(0);
            Vector dampFP3 = mruiDTemp2.result.getDampingAt(0);
            Vector freqSP2 = mruiDTemp1.result.getFrequencyAt(0);
            Vector phasP2 = mruiDTemp1.result.getPhaseAt(0);
            for (int i = 0; i < amplitud2.length; i++) {
                amplitud2[i] = (Double) amplP2.elementAt(i);
                // The right half supplies amplitudes, frequencies and phases; only the dampings of
                // the left half are read, into timeConstant3.
                timeConstant2[i] = (Double) dampFP2.elementAt(i) * 1000.0 / mruiData.stepTime;
                timeConstant3[i] = (Double) dampFP3.elementAt(i) * 1000.0 / mruiData.stepTime;
                frequencyShift2[i] = (Double) freqSP2.elementAt(i) * 1000.0 / mruiData.stepTime;
                phase2[i] = (Double) phasP2.elementAt(i) * 180.0 / Math.PI;
                bup2[i] = 0;
                // In echo mode the damping threshold is fixed at 40 instead of MeanDampingT.
                if (BackSelect != 0 && (amplitud2[i] < NoiseLevel || timeConstant2[i] < 40.0)) {
                    amplitud2[i] = 0;
                    bup2[i] = 1;
                    metabolitNamberAfterpurge--;
                }
            }

            // When every component is purged, svdRes is left without peaks.
            if (metabolitNamberAfterpurge > 0) {
                double[] amplitud = new double[metabolitNamberAfterpurge];
                double[] timeConstant = new double[metabolitNamberAfterpurge];
                double[] dampeF = new double[metabolitNamberAfterpurge];
                double[] dampFHL = new double[metabolitNamberAfterpurge];
                double[] dampPH = new double[metabolitNamberAfterpurge];

                for (int i = 0; i < bup2.length; i++) {
                    if (bup2[i] == 0) {
                        amplitud[nMetaboliteTmp] = (Double) amplP2.elementAt(i);
                        timeConstant[nMetaboliteTmp] = (Double) dampFP2.elementAt(i) * 1000.0 / mruiData.stepTime;
                        dampeF[nMetaboliteTmp] = 0.0;
                        dampFHL[nMetaboliteTmp] = (Double) freqSP2.elementAt(i) * 1000.0 / mruiData.stepTime;
                        dampPH[nMetaboliteTmp] = (Double) phasP2.elementAt(i) * 180.0 / Math.PI;
                        nMetaboliteTmp++;
                    }
                }
                loadBackModel(svdRes, dampPH, amplitud, dampFHL, timeConstant, dampeF);
            } else {
                double[] amplitud = new double[1];
                double[] timeConstant = new double[1];
                double[] dampeF = new double[1];
                double[] dampFHL = new double[1];
                double[] dampPH = new double[1];
                amplitud[0] = 0;
                timeConstant[0] = 0;
                dampeF[0] = 0;
                dampFHL[0] = 0;
                dampPH[0] = 0;
            }
        } else {
            double[][] tmpSigSav = tmpSig1;
            Data mruiDTemp = new Data();
            mruiDTemp.addSignal(tmpSigSav);
            SVD(mruiDTemp, fidStart, numRowsHankel, numGoodPointsToUse, true, false, debugging, TruncateFid, 0);
            int[] bup3 = new int[mruiDTemp.result.getNBPeakOfFIDAt(0)];
            int metaboliteNamberAfterpurge = mruiDTemp.result.getNBPeakOfFIDAt(0);
            int nMetaboliteTmp = 0;
            double[] amplitud2 = new double[mruiDTemp.result.getNBPeakOfFIDAt(0)];
            double[] timeConstant2 = new double[mruiDTemp.result.getNBPeakOfFIDAt(0)];
            double[] timeConstant3 = new double[mruiDTemp.result.getNBPeakOfFIDAt(0)];
            double[] frequencyShift2 = new double[mruiDTemp.result.getNBPeakOfFIDAt(0)];
            double[] phase2 = new double[mruiDTemp.result.getNBPeakOfFIDAt(0)];
            Vector amplDP = mruiDTemp.result.getAmplitudeAt(0);
            Vector dampFP = mruiDTemp.result.getDampingAt(0);
            Vector freqSP = mruiDTemp.result.getFrequencyAt(0);
            Vector phasP = mruiDTemp.result.getPhaseAt(0);
            for (int i = 0; i < amplitud2.length; i++) {
                amplitud2[i] = (Double) amplDP.elementAt(i);
                timeConstant2[i] = (Double) dampFP.elementAt(i) * 1000.0 / mruiData.stepTime;
                timeConstant3[i] = 0.0;
                frequencyShift2[i] = (Double) freqSP.elementAt(i) * 1000.0 / mruiData.stepTime;
                phase2[i] = (Double) phasP.elementAt(i) * 180.0 / Math.PI;
                bup3[i] = 0;
                if (BackSelect != 0) {
                    // With NoiseLevel 2 and threshold 60, a component of amplitude 5 and damping
                    // 80 stays, while amplitude 1 or damping 30 removes it.
                    boolean purge = amplitud2[i] < NoiseLevel || timeConstant2[i] < MeanDampingT;
                    if (timeConstant2[i] < 0.0) {
                        isNegativeR = true;
                    }
                    if (purge) {
                        amplitud2[i] = 0;
                        bup3[i] = 1;
                        metaboliteNamberAfterpurge--;
                    }
                }
            }

            if (metaboliteNamberAfterpurge > 0) {
                double[] amplitud = new double[metaboliteNamberAfterpurge];
                double[] timeConstant = new double[metaboliteNamberAfterpurge];
                double[] dampeF = new double[metaboliteNamberAfterpurge];
                double[] dampFHL = new double[metaboliteNamberAfterpurge];
                double[] dampPH = new double[metaboliteNamberAfterpurge];
                for (int i = 0; i < bup3.length; i++) {
                    if (bup3[i] == 0) {
                        amplitud[nMetaboliteTmp] = (Double) amplDP.elementAt(i);
                        timeConstant[nMetaboliteTmp] = (Double) dampFP.elementAt(i) * 1000.0 / mruiData.stepTime;
                        dampeF[nMetaboliteTmp] = 0.0;
                        dampFHL[nMetaboliteTmp] = (Double) freqSP.elementAt(i) * 1000.0 / mruiData.stepTime;
                        dampPH[nMetaboliteTmp] = (Double) phasP.elementAt(i) * 180.0 / Math.PI;
                        nMetaboliteTmp++;
                    }
                }
                loadBackModel(svdRes, dampPH, amplitud, dampFHL, timeConstant, dampeF);
            } else {
                double[] amplitud = new double[1];
                double[] timeConstant = new double[1];
                double[] dampeF = new double[1];
                double[] dampFHL = new double[1];
                double[] dampPH = new double[1];
                amplitud[0] = 0;
                timeConstant[0] = 0;
                dampeF[0] = 0;
                dampFHL[0] = 0;
                dampPH[0] = 0;

            }
        }

        // With BackSelect 1, svdRes joins metaboliteList and the output lists as "BackModel",
        // which the final pass of estimateParam recognises by its first four letters.
        if (BackSelect == 1) {
            // include the background in the quantification
            metaboliteList.add("BackModel", svdRes);
            outMetaboliteList.addElement("BackModel");
            outConcentrationList.addElement(new String(svdRes.getConcentration()));
        }
        return isNegativeR;
    }

    /**
     * Each component becomes a 7-entry parameter row: phase in degrees, amplitude, frequency,
     * damping at index 3, 0, extra damping at index 5, and 0. Rows are named "peak#0", "peak#1"
     * and so on, and the metabolite gets concentration 1.
     */
    private void loadBackModel(Metabolite metabolite, double[] dampPH, double[] amplitude, double[] dampFHL, double[] timeConstant, double[] dampeF) {
        double amp;
        String Nam = "peak#";
        Peak peak = new Peak();
        metabolite.setConcentration("conc= " + 1.0);
        double tmp[];

        for (int i = 0; i < amplitude.length; i++) {
            amp = amplitude[i];
            tmp = new double[7];
            tmp[0] = dampPH[i];
            tmp[1] = amp;
            tmp[2] = dampFHL[i];
            tmp[3] = timeConstant[i];
            tmp[4] = 0;
            tmp[5] = dampeF[i];
            tmp[6] = 0;
            peak.setName(Nam + i);
            peak.setParams(tmp);
            metabolite.add(peak);
        }
    }

    private void SVD(Data mruiDTemp, int numGoodPortionOfFid, int numRowsHankel, int numGoodPointsToUse, boolean algorithmForBackgroud, boolean plotSignal, boolean TruncateFid, boolean BwEliminate, int BS) {

        int filteringAlgorithm;

        // TruncateFid and BwEliminate both true give filter code 0, TruncateFid alone 2,
        // BwEliminate alone 3, and neither 4.
        if (TruncateFid) {
            if (BwEliminate) {
                filteringAlgorithm = 0;
            } else {
                filteringAlgorithm = 2;
            }
        } else {
            if (BwEliminate) {
                filteringAlgorithm = 3;
            } else {
                filteringAlgorithm = 4;
            }
        }
        // The constructor does the work and leaves its components in mruiDTemp.result, which the
        // caller reads; the Svd object itself is not kept.
        new Svd(filteringAlgorithm,
                mruiDTemp, numGoodPortionOfFid,
                numRowsHankel, numGoodPointsToUse,
                algorithmForBackgroud, plotSignal, null, 0);
    }

    // 1- derivative of the function fc of the signal
    public double[] calculateDeriv(int nEntry, int p,
            double[] p1, double[] p2, double[] p3, double[] p4, double[] std1, double[] std2, double[] std3, double[] std4) {
        // Finite-difference derivative of three signal components with respect to parameter p:
        // each block is (perturbed - reference) divided by -variation, so a variation of 0.01
        // turns a difference of 0.02 into -2. The output stacks the three blocks of nEntry values.
        double[] deriv = new double[nEntry * 3];
        //---- define the type of parameter (amplitude, f, phase, d)
        int paramPeak = (p - 2) % 4;
        // p selects the variation entry through (p - 2) % 4, so p 2, 6 and 10 all use
        // variation[0]. p must be at least 2, because Java's remainder keeps the sign.
        double step = -1 / variation[paramPeak];

        for (int i = 0; i < nEntry; i++) {
            deriv[i] = step * (p1[i] - std1[i]);
            deriv[i + nEntry] = step * (p2[i] - std2[i]);
            deriv[i + 2 * nEntry] = step * (p3[i] - std3[i]);
        }
        return deriv;
    }

    // 2- update the matrix D with the derivative of fc
    public void updateMatD(double[][] matD, double[] deriv, int p, int nEntry) {
        // Writes the derivative as column p - 3, so p must be at least 3 and matD needs 3 * nEntry
        // rows.
        for (int i = 0; i < 3 * nEntry; i++) {
            matD[i][p - 3] = deriv[i];
        }
    }

    // 3- diagonal of the error propagated from the estimation errors
    public double[] calculAddError(double[][] matD0, double[][] matD, int nEntry) {

        // Returns the diagonal of matD * matD0 * matD transposed, divided by (4m)^3 with m =
        // nbMetSpec. aux1 holds matD0 times matD transposed, already scaled, and derivedError is
        // matD times aux1. With m 2 the scale is 1/512.
        double[][] aux1 = new double[nbMetSpec * 4][nEntry * 3];
        double[][] derivedError = new double[3 * nEntry][3 * nEntry];
        double[] derivedErrorDiag = new double[3 * nEntry];

        // Any exception is logged, and the diagonal is returned as far as it was filled.
        try {
            for (int i = 0; i < nbMetSpec * 4; i++) {
                for (int j = 0; j < 3 * nEntry; j++) {
                    for (int k = 0; k < nbMetSpec * 4; k++) {
                        aux1[i][j] = aux1[i][j] + matD0[i][k] / Math.pow((nbMetSpec * 4), 3) * matD[j][k];
                    }
                }
            }
            for (int i = 0; i < 3 * nEntry; i++) {
                for (int j = 0; j < 3 * nEntry; j++) {
                    for (int k = 0; k < nbMetSpec * 4; k++) {
                        derivedError[i][j] = derivedError[i][j] + matD[i][k] * aux1[k][j];
                    }
                }
            }
            for (int i = 0; i < 3 * nEntry; i++) {
                derivedErrorDiag[i] = derivedError[i][i];
            }
        } catch (Exception e) {
            Mrui.logger.warning(e);
        }
        return derivedErrorDiag;
    }

    // update the metaboliteList and their output from a metabolite file
    public Metabolite loadMet(File file, String name, double conc) throws Exception {
        // Loads a main-group metabolite (back 0).
        return loadMet(file, name, conc, 0);
    }

    /**
     * Loads one basis file under name, with concentration conc, and registers it in
     * metaboliteNameList and metaboliteList. back 1 adds it to the background group; back 2 adds
     * it to the main group and to the macromolecule names; any other value adds it to the main
     * group. A name already in the basis returns null without reading the file.
     */
    public Metabolite loadMet(File file, String name, double conc, int back) throws Exception // return null  mean that the metabolite is already loaded
    {

        if (!this.metaboliteList.getNameList(this.metaboliteNameList).contains(name)) {


            boolean isML = false;
            Metabolite metabolite = new Metabolite();
            fileMru mru;

            System.out.println("Load ... " + file.getName());
            // The extension decides the reader; a file matching none of the three extensions
            // throws below.
            if (file.getName().endsWith(".peaks")) {
                mru = new fileMru(file.getAbsolutePath());
                loadPeaks(mru, metabolite);
                isML = true;
            }
            if (file.getName().endsWith(".results")) {
                // A .results file is read as the .mrui file with the same base name.
                String tmpFileName = file.getAbsolutePath().replaceAll(".results", ".mrui");
                mru = new fileMru(new File(tmpFileName).getAbsolutePath());
                if (!loadMru(mru, metabolite)) {
                    throw new Exception("Cannot add the mrui file : " + file.getName());
                }
                isML = true;
            }
            if (file.getName().endsWith(".mrui")) {
                mru = new fileMru(file.getAbsolutePath());
                if (!loadMru(mru, metabolite)) {
                    throw new Exception("Cannot add the mrui file : " + file.getName());
                }
                // This flag blocks delay estimation in estimateParam.
                if (!this.isMruiMetabolite) {
                    this.isMruiMetabolite = true;
                    System.out.println("using .mrui file for metabolite => no t0 estimate");
                }
                isML = true;
            }

            if (!isML) {
                throw new Exception("unable to load the metabolite file : " + file.getName());
            }

            // estimateParam strips exactly this "conc= " prefix with substring(6).
            metabolite.setConcentration("conc= " + conc);
            metaboliteNameList.add(name);
            metaboliteList.add(name, metabolite);
            if (back == 1) // if background metabolite
            {
                metaboliteListMM.add(name, metabolite);
                metaboliteNameextraList.add(name);
            } else {
                if (back == 2) // macromolecule
                {
                    this.macroNameList.add(name);
                }
                metaboliteList0.add(name, metabolite);
                metaboliteName0List.add(name);
            }

            return metabolite;
        }
        return null;
    }

    /**
     * Registers a metabolite already built under a name, in the lists loadMet fills for a main
     * metabolite; a name already present is left as it is.
     */
    public void loadMet(String name, Metabolite metabolite) {
        if (metaboliteNameList.contains(name)) {
            return;
        }
        metaboliteNameList.add(name);
        metaboliteList.add(name, metabolite);
        metaboliteList0.add(name, metabolite);
        metaboliteName0List.add(name);
    }

    /** Takes a metabolite out of every list loadMet may have put it in. */
    public void removeMet(String name) {
        metaboliteNameList.remove(name);
        metaboliteList.remove(name);
        metaboliteName0List.remove(name);
        metaboliteList0.remove(name);
        metaboliteNameextraList.remove(name);
        metaboliteListMM.remove(name);
        macroNameList.remove(name);
    }

    /** Empties the basis. */
    public void removeAllMet() {
        metaboliteNameList.clear();
        metaboliteList.clear();
        metaboliteName0List.clear();
        metaboliteList0.clear();
        metaboliteNameextraList.clear();
        metaboliteListMM.clear();
        macroNameList.clear();
    }

    /**
     * Each row of the peak table becomes a peak named "peak#i". A read error is printed and leaves
     * the metabolite with whatever peaks were already added.
     */
    void loadPeaks(fileMru mru, Metabolite metabolite) {
        try {
            double[][] tab = mru.loadPeaks();
            for (int i = 0; i < tab.length; i++) {
                Peak peak = new Peak();
                peak.setName("peak#" + i);
                peak.setParams(tab[i]);
                metabolite.add(peak);
            }
        }
        catch (Exception ex) {
            System.out.println(ex);
        }
    }

    /**
     * Accepts the file only when its length equals the data length and the step times, truncated
     * to thousandths, differ by less than 0.01: 0.5 and 0.5005 pass, while 0.5 and 0.52 fail.
     * Returns false on a mismatch or on any exception.
     */
    boolean loadMru(fileMru mru, Metabolite metabolite) {
        boolean rep = true;
        try {
            Data mruiData1 = mru.loadMru();

            double s1 = mruiData1.stepTime;
            double l1 = mruiData1.getOriginalLength();
            // roughly same step time and data length required
            if (Math.abs(Math.floor(s1 * 1000) - Math.floor(mruiData.stepTime * 1000)) / 1000 >= .01 || l1 != mruiData.getOriginalLength()) {
                rep = false;
            } else {
                // The first signal of the file becomes the stored signal, with a single peak named
                // "sig#0".
                double tmp[][] = mruiData1.getSignal(0);
                Peak peak = new Peak();
                peak.setName("sig#" + 0);
                // at 3T with automatic bounds, the initial damping comes from the HLSVD components

                if (Math.abs(this.mruiData.getTransmitterFrequency() - 127722280.2) <= 12772228.02) {
                    // Within 10 % of 127722280.2 Hz and with automatic damping bounds, the peak's
                    // damping (index 3) is the mean of the HLSVD component dampings in (0, 40),
                    // computed on 512 points, or 0 when none qualifies. Otherwise the peak
                    // parameters come from the real part of the signal.
                    if (OpMinMaxDamping == 0) {
                        Metabolite metaboliteTmp = preproSVD(0, tmp, 256, 5, 512, true, false, 1.0, false);
                        double[] dampT = metaboliteTmp.getParams(3);
                        double dampTem = 0;
                        int tracker = 0;
                        for (int p = 0; p < metaboliteTmp.getSize(); p++) {
                            if (dampT[p] < 40 && (dampT[p] > 0)) {
                                dampTem = dampTem + dampT[p];
                                tracker++;
                            }
                        }
                        if (tracker == 0) {
                            dampTem = 0;
                        } else {
                            dampTem = dampTem / tracker;
                        }
                        peak.setParams(3, dampTem);
                    } else {
                        peak.setParams(tmp[0]);
                    }
                } else {
                    peak.setParams(tmp[0]);
                }
                metabolite.add(peak);
                metabolite.setSignal(tmp);
            }
        } catch (Exception ex) {
            System.out.println(ex);
            rep = false;
        }
        return rep;
    }

    /**
     * Reads a serialised Results object through the restricted stream and adds one peak per
     * component. Phases become degrees, and frequency and damping are multiplied by 1000 over the
     * sampling interval, so a damping of 0.01 with an interval of 0.5 becomes 20. Errors are
     * printed and leave the metabolite partly filled.
     */
    void loadResults(File file, Metabolite metabolite) {
        try {
            Results res = new Results();
            Peak peak;
            String result = file.getAbsolutePath();
            FileInputStream fileIn = new FileInputStream(result);
            ObjectInputStream in = openResultsStream(fileIn);
            res = (Results) in.readObject();
            fileIn.close();
            in.close();
            System.out.println("OK0");

            double s1 = res.getSamplingInterval();
            String modelName = "";
            peak = new Peak();
            for (int i = 0; i < res.getLength(); i++) {
                modelName = "peak#";
                double[] tmp = new double[7];
                tmp[0] = res.getFirstcompPhase(i) * 180 / Math.PI;
                tmp[1] = res.getFirstcompAmplitude(i);
                tmp[2] = res.getFirstcompFrequency(i) * 1000 / s1;
                // Model type 0 puts the damping at indices 3 and 5; other types put it at indices
                // 4 and 6, matching the form pairs used by setDamping.
                if (res.getFirstmodelType(i) == 0) {// damped harmonic
                    tmp[3] = res.getFirstcompDamping(i) * 1000 / s1;
                    tmp[5] = res.getFirstcompDamping(i) * 1000 / s1;
                    tmp[4] = 0.0;
                    tmp[6] = 0.0;
                } else {
                    tmp[3] = 0;
                    tmp[5] = 0;
                    tmp[4] = res.getFirstcompDamping(i) * 1000 / s1;
                    tmp[6] = res.getFirstcompDamping(i) * 1000 / s1;
                }
                peak.setName(modelName + i);
                peak.setParams(tmp);
                metabolite.add(peak);
            }
            System.out.println("Results loaded from " + result);
        } catch (Exception ex) {
            System.out.println("ERROR");
            System.out.println(ex);
        }
    }

    // object stream restricted to the classes a results file is made of
    private static ObjectInputStream openResultsStream(InputStream input) throws IOException {
        // An ObjectInputStream that checks every class name and proxy-interface name with
        // isResultsClass before resolving it and throws InvalidClassException otherwise. Only
        // primitive arrays and types under mrui., java.lang. and java.util. get resolved.
        return new ObjectInputStream(input) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!isResultsClass(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "unexpected class in results file");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                for (String name : interfaces) {
                    if (!isResultsClass(name)) {
                        throw new InvalidClassException(name, "unexpected class in results file");
                    }
                }
                return super.resolveProxyClass(interfaces);
            }
        };
    }

    /**
     * Accepts a class name only when it names a primitive array or a type under the mrui,
     * java.lang or java.util packages. Leading "[" array markers are stripped first, and a
     * one-letter remainder is a primitive type descriptor. The "Lname;" wrapper of an object array
     * element is removed before the package test, so "[Ljava.lang.Double;" is checked as
     * "java.lang.Double".
     */
    private static boolean isResultsClass(String name) {
        String n = name;
        while (n.startsWith("[")) {
            n = n.substring(1);
        }
        if (n.length() == 1) {
            return true; // array of primitives
        }
        if (n.startsWith("L") && n.endsWith(";")) {
            n = n.substring(1, n.length() - 1);
        }
        return n.startsWith("mrui.") || n.startsWith("java.lang.") || n.startsWith("java.util.");
    }

    // local parameter
    protected double Et0 = 0;
    /**
     * Errors of the phase and the delay, stored with the results by the final pass.
     */
    protected double Ephi0 = 0;
    //generic parameter
    protected double T0;
    /**
     * T0 is the delay used to rebuild signals and is stored with the results. Phi0 fixes the phase
     * during background-metabolite passes and is stored as well.
     */
    protected double Phi0;
    private double[] amplRes; // set by the native fit
    /**
     * Raw native outputs in the fit's own units; estimateParam converts them on every pass.
     */
    private double[] dampRes;
    private double[] dampeRes;
    private double[] phasRes;
    private double[] freqRes;
    private double[] EamplRes; // set by the native fit
    private double[] EdampRes;
    private double[] EdampeRes;
    private double[] EphasRes;
    private double[] EfreqRes;

    static {
        // Loads the native library when the class is initialised. If the library cannot be found,
        // the JVM throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("questQuantitation");
    }

    /**
     * These setters store array references without copying. estimateParam reads the latest ones
     * after each native call.
     */
    protected void setAmpl(double[] ampl) {
        amplRes = ampl;
    }
    protected void setDamp(double[] damp) {
        dampRes = damp;
    }
    protected void setDampe(double[] dampe) {
        dampeRes = dampe;
    }

    protected void setPhas(double[] phas) {
        phasRes = phas;
    }

    protected void setFreq(double[] freq) {
        freqRes = freq;
    }
    protected void setEAmpl(double[] eampl) {
        EamplRes = eampl;
    }

    protected void setEDamp(double[] edamp) {
        EdampRes = edamp;
    }

    protected void setEDampe(double[] edampe) {
        EdampeRes = edampe;
    }

    protected void setEPhas(double[] ephas) {
        EphasRes = ephas;
    }

    protected void setEFreq(double[] efreq) {
        EfreqRes = efreq;
    }
}
