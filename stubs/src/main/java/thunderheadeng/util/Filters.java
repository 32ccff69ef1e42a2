// Replacement for the outside framework's thunderheadeng.util.Filters, holding only the members the program calls.
package thunderheadeng.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Predicate;

/** Predicates that accept or reject given objects. */
public final class Filters {
	private Filters() {
	}

	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> acceptAll() {
		return (Predicate<T>) Predicates.ALWAYS_TRUE;
	}

	/** The type only fixes T. */
	public static <T> Predicate<T> acceptAll(Class<T> type) {
		return acceptAll();
	}

	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> rejectAll() {
		return (Predicate<T>) Predicates.ALWAYS_FALSE;
	}

	/** True when the predicate is the one that rejects everything. */
	public static boolean alwaysFalse(Predicate<?> p) {
		return p == Predicates.ALWAYS_FALSE;
	}

	/** Accepts the members of the collection. */
	public static <T> Predicate<T> accept(Collection<?> objs) {
		return objs::contains;
	}

	/** Accepts the given objects. */
	@SafeVarargs
	public static <T> Predicate<T> accept(T... objs) {
		return accept(Arrays.asList(objs));
	}

	/** Rejects the members of the collection. */
	public static <T> Predicate<T> reject(Collection<? extends T> objs) {
		return o -> !objs.contains(o);
	}

	/** Rejects the given objects. */
	@SafeVarargs
	public static <T> Predicate<T> reject(T... objs) {
		return reject(Arrays.asList(objs));
	}
}
