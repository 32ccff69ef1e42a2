/*
 * Holds a named, nestable group of VehicleShape objects and seeds it with a default wheelchair
 * shape and a default bed shape. The no-argument constructor, reset, and loading from a group that
 * turns out empty all add these defaults. loadFrom and reset wrap their steps between pauseUpdates
 * and resumeUpdates, so the load or clear and the added defaults happen as one batch.
 */
package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.TypeFilter;

public class VehicleShapeComp extends Composite<VehicleShape>
{
    static final long serialVersionUID = 1L;

    /**
     * Only this constructor seeds the defaults; the named constructor, used by newGroup, starts
     * subgroups with no shapes.
     */
    public VehicleShapeComp()
    {
        this(Intl.intl("Vehicle Shapes"));

        addDefault();
    }

    public VehicleShapeComp(String name)
    {
        super(name);
    }



    /**
     * Accepts both individual shapes and nested shape groups.
     */
    private static final Predicate<IMerlinObj> s_filter = new TypeFilter(VehicleShape.class, VehicleShapeComp.class);

    @Override
    public Predicate<IMerlinObj> getFilter()
    {
        return s_filter;
    }

    @Override
    public Composite<?> newGroup(String name)
    {
        return new VehicleShapeComp(name);
    }

    /**
     * The wheelchair keeps the default zero occupant offset and disallows sideways movement; the
     * bed shifts the occupant model by (-0.15, 0, 0.9) m and allows it.
     */
    public void addDefault()
    {
        final VehicleShape defaultWheelchair = new VehicleShape();
        defaultWheelchair.set(VehicleShape.PROP_NAME, Intl.intl("Default Wheelchair"));
        defaultWheelchair.set(VehicleShape.PROP_POINTS, VehicleShape.POINTS_DEFAULT_WHEELCHAIR);
        defaultWheelchair.set(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS, VehicleShape.ATTACHED_AGENTS_POSITIONS_DEFAULT_WHEELCHAIR);
        defaultWheelchair.set(VehicleShape.PROP_ANIM_TAGS, VehicleShape.AnimType.WHEELCHAIR.tags);
        defaultWheelchair.set(VehicleShape.PROP_MODEL, new ResourceAvatar("props/Wheelchair/Wheelchair.bea"));
        defaultWheelchair.set(VehicleShape.PROP_ALLOW_LATERAL, false);

        add(defaultWheelchair);

        final VehicleShape defaultBed = new VehicleShape();
        defaultBed.set(VehicleShape.PROP_NAME, Intl.intl("Default Bed"));
        defaultBed.set(VehicleShape.PROP_POINTS, VehicleShape.POINTS_DEFAULT_BED_TWO_NURSES);
        defaultBed.set(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS, VehicleShape.ATTACHED_AGENTS_POSITIONS_DEFAULT_BED_TWO_NURSES);
        defaultBed.set(VehicleShape.PROP_ANIM_TAGS, VehicleShape.AnimType.BED.tags);
        defaultBed.set(VehicleShape.PROP_MODEL, new ResourceAvatar("props/HospitalBed02/HospitalBed02.bea"));
        defaultBed.set(VehicleShape.PROP_OCCAVATAR_OFFSET, new UnitPoint3D(-0.15, 0, 0.9, SI.METER));
        defaultBed.set(VehicleShape.PROP_ALLOW_LATERAL, true);

        add(defaultBed);
    }

    public void loadFrom(VehicleShapeComp vShapeComp)
    {
        pauseUpdates();
        super.loadFrom(vShapeComp);
        // Only a group that ends up with no shapes gets the defaults, so loaded shapes are never
        // mixed with them.
        if (isEmpty())
        {
            addDefault();
        }
        resumeUpdates();
    }

    @Override
    public void loadFrom(Composite<VehicleShape> obj)
    {
        // The assert runs only with assertions enabled; otherwise a different Composite fails at
        // the cast with ClassCastException.
        assert obj instanceof VehicleShapeComp;
        loadFrom((VehicleShapeComp) obj);
    }

    @Override
    public void reset()
    {
        pauseUpdates();
        super.reset();
        // Defaults are added after super.reset, inside the same paused-update batch.
        addDefault();
        resumeUpdates();
    }

    @Override
    public String getNewGroupName()
    {
        return Intl.intl("Vehicle Shape Group");
    }
}
