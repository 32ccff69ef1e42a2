/*
 * Elevator room stub built on the room stub. readResolve replaces it with a
 * merlin.data.egress.elevators.ElevatorRoom built from its name, geometry model and door list, and
 * initData copies the shared room settings. Every IEgressOccupiable method here returns null or
 * false, or does nothing.
 */
package merlin.legacy.v0151.data.egress.elevators;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.legacy.v0151.data.egress.geom.EgressRoom;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitDouble;

public class ElevatorRoom extends EgressRoom implements IEgressOccupiable
{
    static final long serialVersionUID = 723492347132409L;

    private List<ElevatorDoor> d_doors;

    /**
     * Java reads the superclass fields first, so the EgressRoom fields are filled before this
     * method runs.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();

        // A missing door list becomes an immutable empty list, so the replacement never receives a
        // null list.
        if (d_doors == null)
        {
            d_doors = Collections.emptyList();
        }
    }

    /**
     * Serialization uses this method instead of EgressRoom's private readResolve. As a result,
     * elevator rooms keep their geometry unmodified: no blockage groups are stripped and
     * addPre152Room is never called.
     */
    private Object readResolve() throws ObjectStreamException
    {
        merlin.data.egress.elevators.ElevatorRoom eroom =
                new merlin.data.egress.elevators.ElevatorRoom(getName(), d_geometry, d_doors);
        initData(eroom);
        return eroom;
    }

    @Override public UnitDouble getArea() {return null;}
    @Override public Occupancy getOccupancy() {return null;}
    @Override public boolean isWalkable(Point3d p) {return false;}
    @Override public boolean getOccupantsAllowed() {return false;}
    @Override public Set<EgressAgent> getOccupants() {return null;}
    @Override public Set<GotoWaypoint> getWaypoints() {return null;}
    @Override public IOccCount getCapacity() {return null;}
    @Override public void setCapacity(IOccCount capacity) {}
    @Override public boolean getCapacityEnabled() {return false;}
    @Override public void setCapacityEnabled(boolean capacityEnabled) {}
    @Override public Model getModel() {return null;}
    @Override public boolean isModelCached() {return false;}
    @Override public SpeedModifier getSpeedModifier() {return null;}
    @Override public void setSpeedModifier(SpeedModifier mod) {}
}
