// Replacement for the outside framework's thunderheadeng.util.HashPool, holding only the members the program calls.
package thunderheadeng.util;

import java.util.HashMap;

/** Shares equal values: the first value of each kind (by equals and hashCode) is kept and handed out for every equal one. */
public class HashPool<T> {
	private final HashMap<T, T> d_pool = new HashMap<>();

	/** The pooled value equal to val; val itself (now pooled) when it is the first of its kind. Null gives null. */
	public synchronized T getExisting(T val) {
		if (val == null)
			return null;
		T existing = d_pool.putIfAbsent(val, val);
		return existing != null ? existing : val;
	}
}
