package merlin.unitsystem;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** The SI units of the program's unit types (see {@link UnitSystem}). */
public final class SIUS {
	private SIUS() {
	}

	/** The SI unit of the unit type. */
	public static Unit<?> unit(int type) {
		return UnitSystem.siUnit(type);
	}

	/** A value of the unit type in its SI unit. */
	public static UnitDouble newud(double value, int type) {
		return new UnitDouble(value, unit(type));
	}
}
