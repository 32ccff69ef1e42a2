// Replacement for the outside framework's thunderheadeng.util.stat.StdNormCurve, holding only the members the program calls.
package thunderheadeng.util.stat;

import java.util.Objects;
import java.util.Random;

import thunderheadeng.units.UnitDouble;

/** A normal distribution of given mean and standard deviation, cut to [min, max]; draws are in the unit of min. */
public class StdNormCurve implements ICurve {
	private static final long serialVersionUID = 1L;
	private final UnitDouble d_min;
	private final UnitDouble d_max;
	private final UnitDouble d_mean;
	private final UnitDouble d_stdDev;

	public StdNormCurve(UnitDouble min, UnitDouble max, UnitDouble mean, UnitDouble stdDev) {
		d_min = min;
		d_max = max;
		d_mean = mean;
		d_stdDev = stdDev;
	}

	@Override
	public UnitDouble getValue(Random rand) {
		double v = Sampling.truncatedNormal(rand, d_mean.getValue(d_min.getUnit()), d_stdDev.getValue(d_min.getUnit()),
				d_min.getValue(), d_max.getValue(d_min.getUnit()));
		return new UnitDouble(v, d_min.getUnit());
	}

	@Override
	public UnitDouble getMin() {
		return d_min;
	}

	@Override
	public UnitDouble getMax() {
		return d_max;
	}

	public UnitDouble getMean() {
		return d_mean;
	}

	public UnitDouble getStdDev() {
		return d_stdDev;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof StdNormCurve c && Objects.equals(d_min, c.d_min) && Objects.equals(d_max, c.d_max)
				&& Objects.equals(d_mean, c.d_mean) && Objects.equals(d_stdDev, c.d_stdDev);
	}

	@Override
	public int hashCode() {
		return Objects.hash(d_min, d_max, d_mean, d_stdDev);
	}

	@Override
	public String toString() {
		return "Normal(" + d_min + ", " + d_max + ", mean " + d_mean + ", std. dev. " + d_stdDev + ")";
	}
}
