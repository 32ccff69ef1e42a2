// Replacement for the outside framework's thunderheadeng.util.stat.ICurve, holding only the members the program calls.
package thunderheadeng.util.stat;

import thunderheadeng.units.UnitDouble;

/** A distribution of a value with a unit over a bounded range. */
public interface ICurve extends IDistributedVal<UnitDouble> {
	/** The lowest value a draw can give. */
	UnitDouble getMin();

	/** The highest value a draw can give. */
	UnitDouble getMax();
}
