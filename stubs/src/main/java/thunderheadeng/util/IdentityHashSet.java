// Replacement for the outside framework's thunderheadeng.util.IdentityHashSet, holding only the members the program calls.
package thunderheadeng.util;

import java.util.Collection;

/** A set that compares members by identity. */
public class IdentityHashSet<T> extends LinkedIdentityHashSet<T> {
	private static final long serialVersionUID = 1L;

	public IdentityHashSet() {
	}

	public IdentityHashSet(Collection<? extends T> c) {
		super(c);
	}
}
