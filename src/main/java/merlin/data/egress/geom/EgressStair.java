package merlin.data.egress.geom;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.units.UnitDouble;

/**
 * A stair of an older file: a corridor from an edge of one room to an edge of another, which
 * keeps the rise and run the file gave it.
 */
public class EgressStair extends EgressCorridor {
	private static final long serialVersionUID = 1L;

	private final UnitDouble d_rise;
	private final UnitDouble d_run;

	public EgressStair(String name, IEgressOccupiable conn1, IEgressOccupiable conn2, LineSeg attachedEdge1, LineSeg attachedEdge2,
			UnitDouble rise, UnitDouble run, Point3d[] boundary) {
		super(name, conn1, conn2, attachedEdge1, attachedEdge2, boundary);
		d_rise = rise;
		d_run = run;
	}

	/** The height the stair climbs. */
	public UnitDouble getRise() {
		return d_rise;
	}

	/** The horizontal distance the stair covers. */
	public UnitDouble getRun() {
		return d_run;
	}
}
