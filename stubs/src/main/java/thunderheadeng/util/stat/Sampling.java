// Part of the replacement for the outside framework's thunderheadeng.util.stat: a private helper of the curves.
package thunderheadeng.util.stat;

import java.util.Random;

/** Draws from a normal distribution cut to a range, by inverting its distribution function. */
final class Sampling {
	private Sampling() {
	}

	/** One draw of a normal (mean, sd) restricted to [lo, hi], using one nextDouble of rand. */
	static double truncatedNormal(Random rand, double mean, double sd, double lo, double hi) {
		double u = rand.nextDouble();
		if (hi < lo)
			return lo;
		if (!(sd > 0))
			return Math.min(Math.max(mean, lo), hi);
		double a = (lo - mean) / sd;
		double b = (hi - mean) / sd;
		// the lower tail is computed precisely, so a range above the mean is drawn mirrored
		double z = a > 0 ? -standard(u, -b, -a) : standard(u, a, b);
		return Math.min(Math.max(mean + sd * z, lo), hi);
	}

	/** The standard normal value at fraction u of the probability between a and b. */
	private static double standard(double u, double a, double b) {
		double pa = cdf(a);
		double pb = cdf(b);
		double z = inverseCdf(pa + u * (pb - pa));
		return Math.min(Math.max(z, a), b);
	}

	private static double cdf(double z) {
		return 0.5 * erfc(-z / Math.sqrt(2.0));
	}

	/** Complementary error function, relative error below 1.2e-7 (Chebyshev fit). */
	private static double erfc(double x) {
		double z = Math.abs(x);
		double t = 1.0 / (1.0 + 0.5 * z);
		double r = t * Math.exp(-z * z - 1.26551223 + t * (1.00002368 + t * (0.37409196 + t * (0.09678418
				+ t * (-0.18628806 + t * (0.27886807 + t * (-1.13520398 + t * (1.48851587
				+ t * (-0.82215223 + t * 0.17087277)))))))));
		return x >= 0 ? r : 2.0 - r;
	}

	/** Inverse of the standard normal distribution function, relative error about 1e-9 (rational fits). */
	private static double inverseCdf(double p) {
		if (p <= 0)
			return Double.NEGATIVE_INFINITY;
		if (p >= 1)
			return Double.POSITIVE_INFINITY;
		final double[] a = { -3.969683028665376e+01, 2.209460984245205e+02, -2.759285104469687e+02,
				1.383577518672690e+02, -3.066479806614716e+01, 2.506628277459239e+00 };
		final double[] b = { -5.447609879822406e+01, 1.615858368580409e+02, -1.556989798598866e+02,
				6.680131188771972e+01, -1.328068155288572e+01 };
		final double[] c = { -7.784894002430293e-03, -3.223964580411365e-01, -2.400758277161838e+00,
				-2.549732539343734e+00, 4.374664141464968e+00, 2.938163982698783e+00 };
		final double[] d = { 7.784695709041462e-03, 3.224671290700398e-01, 2.445134137142996e+00,
				3.754408661907416e+00 };
		final double pLow = 0.02425;
		if (p < pLow) {
			double q = Math.sqrt(-2 * Math.log(p));
			return (((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5])
					/ ((((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q + 1);
		}
		if (p > 1 - pLow) {
			double q = Math.sqrt(-2 * Math.log(1 - p));
			return -(((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5])
					/ ((((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q + 1);
		}
		double q = p - 0.5;
		double r = q * q;
		return (((((a[0] * r + a[1]) * r + a[2]) * r + a[3]) * r + a[4]) * r + a[5]) * q
				/ (((((b[0] * r + b[1]) * r + b[2]) * r + b[3]) * r + b[4]) * r + 1);
	}
}
