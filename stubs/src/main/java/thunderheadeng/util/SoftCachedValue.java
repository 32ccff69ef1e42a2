// Replacement for the outside framework's thunderheadeng.util.SoftCachedValue, holding only the members the program calls.
package thunderheadeng.util;

import java.lang.ref.SoftReference;
import java.util.function.Supplier;

/** A value made on use and kept until memory runs short. */
public class SoftCachedValue<T> extends CachedValue<T> {
	private SoftReference<T> d_ref = new SoftReference<>(null);

	@Override
	public synchronized T get(Supplier<? extends T> make) {
		T value = d_ref.get();
		if (value == null) {
			value = make.get();
			d_ref = new SoftReference<>(value);
		}
		return value;
	}
}
