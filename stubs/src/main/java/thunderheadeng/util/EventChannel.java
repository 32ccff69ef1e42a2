// Replacement for the outside framework's thunderheadeng.util.EventChannel, holding only the members the program calls.
package thunderheadeng.util;

import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** The changes of one batch to the objects of one class: added, removed, and changed with what changed. */
public class EventChannel<T> implements IEventRecord<T> {
	/** A change that says only that something about the object changed. */
	public static final Object EVT_GENERAL = new Object() {
		@Override
		public String toString() {
			return "EVT_GENERAL";
		}
	};

	final Set<T> d_added = new LinkedIdentityHashSet<>();
	final Set<T> d_removed = new LinkedIdentityHashSet<>();
	final Map<T, Set<Object>> d_changed = new IdentityHashMap<>();

	@Override
	public boolean hasAddedObjs() {
		return !d_added.isEmpty();
	}

	@Override
	public boolean hasRemovedObjs() {
		return !d_removed.isEmpty();
	}

	@Override
	public Set<T> getRemovedObjs() {
		return d_removed;
	}

	public Set<T> getAddedObjs() {
		return d_added;
	}

	@Override
	public boolean hasChangedObjs(Object... changes) {
		for (Set<Object> set : d_changed.values())
			for (Object c : changes)
				if (set.contains(c))
					return true;
		return false;
	}

	@Override
	public boolean containsChange(Object change) {
		return hasChangedObjs(change);
	}

	boolean isChanged(Object obj, Object change) {
		Set<Object> set = d_changed.get(obj);
		return set != null && set.contains(change);
	}

	void changed(T obj, Object... changes) {
		Set<Object> set = d_changed.computeIfAbsent(obj, k -> new LinkedHashSet<>());
		for (Object c : changes)
			set.add(c);
		if (changes.length == 0)
			set.add(EVT_GENERAL);
	}

	boolean isEmpty() {
		return d_added.isEmpty() && d_removed.isEmpty() && d_changed.isEmpty();
	}
}
