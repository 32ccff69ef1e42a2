// Replacement for the outside framework's thunderheadeng.util.value.ConstVariant, holding only the members the program calls.
package thunderheadeng.util.value;

import java.util.Objects;

/** A value that stays the same for all time. */
public class ConstVariant<T> implements IVariant<T> {
	private static final long serialVersionUID = 1L;
	public final T value;

	public ConstVariant(T value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ConstVariant<?> c && Objects.equals(value, c.value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
