package merlin.data.egress.elevators;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * An elevator: one level room (ElevatorRoom) on each floor it serves, and the values the simulator
 * runs it with. A level belongs to the floor at its elevation, so a level whose floor is moved or
 * deleted is no longer served.
 */
public class Elevator extends GeomComposite<ElevatorRoom> {
	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<Elevator> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(Elevator.class, null,
			GeomComposite.PROP_TYPES);

	public static final DisplayProp<Boolean> ENABLED = PROP_TYPES.storeAsPlainOldData(MerlinData.ENABLED)
			.attrGetter(Elevator::isEnabled, Stream.empty())
			.<Boolean>attrSetter(Elevator::setEnabled, null)
			.attrFinish();

	public static final DisplayProp<ElevatorType> PROP_TYPE = DisplayProps.build("Elevator.TYPE", ElevatorType.class, ElevatorType.EVAC,
			Intl.intl("Type"), Intl.intl("How the elevator is used."))
			.attrFormatValue(type -> type.name)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(Elevator::getType, Stream.empty())
			.<ElevatorType>attrSetter(Elevator::setType, null)
			.attrFinish();

	public static final DisplayProp<UnitDouble> PROP_NOMINAL_LOAD = DisplayProps.build("Elevator.NOMINAL_LOAD",
			SIUS.newud(20, 9), Intl.intl("Nominal Load"), Intl.intl("The load the elevator carries at most."), 9)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(Elevator::getNominalLoad, Stream.empty())
			.<UnitDouble>attrSetter(Elevator::setNominalLoad, null)
			.attrFinish();

	public static final DisplayProp<IElevatorTimingModel> PROP_TIMING_MODEL = DisplayProps.build("Elevator.TIMING_MODEL",
			IElevatorTimingModel.class, IElevatorTimingModel.DEF_MODEL, Intl.intl("Timing"),
			Intl.intl("How long the elevator takes to travel between levels."))
			.attrFormatValueWithToString()
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(Elevator::getTimingModel, Stream.empty())
			.<IElevatorTimingModel>attrSetter(Elevator::setTimingModel, null)
			.attrFinish();

	public static final DisplayProp<UnitDouble> PROP_OPEN_CLOSE_TIME = DisplayProps.build("Elevator.OPEN_CLOSE_TIME",
			new UnitDouble(7.0, SI.SECOND), Intl.intl("Open+Close Time"), Intl.intl("The time the doors take to open and close at a level."), 1)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(Elevator::getOpenCloseTime, Stream.empty())
			.<UnitDouble>attrSetter(Elevator::setOpenCloseTime, null)
			.attrFinish();

	public static final DisplayProp<UnitDouble> PROP_CALL_DISTANCE = DisplayProps.build("Elevator.CALL_DISTANCE",
			new UnitDouble(0.5, SI.METER), Intl.intl("Call Distance"),
			Intl.intl("How near to the elevator doors an occupant comes before calling the elevator."), 0)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(Elevator::getCallDistance, Stream.empty())
			.<UnitDouble>attrSetter(Elevator::setCallDistance, null)
			.attrFinish();

	public static final DisplayProp<Boolean> PROP_DOUBLE_DECK = DisplayProps.build("Elevator.DOUBLE_DECK", false,
			Intl.intl("Double-Deck"), Intl.intl("Whether the elevator has two cars, one above the other, that serve two adjacent levels at once."))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(Elevator::isDoubleDeck, Stream.empty())
			.<Boolean>attrSetter(Elevator::setDoubleDeck, null)
			.attrFinish();

	/** The level where the elevator discharges occupants. */
	public static final TypedProp<ElevatorRoom> PROP_DISCHARGE_ROOM = TypedProps.build("Elevator.DISCHARGE_ROOM", ElevatorRoom.class, null)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(Elevator::getDischargeRoom, Stream.empty())
			.<ElevatorRoom>attrSetter(Elevator::setDischargeRoom, null)
			.attrSurrogateEquals(null)
			.attrFinish();

	private static final Predicate<IMerlinObj> s_filter = new TypeFilter<>(ElevatorRoom.class);

	private boolean d_enabled = true;
	private ElevatorType d_type;
	private UnitDouble d_nominalLoad = PROP_NOMINAL_LOAD.defVal;
	private IElevatorTimingModel d_timingModel = PROP_TIMING_MODEL.defVal;
	private UnitDouble d_openCloseTime = PROP_OPEN_CLOSE_TIME.defVal;
	private UnitDouble d_callDistance = PROP_CALL_DISTANCE.defVal;
	private boolean d_doubleDeck;
	/** one of the levels, the discharge level */
	@SkipDep
	private ElevatorRoom d_dischargeRoom;
	/** the level the car starts at */
	@SkipDep
	private ElevatorRoom d_initRoom;
	/** the levels in the order their calls are served */
	@SkipDep
	private List<ElevatorRoom> d_roomPriority = new ArrayList<>();
	/** the times of the levels that have their own */
	@SkipDep
	private Map<ElevatorRoom, LevelData> d_levelData = new LinkedIdentityHashMap<>();
	/** how long the car waits before its doors open, and before they close */
	private UnitDouble d_openDelay = new UnitDouble(0, SI.SECOND), d_closeDelay = new UnitDouble(0, SI.SECOND);

