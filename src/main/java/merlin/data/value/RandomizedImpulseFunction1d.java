package merlin.data.value;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.IntFunction;

import merlin.Intl;
import merlin.data.property.Function1dProp;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.ILabeled;
import thunderheadeng.units.UnitDouble;

/**
 * A schedule of intervals, each giving a rate (such as occupants per second) for a duration from
 * its start. The impulses of an interval (rate times duration of them) are spread over it as the
 * distribution says.
 */
public class RandomizedImpulseFunction1d implements IFunction1d {
	private static final long serialVersionUID = 1L;

	/** How the impulses of an interval are placed in it. */
	public static enum Distribution implements ILabeled {
		/** Evenly spaced, the first at the start of the interval. */
		NONE(Intl.intl("Evenly Spaced"), Intl.intl("Occupants enter at equal intervals over the interval.")),
		/** Each at a random time, uniformly distributed over the interval. */
		UNIFORM(Intl.intl("Uniform Random"), Intl.intl("Each occupant enters at a random time within the interval."));

		public final String displayName;
		public final String displayDesc;

		Distribution(String displayName, String displayDesc) {
			this.displayName = displayName;
			this.displayDesc = displayDesc;
		}

		@Override
		public String getName() {
			return displayName;
		}

		@Override
		public String getDescription() {
			return displayDesc;
		}
	}

	/** The rate flowrate from start for duration. */
	public static class Interval implements Serializable {
		private static final long serialVersionUID = 1L;
		public final UnitDouble start;
		public final UnitDouble duration;
		public final UnitDouble flowrate;

		public Interval(UnitDouble start, UnitDouble duration, UnitDouble flowrate) {
			this.start = start;
			this.duration = duration;
			this.flowrate = flowrate;
		}

		/** The end of the interval, in the unit of its start. */
		public UnitDouble getEnd() {
			return start.add(duration);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Interval i && Objects.equals(i.start, start) && Objects.equals(i.duration, duration) && Objects.equals(i.flowrate, flowrate);
		}

		@Override
		public int hashCode() {
			return Objects.hash(start, duration, flowrate);
		}

		@Override
		public String toString() {
			return start + " + " + duration + ": " + flowrate;
		}
	}

	public final Distribution distribution;
	private final List<Interval> d_intervals;

	public RandomizedImpulseFunction1d(Distribution distribution, List<Interval> intervals) {
		this.distribution = distribution;
		d_intervals = new ArrayList<>(intervals);
	}

	/** The intervals, in the order given. */
	public List<Interval> getIntervals() {
		return List.copyOf(d_intervals);
	}

	@Override
	public double integrate(Function1dProp prop, double x0, double x1) {
		if (x1 < x0)
			return -integrate(prop, x1, x0);
		Unit<?> xSI = SIUS.unit(prop.x.unitType);
		Unit<?> ySI = SIUS.unit(prop.y.unitType);
		double sum = 0.0;
		for (Interval i : d_intervals) {
			double s = i.start.getValue(xSI);
			double e = s + i.duration.getValue(xSI);
			double overlap = Math.min(e, x1) - Math.max(s, x0);
			if (overlap > 0)
				sum += i.flowrate.getValue(ySI) * overlap;
		}
		return sum;
	}

	/** The mean rate from the start of the first interval to the end of the last. */
	@Override
	public ConstFunction1d toConstant(Function1dProp prop) {
		Unit<?> xSI = SIUS.unit(prop.x.unitType);
		Unit<?> ySI = SIUS.unit(prop.y.unitType);
		if (d_intervals.isEmpty())
			return new ConstFunction1d(new UnitDouble(0.0, ySI));
		double start = Double.POSITIVE_INFINITY, end = Double.NEGATIVE_INFINITY;
		for (Interval i : d_intervals) {
			start = Math.min(start, i.start.getValue(xSI));
			end = Math.max(end, i.getEnd().getValue(xSI));
		}
		Unit<?> yUnit = d_intervals.get(0).flowrate.getUnit();
		if (!(end > start))
			return new ConstFunction1d(d_intervals.get(0).flowrate);
		return new ConstFunction1d(new UnitDouble(integrate(prop, start, end) / (end - start), ySI).convert(yUnit));
	}

	/** Steps: the rate of each interval over it, zero between and around the intervals. */
	@Override
	public PiecewiseFunction1d toPiecewise(Function1dProp prop) {
		Unit<?> xSI = SIUS.unit(prop.x.unitType);
		Unit<?> ySI = SIUS.unit(prop.y.unitType);
		List<Interval> sorted = new ArrayList<>(d_intervals);
		sorted.sort((a, b) -> a.start.compareTo(b.start));
		List<Double> xs = new ArrayList<>(), ys = new ArrayList<>();
		for (Interval i : sorted) {
			double s = i.start.getValue(xSI), e = i.getEnd().getValue(xSI), r = i.flowrate.getValue(ySI);
			xs.add(s);
			ys.add(0.0);
			xs.add(s);
			ys.add(r);
			xs.add(e);
			ys.add(r);
			xs.add(e);
			ys.add(0.0);
		}
		if (xs.isEmpty()) {
			xs.add(0.0);
			ys.add(0.0);
		}
		return new PiecewiseFunction1d(xSI, ySI, xs.stream().mapToDouble(Double::doubleValue).toArray(),
				ys.stream().mapToDouble(Double::doubleValue).toArray());
	}

	/** The impulses of each interval (its rate times its duration, rounded), evenly spaced in it. */
	@Override
	public ImpulseFunction1d toImpulse(Function1dProp prop) {
		Unit<?> xSI = SIUS.unit(prop.x.unitType);
		Unit<?> ySI = SIUS.unit(prop.y.unitType);
		List<Double> times = new ArrayList<>();
		for (Interval i : d_intervals) {
			double s = i.start.getValue(xSI), d = i.duration.getValue(xSI);
			long n = Math.round(i.flowrate.getValue(ySI) * d);
			for (long k = 0; k < n; k++)
				times.add(s + k * d / n);
		}
		return new ImpulseFunction1d(xSI, times.stream().mapToDouble(Double::doubleValue).toArray());
	}

	@Override
	public RandomizedImpulseFunction1d toRandomizedImpulse(Function1dProp prop) {
		return this;
	}

	@Override
	public String format(IntFunction<Unit<?>> displayUnits) {
		List<String> parts = new ArrayList<>();
		for (Interval i : d_intervals) {
			Unit<?> xu = PiecewiseFunction1d.displayUnit(displayUnits, i.start.getUnit());
			Unit<?> yu = PiecewiseFunction1d.displayUnit(displayUnits, i.flowrate.getUnit());
			parts.add(String.format(Intl.intl("%s for %s at %s"), i.start.convert(xu), i.duration.convert(xu), i.flowrate.convert(yu)));
		}
		if (parts.isEmpty())
			return Intl.intl("No intervals");
		return String.join("; ", parts) + " (" + distribution.displayName + ")";
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof RandomizedImpulseFunction1d f && f.distribution == distribution && f.d_intervals.equals(d_intervals);
	}

	@Override
	public int hashCode() {
		return Objects.hash(distribution, d_intervals);
	}

	@Override
	public String toString() {
		return format(UnitSystem.SI_SYSTEM::getUnit);
	}
}
