// Replacement for the outside framework's thunderheadeng.util.CachedValue, holding only the members the program calls.
package thunderheadeng.util;

import java.util.function.Supplier;

/** A value made on first use. */
public class CachedValue<T> {
	private T d_value;

	public synchronized T get(Supplier<? extends T> make) {
		if (d_value == null)
			d_value = make.get();
		return d_value;
	}
}
