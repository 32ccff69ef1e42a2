// Replacement for the outside framework's thunderheadeng.util.TypeFilter, holding only the members the program calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Predicate;

/** Accepts objects that are instances of any of the given types. */
public class TypeFilter<T> implements Predicate<T>, Serializable {
	private static final long serialVersionUID = 1L;
	private final Class<?>[] d_types;

	public TypeFilter(Class<?>... types) {
		d_types = types;
	}

	@Override
	public boolean test(T obj) {
		for (Class<?> type : d_types)
			if (type.isInstance(obj))
				return true;
		return false;
	}
}
