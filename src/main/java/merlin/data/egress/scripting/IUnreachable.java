package merlin.data.egress.scripting;

import merlin.data.IMerlinObj;
import merlin.data.egress.SimError;

/**
 * What keeps an occupant from reaching a destination, told as the simulation error to report.
 */
public interface IUnreachable {
	/**
	 * The error to report for the object (an occupant or an occupant source) that cannot reach
	 * the destination.
	 */
	public SimError getError(IMerlinObj source);
}
