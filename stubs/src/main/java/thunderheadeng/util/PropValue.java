// Replacement for the outside framework's thunderheadeng.util.PropValue, holding only the members the program calls.
package thunderheadeng.util;

import java.util.Optional;
import java.util.function.Function;

/**
 * The value of a property over one or more objects: a value (possibly null), non-uniform when
 * the objects differ, or unsupported when none of them has the property.
 */
public final class PropValue<T> {
	private static final PropValue<?> UNSUPPORTED = new PropValue<>(null, 0);
	private static final PropValue<?> NON_UNIFORM = new PropValue<>(null, 1);
	private final T d_value;
	/** 0 unsupported, 1 non-uniform, 2 a value. */
	private final int d_state;

	private PropValue(T value, int state) {
		d_value = value;
		d_state = state;
	}

	public static <T> PropValue<T> of(T value) {
		return new PropValue<>(value, 2);
	}

	@SuppressWarnings("unchecked")
	public static <T> PropValue<T> unsupported() {
		return (PropValue<T>) UNSUPPORTED;
	}

	@SuppressWarnings("unchecked")
	public static <T> PropValue<T> nonUniform() {
		return (PropValue<T>) NON_UNIFORM;
	}

	public boolean isSupported() {
		return d_state != 0;
	}

	public boolean isUnsupported() {
		return d_state == 0;
	}

	public boolean isNonUniform() {
		return d_state == 1;
	}

	/** True when there is one value. */
	public boolean isUniform() {
		return d_state == 2;
	}

	/** True when there is no single value. */
	public boolean isEmpty() {
		return d_state != 2;
	}

	/** True when there is no single value, or it is null. */
	public boolean isEmptyOrNull() {
		return d_state != 2 || d_value == null;
	}

	/** The value; fails when there is no single value. */
	public T get() {
		if (d_state != 2)
			throw new IllegalStateException(d_state == 0 ? "unsupported" : "non-uniform");
		return d_value;
	}

	public T orElse(T other) {
		return d_state == 2 ? d_value : other;
	}

	/** The single value, empty when there is none or it is null. */
	public Optional<T> asOption() {
		return d_state == 2 ? Optional.ofNullable(d_value) : Optional.empty();
	}

	@SuppressWarnings("unchecked")
	public <R> PropValue<R> map(Function<? super T, ? extends R> f) {
		return d_state == 2 ? of(f.apply(d_value)) : (PropValue<R>) this;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PropValue<?> p && p.d_state == d_state && java.util.Objects.equals(p.d_value, d_value);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(d_state, d_value);
	}

	@Override
	public String toString() {
		return d_state == 0 ? "<unsupported>" : d_state == 1 ? "<non-uniform>" : String.valueOf(d_value);
	}
}
