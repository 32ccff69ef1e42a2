/*
 * Collects the destination for a go-to behavior action, which can be a waypoint in a room,
 * elevators with a target floor, a set of rooms, exits, queues or occupant targets. Each kind has
 * its own fields, and each typed setter both stores its argument and switches d_type, so the
 * selections for other kinds stay in place and come back if the type is switched back. Every
 * change runs between lock and release and fires DEST_CHANGED and VALIDITY between pause and
 * resume. isValid, validate and create then switch on d_type to check, confirm and build the
 * matching action.
 */
package merlin.builders;

import java.awt.Component;
import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.queues.IGotoQueueDestination;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Predicates;

public class GotoActionBuilder
        extends
        ABehaviorActionBuilder
{

    public static final Object DEST_CHANGED;
    public static final Object ARRIVE_RADIUS_CHANGED;
    static
    {
        DEST_CHANGED = "GotoActionBuilder.DEST_CHANGED";
        ARRIVE_RADIUS_CHANGED = "GotoActionBuilder.ARRIVE_RADIUS_CHANGED";
    }

    /**
     * Selects which destination fields create() reads; each constant maps to one action class.
     */
    public static enum Type
    {
        WAYPOINT,
        ELEVATORS,
        ROOMS,
        EXITS,
        QUEUES,
        OCC_TARGETS
    }

    private Type d_type;
    /**
     * Waypoint destination, made of a room, its normal and a point; only the WAYPOINT branch of
     * create reads these.
     */
    private IEgressOccupiable d_room;
    private Vector3d d_roomNormal;
    private UnitPoint3D d_loc;
    /**
     * Passed only to the waypoint action; other destination kinds ignore it.
     */
    private UnitDouble d_arriveRad;
    private Set<Elevator> d_elevators;
    private Floor d_targetFloor;
    private Set<IEgressOccupiable> d_rooms;
    /**
     * Fixed at construction; handed to GotoRooms and consulted by isValid through
     * GotoRooms.getAnyAllowed.
     */
    private final Predicate<? super IEgressOccupiable> d_roomsFilter;
    private Set<OccTarget> d_occTargets;
    private Set<EgressDoor> d_exits;
    private Set<IGotoQueueDestination> d_queues;

    public GotoActionBuilder(
            MerlinData md,
            Type initialType
    )
    {
        // The default filter accepts every occupiable.
        this(
                md,
                initialType,
                Predicates.alwaysTrue()
        );
    }

    public GotoActionBuilder(
            MerlinData md,
            Type initialType,
            Predicate<? super IEgressOccupiable> roomsFilter
    )
    {
        super(md);
        d_type = initialType;
        d_room = null;
        // With these defaults (normal +Z, location at the origin, 1.5 m radius, empty sets),
        // ELEVATORS, EXITS and OCC_TARGETS are valid at once, while WAYPOINT needs a room and
        // QUEUES needs a queue.
        d_roomNormal = GeomConstants.VEC3D_ZPOS;
        d_loc = new UnitPoint3D(
                0.0,
                0.0,
                0.0,
                SI.METER
        );
        d_arriveRad = new UnitDouble(
                1.5,
                SI.METER
        );
        d_elevators = Collections.emptySet();
        d_targetFloor = null;
        d_rooms = Collections.emptySet();
        d_occTargets = Collections.emptySet();
        d_roomsFilter = roomsFilter;
        d_exits = Collections.emptySet();
        d_queues = Collections.emptySet();
    }

    public void setType(
            Type type
    )
    {
        // Only the selector changes; the stored destinations for every kind are kept.
        if (type == d_type)
        {
            return;
        }

        if (!lock())
        {
            return;
        }

        d_type = type;

        pause();

        // VALIDITY is fired too because isValid depends on d_type.
        firePropChanged(DEST_CHANGED);
        firePropChanged(VALIDITY);

        resume();

        release();
    }

    public void setElevatorDest(
            Set<Elevator> elevators
    )
    {
        // Sets are compared with equals, so an equal but distinct set is ignored while the type
        // already matches. The argument must be non-null because equals is called on it. A call
        // while another type is active switches the type even if the set equals the stored one.
        if (
                d_type == Type.ELEVATORS
                        && elevators.equals(d_elevators)
        )
        {
            return;
        }

        if (!lock())
        {
            return;
        }

        d_type = Type.ELEVATORS;
        d_elevators = elevators;

        pause();

        firePropChanged(DEST_CHANGED);
        firePropChanged(VALIDITY);

        resume();

        release();
    }

    public void setFloorDest(
            Floor floor
    )
    {
        // The floor is compared by reference; it shares the ELEVATORS type with the elevator set,
        // and setting either one keeps the other.
        if (
                d_type == Type.ELEVATORS
                        && d_targetFloor == floor
        )
        {
            return;
        }

        if (!lock())
        {
            return;
        }

        d_type = Type.ELEVATORS;
        d_targetFloor = floor;

        pause();

        firePropChanged(DEST_CHANGED);
        firePropChanged(VALIDITY);

        resume();

        release();
    }

    public void setQueueDest(
            Set<IGotoQueueDestination> queues
    )
    {
        if (
                d_type == Type.QUEUES
                        && queues.equals(d_queues)
        )
        {
            return;
        }

        if (!lock())
        {
            return;
        }

        d_type = Type.QUEUES;
        // The caller's set is kept by reference, like the rooms, targets and exits sets below.
        d_queues = queues;

        pause();

        firePropChanged(DEST_CHANGED);
        firePropChanged(VALIDITY);

        resume();

        release();
    }

    public Predicate<? super IEgressOccupiable> getRoomsFilter()
    {
        return d_roomsFilter;
    }

    public void setRoomsDest(
            Set<IEgressOccupiable> rooms
    )
    {

        if (
                d_type == Type.ROOMS
                        && rooms.equals(d_rooms)
        )
        {
            return;
        }

        if (!lock())
        {
            return;
        }

        d_type = Type.ROOMS;
        d_rooms = rooms;

        pause();

        firePropChanged(DEST_CHANGED);
        firePropChanged(VALIDITY);

        resume();

        release();
    }

    public void setOccTargetsDest(
            Set<OccTarget> targets
    )
    {

        if (
                d_type == Type.OCC_TARGETS
                        && targets.equals(d_occTargets)
        )
        {
            return;
        }

        if (!lock())
        {
            return;
        }

        d_type = Type.OCC_TARGETS;
        d_occTargets = targets;

        pause();

        firePropChanged(DEST_CHANGED);
        firePropChanged(VALIDITY);

        resume();

        release();
    }

    public void setExitsDest(
            Set<EgressDoor> exits
    )
    {
        if (
                d_type == Type.EXITS
                        && exits.equals(d_exits)
        )
        {
            return;
        }

        if (!lock())
        {
            return;
        }

        d_type = Type.EXITS;
        d_exits = exits;

        pause();

        firePropChanged(DEST_CHANGED);
        firePropChanged(VALIDITY);

        resume();

        release();
    }

    public void setWaypointDest(
            IEgressOccupiable room,
            Vector3d roomNorm,
            UnitPoint3D loc
    )
    {
        // The room is compared by reference, the point and normal by equals; changing any one of
        // the three stores all three.
        if (
                d_type == Type.WAYPOINT
                        && d_room == room
                        && d_loc.equals(loc)
                        && d_roomNormal.equals(roomNorm)
        )
        {
            return;
        }
        if (!lock())
        {
            return;
        }

        d_type = Type.WAYPOINT;
        d_room = room;
        d_loc = loc;
        d_roomNormal = roomNorm;

        pause();

        firePropChanged(DEST_CHANGED);
        firePropChanged(VALIDITY);

        resume();

        release();
    }

    public Type getType()
    {
        return d_type;
    }

    public Set<Elevator> getElevators()
    {
        return d_elevators;
    }

    public Floor getTargetFloor()
    {
        return d_targetFloor;
    }

    public Set<IEgressOccupiable> getRooms()
    {
        return d_rooms;
    }

    public Set<OccTarget> getOccTargets()
    {
        return d_occTargets;
    }

    public Set<EgressDoor> getExits()
    {
        return d_exits;
    }

    public UnitPoint3D getDestLoc()
    {
        return d_loc;
    }

    public Vector3d getRoomNormal()
    {
        return d_roomNormal;
    }

    public IEgressOccupiable getRoom()
    {
        return d_room;
    }

    public Set<IGotoQueueDestination> getQueues()
    {
        return d_queues;
    }

    public void setArriveRadius(
            UnitDouble rad
    )
    {
        // No early return for an unchanged radius and no VALIDITY event, since isValid does not
        // read the radius; the type is left as it is.
        if (!lock())
        {
            return;
        }

        d_arriveRad = rad;

        firePropChanged(ARRIVE_RADIUS_CHANGED);

        release();
    }

    public UnitDouble getArriveRadius()
    {
        return d_arriveRad;
    }

    @Override
    public boolean isValid()
    {
        switch (d_type)
        {
            case WAYPOINT:
                return d_room != null;

            case ELEVATORS:
                // Elevators, exits and occupant targets count as valid even when their sets are
                // empty.
                return true;

            case ROOMS:
                // Rooms pass when GotoRooms.getAnyAllowed reports that the filter alone is enough,
                // or when at least one room was picked.
                return GotoRooms.getAnyAllowed(d_roomsFilter)
                        || !d_rooms.isEmpty();

            case EXITS:
                return true;

            case QUEUES:
                return !d_queues.isEmpty();

            case OCC_TARGETS:
                return true;

            default:
                return false;
        }
    }

    @Override
    protected boolean validate(
            Component c
    )
    {
        // Returns true on every path, so it never blocks; the OCC_TARGETS case only informs.
        switch (d_type)
        {

            case OCC_TARGETS:
                {
                    // show msg about occtarget reservations if enabled

                    if ((Boolean) MerlinPrefs.get(MerlinPrefs.SHOW_OCCTARGET_RESERVATION_MSG))
                    {
                        String msg = "<html>" + Intl.intl("Occupants will hold a reservation for their chosen target until the next<br><b>Abandon Occ Targets</b> action.");

                        // The do-not-show-again callback turns the preference off, so later
                        // validations skip the dialog.
                        guiUtil.showMessageDialogWithDoNotShowAgainOption(
                                guiUtil.getWindow(c),
                                msg,
                                Intl.intl("Target Reservations"),
                                JOptionPane.INFORMATION_MESSAGE,
                                () -> MerlinPrefs.set(
                                        MerlinPrefs.SHOW_OCCTARGET_RESERVATION_MSG,
                                        false
                                )
                        );
                    }
                }
                break;

            default:
                // do nothing
                break;
        }

        return true;
    }

    @Override
    protected IBehaviorAction create(
            MerlinData md
    )
    {
        switch (d_type)
        {
            case WAYPOINT:
                // The first argument is null, the point is converted to Geometry.LENGTH_UNIT, and
                // the arrive radius is passed with its own unit.
                return new GotoWaypoint(
                        null,
                        d_loc.getPoint3dValue(Geometry.LENGTH_UNIT),
                        d_room,
                        d_roomNormal,
                        d_arriveRad
                );
            case ELEVATORS:
                return new GotoElevators(
                        d_elevators,
                        d_targetFloor
                );
            case ROOMS:
                return new GotoRooms(
                        d_roomsFilter,
                        d_rooms
                );
            case EXITS:
                return new GotoExits(d_exits);
            case QUEUES:
                return new GotoQueue(d_queues);
            case OCC_TARGETS:
                {
                    // Targets use an accept-all filter; the distance and priority preferences are
                    // copied from this builder's property set onto the new action.
                    GotoOccTarget gol = new GotoOccTarget(
                            Predicates.alwaysTrue(),
                            d_occTargets
                    );

                    gol.set(
                            GotoOccTarget.PROP_DIST_PREF,
                            get(GotoOccTarget.PROP_DIST_PREF)
                    );
                    gol.set(
                            GotoOccTarget.PROP_PRIORITY_PREF,
                            get(GotoOccTarget.PROP_PRIORITY_PREF)
                    );
                    return gol;
                }
            default:
                // Not reached for the six Type constants; with assertions disabled this path
                // returns null.
                assert false;
                return null;
        }

    }

    @Override
    public void reset()
    {
        // Clears the set destinations and the floor only; the type, waypoint fields and arrive
        // radius keep their values, and no change events fire.
        d_rooms = Collections.emptySet();
        d_occTargets = Collections.emptySet();
        d_elevators = Collections.emptySet();
        d_targetFloor = null;
        d_exits = Collections.emptySet();
        d_queues = Collections.emptySet();
    }

    @Override
    protected String getName(
            MerlinData md
    )
    {
        // The name comes from a freshly created action, so it reflects the current type and
        // destination.
        return create(md).getName();
    }

    @Override
    protected boolean mustBeLast(
            MerlinData md
    )
    {
        // Like getName, this builds a new action on each call and asks it.
        return create(md).mustBeLast();
    }

}
