package mrui.simulation;

import java.util.Random;

import mrui.constantInterface;

/**
 *********************************************************************
 *
 * <p><b>Title:</b> Noise.java - Noise FID of data set algorithm</p>
 * <p><b>Description:</b> This class calculates a Gaussian noise FID
 * given a SignalToNoiseRatio of the data set.</p>
 *
 *
 ********************************************************************
 *
**/

public class Noise implements constantInterface {

	/**
	 * Row 0 holds the real part and row 1 the imaginary part, each nbPoints long.
	 */
	private double[][] noiseFID;
	private double ratio;

	/** ******** Create a random object ************ **/
	Random MyRandom=new Random();

	/**
	 * Each point is an independent Gaussian sample scaled by range times ratio; for example range
	 * 1000 and ratio 0.05 give a standard deviation of 50 per part.
	 */
	protected Noise(int nbPoints, double range, double ratioValue){

		ratio = ratioValue;
		noiseFID = new double[2][nbPoints];

		for (int i=0; i< nbPoints; i++){

			noiseFID[0][i] = range * ratio * MyRandom.nextGaussian();
			noiseFID[1][i] = range * ratio * MyRandom.nextGaussian();

		}
	}

	protected double getSignalToNoiseRatio(){
		return ratio;
	}

	/**
	 * The stored array itself is returned, so changes by the caller alter this noise.
	 */
	protected double[][] getNoiseFID(){
		return noiseFID;
	}
}
