package merlin.data;

import javax.vecmath.Point3d;

import thunderheadeng.units.UnitDouble;

/** An object that faces a direction in the plan. */
public interface IOrientable {
	/** Turns the object to face the target point. */
	public void setOrientTarget(Point3d target);

	/** Turns the object to the angle. */
	public void setOrient(UnitDouble angle);

	/** True when the object may face the angle. */
	public boolean isValidOrient(UnitDouble angle);
}
