/*
 * Groups of int and String constants used as view modes, status codes, operation selectors,
 * nuclei, measurement indices, constraint types, frequency units, axes and data-format labels.
 * Values restart at 0 in most groups, so an int means something only together with its group; 0 is
 * at once REAL, OK, SIGNAL, H, FREQ, FIXED and BASE. Interface fields are implicitly public,
 * static and final, so a class implementing the interface can use the names unqualified. NUCLEUS
 * holds six names with "Unknown" first, so each name sits one place above its constant: NUCLEUS[H
 * + 1] is "H".
 */
package mrui;

/** Define constants shared by the different components of the processing, analysis
 * or visualisation of the data.
 */
public interface constantInterface {
    /** Spectrum view */
    public static final int REAL = 0, IMAG = 1, ABS = 2;

    /** Constants used to indicate whether a process is terminated or cancelled.
     */
    public static final int OK = 0, CANCEL = 1;

    /** Operations on a signal set.
     */
    public static final int SIGNAL = 0, SIMSPECTRUM = 1, SIMSIGNAL = 2, PEAKTABLE = 3;
    /** If an operation is processed.
     */
    public static final int SIMULATION = -1;

    /** Nuclei */
    public static final int H = 0,P = 1, C = 2, F = 3, NA = 4;
    /** Array containing names of nuclei */
    public static final String [] NUCLEUS = {"Unknown", "H","P","C","F","Na"};
    /** FID or peak measurements */
    public static final int FREQ = 0, DAMP = 1, PHASE = 2, AMPL = 3, DAMPL = 4;
    /** Types of nonlinear constraints
     */
    public static final int FIXED = 0, ESTIM = 1, ESTIMSOFT = 2,
                            FIXEDSHIFT = 3, VARIASHIFT = 4, FIXEDRATIO = 5, VARIARATIO = 6;
    /**
     * Number of nonlinear constraint types, FIXED 0 through VARIARATIO 6, usable as an array size
     * or loop bound over those types.
     */
    public static final int NBTYPE = 7;

    /** Operation to perform with the spectrum viewer.
     */
    public static final int BASE = 0, PEAKPICKING = 1, GETREGION = 2, GETONEREGION = 3,
                            FREQUENCYSHIFT = 4, COMPONENT = 5, DRAWLINE = 6;
    /** Index for parameters table */
    public static final int NB = 0, VAL = 1, START = 2;


    /** Presently supported FFT spectrum displayed frequency unit*/
    public static final int NONEUNIT = 0, HZUNIT = 1, KHZUNIT = 2, PPMUNIT = 3,
                            MILLISECUNIT = 4, POINTSUNIT = 5;
    /**
     * Display labels declared in the same order as the unit codes above, e.g. HZUNIT 1 pairs with
     * "Hz" and PPMUNIT 3 with "ppm"; they are separate constants, not an indexed array, so the
     * pairing is by name only.
     */
    public static final String NONEUNITSTRING = "", HZUNITSTRING = "Hz", KHZUNITSTRING = "kHz",
                               PPMUNITSTRING = "ppm", MILLISECUNITSTRING = "ms",
                               POINTSUNITSTRING = "points";
    /** Scaling of alpha */
    public static final int ALFAHZUNIT = 0, ALFAHZPIUNIT = 1, ALFAMSUNIT = 2;

    /** Correction of the cursor position in the spectrum chart */
    public static final int XSHIFT = 0, YSHIFT = 0;

    /** Axis */
    public static final int X = 0, Y = 1, Z = 2;

    /** Manufacturer of the data acquisition system */
    public static final String MANUFACTURER_ASCII = "ASCII Format",
                               MANUFACTURER_BRUKER_DISNMR = "Bruker DisNMR",
                               MANUFACTURER_BRUKER_SER = "Bruker SER Format",
                               MANUFACTURER_BRUKER_UXNMR = "Bruker UXNMR Format",
                               MANUFACTURER_BRUKER_UXNMR_DIR = "Bruker UXNMR Directory",
                               MANUFACTURER_BRUKER_WINNMR = "Bruker WINNMR Format",
                               MANUFACTURER_GE_4X = "General Electrics 4X",
                               MANUFACTURER_GE_5X = "General Electrics 5X", 
                               MANUFACTURER_GE_LX = "General Electrics LX 8.0, 9.0",
                               MANUFACTURER_GE_91 = "General Electrics LX 9.1, 10.0, CNV4",
                               MANUFACTURER_GE_P5 = "General Electrics P5",
                               MANUFACTURER_GE_SAGE = "General Electrics Sage",
                               MANUFACTURER_JCAMP = "JCamp Format",
                               MANUFACTURER_JMRUI = "jMRUI Format",
                               MANUFACTURER_MRUI_MATLAB_MAT = "Matlab Mrui (*.mat)",
                               MANUFACTURER_MRUI_MATLAB_RDB = "Matlab Mrui 'RdB' (*.dat)",
                               MANUFACTURER_PHILIPS = "Philips Format",
                               MANUFACTURER_SIEMENS_NUM3 = "Siemens Format (NUM 3)",
                               MANUFACTURER_SIEMENS_NUM4 = "Siemens Raw Data Format (NUM 4)",
                               MANUFACTURER_SMIS = "SMIS Format",
                               MANUFACTURER_TXT = "Text File",
                               MANUFACTURER_VARIAN = "Varian Format";
    /**
     * Collects manufacturer labels in a fixed order so code can iterate them or pick one by index;
     * positions come from this listing, not from the declarations above, so inserting a name
     * shifts the index of every later one.
     */
    public static final String [] MANUFACTURER = {MANUFACTURER_ASCII,
                                                  MANUFACTURER_BRUKER_DISNMR,
                                                  MANUFACTURER_BRUKER_SER,
                                                  MANUFACTURER_BRUKER_UXNMR,
                                                  MANUFACTURER_BRUKER_UXNMR_DIR,
                                                  MANUFACTURER_BRUKER_WINNMR,
                                                  MANUFACTURER_GE_4X,
                                                  MANUFACTURER_GE_LX,
                                                  MANUFACTURER_GE_91,
                                                  MANUFACTURER_GE_P5,
                                                  MANUFACTURER_GE_SAGE,
                                                  MANUFACTURER_JCAMP,
                                                  MANUFACTURER_JMRUI,
                                                  MANUFACTURER_MRUI_MATLAB_MAT,
                                                  MANUFACTURER_MRUI_MATLAB_RDB,
                                                  MANUFACTURER_PHILIPS,
                                                  MANUFACTURER_SIEMENS_NUM3,
                                                  MANUFACTURER_SIEMENS_NUM4,
                                                  MANUFACTURER_SMIS,
                                                  MANUFACTURER_TXT,
                                                  MANUFACTURER_VARIAN};

    /** Image file storing formats */
    public static final int BLACKWHITE8 = 0, BLACKWHITE256 = 1, COLOR8 = 2,
                            COLOR256 = 3;
}
