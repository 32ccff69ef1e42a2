// Replacement for the outside framework's thunderheadeng.util.MutableInt, holding only the members the program calls.
package thunderheadeng.util;

/** An int that lambdas can change. */
public class MutableInt {
	public int val;

	public MutableInt(int val) {
		this.val = val;
	}
}
