package mrui;

import mrui.utils.Fft;

import java.io.Serializable;
import java.util.Vector;

/**
 * Holds one fit result: per-peak parameters in parallel Vectors indexed by peak, their errors, and
 * the FID and spectra rebuilt from them. Every per-peak Vector must keep the same order so that
 * index i names the same peak in each.
 */
public class FIDResult implements constantInterface, Cloneable, Serializable {

	/** Noms des pics */
	public Vector Name;

	/** Vecteur des intensités des pics */
	public Vector Amplitude;

	/** Vecteur des amortissements des pics */
	public Vector Damping;

	/** Vecteur des amortissements des pics pour la partie reconstruite (échos) */
	public Vector DampingR;

	/** Vecteur des fréquences des pics */
	public Vector Frequency;

	/** Vecteur des phases des pics */
	public Vector Phase;

	/** Variable qui contient les écart-type des bruits réels et imaginaires */
	public double sigma = Double.NaN;

	/** Vecteur des erreurs sur les intensités des pics */
	public Vector AmplitudeError;

	/** Vecteur des erreurs sur les amortissements des pics */
	public Vector DampingError;

	/** Vecteur des erreurs sur les amortissements DampingR des pics */
	public Vector DampingRError;

	/** Vecteur des erreurs sur les fréquences des pics */
	public Vector FrequencyError;

	/** Vecteur des erreurs sur les phases des pics */
	public Vector PhaseError;

	/**
	 * Vecteur des types de modeles dans lequel 1 = gaussienne et 0 =
	 * lorentzienne
	 */
	public Vector modelType;

	/** Variable pour les pH en x-valeur */
	private double pH = Double.NaN;

	/** Variable pour les pHError en x-valeur */
	private double pHError = Double.NaN;

	/** Variable pour les Mg en x-valeur */
	private double Mg = Double.NaN;

	/** Variable pour les MgErrors en x-valeur */
	private double MgError = Double.NaN;

	/** Facteur d'amplitude */
	public double amplitudeFactor = 1;

	/** Constante gaussienne */
	static final int GAUSSIENNE = 1;

	/** Constante lorentzienne */
	static final int LORENZTIENNE = 0;

	/** Singular values of the fitting */
	public Vector singularValues;

	/** Vecteur des donnees : 0 est la partie reelle, 1 la partie imaginaire */
	private double[][] signalResult;

	/** Vecteur du signal (FID) de chaque pic */
	private double[][][] signalResultComponent;

	/**
	 * Vecteur des données apodisées : 0 est la partie reelle, 1 la partie
	 * imaginaire
	 */
	private float[][] signalApoViewResult;

	/**
	 * Vecteur du signal apodisé de chaque pic
	 */
	private float[][][] signalApoViewResultComponent;

	/**
	 * Spectre du signal apodisé : 0 est la partie reelle, 1 la partie
	 * imaginaire
	 */
	private float[][] fftResult;

	/** Spectre de chaque pic */
	private float[][][] fftResultComponent;

	/**
	 * Le nombre de points du signal
	 */
	private int numberOfPoints = 0;

	/** Le nombre de points du vecteur de la FFT */
	private int fftLength = 0;

	/**
	 * Le temps de calcul necessaire pour obtenir le résultat
	 */
	public long calculationTime;

	/**
	 * L'intervalle d'échantillonage entre deux points du vecteur temporel.
	 */
	public double samplingIntervalResult;

	/** Paramètre de décalage en temps */
	public double T0;

	/** Paramètre de décalage en phase */
	public double phi0;

	/** true si l'utilisateur a choisi de simuler T0 sinon false */
	public boolean esti0;

	/**
	 * Vrai si l'utilisateur a choisi d'optimiser le dwell time sinon faux
	 */
	public boolean esti1;

	/**
	 * Ecart type du parametre T0 si l'option magnetique inhomogeneity a ete
	 * choisi
	 */
	public double errT0;

	/**
	 * Ecart type du parametre phi0 si l'option magnetique inhomogeneity a ete
	 * choisi
	 */
	public double errPhi0;

	/** Le nombre d'itération nécessaire à la convergence */
	public int nbIter = 0;

	/* Valeur minimum de la partie reelle globale */
	public double minReal;

	/** Valeur max de la partie reelle globale */
	public double maxReal;

	/** Valeur du minimum de la partie imaginaire globale */
	public double minImag;

	/** Valeur du maximum de la partie imaginaire globale */
	public double maxImag;

	/** Valeur du mimimum de la partie absolue globale */
	public double minAbs;

	/** Valeur du maximum de la partie absolue globale */
	public double maxAbs;

	/** Le nombre de points tronqués */
	public double nbTruncated = 0;

	/** Le nombre d'échos à reconstruire */
	public int echoes = 0;

	/**
	 * Constructeur
	 *
	 * @param numberOfPoints
	 *            Le nombre de points du vecteur du résultat
	 * @param calculationTime
	 *            Le temps de calcul nécessaire pour obtenir le résultat
	 * @param samplingIntervalResult
	 *            L'intervalle d'échantillonage utilisé
	 */
	public FIDResult(int numberOfPoints, long calculationTime, double samplingIntervalResult) {
		super();
		this.numberOfPoints = numberOfPoints;
		this.calculationTime = calculationTime;
		this.samplingIntervalResult = samplingIntervalResult;
		// All per-peak Vectors start empty, so getNbPeak() is 0 until setResult fills Amplitude.
		singularValues = new Vector();
		Name = new Vector();
		Amplitude = new Vector();
		Damping = new Vector();
		DampingR = new Vector();
		Frequency = new Vector();
		Phase = new Vector();
		AmplitudeError = new Vector();
		DampingError = new Vector();
		DampingRError = new Vector();
		FrequencyError = new Vector();
		PhaseError = new Vector();
		modelType = new Vector();
		T0 = 0;
		phi0 = 0;
		esti0 = false;
		esti1 = false;
		errT0 = 0;
		errPhi0 = 0;
	}

	/**
	 * Releases the large signal arrays but keeps the fitted parameters. Afterwards the getters log
	 * a warning and clone() cannot copy the arrays, until constructSpectrum rebuilds them.
	 */
	public void destroySignals() {
		signalResult = null;
		signalResultComponent = null;
		signalApoViewResult = null;
		signalApoViewResultComponent = null;
		fftResult = null;
		fftResultComponent = null;
	}

	/**
	 * Acces au signal temporel (FID) reconstruit
	 *
	 * @return Un tableau contenant la FID. La partie réelle et la partie
	 *         imaginaire sont contenues dans les tableaux [0][...] et [1][...]
	 *         respectivement.
	 */
	protected double[][] getSignalResult() {
		if (signalResult == null)
			Mrui.logger.warning("jMRUI tried to acces a non initialised signal in results.");
		return signalResult;
	}

	/**
	 * Same method as above but for each signal component
	 *
	 * @return the complex FID of each component.
	 */
	protected double[][][] getSignalResultComponent() {
		if (signalResultComponent == null)
			Mrui.logger.warning("jMRUI tried to acces a non initialised signal in results.");
		return signalResultComponent;
	}

