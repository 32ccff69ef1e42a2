// Replacement for the outside framework's filtered collection view, used by theUtil.filter.
package thunderheadeng.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.function.Predicate;

/** The members of a source collection that pass a test, cast to T; reads go through to the source. */
class FilteredCollection<T> extends AbstractSet<T> implements IFilteredCollection<T> {
	private final Collection<?> d_src;
	private final Predicate<Object> d_test;

	FilteredCollection(Collection<?> src, Predicate<Object> test) {
		d_src = src;
		d_test = test;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Iterator<T> iterator() {
		return (Iterator<T>) d_src.stream().filter(d_test).iterator();
	}

	@Override
	public int size() {
		return (int) d_src.stream().filter(d_test).count();
	}

	@Override
	public boolean isEmpty() {
		return d_src.stream().noneMatch(d_test);
	}

	@Override
	public boolean contains(Object o) {
		return d_test.test(o) && d_src.contains(o);
	}
}
