// Replacement for the outside framework's thunderheadeng.geometry.search.IResult, holding only the members the program calls.
package thunderheadeng.geometry.search;

/** Receives the objects a search finds, with how each lies relative to the tested region. */
@FunctionalInterface
public interface IResult<T> {
	public void mark(T obj, Containment ctmt);
}
