package mrui.simulation;

import java.util.Vector;

import mrui.Mrui;
import mrui.constantInterface;

/**
 * The class Simulation is used to keep a reference to all tools
 * performing simulations.
 *
 * @see Mrui
 */
public class Simulation implements constantInterface { 
   //---------------------------------------------------------------------------
   //  VARIOUS FIELDS
   //---------------------------------------------------------------------------


    /**
     * reference to the core.*/
    public Mrui mrui;

    /**
     * the simulated signal.*/
    protected double[][] signal;

    /**
     * the simulated noise.*/
    protected Noise noise;

    /**
     * the zero order phase (in degree).*/
    public double zeroOrderPhaseSim = 0.0;

    /**
     * the time at which the signal begin.*/
    public double beginTimeSim = 0.0;

    /**
     * Maximum Amplitude of the peaks
     */
    public double maxAmplitude = 0.0;


    //----------------------------------------------------
    //  LIST OF COMPOUNDS
    //----------------------------------------------------
    /**
     * the list of all simulated compounds.*/
    public java.util.Vector listOfCompounds = null;

    /**
     * the index of the current compound.*/
    protected int index = -1;

    /**
     * the default number of points during a new session.*/
    static final int INITIALNUMBEROFPOINTS = 1024;

    /**
     * Clears every signal held by the core and installs one zeroed 2 by 1024 array, so the
     * simulated FID is always signal 0 of the data.
     */
    public Simulation(Mrui m) {
      mrui = m;

      //----------------------------------------
      // set the list of compounds to empty
      //----------------------------------------
      listOfCompounds = new java.util.Vector();

      //---------------------------------------------------------------
      //  create the initial signal with default value and display it.
      //---------------------------------------------------------------
      while (mrui.data.getSignalsNb() > 0)
	mrui.data.removeSignalAt(0);
      double[][] temp = new double[2][INITIALNUMBEROFPOINTS];
      mrui.data.addSignal(temp);
      mrui.data.setPhases(0.0, 0.0);
      mrui.data.setHeader(1.0,0.0,mrui.preferences.defaultTransmitterFrequency,1.0,false,0.0,0.0);
      // signal shares the array given to addSignal, so writes to one show in the other until
      // reconstructSignal replaces signal.
      signal = temp;

      // Noise starts with zero amplitude and a ratio of zero for the default length.
      noise = new Noise(INITIALNUMBEROFPOINTS, 0.0, 0.0);
    }

    public Vector getCompounds(){
        return listOfCompounds;
    }

    /**
     * Resets the session like the constructor but keeps the same Vector instance, so holders of
     * getCompounds() see it emptied.
     */
    protected void newSimulation(){
      //----------------------------------------
      // set the list of compounds to empty
      //----------------------------------------
      listOfCompounds.clear();

      //---------------------------------------------------------------
      //  create the initial signal with default value and display it.
      //---------------------------------------------------------------
      while (mrui.data.getSignalsNb() > 0)
	mrui.data.removeSignalAt(0);
      double[][] temp = new double[2][INITIALNUMBEROFPOINTS];
      mrui.data.addSignal(temp);
      mrui.data.setPhases(0.0, 0.0);
      mrui.data.setHeader(1.0,0.0,mrui.preferences.defaultTransmitterFrequency,1.0,false,0.0,0.0);
      signal = temp;

      noise = new Noise(INITIALNUMBEROFPOINTS, 0.0, 0.0);
    }


    /**
     * return the index of the current compound.
     */
    protected int getIndex() {
      return index;
    }

    /** Returns the frequency spectram of the simulated data
     */
    public double[][] getSpectrum(){
        // The spectrum is always taken from signal 0, the simulated FID.
        return mrui.data.getFFT(0);
    }


    /**
     * changes the current noise by whatever you want (you're in charge of normalising it!).
     */
    public void changeNoise(double signalToNoise){
        // The percentage is divided by 100 here, so 20 becomes 0.2; the noise is scaled by the
        // largest peak amplitude.
        noise = new Noise(mrui.data.getOriginalLength(), maxAmplitude,signalToNoise/100.0);
        double[][]temp = noise.getNoiseFID();
        // Loops over the data's original length, so signal must hold at least that many points.
        for (int i = 0; i <mrui.data.getOriginalLength(); i++){
            temp[0][i] += signal[0][i];
            temp[1][i] += signal[1][i];
        }
        mrui.data.setDataOfSignal(0,temp);
    }

    /**
     * Throws NullPointerException only if noise was never set; both reset paths set it.
     */
    public double getSignalToNoiseRatio(){
        return noise.getSignalToNoiseRatio();
    }


    /**
     * return the current signal.
     */
    public double[][] getSignal() {
      return mrui.data.getSignal(0);
    }

    /*
     * returns an array of all parameters (phase, amplitude, frequency)
     * of all compounds in the simulation.
     */
    public double[][] getPeaks() {
	double[][] temp;
	Compound comp;
	int i = 0;

	// Each row is sized 8, but the row is then replaced by whatever array getParams returns.
	temp = new double[listOfCompounds.size()][8];

	while (i < listOfCompounds.size()) {
	    comp = (Compound)listOfCompounds.elementAt(i);
	    temp[i] = comp.getParams();
	    i = i + 1;
	}

	return temp;
    }

