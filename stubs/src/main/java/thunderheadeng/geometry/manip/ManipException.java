// Replacement for the outside framework's thunderheadeng.geometry.manip.ManipException, holding only the members the program calls.
package thunderheadeng.geometry.manip;

/** Thrown by a handle that cannot follow a drag to the asked location. */
public class ManipException extends Exception {
	private static final long serialVersionUID = 1L;

	public ManipException() {
	}
}
