/*
 * Replaces a stored speed modifier with the current SpeedModifier of the same type, whose single
 * value is wrapped in a ConstVariant.
 */
package merlin.legacy.v0029.data.egress.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.value.ConstVariant;

public class SpeedModifier implements Serializable {
	static final long serialVersionUID = 9023722890099195129L;
	
	public merlin.data.egress.geom.SpeedModifier.Type type;
	public UnitDouble value;

	private Object readResolve() throws ObjectStreamException {
		return new merlin.data.egress.geom.SpeedModifier(type, new ConstVariant(value));
	}
}
