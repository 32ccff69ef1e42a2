/*
 * An occupant count fixed at construction: getCount always returns it, and equality, hashing and
 * text all follow that one number.
 */
package merlin.data.egress.agents;

/** A fixed number of occupants. */
public class ConstOccCount implements IOccCount {
	private static final long serialVersionUID = 1L;
	private final int d_count;

	public ConstOccCount(int count) {
		d_count = count;
	}

	@Override
	public int getCount() {
		return d_count;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ConstOccCount c && c.d_count == d_count;
	}

	@Override
	public int hashCode() {
		return Integer.hashCode(d_count);
	}

	@Override
	public String toString() {
		// Shows only the number, e.g. 25 gives "25".
		return Integer.toString(d_count);
	}
}