	/** The times of the elevator at one level: its doors opening and closing, and its wait there. */
	public static class LevelData implements Serializable {
		private static final long serialVersionUID = 1L;
		public final UnitDouble openTime, closeTime, delay;

		public LevelData(UnitDouble openTime, UnitDouble closeTime, UnitDouble delay) {
			this.openTime = openTime;
			this.closeTime = closeTime;
			this.delay = delay;
		}
	}

	public Elevator(String name, ElevatorType type) {
		super(name);
		d_type = type;
	}

	/**
	 * The levels by the floor each serves, from the lowest floor up. Levels whose elevation matches
	 * no floor are left out; empty while the elevator is not in a model.
	 */
	public Map<Floor, ElevatorRoom> getFloorLevelMap() {
		Map<Floor, ElevatorRoom> map = new LinkedHashMap<>();
		MerlinData md = getDomain();
		if (md == null)
			return map;
		List<ElevatorRoom> levels = new ArrayList<>(getMembers(ElevatorRoom.class));
		levels.sort(Comparator.comparingDouble(ElevatorUtil::getElevation));
		for (ElevatorRoom level : levels) {
			Floor floor = ElevatorUtil.getFloor(md, level);
			if (floor != null)
				map.putIfAbsent(floor, level);
		}
		return map;
	}

	/** The floor of the discharge level, or null when it has none. */
	public Floor getDischargeFloor() {
		return d_dischargeRoom == null ? null : ElevatorUtil.getFloor(getDomain(), d_dischargeRoom);
	}

	public ElevatorRoom getDischargeRoom() {
		return d_dischargeRoom;
	}

	public void setDischargeRoom(ElevatorRoom room) {
		if (d_dischargeRoom == room)
			return;
		d_dischargeRoom = room;
		changedEvt(PROP_DISCHARGE_ROOM);
	}

	public ElevatorRoom getInitRoom() {
		return d_initRoom;
	}

	public void setInitRoom(ElevatorRoom room) {
		d_initRoom = room;
	}

	/** The levels in the order their calls are served. */
	public List<ElevatorRoom> getRoomPriority() {
		return d_roomPriority;
	}

	public void setRoomPriority(List<ElevatorRoom> rooms) {
		d_roomPriority = new ArrayList<>(rooms);
	}

	/** The times the level has of its own, or null. */
	public LevelData getLevelData(ElevatorRoom room) {
		return d_levelData.get(room);
	}

	public void setLevelData(ElevatorRoom room, LevelData data) {
		d_levelData.put(room, data);
	}

	public UnitDouble getOpenDelay() {
		return d_openDelay;
	}

	public UnitDouble getCloseDelay() {
		return d_closeDelay;
	}

	/** How long the car waits before its doors open, and before they close. */
	public void setDoorDelays(UnitDouble openDelay, UnitDouble closeDelay) {
		d_openDelay = openDelay;
		d_closeDelay = closeDelay;
	}

	/** The vertical distance between two levels, in metres. */
	public double getDist(ElevatorRoom from, ElevatorRoom to) {
		return Math.abs(ElevatorUtil.getElevation(to) - ElevatorUtil.getElevation(from));
	}

	public boolean isEnabled() {
		return d_enabled;
	}

	public void setEnabled(boolean enabled) {
		if (d_enabled == enabled)
			return;
		d_enabled = enabled;
		changedEvt(MerlinData.ENABLED, MerlinData.TOPOLOGY);
	}

	public ElevatorType getType() {
		return d_type;
	}

	public void setType(ElevatorType type) {
		if (d_type == type)
			return;
		d_type = type;
		changedEvt(PROP_TYPE);
	}

	public UnitDouble getNominalLoad() {
		return d_nominalLoad;
	}

	public void setNominalLoad(UnitDouble load) {
		if (Objects.equals(d_nominalLoad, load))
			return;
		d_nominalLoad = load;
		changedEvt(PROP_NOMINAL_LOAD);
	}

	public IElevatorTimingModel getTimingModel() {
		return d_timingModel;
	}

	public void setTimingModel(IElevatorTimingModel model) {
		if (Objects.equals(d_timingModel, model))
			return;
		d_timingModel = model;
		changedEvt(PROP_TIMING_MODEL);
	}

	public UnitDouble getOpenCloseTime() {
		return d_openCloseTime;
	}

	public void setOpenCloseTime(UnitDouble time) {
		if (Objects.equals(d_openCloseTime, time))
			return;
		d_openCloseTime = time;
		changedEvt(PROP_OPEN_CLOSE_TIME);
	}

	public UnitDouble getCallDistance() {
		return d_callDistance;
	}

	public void setCallDistance(UnitDouble dist) {
		if (Objects.equals(d_callDistance, dist))
			return;
		d_callDistance = dist;
		changedEvt(PROP_CALL_DISTANCE);
	}

	public boolean isDoubleDeck() {
		return d_doubleDeck;
	}

	public void setDoubleDeck(boolean doubleDeck) {
		if (d_doubleDeck == doubleDeck)
			return;
		d_doubleDeck = doubleDeck;
		changedEvt(PROP_DOUBLE_DECK);
	}

	@Override
	public Predicate<IMerlinObj> getFilter() {
		return s_filter;
	}

	/** Levels are not grouped. */
	@Override
	public Composite<?> newGroup(String name) {
		return null;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}
}
