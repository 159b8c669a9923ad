package mrui.quantitation.quest.model;

import mrui.Mrui;
import mrui.design.ModelBase;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * I hold the various details of a peak
 */
public class Peak extends ModelBase implements Serializable {//I also know how to generate a signal for myself
    private String name;
    private double[] params;
    private double[][] signal;
    
    public Peak() {
        name=new String("unknown");
        // Seven slots. Indices 0 to 4 are listed below, and index 6 is the Gaussian factor used
        // before time zero in double-sided signals.
        params=new double[7];
        //0 = phase, 1 = amplitude, 2 = frequency, 3= exponential damping factor,4= Gaussian damping factor
        for (int i=0;i<7;i++) params[i]=0.0;
    }
    
    /**
     * I will create a new peak class with parameters defined in my 2nd argument.
     *
     * @param n the name of the physical peak (eg. 3.98 ppm)
     * @param p Vector indicating the peaks parameters
     */
    public Peak(String n,double[] p) {
        name=n;
        params=new double[7];
        // Keeps the caller's array itself when it holds all seven values; a shorter one is copied
        // into the seven slots, the missing ones left at 0.
        if (p.length<7) System.arraycopy(p,0,params,0,p.length); else params=p;
    }
    
    /**
     * Setter for property name.
     * @param n New value of property name.
     */
    public void setName(String n) {
        name=n; 
        
        fireAll();
    }
    
    /**
     * Setter for property params.
     * @param p New value of property params.
     */
    public void setParams(double[] p) {
        // The passed array is stored as is, so later changes to it show through here.
        params=p;
        fireAll();
    }
    
    /**
     * Setter for one element of property params.
     * @param i index of the parameter
     * @param p New value of that parameter.
     */
    public void setParams(int i,double p) {
        params[i]=p;
        fireAll();
    }

    public int getForm() {
        int r=0;
        // Form 1 marks a nonzero Gaussian damping. The "sig#0" name overrides this with -1.
        if (params[4]!=0.0) r=1;
        if (this.getName().equals("sig#0")) r=-1;
        return r;
    }
    
     /**
     * Getter for property name.
     * @return Value of property name.
     */
    public String getName() {return name;}
    
    /**
     * Getter for property params.
     * @param i knows which condition is wanted.
     * @return Value of property params at particular peak condition.
     */
    public double getParams(int i) {return params[i];}
    
    /**
     * Getter for property params.
     * @return Value of property params.
     */
    public double[] getParams() {return params;}
    
    
    /**
     * I print to the logger the values of the paramters
     */
    public void print() {
        // The Dampr label prints params[3], the same value as Damp.
        Mrui.logger.info("     "+name+" : Pha="+params[0]+"\n              Amp="+params[1]+
        "\n              Freq ="+params[2]+"\n              Damp="+params[3]+"\n              Bet="+params[4]+
		"\n\t\t Dampr="+params[3]+"\n              Betr="+params[6]);
    }
    
     /**
     * I generate the peak signal out of the peak parameters.
     *
     * @param max=number of points desired in signal returned time-domain signal of peak
     * @return Real and imaginary time-domain signal of the peak calculated from the peaks parameters
     */
    
    public double[][] getSignal(int max,double dwell_time,double phase,double shift) {
    	return getSignal(max,0,dwell_time,phase,shift,false);
    }
    
    public double[][] getSignal(int max,int start,double dwell_time,double phase,double shift,boolean check) {
    	
    	  
    	signal=new double[2][max];
    	double val1=params[0];
    	double val2=params[1];
        double val3=params[2];  
    	double val4=params[3];
    	double valg=params[4];
    	// The decay rate before time zero.
    	double dampr=params[5];
    	double betar=params[6];
    	int max2=max-start;
    	/*
    	 * val1 = phase 
    	 * val2 = amp
    	 * val3 = frequency
    	 * val4 = damping
    	 * valg = Gaussian
    	 */
    	double nextRe,nextIm;
         
    	double tempd;
    	// ****NB**** start is where signal starts, max is number of values
    	
    	val1=Math.PI*val1/180.0;
    	// dwell_time and shift are divided by 1000 before use, so both are passed in units a
    	// thousand times smaller than the time unit used here.
    	dwell_time=dwell_time/1000.0;
    	phase=Math.PI*phase/180.0;
    	shift=shift/1000.0;
    	
    	if(check==false) {
    		for (int i=0;i<max;i++) {
    			tempd=dwell_time*i;
    		// tempd is always nonnegative here, so the zero-filling branch is never taken.
    		if(tempd>=0) {
    		tempd=tempd+shift;	
    		nextRe=phase+val1+2.0*Math.PI*val3*(tempd);
                signal[0][i]=(val2)*Math.exp(-val4*(tempd)-(valg*valg)*(tempd*tempd))*Math.cos(nextRe);
                signal[1][i]=(val2)*Math.exp(-val4*(tempd)-(valg*valg)*(tempd*tempd))*Math.sin(nextRe);
    		} else {
    			signal[0][i]=0.0;
    			signal[1][i]=0.0;
    		}
    		}
    		}
    	else {
    		for (int i=0;i<max;i++) {
    		// Time zero sits at index start. For example, with start=10, index 10 gives t=0 and
    		// index 9 gives t=-dwell.
    		tempd=dwell_time*(i-start);	
    		// Before time zero the signal rises as exp(dampr*t), which decays toward negative t.
    		// After it, the signal decays as exp(-val4*t).
    		if((tempd+shift)<0) {
    			nextRe=phase+val1+2.0*Math.PI*val3*(tempd+shift);
    			signal[0][i]=(val2)*Math.exp(dampr*(tempd+shift)-(betar*betar)*((tempd+shift)*(tempd+shift)))*Math.cos(nextRe);
                signal[1][i]=(val2)*Math.exp(dampr*(tempd+shift)-(betar*betar)*((tempd+shift)*(tempd+shift)))*Math.sin(nextRe);
    		}
    		else {
    			nextRe=phase+val1+2.0*Math.PI*val3*(tempd+shift);
    			signal[0][i]=(val2)*Math.exp(-val4*(tempd+shift)-(valg*valg)*((tempd+shift)*(tempd+shift)))*Math.cos(nextRe);
                signal[1][i]=(val2)*Math.exp(-val4*(tempd+shift)-(valg*valg)*((tempd+shift)*(tempd+shift)))*Math.sin(nextRe);	
    		}
    		}
    	}
    	  
     return signal;
    }
    
    public void writeObject(ObjectOutputStream oos) throws IOException{
        oos.writeUTF(name);
        // Only params 0 to 4 are written, and none for a "sig#0" peak, as readObject expects.
        // Indices 5 and 6 are not stored and are lost on a round trip.
        if (!name.equals("sig#0")) for (int i=0;i<5;i++) oos.writeDouble(params[i]);
    }
    
    public void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException{
        name=ois.readUTF();
        // A "sig#0" peak has no parameters on the stream, so its parameters and its listeners stay
        // unchanged.
        if (!name.equals("sig#0")) {
            for (int i=0;i<5;i++) params[i]=ois.readDouble();
            fireAll();
        }
    }
}
