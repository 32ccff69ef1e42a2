package merlin.actions;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.RestorableProperties;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.PropertyDefs;
import merlin.gui.NewElevatorDlg;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * Model &gt; New Elevator: makes an elevator of each selected room. The room and its doors become
 * the elevator's level on the room's floor; a copy of them, moved along the travel direction, is
 * a level on each other floor in range, with a door wherever a room of that floor meets the moved
 * door. All of it is one undo step.
 */
public class CreateElevator extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new CreateElevator(),
			Intl.intl("New &Elevator...,-,New elevators from the selected rooms,Make an elevator of each selected room, with a level on each floor in range"));

	/** The values the New Elevator dialog shows; the last ones used are kept with the model. */
	public static class ActionProps extends RestorableProperties {
		private static final long serialVersionUID = 1L;
		private static final PropertyDefs<ActionProps> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(ActionProps.class, null,
				RestorableProperties.PROP_TYPES);
		public static final String KEY = "CreateElevator";

		public static final TypedProp<String> PROP_NAME = TypedProps.build("PROP_NAME", Intl.intl("Elevator"))
				.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
		public static final TypedProp<ElevatorType> PROP_TYPE = TypedProps.build("PROP_TYPE", ElevatorType.class, ElevatorType.EVAC)
				.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
		public static final TypedProp<UnitDouble> PROP_NOMINAL_LOAD = TypedProps.build("PROP_NOMINAL_LOAD", Elevator.PROP_NOMINAL_LOAD.defVal)
				.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
		/** The direction the elevator travels up in; need not be unit length. */
		public static final TypedProp<Vector3d> PROP_TRAVEL_DIR = TypedProps.build("PROP_TRAVEL_DIR", new Vector3d(0d, 0d, 1d))
				.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
		/** The lowest floor served; null for the lowest floor of the model. */
		public static final TypedProp<Floor> PROP_BOTTOM_FLOOR = TypedProps.build("PROP_BOTTOM_FLOOR", Floor.class, null)
				.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
		/** The highest floor served; null for the highest floor of the model. */
		public static final TypedProp<Floor> PROP_TOP_FLOOR = TypedProps.build("PROP_TOP_FLOOR", Floor.class, null)
				.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
		public static final TypedProp<IElevatorTimingModel> PROP_TIMING_MODEL = TypedProps.build("PROP_TIMING_MODEL",
				IElevatorTimingModel.class, IElevatorTimingModel.DEF_MODEL).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
		public static final TypedProp<UnitDouble> PROP_OPEN_CLOSE_TIME = TypedProps.build("PROP_OPEN_CLOSE_TIME", new UnitDouble(7.0, SI.SECOND))
				.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
		public static final TypedProp<UnitDouble> PROP_CALL_DISTANCE = TypedProps.build("PROP_CALL_DISTANCE", new UnitDouble(0.5, SI.METER))
				.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
		public static final TypedProp<Boolean> PROP_DOUBLE_DECK = TypedProps.build("PROP_DOUBLE_DECK", false)
				.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

		@Override
		public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
			return PROP_TYPES;
		}
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {
		List<EgressRoom> baseRooms = new ArrayList<>();
		ActionProps props = new ActionProps();
		try (MerlinData.ReadLock lock = md.lockRead()) {
			for (EgressRoom room : md.selection.<EgressRoom> getSelected(EgressRoom.class))
				if (!(room instanceof ElevatorRoom) && ElevatorUtil.getFloor(md, room) != null)
					baseRooms.add(room);
			ActionProps last = md.actionProps.getActionProps(ActionProps.KEY);
			if (last != null)
				props.loadFrom(last);
			props.set(ActionProps.PROP_NAME, md.elevators.getNameGen().getCurrentName());
		}
		if (baseRooms.isEmpty()) {
			JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("Select the rooms to make elevators of."),
					Intl.intl("New Elevator"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		NewElevatorDlg dlg = new NewElevatorDlg(app.getActiveFrame(), md);
		dlg.load(md, baseRooms, props);
		if (dlg.doModal() != guiDialog.IDOK)
			return;
		dlg.save(md, props);
		create(md, baseRooms, props);
	}

	/**
	 * Makes an elevator of each base room, in order, as one undo step, and selects them. When the
	 * name is the one the model's elevator names come to next, each elevator takes the next name;
	 * otherwise several elevators are numbered after it.
	 */
	public static List<Elevator> create(MerlinData md, Collection<EgressRoom> baseRooms, ActionProps props) {
		List<Elevator> elevators = new ArrayList<>();
		try (MerlinData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("New Elevator"));
			Undo.insertUndoEntry_restoreSelection(md);
			md.actionProps.opSetActionProps(md, ActionProps.KEY, props);
			String name = props.get(ActionProps.PROP_NAME);
			INameGenerator nameGen = md.elevators.getNameGen();
			boolean generated = name.equals(nameGen.getCurrentName());
			int ix = 0;
			for (EgressRoom room : baseRooms) {
				ix++;
				String elevName = name;
				if (generated) {
					elevName = nameGen.getCurrentName();
					nameGen.nextName();
				}
				else if (baseRooms.size() > 1)
					elevName = name + " " + ix;
				elevators.add(createElevator(md, room, elevName, props));
			}
			md.selection.set(elevators);
			Undo.end(md);
		}
		return elevators;
	}

	/** A level's door to be made, with the component it joins on the level's floor. */
	private record NewDoor(ElevatorDoor door, IEgressOccupiable other) {
	}

	private static Elevator createElevator(MerlinData md, EgressRoom baseRoom, String name, ActionProps props) {
		Floor discharge = ElevatorUtil.getFloor(md, baseRoom);
		double dischargeZ = ElevatorUtil.getZ(discharge);
		Vector3d dir = props.get(ActionProps.PROP_TRAVEL_DIR);
		List<EgressDoor> baseDoors = new ArrayList<>(baseRoom.getDoors());

		Elevator elevator = new Elevator(name, props.get(ActionProps.PROP_TYPE));
		elevator.setNominalLoad(props.get(ActionProps.PROP_NOMINAL_LOAD));
		elevator.setTimingModel(props.get(ActionProps.PROP_TIMING_MODEL));
		elevator.setOpenCloseTime(props.get(ActionProps.PROP_OPEN_CLOSE_TIME));
		elevator.setCallDistance(props.get(ActionProps.PROP_CALL_DISTANCE));
		elevator.setDoubleDeck(props.get(ActionProps.PROP_DOUBLE_DECK));

		List<NewDoor> newDoors = new ArrayList<>();
		for (Floor floor : getServedFloors(md, discharge, props)) {
			Vector3d offset = ElevatorUtil.getOffset(dir, ElevatorUtil.getZ(floor) - dischargeZ);
			ElevatorRoom level = new ElevatorRoom(null, ElevatorUtil.translate(baseRoom.getModel(), offset), List.of());
			List<ElevatorDoor> doors = new ArrayList<>();
			for (EgressDoor door : baseDoors) {
				if ((door.getRoom1() == baseRoom) == (door.getRoom2() == baseRoom))
					continue;
				// the door keeps its sides: the level takes the base room's side
				boolean first = door.getRoom1() == baseRoom;
				Point3d[] boundary = ElevatorUtil.translate(door.getBoundary(), offset);
				IEgressOccupiable other;
				if (floor == discharge)
					other = first ? door.getRoom2() : door.getRoom1();
				else {
					// the opening on the other side: the second edge of the boundary for the second room
					other = first ? ElevatorUtil.findComp(floor, new LineSeg3D(boundary[2], boundary[3]))
							: ElevatorUtil.findComp(floor, new LineSeg3D(boundary[0], boundary[1]));
					if (other == null)
						continue;
				}
				ElevatorDoor levelDoor = new ElevatorDoor(door.getName(), first ? level : other, first ? other : level,
						ElevatorUtil.translate(door.getEdge1(), offset), ElevatorUtil.translate(door.getEdge2(), offset), boundary);
				doors.add(levelDoor);
				if (other != null)
					newDoors.add(new NewDoor(levelDoor, other));
			}
			ElevatorUtil.setDoors(level, doors);
			elevator.add(level);
			if (floor == discharge)
				elevator.setDischargeRoom(level);
		}

		// the base room and its doors give way to the discharge level
		for (EgressDoor door : baseDoors) {
			IEgressOccupiable other = door.getRoom1() == baseRoom ? door.getRoom2() : door.getRoom1();
			if (other != null && other != baseRoom) {
				Undo.insertEntry(md, new Undo.CustomOp(() -> other.connectTo(door), () -> other.disconnectFrom(door)));
				other.disconnectFrom(door);
			}
			remove(md, door);
		}
		remove(md, baseRoom);

		AddObject.add(md, md.elevators, md.elevators.size(), elevator);
		for (NewDoor nd : newDoors) {
			Undo.insertEntry(md, new Undo.CustomOp(() -> nd.other.disconnectFrom(nd.door), () -> nd.other.connectTo(nd.door)));
			nd.other.connectTo(nd.door);
		}
		return elevator;
	}

	/**
	 * The floors from the bottom floor up to the top floor, one for each elevation; the discharge
	 * floor is always one of them.
	 */
	private static List<Floor> getServedFloors(MerlinData md, Floor discharge, ActionProps props) {
		Floor bottom = props.get(ActionProps.PROP_BOTTOM_FLOOR);
		Floor top = props.get(ActionProps.PROP_TOP_FLOOR);
		double dischargeZ = ElevatorUtil.getZ(discharge);
		double minZ = Math.min(dischargeZ, bottom == null ? Double.NEGATIVE_INFINITY : ElevatorUtil.getZ(bottom));
		double maxZ = Math.max(dischargeZ, top == null ? Double.POSITIVE_INFINITY : ElevatorUtil.getZ(top));
		List<Floor> floors = new ArrayList<>();
		Floor last = null;
		for (Floor floor : ElevatorUtil.getFloors(md)) {
			double z = ElevatorUtil.getZ(floor);
			if (z < minZ - ElevatorUtil.FLOOR_TOL || z > maxZ + ElevatorUtil.FLOOR_TOL)
				continue;
			if (last != null && Math.abs(ElevatorUtil.getZ(last) - z) <= ElevatorUtil.FLOOR_TOL) {
				if (floor == discharge) {
					floors.set(floors.size() - 1, floor);
					last = floor;
				}
				continue;
			}
			floors.add(floor);
			last = floor;
		}
		return floors;
	}

	private static void remove(MerlinData md, IMerlinObj obj) {
		if (md.hierarchy.getParent(obj) instanceof Composite<?> parent) {
			Undo.insertUndoEntry_delete(md, parent, obj);
			parent.remove(obj);
		}
	}
}
