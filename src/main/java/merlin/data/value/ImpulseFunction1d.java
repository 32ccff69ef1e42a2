package merlin.data.value;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.IntFunction;

import merlin.Intl;
import merlin.data.property.Function1dProp;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * Unit impulses at given x values, such as the times at which each occupant enters: its integral
 * grows by one (person) at each of them.
 */
public class ImpulseFunction1d implements IFunction1d {
	private static final long serialVersionUID = 1L;

	private final Unit<?> d_unit;
	private final double[] d_x;

	/** Impulses at the x values, given in unit; they are kept in order. */
	public ImpulseFunction1d(Unit<?> unit, double[] x) {
		d_unit = unit;
		d_x = x.clone();
		Arrays.sort(d_x);
	}

	public ImpulseFunction1d(List<UnitDouble> x, Unit<?> unit) {
		this(unit, x.stream().mapToDouble(v -> v.getValue(unit)).toArray());
	}

	public int size() {
		return d_x.length;
	}

	public UnitDouble get(int i) {
		return new UnitDouble(d_x[i], d_unit);
	}

	public Unit<?> getUnit() {
		return d_unit;
	}

	private double xSI(Function1dProp prop, int i) {
		return UnitDouble.convert(d_x[i], d_unit, SIUS.unit(prop.x.unitType));
	}

	/** The number of impulses at x0 or later and before x1. */
	@Override
	public double integrate(Function1dProp prop, double x0, double x1) {
		if (x1 < x0)
			return -integrate(prop, x1, x0);
		int count = 0;
		for (int i = 0; i < d_x.length; i++) {
			double x = xSI(prop, i);
			if (x >= x0 && x < x1)
				count++;
		}
		return count;
	}

	/**
	 * The impulses as one interval from the first, as long as it takes at their mean rate to give
	 * all of them (the time after the last one is its share of the whole).
	 */
	@Override
	public RandomizedImpulseFunction1d toRandomizedImpulse(Function1dProp prop) {
		Unit<?> xSI = SIUS.unit(prop.x.unitType);
		Unit<?> rateSI = SIUS.unit(prop.y.unitType);
		int n = d_x.length;
		if (n == 0)
			return new RandomizedImpulseFunction1d(RandomizedImpulseFunction1d.Distribution.NONE, List.of());
		double span = xSI(prop, n - 1) - xSI(prop, 0);
		double length = n > 1 && span > 0 ? span * n / (n - 1) : 1.0;
		return new RandomizedImpulseFunction1d(RandomizedImpulseFunction1d.Distribution.NONE,
				List.of(new RandomizedImpulseFunction1d.Interval(get(0), new UnitDouble(length, xSI).convert(d_unit),
						new UnitDouble(n / length, rateSI))));
	}

	@Override
	public ConstFunction1d toConstant(Function1dProp prop) {
		return toRandomizedImpulse(prop).toConstant(prop);
	}

	@Override
	public PiecewiseFunction1d toPiecewise(Function1dProp prop) {
		return toRandomizedImpulse(prop).toPiecewise(prop);
	}

	@Override
	public ImpulseFunction1d toImpulse(Function1dProp prop) {
		return this;
	}

	@Override
	public String format(IntFunction<Unit<?>> displayUnits) {
		if (d_x.length == 0)
			return Intl.intl("No occupants");
		Unit<?> u = PiecewiseFunction1d.displayUnit(displayUnits, d_unit);
		String first = get(0).convert(u).toString();
		if (d_x.length == 1)
			return String.format(Intl.intl("1 occupant at %s"), first);
		return String.format(Intl.intl("%d occupants from %s to %s"), d_x.length, first, get(d_x.length - 1).convert(u));
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ImpulseFunction1d f && Objects.equals(f.d_unit, d_unit) && Arrays.equals(f.d_x, d_x);
	}

	@Override
	public int hashCode() {
		return Objects.hash(d_unit, Arrays.hashCode(d_x));
	}

	@Override
	public String toString() {
		return format(UnitSystem.SI_SYSTEM::getUnit);
	}
}
