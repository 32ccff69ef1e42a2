/*
 * Reads a serialized elevator that records its type and a timing model per level, and replaces it
 * with the current Elevator. readObject seeds the type, reads the default fields, and then reads
 * each egress member's topology from the same stream. Before readResolve runs,
 * LevelData.readObject patches any entry that lacks open times. readResolve then copies the
 * elevator settings, takes a single timing model from the level data, and rebuilds each level's
 * data with door times and delay only.
 */
package merlin.legacy.v0160.data.egress.elevators;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import merlin.data.GeomComposite;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.elevators.ElevatorRoom;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class Elevator extends GeomComposite<ElevatorRoom> implements Serializable{
    /**
     * Must equal the id recorded in the stream, or Java deserialization rejects the data.
     */
    static final long serialVersionUID = 2273482934324398172L;

    private Map<ElevatorRoom, LevelData> d_roomLevelData;
    private ElevatorRoom d_dischargeRoom;
    private List<ElevatorRoom> d_levelPriority;
    private UnitDouble d_openDelay, d_closeDelay, d_nominalLoad;
    private boolean d_doubleDeck;
    private UnitDouble d_callDistance;
    private ElevatorRoom d_initRoom;
    private ElevatorType d_type;
    
    private Elevator(String name) {
        super(name);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        d_type = ElevatorType.EVAC;  // default for data saved without a type
        // When the stream holds a type, defaultReadObject overwrites the seeded value.
        in.defaultReadObject();
        
        // Topology blocks follow the default fields, one per deep IEgressObj member; the reading
        // order must match the writing order or the stream misaligns.
        for (IEgressObj obj : getDeepMembers(IEgressObj.class)) {
            obj.readTopology(in);
        }
    }
    
    /**
     * Replaces the stub with the current Elevator. The timing model comes from the first entry the
     * level map yields; an empty map, or older level data (which has none), gets the default model.
     */
    private Object readResolve() throws ObjectStreamException {
        // The stored type, or EVAC when none was read, decides the kind of elevator that is built.
        merlin.data.egress.elevators.Elevator elev = new merlin.data.egress.elevators.Elevator(this.getName(),d_type);
        elev.addAll(getMembers());
        elev.setCallDistance(d_callDistance);
        elev.setDischargeRoom(d_dischargeRoom);
        elev.setDoubleDeck(d_doubleDeck);
        elev.setRoomPriority(d_levelPriority);
        elev.setDoorDelays(d_openDelay, d_closeDelay);
        elev.setInitRoom(d_initRoom);
        elev.setNominalLoad(d_nominalLoad);
        elev.setResultsId(this.getResultsId());
        elev.setVisible(isVisible());
        
        // assume common timing model from elevator data
        elev.setTimingModel(d_roomLevelData.isEmpty() || d_roomLevelData.values().iterator().next().timingModel == null ? IElevatorTimingModel.DEF_MODEL :
                d_roomLevelData.values().iterator().next().timingModel.fromLegacy());
        
        // copy over level data
        Map<ElevatorRoom, LevelData> levelDataMap = d_roomLevelData;
        // Only the open, close and delay values carry over. Pickup and discharge times and the
        // timing models of the other levels are dropped.
        for (ElevatorRoom room : levelDataMap.keySet()) {
            LevelData oldLevelData = levelDataMap.get(room);
            elev.setLevelData(room, new merlin.data.egress.elevators.Elevator.LevelData(oldLevelData.openTime,
                    oldLevelData.closeTime, oldLevelData.delay));
        }
        
        return elev;
    }
	
	/**
	 * Per-room timing held in public final fields, which are set by the constructor or, for data
	 * that lacks open times, by readObject.
	 */
	public static class LevelData implements Serializable{
            static final long serialVersionUID = 525324190123487L;

            public final UnitDouble openTime, closeTime, pickupTime, dischargeTime, delay;
            public final ITimingModel timingModel;
            
            /**
             * Stores each argument as given, without null checks or copying.
             */
            public LevelData(UnitDouble openTime, UnitDouble closeTime, UnitDouble pickupTime,
                    UnitDouble dischargeTime, UnitDouble delay, ITimingModel timingModel)
            {
                this.openTime = openTime;
                this.closeTime = closeTime;
                this.pickupTime = pickupTime;
                this.dischargeTime = dischargeTime;
                this.delay = delay;
                this.timingModel = timingModel;
            }
            
            /**
             * Because the fields are final, the patches go through theUtil.assignFinalField rather
             * than plain assignment, and they run only when the stream supplied no open time.
             */
            private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
                ois.defaultReadObject();
                if (openTime == null) { // this is a LevelData loaded from an older version
                    try {
                        // fill in default open and close times
                        theUtil.assignFinalField(this, Elevator.LevelData.class, "openTime",
                                new UnitDouble(3.5, SI.SECOND));
                        theUtil.assignFinalField(this, Elevator.LevelData.class, "closeTime",
                                new UnitDouble(3.5, SI.SECOND));
                        
                        // give pickup time/discharge time to correct for open/close
                        UnitDouble openClose = openTime.add(closeTime);
                        // Pickup and discharge times lose the 7 s of default open-plus-close time,
                        // floored at zero: a stored 9 s pickup becomes 2 s, and a 6 s pickup
                        // becomes 0 s.
                        UnitDouble newPickup = (openClose.compareTo(pickupTime) <= 0) ?
                                pickupTime.sub(openClose) : new UnitDouble(0.0, SI.SECOND);
                        UnitDouble newDischarge = (openClose.compareTo(dischargeTime) <= 0) ?
                                dischargeTime.sub(openClose) : new UnitDouble(0.0, SI.SECOND);
                        theUtil.assignFinalField(this, Elevator.LevelData.class, "pickupTime",
                                newPickup);
                        theUtil.assignFinalField(this, Elevator.LevelData.class, "dischargeTime",
                                newDischarge);
                        
                        // older data carries no timing model
                        theUtil.assignFinalField(this, Elevator.LevelData.class, "timingModel", null);
                    } catch (Exception e) {
                        // Failures are only printed, so the object can come out with some fields
                        // unpatched while reading continues.
                        e.printStackTrace();
                    }
                }
            }
	}
}
