/*
 * Converts an old blockage into the v0151 EgressBlockage when deserialized. Its on/off schedule,
 * an initial state plus timed events, is first turned into a boolean variant via EgressState. That
 * variant is combined with the stored speed factor to produce the new blockage's speed modifier,
 * while face id, texture and stored name carry over.
 */
package merlin.legacy.v0029.data.egress.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import merlin.data.NamedMerlinObj;
import merlin.data.material.Material;
import merlin.legacy.ILegacyMerlinObjStub;

import thunderheadeng.util.value.IVariant;

public class EgressBlockage extends NamedMerlinObj implements Serializable, ILegacyMerlinObjStub {
	static final long serialVersionUID = 1L;
	
	
	private int d_faceId;
	private double d_speedFactor;
	
	private boolean d_initState;
	private EgressScript.TimeBasedEvent[] d_timing;
	
	private Material d_texture;
	
	
	private Object readResolve() throws ObjectStreamException {
		final IVariant<Boolean> state;
		{
			// A temporary EgressState is filled only to reuse its conversion, and its result is
			// cast to a boolean variant.
			EgressState legState = new EgressState();
			legState.initState = d_initState;
			legState.timing = d_timing;
			state = (IVariant<Boolean>) legState.readResolve();
		}

		merlin.legacy.v0151.data.egress.geom.EgressBlockage blkg = new merlin.legacy.v0151.data.egress.geom.EgressBlockage(getStoredName());
		blkg.d_faceId = d_faceId;
		blkg.d_speedModifier = merlin.legacy.v0151.data.egress.geom.EgressBlockage.convertLegacyFactor(d_speedFactor, state);
		blkg.d_texture = d_texture;
		return blkg;
	}
}