    /**
     * set the parameters of all compounds according to compounds.
     */
    public void setPeaks(double[][] compounds) {
	int i;
	// Zero in column 7 means plain FIDs built from five parameters; any other value means echoes
	// using columns 5 and 6.
	if (compounds[0][7]== 0){
	    mrui.data.areEchoes = false;

    	    for (i =0; i < compounds.length; i++){
		// Each addCompound call rebuilds the whole signal, so loading n compounds rebuilds it n
		// times.
		addCompound(compounds[i][0],compounds[i][1],compounds[i][2],compounds[i][3],compounds[i][4]);
    	    }
    	}
    	else{
    	    mrui.data.areEchoes = true;
    	    for (i =0;i<compounds.length;i++){
		addCompound(compounds[i][0],compounds[i][1],compounds[i][2],compounds[i][3],compounds[i][4],compounds[i][5],compounds[i][6],true);
    	    }
    	}
	beginTimeSim = mrui.data.beginTime;
	if (mrui.data.areEchoes){
    	    mrui.mainWindow.simWin.cbEchoes.setSelected(true);
    	    // The echo checkbox is disabled in both branches, locking the mode chosen by the
    	    // loaded peaks.
    	    mrui.mainWindow.simWin.cbEchoes.setEnabled(false);
    	    mrui.mainWindow.peakWin.setNewDisplay();
    	    mrui.mainWindow.simWin.estimSpectrum.calculatePreprocessing(mrui.data);
    	}
    	else{
    	    mrui.mainWindow.simWin.cbEchoes.setSelected(false);
    	    mrui.mainWindow.simWin.cbEchoes.setEnabled(false);
    	    mrui.mainWindow.peakWin.setNewDisplay();
    	    mrui.mainWindow.simWin.estimSpectrum.calculatePreprocessing(mrui.data);
    	}
    }


    /**
     * reconstruct the signal according to the list of compounds.
     */
    protected void reconstructSignal() {
        Compound c;
        double[][] s;
        // Stays all zeros when the list is empty, so an empty simulation shows a flat, noise-free
        // signal.
        double[][] temp = new double[2][signal[0].length];

        // Rebuilt from scratch so earlier compounds are not summed twice; the length is kept from
        // the old array.
        signal = new double[2][signal[0].length];

        if (listOfCompounds.size() != 0) {
            for (int i = 0; i < listOfCompounds.size(); i ++) {
                c = (Compound)listOfCompounds.elementAt(i);
        	c.calculate(signal[0].length, this);
        	s = c.getSignal();
        	for (int j = 0; j < signal[0].length; j++) {
                    signal[0][j] += s[0][j];
                    signal[1][j] += s[1][j];
                }
            }
            //we need to update the noise's vector length now.
            noise = new Noise(signal[0].length,maxAmplitude,noise.getSignalToNoiseRatio());
            temp = noise.getNoiseFID();
            for (int i = 0; i <signal[0].length; i++){
                temp[0][i] += signal[0][i];
                temp[1][i] += signal[1][i];
            }
            mrui.data.setDataOfSignal(0,temp);
        }
        else{
            mrui.data.setDataOfSignal(0,temp);
        }

    }

    /**
     * sets the number of points of simulation.
     */
    public void setNumberOfPoints(int n) {
	// Only the length of this array is used; reconstructSignal replaces it with a new zeroed one.
	signal = new double[2][n];
	reconstructSignal();
    }

    /**
     * Returns the number of points of simulation.
     */
    public int getNumberOfPoints() {
	return mrui.data.getOriginalLength();
    }

    /**
     * change the time at which the signal begin.
     */
    protected void setBegin(double b) {
        beginTimeSim = b;
        reconstructSignal();
    }

    /**
     * change the zero order phase for all peaks in the simulation.
     */
    protected void setZeroOrder(double z) {
       zeroOrderPhaseSim = z;
       reconstructSignal();
    }

    /**
     * change the time step between two points.
     */
    protected void setStepTime(double s) {
        // Non-positive steps are ignored but the signal is still rebuilt.
        if (s > 0.0){
            mrui.data.stepTime = s;
        }
	reconstructSignal();
    }

    /**
     * change the parameters of a compound.
     *
     */
    protected void changeCompound(int number, double phase, double amplitude,double frequency, double damping,double beta){
      changeCompound(number, phase, amplitude, frequency, damping, beta,0,0,false);
    }

