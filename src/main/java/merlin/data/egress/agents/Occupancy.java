package merlin.data.egress.agents;

import merlin.Intl;
import merlin.data.egress.geom.IEgressOccupiable;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/** The occupants of a room when it was asked: how many, on how much floor area, and its capacity. */
public class Occupancy {
	/** The number of occupants placed in the room. */
	public final int count;
	/** The floor area of the room. */
	public final UnitDouble area;
	/** The capacity of the room, or null when it has no capacity limit. */
	public final IOccCount capacity;

	public Occupancy(IEgressOccupiable room) {
		count = room.getOccupants().size();
		area = room.getArea();
		capacity = room.getCapacityEnabled() ? room.getCapacity() : null;
	}

	/** Occupants per square metre; 0 for a room without area. */
	public double getDensity() {
		double a = area == null ? 0.0 : area.getValue(SI.METER.pow(2));
		return a > 0 ? count / a : 0.0;
	}

	/** True when a capacity limit applies and the room holds more occupants than it. */
	public boolean isOverCapacity() {
		return capacity != null && count > capacity.getCount();
	}

	@Override
	public String toString() {
		String s = String.format(Intl.intl("%d occupants, %.2f pers/m\u00b2"), count, getDensity());
		return capacity == null ? s : s + String.format(Intl.intl(", capacity %d"), capacity.getCount());
	}
}
