// Replacement for the outside framework's thunderheadeng.units.IUnitSrc, holding only the members the program calls.
package thunderheadeng.units;

import org.jscience.physics.units.Unit;

/** A source of the unit in which a kind of quantity is shown, such as the unit system's time unit. */
@FunctionalInterface
public interface IUnitSrc {
	Unit getUnit();
}
