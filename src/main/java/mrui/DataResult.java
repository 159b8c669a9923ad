/*
 * Holds the fit results of every zone (one FIDResult per signal of the input Data) and derives
 * display spectra, noise levels, error bounds and peak-distance quantities from them. Callers
 * append zones with addFID, fill them through the setResultAt overloads, and then read them back
 * by zone index, which is the position in setOfFIDResult. Spectrum construction is cached for one
 * zone at a time: indexOfResult names the zone whose signals are built, and asking for another
 * zone destroys those signals before building the new ones. QUEST results also use metaboliteData
 * and an optional back signal during construction. clone gives the copy its own list of cloned
 * FIDResult objects.
 */
package mrui;

import mrui.utils.CramerRao;

import java.io.Serializable;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * <p>
 * Title: DataResult
 * </p>
 * <p>
 * Description: This object contains the results of each FID (for one the zone)
 * </p>
 */
public class DataResult
		implements constantInterface, Cloneable, Serializable, SignalSet
{

	/**
	 * Input signals; its timing (beginTime, stepTime), phase and view settings feed spectrum
	 * construction, noise estimation and the Cramer-Rao bounds.
	 */
	public Data data;
	/**
	 * Elements are FIDResult, appended by addFID; the position in this Vector is the zone index
	 * taken by every ...At method.
	 */
	public Vector setOfFIDResult;

	/**
	 * Indexed [zone][0 real, 1 imaginary][point], as getMetaboliteAt reads it; passed to
	 * constructSpectrum only on the QUEST path.
	 */
	double[][][] metaboliteData;

	/**
	 * Created by the first setBackSignal call; each call adds one signal through addSignal, and
	 * getBackSignal reads it back by zone index.
	 */
	public Data backSignal;
	public int[] indexMacro;

	public int backsel; // 2 : the back signal is used when the spectrum is constructed

	/**
	 * Sum of every value passed to setErfrequency, starting from 0.
	 */
	public float erfrequency = 0.0f;
	/**
	 * Hz offset subtracted from each peak position in setMg and setMgAndPHMuscle before the ppm
	 * scaling.
	 */
	public double referenceFrequency;
	/**
	 * Exact, case-sensitive name; "QUEST" selects the construction path with metabolites, and
	 * checkForSingularValues compares it against the SVD-type names.
	 */
	public String nameOfAlgorithm = "";
	public int numberOfPointsInQuantitation = 0;

	/*
	 * Number of points used for calculating the noise level
	 */
	public int numberOfPointsInNoiseResidue = 0;
	public int numberOfComponentsAsked = 0;
	/**
	 * Copied into each FIDResult when addFID creates it, so it must be set before the zones are
	 * added.
	 */
	public int nbTruncated = 0;

	/**
	 * Index of the result whose spectrum is currently constructed, -1 if none
	 */
	private int indexOfResult = -1;
	/**
	 * A reference quantity to calculate absolute amplitude factors
	 */
	public double referenceQuantity = 1.0;
	/**
	 * Replaced by each successful CramerRao run in setErrors, so after a full pass it holds the
	 * last zone's values.
	 */
	public double completeErrors[] = new double[0];
	public boolean subMethod = false;
	boolean freqSel;

	/**
	 * Constructor
	 * 
	 * @param data     Data : the input data
	 */
	public DataResult(Data data)
	{
		// Stored by reference; construction and noise methods always read the current state of
		// this object.
		this.data = data;

		// Starts with no zones, so every ...At method returns its out-of-range default until
		// addFID runs.
		this.setOfFIDResult = new Vector();
		freqSel = false;
	}

	public float getErfrequency()
	{
		return (this.erfrequency);
	}

	/**
	 * Adds the argument to the current value rather than replacing it: starting at 0, calls with
	 * 1.5 then 2.0 leave 3.5.
	 */
	public void setErfrequency(float cutSNRfrequency1)
	{
		erfrequency = erfrequency + cutSNRfrequency1;
	}

	/**
	 * Adds a result to the results list
	 * 
	 * @param calcTime long - calculation time
	 * @param SNR      double - SNR
	 */
	public void addFID(long calcTime, double SNR)
	{
		// The new result is sized from data.getOriginalLength() and takes the next zone index.
		FIDResult fidres = new FIDResult(data.getOriginalLength(), calcTime, SNR);
		fidres.nbTruncated = this.nbTruncated;
		setOfFIDResult.addElement(fidres);
	}

	/**
	 * Returns zone number
	 */
	@Override
	public int getSignalsNb()
	{
		// Counts stored results, which may differ from the number of signals in data.
		return (setOfFIDResult.size());
	}

	/**
	 * Returns calculation time of zone index
	 */
	public long getCalculationTime(int index)
	{
		// -1 serves as the out-of-range sentinel for both bounds.
		if (index < 0)
		{
			return (-1);
		}
		if (index >= setOfFIDResult.size())
		{
			return (-1);
		}
		return (this.getFIDAt(index).calculationTime);
	}

	public void setPH(int numberOfClap, int numberOfPeak)
	{
		// Uses the default constants 6.75, 3.27 and 5.63 for a, b and c.
		setPH(numberOfClap, numberOfPeak, 6.75, 3.27, 5.63);
	}

	/**
	 * For every zone, reads element 3 of two peaks' feature and error vectors, turns the
	 * separation into ppm and hands it with a, b and c to the zone's FIDResult. Zones where any of
	 * the four vectors is null are skipped. Zones whose PH comes out NaN are listed in one message
	 * dialog shown after the loop.
	 */
	public void setPH(int numberOfClap, int numberOfPeak, double a, double b, double c)
	{
		String s = "Wrong values for PH estimation for FIDS : ";
		for (int i = 0; i < this.getSignalsNb(); i++)
		{

			Vector v1 = getFeaturesAt(i, numberOfClap);
			Vector v2 = getFeaturesAt(i, numberOfPeak);
			Vector v1Err = getFeaturesErrorsAt(i, numberOfClap);
			Vector v2Err = getFeaturesErrorsAt(i, numberOfPeak);
			if (v1 != null && v2 != null && v1Err != null && v2Err != null)
			{
				// Position in Hz: value * 1000 / stepTime, e.g. 0.01 * 1000 / 0.5 = 20; hzref is
				// subtracted from both peaks, so it cancels in their difference.
				double distance1 = ((((Double) v1.elementAt(3)).doubleValue()) * 1000
						/ this.data.stepTime)
						- this.data.hzref;
				double distance2 = ((((Double) v2.elementAt(3)).doubleValue()) * 1000
						/ this.data.stepTime)
						- this.data.hzref;
				double distanceErr1 = ((((Double) v1Err.elementAt(3)).doubleValue()) * 1000
						/ this.data.stepTime);
				double distanceErr2 = ((((Double) v2Err.elementAt(3)).doubleValue()) * 1000
						/ this.data.stepTime);
				double zdistance = distance1 - distance2;
				// Independent errors are combined in quadrature, e.g. 3 and 4 give 5.
				double zdistanceErr = Math
						.sqrt(distanceErr1 * distanceErr1 + distanceErr2 * distanceErr2);
				// Converts the Hz difference to ppm, e.g. 20 Hz * 1000000 / 64000000 = 0.3125;
				// setPH must run first because getPHAt reads the value just stored for the NaN
				// check.
				getFIDAt(i).setPH(a, b, c, (zdistance * 1000000 / this.data.getTransmitterFrequency()));

				if (Double.isNaN(this.getPHAt(i)))
				{
					s = s + "\n " + i;
				}
				getFIDAt(i).setPHError(a, b, c,
						(zdistance * 1000000 / this.data.getTransmitterFrequency()),
						zdistanceErr * 1000000 / this.data.getTransmitterFrequency());
			}
		}
		// The dialog appears only if at least one zone index was appended to the prefix.
		if (!s.equals("Wrong values for PH estimation for FIDS : "))
		{
			JOptionPane.showMessageDialog(null, s);
		}
	}

	/**
	 * Each peak position and error is first converted to ppm on its own; PH comes from the first
	 * peak's ppm shifted by olefinicFrequency, and the error is the quadrature sum of both peaks'
	 * errors.
	 */
	public void setPH(int numberOfAcetate, int numberOfLipide, double a, double b, double c,
			double lipideFrequency, double olefinicFrequency)
	{
		String s = "Wrong values for PH estimation for FIDS : ";
		for (int i = 0; i < this.getSignalsNb(); i++)
		{

			Vector v1 = getFeaturesAt(i, numberOfAcetate);
			Vector v2 = getFeaturesAt(i, numberOfLipide);
			Vector v1Err = getFeaturesErrorsAt(i, numberOfAcetate);
			Vector v2Err = getFeaturesErrorsAt(i, numberOfLipide);

			if (v1 != null && v2 != null && v1Err != null && v2Err != null)
			{
				// ppm of one peak: value * 1000 / stepTime gives Hz, then * 1000000 / transmitter
				// frequency, with no reference subtraction.
				double distance1 = ((((Double) v1.elementAt(3)).doubleValue()) * 1000
						/ this.data.stepTime) * 1000000
						/ this.data.getTransmitterFrequency();
				double distance2 = ((((Double) v2.elementAt(3)).doubleValue()) * 1000
						/ this.data.stepTime) * 1000000
						/ this.data.getTransmitterFrequency();
				double distanceErr1 = ((((Double) v1Err.elementAt(3)).doubleValue()) * 1000
						/ this.data.stepTime) * 1000000
						/ this.data.getTransmitterFrequency();
				double distanceErr2 = ((((Double) v2Err.elementAt(3)).doubleValue()) * 1000
						/ this.data.stepTime) * 1000000
						/ this.data.getTransmitterFrequency();

				double zdistance1 = distance1 + olefinicFrequency;
				double zdistance = distance2 + lipideFrequency;

				double zdistanceErr = Math
						.sqrt(distanceErr1 * distanceErr1 + distanceErr2 * distanceErr2);
				getFIDAt(i).setPH(a, b, c, zdistance1);

				if (Double.isNaN(this.getPHAt(i)))
				{
					s = s + "\n " + i;
				}
				getFIDAt(i).setPHError(a, b, c, zdistance1, zdistanceErr);
			}
		}
		if (!s.equals("Wrong values for PH estimation for FIDS : "))
		{
			JOptionPane.showMessageDialog(null, s);
		}
	}

	/**
	 * Returns PH of zone index
	 */
	public double getPHAt(int index)
	{
		if (index < 0 || index >= this.getSignalsNb())
		{
			return (0);
		}
		return (this.getFIDAt(index).getPH());
	}

	/**
	 * Returns PH error of zone index
	 */
	public double getPHErrorAt(int index)
	{
		if (index < 0 || index >= this.getSignalsNb())
		{
			return (0);
		}
		return (this.getFIDAt(index).getPHError());
	}

	/**
	 * For every zone with both peaks' features and errors present, passes two ppm positions and
	 * their errors to FIDResult.setMg; other zones are left unchanged.
	 */
	public void setMg(int numberOfAcetate, int numberOfCreatine)
	{
		for (int i = 0; i < this.getSignalsNb(); i++)
		{
			double distance1;
			double distanceErr1;
			double distance2;
			double distanceErr2;

			Vector v1 = getFeaturesAt(i, numberOfAcetate);
			Vector v2 = getFeaturesAt(i, numberOfCreatine);
			Vector v1Err = getFeaturesErrorsAt(i, numberOfAcetate);
			Vector v2Err = getFeaturesErrorsAt(i, numberOfCreatine);

			if (v1 != null && v2 != null && v1Err != null && v2Err != null)
			{
				// Positions are taken relative to referenceFrequency in Hz, then scaled to ppm; the
				// errors are only scaled.
				distance1 = ((((Double) v1.elementAt(3)).doubleValue()) / this.data.stepTime * 1000
						- referenceFrequency) * (1000000 / data.transmitterFreq);
				distanceErr1 = ((((Double) v1Err.elementAt(3)).doubleValue()) / this.data.stepTime
						* 1000) * (1000000 / data.transmitterFreq);
				distance2 = ((((Double) v2.elementAt(3)).doubleValue()) / this.data.stepTime * 1000
						- referenceFrequency) * (1000000 / data.transmitterFreq);
				distanceErr2 = ((((Double) v2Err.elementAt(3)).doubleValue()) / this.data.stepTime
						* 1000) * (1000000 / data.transmitterFreq);

				getFIDAt(i).setMg(distance1, distanceErr1, distance2, distanceErr2);

			}
		}

	}

	/**
	 * Converts three peaks to ppm relative to referenceFrequency, as setMg does, for each zone
	 * where all six vectors exist. The three errors are multiplied by the zone's sigma before they
	 * are passed on, so the noise level stored for that zone by setNoiseLevel enters the result.
	 */
	public void setMgAndPHMuscle(int numberOfIMCL, int numberOfEMCL, int numberOfCreatine)
	{
		for (int i = 0; i < this.getSignalsNb(); i++)
		{
			double distance1, distanceErr1, distance2, distanceErr2;

			Vector v1 = getFeaturesAt(i, numberOfIMCL);
			Vector v2 = getFeaturesAt(i, numberOfEMCL);
			Vector v1Err = getFeaturesErrorsAt(i, numberOfIMCL);
			Vector v2Err = getFeaturesErrorsAt(i, numberOfEMCL);

			Vector v3 = getFeaturesAt(i, numberOfCreatine);
			Vector v3Err = getFeaturesErrorsAt(i, numberOfCreatine);

			if (v1 != null && v2 != null && v1Err != null && v2Err != null
					&& v3 != null && v3Err != null)
			{
				distance1 = ((((Double) v1.elementAt(3)).doubleValue()) / this.data.stepTime
						* 1000 - referenceFrequency) * (1000000 / data.getTransmitterFrequency());
				distanceErr1 = (((Double) v1Err.elementAt(3)).doubleValue()) / this.data.stepTime
						* 1000 * (1000000 / data.getTransmitterFrequency());

				distance2 = ((((Double) v2.elementAt(3)).doubleValue()) / this.data.stepTime
						* 1000 - referenceFrequency) * (1000000 / data.getTransmitterFrequency());
				distanceErr2 = (((Double) v2Err.elementAt(3)).doubleValue()) / this.data.stepTime
						* 1000 * (1000000 / data.getTransmitterFrequency());

				double distance3 = ((((Double) v3.elementAt(3)).doubleValue()) / this.data.stepTime
						* 1000
						- referenceFrequency) * (1000000 / data.getTransmitterFrequency());
				double distanceErr3 = (((Double) v3Err.elementAt(3)).doubleValue()) / this.data.stepTime
						* 1000 * (1000000 / data.transmitterFreq);

				getFIDAt(i).setMgPHMuscle(distance1,
						distanceErr1 * this.getNoiseLevel(i),
						distance2,
						distanceErr2 * this.getNoiseLevel(i),
						distance3,
						distanceErr3 * this.getNoiseLevel(i));
			}
		}

	}

	/**
	 * Returns Mg of zone index
	 */
	public double getMgAt(int index)
	{
		// Out-of-range zones return 0, which cannot be told apart from a stored value of 0.
		if (index < 0 || index >= this.getSignalsNb())
		{
			return (0);
		}
		return (this.getFIDAt(index).getMg());
	}

	/**
	 * Returns Mg error of zone index
	 */
	public double getMgErrorAt(int index)
	{
		if (index < 0 || index >= this.getSignalsNb())
		{
			return (0);
		}
		return (this.getFIDAt(index).getMgError());
	}

	/**
	 * Sets Absolute amplitude factor
	 */
	public void calculateAbsoluteAmplitudes(int indexOfPeak, double quantity)
	{
		referenceQuantity = quantity;
		for (int i = 0; i < this.getSignalsNb(); i++)
		{
			FIDResult fidRes = getFIDAt(i);
			double sum = ((Double) fidRes.Amplitude.elementAt(indexOfPeak)).doubleValue();
			fidRes.amplitudeFactor = referenceQuantity / sum;
		}
	}

	/**
	 * Sets Relative amplitude factor
	 */
	public void getRelativeAmplitudes()
	{
		for (int i = 0; i < this.getSignalsNb(); i++)
		{
			FIDResult fidRes = getFIDAt(i);
			fidRes.amplitudeFactor = 1.;
		}
	}

	/**
	 * Scales each zone by the inverse of data's suppressed-component amplitude, e.g. 0.5 gives 2;
	 * zones whose amplitude is not positive keep their earlier factor.
	 */
	public void getRelativeAmplitudesToSuppressedAmplitude()
	{
		for (int i = 0; i < this.getSignalsNb(); i++)
		{
			double amp = data.getAmplOfSuppressedCompAt(i);
			if (amp > 0.)
			{
				FIDResult fidRes = getFIDAt(i);
				fidRes.amplitudeFactor = 1. / amp;
			}
		}
	}

	/**
	 * Returns signal (spectrum) of zone index
	 *
	 * @param signalNumber int : zone index
	 */
	public double[][] getSignal(int signalNumber)
	{

		if (signalNumber < 0 || signalNumber >= this.setOfFIDResult.size())
		{
			return null;
		}

		/**
		 * If the result has never been calculated, calculate it
		 */
		if (indexOfResult == -1)
		{
			// firstConstruction sets indexOfResult to signalNumber, so the equality test below
			// then returns at once.
			firstConstruction(signalNumber);
		}

		FIDResult fidRes = this.getFIDAt(indexOfResult);

		if (signalNumber == indexOfResult)
		{
			return (fidRes.getSignalResult());
		}

		/**
		 * if the result is not the good version
		 */
		fidRes.destroySignals();
		indexOfResult = signalNumber;
		fidRes = this.getFIDAt(indexOfResult);

		if (nameOfAlgorithm.equals("QUEST"))
		{
			// Zero real and imaginary arrays sized from zone 0; they stay zero unless backsel is
			// 2.
			double[][] realAndImag = new double[2][this.getFIDAt(0).getSignalLength()];
			/**
			 * Puts back macromolecules, if needed
			 */
			if (backSignal != null)
			{
				// With a back signal present but backsel not 2, the zero arrays are still passed
				// in as the background.
				if (backsel == 2)
				{
					realAndImag = getBackSignal(signalNumber);
				}
				fidRes.constructSpectrum(data.zeroOrderPhase, data.beginTime, data.apodizeView,
						data.zeroFillingView, data.areEchoes, metaboliteData, realAndImag,
						indexMacro);
			} else
			{
				fidRes.constructSpectrum(data.zeroOrderPhase, data.beginTime,
						data.apodizeView, data.zeroFillingView, data.areEchoes, metaboliteData);
			}
		} else
		{
			fidRes.constructSpectrum(data.zeroOrderPhase, data.beginTime, data.apodizeView,
					data.zeroFillingView, data.areEchoes);
		}
		return (fidRes.getSignalResult());
	}

	/**
	 * Returns signal (spectrum) of zone index with apodize view on amplitude and
	 * with echos translated to their original position
	 * 
	 * @param signalNumber int : zone index
	 */
	public double[][] getSignalApoView(int signalNumber)
	{

		if (signalNumber < 0 || signalNumber >= this.setOfFIDResult.size())
		{
			return null;
		}

		if (indexOfResult == -1)
		{
			firstConstruction(signalNumber);
		}

		FIDResult fidRes = this.getFIDAt(indexOfResult);

		if (signalNumber == indexOfResult)
		{
			return (fidRes.getSignalApoViewResult());
		}

		fidRes.destroySignals();
		indexOfResult = signalNumber;
		fidRes = this.getFIDAt(indexOfResult);

		if (nameOfAlgorithm.equals("QUEST"))
		{
			double[][] realAndImag = new double[2][this.getFIDAt(0).getSignalLength()];
			if (backsel == 2)
			{
				realAndImag = getBackSignal(signalNumber);
			}
			if (realAndImag != null)
			{
				fidRes.constructSpectrum(data.zeroOrderPhase, data.beginTime, data.apodizeView,
						data.zeroFillingView, data.areEchoes, metaboliteData, realAndImag,
						indexMacro);
			} else
			{
				fidRes.constructSpectrum(data.zeroOrderPhase, data.beginTime,
						data.apodizeView, data.zeroFillingView, data.areEchoes, metaboliteData);
			}
		} else
		{
			fidRes.constructSpectrum(data.zeroOrderPhase, data.beginTime, data.apodizeView,
					data.zeroFillingView, data.areEchoes);
		}

		return (fidRes.getSignalApoViewResult());
	}

	/**
	 * Returns Fast Fourier Transform of signal of zone index
	 * 
	 * @param signalNumber int : zone index
	 */
	public double[][] getFFT(int signalNumber)
	{

		if (signalNumber < 0 || signalNumber >= this.setOfFIDResult.size())
		{
			return null;
		}

		if (indexOfResult == -1)
		{
			firstConstruction(signalNumber);
		}

		FIDResult fidRes = this.getFIDAt(indexOfResult);

		if (signalNumber == indexOfResult)
		{
			return (fidRes.getFftResult());
		}

		fidRes.destroySignals();
		indexOfResult = signalNumber;
		fidRes = this.getFIDAt(indexOfResult);

		// Logs the algorithm name each time a different zone is built.
		Mrui.logger.info(nameOfAlgorithm);
		if (nameOfAlgorithm.equals("QUEST"))
		{
			double[][] realAndImag = new double[2][this.getFIDAt(0).getSignalLength()];
			if (backsel == 2)
			{
				realAndImag = getBackSignal(signalNumber);
			}
			if (realAndImag != null)
			{
				fidRes.constructSpectrum(data.zeroOrderPhase, data.beginTime, data.apodizeView,
						data.zeroFillingView, data.areEchoes, metaboliteData, realAndImag,
						indexMacro);
			} else
			{
				fidRes.constructSpectrum(data.zeroOrderPhase, data.beginTime,
						data.apodizeView, data.zeroFillingView, data.areEchoes, metaboliteData);
			}
		} else
		{
			fidRes.constructSpectrum(data.zeroOrderPhase, data.beginTime, data.apodizeView,
					data.zeroFillingView, data.areEchoes);
		}

		return (fidRes.getFftResult());
	}

	/**
	 * Returns signal (spectrum) of zone index for each peak
	 *
	 * @param signalNumber int : zone index
	 */
	public double[][][] getSignalComponent(int signalNumber)
	{

		if (signalNumber < 0 || signalNumber >= this.setOfFIDResult.size())
		{
			return null;
		}

		if (indexOfResult == -1)
		{
			firstConstruction(signalNumber);
		}

		FIDResult fidRes = this.getFIDAt(indexOfResult);

		if (signalNumber == indexOfResult)
		{
			return (fidRes.getSignalResultComponent());
		}

		fidRes.destroySignals();
		indexOfResult = signalNumber;
		fidRes = this.getFIDAt(indexOfResult);

		if (nameOfAlgorithm.equals("QUEST"))
		{
			double[][] realAndImag = new double[2][this.getFIDAt(0).getSignalLength()];
			if (backsel == 2)
			{
				realAndImag = getBackSignal(signalNumber);
			}
			if (realAndImag != null)
			{
				fidRes.constructSpectrum(data.zeroOrderPhase, data.beginTime, data.apodizeView,
						data.zeroFillingView, data.areEchoes, metaboliteData, realAndImag,
						indexMacro);
			} else
			{
				fidRes.constructSpectrum(data.zeroOrderPhase, data.beginTime,
						data.apodizeView, data.zeroFillingView, data.areEchoes, metaboliteData);
			}
		} else
		{
			fidRes.constructSpectrum(data.zeroOrderPhase, data.beginTime, data.apodizeView,
					data.zeroFillingView, data.areEchoes);
		}

		return (fidRes.getSignalResultComponent());
	}

	/**
	 * Returns signal (spectrum) of zone index with apodize view on amplitude and
	 * with echos translated to their original position for each peak
	 * 
	 * @param signalNumber int : zone index
	 */
	public double[][][] getSignalApoViewComponent(int signalNumber)
	{

		if (signalNumber < 0 || signalNumber >= this.setOfFIDResult.size())
		{
			return null;
		}

		if (indexOfResult == -1)
		{
			firstConstruction(signalNumber);
		}

		FIDResult fidRes = this.getFIDAt(indexOfResult);

		if (signalNumber == indexOfResult)
		{
			return (fidRes.getSignalApoViewResultComponent());
		}

		fidRes.destroySignals();
		indexOfResult = signalNumber;
		fidRes = this.getFIDAt(indexOfResult);

		if (nameOfAlgorithm.equals("QUEST"))
		{
			double[][] realAndImag = new double[2][this.getFIDAt(0).getSignalLength()];
			if (backsel == 2)
			{
				realAndImag = getBackSignal(signalNumber);
			}
			if (realAndImag != null)
			{
				fidRes.constructSpectrum(data.zeroOrderPhase, data.beginTime, data.apodizeView,
						data.zeroFillingView, data.areEchoes, metaboliteData, realAndImag,
						indexMacro);
			} else
			{
				fidRes.constructSpectrum(data.zeroOrderPhase, data.beginTime,
						data.apodizeView, data.zeroFillingView, data.areEchoes, metaboliteData);
			}
		} else
		{
			fidRes.constructSpectrum(data.zeroOrderPhase, data.beginTime, data.apodizeView,
					data.zeroFillingView, data.areEchoes);
		}

		return (fidRes.getSignalApoViewResultComponent());
	}

	/**
	 * Returns Fast Fourier Transform of signal of zone index for each peak
	 *
	 * @param signalNumber int : zone index
	 */
	public double[][][] getFFTComponent(int signalNumber)
	{

		if (signalNumber < 0 || signalNumber >= this.setOfFIDResult.size())
		{
			return null;
		}

		if (indexOfResult == -1)
		{
			firstConstruction(signalNumber);
		}

		FIDResult fidRes = this.getFIDAt(indexOfResult);

		if (signalNumber == indexOfResult)
		{
			return (fidRes.getFftResultComponent());
		}

		fidRes.destroySignals();
		indexOfResult = signalNumber;
		fidRes = this.getFIDAt(indexOfResult);

		if (nameOfAlgorithm.equals("QUEST"))
		{
			double[][] realAndImag = new double[2][this.getFIDAt(0).getSignalLength()];
			if (backsel == 2)
			{
				realAndImag = getBackSignal(signalNumber);
			}
			if (realAndImag != null)
			{
				fidRes.constructSpectrum(data.zeroOrderPhase, data.beginTime, data.apodizeView,
						data.zeroFillingView, data.areEchoes, metaboliteData, realAndImag,
						indexMacro);
			} else
			{
				fidRes.constructSpectrum(data.zeroOrderPhase, data.beginTime,
						data.apodizeView, data.zeroFillingView, data.areEchoes, metaboliteData);
			}
		} else
		{
			fidRes.constructSpectrum(data.zeroOrderPhase, data.beginTime, data.apodizeView,
					data.zeroFillingView, data.areEchoes);
		}

		return (fidRes.getFftResultComponent());
	}

	/**
	 * First construction of the results
	 *
	 * @param index int : zone index
	 */
	private void firstConstruction(int index)
	{
		// Set before construction so the caller's comparison with signalNumber succeeds.
		indexOfResult = index;

		if (nameOfAlgorithm.equals("QUEST"))
		{
			double[][] realAndImag = new double[2][this.getFIDAt(0).getSignalLength()];
			if (backsel == 2)
			{
				realAndImag = getBackSignal(index);
			}
			if (realAndImag != null)
			{
				this.getFIDAt(index).constructSpectrum(data.zeroOrderPhase, data.beginTime,
						data.apodizeView, data.zeroFillingView, data.areEchoes, metaboliteData,
						realAndImag, indexMacro);
			} else
			{
				this.getFIDAt(index).constructSpectrum(data.zeroOrderPhase, data.beginTime,
						data.apodizeView, data.zeroFillingView, data.areEchoes, metaboliteData);
			}
		} else
		{
			this.getFIDAt(index).constructSpectrum(data.zeroOrderPhase, data.beginTime,
					data.apodizeView, data.zeroFillingView, data.areEchoes);
		}
	}

	/**
	 * Gives the same name array to the first nb zones; nb larger than the zone count throws from
	 * elementAt.
	 */
	public void addNames(String[] stNames, int nb)
	{
		for (int i = 0; i < nb; i++)
		{
			FIDResult r = (FIDResult) this.setOfFIDResult.elementAt(i);
			r.setPeakName(stNames);
		}
	}

	/**
	 * Gives every zone the same name array, which getNameAt relies on.
	 */
	public void setNames(String[] stNames)
	{
		for (int i = 0; i < this.setOfFIDResult.size(); i++)
		{
			FIDResult r = (FIDResult) this.setOfFIDResult.elementAt(i);
			r.setPeakName(stNames);
		}
	}

	/**
	 * Reads names from zone 0 only and throws when no zones exist.
	 */
	public String getNameAt(int signalNumber)
	{
		FIDResult r = (FIDResult) this.setOfFIDResult.elementAt(0);
		return (r.getPeakNameAt(signalNumber));
	}

	public void setMetabolites(double[][][] metas)
	{
		// Keeps the caller's array reference; later changes to it show in constructed spectra.
		this.metaboliteData = metas;
	}

	/**
	 * Get array of all metabolites signals combined
	 */
	public double[][][] getMetabolites()
	{
		return (this.metaboliteData);
	}

	/**
	 * Returns metabolite spectrum of zone index
	 *
	 * @param index int : zone index
	 */
	public double[][] getMetaboliteAt(int index)
	{
		double[][] result = new double[2][this.getFIDAt(0).getSignalLength()];
		for (int i = 0; i < this.getFIDAt(0).getSignalLength(); i++)
		{
			result[0][i] = metaboliteData[index][0][i];
			result[1][i] = metaboliteData[index][1][i];
		}
		return (result);
	}

	public void setBackSignal(double[][] realAndImag, int indexOfPathology)
	{
		// Uses an index array of 100 zeros.
		setBackSignal(realAndImag, indexOfPathology, new int[100]);
	}

	/**
	 * Each call adds one signal to backSignal and replaces backsel and indexMacro, so the last
	 * call decides whether construction uses the background.
	 */
	public void setBackSignal(double[][] realAndImag, int indexOfPathology, int[] indexmacro)
	{
		this.backsel = indexOfPathology;
		if (backSignal == null)
		{
			backSignal = new Data();
		}
		backSignal.addSignal(realAndImag);
		indexMacro = indexmacro;
	}

	/**
	 * Returns baseline signal (spectrum) of zone index
	 *
	 * @param index int : zone index
	 */
	public double[][] getBackSignal(int index)
	{
		double[][] backSig = new double[2][this.getFIDAt(index).getSignalLength()];
		return backSignal.getSignal(index);
	}

	public int[] getIndexMacro()
	{
		return indexMacro;
	}

	public boolean isBackSignal()
	{
		boolean est = false;
		if (backSignal != null)
			est = true;
		return (est);
	}

	public boolean isIndexMacro()
	{
		boolean est = false;
		if (indexMacro != null)
			est = true;
		return (est);
	}

	public Data getDataBackSignal()
	{
		// Copies data's current phases and apodize view into the back signal, so it is shown with
		// the same settings as the main signal; requires backSignal to exist.
		backSignal.setPhases(data.zeroOrderPhase, data.beginTime);
		backSignal.setApodizeView(data.apodizeView);
		return (backSignal);
	}

	public boolean setResultAt(int index, double[] amplitude, double[] damping, double[] dampingR,
			double[] frequency, double[] phase)
	{
		// Uses a type array of zeros with the same length as amplitude.
		return (setResultAt(index, amplitude, damping, dampingR, frequency, phase,
				new int[amplitude.length]));
	}

	public boolean setResultAt(int index, double[] amplitude, double[] damping, double[] dampingR,
			double[] frequency, double[] phase, int[] type)
	{
		// Returns false and changes nothing for an out-of-range zone.
		if (index < 0 || index >= this.setOfFIDResult.size())
		{
			return (false);
		}
		this.getFIDAt(index).setResult(amplitude, damping, dampingR, frequency, phase, type);
		return (true);
	}

	// same as previous but with t0 and phi0
	public boolean setResultAt(int index, double[] amplitude, double[] damping, double[] dampingR,
			double[] frequency, double[] phase, int[] type, int t0, int phi0)
	{
		if (index < 0 || index >= this.setOfFIDResult.size())
		{
			return (false);
		}
		this.getFIDAt(index).setResult(amplitude, damping, dampingR, frequency, phase, type, t0,
				phi0);
		return (true);
	}

	// same as previous but with compData
	public boolean setResultAt(int index, double[] amplitude, double[] damping, double[] dampingR,
			double[] frequency, double[] phase, int[] type, int t0, int phi0, double[][][] compData)
	{
		// Runs before the index check, so even a rejected call adds a zero back signal with
		// backsel 1 and replaces metaboliteData; with backsel 1, construction uses zero background
		// arrays.
		setBackSignal(new double[2][this.getFIDAt(0).getSignalLength()], 1);
		this.metaboliteData = compData;
		if (index < 0 || index >= this.setOfFIDResult.size())
		{
			return (false);
		}
		this.getFIDAt(index).setResult(amplitude, damping, dampingR, frequency, phase, type, t0,
				phi0);
		return (true);
	}

	// same as previous but with quest
	public boolean setResultAt(int index, double[] amplitude, double[] damping, double[] dampingR,
			double[] frequency, double[] phase, int[] type, int t0, int phi0, double[][][] compData,
			double[][] questS)
	{
		// Replaced before the index check, so it changes even when false is returned.
		this.metaboliteData = compData;
		if (index < 0 || index >= this.setOfFIDResult.size())
		{
			return (false);
		}

		this.getFIDAt(index).setResult(amplitude, damping, dampingR, frequency, phase, type, t0,
				phi0);
		return (true);
	}

	public int getTypeAt(int index, int numberOfComponent)
	{
		if (index < 0 || index >= this.setOfFIDResult.size())
		{
			return (0);
		}
		return (this.getFIDAt(index).getType(numberOfComponent));

	}

	public void setPhaseAt(int index, double phi, double t0, boolean estiPhi, boolean t0C,
			double errPhi, double errT0)
	{
		// Out-of-range zones are ignored silently, with no return value to signal it.
		if (index < 0 || index >= this.setOfFIDResult.size())
		{
			return;
		}
		FIDResult r = this.getFIDAt(index);
		r.T0 = t0;
		r.phi0 = phi;
		r.esti0 = estiPhi;
		r.esti1 = t0C;
		r.errT0 = errT0;
		r.errPhi0 = errPhi;
	}

	public boolean setSingularValuesAt(int index, double[] sValues)
	{
		if (index < 0 || index >= this.setOfFIDResult.size())
		{
			return (false);
		}
		this.getFIDAt(index).setSingularValues(sValues);
		return (true);
	}

	/**
	 * Converts the zone's singular value Vector to an array; returns null for a bad index or an
	 * empty or absent Vector.
	 */
	public double[] getSingularValuesAt(int index)
	{
		double[] sValues;
		if (index < 0 || index >= this.setOfFIDResult.size())
		{
			return null;
		}
		Vector v = this.getFIDAt(index).getSingularValues();

		if (v == null || v.isEmpty() == true)
			return null;
		sValues = new double[v.size()];
		for (int i = 0; i < sValues.length; i++)
		{
			sValues[i] = ((Double) v.elementAt(i)).doubleValue();
		}
		return (sValues);
	}

	public boolean checkForSingularValues()
	{
		// Exact, case-sensitive match against five SVD-type algorithm names.
		if (nameOfAlgorithm.equals("HLSVD") == true || nameOfAlgorithm.equals("HSVD") == true
				|| nameOfAlgorithm.equals("HTLS") == true
				|| nameOfAlgorithm.equals("HLTLS") == true
				|| nameOfAlgorithm.equals("HLSVDPropack") == true)
			return (true);
		return (false);
	}

	public boolean setResultErrorAt(int index, double[] amplitude, double[] damping,
			double[] dampingR, double[] frequency, double[] phase)
	{
		if (index < 0 || index >= this.setOfFIDResult.size())
		{
			return (false);
		}
		this.getFIDAt(index).setResultError(amplitude, damping, dampingR, frequency, phase);
		return (true);
	}

	public int getNBPeakOfFIDAt(int index)
	{
		if (index < 0 || index >= this.setOfFIDResult.size())
		{
			return (-1);
		}
		return (this.getFIDAt(index).getNbPeak());

	}

	/**
	 * Returns null out of range; several methods here dereference the result without checking, so
	 * callers must pass valid indices.
	 */
	public FIDResult getFIDAt(int index)
	{
		if (index < 0 || index >= this.setOfFIDResult.size())
		{
			return null;
		}
		return ((FIDResult) this.setOfFIDResult.elementAt(index));
	}

	public boolean getFreqSel()
	{
		return (this.freqSel);
	}

	public void setFreqSel(boolean ev)
	{
		this.freqSel = ev;
	}

	/**
	 * Element 3 of this Vector is read as the peak frequency by setPH, setMg and setMgAndPHMuscle.
	 */
	public Vector getFeaturesAt(int index, int nbPeak)
	{
		if (index < 0 || index >= this.setOfFIDResult.size())
		{
			return null;
		}
		return (this.getFIDAt(index).getResultOfOnePeak(nbPeak));
	}

	public Vector getFeaturesErrorsAt(int index, int nbPeak)
	{
		if (index < 0 || index >= this.setOfFIDResult.size())
		{
			return null;
		}
		return (this.getFIDAt(index).getResultErrorsOfOnePeak(nbPeak));
	}

	/**
	 * Returns min-max array of zone index: min and max of real, imaginary and
	 * absolute values
	 * 
	 * @param index int : zone index
	 */
	public double[] getMinMaxAt(int index)
	{
		if (index < 0 || index >= this.setOfFIDResult.size())
		{
			return null;
		}
		return (this.getFIDAt(index).getMinMax());
	}

	/**
	 * Returns min-max of all zones
	 */
	public double[] getMinMax()
	{
		double[] minMax = new double[6];
		if (setOfFIDResult.size() == 0)
		{
			return null;
		}
		FIDResult f = getFIDAt(0);
		minMax[0] = f.minReal;
		minMax[1] = f.maxReal;
		minMax[2] = f.minImag;
		minMax[3] = f.maxImag;
		minMax[4] = f.minAbs;
		minMax[5] = f.maxAbs;
		for (int i = 1; i < setOfFIDResult.size(); i++)
		{
			f = getFIDAt(i);
			if (minMax[0] > f.minReal)
			{
				minMax[0] = f.minReal;
			}
			if (minMax[1] < f.maxReal)
			{
				minMax[1] = f.maxReal;
			}
			if (minMax[2] > f.minImag)
			{
				minMax[2] = f.minImag;
			}
			if (minMax[3] < f.maxImag)
			{
				minMax[3] = f.maxImag;
			}
			if (minMax[4] > f.minAbs)
			{
				minMax[4] = f.minAbs;
			}
			if (minMax[5] < f.maxAbs)
			{
				minMax[5] = f.maxAbs;
			}
		}
		return (minMax);
	}

	public Vector getAmplitudeAt(int index)
	{
		if (index < 0 || index >= this.setOfFIDResult.size())
		{
			return null;
		}
		// Returns the FIDResult's own Vector, so changes made by the caller change the stored
		// result; the other Vector getters below behave the same way.
		return (this.getFIDAt(index).Amplitude);
	}

	public Vector getAmplitudeErrorAt(int index)
	{
		if (index < 0 || index >= this.setOfFIDResult.size())
		{
			return null;
		}
		return (this.getFIDAt(index).AmplitudeError);
	}

	public Vector getFrequencyAt(int index)
	{
		if (index < 0 || index >= this.setOfFIDResult.size())
		{
			return null;
		}
		return (this.getFIDAt(index).Frequency);
	}

	public Vector getFrequencyErrorAt(int index)
	{
		if (index < 0 || index >= this.setOfFIDResult.size())
		{
			return null;
		}
		return (this.getFIDAt(index).FrequencyError);
	}

	public Vector getDampingAt(int index)
	{
		if (index < 0 || index >= this.setOfFIDResult.size())
		{
			return null;
		}
		return (this.getFIDAt(index).Damping);
	}

	public Vector getDampingErrorAt(int index)
	{
		if (index < 0 || index >= this.setOfFIDResult.size())
		{
			return null;
		}
		return (this.getFIDAt(index).DampingError);
	}

	public Vector getDampingRAt(int index)
	{
		if (index < 0 || index >= this.setOfFIDResult.size())
		{
			return null;
		}
		return (this.getFIDAt(index).DampingR);
	}

	public Vector getDampingRErrorAt(int index)
	{
		if (index < 0 || index >= this.setOfFIDResult.size())
		{
			return null;
		}
		return (this.getFIDAt(index).DampingRError);
	}

	public Vector getPhaseAt(int index)
	{
		if (index < 0 || index >= this.setOfFIDResult.size())
		{
			return null;
		}
		return (this.getFIDAt(index).Phase);
	}

	public Vector getPhaseErrorAt(int index)
	{
		if (index < 0 || index >= this.setOfFIDResult.size())
		{
			return null;
		}
		return (this.getFIDAt(index).PhaseError);
	}

	/**
	 * Returns number of points for noise calculation
	 * 
	 * @return int : n
	 */
	public int getNPoints()
	{
		return (this.numberOfPointsInNoiseResidue);
	}

	/**
	 * Sets number of points for noise calculation
	 * 
	 * @param n int : n
	 */
	public void setNPoints(int n)
	{
		this.numberOfPointsInNoiseResidue = n;
	}

	/**
	 * Returns residue level (std) of zone index
	 *
	 * @param index int : zone index
	 */
	public double getNoiseLevel(int index)
	{
		if (index < 0 || index >= this.getSignalsNb())
		{
			// NaN rather than 0 marks an out-of-range zone, so it spreads into any product such as
			// the error scaling in setMgAndPHMuscle.
			return (Double.NaN);
		}
		return (this.getFIDAt(index).sigma);
	}

	/**
	 * Sets residue level of all zones
	 *
	 * @param noise double : value of real and imaginary noise
	 */
	public void setNoiseLevel(int numberOfPoints, double noise)
	{
		for (int i = 0; i < this.getSignalsNb(); i++)
		{
			setNoiseLevel(i, numberOfPoints, noise);
		}
	}

	/**
	 * Sets residue level of one zone
	 * 
	 * @param index  int : zone index
	 * @param option int : 0 = residue level calculated from time signal 1 = noise
	 *               sets to the last n points of time signal 2 = noise is given
	 *               as parameter
	 * @param noise  double : value of real and imaginary noise
	 */
	public void setNoiseLevel(int index, int option, double noise)
	{
		double sigma = 0.;
		double sigmaR = 0.;
		double sigmaI = 0.;
		double moyR = 0.;
		double moyI = 0.;
		switch (option)
		{
		case 0: // estimated from residue
			double[][] time = data.getSignal(index);
			// getSignal moves the construction cache to this zone, destroying the previously built
			// zone's signals.
			double[][] sol = getSignal(index);
			double[][] errors = new double[2][data.getOriginalLength()];
			// A noise of 0 means the whole signal is used; a value above the original length
			// overruns the arrays.
			if (noise == 0.)
			{
				noise = data.getOriginalLength();
			}
			for (int i = 0; i < noise; i++)
			{
				errors[0][i] = time[0][i] - sol[0][i];
				errors[1][i] = time[1][i] - sol[1][i];
				moyR += errors[0][i];
				moyI += errors[1][i];
			}
			moyR /= noise;
			moyI /= noise;
			for (int i = 0; i < noise; i++)
			{
				sigmaR += Math.pow(errors[0][i] - moyR, 2);
				sigmaI += Math.pow(errors[1][i] - moyI, 2);
			}
			sigmaR = Math.sqrt(sigmaR / noise);
			sigmaI = Math.sqrt(sigmaI / noise);
			// Separate standard deviations of the real and imaginary residuals, each about its own
			// mean, are averaged.
			sigma = (sigmaR + sigmaI) * 0.5;
			break;
		case 1: // On utilise le signal temporel
			time = data.getSignal(index);
			errors = new double[2][data.getOriginalLength()];
			// Uses the last (int) noise points of the raw time signal, e.g. length 1024 and noise
			// 100 covers points 924 to 1023.
			for (int i = data.getOriginalLength() - (int) noise; i < data.getOriginalLength(); i++)
			{
				errors[0][i] = time[0][i];
				errors[1][i] = time[1][i];
				moyR += errors[0][i];
				moyI += errors[1][i];
			}
			moyR /= noise;
			moyI /= noise;
			for (int i = data.getOriginalLength() - (int) noise; i < data.getOriginalLength(); i++)
			{
				sigma += Math.pow(errors[0][i] - moyR, 2) + Math.pow(errors[1][i] - moyI, 2);
			}
			// One pooled deviation over both channels: with two points, real 1 and 3 and imaginary
			// 0 and 0, the mean is 2 and 0, the sum is 2, and sigma = sqrt(2 / 4) ≈ 0.707.
			sigma = Math.sqrt(sigma / (2 * noise));
			break;
		case 2: // On l'a passe en parametre
			sigma = noise;
			break;
		}
		this.getFIDAt(index).sigma = sigma;
	}

	/**
	 * The first argument is used as the option for every zone; the per-zone error vectors are not
	 * touched.
	 */
	public void setNewErrors(int index, double noise)
	{
		for (int i = 0; i < this.getSignalsNb(); i++)
		{
			setNoiseLevel(i, index, noise);
		}
	}

	private void setNewErrorsFid(int index, double factor)
	{
		Vector amp = getAmplitudeErrorAt(index);
		Vector damp = getDampingErrorAt(index);
		Vector dampR = getDampingRErrorAt(index);
		Vector freq = getFrequencyErrorAt(index);
		Vector phase = getPhaseErrorAt(index);
		double[] a = new double[amp.size()];
		double[] d = new double[amp.size()];
		double[] r = new double[amp.size()];
		double[] f = new double[amp.size()];
		double[] p = new double[amp.size()];

		double sigmaM = getNoiseLevel(index) / factor;

		for (int i = 0; i < amp.size(); i++)
		{
			a[i] = ((Double) amp.elementAt(i)).doubleValue() * sigmaM;
			d[i] = ((Double) damp.elementAt(i)).doubleValue() * sigmaM;
			r[i] = ((Double) dampR.elementAt(i)).doubleValue() * sigmaM;
			f[i] = ((Double) freq.elementAt(i)).doubleValue() * sigmaM;
			p[i] = ((Double) phase.elementAt(i)).doubleValue() * sigmaM;
		}
		setResultErrorAt(index, a, d, r, f, p);
	}

	/**
	 * Calculates results errors of all zones
	 *
	 * @param numberOfMethod int : option of the noise level calculation
	 * @param noise          double : noise parameter
	 */
	public void setErrors(int numberOfMethod, double noise)
	{
		setNoiseLevel(numberOfMethod, noise);
		for (int i = 0; i < this.getSignalsNb(); i++)
		{
			Vector amp = getAmplitudeAt(i);
			Vector damp = getDampingAt(i);
			Vector dampR = getDampingRAt(i);
			Vector freq = getFrequencyAt(i);
			Vector phase = getPhaseAt(i);
			double[] a = new double[amp.size()];
			double[] d = new double[amp.size()];
			double[] r = new double[amp.size()];
			double[] f = new double[amp.size()];
			double[] p = new double[amp.size()];

			for (int j = 0; j < amp.size(); j++)
			{
				a[j] = ((Double) amp.elementAt(j)).doubleValue();
				d[j] = ((Double) damp.elementAt(j)).doubleValue();
				r[j] = ((Double) dampR.elementAt(j)).doubleValue();
				f[j] = ((Double) freq.elementAt(j)).doubleValue();
				p[j] = ((Double) phase.elementAt(j)).doubleValue();
			}
			double[][] signal = data.getSignal(i);
			CramerRao me;
			try
			{
				me = new CramerRao(1.0, signal, data.beginTime, data.stepTime, a, d, f, p);
				// The bounds are halved only when CramerRao reports no error; otherwise they are
				// stored as returned.
				if (me.error == false)
				{
					for (int j = 0; j < me.ampl.length; j++)
					{
						me.ampl[j] = me.ampl[j] / 2;
						me.damp[j] = me.damp[j] / 2;
						me.freq[j] = me.freq[j] / 2;
						me.phas[j] = me.phas[j] / 2;

					}
				}

				// The damping bound is stored for both the damping and dampingR errors.
				this.setResultErrorAt(i, me.ampl, me.damp, me.damp, me.freq, me.phas);
				completeErrors = me.errors;

			} catch (Exception e)
			{
				Mrui.logger.warning("Error in CramerRao<-setErrors<-ResultsWin.java: ", e);
			}
		}
	}

	public void setCompleteError(double[] tErc)
	{
		// Keeps the caller's array reference.
		completeErrors = tErc;
	}

	/**
	 * Returns a copy of this object
	 */
	public DataResult getCopyDataObject()
	{
		// Returns null if cloning throws, after logging the exception.
		DataResult d = null;
		try
		{
			d = (DataResult) this.clone();
		} catch (CloneNotSupportedException ex)
		{
			Mrui.logger.warning(ex);
		}
		return (d);
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// The other fields, data included, are shared with this result.
		DataResult c = (DataResult) super.clone();
		// Vector.clone copies only references, so the loop replaces each entry with
		// FIDResult.clone, and the copy does not share FIDResult instances with this object.
		Vector clonedVector = (Vector) setOfFIDResult.clone();
		c.setOfFIDResult = clonedVector;
		for (int i = 0; i < setOfFIDResult.size(); i++)
		{
			FIDResult clonedFID = (FIDResult) ((FIDResult) clonedVector.elementAt(i)).clone();
			c.setOfFIDResult.setElementAt(clonedFID, i);
		}
		return (c);
	}
}