	/**
	 * Acces à la FID apodisée
	 *
	 * @return Un tableau contenant la FID après apodisation.<br>
	 *         La partie réelle et la partie imaginaire sont contenues dans les
	 *         tableaux [0][...] et [1][...] respectivement.
	 */
	protected double[][] getSignalApoViewResult() {
		if (signalApoViewResult == null)
			Mrui.logger.warning("jMRUI tried to acces a non initialised signal in results.");
		return floatToDouble(signalApoViewResult);
	}

	/**
	 * Acces à la FID apodisée de chaque composant
	 *
	 * @return Un tableau contenant la FID de chaque composant après
	 *         apodisation.<br>
	 *         La partie réelle et la partie imaginaire sont contenues dans les
	 *         tableaux [0][...] et [1][...] respectivement.
	 */
	protected double[][][] getSignalApoViewResultComponent() {
		if (signalApoViewResultComponent == null)
			Mrui.logger.warning("jMRUI tried to acces a non initialised signal in results.");
		return floatToDouble(signalApoViewResultComponent);
	}

	/**
	 * Acces au spectre de la FID
	 *
	 * @return Un tableau contenant le spectre de la FID.<br>
	 *         La partie réelle et la partie imaginaire du spectres sont
	 *         contenues dans les tableaux [0][...] et [1][...] respectivement.
	 */
	protected double[][] getFftResult() {
		if (fftResult == null)
			Mrui.logger.warning("jMRUI tried to acces a non initialised signal in results.");
		return floatToDouble(fftResult);
	}

	/**
	 * Acces au spectre de chaque composant
	 *
	 * @return Un tableau contenant le spectre de chaque composant.<br>
	 *         La partie réelle et la partie imaginaire du spectres sont
	 *         contenues dans les tableaux [0][...] et [1][...] respectivement.
	 */
	protected double[][][] getFftResultComponent() {
		if (fftResultComponent == null)
			Mrui.logger.warning("jMRUI tried to acces a non initialised signal in results.");
		return floatToDouble(fftResultComponent);
	}

	public int getSignalLength() {
		return numberOfPoints;
	}

	public int getFftLength() {
		return fftLength;
	}

	/**
	 * Affecte les valeurs singuliéres de l'algorithme SVD à l'ensmeble des
	 * param_res obtenus.
	 *
	 * @param SingularValues
	 *            Les valeurs singuliéres.
	 */
	public void setSingularValues(double[] SingularValues) {
		// A null argument clears the stored values. Any earlier values are always removed before
		// the new ones are appended.
		if (SingularValues == null || singularValues.size() > 0) {
			singularValues.removeAllElements();
		}
		if (SingularValues != null)
			for (int c = 0; c < SingularValues.length; c++) {
				singularValues.addElement(new Double(SingularValues[c]));
			}
	}

	/**
	 * Return singular values as a vector
	 * 
	 * @return the singular values or null if none are saved
	 */
	public Vector getSingularValues() {
		// Returns the live Vector, not a copy, so callers that change it change this result.
		if (singularValues.size() == 0) {
			return null;
		} else {
			return singularValues;
		}
	}

	/**
	 * Fixe les resultats de l'algorithme d'estimation
	 *
	 * @param Amplitudes
	 *            L'ensemble des amplitudes de chaque composant
	 * @param Damp
	 *            L'ensemble des amortissements de chaque composant
	 * @param DampR
	 *            Les amortissements de la partie reconstruite (ou null)
	 * @param Freqs
	 *            Les frequences de chaque composant
	 * @param Phases
	 *            Les phases de chaque composant
	 * @param ModelType
	 *            Les models de chaque composant
	 */
	public void setResult(double[] Amplitudes, double[] Damp, double[] DampR, double[] Freqs, double[] Phases, int[] ModelType) {
		// Damp, Freqs and Phases must have the length of Amplitudes. On a mismatch the method
		// returns early and the previous values stay unchanged.
		if (Amplitudes.length != Damp.length)
			return;
		if (Amplitudes.length != Freqs.length)
			return;
		if (Amplitudes.length != Phases.length)
			return;

		if (Amplitude.size() > 0)
			Amplitude.removeAllElements();
		if (Damping.size() > 0)
			Damping.removeAllElements();
		if (DampingR.size() > 0)
			DampingR.removeAllElements();
		if (Frequency.size() > 0)
			Frequency.removeAllElements();
		if (Phase.size() > 0)
			Phase.removeAllElements();
		if (modelType.size() > 0)
			modelType.removeAllElements();

		for (int c = 0; c < Amplitudes.length; c++) {
			Amplitude.addElement(new Double(Amplitudes[c]));
			Damping.addElement(new Double(Damp[c]));
			// A null DampR is stored as zeros, so DampingR always keeps the same length as
			// Amplitude.
			if (DampR != null)
				DampingR.addElement(new Double(DampR[c]));
			else
				DampingR.addElement(new Double(0.0));
			Frequency.addElement(new Double(Freqs[c]));
			Phase.addElement(new Double(Phases[c]));
			modelType.addElement(new Integer(ModelType[c]));
		}
	}

	/**
	 * Fixe les resultats de l'algorithme d'estimation
	 *
	 * @param Amplitudes
	 *            L'ensemble des amplitudes de chaque composant
	 * @param Damp
	 *            L'ensemble des amortissements de chaque composant
	 * @param DampR
	 *            Les amortissements de la partie reconstruite (ou null)
	 * @param Freqs
	 *            Les frequences de chaque composant
	 * @param Phases
	 *            Les phases de chaque composant
	 * @param ModelType
	 *            Les models de chaque composant
	 * @param nbIter
	 *            Le nombre d'iterations
	 * @param echoes
	 *            Le nombre d'échos à reconstruire
	 */
	public void setResult(double[] Amplitudes, double[] Damp, double[] DampR, double[] Freqs, double[] Phases, int[] ModelType,
			int nbIter, int echoes) {
		// Same length rules as the other setResult. A mismatch also leaves nbIter and echoes
		// untouched, because the early return comes before they are set.
		if (Amplitudes.length != Damp.length)
			return;
		if (Amplitudes.length != Freqs.length)
			return;
		if (Amplitudes.length != Phases.length)
			return;

		this.nbIter = nbIter;

		if (Amplitude.size() > 0)
			Amplitude.removeAllElements();
		if (Damping.size() > 0)
			Damping.removeAllElements();
		if (DampingR.size() > 0)
			DampingR.removeAllElements();
		if (Frequency.size() > 0)
			Frequency.removeAllElements();
		if (Phase.size() > 0)
			Phase.removeAllElements();
		if (modelType.size() > 0)
			modelType.removeAllElements();

		for (int c = 0; c < Amplitudes.length; c++) {
			Amplitude.addElement(new Double(Amplitudes[c]));
			Damping.addElement(new Double(Damp[c]));
			if (DampR != null)
				DampingR.addElement(new Double(DampR[c]));
			else
				DampingR.addElement(new Double(0.0));
			Frequency.addElement(new Double(Freqs[c]));
			Phase.addElement(new Double(Phases[c]));
			modelType.addElement(new Integer(ModelType[c]));
		}
		// A non-zero echoes switches calculateFID to the reconstruction branch, which reads
		// DampingR.
		setEchoes(echoes);
	}

