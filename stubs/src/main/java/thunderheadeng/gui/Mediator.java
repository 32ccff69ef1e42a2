// Replacement for the outside framework's thunderheadeng.gui.Mediator, holding only the members the program calls.
package thunderheadeng.gui;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import thunderheadeng.util.Events;

/** A domain of objects: it carries the events of its objects to their observers. */
public abstract class Mediator implements Serializable {
	private static final long serialVersionUID = 1L;
	private transient Events d_events = new Events();

	public Events getEvents() {
		return d_events;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		d_events = new Events();
	}
}
