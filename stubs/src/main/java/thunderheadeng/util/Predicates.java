// Replacement for the outside framework's thunderheadeng.util.Predicates, holding only the members the program calls.
package thunderheadeng.util;

import java.util.function.Predicate;

/** The constant predicates. */
public final class Predicates {
	static final Predicate<Object> ALWAYS_TRUE = o -> true;
	static final Predicate<Object> ALWAYS_FALSE = o -> false;

	private Predicates() {
	}

	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> alwaysTrue() {
		return (Predicate<T>) ALWAYS_TRUE;
	}

	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> alwaysFalse() {
		return (Predicate<T>) ALWAYS_FALSE;
	}
}