	/**
	 * Get the model type of a component
	 *
	 * @param i
	 *            index of the peak
	 * @return 1 = gauss ; 0 = lorentz
	 */
	public int getType(int i) {
		// Only 1 means Gaussian in calculateFID. Every other value is treated as Lorentzian.
		return ((Integer) modelType.elementAt(i)).intValue();
	}

	/**
	 * Fixe les erreurs sur l'estimation
	 *
	 * @param AmplitudeError
	 *            Les ecarts type sur les amplitudes
	 * @param DampError
	 *            Les ecarts type sur l'amortissement
	 * @param DampRError
	 *            Les ecarts type sur l'amortissement de la partie reconstruite
	 * @param FreqsError
	 *            Les ecarts type sur les frequences
	 * @param PhasesError
	 *            Les ecarts type sur les phases
	 */
	public void setResultError(double[] AmplitudeError, double[] DampError, double[] DampRError, double[] FreqsError,
			double[] PhasesError) {
		// All five arrays must be non-null and have one length. On a mismatch the previous errors
		// are kept.
		if (AmplitudeError.length != DampError.length)
			return;
		if (AmplitudeError.length != DampRError.length)
			return;
		if (AmplitudeError.length != FreqsError.length)
			return;
		if (AmplitudeError.length != PhasesError.length)
			return;

		if (this.AmplitudeError.size() > 0)
			this.AmplitudeError.removeAllElements();
		if (this.DampingError.size() > 0)
			this.DampingError.removeAllElements();
		if (this.DampingRError.size() > 0)
			this.DampingRError.removeAllElements();
		if (this.FrequencyError.size() > 0)
			this.FrequencyError.removeAllElements();
		if (this.PhaseError.size() > 0)
			this.PhaseError.removeAllElements();

		for (int c = 0; c < AmplitudeError.length; c++) {
			this.AmplitudeError.addElement(new Double(AmplitudeError[c]));
			this.DampingError.addElement(new Double(DampError[c]));
			this.DampingRError.addElement(new Double(DampRError[c]));
			this.FrequencyError.addElement(new Double(FreqsError[c]));
			this.PhaseError.addElement(new Double(PhasesError[c]));
		}
	}

