// Replacement for the outside framework's thunderheadeng.util.Sets, holding only the members the program calls.
package thunderheadeng.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;

/** Sets made from values. */
public class Sets {
	private Sets() {
	}

	/** A new HashSet of the values. */
	@SafeVarargs
	public static <T> HashSet<T> fromArrayHS(T... vals) {
		return new HashSet<>(Arrays.asList(vals));
	}

	/** A new LinkedHashSet of the values, in their order. */
	@SafeVarargs
	public static <T> LinkedHashSet<T> fromArrayLHS(T... vals) {
		return new LinkedHashSet<>(Arrays.asList(vals));
	}
}
