// Replacement for the outside framework's thunderheadeng.util.UnorderedPair, holding only the members the program calls.
package thunderheadeng.util;

/** Two objects in no order, compared by identity: (a, b) equals (b, a). */
public class UnorderedPair<T1, T2> {
	private final Object d_a, d_b;

	public UnorderedPair(T1 a, T2 b) {
		d_a = a;
		d_b = b;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof UnorderedPair<?, ?> p
				&& ((d_a == p.d_a && d_b == p.d_b) || (d_a == p.d_b && d_b == p.d_a));
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(d_a) ^ System.identityHashCode(d_b);
	}
}
