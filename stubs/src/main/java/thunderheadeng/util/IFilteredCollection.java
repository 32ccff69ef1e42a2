// Replacement for the outside framework's thunderheadeng.util.IFilteredCollection, holding only the members the program calls.
package thunderheadeng.util;

import java.util.Collection;

/** A live view of the members of a collection that pass a filter. */
public interface IFilteredCollection<T> extends Collection<T> {
}
