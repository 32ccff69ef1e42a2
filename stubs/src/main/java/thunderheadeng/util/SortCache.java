// Replacement for the outside framework's thunderheadeng.util.SortCache, holding only the members the program calls.
package thunderheadeng.util;

import java.util.Collection;
import java.util.HashMap;

/** The positions of a collection's members, found once so that many lookups are fast. */
public class SortCache<T> {
	private final HashMap<Object, Integer> d_index = new HashMap<>();

	public SortCache(Collection<? extends T> members) {
		int i = 0;
		for (T m : members)
			d_index.putIfAbsent(m, i++);
	}

	/** The position of the first member equal to obj, -1 when none is. */
	public int indexOf(Object obj) {
		Integer ix = d_index.get(obj);
		return ix != null ? ix : -1;
	}
}
