package mrui.quantitation;

import mrui.constantInterface;

/**
 * The Levenberg-Marquardt fit of AMARES and VARPRO: a sum of damped sinusoids, the model
 * FIDResult rebuilds, fitted to a signal by least squares. Point n of a line is
 * a * exp(-d n) * exp(i (2 pi f n + phi)) (Lorentzian) or a * exp(-|d| d n^2) * exp(i (2 pi f n +
 * phi)) (Gaussian), with f in cycles per point, d per point and phi in radians.
 */
public class LevenbergMarquardt implements constantInterface
{
	/** Model types of FIDResult.modelType */
	public static final int LORENTZIAN = 0, GAUSSIAN = 1;

	/** Iteration limit of a fit */
	static final int MAXITER = 200;

	/** Residuals (model minus signal) of a model and their derivatives */
	interface Model
	{
		/**
		 * Fills r with the residuals at x and, when jac is not null, jac[j] with dr/dx[j] for every
		 * free x[j]. An impossible x gives NaN residuals.
		 */
		void evaluate(double[] x, boolean[] free, double[] r, double[][] jac);
	}

	/**
	 * Fits AMARES lines to a signal. x holds 4 values a line (x[4k+FREQ], x[4k+DAMP],
	 * x[4k+PHASE], x[4k+AMPL]), the starting values on entry and the fit on return; the x[j] that
	 * are not free keep their value. A negative amplitude with a free phase is turned round by pi.
	 * @param type LORENTZIAN or GAUSSIAN per line
	 * @return the number of iterations
	 */
	public static int amares(final double[][] y, double[] x, boolean[] free, final int[] type)
	{
		// Residuals are 2n long: real parts at 0 to n-1, imaginary parts at n to 2n-1.
		final int n = y[0].length;
		int iter = fit(new Model()
		{
			public void evaluate(double[] x, boolean[] free, double[] r, double[][] jac)
			{
				for (int i = 0; i < n; i++)
				{
					// Starting from minus the signal and adding each line gives model minus
					// signal.
					r[i] = -y[0][i];
					r[n + i] = -y[1][i];
				}
				for (int k = 0; k < type.length; k++)
				{
					double f = 2 * Math.PI * x[4 * k + FREQ], d = x[4 * k + DAMP];
					double ph = x[4 * k + PHASE], a = x[4 * k + AMPL];
					boolean gauss = (type[k] == GAUSSIAN);
					for (int i = 0; i < n; i++)
					{
						// -|d|·d keeps the sign of d and is smooth at 0; its derivative -2|d|
						// gives dd below.
						double e = gauss ? Math.exp(-Math.abs(d) * d * i * i) : Math.exp(-d * i);
						double c = e * Math.cos(f * i + ph), s = e * Math.sin(f * i + ph);
						r[i] += a * c;
						r[n + i] += a * s;
						if (jac == null)
							continue;
						// dd: the derivative of the decay exponent
						double dd = gauss ? -2 * Math.abs(d) * i * i : -i;
						set(jac, free, 4 * k + FREQ, i, n, -2 * Math.PI * i * a * s, 2 * Math.PI * i * a * c);
						set(jac, free, 4 * k + DAMP, i, n, dd * a * c, dd * a * s);
						set(jac, free, 4 * k + PHASE, i, n, -a * s, a * c);
						set(jac, free, 4 * k + AMPL, i, n, c, s);
					}
				}
			}
		}, x, free, 2 * n);
		// Only lines with a free phase are normalised, since turning the amplitude round needs the
		// phase to absorb pi.
		for (int k = 0; k < type.length; k++)
			if (free[4 * k + PHASE])
			{
				if (x[4 * k + AMPL] < 0)
				{
					x[4 * k + AMPL] = -x[4 * k + AMPL];
					x[4 * k + PHASE] += Math.PI;
				}
				// IEEEremainder wraps into [-π, π]: 4 rad becomes about -2.283.
				x[4 * k + PHASE] = Math.IEEEremainder(x[4 * k + PHASE], 2 * Math.PI);
			}
		return iter;
	}

	/**
	 * Rows of fixed parameters are null in fit, so they must not be written.
	 */
	private static void set(double[][] jac, boolean[] free, int j, int i, int n, double re, double im)
	{
		if (!free[j])
			return;
		jac[j][i] = re;
		jac[j][n + i] = im;
	}

