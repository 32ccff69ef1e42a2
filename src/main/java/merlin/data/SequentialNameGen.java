package merlin.data;

import java.io.Serializable;

/** Names made of a prefix and a counter written with at least the given number of digits. */
public class SequentialNameGen implements INameGenerator, Serializable {
	private static final long serialVersionUID = 1L;
	private final String d_prefix;
	private final int d_digits;
	private int d_next = 0;

	public SequentialNameGen(String prefix, int digits) {
		d_prefix = prefix;
		d_digits = digits;
	}

	@Override
	public String getCurrentName() {
		return d_prefix + String.format("%0" + d_digits + "d", d_next);
	}

	@Override
	public void nextName() {
		d_next++;
	}

	@Override
	public void reset() {
		d_next = 0;
	}
}
