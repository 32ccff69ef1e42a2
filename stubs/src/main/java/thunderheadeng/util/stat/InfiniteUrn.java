// Replacement for the outside framework's thunderheadeng.util.stat.InfiniteUrn, holding only the members the program calls.
package thunderheadeng.util.stat;

/** An urn that never runs out of its item: every draw gives it. */
public class InfiniteUrn<T> extends Urn<T> {
	private static final long serialVersionUID = 1L;

	public InfiniteUrn(T item) {
		super(java.util.Collections.singletonList(item));
	}
}
