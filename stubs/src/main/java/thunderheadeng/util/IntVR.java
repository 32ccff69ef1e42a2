// Replacement for the outside framework's thunderheadeng.util.IntVR, holding only the members the program calls.
package thunderheadeng.util;

import java.util.function.Predicate;

/** The range of whole numbers a field accepts; null is never in it. */
public class IntVR implements Predicate<Integer> {
	private final int d_min;
	private final boolean d_inclusive;

	private IntVR(int min, boolean inclusive) {
		d_min = min;
		d_inclusive = inclusive;
	}

	/** Numbers above min; min itself too when inclusive. */
	public static IntVR above(int min, boolean inclusive) {
		return new IntVR(min, inclusive);
	}

	@Override
	public boolean test(Integer v) {
		if (v == null)
			return false;
		return d_inclusive ? v >= d_min : v > d_min;
	}
}
