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

	/** A value given in one unit, converted into another. */
	public static double convert(double value, Unit from, Unit to) {
		return from.convert(value, to);
	}

	/** The quantity value (in unit from), expressed in unit to. */
	public static UnitDouble from(double value, Unit from, Unit to) {
		return new UnitDouble(convert(value, from, to), to);
	}

	/** The smaller of the two, as it is; a when they are equal. */
	public static UnitDouble min(UnitDouble a, UnitDouble b) {
		return b.compareTo(a) < 0 ? b : a;
	}

	/** The value in this object's own unit. */
	public double getValue() {
		return d_value;
	}

	/** The value in this object's own unit. */
	public double getValueNoUnit() {
		return d_value;
	}

	/** The value in this object's own unit. */
	public double getRawValue() {
		return d_value;
	}

	public Unit getUnit() {
		return d_unit;
	}

	/** The value in the given unit. */
	public double getValue(Unit unit) {
		return d_unit.convert(d_value, unit);
	}

	/** The value in the given unit. */
	public double get(Unit unit) {
		return getValue(unit);
	}

	/** The same quantity expressed in the given unit. */
	public UnitDouble convert(Unit unit) {
		return new UnitDouble(getValue(unit), unit);
	}

	/** The sum, in this object's unit. */
	public UnitDouble add(UnitDouble o) {
		return new UnitDouble(d_value + o.getValue(d_unit), d_unit);
	}

	/** The difference, in this object's unit. */
	public UnitDouble sub(UnitDouble o) {
		return new UnitDouble(d_value - o.getValue(d_unit), d_unit);
	}

	/** The product, in the product of the two units, such as m*m for two lengths. */
	public UnitDouble multiply(UnitDouble o) {
		return new UnitDouble(d_value * o.d_value, d_unit.times(o.d_unit));
	}

	public boolean isInfinite() {
		return Double.isInfinite(d_value);
	}

	/** True when the other value lies within eps of this one, eps in this object's unit. */
	public boolean epsilonEquals(UnitDouble o, double eps) {
		return Math.abs(d_value - o.getValue(d_unit)) <= eps;
	}

	@Override
	public int compareTo(UnitDouble o) {
		return Double.compare(d_value, o.getValue(d_unit));
	}

	/** Like compareTo, but values within tol of each other (tol in this object's unit) are equal. */
	public int compareTo(UnitDouble o, double tol) {
		double other = o.getValue(d_unit);
		return Math.abs(d_value - other) <= tol ? 0 : Double.compare(d_value, other);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof UnitDouble u && Double.compare(d_value, u.d_value) == 0 && Objects.equals(d_unit, u.d_unit);
	}

	@Override
	public int hashCode() {
		return Objects.hash(d_value, d_unit);
	}

	@Override
	public String toString() {
		String unit = d_unit.toString();
		return formatNumber(d_value) + (unit.isEmpty() ? "" : " " + unit);
	}

	/** The number with at most three decimals, without trailing zeros. */
	static String formatNumber(double v) {
		if (Double.isNaN(v) || Double.isInfinite(v))
			return Double.toString(v);
		return new java.math.BigDecimal(v).setScale(3, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}
}
