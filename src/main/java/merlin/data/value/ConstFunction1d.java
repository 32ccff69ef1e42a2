/*
 * Holds one value with a unit that reads as the same y at every x, and converts it to the other
 * function kinds: toConstant returns itself, toPiecewise a one-point table, and both impulse forms
 * pass through a single interval of DEFAULT_SPAN.
 */
package merlin.data.value;

import java.util.List;
import java.util.Objects;
import java.util.function.IntFunction;

import merlin.data.property.Function1dProp;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** A function with the same value everywhere. */
public class ConstFunction1d implements IFunction1d {
	private static final long serialVersionUID = 1L;

	/**
	 * The span (in the SI unit of x, a minute for times) over which a constant is laid out when it
	 * becomes intervals or arrival times, which need an end.
	 */
	public static final double DEFAULT_SPAN = 60.0;

	public final UnitDouble value;

	public ConstFunction1d(UnitDouble value) {
		this.value = value;
	}

	@Override
	public String format(IntFunction<Unit<?>> displayUnits) {
		Unit<?> u = displayUnits.apply(UnitSystem.getType(value.getUnit()));
		// Converts only when a display unit exists for the value's unit type and is compatible;
		// otherwise the stored unit is shown.
		return (u != null && u.isCompatible(value.getUnit()) ? value.convert(u) : value).toString();
	}

	@Override
	public double integrate(Function1dProp prop, double x0, double x1) {
		// The SI value times the width: a value of 2 in the SI y unit over x from 0 to 30 gives
		// 60, and a reversed range gives a negative result.
		return value.getValue(SIUS.unit(prop.y.unitType)) * (x1 - x0);
	}

	@Override
	public ConstFunction1d toConstant(Function1dProp prop) {
		return this;
	}

	@Override
	public PiecewiseFunction1d toPiecewise(Function1dProp prop) {
		Unit<?> xUnit = SIUS.unit(prop.x.unitType);
		// One point is enough, since a table is constant outside its points.
		return new PiecewiseFunction1d(xUnit, value.getUnit(), new double[] { 0.0 }, new double[] { value.getValue() });
	}

	@Override
	public ImpulseFunction1d toImpulse(Function1dProp prop) {
		return toRandomizedImpulse(prop).toImpulse(prop);
	}

	@Override
	public RandomizedImpulseFunction1d toRandomizedImpulse(Function1dProp prop) {
		Unit<?> xUnit = SIUS.unit(prop.x.unitType);
		// Zero, negative or NaN values give no intervals.
		if (!(value.getValue() > 0))
			return new RandomizedImpulseFunction1d(RandomizedImpulseFunction1d.Distribution.NONE, List.of());
		return new RandomizedImpulseFunction1d(RandomizedImpulseFunction1d.Distribution.NONE,
				List.of(new RandomizedImpulseFunction1d.Interval(new UnitDouble(0.0, xUnit), new UnitDouble(DEFAULT_SPAN, xUnit), value)));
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
