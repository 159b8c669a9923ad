package mrui;

import mrui.utils.Fft;

import java.io.Serializable;

/**
 * Data storage class.
 */
public class FID  implements constantInterface, Cloneable, Serializable {
  public String name = "";
  /**
   * signal holds the real part in row 0 and the imaginary part in row 1. Every method takes the
   * length from row 0 and expects row 1 to match.
   */
  private double[][] signal;
  /**
   * Both stay null until constructSpectrum runs, so getSignalApoView, getFft and clone need it to
   * have run first.
   */
  private float[][] signalApoView, fft;
  private double[] specAbs;
  /**
   * fftLength stays 0 until constructSpectrum sets it from the transform's output length.
   */
  private int signalLength = 0, fftLength = 0;

  /**
   * frequencyShift sums every shift applied by frequencyShift(); nothing in this class changes
   * oldFrequencyShift.
   */
  public double oldFrequencyShift = 0.0, frequencyShift = 0.0;

  /** Min. and max. intensities in real, imaginary and absolute channels of the spectrum and the signal. */
  private double minSpecR, maxSpecR, minSpecI, maxSpecI, minSpecA, maxSpecA,
                 minSigR, maxSigR, minSigI, maxSigI, minSigA, maxSigA;
  public long calculationTime;
  /**
   * Treated as milliseconds where apodization and frequencyShift divide by 1000. constructSpectrum
   * replaces a value of 0 with 1.
   */
  public double samplingInterval;
  public int truncatedPoints;
  private double amplOfSuppressedComp = 0.0;
  /**
   * Refreshed only by setMinMaxSignal, which only the constructors call, so after setSignal or
   * timeShift it points at the old position.
   */
  public int med = 0;   // max index in signal
  public int medspec = 0; // max index in spectrum


  /**
   * s must have two rows. It is stored without copying, so changes made through the caller's
   * reference alter this FID.
   */
  public FID(double[][] s) {
    signal = s;
    signalLength = signal[0].length;
    setMinMaxSignal();
  }

  /**
   * The float input is converted into a new double array, so this FID does not share the caller's
   * array.
   */
  public FID(float[][] s) {
    signal = floatToDouble(s);
    signalLength = signal[0].length;
    setMinMaxSignal();
  }


  ////////////////////////////////////////
  //
  // getMetod
  //
  ///////////////////////////////////////


  /**
   * Returns a signal from current Fid object.
   * @return signal.
   */
  protected double[][] getSignal() {
    // Returns the internal array itself. frequencyShift rewrites it in place, so holders see the
    // change; timeShift swaps in a new array and leaves holders with the old data.
    return signal;
  }

  /**
   * Set a new signal for current Fid object.
   * @param signal new signal.
   */
   protected void setSignal(double[][] signal) {
     // Unlike the constructors, this does not call setMinMaxSignal, so med and the signal extrema
     // still describe the previous signal.
     this.signal = signal;
     signalLength = signal[0].length;
   }


  protected double[][] getSignalApoView() {
    return floatToDouble(signalApoView);
  }

  protected double[][] getFft() {
    return floatToDouble(fft);
  }

  /**
   * Returns length of signal.
   * @return signal length.
   */
  public int getSignalLength() {
    return signalLength;
  }

  /**
   * Returns length of spectra.
   * @return spectra length.
   */
  public  int getFftLength() {
    return fftLength;
  }

  public String GetName(){return name;}
  public void SetName(String s){name=s;}
  public double GetMinReal(){return minSpecR;} // minimum of real part of spectrum
  public double GetMinRealS(){return minSigR;} // minimum of real part of signal
  public double GetMinImag(){return minSpecI;} // minimum of imaginary part of spectrum
  public double GetMinImagS(){return minSigI;} // minimum of imaginary part of signal
  public double GetMinAbs(){return minSpecA;} // minimum of absolute value of spectrum
  public double GetMinAbsS(){return minSigA;} // minimum of absolute value of signal
  public double GetMaxReal(){return maxSpecR;} // maximum of real part of spectrum
  public double GetMaxRealS(){return maxSigR;} // maximum of real part of signal
  public double GetMaxImag(){return maxSpecI;} // maximum of imaginary part of spectrum
  public double GetMaxImagS(){return maxSigI;} // maximum of imaginary part of signal
  public double GetMaxAbs(){return maxSpecA;} // maximum of absolute value of spectrum
  public double GetMaxAbsS(){return maxSigA;} // maximum of absolute value of signal
  public int GetMaxIndexSpec(){return medspec;} // index of maximum of spectrum (in absolute value)
  public double[] GetMaxFFTAbs(){return specAbs;} // absolute value of spectrum

