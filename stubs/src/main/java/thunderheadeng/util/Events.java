// Replacement for the outside framework's thunderheadeng.util.Events, holding only the members the program calls.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The changes of a domain and who is told of them. Changes are collected in a batch while the
 * domain is paused; when the last pause ends the observers are told, and read the batch through
 * this object's query methods. Changes made while observers are told make the next batch.
 */
public class Events {
	public static final Object EVT_GENERAL = EventChannel.EVT_GENERAL;

	/** An observer that wants only some changes of one type. */
	private record Filtered(IEventObserver observer, Class<?> type, boolean added, boolean removed, Object[] changes) {
		boolean wants(Events events) {
			IEventRecord<?> rec = events.getEvents(type);
			return (added && rec.hasAddedObjs()) || (removed && rec.hasRemovedObjs()) || (changes.length == 0 ? events.isAffected(type) : rec.hasChangedObjs(changes));
		}
	}

	private final List<IEventObserver> d_observers = new ArrayList<>();
	private final List<Filtered> d_filtered = new ArrayList<>();
	private Map<Class<?>, EventChannel<Object>> d_pending = new LinkedHashMap<>();
	private Map<Class<?>, EventChannel<Object>> d_current = new LinkedHashMap<>();
	private int d_pause;
	private boolean d_dispatching;

	public synchronized void addObserver(IEventObserver observer) {
		d_observers.add(observer);
	}

	public synchronized void removeObserver(IEventObserver observer) {
		d_observers.remove(observer);
	}

	/**
	 * Tells the observer only of batches in which objects of the type were added (when added is
	 * set), removed (when removed is set) or had one of the changes (any change when none given).
	 */
	public synchronized void addObserverInDomain(IEventObserver observer, Class<?> type, boolean added, boolean removed, Object... changes) {
		d_filtered.add(new Filtered(observer, type, added, removed, changes));
	}

	public synchronized void removeObserverInDomain(IEventObserver observer) {
		d_filtered.removeIf(f -> f.observer == observer);
	}

	private EventChannel<Object> channel(Object obj) {
		return d_pending.computeIfAbsent(obj.getClass(), c -> new EventChannel<>());
	}

	/** Records changes of the object; with none given, a general change. */
	public void changed(Object obj, Object... changes) {
		synchronized (this) {
			channel(obj).changed(obj, changes);
		}
		flushIfIdle();
	}

	public void added(Object obj) {
		synchronized (this) {
			channel(obj).d_added.add(obj);
		}
		flushIfIdle();
	}

	public void removed(Object obj) {
		synchronized (this) {
			channel(obj).d_removed.add(obj);
		}
		flushIfIdle();
	}

	/** Holds changes back until the matching {@link #resume()}. */
	public synchronized void pause() {
		d_pause++;
	}

	public void resume() {
		synchronized (this) {
			d_pause--;
		}
		flushIfIdle();
	}

	private void flushIfIdle() {
		List<IEventObserver> observers;
		synchronized (this) {
			if (d_pause > 0 || d_dispatching || d_pending.isEmpty())
				return;
			d_dispatching = true;
		}
		try {
			while (true) {
				synchronized (this) {
					if (d_pending.isEmpty())
						break;
					d_current = d_pending;
					d_pending = new LinkedHashMap<>();
					observers = new ArrayList<>(d_observers);
					for (Filtered f : d_filtered)
						if (f.wants(this))
							observers.add(f.observer);
				}
				for (IEventObserver o : observers)
					o.update(this);
			}
		}
		finally {
			synchronized (this) {
				d_current = new LinkedHashMap<>();
				d_dispatching = false;
			}
		}
	}

	/** True when objects of the type (or a subtype) were added, removed or changed in this batch. */
	public boolean isAffected(Class<?> type) {
		for (Map.Entry<Class<?>, EventChannel<Object>> e : d_current.entrySet())
			if (type.isAssignableFrom(e.getKey()) && !e.getValue().isEmpty())
				return true;
		return false;
	}

	/** True when the object had the change in this batch. */
	public boolean isChanged(Object obj, Object change) {
		EventChannel<Object> ch = obj == null ? null : d_current.get(obj.getClass());
		return ch != null && ch.isChanged(obj, change);
	}

	/** The channels of this batch for the type and its subtypes. */
	@SuppressWarnings("unchecked")
	public <T> Collection<EventChannel<? extends T>> getAffectedChannels(Class<T> type) {
		List<EventChannel<? extends T>> list = new ArrayList<>();
		for (Map.Entry<Class<?>, EventChannel<Object>> e : d_current.entrySet())
			if (type.isAssignableFrom(e.getKey()))
				list.add((EventChannel<? extends T>) (EventChannel<?>) e.getValue());
		return list;
	}

	/** What happened in this batch to objects of the type and its subtypes. */
	@SuppressWarnings("unchecked")
	public <T> IEventRecord<T> getEvents(Class<T> type) {
		EventChannel<T> merged = new EventChannel<>();
		for (EventChannel<? extends T> ch : getAffectedChannels(type)) {
			merged.d_added.addAll(ch.d_added);
			merged.d_removed.addAll(ch.d_removed);
			ch.d_changed.forEach((o, set) -> merged.d_changed.computeIfAbsent((T) o, k -> new LinkedHashSet<>()).addAll(set));
		}
		return merged;
	}

	/** The objects of the type changed in this batch. */
	@SuppressWarnings("unchecked")
	public <T> Set<T> getChangedObjs(Class<T> type) {
		Set<T> set = new LinkedIdentityHashSet<>();
		for (EventChannel<? extends T> ch : getAffectedChannels(type))
			set.addAll(ch.d_changed.keySet());
		return set;
	}
}