	/**
	 * Computes the FID and the FID of each component
	 * 
	 * @param weights
	 *            double[composant][2][signal Length] complex weights
	 * @param baseline
	 *            the baseline
	 * @param behaviour
	 *            peaks with 0 are summed in the total signal
	 */
	private void calculateFID(double[][][] weights, double[][] baseline, int[] behaviour) {
		// Rebuilds the model FID point by point. Each peak is amp * envelope * exp(i(2*pi*f*t +
		// phi)), multiplied by its complex weight. Peaks whose behaviour entry is 0 (or every
		// peak, if behaviour is null) are summed into signalResult. Every peak is also stored
		// alone in signalResultComponent.
		signalResult = new double[2][numberOfPoints];
		signalResultComponent = new double[getNbPeak()][2][numberOfPoints];
		double Real, Imag, Real2, Imag2, Re, Im;
		double srt, ss, Theta;

		int backModel = 0;
		String c = "";

		double cst = 2 * Math.PI;

		// If any peak name starts with the first four characters of "BackModel", the baseline
		// array is not added to the total signal.
		for (int i = 0; i < Name.size(); i++) {
			c = getPeakNameAt(i);
			if (c != null && c.regionMatches(0, "BackModel", 0, 4))
				backModel = 1;
		}

		// Calcul la sommme de toutes les gausiennes en partie reel "Real"
		// Calcul la sommme de toutes les gausiennes en partie imaginaire "Imag"
		// Calcul de la FID somme de toutes gausiennes partie relle/imaginaire
		if (this.echoes == 0) {
			// if no reconstruction
			for (int p = 0; p < numberOfPoints; p++) {
				Real = 0;
				Imag = 0;
				Real2 = 0;
				Imag2 = 0;
				// T0 and the sampling interval are divided by 1000, and Damping and Frequency are
				// multiplied by 1000 / samplingIntervalResult, so the product Theta * damp reduces
				// to the stored per-point value. For example, with T0 = 0, dt = 0.5 and stored
				// damping 0.01, point p gets exp(-0.01 * p).
				Theta = T0 / 1000 + p * samplingIntervalResult / 1000;

				for (int i = 0; i < Amplitude.size(); i++) {
					double amp = ((Double) Amplitude.elementAt(i)).doubleValue(); // Intensité du pic
					double damp = ((Double) Damping.elementAt(i)).doubleValue() * 1000
							/ samplingIntervalResult; // Amortissement du pic
					double freq = ((Double) Frequency.elementAt(i)).doubleValue() * 1000
							/ samplingIntervalResult; // Fréquence centrale du pic
					double phi = ((Double) Phase.elementAt(i)).doubleValue(); // Phase du pic
					int incl = ((Integer) modelType.elementAt(i)).intValue(); // Type de modèle du pic

					if (incl != GAUSSIENNE) {
						srt = Math.exp(-Theta * damp)
								* Math.cos(cst * (Theta * freq) + phi);
						ss = Math.exp(-Theta * damp)
								* Math.sin(cst * (Theta * freq) + phi);
					} else {
						// limit the exponent to avoid an overflow
						if (-(Theta * Theta) * Math.abs(damp) * damp < 709) {
							srt = Math.exp(-(Theta * Theta) * Math.abs(damp)
									* damp)
									* Math.cos(cst * (Theta * freq) + phi);
							ss = Math.exp(-(Theta * Theta) * Math.abs(damp)
									* damp)
									* Math.sin(cst * (Theta * freq) + phi);
						} else {
							srt = Math.exp(709)
									* Math.cos(cst * (Theta * freq) + phi);
							ss = Math.exp(709)
									* Math.sin(cst * (Theta * freq) + phi);
						}
					}

					// complex product of the peak with its weight
					Im = amp * ss * weights[i][0][p] + amp * srt * weights[i][1][p];
					Re = amp * srt * weights[i][0][p] - amp * ss * weights[i][1][p];

					// local sum
					if (behaviour != null) {
						// behaviour is indexed by peak, so it must have at least getNbPeak()
						// entries.
						if (behaviour[i] == 0) {
							Imag += Im;
							Real += Re;
						}
					} else {
						Imag += Im;
						Real += Re;
					}
					// global sum
					Imag2 += Im;
					Real2 += Re;

					// peak Component
					signalResultComponent[i][0][p] = Re;
					signalResultComponent[i][1][p] = Im;
				}

				// saves the fid
				if (backModel != 1) {
					signalResult[0][p] = Real + baseline[0][p];
					signalResult[1][p] = Imag + baseline[1][p];
				} else {
					signalResult[0][p] = Real;
					signalResult[1][p] = Imag;
				}
			}
		} else {
			// if reconstruction
			int flag = 1;
			// Reconstruction first fills the points from the end down to index echoes. Time counts
			// from the last point (Theta = 1*dt at p = N-1, 2*dt at p = N-2 and so on) and uses
			// DampingR. T0 is not applied here.
			for (int p = numberOfPoints - 1; p >= echoes; p--) {
				Real = 0; Real2 = 0;
				Imag = 0; Imag2 = 0;
				Theta = (flag) * samplingIntervalResult / 1000;
				flag++;
				for (int i = 0; i < Amplitude.size(); i++) {
					double amp = ((Double) Amplitude.elementAt(i)).doubleValue(); // Intensité du pic
					double damp = ((Double) DampingR.elementAt(i)).doubleValue() * 1000
							/ samplingIntervalResult; // Amortissement du pic
					double freq = ((Double) Frequency.elementAt(i)).doubleValue() * 1000
							/ samplingIntervalResult; // Fréquence centrale du pic
					double phi = ((Double) Phase.elementAt(i)).doubleValue(); // Phase du pic
					int incl = ((Integer) modelType.elementAt(i)).intValue(); // Type de modèle du pic

					if (incl != GAUSSIENNE) {
						srt = Math.exp(-Theta * damp)
								* Math.cos(cst * (Theta * freq) + phi);
						ss = Math.exp(-Theta * damp)
								* Math.sin(cst * (Theta * freq) + phi);
					} else {
						// limit the exponent to avoid an overflow
						if (-(Theta * Theta) * Math.abs(damp) * damp < 709) {
							srt = Math.exp(-(Theta * Theta) * Math.abs(damp) * damp)
									* Math.cos(cst * (Theta * freq) + phi);
							ss = Math.exp(-(Theta * Theta) * Math.abs(damp) * damp)
									* Math.sin(cst * (Theta * freq) + phi);
						} else {
							srt = Math.exp(709)
									* Math.cos(cst * (Theta * freq) + phi);
							ss = Math.exp(709) * Math.sin(cst * (Theta * freq) + phi);
						}
					}

					// complex product of the peak with its weight
					Im = amp * ss * weights[i][0][p] + amp * srt * weights[i][1][p];
					Re = amp * srt * weights[i][0][p] - amp * ss * weights[i][1][p];

					// local sum
					if (behaviour != null) {
						if (behaviour[i] == 0) {
							Imag += Im;
							Real += Re;
						}
					} else {
						Imag += Im;
						Real += Re;
					}
					// global sum
					Imag2 += Im;
					Real2 += Re;

					// peak Component
					signalResultComponent[i][0][p] = Re;
					signalResultComponent[i][1][p] = Im;
				}

				// saves the fid
				if (backModel != 1) {
					signalResult[0][p] = Real + baseline[0][p];
					signalResult[1][p] = Imag + baseline[1][p];
				} else {
					signalResult[0][p] = Real;
					signalResult[1][p] = Imag;
				}
			}

			// The forward pass then covers indices 0 to N-echoes-1 with the normal damping and T0.
			// Where the two ranges overlap it overwrites the backward values. For example, with N
			// = 8 and echoes = 3, the backward pass writes p = 7 down to 3, and the forward pass
			// then rewrites p = 0 to 4.
			for (int p = 0; p < numberOfPoints - echoes; p++) {
				Real = 0; Real2 = 0;
				Imag = 0; Imag2 = 0;
				Theta = T0 / 1000 + p * samplingIntervalResult / 1000;

				for (int i = 0; i < Amplitude.size(); i++) {
					double amp = ((Double) Amplitude.elementAt(i)).doubleValue(); // Intensité du pic
					double damp = ((Double) Damping.elementAt(i)).doubleValue() * 1000
							/ samplingIntervalResult; // Amortissement du pic
					double freq = ((Double) Frequency.elementAt(i)).doubleValue() * 1000
							/ samplingIntervalResult; // Fréquence centrale du pic
					double phi = ((Double) Phase.elementAt(i)).doubleValue(); // Phase du pic
					int incl = ((Integer) modelType.elementAt(i)).intValue(); // Type de modèle du pic

					if (incl != GAUSSIENNE) {
						srt = Math.exp(-Theta * damp)
								* Math.cos(cst * (Theta * freq) + phi);
						ss = Math.exp(-Theta * damp)
								* Math.sin(cst * (Theta * freq) + phi);
					} else {
						// limit the exponent to avoid an overflow
						if (-(Theta * Theta) * Math.abs(damp) * damp < 709) {
							srt = Math.exp(-(Theta * Theta) * Math.abs(damp) * damp)
									* Math.cos(cst * (Theta * freq) + phi);
							ss = Math.exp(-(Theta * Theta) * Math.abs(damp) * damp)
									* Math.sin(cst * (Theta * freq) + phi);
						} else {
							srt = Math.exp(709)
									* Math.cos(cst * (Theta * freq) + phi);
							ss = Math.exp(709) * Math.sin(cst * (Theta * freq) + phi);
						}
					}

					// complex product of the peak with its weight
					Im = amp * ss * weights[i][0][p] + amp * srt * weights[i][1][p];
					Re = amp * srt * weights[i][0][p] - amp * ss * weights[i][1][p];

					// global
					Imag2 += Im;
					Real2 += Re;

					// local sum
					if (behaviour != null) {
						if (behaviour[i] == 0) {
							Imag += Im;
							Real += Re;
						}
					} else {
						Imag += Im;
						Real += Re;
					}

					// peak Component
					signalResultComponent[i][0][p] = Re;
					signalResultComponent[i][1][p] = Im;
				}

				// saves the fid
				if (backModel != 1) {
					signalResult[0][p] = Real + baseline[0][p];
					signalResult[1][p] = Imag + baseline[1][p];
				} else {
					signalResult[0][p] = Real;
					signalResult[1][p] = Imag;
				}
			}
		}
	}

	/**
	 * Construit le spectre après apodisation etc..
	 * 
	 * @param initialPhase
	 *            La phase d'ordre zéro
	 * @param phaseShift
	 *            Le décalage de phase à appliquer
	 * @param apodizationDecay
	 *            L'insensité de l'apodisation à appliquer
	 * @param zeroShift
	 *            Le nombre de zéros ajoutés au signal
	 * @param correctedEchoShift
	 *            true pour traiter la moitié du signal comme écho
	 */
	protected void constructSpectrum(double initialPhase, double phaseShift, double apodizationDecay, int zeroShift,
			boolean correctedEchoShift) {
		// Weight and splines
		double weights[][][] = new double[Amplitude.size()][2][numberOfPoints];
		double baseline[][] = new double[2][numberOfPoints];
		for (int i = 0; i < numberOfPoints; i++) {
			// Creates the weights vector
			for (int j = 0; j < Amplitude.size(); j++) {
				weights[j][0][i] = 1;
				weights[j][1][i] = 0;
			}
			baseline[0][i] = 0;
			baseline[1][i] = 0;
		}
		constructSpectrum(initialPhase, phaseShift, apodizationDecay, zeroShift, correctedEchoShift, weights, baseline);
	}

