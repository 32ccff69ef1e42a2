/*
 * Turns a stored on/off schedule into a boolean variant built from the initial state plus one
 * entry per timed event, in stored order.
 */
package merlin.legacy.v0029.data.egress.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import thunderheadeng.util.value.DiscreteVariant;
import thunderheadeng.util.value.VariantUtil;

public class EgressState implements Serializable {
	static final long serialVersionUID = 1L;
	
	public boolean initState;
	public EgressScript.TimeBasedEvent[] timing;
	
	protected Object readResolve() throws ObjectStreamException {
		DiscreteVariant.Entry<Boolean>[] ents = new DiscreteVariant.Entry[timing.length];
		for(int i=0; i<timing.length; i++) {
			EgressScript.TimeBasedEvent te = timing[i];
			// Only an activation event maps to true and every other type to false, so events
			// "activate at 10" and another type at 20 give entries (10, true) and (20, false).
			Boolean val= te.type == EgressScript.EventType.BLOCKAGE_ACTIVATE;
			ents[i] = new DiscreteVariant.Entry(te.time, val);
		}
		return VariantUtil.newVariant(initState, ents);
	}
}
