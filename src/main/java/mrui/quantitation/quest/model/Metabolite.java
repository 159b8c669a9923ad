/*
 * Groups Peak objects into one metabolite and keeps a two-row signal beside them, with row 0 real
 * and row 1 imaginary. The synthesizing getSignal overloads sum each peak's own signal into that
 * stored array. The form-2 path instead phase-shifts whatever array is already stored, so
 * synthesis, setSignal or readObject must fill it first. getForm classifies the peaks from the sum
 * of their forms, and the damping statistics choose a parameter index from that result.
 * writeObject and readObject stream either the peaks or a raw signal, followed by a concentration
 * string.
 */
package mrui.quantitation.quest.model;

import mrui.utils.Fft;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

public class Metabolite implements Serializable {
	/**
	 * Peaks are kept in insertion order; the Vector-taking constructor keeps the caller's Vector
	 * itself, so the caller's later adds and removes show up here.
	 */
	private Vector metabolite;
	/**
	 * Both rows have equal length; the field is null after the no-argument and Vector constructors
	 * until a synthesizing getSignal, setSignal or readObject fills it.
	 */
	private double[][] signal;
	private String concentration = "Conc= 1";
	public Metabolite() {
		metabolite = new Vector();
	}
	public Metabolite(Vector vc) {
		this.metabolite = vc;
	}
	public Metabolite(int nx) {
		metabolite = new Vector();
		signal = new double[2][nx];
	}
	// Returns peak at given position
	public Peak getPeak(int pos) {
		return (Peak) metabolite.elementAt(pos);
	}
	// Returns size of 'vector'
	public int getSize() {
		return metabolite.size();
	}
	// Removes all peaks from Vector.
	public void clear() {
		metabolite.removeAllElements();
	}
	public void remove(int pos) {
		metabolite.removeElementAt(pos);
	}
	public void add(Peak pk) {
		// create new peak to break the connection with original peak.
		Peak p = new Peak(pk.getName(), pk.getParams());
		metabolite.add(p);
	}
	public double[] getParams(int par) {
		double[] prms = new double[metabolite.size()];
		for (int i = 0; i < metabolite.size(); i++) {
			Peak pk = (Peak) metabolite.elementAt(i);
			prms[i] = pk.getParams(par);
		}
		return prms;
	}
	/**
	 * prms needs at least getSize() entries, and entry i goes to peak i.
	 */
	public void setParams(int par, double[] prms) {
		for (int i = 0; i < metabolite.size(); i++) {
			Peak pk = (Peak) metabolite.elementAt(i);
			pk.setParams(par, prms[i]);
		}
	}
	/**
	 * Sums each peak's form: a sum equal to the peak count gives 1, so an empty metabolite is 1; a
	 * sum of -1 gives 2; any other positive sum gives 3; anything else, such as 0 or -2, gives 0.
	 * For three peaks with forms 1, 1, 0 the sum is 2, giving 3.
	 */
	public int getForm() {
		int sum = 0;
		int form = 0;
		for (int i = 0; i < metabolite.size(); i++) {
			Peak pk = (Peak) metabolite.elementAt(i);
			sum = sum + pk.getForm();
		}
		if (sum == metabolite.size())
			form = 1;
		if (sum == (-1))
			form = 2;
		if (sum > 0 && sum != metabolite.size())
			form = 3;
		return form;
	}
	public void print() {
		for (int i = 0; i < metabolite.size(); i++) {
			((Peak) metabolite.elementAt(i)).print();
		}
	}
	/**
	 * Form 0 or 1 rebuilds the signal from the peaks, and form 3 or above returns an all-zero nx
	 * array.
	 */
	public double[][] getSignal(int nx, double nu, double phi, double ksi, int form) {
		double xx1[][] = new double[2][nx];
		if (form < 2) {
			xx1 = getSignal(nx, 0, nu, phi, ksi, false);
		}
		if (form == 2) {
			// phase-correct the stored signal in the frequency domain
			Fft fft = new Fft();
			double TWO_PI = Math.PI * 2.0d;
			int re = 0;
			int im = 1;
			// Needs signal set beforehand; nx is not used here, and the output length follows the
			// FFT.
			double sx[][] = fft.direct_1D_Estim_fft(this.signal);
			double freq[] = new double[sx[re].length];
			// axes.................................................
			for (int i = 0; i < sx[re].length; i++) {
				// The frequency axis runs upward from -0.5/nu; with 100 points and nu 0.001, point
				// 0 sits at -500 and point 50 at 0.
				double u = (double) (i) / (double) (sx[re].length);
				freq[i] = u - 0.5;
				freq[i] = freq[i] / nu;
			}
			for (int i = 0; i < sx[re].length; i++) {
				double rx, tx, cs, sn;
				// Rotates each spectral point by 2π(phi - ksi·freq), a constant phase phi plus a
				// term linear in frequency.
				cs = Math.cos(TWO_PI * (phi - ksi * freq[i]));
				sn = Math.sin(TWO_PI * (phi - ksi * freq[i]));
				rx = sx[re][i] * cs + sx[im][i] * sn;
				tx = -sx[re][i] * sn + sx[im][i] * cs;
				sx[re][i] = rx;
				sx[im][i] = tx;
			}
			xx1 = fft.reverse_1D_Estim_fft(sx);
			// Copies back the stored tail at indices length-1 down to length-length/10+1; for 100
			// points that is 99 to 91, nine points.
			for (int i = 1; i < (sx[re].length / 10); i++) {
				xx1[re][sx[re].length - i] = this.signal[re][sx[re].length - i];
				xx1[im][sx[re].length - i] = this.signal[im][sx[re].length - i];
			}
			xx1[0][0] = this.signal[0][0];
			xx1[1][0] = this.signal[1][0];
		}
		return xx1;
	}
	public double[][] getSignal(int nx, double nu, double phi, double ksi) {
		return getSignal(nx, 0, nu, phi, ksi, false);
	}
	/**
	 * Replaces the stored signal with a fresh sum and returns that same array, so a caller writing
	 * into the result changes the stored signal. even selects the peak overload that also takes
	 * nz.
	 */
	public double[][] getSignal(int nx, int nz, double nu, double phi, double ksi, boolean even) {
		double xx[][] = new double[2][nx];
		this.signal = new double[2][nx];
		for (int i = 0; i < getSize(); i++) {
			Peak pk = (Peak) metabolite.elementAt(i);
			double xx1[][];
			if (even)
				xx1 = pk.getSignal(nx, nz, nu, phi, ksi, true);
			else
				xx1 = pk.getSignal(nx, nu, phi, ksi);
			for (int j = 0; j < nx; j++) {
				signal[0][j] = signal[0][j] + xx1[0][j];
				signal[1][j] = signal[1][j] + xx1[1][j];
			}
		}
		return signal;
	}
	/**
	 * Copies sgn so later changes to the caller's array don't reach the stored signal; both rows
	 * are sized by row 0.
	 */
	public void setSignal(double[][] sgn) {
		this.signal = new double[2][sgn[0].length];
		for (int i = 0; i < sgn[0].length; i++) {
			signal[0][i] = sgn[0][i];
			signal[1][i] = sgn[1][i];
		}
	}
	/**
	 * Form 1 reads parameter 4 and every other form reads parameter 3; with no peaks the result is
	 * Double.MAX_VALUE.
	 */
	public double getMinDampMet() {
		double par = Double.MAX_VALUE;
		for (int i = 0; i < metabolite.size(); i++) {
			Peak pk = (Peak) metabolite.elementAt(i);
			int form = getForm();
			if (form == 1) {
				if (par > pk.getParams(4))
					par = pk.getParams(4);
			} else {
				if (par > pk.getParams(3))
					par = pk.getParams(3);
			}
		}
		return par;
	}
	/**
	 * Uses the same parameter choice; with no peaks, or only negative values, the result is 0.
	 */
	public double getMaxDampMet() {
		double par = 0.0d;
		for (int i = 0; i < metabolite.size(); i++) {
			Peak pk = (Peak) metabolite.elementAt(i);
			int form = getForm();
			if (form == 1) {
				if (par < pk.getParams(4))
					par = pk.getParams(4);
			} else {
				if (par < pk.getParams(3))
					par = pk.getParams(3);
			}
		}
		return par;
	}
	/**
	 * Form 3 peaks add nothing to the total but still count in the divisor; with no peaks, 0.0/0
	 * yields NaN.
	 */
	public double getMeanDamp() {
		double mean = 0.0d;
		int count = 0;
		for (int i = 0; i < metabolite.size(); i++) {
			Peak pk = (Peak) metabolite.elementAt(i);
			int form = getForm();
			if (form == 1) {
				mean = mean + pk.getParams(4);
			} else if (getForm() == 0 || getForm() == 2) {
				mean = mean + pk.getParams(3);
			}
			count++;
		}
		return mean / count;
	}
	/**
	 * Form 1 reads parameter 6 and form 0 reads parameter 3; forms 2 and 3 add nothing but still
	 * count, and no peaks gives NaN.
	 */
	public double getMeanDampr() {
		double mean = 0.0d;
		int count = 0;
		for (int i = 0; i < metabolite.size(); i++) {
			Peak pk = (Peak) metabolite.elementAt(i);
			int form = getForm();
			if (form == 1) {
				mean = mean + pk.getParams(6);
			} else if (getForm() == 0) {
				mean = mean + pk.getParams(3);
			}
			count++;
		}
		return mean / count;
	}
	/**
	 * Writes the peak count, then each peak through Peak.writeObject, then the concentration
	 * string.
	 */
	public void writeObject(ObjectOutputStream output) throws IOException {
		output.writeInt(metabolite.size());
		for (int i = 0; i < metabolite.size(); i++) {
			((Peak) metabolite.elementAt(i)).writeObject(output);
		}
		output.writeUTF(getConcentration());
	}
	/**
	 * With even set, writes the signal length, the first peak's name, a real and imaginary double
	 * pair per point, and the concentration; this needs signal set and at least one peak.
	 */
	public void writeObject(ObjectOutputStream output, boolean even) throws IOException {
		if (even) {
			output.writeInt(this.signal[0].length);
			output.writeUTF(getPeak(0).getName());
			for (int i = 0; i < this.signal[0].length; i++) {
				output.writeDouble(this.signal[0][i]);
				output.writeDouble(this.signal[1][i]);
			}
			output.writeUTF(getConcentration());
		} else {
			writeObject(output);
		}
	}
	/**
	 * Returns "ok", a trailing string that is not a concentration, or "old_version" for the
	 * non-even layout.
	 */
	public String readObject(ObjectInputStream input, boolean even) throws IOException, ClassNotFoundException {
		String str = "ok";
		if (even) {
			metabolite = new Vector();
			int sz = input.readInt();
			Peak pk = new Peak();
			pk.readObject(input);
			// The name "sig#0" means the leading int is a signal length and raw double pairs
			// follow, instead of further peaks.
			if (!pk.getName().equals("sig#0")) {
				metabolite.addElement(pk);
				for (int j = 1; j < sz; j++) {
					Peak pk1 = new Peak();
					pk1.readObject(input);
					metabolite.addElement(pk1);
				}
			} else {
				double[][] sgn = new double[2][sz];
				for (int j = 0; j < sz; j++) {
					sgn[0][j] = input.readDouble();
					sgn[1][j] = input.readDouble();
				}
				metabolite.addElement(pk);
				setSignal(sgn);
				pk.fireAll();
			}
			try {
				// a trailing string not starting with "conc", in any case, is returned as status
				String str1 = input.readUTF();
				// Only the first four characters are compared, ignoring case, so "Conc= 1", the
				// field default, is read as a concentration too.
				if (str1.regionMatches(true, 0, "conc", 0, 4)) {
					setConcentration(str1);
				} else {
					str = str1;
					setConcentration("conc= 1");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			metabolite = new Vector();
			int sz = input.readInt();
			Peak pk = new Peak();
			pk.readObject(input);
			if (!pk.getName().equals("sig#0")) {
				metabolite.addElement(pk);
				for (int j = 1; j < sz; j++) {
					Peak pk1 = new Peak();
					pk1.readObject(input);
					metabolite.addElement(pk1);
				}
			} else {
				double[][] sgn = new double[2][sz];
				for (int j = 0; j < sz; j++) {
					sgn[0][j] = input.readDouble();
					sgn[1][j] = input.readDouble();
				}
				metabolite.addElement(pk);
				setSignal(sgn);
				pk.fireAll();
			}
			// Non-even streams carry no concentration, so it is reset to the default text.
			setConcentration("conc= 1");
			str = "old_version";
		}
		return str;
	}
	public String getConcentration() {
		return this.concentration;
	}
	public void setConcentration(String conc) {
		this.concentration = conc;
	}
}
