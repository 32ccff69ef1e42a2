// Replacement for the outside framework's thunderheadeng.util.IFilteredCollection, holding only the members the program calls.
package thunderheadeng.util;

import java.util.Set;

/** A live view of the (distinct) members of a collection that pass a filter. */
public interface IFilteredCollection<T> extends Set<T> {
}