  /**
   * Returns squared absolute value of signal.
   * @return squared absolute value of signal.
   */
  public double[] getAbsoluteSignal() {
    // Squared magnitude without a square root: a point (3, 4) gives 25, not 5.
    double[] abs = new double[signal[0].length];

    for (int i=0; i<signal[0].length; i++) {
      abs[i] = signal[0][i]*signal[0][i] +   signal[1][i]*signal[1][i];
    }

    return abs;
  }

  /**
   * Returns index of maximum value in signal.
   * @return index.
   */
  public int getMaxIndex() {
    // The strict comparison keeps the first index on ties, and an all-zero or empty signal returns
    // 0. Squared magnitudes give the same index as magnitudes.
    int maxIndex = 0;
    double ampl = 0.0;

    for (int i=0; i<signal[0].length; i++) {
      if (signal[0][i]*signal[0][i] + signal[1][i]*signal[1][i] > ampl) {
        ampl = signal[0][i]*signal[0][i] + signal[1][i]*signal[1][i];
        maxIndex = i;
      }
    }

    return maxIndex;
  }


  /**
   * Returns the amplitude of the suppressed component.
   * @return the amplitude of the suppressed component.
   */

  public double getAmplOfSuppressedComp() {
    return amplOfSuppressedComp;
  }

   /**
   * Sets the amplitude of the suppressed component.
   * @param amplOfSuppressedComp amplitude.
   */
  public void setAmplOfSuppressedComp(double amplOfSuppressedComp) {
    this.amplOfSuppressedComp = amplOfSuppressedComp;
  }


  ////////////////////////////////////////
  //
  // FFT, apodization, zero-filling, etc.
  //
  ///////////////////////////////////////


