package mrui;

/** Provide a general interface to store temporarily the input signals.
 * This interface contain the methods implemented by a class providing access to:
 * - the apodized time domain signal associated with each channel
 * - the corresponding spectrum (or to a temporary spectrum) if available
 */
public interface SignalSet {

    /** Perform the correction on the inputsignal and applies the apodisation.
     *  The results has the following structure, which correspond to the way the data are stored in the jMRUI structure):
     *    data[0] contains the real part,
     *    data[1] contains the imaginary part.
     * @return an array of data (real and imaginary part of the time points)
     */
    public double[][] getSignalApoView (int channel);

    /** Return the Fourier transform associated to a channel or a temporary spectrum if available.
     *  The results has the following structure, wich correspond to the way the data are stored in the jMRUI structure):
     *    data[0] contains the real part,
     *    data[1] contains the imaginary part.
     *
     */
    public double[][] getFFT (int channel);

    /** Returns the number of signals (channels). */
    public int getSignalsNb();
}
