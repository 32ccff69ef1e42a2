package merlin.builders;

import java.util.function.Supplier;

import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.IBehaviorAction;

import thunderheadeng.util.stat.IUrn;

/**
 * Builds a Change Profile action from the distribution of target profiles that its panel edits.
 */
public class ChangeProfileActionBuilder extends ABehaviorActionBuilder {
    private final Supplier<IUrn<OccProfile>> d_distribution;

    /**
     * @param distribution gives the target profiles as they are chosen at the time the action is
     *                     made (such as the panel's {@code getDistribution})
     */
    public ChangeProfileActionBuilder(MerlinData md, Supplier<IUrn<OccProfile>> distribution) {
        super(md);
        d_distribution = distribution;
    }

    @Override
    protected IBehaviorAction create(MerlinData md) {
        return new ChangeProfile(d_distribution.get());
    }

    @Override
    protected void reset() {
        // the distribution belongs to the panel
    }

    /**
     * True when at least one target profile is chosen.
     */
    @Override
    public boolean isValid() {
        IUrn<OccProfile> dist = d_distribution.get();
        return dist != null && !dist.getWeights().isEmpty();
    }

    @Override
    protected String getName(MerlinData md) {
        return create(md).getName();
    }

    @Override
    protected boolean mustBeLast(MerlinData md) {
        return create(md).mustBeLast();
    }
}
