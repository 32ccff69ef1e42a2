package merlin.builders;

import java.util.function.Supplier;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.IBehaviorAction;

import thunderheadeng.util.stat.IUrn;

/**
 * Builds a Change Behavior action from the distribution of target behaviors that its panel edits.
 */
public class ChangeBehaviorActionBuilder extends ABehaviorActionBuilder {
    private final Supplier<IUrn<Behavior>> d_distribution;

    /**
     * @param distribution gives the target behaviors as they are chosen at the time the action is
     *                     made (such as the panel's {@code getDistribution})
     */
    public ChangeBehaviorActionBuilder(MerlinData md, Supplier<IUrn<Behavior>> distribution) {
        super(md);
        d_distribution = distribution;
    }

    @Override
    protected IBehaviorAction create(MerlinData md) {
        return new ChangeBehavior(d_distribution.get());
    }

    @Override
    protected void reset() {
        // the distribution belongs to the panel
    }

    /**
     * True when at least one target behavior is chosen.
     */
    @Override
    public boolean isValid() {
        IUrn<Behavior> dist = d_distribution.get();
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