	/**
	 * Construit le spectre après apodisation etc..
	 * 
	 * @param initialPhase
	 *            La phase d'ordre zéro
	 * @param phaseShift
	 *            Le décalage de phase à appliquer
	 * @param apodizationDecay
	 *            L'insensité de l'apodisation à appliquer
	 * @param zeroShift
	 *            Le nombre de zéros ajoutés au signal
	 * @param correctedEchoShift
	 *            true pour traiter la moitié du signal comme écho
	 * @param weights
	 *            Un tableau à 3 dimensions [nbpics][2][nbpoints] qui contient
	 *            les poids complexes de chaque pic
	 */
	protected void constructSpectrum(double initialPhase, double phaseShift, double apodizationDecay, int zeroShift,
			boolean correctedEchoShift, double[][][] weights) {
		Mrui.logger.info("ConstructSpectrum 0:" + initialPhase + " bt:" + phaseShift + " a:" + apodizationDecay + " z:"
				+ zeroShift + " e:" + correctedEchoShift);
		// Weight and splines
		double baseline[][] = new double[2][numberOfPoints];
		for (int i = 0; i < numberOfPoints; i++) {
			baseline[0][i] = 0;
			baseline[1][i] = 0;
		}
		constructSpectrum(initialPhase, phaseShift, apodizationDecay, zeroShift, correctedEchoShift, weights, baseline);
	}

	/**
	 * Construit le spectre après apodisation etc..
	 * 
	 * @param initialPhase
	 *            La phase d'ordre zéro
	 * @param phaseShift
	 *            Le décalage de phase à appliquer
	 * @param apodizationDecay
	 *            L'insensité de l'apodisation à appliquer
	 * @param zeroShift
	 *            Le nombre de zéros ajoutés au signal
	 * @param correctedEchoShift
	 *            true pour traiter la moitié du signal comme écho
	 * @param weights
	 *            Un tableau à 3 dimensions [nbpics][2][nbpoints] qui contient
	 *            les poids complexes de chaque pic
	 * @param baseline
	 *            Un tableau à [2][nbpoints] contenant la ligne de base de ce
	 *            tableau. La partie réelle est contenu dans le tableau [0][...]
	 *            et l'imaginaire dans le tableau [1][...]
	 */
	protected void constructSpectrum(double initialPhase, double phaseShift, double apodizationDecay, int zeroShift,
			boolean correctedEchoShift, double[][][] weights, double[][] baseline) {
		// All zeros, so every peak is summed into the total signal. This default supports at most
		// 100 peaks.
		int[] behaviour = new int[100];
		constructSpectrum(initialPhase, phaseShift, apodizationDecay, zeroShift, correctedEchoShift, weights, baseline, behaviour);
	}
	
	/**
	 * Construit le spectre après apodisation etc..
	 * 
	 * @param initialPhase
	 *            La phase d'ordre zéro
	 * @param phaseShift
	 *            Le décalage de phase à appliquer
	 * @param apodizationDecay
	 *            L'insensité de l'apodisation à appliquer
	 * @param zeroShift
	 *            Le nombre de zéros ajoutés au signal
	 * @param correctedEchoShift
	 *            true pour traiter la moitié du signal comme écho
	 * @param weights
	 *            Un tableau à 3 dimensions [nbpics][2][nbpoints] qui contient
	 *            les poids complexes de chaque pic
	 * @param baseline
	 *            Un tableau à [2][nbpoints] contenant la ligne de base de ce
	 *            tableau. La partie réelle est contenu dans le tableau [0][...]
	 *            et l'imaginaire dans le tableau [1][...]
	 * @param behaviour
	 *            Behaviour of the different peaks: 0 means the peak is summed
	 *            in the total signal
	 */
	protected void constructSpectrum(double initialPhase, double phaseShift, double apodizationDecay, int zeroShift,
			boolean correctedEchoShift, double[][][] weights, double[][] baseline, int[] behaviour) {
		// A zero interval would divide by zero in calculateFID and in the frequency axis below. It
		// is replaced by 1, and the field itself keeps the new value.
		if (samplingIntervalResult == 0) {
			samplingIntervalResult = 1;
		}
		// Constructs the FID
		calculateFID(weights, baseline, behaviour);

		int p;

		double cos, sin, Re, Im, Re2, Im2, decay;
		double cst = 2 * Math.PI;

		// Apodisation is exp(-k * decay) with decay = apodizationDecay * dt / 1000, where k counts
		// points from the start of each half.
		decay = apodizationDecay * samplingIntervalResult / 1000;

		// reserve some space
		fftResult = new float[2][numberOfPoints + zeroShift];
		fftResultComponent = new float[getNbPeak()][2][numberOfPoints
				+ zeroShift];
		signalApoViewResult = new float[2][numberOfPoints];
		signalApoViewResultComponent = new float[getNbPeak()][2][numberOfPoints];
		this.fftLength = numberOfPoints + zeroShift;
		int flag = 0;

		int invert = numberOfPoints;
		// bouchage par zéros du signal

		if (correctedEchoShift) {
			int oldEchoes = echoes;
			echoes = (int) Math.floor(numberOfPoints / 2);
			flag = echoes;
			// calculateFID has already run, so the next rebuild gets the echoes it was given
			echoes = oldEchoes;
		}

		// partie "echo droite"
		for (int p0 = 0; p0 < numberOfPoints - flag; p0++) {
			double apodization = Math.exp(-(p0 * decay));

			fftResult[0][p0] = (float) signalResult[0][p0] * (float) apodization;
			fftResult[1][p0] = (float) signalResult[1][p0] * (float) apodization;

			// The apodised signal is kept before the FFT overwrites fftResult, so the time-domain
			// view is still available afterwards.
			signalApoViewResult[0][p0] = fftResult[0][p0];
			signalApoViewResult[1][p0] = fftResult[1][p0];

			for (int h = 0; h < getNbPeak(); h++) {
				fftResultComponent[h][0][p0] = (float) signalResultComponent[h][0][p0]
						* (float) apodization;
				fftResultComponent[h][1][p0] = (float) signalResultComponent[h][1][p0]
						* (float) apodization;

				signalApoViewResultComponent[h][0][p0] = fftResultComponent[h][0][p0];
				signalApoViewResultComponent[h][1][p0] = fftResultComponent[h][1][p0];
			}
		}

		// partie "echo gauche"
		int flag2 = 0;
		// Mirrored half: the last point gets weight exp(0), and the decay grows toward the middle.
		// For example, with N = 8 and flag = 4, points 0 to 3 use k = 0 to 3 and points 7 down to
		// 4 also use k = 0 to 3.
		for (int p0 = invert - 1; p0 >= invert - flag; p0--) {
			double apodization = Math.exp(-(flag2 * decay));
			flag2++;

			fftResult[0][p0] = (float) signalResult[0][p0] * (float) apodization;
			fftResult[1][p0] = (float) signalResult[1][p0] * (float) apodization;

			signalApoViewResult[0][p0] = fftResult[0][p0];
			signalApoViewResult[1][p0] = fftResult[1][p0];

			for (int h = 0; h < getNbPeak(); h++) {
				fftResultComponent[h][0][p0] = (float) signalResultComponent[h][0][p0]
						* (float) apodization;
				fftResultComponent[h][1][p0] = (float) signalResultComponent[h][1][p0]
						* (float) apodization;

				signalApoViewResultComponent[h][0][p0] = fftResultComponent[h][0][p0];
				signalApoViewResultComponent[h][1][p0] = fftResultComponent[h][1][p0];
			}
		}

		// do the fft
		Fft fft = new Fft();
		// If direct_1D_Estim_fft throws, calcFFTD is used instead, so a spectrum is still
		// produced.
		try {
			fftResult = doubleToFloat(fft.direct_1D_Estim_fft(floatToDouble(fftResult)));
		} catch (Exception e) {
			fftResult = doubleToFloat(fft.calcFFTD(floatToDouble(fftResult), true));
		}

		// fft of each component
		for (int l = 0; l < getNbPeak(); l++) {
			try {
				fftResultComponent[l] = doubleToFloat(fft
						.direct_1D_Estim_fft(floatToDouble(fftResultComponent[l])));
			} catch (Exception e) {
				fftResultComponent[l] = doubleToFloat(fft
						.calcFFTD(floatToDouble(fftResultComponent[l]), true));
			}

		}

		// Frequency axis over the first numberOfPoints bins only, from -0.5/dt up to just below
		// 0.5/dt. For example, with N = 4 and dt = 1 it is -0.5, -0.25, 0, 0.25. Padded bins
		// beyond N are neither phased nor counted in the min/max values.
		double[] f = new double[numberOfPoints];

		for (p = 0; p < numberOfPoints; p++) {
			f[p] = (-0.5 + ((double) (p) / (double) (numberOfPoints)))
					/ samplingIntervalResult;
		}

		cos = Math.cos(cst * (initialPhase + phaseShift * f[0]));
		sin = Math.sin(cst * (initialPhase + phaseShift * f[0]));

		// Sentinels far outside any real value, so the first point always replaces them.
		minReal = 1E100;
		minImag = 1E100;
		minAbs = 1E100;
		maxReal = -1E100;
		maxImag = -1E100;
		maxAbs = -1E100;

		for (p = 0; p < numberOfPoints; p++) {
			// Rotates each bin by -2*pi*(initialPhase + phaseShift*f), a zero-order plus linear
			// phase correction. The same rotation is applied to every component so that they stay
			// consistent with the total.
			cos = Math.cos(cst * (initialPhase + phaseShift * f[p]));
			sin = Math.sin(cst * (initialPhase + phaseShift * f[p]));

			Re = (fftResult[0][p]) * cos + (fftResult[1][p]) * sin;
			Im = -fftResult[0][p] * sin + fftResult[1][p] * cos;
			fftResult[0][p] = (float) Re;
			fftResult[1][p] = (float) Im;

			double abs = Math.sqrt(Re * Re + Im * Im);

			if (minReal > Re) {
				minReal = Re;
			}
			if (minImag > Im) {
				minImag = Im;
			}
			if (minAbs > abs) {
				minAbs = abs;
			}

			if (maxReal < Re) {
				maxReal = Re;
			}
			if (maxImag < Im) {
				maxImag = Im;
			}
			if (maxAbs < abs) {
				maxAbs = abs;
			}

			// composant
			for (int m = 0; m < getNbPeak(); m++) {
				Re2 = (fftResultComponent[m][0][p]) * cos
						+ (fftResultComponent[m][1][p]) * sin;
				Im2 = -fftResultComponent[m][0][p] * sin
						+ fftResultComponent[m][1][p] * cos;
				fftResultComponent[m][0][p] = (float) Re2;
				fftResultComponent[m][1][p] = (float) Im2;
			}
		}
	}

