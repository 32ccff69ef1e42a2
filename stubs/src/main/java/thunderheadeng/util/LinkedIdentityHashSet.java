// Replacement for the outside framework's thunderheadeng.util.LinkedIdentityHashSet, holding only the members the program calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** A set that compares members by identity and keeps them in insertion order. */
public class LinkedIdentityHashSet<T> extends AbstractSet<T> implements Serializable {
	private static final long serialVersionUID = 1L;
	private final LinkedHashMap<Key, T> d_map = new LinkedHashMap<>();

	/** Identity wrapper used as the map key. */
	private static final class Key implements Serializable {
		private static final long serialVersionUID = 1L;
		final Object obj;

		Key(Object obj) {
			this.obj = obj;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Key k && k.obj == obj;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(obj);
		}
	}

	public LinkedIdentityHashSet() {
	}

	public LinkedIdentityHashSet(Collection<? extends T> c) {
		addAll(c);
	}

	@Override
	public boolean add(T t) {
		Key k = new Key(t);
		if (d_map.containsKey(k))
			return false;
		d_map.put(k, t);
		return true;
	}

	@Override
	public boolean contains(Object o) {
		return d_map.containsKey(new Key(o));
	}

	@Override
	public boolean remove(Object o) {
		Key k = new Key(o);
		if (!d_map.containsKey(k))
			return false;
		d_map.remove(k);
		return true;
	}

	@Override
	public Iterator<T> iterator() {
		Iterator<Map.Entry<Key, T>> it = d_map.entrySet().iterator();
		return new Iterator<T>() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public T next() {
				return it.next().getValue();
			}

			@Override
			public void remove() {
				it.remove();
			}
		};
	}

	@Override
	public int size() {
		return d_map.size();
	}

	@Override
	public void clear() {
		d_map.clear();
	}
}