    /*
     * change the parameters of a compound.
     *
     * @param phase the phase of the compound
     * @param amplitude the amplitude of the compound
     * @param frequency the frequency (shift) of the compound
     * @param damping the damping of the compound
     * @param beta the linear damping parameter
     * @param dampingR the damping of the compound if the signal is an echo
     * @param betaR the linear damping parameter if the signal is an echo
     * @param echo is the signal an echo?
     */
    protected void changeCompound(int number, double phase, double amplitude, double frequency, double damping, double beta, double dampingR, double betaR, boolean echo){
        Compound c;
        if (number < listOfCompounds.size()){
            Mrui.logger.info("changeCompound "+number+" "+mrui.data.getOriginalLength()+" "+beginTimeSim+" "+mrui.data.stepTime+" "+phase+" "+amplitude+" "+frequency+" "+dampingR+" "+betaR+" "+damping+" "+ beta+" "+echo);

            // This early raise is overwritten by updateMaxAmplitude below, which rescans all
            // compounds.
            if (Math.abs(amplitude) > maxAmplitude){
                maxAmplitude = Math.abs(amplitude);
            }
            // Remove then insert at the same position keeps the order of the other compounds.
            listOfCompounds.remove(number);
            c = new Compound(phase, amplitude, frequency, damping, beta, dampingR, betaR, echo);
            listOfCompounds.insertElementAt(c, number);

            updateMaxAmplitude();

            reconstructSignal();
        }
    }

    /*
     * add a compound in the list of compounds.
     *
     * @param phase the phase of the compound
     * @param amplitude the amplitude of the compound
     * @param frequency the frequency (shift) of the compound
     * @param damping the damping of the compound
     * @param beta the linear damping parameter
     */
    protected void addCompound(double phase, double amplitude, double frequency, double damping, double beta){
        addCompound(phase, amplitude, frequency, damping, beta, 0, 0, false);
    }

    /*
     * add a compound in the list of compounds.
     *
     * @param phase the phase of the compound
     * @param amplitude the amplitude of the compound
     * @param frequency the frequency (shift) of the compound
     * @param damping the damping of the compound
     * @param beta the linear damping parameter
     * @param dampingR the damping of the compound if the signal is an echo
     * @param betaR the linear damping parameter if the signal is an echo
     * @param echo is the signal an echo?
     */
    protected void addCompound(double phase, double amplitude, double frequency, double damping, double beta, double dampingR, double betaR, boolean echo){
        Compound c; // temp. compound
        if (Math.abs(amplitude) > maxAmplitude){
            maxAmplitude = Math.abs(amplitude);
        }

        c = new Compound(phase, amplitude, frequency, damping, beta, dampingR, betaR, echo);

        listOfCompounds.addElement(c);
        // The new compound becomes the current one, which deleteCompound removes next.
        index = listOfCompounds.size() - 1;
        reconstructSignal();
    }

    /** delete the current compound, and return the parameters of the
     * compound selected afterwards.
     *
     */
    protected double[] deleteCompound() {
        Compound c;

        if (listOfCompounds.size() == 0) {
            reconstructSignal();
	    return null;
        }
        // index must be a valid position; removing the last item moves index back to the new last
        // one.
        listOfCompounds.removeElementAt(index);

        if (index == listOfCompounds.size()) {
            index = index - 1;
        }
        if (index >= 0) {
            updateMaxAmplitude();
            reconstructSignal();
            c = (Compound)listOfCompounds.elementAt(index);
            return c.getParams();
        }

        // After the last compound is removed, index is reset to 0 so later navigation starts at
        // the front.
        index = 0;
        updateMaxAmplitude();
        reconstructSignal();

        return null;
    }


    /**
     * Check the max amplitude of the peaks.
     */
    private void updateMaxAmplitude() {
        maxAmplitude = 0.0;
        for (int i = 0; i<listOfCompounds.size();i++){
            if(Math.abs(((Compound)listOfCompounds.elementAt(i)).getParams()[1])> maxAmplitude){
                maxAmplitude = Math.abs(((Compound)listOfCompounds.elementAt(i)).getParams()[1]);
            }
        }
    }





    /**
     * return the parameters of the first compound.
     */
    protected double[] getFirst() {
        Compound c;
        if (listOfCompounds.size() == 0) {
            return null;
        }
        index = 0;
        c = (Compound)listOfCompounds.elementAt(index);
        return c.getParams();
    }


    /**
     * return the parameters of the last compound.
     */
    protected double[] getLast() {
        Compound c;
        if (listOfCompounds.size() == 0) {
            return null;
        }
        index = listOfCompounds.size()-1;
        c = (Compound)listOfCompounds.elementAt(index);
        return c.getParams();
    }

    /**
     * return the parameters of the next compound.
     */
     protected double[] getNext() {
        Compound c;
        if (listOfCompounds.size() == 0) {
            return null;
        }

        index = index + 1;
        if (index >= listOfCompounds.size()) {
            index = listOfCompounds.size()-1;
        }
        c = (Compound)listOfCompounds.elementAt(index);
        return c.getParams();
    }

    /**
     * return the parameters of the previous compound.
     */
    protected double[] getPrevious() {
        Compound c;
        if (listOfCompounds.size() == 0) {
            return null;
        }

        index = index - 1;
        if (index < 0) {
            index = 0;
        }
        c = (Compound)listOfCompounds.elementAt(index);

        return c.getParams();
    }
}
