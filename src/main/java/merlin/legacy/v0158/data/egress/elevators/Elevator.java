/*
 * Reads a serialized elevator and converts it into the current Elevator. During deserialization,
 * readObject rebuilds the room-to-level map as an identity map, reads each egress member's
 * topology from the same stream, and fills in a missing call distance and initial room. Each
 * LevelData has already been patched by its own readObject before readResolve runs. readResolve
 * turns those per-room pickup and discharge times into a distance-to-time timing model and copies
 * the door and delay values into new level data.
 */
package merlin.legacy.v0158.data.egress.elevators;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import merlin.data.GeomComposite;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.elevators.ElevatorRoom;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.theUtil;

public class Elevator extends GeomComposite<ElevatorRoom>{
    static final long serialVersionUID = 2273482934324398172L;

    private Map<ElevatorRoom, LevelData> d_roomLevelData;
    private ElevatorRoom d_dischargeRoom;
    private List<ElevatorRoom> d_levelPriority;
    private UnitDouble d_openDelay, d_closeDelay, d_nominalLoad;
    private boolean d_doubleDeck;
    private UnitDouble d_callDistance;
    private ElevatorRoom d_initRoom;
    
    private Elevator(String name) {
        super(name);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        // The map keys are ElevatorRoom objects, so the map is rebuilt with identity semantics; a
        // map that already has that type is kept as it is.
        if (!(d_roomLevelData instanceof LinkedIdentityHashMap)) {
            d_roomLevelData = new LinkedIdentityHashMap(d_roomLevelData);
        }
        
        // Topology data follows the default fields in the stream as one block per deep IEgressObj
        // member, so this loop must read the blocks in the order they were written or later reads
        // misalign.
        for (IEgressObj obj : getDeepMembers(IEgressObj.class)) {
            obj.readTopology(in);
        }
        
        // Fields absent from the stream come back null: the call distance then defaults to 0.5 m
        // and the initial room to the discharge room.
        if (d_callDistance == null) {
            d_callDistance = new UnitDouble(0.5, SI.METER);
        }
        
        if (d_initRoom == null) {
            d_initRoom = d_dischargeRoom;
        }
    }
    
    private Object readResolve() throws ObjectStreamException {
        // This class stores no type, so every elevator read here becomes an evacuation elevator.
        ElevatorType type = ElevatorType.EVAC;
        merlin.data.egress.elevators.Elevator elev = new merlin.data.egress.elevators.Elevator(this.getName(),type);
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
        
        
        Map<ElevatorRoom, LevelData> levelDataMap = d_roomLevelData;
        
        // create an approximate distance-based timing model
        Map<Double, Double> distTimeMap = new HashMap();
        
        ElevatorRoom dischargeRoom = d_dischargeRoom;
        
        for (ElevatorRoom room : levelDataMap.keySet()) {
            LevelData ld = levelDataMap.get(room);
            double pickupDist = elev.getDist(dischargeRoom, room);
            
            distTimeMap.put(pickupDist, ld.pickupTime.get(SI.SECOND));
            distTimeMap.put(-pickupDist, ld.dischargeTime.get(SI.SECOND));
        }
        
        // Averages speed as |distance| / seconds over entries with a nonzero time. For example, 10
        // m in 5 s and -10 m in 4 s give 2 and 2.5, which average to 2.25. An empty map, or one
        // where every time is zero, falls back to the default model's maxVel.
        double defaultVel = distTimeMap.entrySet().stream()
            .filter(e -> e.getValue() != 0)
            .mapToDouble(e -> Math.abs(e.getKey()) / e.getValue())
            .average()
            .orElseGet(() -> IElevatorTimingModel.DEF_MODEL.maxVel);
        
        IElevatorTimingModel newTimingModel = new IElevatorTimingModel.DistModel(distTimeMap, defaultVel);
        elev.setTimingModel(newTimingModel);
        
        // copy over level data
        for (ElevatorRoom room : levelDataMap.keySet()) {
            LevelData oldLevelData = levelDataMap.get(room);
            elev.setLevelData(room, new merlin.data.egress.elevators.Elevator.LevelData(oldLevelData.openTime, oldLevelData.closeTime, oldLevelData.delay));
        }
        
        return elev;
    }
	
	public static class LevelData implements Serializable{
            static final long serialVersionUID = 525324190123487L;

            private UnitDouble openTime, closeTime, pickupTime, dischargeTime, delay;
            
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
                        // Pickup and discharge times lose the 7 s of default door time, floored at
                        // zero: a 10 s pickup becomes 3 s, while a 5 s pickup becomes 0 s because
                        // 7 s exceeds it.
                        UnitDouble newPickup = (openClose.compareTo(pickupTime) <= 0) ?
                                pickupTime.sub(openClose) : new UnitDouble(0.0, SI.SECOND);
                        UnitDouble newDischarge = (openClose.compareTo(dischargeTime) <= 0) ?
                                dischargeTime.sub(openClose) : new UnitDouble(0.0, SI.SECOND);
                        theUtil.assignFinalField(this, Elevator.LevelData.class, "pickupTime",
                                newPickup);
                        theUtil.assignFinalField(this, Elevator.LevelData.class, "dischargeTime",
                                newDischarge);
                    } catch (Exception e) {
                        // A failed assignment is only printed, so deserialization continues with
                        // whatever fields were already set.
                        e.printStackTrace();
                    }
                }
            }
	}
}
