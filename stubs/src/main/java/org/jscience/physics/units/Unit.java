// Replacement for the outside units library's org.jscience.physics.units.Unit (the old API the program is written
// against), holding only the members the program calls.
package org.jscience.physics.units;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * A unit: a product of powers of base units (m, s, rad, or an alternate such as "pers") and a
 * factor that turns a value in this unit into the same value in the product of base units. The type
 * parameter names the kind of quantity, as the program writes {@code Unit<?>}; it is not checked.
 */
public class Unit<Q> implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The dimensionless unit. */
	public static final Unit<?> ONE = new Unit<>(new TreeMap<>(), 1.0, null);

	private final TreeMap<String, Integer> d_dims;
	private final double d_factor;
	private final String d_symbol;

	private Unit(TreeMap<String, Integer> dims, double factor, String symbol) {
		d_dims = dims;
		d_factor = factor;
		d_symbol = symbol;
	}

	/** A new base unit with the given symbol. */
	static Unit<?> base(String symbol) {
		TreeMap<String, Integer> dims = new TreeMap<>();
		dims.put(symbol, 1);
		return new Unit<>(dims, 1.0, symbol);
	}

	/** A unit of this dimension, the given factor times this unit, shown with the given symbol. */
	Unit<Q> scaled(double factor, String symbol) {
		return new Unit<>(d_dims, d_factor * factor, symbol);
	}

	/** This unit times a new base unit of the given symbol, such as persons. */
	public Unit<?> alternate(String symbol) {
		return times(base(symbol));
	}

	public Unit<?> times(Unit<?> other) {
		TreeMap<String, Integer> dims = new TreeMap<>(d_dims);
		other.d_dims.forEach((k, v) -> dims.merge(k, v, Integer::sum));
		dims.values().removeIf(v -> v == 0);
		return new Unit<>(dims, d_factor * other.d_factor, null);
	}

	public Unit<?> divide(Unit<?> other) {
		return times(other.pow(-1));
	}

	public Unit<?> pow(int n) {
		TreeMap<String, Integer> dims = new TreeMap<>();
		d_dims.forEach((k, v) -> { if (v * n != 0) dims.put(k, v * n); });
		return new Unit<>(dims, Math.pow(d_factor, n), null);
	}

	/** True when values of the two units can be converted into each other. */
	public boolean isCompatible(Unit<?> other) {
		return d_dims.equals(other.d_dims);
	}

	/** Converts a value in this unit into the given unit. */
	public double convert(double value, Unit<?> to) {
		if (!isCompatible(to))
			throw new IllegalArgumentException(this + " cannot be converted to " + to);
		return value * d_factor / to.d_factor;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Unit<?> u && d_dims.equals(u.d_dims) && d_factor == u.d_factor;
	}

	@Override
	public int hashCode() {
		return Objects.hash(d_dims, d_factor);
	}

	@Override
	public String toString() {
		if (d_symbol != null)
			return d_symbol;
		StringBuilder num = new StringBuilder(), den = new StringBuilder();
		for (Map.Entry<String, Integer> e : d_dims.entrySet()) {
			StringBuilder sb = e.getValue() > 0 ? num : den;
			if (sb.length() > 0)
				sb.append('*');
			sb.append(e.getKey());
			int p = Math.abs(e.getValue());
			if (p == 2)
				sb.append('\u00b2');
			else if (p == 3)
				sb.append('\u00b3');
			else if (p > 1)
				sb.append('^').append(p);
		}
		String s = num.length() == 0 && den.length() > 0 ? "1" : num.toString();
		if (den.length() > 0)
			s += "/" + den;
		if (d_factor != 1.0)
			s = d_factor + (s.isEmpty() ? "" : "*" + s);
		return s;
	}
}
