/*
 * Stands for a switched-off value as a curve whose draws, minimum and maximum are all 0 in its
 * unit; the random source is never read, and two instances are equal exactly when their units are
 * equal.
 */
package merlin.data.stat;

import java.util.Objects;
import java.util.Random;

import merlin.Intl;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ICurve;

/** A value that is switched off (such as a comfort distance kept from no one); it stands for 0. */
public class DisabledCurve implements ICurve {
	private static final long serialVersionUID = 1L;
	private final Unit<?> d_unit;

	public DisabledCurve(Unit<?> unit) {
		d_unit = unit;
	}

	public Unit<?> getUnit() {
		return d_unit;
	}

	@Override
	public UnitDouble getValue(Random rand) {
		return new UnitDouble(0.0, d_unit);
	}

	@Override
	public UnitDouble getMin() {
		return new UnitDouble(0.0, d_unit);
	}

	@Override
	public UnitDouble getMax() {
		return new UnitDouble(0.0, d_unit);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DisabledCurve c && Objects.equals(c.d_unit, d_unit);
	}

	@Override
	public int hashCode() {
		// Mixing in the class keeps the hash apart from other classes that hash the same unit.
		return Objects.hash(DisabledCurve.class, d_unit);
	}

	@Override
	public String toString() {
		return Intl.intl("Disabled");
	}
}
