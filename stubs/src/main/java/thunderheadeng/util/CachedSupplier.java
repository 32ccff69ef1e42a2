// Replacement for the outside framework's thunderheadeng.util.CachedSupplier, holding only the members the program calls.
package thunderheadeng.util;

import java.util.function.Supplier;

/** A supplier that asks its source once, on the first get, and then gives that same value. */
public class CachedSupplier<T> implements Supplier<T> {
	private Supplier<? extends T> d_source;
	private T d_value;

	public CachedSupplier(Supplier<? extends T> source) {
		d_source = source;
	}

	@Override
	public synchronized T get() {
		if (d_source != null) {
			d_value = d_source.get();
			d_source = null;
		}
		return d_value;
	}
}
