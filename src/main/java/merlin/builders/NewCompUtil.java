package merlin.builders;

import merlin.actions.AddObject;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.units.UnitDouble;

/** Puts newly built egress components into the model. */
public final class NewCompUtil {
	private NewCompUtil() {
	}

	private static final double TOL = 1e-6;

	/**
	 * Adds each component to its floor, undoably, within the caller's undo step and write lock. A
	 * connector goes to the floor of the first room it joins; anything else to the highest floor at
	 * or below its lowest point (the active floor first among equals), or the lowest floor when all
	 * lie above it. A floor is made at the component's height when the model has none.
	 */
	public static void addEgressComp(MerlinData md, IEgressComp[] comps) {
		for (IEgressComp comp : comps) {
			Floor floor = getFloor(md, comp);
			AddObject.add(md, floor, floor.size(), comp);
		}
	}

	private static Floor getFloor(MerlinData md, IEgressComp comp) {
		if (comp instanceof IEgressConnector conn && conn.getConnectedComps() != null)
			for (IEgressOccupiable room : conn.getConnectedComps()) {
				Floor floor = room == null ? null : md.hierarchy.getAncestor(room, Floor.class);
				if (floor != null)
					return floor;
			}
		AABox bounds = comp.getBounds();
		double z = bounds != null && bounds.isValid() ? bounds.getMinZ() : 0;
		Floor best = null, lowest = null;
		Floor active = md.floors.getActiveFloor();
		for (Floor floor : md.floors.flatten(Floor.class)) {
			double fz = floor.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
			if (lowest == null || fz < lowest.getWorkingZ().getValue(Geometry.LENGTH_UNIT))
				lowest = floor;
			if (fz > z + TOL)
				continue;
			double bz = best == null ? Double.NEGATIVE_INFINITY : best.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
			if (best == null || fz > bz + TOL || (Math.abs(fz - bz) <= TOL && floor == active))
				best = floor;
		}
		if (best != null)
			return best;
		if (lowest != null)
			return lowest;
		Floor floor = Floor.atHeight(new UnitDouble(z, Geometry.LENGTH_UNIT));
		AddObject.add(md, md.floors, md.floors.size(), floor);
		return floor;
	}
}