  /**
   * Transform Fid to Spectrum space using 1D Fourier transform.
   * @param centralFrequency central frequency.
   * @param freqBandwidth spectral bandwidth,
   * @param lorentzianLineWidth Lorentzian line width.
   * @param zeroFill number of zeros added to the end of signal.
   * @param centredApodization symmetric apodization around maximum signal value.
   */
  public void constructSpectrum (double centralFrequency, double freqBandwidth,  double lorentzianLineWidth, int zeroFill, boolean centredApodization) {
    // This writes the field, so a zero interval stays 1 for all later calls, including
    // frequencyShift.
    if (samplingInterval == 0) samplingInterval = 1; // avoid dividing by zero


    double apoapo;
    float factor;
    double twopi = 2 * Math.PI;

    // Example: line width 5 with samplingInterval 0.5 gives 0.0025, so 400 points from the start
    // (or from the maximum) the weight is exp(-1), about 0.37.
    apoapo = lorentzianLineWidth * samplingInterval / 1000;  // line width multiplied by sampling interval in seconds


    // signalApoView keeps the apodized signal without the zero-filled tail.
    signalApoView = new float[2][signal[0].length];
    // The zeroFill extra points start at 0 and the loops below fill only the first signal-length
    // entries, which leaves the tail as zeros.
    fft = new float[2][signal[0].length + zeroFill];

    if (centredApodization) {
      // Weights rise towards the signal maximum and fall after it, so the maximum point keeps
      // weight 1.
      int maxIndex = getMaxIndex();

      // apodizing before max value
      for (int i=0; i<maxIndex; i++) {
        // A factor above 1 only happens with a negative apoapo, that is, a negative line width. It
        // is printed but still applied.
        factor = (float) Math.exp((i-maxIndex)*apoapo);
        if (factor > 1)
          System.out.println("apoapo : "+apoapo + " factor : "+factor + " mean : " + maxIndex);
        fft[0][i] = (float)signal[0][i] * factor;
        fft[1][i] = (float)signal[1][i] * factor;
        signalApoView[0][i] = fft[0][i];
        signalApoView[1][i] = fft[1][i];
      }

      // apodizing after max value of signal
      for (int i=maxIndex; i<signal[0].length; i++) {
        factor = (float) Math.exp(-((i-maxIndex)*apoapo));
        if  (factor > 1)
          System.out.println("apoapo : "+apoapo + " factor : "+factor + " mean : " + maxIndex);
        fft[0][i] = (float)signal[0][i] * factor;
        fft[1][i] = (float)signal[1][i] * factor;
        signalApoView[0][i] = fft[0][i];
        signalApoView[1][i] = fft[1][i];
      }
    }
    else {
      // apodizing from first point
      for (int i=0; i<signal[0].length; i++) {
        factor = (float) Math.exp(-(i*apoapo));
        if (factor > 1)
          System.out.println("apoapo : "+apoapo + " factor : "+factor);
        fft[0][i] = (float)signal[0][i] * factor;
        fft[1][i] = (float)signal[1][i] * factor;
        signalApoView[0][i] = fft[0][i];
        signalApoView[1][i] = fft[1][i];
      }
    }


    // Spectrum transformation from Time Domain
    fft = doubleToFloat(new Fft().direct_1D_Estim_fft(floatToDouble(fft)));

    // Data passes through float arrays before and after the transform, so the spectrum has float
    // precision even though signal is double.
    fftLength = fft[0].length;
    double[] absSpectrum = specAbs = new double[fft[0].length];
    double[] freq = new double[fft[0].length];

    for (int i=0; i<fft[0].length; i++) {
      // Index 0 maps to -1/(2*samplingInterval) and index N/2 to zero. Example: N = 4 and
      // samplingInterval 1 give -0.5, -0.25, 0, 0.25.
      freq[i] = (-0.5 + (double)i/fft[0].length) / samplingInterval;
    }


    // Sentinels: with an empty spectrum they stay at plus or minus 1e100 and medspec stays 0.
    minSpecR = minSpecI = minSpecA = 1e100;
    maxSpecR =  maxSpecI = maxSpecA = -1e100;
    medspec = 0;

    for (int i=0; i<fft[0].length; i++) {
      /// phase the spectrum
      double Cd = Math.cos(twopi*(centralFrequency+freqBandwidth*freq[i]));
      double Sd = Math.sin(twopi*(centralFrequency+freqBandwidth*freq[i]));
      double t = fft[0][i];
      double u = fft[1][i];
      // Multiplies each point by exp(-i*2π*(centralFrequency + freqBandwidth*freq)), both terms
      // counted in whole turns. Example: centralFrequency 0.25 with freqBandwidth 0 turns every
      // point by -90 degrees, so (1, 0) becomes (0, -1).
      double re = Cd*t + Sd*u;
      double im = -Sd*t + Cd*u;
      fft[0][i] = (float)re;
      fft[1][i] = (float)im;

      absSpectrum[i] = Math.sqrt(re*re + im*im);

      if (minSpecR > re)
        minSpecR = re;

      if (minSpecI > im)
        minSpecI = im;

      if (minSpecA > absSpectrum[i])
        minSpecA = absSpectrum[i];

      if (maxSpecR < re)
        maxSpecR = re;

      if (maxSpecI < im)
        maxSpecI = im;

      // The strict comparison keeps the first index of the largest magnitude.
      if (maxSpecA < absSpectrum[i]) {
        maxSpecA = absSpectrum[i];
        medspec = i;
      }
    }

  }


  /**
   * Recomputes signal extrema and med from the current signal, using true magnitudes (square
   * roots). After setSignal, frequencyShift or timeShift, call it again to get current values.
   */
  public void setMinMaxSignal() {
    double absSig;
    minSigR = minSigI = minSigA = 1e100;
    maxSigR = maxSigI = maxSigA = -1e100;
    med = 0;   // max index in signal

    for (int i=0; i<signal[0].length; i++) {
      double re = signal[0][i];
      double im = signal[1][i];
      absSig = Math.sqrt(re*re + im*im);

      if (minSigR > re)
        minSigR = re;

      if (minSigI > im)
        minSigI = im;

      if (minSigA > absSig)
        minSigA = absSig;

      if (maxSigR < re)
        maxSigR = re;

      if (maxSigI < im)
        maxSigI = im;

      if (maxSigA < absSig) {
        maxSigA = absSig;
        med = i;
      }
    }
  }


  ////////////////////////////////////
  //
  //  Other methods
  //
  ///////////////////////////////////

