// Replacement for the outside framework's thunderheadeng.util.CancelledException, holding only the members the program calls.
package thunderheadeng.util;

/** Thrown when the user cancels a task. */
public class CancelledException extends Exception {
	private static final long serialVersionUID = 1L;

	public CancelledException() {
		super("Cancelled");
	}
}
