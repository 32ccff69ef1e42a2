// Replacement for the outside framework's thunderheadeng.util.SetMetrics, holding only the members the program calls.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

/** A set of objects (compared by identity, in insertion order) asked about by type. */
public class SetMetrics implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** Selects members. */
	public interface IFilter<T> {
		/** The member as a T, or null when it is not selected. */
		public T accept(Object obj);
	}

	/** Selects the members of a type. */
	public static class DefFilter<T> implements IFilter<T> {
		private final Class<?> d_type;

		public DefFilter(Class<?> type) {
			d_type = type;
		}

		@Override
		@SuppressWarnings("unchecked")
		public T accept(Object obj) {
			return d_type.isInstance(obj) ? (T) obj : null;
		}
	}

	private LinkedIdentityHashSet<Object> d_set = new LinkedIdentityHashSet<>();

	public boolean add(Object obj) {
		return d_set.add(obj);
	}

	public boolean remove(Object obj) {
		return d_set.remove(obj);
	}

	public boolean contains(Object obj) {
		return d_set.contains(obj);
	}

	public boolean isEmpty() {
		return d_set.isEmpty();
	}

	public <T> boolean isEmpty(IFilter<T> f) {
		for (Object o : d_set)
			if (f.accept(o) != null)
				return false;
		return true;
	}

	/** True when some member is of the type and passes the test. */
	@SuppressWarnings("unchecked")
	public <T> boolean containsAny(Class<T> type, java.util.function.Predicate<? super T> test) {
		for (Object o : d_set)
			if (type.isInstance(o) && test.test((T) o))
				return true;
		return false;
	}

	/** The number of members of any of the types. */
	public int getNum(Class<?>... types) {
		return filter(types).size();
	}

	/** The members of any of the types. */
	@SuppressWarnings("unchecked")
	public <T> Set<T> filter(Class<?>... types) {
		Set<T> result = new LinkedIdentityHashSet<>();
		for (Object o : d_set)
			for (Class<?> t : types)
				if (t.isInstance(o)) {
					result.add((T) o);
					break;
				}
		return result;
	}

	public <T> Set<T> filter(IFilter<T> f) {
		Set<T> result = new LinkedIdentityHashSet<>();
		for (Object o : d_set) {
			T t = f.accept(o);
			if (t != null)
				result.add(t);
		}
		return result;
	}

	/** True when every member is of one of the types. */
	public boolean isExclusive(Class<?>... types) {
		return filter(types).size() == d_set.size();
	}

	/** The members. */
	public Collection<Object> flatten() {
		return new LinkedIdentityHashSet<>(d_set);
	}

	/** The objects in one of the two sets and not the other. */
	public Set<Object> difference(SetMetrics other) {
		Set<Object> diff = new LinkedIdentityHashSet<>();
		for (Object o : d_set)
			if (!other.d_set.contains(o))
				diff.add(o);
		for (Object o : other.d_set)
			if (!d_set.contains(o))
				diff.add(o);
		return diff;
	}

	@Override
	public SetMetrics clone() {
		try {
			SetMetrics c = (SetMetrics) super.clone();
			c.d_set = new LinkedIdentityHashSet<>(d_set);
			return c;
		}
		catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SetMetrics s && s.d_set.equals(d_set);
	}

	@Override
	public int hashCode() {
		return d_set.size();
	}

	@Override
	public String toString() {
		return d_set.toString();
	}
}
