package merlin.data.egress.elevators;

import merlin.data.egress.geom.IEgressComp;

/**
 * A part of an elevator: a level room or an elevator door. Its geometry follows the elevator and
 * cannot be edited on its own.
 */
public interface IElevatorComp extends IEgressComp {
	public boolean getModificationsAllowed();
}
