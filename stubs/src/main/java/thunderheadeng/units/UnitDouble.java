// Replacement for the outside framework's thunderheadeng.units.UnitDouble, holding only the members the program calls.
package thunderheadeng.units;

import java.io.Serializable;
import java.util.Objects;

import org.jscience.physics.units.Unit;

/** A value with its unit. */
public class UnitDouble implements Serializable, Comparable<UnitDouble> {
	private static final long serialVersionUID = 1L;
	private final double d_value;
	private final Unit d_unit;

	public UnitDouble(double value, Unit unit) {
		d_value = value;
		d_unit = unit;
	}

	/** The value in this object's own unit. */
	public double getValue() {
		return d_value;
	}

	public Unit getUnit() {
		return d_unit;
	}

	/** The value in the given unit. */
	public double getValue(Unit unit) {
		return d_unit.convert(d_value, unit);
	}

	/** The same quantity expressed in the given unit. */
	public UnitDouble convert(Unit unit) {
		return new UnitDouble(getValue(unit), unit);
	}

	@Override
	public int compareTo(UnitDouble o) {
		return Double.compare(d_value, o.getValue(d_unit));
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof UnitDouble u && d_value == u.d_value && Objects.equals(d_unit, u.d_unit);
	}

	@Override
	public int hashCode() {
		return Objects.hash(d_value, d_unit);
	}

	@Override
	public String toString() {
		String unit = d_unit.toString();
		String num = new java.math.BigDecimal(d_value).setScale(3, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
		return num + (unit.isEmpty() ? "" : " " + unit);
	}
}
