package merlin.util;

/** A set of options given as bits of an int. */
public class BitOptions {
	private final int d_options;

	public BitOptions(int options) {
		d_options = options;
	}

	/** True when every bit of the option is set. */
	public boolean get(int option) {
		return (d_options & option) == option;
	}
}
