package merlin.builders;

import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.DestroyAttractor;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.attractors.Attractor;

/**
 * Builds a Destroy Trigger action: the trigger templates whose triggers the occupant made are to
 * go.
 */
public class DestroyAttractorActionBuilder extends ABehaviorActionBuilder {

    public DestroyAttractorActionBuilder(MerlinData md) {
        super(md);
    }

    public Set<Attractor> getAttractors() {
        return get(DestroyAttractor.PROP_ATTRACTORS);
    }

    public void setAttractors(Set<Attractor> attractors) {
        set(DestroyAttractor.PROP_ATTRACTORS, attractors);
    }

    @Override
    protected IBehaviorAction create(MerlinData md) {
        return new DestroyAttractor(getAttractors());
    }

    @Override
    protected void reset() {
        // the choices stay for the next action
    }

    /**
     * True when at least one trigger is chosen.
     */
    @Override
    public boolean isValid() {
        return !getAttractors().isEmpty();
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
