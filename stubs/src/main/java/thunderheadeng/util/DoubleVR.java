// Replacement for the outside framework's thunderheadeng.util.DoubleVR, holding only the members the program calls.
package thunderheadeng.util;

import java.util.function.Predicate;

/** The range of numbers a field accepts; null and NaN are never in it. */
public class DoubleVR implements Predicate<Double> {
	private final double d_min;
	private final boolean d_minIncl;
	private final double d_max;
	private final boolean d_maxIncl;

	private DoubleVR(double min, boolean minIncl, double max, boolean maxIncl) {
		d_min = min;
		d_minIncl = minIncl;
		d_max = max;
		d_maxIncl = maxIncl;
	}

	/** Every number. */
	public static DoubleVR unbounded() {
		return new DoubleVR(Double.NEGATIVE_INFINITY, true, Double.POSITIVE_INFINITY, true);
	}

	/** Numbers above min; min itself too when inclusive. */
	public static DoubleVR above(double min, boolean inclusive) {
		return new DoubleVR(min, inclusive, Double.POSITIVE_INFINITY, true);
	}

	/** Numbers from min to max, both ends included. */
	public static DoubleVR between(double min, double max) {
		return new DoubleVR(min, true, max, true);
	}

	@Override
	public boolean test(Double v) {
		if (v == null || v.isNaN())
			return false;
		boolean aboveMin = d_minIncl ? v >= d_min : v > d_min;
		boolean belowMax = d_maxIncl ? v <= d_max : v < d_max;
		return aboveMin && belowMax;
	}
}
