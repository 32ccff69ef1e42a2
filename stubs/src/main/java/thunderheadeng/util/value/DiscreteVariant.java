// Replacement for the outside framework's thunderheadeng.util.value.DiscreteVariant, holding only the members the program calls.
package thunderheadeng.util.value;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

/** A value that starts as initVal and takes each entry's value from its time on (times in seconds). */
public class DiscreteVariant<T> implements IVariant<T> {
	private static final long serialVersionUID = 1L;
	public final T initVal;
	/** The changes, in order of time. */
	public final Entry<T>[] entries;

	public DiscreteVariant(T initVal, Entry<T>[] entries) {
		this.initVal = initVal;
		this.entries = entries.clone();
		Arrays.sort(this.entries, Comparator.comparingDouble((Entry<T> e) -> e.t));
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DiscreteVariant<?> v && Objects.equals(initVal, v.initVal) && Arrays.equals(entries, v.entries);
	}

	@Override
	public int hashCode() {
		return 31 * Objects.hashCode(initVal) + Arrays.hashCode(entries);
	}

	@Override
	public String toString() {
		return VariantUtil.describeVariant(this, String::valueOf);
	}

	/** The value val from time t (seconds) on. */
	public static class Entry<T> implements Serializable {
		private static final long serialVersionUID = 1L;
		public final double t;
		public final T val;

		public Entry(double t, T val) {
			this.t = t;
			this.val = val;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Entry<?> e && Double.compare(t, e.t) == 0 && Objects.equals(val, e.val);
		}

		@Override
		public int hashCode() {
			return 31 * Double.hashCode(t) + Objects.hashCode(val);
		}

		@Override
		public String toString() {
			return t + " s: " + val;
		}
	}
}
