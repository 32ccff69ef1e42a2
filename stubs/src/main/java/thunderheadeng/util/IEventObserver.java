// Replacement for the outside framework's thunderheadeng.util.IEventObserver, holding only the members the program calls.
package thunderheadeng.util;

/** Told of each batch of changes of a domain. */
@FunctionalInterface
public interface IEventObserver {
	public void update(Events events);
}
