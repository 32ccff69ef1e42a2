package merlin.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Settings of a tool that tell listeners when one changes. A change made while listeners are
 * being told of another is dropped, so a listener cannot start a loop of changes.
 */
public class MerlinProps {
	private final List<Consumer<Object>> d_listeners = new CopyOnWriteArrayList<>();
	private boolean d_locked = false;

	/** The listener is told the key of each changed setting. */
	public void addListener(Consumer<Object> listener) {
		d_listeners.add(listener);
	}

	/** Takes the lock for a change; false when a change is already under way. */
	protected boolean lock() {
		if (d_locked)
			return false;
		d_locked = true;
		return true;
	}

	/** Releases the lock taken by {@link #lock()}. */
	protected void release() {
		d_locked = false;
	}

	protected void firePropChanged(Object key) {
		for (Consumer<Object> listener : d_listeners)
			listener.accept(key);
	}
}