	/**
	 * Supprime les données d'un pic
	 * 
	 * @param i
	 *            Numero du pic
	 */
	public void removeComponentAt(int i) {
		// Each Vector is handled on its own and out-of-range errors are ignored, because the error
		// and singular-value Vectors may be shorter or empty while the others still have to
		// shrink.
		try {
			Name.removeElementAt(i);
		} catch (Exception e) {
		}
		try {
			Amplitude.removeElementAt(i);
		} catch (Exception e) {
		}
		try {
			Damping.removeElementAt(i);
		} catch (Exception e) {
		}
		try {
			DampingR.removeElementAt(i);
		} catch (Exception e) {
		}
		try {
			Frequency.removeElementAt(i);
		} catch (Exception e) {
		}
		try {
			Phase.removeElementAt(i);
		} catch (Exception e) {
		}
		try {
			AmplitudeError.removeElementAt(i);
		} catch (Exception e) {
		}
		try {
			DampingError.removeElementAt(i);
		} catch (Exception e) {
		}
		try {
			DampingRError.removeElementAt(i);
		} catch (Exception e) {
		}
		try {
			FrequencyError.removeElementAt(i);
		} catch (Exception e) {
		}
		try {
			PhaseError.removeElementAt(i);
		} catch (Exception e) {
		}
		try {
			singularValues.removeElementAt(i);
		} catch (Exception e) {
		}
		try {
			modelType.removeElementAt(i);
		} catch (Exception e) {
		}
	}

	/**
	 * Get the number of peaks
	 *
	 * @return The number of peaks
	 */
	public int getNbPeak() {
		return Amplitude.size();
	}

	/**
	 * Get all paramaters of a peak
	 * 
	 * @param i
	 *            index of the peak
	 * @return A vector containing the paramaters in order: 0: amplitude, 1:
	 *         damping, 2: damping R, 3: frequency, 4: phase, 5: model type
	 *         or Null if out of bounds
	 */
	public Vector getResultOfOnePeak(int i) {
		// Returns the stored Double and Integer objects in a new Vector. Order: amplitude,
		// damping, dampingR, frequency, phase, model type.
		if (i < 0)
			return null;
		if (i >= Amplitude.size())
			return null;
		Vector res = new Vector();
		res.addElement(Amplitude.elementAt(i));
		res.addElement(Damping.elementAt(i));
		res.addElement(DampingR.elementAt(i));
		res.addElement(Frequency.elementAt(i));
		res.addElement(Phase.elementAt(i));
		res.addElement(modelType.elementAt(i));
		return res;
	}

	/**
	 * Get the errors of a peak
	 * 
	 * @param i
	 *            index of the peak
	 * @return A vector containing errors in order: 0: amplitude, 1: damping, 2:
	 *         damping R, 3: frequency, 4: phase or Null if out of bounds or
	 *         if no errors are saved
	 */
	public Vector getResultErrorsOfOnePeak(int i) {
		if (i < 0)
			return null;
		if (i >= getNbPeak())
			return null;
		Vector res = new Vector();
		// Only AmplitudeError is checked for emptiness. The other error Vectors are assumed to
		// have been filled with it by setResultError.
		if (!AmplitudeError.isEmpty()) {
			res.addElement(AmplitudeError.elementAt(i));
			res.addElement(DampingError.elementAt(i));
			res.addElement(DampingRError.elementAt(i));
			res.addElement(FrequencyError.elementAt(i));
			res.addElement(PhaseError.elementAt(i));
			return res;
		}
		return null;
	}

