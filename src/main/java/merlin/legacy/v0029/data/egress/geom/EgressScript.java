package merlin.legacy.v0029.data.egress.geom;

import java.io.Serializable;

/** The timed events that blockages and doors of older files were switched by. */
public final class EgressScript {
	private EgressScript() {
	}

	/** What an event does. */
	public enum EventType {
		BLOCKAGE_ACTIVATE,
		BLOCKAGE_DEACTIVATE,
	}

	/** An event at a time (seconds from the start). */
	public static class TimeBasedEvent implements Serializable {
		static final long serialVersionUID = 1L;

		public EventType type;
		public double time;
	}
}
