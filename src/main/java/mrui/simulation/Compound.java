package mrui.simulation;

import mrui.quantitation.quest.model.Peak;

/**
 * One peak of the simulation: its parameters and its noise-free signal.
 */
public class Compound
{
	private double phase, amplitude, frequency, damping, beta, dampingR, betaR;
	private boolean echo;
	/**
	 * This holds two rows of zero length until calculate runs.
	 */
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
		// Echo is stored as 1 or 0 so all eight values fit one double array; the first seven keep
		// the order calculate passes to Peak.
		return new double[] {phase, amplitude, frequency, damping, beta, dampingR, betaR, echo ? 1 : 0};
	}

	/**
	 * Computes the n points of the signal for the simulation s, as a QUEST peak: A exp(-alpha t -
	 * beta^2 t^2) e^{i(phi + 2 pi f t)}, t in seconds from the begin time; an echo rises to its
	 * top at t = 0 with its left-side values.
	 */
	public void calculate(int n, Simulation s) {
		// Each call replaces the signal.
		signal = new Peak("", new double[] {phase, amplitude, frequency, damping, beta, dampingR, betaR})
			.getSignal(n, 0, s.mrui.data.stepTime, s.zeroOrderPhaseSim, s.beginTimeSim, echo);
	}

	public double[][] getSignal() {
		return signal;
	}
}
