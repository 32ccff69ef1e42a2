// Replacement for the outside framework's thunderheadeng.util.stat.LogNormCurve, holding only the members the program calls.
package thunderheadeng.util.stat;

import java.util.Objects;
import java.util.Random;

import thunderheadeng.units.UnitDouble;

/**
 * A log-normal distribution cut to [min, max]: the natural logarithm of a value, taken in the unit of min, is
 * normal with mean loc and standard deviation scale (the numbers of the two parameters). Draws are in the unit
 * of min.
 */
public class LogNormCurve implements ICurve {
	private static final long serialVersionUID = 1L;
	private final UnitDouble d_min;
	private final UnitDouble d_max;
	private final UnitDouble d_loc;
	private final UnitDouble d_scale;

	public LogNormCurve(UnitDouble min, UnitDouble max, UnitDouble loc, UnitDouble scale) {
		d_min = min;
		d_max = max;
		d_loc = loc;
		d_scale = scale;
	}

	@Override
	public UnitDouble getValue(Random rand) {
		double lo = d_min.getValue();
		double hi = d_max.getValue(d_min.getUnit());
		double lnLo = lo > 0 ? Math.log(lo) : Double.NEGATIVE_INFINITY;
		double lnHi = hi > 0 ? Math.log(hi) : Double.NEGATIVE_INFINITY;
		double v = Math.exp(Sampling.truncatedNormal(rand, d_loc.getValueNoUnit(), d_scale.getValueNoUnit(), lnLo, lnHi));
		return new UnitDouble(Math.min(Math.max(v, lo), hi), d_min.getUnit());
	}

	@Override
	public UnitDouble getMin() {
		return d_min;
	}

	@Override
	public UnitDouble getMax() {
		return d_max;
	}

	/** The mean of the natural logarithm of the values (a number). */
	public UnitDouble getLoc() {
		return d_loc;
	}

	/** The standard deviation of the natural logarithm of the values (a number). */
	public UnitDouble getScale() {
		return d_scale;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof LogNormCurve c && Objects.equals(d_min, c.d_min) && Objects.equals(d_max, c.d_max)
				&& Objects.equals(d_loc, c.d_loc) && Objects.equals(d_scale, c.d_scale);
	}

	@Override
	public int hashCode() {
		return Objects.hash(d_min, d_max, d_loc, d_scale);
	}

	@Override
	public String toString() {
		return "Log-normal(" + d_min + ", " + d_max + ", location " + d_loc.getValueNoUnit() + ", scale " + d_scale.getValueNoUnit() + ")";
	}
}
