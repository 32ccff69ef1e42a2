// Replacement for the outside framework's thunderheadeng.util.LinkedIdentityHashMap, holding only the members the program calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A map that compares keys by identity and keeps them in insertion order. */
public class LinkedIdentityHashMap<K, V> extends AbstractMap<K, V> implements Serializable {
	private static final long serialVersionUID = 1L;
	private final LinkedHashMap<Key<K>, V> d_map = new LinkedHashMap<>();

	/** Identity wrapper used as the inner map's key. */
	private static final class Key<K> implements Serializable {
		private static final long serialVersionUID = 1L;
		final K obj;

		Key(K obj) {
			this.obj = obj;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Key<?> k && k.obj == obj;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(obj);
		}
	}

	public LinkedIdentityHashMap() {
	}

	/** A map holding the entries of m, in m's order. */
	public LinkedIdentityHashMap(Map<? extends K, ? extends V> m) {
		if (m != null)
			putAll(m);
	}

	@Override
	public V put(K key, V value) {
		return d_map.put(new Key<>(key), value);
	}

	@Override
	public V get(Object key) {
		return d_map.get(new Key<>(key));
	}

	@Override
	public boolean containsKey(Object key) {
		return d_map.containsKey(new Key<>(key));
	}

	@Override
	public V remove(Object key) {
		return d_map.remove(new Key<>(key));
	}

	@Override
	public int size() {
		return d_map.size();
	}

	@Override
	public void clear() {
		d_map.clear();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				Iterator<Map.Entry<Key<K>, V>> it = d_map.entrySet().iterator();
				return new Iterator<Map.Entry<K, V>>() {
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public Map.Entry<K, V> next() {
						Map.Entry<Key<K>, V> e = it.next();
						return new AbstractMap.SimpleEntry<K, V>(e.getKey().obj, e.getValue()) {
							private static final long serialVersionUID = 1L;

							@Override
							public V setValue(V value) {
								super.setValue(value);
								return e.setValue(value);
							}
						};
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
		};
	}
}