	/**
	 * Order: min/max real, min/max imaginary, min/max modulus. Unlike the fields set in
	 * constructSpectrum, this scans the full fftResult including the padded tail, and it needs a
	 * built spectrum.
	 */
	public double[] getMinMax() {
		double res[] = new double[6];
		res[0] = 1E100;
		res[1] = -1E100;
		res[2] = 1E100;
		res[3] = -1E100;
		res[4] = 1E100;
		res[5] = -1E100;
		for (int i = 0; i < fftResult[0].length; i++) {
			double re = fftResult[0][i], im = fftResult[1][i], abs = Math.sqrt(re * re + im * im);
			if (res[0] > re) {
				res[0] = re;
			}
			if (res[1] < re) {
				res[1] = re;
			}
			if (res[2] > im) {
				res[2] = im;
			}
			if (res[3] < im) {
				res[3] = im;
			}
			if (res[4] > abs) {
				res[4] = abs;
			}
			if (res[5] < abs) {
				res[5] = abs;
			}
		}
		return res;
	}

	/**
	 * Fixe le pH
	 *
	 * @param pH
	 *            Le pH à affecter
	 */
	public void setPH(double pH) {
		this.pH = pH;
	}

	/**
	 * Récupére le pH
	 *
	 * @return Le pH
	 */
	public double getPH() {
		return pH;
	}

	/**
	 * Fixe le pH à partir des positions des pics : pi + log10((pf - pf2) /
	 * (pf2 - pd))
	 * 
	 * @param pi
	 *            Valeur de base du pH
	 * @param pf
	 *            Première position de référence
	 * @param pd
	 *            Seconde position de référence
	 * @param pf2
	 *            Position mesurée du pic
	 */
	public void setPH(double pi, double pf, double pd, double pf2) {
		// pH = pi + log10((pf - pf2)/(pf2 - pd)). The result is NaN unless pf2 lies strictly
		// between pd and pf. For example, pi = 6.75, pf = 5.7, pd = 3.2 and pf2 = 4.9 give 0.8/1.7
		// = 0.471, whose log10 is -0.327, so pH = 6.42.
		setPH(pi + Math.log((pf - pf2) / (pf2 - pd)) / Math.log(10));
	}

	/**
	 * Fixe l'erreur du pH
	 *
	 * @param pH
	 *            L'erreur sur le pH à affecter
	 */
	public void setPHError(double pH) {
		pHError = pH;
	}

	/**
	 * Récupére l'erreur du pH
	 *
	 * @return L'erreur sur le pH
	 */
	public double getPHError() {
		return pHError;
	}

	/**
	 * Fixe l'erreur du pH à partir des positions des pics
	 * 
	 * @param pi
	 *            Valeur de base du pH
	 * @param pf
	 *            Première position de référence
	 * @param pd
	 *            Seconde position de référence
	 * @param pf2
	 *            Position mesurée du pic
	 * @param pf2Err
	 *            Erreur sur la position mesurée du pic
	 */
	public void setPHError(double pi, double pf, double pd, double pf2, double pf2Err) {
		// Scales pf2Err by the size of the slope of the ratio term. With the example above,
		// |(-2.5)/(0.8*1.7)| = 1.84.
		setPHError(pf2Err * Math.abs((pd - pf) / ((pf - pf2) * (pf2 - pd))));
	}

	/**
	 * Fixe le [Mg++] en µM
	 *
	 * @param Mg
	 *            [Mg++]en µM
	 */
	public void setMg(double Mg) {
		this.Mg = Mg;
	}

	/**
	 * Récupére le [Mg++] en µM
	 *
	 * @return Mg [Mg++]en µM
	 */
	public double getMg() {
		return Mg;
	}

	/**
	 * Fixe le nombre d'échos à reconstruire
	 *
	 * @param echoes
	 *            Le nombre d'échos
	 */
	public void setEchoes(int echoes) {
		this.echoes = echoes;
	}

	/**
	 * @return Le nombre d'échos à reconstruire
	 */
	public int getEchoes() {
		return this.echoes;
	}

	/**
	 * Fixe le pMg en x-valeur
	 *
	 * @param pd
	 *            Différence de position en ppm
	 * @param pDErr
	 *            Erreurs sur la différence de la position du pic
	 * @param cp
	 *            Le facteur de correction lorsqu'on change de référence
	 * @param cpErr
	 *            L'erreur sur le facteur de correction lorsqu'on change de
	 *            référence
	 */
	public void setMg(double pd, double pDErr, double cp, double cpErr) {
		// The powers 0.42 and 0.84 need newRef + 18.58 > 0 and -15.74 - newRef > 0, so newRef must
		// lie between -18.58 and -15.74, or Mg becomes NaN.
		double newRef = pd - cp;
		setMg(Math.pow(10, -(4.24 - Math.log(Math.pow(newRef + 18.58, 0.42) / Math.pow(-15.74 - newRef, 0.84))
				/ Math.log(10))) * 1000);
		// The two position errors are combined in quadrature. The Mg error must be computed after
		// setMg, because it reads the Mg field.
		double error = Math.sqrt(pDErr * pDErr + cpErr * cpErr);
		setMgError(Mg * ((0.42 / (newRef + 18.58)) + (0.84 / (-15.74 - newRef))) * error);
	}

	/**
	 * Fixe le pMg et le pH en x-valeur
	 * 
	 * @param pd
	 *            Différence de position en ppm
	 * @param pDErr
	 *            Erreurs sur la différence de la position du pic
	 * @param cp
	 *            Le facteur de correction lorsqu'on change de référence
	 * @param cpErr
	 *            L'erreur sur le facteur de correction lorsqu'on change de
	 *            référence
	 * @param pha
	 *            Position du pic en pH en ppm
	 * @param phaErr
	 *            Erreur sur la postition du pic
	 */
	public void setMgPHMuscle(double pd, double pDErr, double cp, double cpErr, double pha, double phaErr) {
		// iteration pour les deux
		double phTest = 6.98;
		// 10.E-4 is 0.001. pMg and pH are solved by fixed-point iteration starting from pH 6.98.
		// The iteration stops when successive pH values differ by less than 0.001, or after 100000
		// steps, in which case the last values are kept without warning.
		double temp = 0, marge = 10.E-4;
		int cmpt = 0;
		boolean iter = true;
		double mg = 0, pH = 0;
		while (iter && cmpt < 100000) {
			mg = Math.pow(10, -calculatepMgAccordPh(phTest, cp, pd)) * 1000;
			pH = calculatepHAccordpMg(mg, pha, cp);
			if (Math.abs(pH - phTest) < marge) {
				iter = false;
			} else {
				phTest = pH;
				cmpt++;
			}
		}
		setMg(mg);
		setPH(pH);
		// variance de pH
		double aP = 1 / Math.log(10) * 2.5329999999999995 / ((5.778 - (pha - cp)) * ((pha - cp) - 3.245));
		double bP = 1 / Math.log(10) * -2.5329999999999995 / ((5.778 - (pha - cp)) * ((pha - cp) - 3.245));

		double c = 0;
		double bo = -0.0050;
		double ab = -25.66;
		double s = 0.105;
		double t = 0.218;
		double b = 0.128;
		double PH0 = 7.;
		// Uses the last pH tested by the iteration, not the final pH stored above.
		double sp = phTest - PH0;
		double nu2 = s + t * sp * sp;
		double mu1 = -0.2 - 0.285 * sp;
		double B = 3.728;
		double ci = -15.695;
		double a1 = pd - cp - ci;
		double a = 0;
		double lambdaMg = -mg * Math.log(10) * (((ab / (nu2)) * Math.exp(a1 / nu2) / Math.pow((B - Math.exp(a1 / nu2)), 2.)
				+ 2 * b * a1 + mu1));
		double aPH = -mg * Math.log(10) * (-((ab / (nu2)) * Math.exp(a1 / nu2) / Math.pow((B - Math.exp(a1 / nu2)), 2.)
				+ 2 * b * a1 + mu1) + bo);

		setPHError(Math.sqrt(phaErr * phaErr * Math.pow(aP, 2.) + cpErr * cpErr * Math.pow(bP, 2.)));
		setMgError(Math.sqrt(cpErr * cpErr * Math.pow(aPH, 2.) + pDErr * pDErr * Math.pow(lambdaMg, 2.)));

	}

