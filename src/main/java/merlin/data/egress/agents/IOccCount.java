package merlin.data.egress.agents;

import java.io.Serializable;

/** A number of occupants, such as the capacity of a room. */
public interface IOccCount extends Serializable {
	/** The number of occupants. */
	public int getCount();
}
