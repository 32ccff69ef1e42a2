// Replacement for the outside framework's thunderheadeng.util.ResultsIdGen, holding only the members the program calls.
package thunderheadeng.util;

import java.util.concurrent.atomic.AtomicLong;

/** Hands out ids that name objects in simulation results; each id is given once per run of the program. */
public class ResultsIdGen {
	public static final ResultsIdGen INSTANCE = new ResultsIdGen();
	private final AtomicLong d_next = new AtomicLong(System.currentTimeMillis() << 16);

	public long nextId() {
		return d_next.getAndIncrement();
	}
}
