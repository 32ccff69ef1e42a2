// Replacement for the outside framework's thunderheadeng.units.UnitDoubleVR, holding only the members the program calls.
package thunderheadeng.units;

import java.io.Serializable;
import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

/** The range of values a field accepts: all values, or those above a lower bound. */
public class UnitDoubleVR implements Predicate<UnitDouble>, Serializable {
	private static final long serialVersionUID = 1L;

	/** Accepts every value. */
	public static final UnitDoubleVR UNBOUNDED = new UnitDoubleVR(null, false);

	private final UnitDouble d_min;
	private final boolean d_inclusive;

	private UnitDoubleVR(UnitDouble min, boolean inclusive) {
		d_min = min;
		d_inclusive = inclusive;
	}

	/** Values above min; min itself too when inclusive. */
	public static UnitDoubleVR above(double min, Unit unit, boolean inclusive) {
		return above(new UnitDouble(min, unit), inclusive);
	}

	/** Values above min; min itself too when inclusive. */
	public static UnitDoubleVR above(UnitDouble min, boolean inclusive) {
		return new UnitDoubleVR(min, inclusive);
	}

	/** True when the value lies in the range; null never does. */
	@Override
	public boolean test(UnitDouble v) {
		if (v == null)
			return false;
		if (d_min == null)
			return true;
		int c = v.compareTo(d_min);
		return c > 0 || (d_inclusive && c == 0);
	}
}
