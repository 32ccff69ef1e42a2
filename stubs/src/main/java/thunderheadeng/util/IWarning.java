// Replacement for the outside framework's thunderheadeng.util.IWarning, holding only the members the program calls.
package thunderheadeng.util;

/** A warning found while doing a task. */
public interface IWarning {
	public String getMessage();
}
