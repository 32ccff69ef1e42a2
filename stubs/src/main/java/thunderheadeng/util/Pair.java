// Replacement for the outside framework's thunderheadeng.util.Pair, holding only the members the program calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;

/** Two values. */
public class Pair<T1, T2> implements Serializable {
	private static final long serialVersionUID = 1L;
	public final T1 v1;
	public final T2 v2;

	public Pair(T1 v1, T2 v2) {
		this.v1 = v1;
		this.v2 = v2;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Pair<?, ?> p && Objects.equals(v1, p.v1) && Objects.equals(v2, p.v2);
	}

	@Override
	public int hashCode() {
		return Objects.hash(v1, v2);
	}

	@Override
	public String toString() {
		return "(" + v1 + ", " + v2 + ")";
	}
}
