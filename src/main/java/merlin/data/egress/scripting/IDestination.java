package merlin.data.egress.scripting;

import java.util.Collection;

import merlin.data.egress.geom.IEgressComp;

/**
 * Where a destination action sends an occupant. Two destinations are equal when they send the
 * occupant to the same place.
 */
public interface IDestination {
	/**
	 * Null when an occupant in source can reach the destination; otherwise what to report.
	 */
	public IUnreachable getUnreachable(IEgressComp source);

	/**
	 * The components in which the occupant's trip to the destination ends.
	 */
	public Collection<? extends IEgressComp> getExitComponents() throws Exception;
}
