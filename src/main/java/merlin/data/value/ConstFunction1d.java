package merlin.data.value;

import java.util.Objects;
import java.util.function.IntFunction;

import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** A function with the same value everywhere. */
public class ConstFunction1d implements IFunction1d {
	private static final long serialVersionUID = 1L;
	public final UnitDouble value;

	public ConstFunction1d(UnitDouble value) {
		this.value = value;
	}

	@Override
	public String format(IntFunction<Unit<?>> displayUnits) {
		Unit<?> u = displayUnits.apply(UnitSystem.getType(value.getUnit()));
		return (u != null && u.isCompatible(value.getUnit()) ? value.convert(u) : value).toString();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ConstFunction1d c && Objects.equals(c.value, value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return value.toString();
	}
}
