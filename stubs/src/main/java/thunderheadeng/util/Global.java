// Replacement for the outside framework's thunderheadeng.util.Global, holding only the members the program calls.
package thunderheadeng.util;

import thunderheadeng.units.UnitDouble;

/** Formatting shared by the program. */
public final class Global {
	private Global() {
	}

	/** A value in the unit, such as "25 %". */
	public static String format(double value, org.jscience.physics.units.Unit<?> unit) {
		return format(new UnitDouble(value, unit));
	}

	/** A value with its unit, such as "2.5 m/s". */
	public static String format(UnitDouble val) {
		return val.toString();
	}
}
