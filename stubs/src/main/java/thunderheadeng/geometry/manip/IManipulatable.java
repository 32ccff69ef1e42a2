// Replacement for the outside framework's thunderheadeng.geometry.manip.IManipulatable, holding only the members the program calls.
package thunderheadeng.geometry.manip;

import java.util.function.Consumer;

/** A geometry that offers grips for editing it. */
public interface IManipulatable {
	public void generateManipHandles(Consumer<? super IHandle> handles);
}
