/*
 * Wraps one immutable, serializable opacity float, hashing on the float and taking its text from
 * format().
 */
package merlin.data;

import java.io.Serializable;

/** An opacity value from 0 (transparent) to 1 (opaque). */
public class Opacity implements IOpacity, Serializable {
	private static final long serialVersionUID = 1L;
	private final float d_value;

	public Opacity(float value) {
		d_value = value;
	}

	@Override
	public float getValue() {
		return d_value;
	}

	@Override
	public boolean equals(Object obj) {
		// Any IOpacity with the same value is equal, not only an Opacity.
		return obj instanceof IOpacity o && o.getValue() == d_value;
	}

	@Override
	public int hashCode() {
		return Float.hashCode(d_value);
	}

	@Override
	public String toString() {
		return format();
	}
}
