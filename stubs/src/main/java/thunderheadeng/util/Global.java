// Replacement for the outside framework's thunderheadeng.util.Global, holding only the members the program calls.
package thunderheadeng.util;

import thunderheadeng.units.UnitDouble;

/** Formatting shared by the program. */
public final class Global {
	private Global() {
	}

	/** A value with its unit, such as "2.5 m/s". */
	public static String format(UnitDouble val) {
		return val.toString();
	}
}