	// Helper methods for the pMg / pH iteration
	private double calculatepMgAccordPh(double pH, double pHRef, double pMgChemShift) {
		double pMg = 10.43;
		double c = 0.;
		double ab = -25.66;
		double B = 3.728;
		double ci = -15.695;
		double b = 0.128;
		double bo = -0.0050;
		double s = 0.105;
		double t = 0.218;
		double y1 = -0.2;
		double y2 = -0.285;
		double PHRef = 7.;
		double mgRef = 27.;
		double sp = pH - PHRef;
		double sx = pHRef - mgRef;
		double nu2 = s + t * sp * sp;
		double mu1 = y1 + y2 * sp;
		double loga = pMgChemShift - pHRef;
		// pHRef and pMgChemShift receive cp and pd from setMgPHMuscle. The model takes their
		// difference as the shift.
		double A1 = ab / (B - Math.exp((pMgChemShift - pHRef - ci) / (nu2)));
		A1 = pMg + A1 + mu1 * (loga - ci) + b * (loga - ci) * (loga - ci) + bo * (sx - c);
		return (A1);
	}

	private double calculatepHAccordpMg(double pMgAproxim, double pHChemShift, double pHRef) {
		double aij11 = 6.706;
		double aij = -0.0307;
		double bj = 3.245;
		double bt = 5.778;
		// NaN unless pHChemShift - pHRef lies strictly between 3.245 and 5.778.
		return (aij11 + aij * pMgAproxim + Math.log((pHChemShift - pHRef - bj) / (bt - (pHChemShift - pHRef))) / Math.log(10));
	}

	/**
	 * Fixe l'erreur du Mg
	 *
	 * @param Mg
	 *            L'erreur sur le Mg à affecter
	 */
	public void setMgError(double Mg) {
		MgError = Mg;
	}

	/**
	 * Récupére l'erreur du Mg
	 *
	 * @return L'erreur sur le Mg
	 */
	public double getMgError() {
		return MgError;
	}

	private float[][] doubleToFloat(double[][] input) {
		// Assumes a two-row complex array, row 0 real and row 1 imaginary, and converts only those
		// two rows.
		float[][] output = new float[2][input[0].length];
		for (int i = 0; i < output[0].length; i++) {
			try {
				output[0][i] = (float) input[0][i];
			} catch (Exception e) {
				output[0][i] = Float.MAX_VALUE;
			}
			try {
				output[1][i] = (float) input[1][i];
			} catch (Exception e) {
				output[1][i] = Float.MAX_VALUE;
			}
		}
		return output;
	}

	private double[][] floatToDouble(float[][] input) {
		double[][] output = new double[2][input[0].length];
		for (int i = 0; i < output[0].length; i++) {
			try {
				output[0][i] = input[0][i];
			} catch (Exception e) {
				output[0][i] = Double.MAX_VALUE;
			}
			try {
				output[1][i] = input[1][i];
			} catch (Exception e) {
				output[1][i] = Double.MAX_VALUE;
			}
		}
		return output;
	}

	private float[][][] doubleToFloat(double[][][] input) {
		float[][][] output = new float[input.length][2][input[0][0].length];
		for (int i = 0; i < output.length; i++) {
			for (int j = 0; j < output[0][0].length; j++) {
				try {
					output[i][0][j] = (float) input[i][0][j];
				} catch (Exception e) {
					output[i][0][j] = Float.MAX_VALUE;
				}
				try {
					output[i][1][j] = (float) input[i][1][j];
				} catch (Exception e) {
					output[i][1][j] = Float.MAX_VALUE;
				}
			}
		}
		return output;
	}

	private double[][][] floatToDouble(float[][][] input) {
		double[][][] output;
		// A null or empty input gives an empty array instead of failing, so a result with no peaks
		// still converts.
		if (input == null || input.length == 0) {
			output = new double[0][2][0];
		} else {
			output = new double[input.length][2][input[0][0].length];
			for (int i = 0; i < output.length; i++) {
				for (int j = 0; j < output[0][0].length; j++) {
					try {
						output[i][0][j] = input[i][0][j];
					} catch (Exception e) {
						output[i][0][j] = Double.MAX_VALUE;
					}
					try {
						output[i][1][j] = input[i][1][j];
					} catch (Exception e) {
						output[i][1][j] = Double.MAX_VALUE;
					}
				}
			}
		}
		return output;
	}

	public void setPeakName(String[] names) {
		for (int i = 0; i < names.length; i++) {
			// Names are inserted at the front positions. Any names already stored are shifted
			// after the new ones, not replaced.
			Name.insertElementAt(names[i], i);
		}
	}

	public String getPeakNameAt(int i) {
		return (String) Name.elementAt(i);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Arrays are copied only at the top level, so the inner rows are still shared with the
		// original. The apodised arrays are not copied at all and stay shared.
		// signalResult, fftResult and fftResultComponent stay null in the copy when they are not
		// built (see destroySignals).
		FIDResult theClone = (FIDResult) super.clone();
		theClone.signalResult = signalResult == null ? null : signalResult.clone();
		theClone.fftResult = fftResult == null ? null : fftResult.clone();
		theClone.fftResultComponent = fftResultComponent == null ? null : fftResultComponent.clone();
		theClone.singularValues = (Vector) singularValues.clone();
		theClone.Amplitude = (Vector) Amplitude.clone();
		theClone.Damping = (Vector) Damping.clone();
		theClone.DampingR = (Vector) DampingR.clone();
		theClone.Frequency = (Vector) Frequency.clone();
		theClone.Phase = (Vector) Phase.clone();
		theClone.AmplitudeError = (Vector) AmplitudeError.clone();
		theClone.DampingError = (Vector) DampingError.clone();
		theClone.DampingRError = (Vector) DampingRError.clone();
		theClone.FrequencyError = (Vector) FrequencyError.clone();
		theClone.PhaseError = (Vector) PhaseError.clone();
		theClone.Name = (Vector) Name.clone();
		theClone.modelType = (Vector) modelType.clone();
		return theClone;
	}
}
