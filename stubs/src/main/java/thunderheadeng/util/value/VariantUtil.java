// Replacement for the outside framework's thunderheadeng.util.value.VariantUtil, holding only the members the program calls.
package thunderheadeng.util.value;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;

/** Reads, builds and describes constant and discrete variants. */
public final class VariantUtil {
	private VariantUtil() {
	}

	/** Turns a value into text; it may throw, as a field formatter does, and the value is then shown as it is. */
	@FunctionalInterface
	public interface ValueFormat<T> {
		String format(T value) throws Exception;
	}

	/** A constant variant when there are no entries, otherwise a discrete one. */
	@SafeVarargs
	public static <T> IVariant<T> newVariant(T initVal, DiscreteVariant.Entry<T>... entries) {
		if (entries.length == 0)
			return new ConstVariant<>(initVal);
		return new DiscreteVariant<>(initVal, entries);
	}

	/** The first entry gives the initial value, the others the changes (the list getDiscreteValues gives). */
	@SuppressWarnings("unchecked")
	public static <T> IVariant<T> newVariant(List<DiscreteVariant.Entry<T>> values) {
		if (values.isEmpty())
			throw new IllegalArgumentException("a variant needs at least its initial value");
		List<DiscreteVariant.Entry<T>> rest = values.subList(1, values.size());
		return newVariant(values.get(0).val, rest.toArray(new DiscreteVariant.Entry[rest.size()]));
	}

	/**
	 * The initial value as an entry at time 0, then the changes in order of time. With compact, a change to
	 * the value already in force is left out, so each entry holds its value until the next one.
	 */
	public static <T> List<DiscreteVariant.Entry<T>> getDiscreteValues(IVariant<T> variant, boolean compact) {
		List<DiscreteVariant.Entry<T>> list = new ArrayList<>();
		list.add(new DiscreteVariant.Entry<>(0.0, getInitialValue(variant)));
		if (variant instanceof DiscreteVariant<T> d) {
			for (DiscreteVariant.Entry<T> e : d.entries) {
				if (compact && Objects.equals(list.get(list.size() - 1).val, e.val))
					continue;
				list.add(e);
			}
		}
		return list;
	}

	public static <T> T getInitialValue(IVariant<T> variant) {
		if (variant instanceof ConstVariant<T> c)
			return c.value;
		if (variant instanceof DiscreteVariant<T> d)
			return d.initVal;
		throw new IllegalArgumentException("not a known variant: " + variant);
	}

	/** The same variant with another initial value; the changes are kept. */
	public static <T> IVariant<T> setInitialValue(IVariant<T> variant, T initVal) {
		if (variant instanceof DiscreteVariant<T> d)
			return new DiscreteVariant<>(initVal, d.entries);
		return new ConstVariant<>(initVal);
	}

	/** The initial value, then each change as "time s: value", such as "Open; 10 s: Closed". */
	public static <T> String describeVariant(IVariant<T> variant, ValueFormat<? super T> format) {
		StringBuilder sb = new StringBuilder(format(format, getInitialValue(variant)));
		if (variant instanceof DiscreteVariant<T> d) {
			for (DiscreteVariant.Entry<T> e : d.entries)
				sb.append("; ").append(new UnitDouble(e.t, org.jscience.physics.units.SI.SECOND)).append(": ").append(format(format, e.val));
		}
		return sb.toString();
	}

	/** As describeVariant, each value shown in the unit of the given source. */
	public static String describeUDVariant(IVariant<UnitDouble> variant, IUnitSrc unitSrc) {
		return describeVariant(variant, v -> v == null ? "-" : v.convert(unitSrc.getUnit()).toString());
	}

	private static <T> String format(ValueFormat<? super T> format, T value) {
		try {
			return format.format(value);
		}
		catch (Exception e) {
			return String.valueOf(value);
		}
	}
}