  /**
   * Shifts signal in frequency by modulating it in time domain.
   * @param lengthOfShift frequency shift.
   */
  public void frequencyShift(double lengthOfShift) {
    // The running total accumulates across calls and is updated before the signal changes.
    frequencyShift += lengthOfShift;

    double[][] s = new double[2][signal[0].length];
    double twopi = 2 * Math.PI;

    for (int i = 0; i < signal[0].length; i++) {
      // The phase changes by -2π*lengthOfShift*samplingInterval/1000 per point. Example: shift 10
      // with samplingInterval 1 completes a cycle every 100 points. Magnitudes are unchanged, so
      // med and the abs extrema stay valid.
      double Cd = Math.cos(-twopi*lengthOfShift*i*samplingInterval/1000);
      double Sd = Math.sin(-twopi*lengthOfShift*i*samplingInterval/1000);

      double t = signal[0][i];
      double u = signal[1][i];
      s[0][i] = Cd*t + Sd*u;
      s[1][i] = -Sd*t + Cd*u;
      // Written back into the same array, so anyone holding the reference from getSignal sees the
      // shifted data.
      signal[0][i] = s[0][i];
      signal[1][i] = s[1][i];
    }
  }


  ////////////////////////////////////
  //
  // Utility
  //
  ///////////////////////////////////

  /**
   * Transform double number to float number
   * @param d input array of double.
   * @return output array of float.
   */
  private float[][] doubleToFloat(double[][] d) {
    // Both converters assume exactly two rows of equal length and take the length from row 0.
    float[][] f = new float[2][d[0].length];

    for (int i=0; i<f[0].length; i++) {
        f[0][i] = (float)d[0][i];
        f[1][i] = (float)d[1][i];
    }
    return f;
   }


  /**
   * Transform float number to double number
   * @param m input array of float.
   * @return output array of double.
   */
  private double[][] floatToDouble(float[][] m) {
    double[][] d = new double[2][m[0].length];

    for (int i=0; i<d[0].length; i++) {
        d[0][i] = m[0][i];
        d[1][i] = m[1][i];
    }
    return d;
  }


  /**
   * Circular shift: output j takes input (N + j + shift) mod N. With N = 8, shift 2 puts point 2
   * at position 0, and shift -2 puts point 6 there. The cast drops any fraction, and a shift of
   * -(N+1) or lower gives a negative index and throws.
   */
  public void timeShift(double lengthOfShift) {
      double[][] sz = new double[2][this.signal[0].length];

      for (int j = 0; j < this.signal[0].length; j++) {
          sz[0][j] = this.signal[0][(int)(this.signal[0].length + j + lengthOfShift) % this.signal[0].length];
          sz[1][j] = this.signal[1][(int)(this.signal[0].length + j + lengthOfShift) % this.signal[0].length];
      }

      // A new array of the same length replaces signal. med and the signal extrema are not
      // recomputed.
      this.signal = sz;
  }



  /**
   * Returns null only when clone throws; the exception is logged.
   */
  public Object getCopyFIDObject() {
    try {
      return clone();
    }
    catch(CloneNotSupportedException e) {
      Mrui.logger.warning(e);
      return null;
    }
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Copies element by element so the copy shares no signal array with this object. The
    // constructor then recomputes med and the signal extrema.
    double[][] s = new double[2][signal[0].length];
    for (int i=0; i<signal[0].length; i++) {
      s[0][i] = signal[0][i];
      s[1][i] = signal[1][i];
    }

    FID newFid = new FID(s);
    newFid.SetName(new java.lang.String(this.name));
    // The spectrum extrema, fftLength, name and samplingInterval are copied. medspec, specAbs,
    // both frequency shifts, truncatedPoints, calculationTime and amplOfSuppressedComp keep their
    // defaults in the copy.
    newFid.minSpecI = this.minSpecI;
    newFid.minSpecR = this.minSpecR;
    newFid.minSpecA = this.minSpecA;
    newFid.maxSpecI = this.maxSpecI;
    newFid.maxSpecR = this.maxSpecR;
    newFid.maxSpecA = this.maxSpecA;

    newFid.samplingInterval = this.samplingInterval;
    newFid.fftLength = this.fftLength;

    // The whole spectrum is copied, zero-filled tail included.
    newFid.fft = new float[][] {fft[0].clone(), fft[1].clone()};
    newFid.signalApoView = new float[2][signal[0].length];
    for (int i=0; i<signal[0].length; i++) {
      newFid.signalApoView[0][i] = signalApoView[0][i];
      newFid.signalApoView[1][i] = signalApoView[1][i];
    }

    return newFid;
  }


}
