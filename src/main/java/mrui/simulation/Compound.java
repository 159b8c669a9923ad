package mrui.simulation;

/**
 * One peak of the simulation: its parameters and its noise-free signal.
 */
public class Compound
{
	private double phase, amplitude, frequency, damping, beta, dampingR, betaR;
	private boolean echo;
	private double[][] signal = new double[2][0];

	public Compound(double phase, double amplitude, double frequency, double damping, double beta,
			double dampingR, double betaR, boolean echo) {
		this.phase = phase;
		this.amplitude = amplitude;
		this.frequency = frequency;
		this.damping = damping;
		this.beta = beta;
		this.dampingR = dampingR;
		this.betaR = betaR;
		this.echo = echo;
	}

	/**
	 * {phase in degrees, amplitude, frequency Hz, damping, beta, dampingR, betaR, echo ? 1 : 0}
	 */
	public double[] getParams() {
		return new double[] {phase, amplitude, frequency, damping, beta, dampingR, betaR, echo ? 1 : 0};
	}

	/**
	 * Computes the n points of the signal for the simulation s: A exp(-alpha t - beta^2 t^2)
	 * e^{i(phi + 2 pi f t)}, t in seconds from the begin time; an echo rises to its top at t = 0
	 * with its left-side values.
	 */
	public void calculate(int n, Simulation s) {
		signal = new double[2][n];
		double phi = (phase + s.zeroOrderPhaseSim) * Math.PI / 180.0;
		for (int k = 0; k < n; k++) {
			double t = (s.beginTimeSim + k * s.mrui_2.data.stepTime) / 1000.0;
			double decay;
			if (echo && t < 0)
				decay = Math.exp(dampingR * t - betaR * betaR * t * t);
			else
				decay = Math.exp(-damping * t - beta * beta * t * t);
			double w = phi + 2.0 * Math.PI * frequency * t;
			signal[0][k] = amplitude * decay * Math.cos(w);
			signal[1][k] = amplitude * decay * Math.sin(w);
		}
	}

	public double[][] getSignal() {
		return signal;
	}
}