	/**
	 * Fits Lorentzian lines to a signal by variable projection: frequencies and dampings by the
	 * fit, amplitudes and phases by linear least squares at each step.
	 * @param f the starting frequencies, the fit on return
	 * @param d the starting dampings, the fit on return
	 * @param a the amplitudes, on return
	 * @param phi the phases, on return
	 * @return the number of iterations
	 */
	public static int varpro(double[][] y, double[] f, double[] d, double[] a, double[] phi)
	{
		int nc = f.length;
		// x interleaves each line's frequency and damping: f0, d0, f1, d1 and so on.
		double[] x = new double[2 * nc];
		boolean[] free = new boolean[2 * nc];
		for (int k = 0; k < nc; k++)
		{
			x[2 * k] = f[k];
			x[2 * k + 1] = d[k];
			free[2 * k] = free[2 * k + 1] = true;
		}
		Projection p = new Projection(y);
		int iter = fit(p, x, free, 2 * y[0].length);
		// The last evaluation inside fit may have been a rejected trial step; evaluating at the
		// accepted x makes p.c match it.
		p.evaluate(x, free, new double[2 * y[0].length], null);
		// no amplitudes when the lines cannot be told apart
		double[] c = (p.c == null) ? new double[2 * nc] : p.c;
		for (int k = 0; k < nc; k++)
		{
			f[k] = x[2 * k];
			d[k] = x[2 * k + 1];
			// Coefficient (3, 4) gives amplitude 5 and a phase of about 0.927 rad.
			a[k] = Math.hypot(c[2 * k], c[2 * k + 1]);
			phi[k] = Math.atan2(c[2 * k + 1], c[2 * k]);
		}
		return iter;
	}

	/**
	 * The VARPRO residual: the part of the signal outside the span of the lines
	 * exp(-d n) exp(i 2 pi f n), x holding f and d of each line in turn. Its Jacobian is Kaufman's
	 * (the projected derivative of the fitted lines).
	 */
	static class Projection implements Model
	{
		final double[][] y;
		/** The complex coefficients (real, imaginary) of the lines at the last x */
		double[] c;

		Projection(double[][] y)
		{
			this.y = y;
		}

		public void evaluate(double[] x, boolean[] free, double[] r, double[][] jac)
		{
			int n = y[0].length, nc = x.length / 2;
			// the real columns of the lines: b_k and i*b_k
			double[][] b = new double[2 * nc][2 * n];
			for (int k = 0; k < nc; k++)
				for (int i = 0; i < n; i++)
				{
					double e = Math.exp(-x[2 * k + 1] * i), w = 2 * Math.PI * x[2 * k] * i;
					// i·b_k is (-sin, cos), hence the shared cosine and the negated sine.
					b[2 * k][i] = b[2 * k + 1][n + i] = e * Math.cos(w);
					b[2 * k][n + i] = e * Math.sin(w);
					b[2 * k + 1][i] = -b[2 * k][n + i];
				}
			double[][] g = new double[2 * nc][2 * nc];
			for (int j = 0; j < 2 * nc; j++)
				for (int l = 0; l < 2 * nc; l++)
					g[j][l] = dot(b[j], b[l]);
			double[] v = new double[2 * n];
			System.arraycopy(y[0], 0, v, 0, n);
			System.arraycopy(y[1], 0, v, n, n);
			c = project(b, g, v);
			if (c == null)
			{
				// NaN residuals make the cost NaN, so fit rejects the step or stops.
				java.util.Arrays.fill(r, Double.NaN);
				return;
			}
			// project left in v the signal minus its fit, so r is fit minus signal, the same sign
			// as in amares.
			for (int i = 0; i < 2 * n; i++)
				r[i] = -v[i];
			if (jac == null)
				return;
			for (int k = 0; k < nc; k++)
			{
				double cr = c[2 * k], ci = c[2 * k + 1];
				double[] df = jac[2 * k], dd = jac[2 * k + 1];
				for (int i = 0; i < n; i++)
				{
					// the fitted line at point i
					double pr = cr * b[2 * k][i] - ci * b[2 * k][n + i];
					double pi = cr * b[2 * k][n + i] + ci * b[2 * k][i];
					df[i] = -2 * Math.PI * i * pi;
					df[n + i] = 2 * Math.PI * i * pr;
					dd[i] = -i * pr;
					dd[n + i] = -i * pi;
				}
				// Removing the part of each derivative inside the span of b gives the projected
				// Jacobian.
				project(b, g, df);
				project(b, g, dd);
			}
		}

		/**
		 * Replaces v by its part outside the span of the columns b (g their Gram matrix) and
		 * returns its coefficients in b, or null when g is singular.
		 */
		private static double[] project(double[][] b, double[][] g, double[] v)
		{
			double[] rhs = new double[b.length];
			for (int j = 0; j < b.length; j++)
				rhs[j] = dot(b[j], v);
			double[] c = solve(g, rhs);
			if (c == null)
				return null;
			for (int j = 0; j < b.length; j++)
				for (int i = 0; i < v.length; i++)
					v[i] -= c[j] * b[j][i];
			return c;
		}
	}

