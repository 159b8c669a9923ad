/*
 * Computes Cramer-Rao error bounds for a set of fitted peaks through a native routine from the
 * cramerRao library. The constructor picks or estimates the noise level, drops peaks whose
 * amplitude is zero, hands the rest to findErrors, and then spreads the four result arrays back to
 * the original peak positions. Exceptions from the native call are caught and reported through
 * error rather than thrown.
 */
package mrui.utils;

import mrui.Mrui;
import mrui.constantInterface;

public class CramerRao implements constantInterface {

	/**
	 * Per-peak results, indexed like the constructor's arrays once it finishes; peaks with zero
	 * amplitude hold 0 in each.
	 */
	public double[] ampl, phas, damp, freq;
	
	public boolean error = false; // set when the CramerRao calculation fails
	
	
	static {
	    System.loadLibrary("cramerRao");
	  }
	  
	/**
	 * Must leave one value per non-zero peak in the four instance fields, since the constructor
	 * reads them back right after this call.
	 */
	private native void findErrors(double sigma, int N, double t0, double dwell, double[] ampl, double[] damp, double[] freq, double[] phas) throws Exception;
	   
    public CramerRao(double sigma,double[][] data,double t0,double dwell,
                        double[] ampl,double[] damp,double[] freq, double[] phas) {
        // A non-positive sigma is replaced by a noise estimate from the last tenth of the points,
        // e.g. the last 102 of 1024.
        if(sigma<=0) sigma = getSigma(data,data[0].length/10);
        try {    	    
        	// Forces every damping to be negative; this writes into the caller's array.
        	for(int i=0;i<damp.length;i++) damp[i] = - Math.abs(damp[i]);
        	// Peaks with zero amplitude are removed before the calculation and added back in afterwards
        	int count = 0;
        	for(int i=0;i<ampl.length;i++) if(ampl[i]!=0) count++;
    		double[] ampl1 = new double[count];
    		double[] damp1 = new double[count];
    		double[] freq1 = new double[count];
    		double[] phas1 = new double[count];
    		if(count>0) {
    			count = 0;
    			for(int i=0;i<ampl.length;i++) {
    				if(ampl[i]!=0) {
    	    			 ampl1[count] = ampl[i];
    	    			 damp1[count] = damp[i];
    	    			 freq1[count] = freq[i];
    	    			 phas1[count] = phas[i];
    	    			 count++;
    				}
    			}	
    			this.findErrors(sigma,data[0].length,t0,dwell/1000d,ampl1,damp1,freq1,phas1);
    		} else
    			Mrui.logger.info("All peaks have zero amplitude!");
			double[] ampl2 = new double[ampl.length];
			double[] damp2 = new double[ampl.length];
			double[] freq2 = new double[ampl.length];
			double[] phas2 = new double[ampl.length];
    		int j = 0;
			// j walks the compacted results while i walks the original peaks; e.g. amplitudes
			// {2,0,5} put result 0 at index 0 and result 1 at index 2, and leave 0 at index 1.
			for(int i=0;i<ampl.length;i++) {
				if(ampl[i]!=0) {
	    			ampl2[i] = this.ampl[j];
	    			damp2[i] = this.damp[j];
	    			freq2[i] = this.freq[j];
	    			phas2[i] = this.phas[j];
	    			j++;
				}
			}
			this.ampl = ampl2;
			this.damp = damp2;
			this.freq = freq2;
			this.phas = phas2;
        } catch(Exception e) {
        	error = true;
            Mrui.logger.warning("Error calculating CramerRao bounds: ",e);
        }
    }
    
    public double[] errors;
    
    public double getSigma(double[][] data,int number) {
        double sumR = 0;
        double sumL = 0;
        double avgR,avgL,sstdR,sstdL;
        int size = data[0].length;
        for(int i=size-number;i<size;i++) {
            sumR += data[0][i];
            sumL += data[1][i];
        }
        avgR = sumR/number;
        avgL = sumL/number;
        sstdR = 0;
        sstdL = 0;
        for(int i=size-number;i<size;i++) {
            sstdR += (data[0][i]-avgR)*(data[0][i]-avgR);
            sstdL += (data[1][i]-avgL)*(data[1][i]-avgL);
        }
        // Averages the population standard deviations of rows 0 and 1; if number is 0 the
        // divisions give NaN.
        return (Math.sqrt(sstdR/number)+Math.sqrt(sstdL/number))/2;
    }
    
    public void setAmplE(double[] t) { ampl = t; }
    public void setPhasE(double[] t) { phas = t; }
    public void setDampE(double[] t) { damp = t; }
    public void setFreqE(double[] t) { freq = t; }
    public void setCompleteErrors(double[] t) { errors = t; }
}
