package merlin.data.value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;
import java.util.function.IntFunction;

import merlin.Intl;
import merlin.data.property.Function1dProp;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * A function given by a table of points, linear between them and constant before the first and
 * after the last. Two points at the same x make a step.
 */
public class PiecewiseFunction1d implements IFunction1d {
	private static final long serialVersionUID = 1L;

	private final Unit<?> d_xUnit;
	private final Unit<?> d_yUnit;
	private final double[] d_x;
	private final double[] d_y;

	/** The points (x[i], y[i]), x in xUnit and y in yUnit; they are kept in order of x. */
	public PiecewiseFunction1d(Unit<?> xUnit, Unit<?> yUnit, double[] x, double[] y) {
		d_xUnit = xUnit;
		d_yUnit = yUnit;
		Integer[] order = new Integer[x.length];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		// a stable sort keeps the order of the two points of a step
		Arrays.sort(order, (a, b) -> Double.compare(x[a], x[b]));
		d_x = new double[x.length];
		d_y = new double[x.length];
		for (int i = 0; i < order.length; i++) {
			d_x[i] = x[order[i]];
			d_y[i] = y[order[i]];
		}
	}

	/** The points, in order of x. */
	public PiecewiseFunction1d(List<UnitDouble> x, List<UnitDouble> y, Unit<?> xUnit, Unit<?> yUnit) {
		this(xUnit, yUnit, x.stream().mapToDouble(v -> v.getValue(xUnit)).toArray(), y.stream().mapToDouble(v -> v.getValue(yUnit)).toArray());
	}

	public int size() {
		return d_x.length;
	}

	public UnitDouble getX(int i) {
		return new UnitDouble(d_x[i], d_xUnit);
	}

	public UnitDouble getY(int i) {
		return new UnitDouble(d_y[i], d_yUnit);
	}

	public Unit<?> getXUnit() {
		return d_xUnit;
	}

	public Unit<?> getYUnit() {
		return d_yUnit;
	}

	/** The value at x (in the x unit), in the y unit; 0 for a table without points. */
	public double evaluate(double x) {
		int n = d_x.length;
		if (n == 0)
			return 0.0;
		if (x <= d_x[0])
			return d_y[0];
		if (x >= d_x[n - 1])
			return d_y[n - 1];
		int i = 1;
		while (d_x[i] < x)
			i++;
		double x0 = d_x[i - 1], x1 = d_x[i];
		if (x1 == x0)
			return d_y[i];
		return d_y[i - 1] + (d_y[i] - d_y[i - 1]) * (x - x0) / (x1 - x0);
	}

	@Override
	public double integrate(Function1dProp prop, double x0, double x1) {
		if (x1 < x0)
			return -integrate(prop, x1, x0);
		Unit<?> xSI = SIUS.unit(prop.x.unitType);
		Unit<?> ySI = SIUS.unit(prop.y.unitType);
		// the function is linear between breakpoints, so its value at the middle of each piece
		// gives that piece's integral exactly
		TreeSet<Double> cuts = new TreeSet<>();
		cuts.add(x0);
		cuts.add(x1);
		for (double x : d_x) {
			double xs = UnitDouble.convert(x, d_xUnit, xSI);
			if (xs > x0 && xs < x1)
				cuts.add(xs);
		}
		double sum = 0.0;
		Double prev = null;
		for (double c : cuts) {
			if (prev != null) {
				double mid = UnitDouble.convert((prev + c) / 2, xSI, d_xUnit);
				sum += UnitDouble.convert(evaluate(mid), d_yUnit, ySI) * (c - prev);
			}
			prev = c;
		}
		return sum;
	}

	private double xSI(Function1dProp prop, int i) {
		return UnitDouble.convert(d_x[i], d_xUnit, SIUS.unit(prop.x.unitType));
	}

	@Override
	public ConstFunction1d toConstant(Function1dProp prop) {
		int n = d_x.length;
		if (n == 0)
			return new ConstFunction1d(new UnitDouble(0.0, d_yUnit));
		double span = xSI(prop, n - 1) - xSI(prop, 0);
		if (!(span > 0))
			return new ConstFunction1d(getY(0));
		double mean = integrate(prop, xSI(prop, 0), xSI(prop, n - 1)) / span;
		return new ConstFunction1d(new UnitDouble(mean, SIUS.unit(prop.y.unitType)).convert(d_yUnit));
	}

	@Override
	public PiecewiseFunction1d toPiecewise(Function1dProp prop) {
		return this;
	}

	@Override
	public ImpulseFunction1d toImpulse(Function1dProp prop) {
		return toRandomizedImpulse(prop).toImpulse(prop);
	}

	/** Each piece between two points becomes an interval at the piece's mean value. */
	@Override
	public RandomizedImpulseFunction1d toRandomizedImpulse(Function1dProp prop) {
		if (d_x.length == 1)
			return toConstant(prop).toRandomizedImpulse(prop);
		List<RandomizedImpulseFunction1d.Interval> intervals = new ArrayList<>();
		for (int i = 1; i < d_x.length; i++) {
			double width = d_x[i] - d_x[i - 1];
			double mean = (d_y[i] + d_y[i - 1]) / 2;
			if (width > 0 && mean > 0)
				intervals.add(new RandomizedImpulseFunction1d.Interval(getX(i - 1), new UnitDouble(width, d_xUnit), new UnitDouble(mean, d_yUnit)));
		}
		return new RandomizedImpulseFunction1d(RandomizedImpulseFunction1d.Distribution.NONE, intervals);
	}

	@Override
	public String format(IntFunction<Unit<?>> displayUnits) {
		if (d_x.length == 0)
			return Intl.intl("Empty Table");
		Unit<?> xu = displayUnit(displayUnits, d_xUnit);
		Unit<?> yu = displayUnit(displayUnits, d_yUnit);
		List<String> points = new ArrayList<>();
		for (int i = 0; i < d_x.length; i++)
			points.add(getX(i).convert(xu) + ": " + getY(i).convert(yu));
		return "[" + String.join(", ", points) + "]";
	}

	static Unit<?> displayUnit(IntFunction<Unit<?>> displayUnits, Unit<?> unit) {
		Unit<?> u = displayUnits.apply(UnitSystem.getType(unit));
		return u != null && u.isCompatible(unit) ? u : unit;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PiecewiseFunction1d p && Objects.equals(p.d_xUnit, d_xUnit) && Objects.equals(p.d_yUnit, d_yUnit)
				&& Arrays.equals(p.d_x, d_x) && Arrays.equals(p.d_y, d_y);
	}

	@Override
	public int hashCode() {
		return Objects.hash(d_xUnit, d_yUnit, Arrays.hashCode(d_x), Arrays.hashCode(d_y));
	}

	@Override
	public String toString() {
		return format(UnitSystem.SI_SYSTEM::getUnit);
	}
}
