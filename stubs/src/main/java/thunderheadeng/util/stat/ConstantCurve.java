// Replacement for the outside framework's thunderheadeng.util.stat.ConstantCurve, holding only the members the program calls.
package thunderheadeng.util.stat;

import java.util.Objects;
import java.util.Random;

import thunderheadeng.units.UnitDouble;

/** A curve that always gives the same value. */
public class ConstantCurve<T extends UnitDouble> implements ICurve {
	private static final long serialVersionUID = 1L;
	private final T d_value;

	public ConstantCurve(T value) {
		d_value = value;
	}

	@Override
	public T getValue(Random rand) {
		return d_value;
	}

	/** The value every draw gives. */
	public T getValue() {
		return d_value;
	}

	@Override
	public T getMin() {
		return d_value;
	}

	@Override
	public T getMax() {
		return d_value;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ConstantCurve<?> c && Objects.equals(d_value, c.d_value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(d_value);
	}

	@Override
	public String toString() {
		return String.valueOf(d_value);
	}
}
