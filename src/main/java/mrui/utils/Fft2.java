package mrui.utils;

import mrui.constantInterface;

/**
 * class for doing Fft.
 */
public class Fft2 implements constantInterface {


   /**
    * computes the FFT (or the inversed FFT if forward is false)
    * of the vector in. in and out are 2 by n arrays (real and imaginary parts).
    */
    public static double[][] Fft(double in[][], boolean forward) {

    int numberOfPoints = in[0].length;

    double Fn[][] = new double[2][numberOfPoints];
    double out[][] = new double[2][numberOfPoints];
    double c[] = new double[2];
    double angleResidue;

    if (forward) {
      angleResidue = -2*Math.PI/numberOfPoints;
    }
    else {
      angleResidue = 2*Math.PI/numberOfPoints;
    }

    // Twiddle table: entry i is exp(-+2 pi i/n), so (j*k) mod n indexes any needed power.
    for (int i = 0; i < numberOfPoints; i++) {
      Fn[0][i] = Math.cos(angleResidue*i);
      Fn[1][i] = Math.sin(angleResidue*i);
    }

    int angleIndex = 0;
    for (int k = 0; k < numberOfPoints; k++) {
      for (int j = 0; j < numberOfPoints; j++) {
        angleIndex = ( j*k ) % numberOfPoints;
        c[0] = Fn[0][angleIndex];
        c[1] = Fn[1][angleIndex];
        out[0][k] += c[0]*in[0][j] - c[1]*in[1][j];
        out[1][k] += c[0]*in[1][j] + c[1]*in[0][j];
      }
    }

    return out;

  }

}
