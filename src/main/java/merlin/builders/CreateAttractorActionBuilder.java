package merlin.builders;

import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.attractors.Attractor;

import thunderheadeng.geometry.GeomConstants;

/**
 * Builds a Create Trigger action: the trigger templates to place and where. A fixed location not
 * yet chosen is the origin, facing +Z; the action finds its room once it is in the model.
 */
public class CreateAttractorActionBuilder extends ABehaviorActionBuilder {

    public CreateAttractorActionBuilder(MerlinData md) {
        super(md);
    }

    public Set<Attractor> getAttractors() {
        return get(CreateAttractor.PROP_ATTRACTORS);
    }

    public void setAttractors(Set<Attractor> attractors) {
        set(CreateAttractor.PROP_ATTRACTORS, attractors);
    }

    public CreateAttractor.LocationMode getLocationMode() {
        return get(CreateAttractor.PROP_LOCATION);
    }

    public void setLocationMode(CreateAttractor.LocationMode mode) {
        set(CreateAttractor.PROP_LOCATION, mode);
    }

    @Override
    protected IBehaviorAction create(MerlinData md) {
        Point3d loc = get(CreateAttractor.PROP_FIXED_LOCATION);
        Vector3d normal = get(CreateAttractor.PROP_FIXED_LOCATION_NORMAL);
        return new CreateAttractor(getAttractors(), getLocationMode(), loc == null ? new Point3d() : new Point3d(loc),
                get(CreateAttractor.PROP_FIXED_LOCATION_ROOM), normal == null ? GeomConstants.VEC3D_ZPOS : normal);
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
