// Replacement for the outside framework's thunderheadeng.util.theTimer, holding only the members the program calls.
package thunderheadeng.util;

/** A stopwatch started when made. */
public class theTimer {
	private final long d_start = System.nanoTime();

	/** Seconds since the timer was made. */
	public double curr() {
		return (System.nanoTime() - d_start) * 1e-9;
	}
}
