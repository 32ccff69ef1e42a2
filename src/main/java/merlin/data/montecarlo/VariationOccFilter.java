package merlin.data.montecarlo;

import java.io.Serializable;
import java.util.Set;

import merlin.data.IMerlinObj;
import merlin.util.MerlinUtil;

/**
 * The occupants of some occupant groups, and what the variations randomize for them (in addition
 * to what the Monte Carlo settings randomize for all occupants).
 *
 * @param groups the occupant groups whose occupants the filter selects
 */
public record VariationOccFilter(Set<IMerlinObj> groups, boolean randomizePositions, boolean randomizeProperties, boolean randomizeProfiles)
		implements Serializable {
	private static final long serialVersionUID = 1L;

	public VariationOccFilter {
		groups = Set.copyOf(groups);
	}

	@Override
	public String toString() {
		return MerlinUtil.formatNamedSet(groups, "");
	}
}
