// Replacement for the outside framework's thunderheadeng.util.stat.UniformCurve, holding only the members the program calls.
package thunderheadeng.util.stat;

import java.util.Objects;
import java.util.Random;

import thunderheadeng.units.UnitDouble;

/** Values spread evenly between min and max; draws are in the unit of min. */
public class UniformCurve implements ICurve {
	private static final long serialVersionUID = 1L;
	private final UnitDouble d_min;
	private final UnitDouble d_max;

	public UniformCurve(UnitDouble min, UnitDouble max) {
		d_min = min;
		d_max = max;
	}

	@Override
	public UnitDouble getValue(Random rand) {
		double lo = d_min.getValue();
		double hi = d_max.getValue(d_min.getUnit());
		return new UnitDouble(lo + rand.nextDouble() * (hi - lo), d_min.getUnit());
	}

	@Override
	public UnitDouble getMin() {
		return d_min;
	}

	@Override
	public UnitDouble getMax() {
		return d_max;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof UniformCurve c && Objects.equals(d_min, c.d_min) && Objects.equals(d_max, c.d_max);
	}

	@Override
	public int hashCode() {
		return Objects.hash(d_min, d_max);
	}

	@Override
	public String toString() {
		return "Uniform(" + d_min + ", " + d_max + ")";
	}
}
