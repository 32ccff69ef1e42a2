// Replacement for the outside framework's thunderheadeng.util.IPropertySet, holding only the members the program calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;

/** A set of typed values, each found by the key of its {@link Prop}. */
public interface IPropertySet {
	/** A typed key with a default value. Two props with equal keys find the same value. */
	public static class Prop<T> implements Serializable {
		private static final long serialVersionUID = 1L;
		public final Object key;
		public final T defVal;

		public Prop(Object key, T defVal) {
			this.key = key;
			this.defVal = defVal;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Prop<?> p && Objects.equals(key, p.key);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(key);
		}

		@Override
		public String toString() {
			return String.valueOf(key);
		}
	}

	public <T> T get(Prop<T> prop);
	public <T> void set(Prop<T> prop, T val);
	public <T> void remove(Prop<T> prop);
	public <T> boolean isDefined(Prop<T> prop);
}