	/**
	 * The Levenberg-Marquardt iteration over the free x[j], from x to the fit (in x).
	 * @param m the number of residuals
	 * @return the number of iterations
	 */
	static int fit(Model model, double[] x, boolean[] free, int m)
	{
		// With no free parameter the loop never runs, and x comes back unchanged after 0
		// iterations.
		int q = 0;
		for (int j = 0; j < x.length; j++)
			if (free[j])
				q++;
		int[] idx = new int[q];
		// Only free parameters get a Jacobian row; the others stay null.
		double[][] jac = new double[x.length][];
		for (int j = 0, a = 0; j < x.length; j++)
			if (free[j])
			{
				idx[a++] = j;
				jac[j] = new double[m];
			}
		// xn starts as a copy of x, so its fixed entries stay equal to x; steps only write the
		// free ones.
		double[] r = new double[m], rn = new double[m], xn = x.clone();
		model.evaluate(x, free, r, jac);
		double cost = dot(r, r), lambda = 1e-3;
		int iter = 0;
		while (q > 0 && iter < MAXITER && !Double.isNaN(cost))
		{
			iter++;
			double[][] h = new double[q][q];
			double[] grad = new double[q];
			for (int a = 0; a < q; a++)
			{
				grad[a] = -dot(jac[idx[a]], r);
				// JᵀJ is symmetric, so only the lower triangle is computed and then mirrored.
				for (int b = 0; b <= a; b++)
					h[a][b] = h[b][a] = dot(jac[idx[a]], jac[idx[b]]);
			}
			// raise lambda until a step lowers the cost
			double costn = cost;
			for (; lambda < 1e20; lambda *= 10)
			{
				double[][] hl = new double[q][];
				for (int a = 0; a < q; a++)
				{
					hl[a] = h[a].clone();
					// A zero diagonal takes lambda itself, since scaling 0 by 1+lambda would leave
					// the matrix singular.
					hl[a][a] = (h[a][a] == 0) ? lambda : h[a][a] * (1 + lambda);
				}
				double[] step = solve(hl, grad);
				if (step == null)
					continue;
				for (int a = 0; a < q; a++)
					xn[idx[a]] = x[idx[a]] + step[a];
				model.evaluate(xn, free, rn, null);
				costn = dot(rn, rn);
				if (costn < cost)
					break;
			}
			// Also true when costn is NaN, or when lambda reached 1e20 without a lower cost.
			if (!(costn < cost))
				break;
			// After an accepted step lambda falls tenfold, never below 1e-12.
			lambda = Math.max(lambda / 10, 1e-12);
			System.arraycopy(xn, 0, x, 0, x.length);
			double drop = cost - costn;
			cost = costn;
			// Stops when the improvement is no more than 1e-10 of the new cost.
			if (drop <= 1e-10 * cost)
				break;
			model.evaluate(x, free, r, jac);
		}
		return iter;
	}

	static double dot(double[] u, double[] v)
	{
		double s = 0;
		for (int i = 0; i < u.length; i++)
			s += u[i] * v[i];
		return s;
	}

	/**
	 * Solves a x = b by Gaussian elimination with partial pivoting (a and b are kept); null when
	 * a is singular.
	 */
	static double[] solve(double[][] a, double[] b)
	{
		int n = b.length;
		double[][] m = new double[n][];
		for (int i = 0; i < n; i++)
		{
			m[i] = new double[n + 1];
			System.arraycopy(a[i], 0, m[i], 0, n);
			m[i][n] = b[i];
		}
		for (int col = 0; col < n; col++)
		{
			int p = col;
			for (int i = col + 1; i < n; i++)
				if (Math.abs(m[i][col]) > Math.abs(m[p][col]))
					p = i;
			// The negated test also rejects a NaN pivot.
			if (!(Math.abs(m[p][col]) > 0))
				return null;
			double[] t = m[p];
			m[p] = m[col];
			m[col] = t;
			for (int i = col + 1; i < n; i++)
			{
				double q = m[i][col] / m[col][col];
				for (int j = col; j <= n; j++)
					m[i][j] -= q * m[col][j];
			}
		}
		double[] x = new double[n];
		for (int i = n - 1; i >= 0; i--)
		{
			double s = m[i][n];
			for (int j = i + 1; j < n; j++)
				s -= m[i][j] * x[j];
			x[i] = s / m[i][i];
		}
		return x;
	}
}
