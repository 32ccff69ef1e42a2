/*
 * GUI tests that draw rooms, doors, stairs, obstacles and measurement regions on the plan view,
 * then check the model objects that result, their links to one another, and how they hold up under
 * undo, delete and save-then-open. Each test starts the application, acts through the plan tools,
 * menus or property panel, and reads the model back on the event thread through the shared GUI
 * helpers. Objects made by the GUI may show up after a delay, so the tests poll for them with
 * waitFor, passing a lambda that returns null until the wanted state is reached. The lengths and
 * areas in the assertions follow from the rectangle corners passed to the drawing helpers.
 */
package merlin;

import static merlin.GuiTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Window;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.actions.TransformAction;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.EgressConnectorState;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.geom.Geometry;
import merlin.gui.MainFrame;
import merlin.gui.PlanView;
import merlin.gui.RoomChooser;
import merlin.gui.value.VariantButton;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.value.DiscreteVariant;
import thunderheadeng.util.value.VariantUtil;

class EgressGeometryTest {
	/**
	 * Each test gets a new directory here, so model files saved by one test never meet another
	 * test's files.
	 */
	@TempDir
	Path dir;

	/** Draws a rectangle with the tool, by two clicks. */
	private static void rect(PlanView plan, PlanView.Tool tool, double x1, double y1, double x2, double y2) {
		// The tool is set on the event thread before the two clicks, so both clicks go to the
		// chosen tool.
		onEdt(() -> plan.setTool(tool));
		click(plan, x1, y1);
		click(plan, x2, y2);
	}

	private static double m(UnitDouble ud) {
		// Returns the bare number in the model's length unit, so the tests can compare lengths
		// with plain doubles such as 0.8128.
		return ud.getValue(Geometry.LENGTH_UNIT);
	}

	private static EgressRoom room(MerlinData md, String name) {
		// Searches every floor for the first room with exactly this name and throws if there is
		// none; rooms are named Room00, Room01 and so on in the order they are drawn.
		return onEdt(() -> md.floors.flatten(EgressRoom.class).stream().filter(r -> r.getName().equals(name)).findFirst().orElseThrow());
	}

	@Test
	void newFloorsAreChosenInTheFloorBoxAndTheWorkingPlaneFollows() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		Floor ground = onEdt(md::activeFloor);
		// The new floor is made with working height "3", and the next assertions expect it to
		// become the active floor at z 3 right away.
		Floor upper = newFloor(app, "3");
		assertEquals(3.0, m(upper.getWorkingZ()), 1e-9);
		assertSame(upper, onEdt(md::activeFloor));
		assertEquals(3.0, onEdt(() -> m(plan(app).getWorkingPlane().getZLoc())), 1e-9);
		// Choosing the ground floor in the floor box must make it active again and bring the
		// working plane back to z 0.
		onEdt(() -> ((MainFrame) app.getMainFrame()).getFloorBox().setSelectedItem(ground));
		assertSame(ground, onEdt(md::activeFloor));
		assertEquals(0.0, onEdt(() -> m(plan(app).getWorkingPlane().getZLoc())), 1e-9);
	}

	@Test
	void roomToolDrawsARoomShownInTreePlanAndPropertyPanel() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		PlanView plan = plan(app);
		// A room from (0,0) to (5,4) measures 5 by 4, which is the 20 square units the area check
		// expects.
		rect(plan, PlanView.Tool.ROOM, 0, 0, 5, 4);
		EgressRoom room = waitFor(() -> md.floors.flatten(EgressRoom.class).stream().findFirst().orElse(null));
		assertEquals(20.0, room.getArea().getValue(Geometry.AREA_UNIT), 1e-6);
		assertSame(md.activeFloor(), md.hierarchy.getParent(room));
		MainFrame frame = (MainFrame) app.getMainFrame();
		assertNotNull(onEdt(() -> frame.getTree().pathOf(room)));
		// A pick at (1,1) on the working plane falls inside the rectangle, so it must return this
		// room.
		assertSame(room, onEdt(() -> plan.pick(new Point3d(1, 1, 0))));
		// The property panel can fill in after the selection, so its label text is polled until
		// the Area row appears.
		String labels = waitFor(() -> {
			String t = labelText(frame);
			return t.contains("Area:") ? t : null;
		});
		assertTrue(labels.contains("Speed Modifier:") && labels.contains("Capacity:") && labels.contains("Material:") && labels.contains("Color:"),
				labels);
		// a click on nothing clears the selection; undo removes the room
		onEdt(() -> plan.setTool(PlanView.Tool.SELECT));
		click(plan, 20, 20);
		// The click at (20,20) falls outside the room; the poll lasts until the room is no longer
		// selected.
		waitFor(() -> md.selection.isSelected(room) ? null : Boolean.TRUE);
		// The test expects the room to be gone after two undo steps.
		onEdt(() -> {
			Undo.global().undo(md);
			Undo.global().undo(md);
		});
		assertTrue(onEdt(() -> md.floors.flatten(EgressRoom.class).isEmpty()));
	}

	@Test
	void doorToolFindsDoorsBetweenRoomsWithinTheLimits() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		PlanView plan = plan(app);
		rect(plan, PlanView.Tool.ROOM, 0, 0, 5, 4);
		rect(plan, PlanView.Tool.ROOM, 5, 0, 10, 4);
		// The two rooms share the edge x = 5 from y 0 to 4.
		EgressRoom a = room(md, "Room00"), b = room(md, "Room01");
		onEdt(() -> plan.setTool(PlanView.Tool.DOOR));
		// one click on the shared edge: the widest door the limits allow (32 in)
		click(plan, 5, 2);
		EgressDoor door = waitFor(() -> md.floors.flatten(EgressDoor.class).stream().findFirst().orElse(null));
		assertEquals("Door00", door.getName());
		assertEquals(0.8128, m(door.getUDWidth()), 1e-6);
		assertTrue(door.isThin());
		assertEquals(Set.of(a, b), Set.of(door.getRoom1(), door.getRoom2()));
		assertTrue(a.getDoors().contains(door) && b.getDoors().contains(door));
		assertFalse(door.isExit());
		// two points: a door along that segment
		drag(plan, 5, 0.5, 5, 1.5);
		// The poll goes on until a second door exists, then takes whichever of Room00's doors is
		// not the first one.
		EgressDoor door2 = waitFor(() -> md.floors.flatten(EgressDoor.class).size() == 2 ? a.getDoors().stream()
				.filter(d -> d != door).findFirst().orElse(null) : null);
		assertEquals("Door01", door2.getName());
		assertEquals(1.0, m(door2.getUDWidth()), 1e-6);
		// the middle of a room has no door; an edge shared for less than the least width has
		// none; an outer wall gives an exit
		rect(plan, PlanView.Tool.ROOM, -3, 3.8, 0, 8);
		onEdt(() -> plan.setTool(PlanView.Tool.DOOR));
		// Of these three clicks, only the last one (on Room00's bare west wall at y 2) should make
		// a door; the test then waits for three doors in total and takes the one that is an exit.
		click(plan, 2.5, 2);
		click(plan, 0, 3.9);
		click(plan, 0, 2);
		EgressDoor exit = waitFor(() -> md.floors.flatten(EgressDoor.class).size() == 3
				? md.floors.flatten(EgressDoor.class).stream().filter(EgressDoor::isExit).findFirst().orElse(null) : null);
		assertEquals("Door02", exit.getName());
		// An exit has one room, which may be in either slot, so the test takes whichever slot is
		// not null.
		assertSame(a, exit.getRoom1() != null ? exit.getRoom1() : exit.getRoom2());
	}

	@Test
	void aThickDoorSpansTheWallBetweenTwoRooms() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		PlanView plan = plan(app);
		// a wall 0.2 m thick between the rooms; deeper than 10 in, the far room is out of reach
		rect(plan, PlanView.Tool.ROOM, 0, 0, 5, 4);
		// A gap of 0.2 between x 5 and 5.2 becomes the wall the door spans.
		rect(plan, PlanView.Tool.ROOM, 5.2, 0, 10, 4);
		// The gap from 10 to 10.5 is 0.5 deep, more than 10 in (0.254), so a click in it must not
		// reach Room02.
		rect(plan, PlanView.Tool.ROOM, 10.5, 0, 15, 4);
		onEdt(() -> plan.setTool(PlanView.Tool.DOOR));
		click(plan, 5.1, 2);
		EgressDoor door = waitFor(() -> md.floors.flatten(EgressDoor.class).stream().findFirst().orElse(null));
		assertFalse(door.isThin());
		// The door's depth equals the 0.2 wall thickness.
		assertEquals(0.2, door.getDepth(), 1e-9);
		assertEquals(Set.of(room(md, "Room00"), room(md, "Room01")), Set.of(door.getRoom1(), door.getRoom2()));
		// Room00 keeps its full 5 × 4 area, so a thick door does not cut into the room.
		assertEquals(20.0, room(md, "Room00").getArea().getValue(Geometry.AREA_UNIT), 1e-9);
		// Here the far room is out of reach, so this click gives a thin exit on Room01's east
		// wall.
		click(plan, 10.1, 2);
		EgressDoor exit = waitFor(() -> md.floors.flatten(EgressDoor.class).size() == 2
				? md.floors.flatten(EgressDoor.class).stream().filter(d -> d != door).findFirst().orElse(null) : null);
		assertTrue(exit.isExit() && exit.isThin());
	}

	/** Room00 on the ground floor, Room01 on a new floor at 3 m, and a stair drawn from the one to the other. */
	private static EgressCorridor twoFloorsAndAStair(MerlinApp app) {
		MerlinData md = app.getData();
		PlanView plan = plan(app);
		rect(plan, PlanView.Tool.ROOM, 0, 0, 5, 4);
		// Room01 is drawn on the new floor at 3 m, which newFloor makes active, so the stair is
		// drawn there too.
		newFloor(app, "3");
		rect(plan, PlanView.Tool.ROOM, 9, 0, 14, 4);
		// The stair runs from the upper room's west edge at x 9 back to Room00's east edge at x 5,
		// 4 across.
		rect(plan, PlanView.Tool.STAIR, 9, 2, 5, 2);
		return waitFor(() -> md.floors.flatten(EgressCorridor.class).stream().findFirst().orElse(null));
	}

	@Test
	void stairJoinsRoomsOfTwoFloorsAndTakesWidthAndDirection() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		EgressCorridor stair = twoFloorsAndAStair(app);
		EgressRoom lower = room(md, "Room00"), upper = room(md, "Room01");
		assertEquals(Set.of(lower, upper), Set.of(stair.getDoor1().getRoom(), stair.getDoor2().getRoom()));
		// 4 m across and 3 m up
		assertEquals(5.0, m(stair.getLength()), 1e-6);
		assertEquals(0.75, Math.abs(stair.getSlope()), 1e-6);
		assertEquals(m(stair.getWidth()) * 5.0, stair.getArea().getValue(Geometry.AREA_UNIT), 1e-6);
		List<IEgressConnector> doors = new java.util.ArrayList<>();
		// getConnectors fills the caller's list, here with the stair's two end doors.
		stair.getConnectors(doors);
		assertEquals(2, doors.size());
		// width and one-way direction, as the property panel sets them
		onEdt(() -> {
			// The same property call the panel makes, so the change goes through the model's
			// normal property path.
			merlin.actions.CompElementActions.setProperty(EgressCorridor.WIDTH, List.of(stair), new UnitDouble(1.5, Geometry.LENGTH_UNIT));
			merlin.actions.CompElementActions.setProperty(EgressCorridor.DIRECTION, List.of(stair), EgressDoorDir.WEST);
		});
		assertEquals(1.5, m(stair.getWidth()), 1e-6);
		assertEquals(EgressDoorDir.WEST, stair.getDirection());
	}

	/**
	 * The rooms list the stair as the stair lists them, so the floor it reaches leads to the exit;
	 * the link follows a room moved away, the stair or a room deleted and undone, and a file.
	 */
	@Test
	void aStairJoinsItsRoomsBothWays() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		EgressCorridor stair = twoFloorsAndAStair(app);
		// Index 0 is the ground floor, so the exit click below lands on Room00's west wall.
		onEdt(() -> ((MainFrame) app.getMainFrame()).getFloorBox().setSelectedIndex(0));
		click(plan(app), PlanView.Tool.DOOR, 0, 2);
		EgressDoor exit = waitFor(() -> md.floors.flatten(EgressDoor.class).stream().findFirst().orElse(null));
		EgressRoom lower = room(md, "Room00"), upper = room(md, "Room01");
		// A waypoint in the lower room whose destination gives a second view of reachability,
		// alongside MerlinUtil.isConnected.
		GotoWaypoint wp = new GotoWaypoint("w", new Point3d(1, 1, 0), lower, new Vector3d(0, 0, 1), new UnitDouble(0.5, Geometry.LENGTH_UNIT));
		// Each check also asserts that the two views agree: the upper room is connected to the
		// exit exactly when the waypoint's destination finds it reachable.
		Supplier<Boolean> joined = () -> onEdt(() -> {
			boolean connected = MerlinUtil.isConnected(upper, exit);
			assertEquals(connected, wp.getDestination().getUnreachable(upper) == null);
			return connected;
		});
		assertTrue(joined.get());
		assertTrue(lower.getConnections().contains(stair) && upper.getConnections().contains(stair));
		// the upper room moved off the stair's end, and back
		onEdt(() -> {
			Matrix4d away = new Matrix4d();
			away.setIdentity();
			away.setTranslation(new Vector3d(20, 0, 0));
			// The move runs under the write lock and between Undo.begin and Undo.end, so it
			// becomes one undo step that the undo below can reverse.
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				// Shifting the upper room 20 along x moves it off the stair's end, which must
				// break the link to the exit.
				Undo.begin("Move");
				TransformAction.transform(app, md, List.of(new Pair<>(upper, new TransformInfo(away))));
				Undo.end(md);
			}
		});
		assertFalse(joined.get());
		onEdt(() -> Undo.global().undo(md));
		assertTrue(joined.get());
		// the stair, then the lower room, deleted and the deletion undone
		for (IMerlinObj gone : List.of(stair, lower)) {
			onEdt(() -> md.selection.set(gone));
			clickMenuLater(app, "Edit", "Delete");
			// Deletion is finished once the object has no parent in the hierarchy.
			waitFor(() -> md.hierarchy.getParent(gone) == null ? Boolean.TRUE : null);
			assertFalse(joined.get());
			assertFalse(onEdt(() -> upper.getConnections().contains(gone) || stair.getConnections().contains(gone)));
			clickMenuLater(app, "Edit", "Undo Delete");
			waitFor(() -> md.hierarchy.getParent(gone) != null ? Boolean.TRUE : null);
			assertTrue(joined.get());
		}
		saveAndOpen(app, dir.resolve("stair.pth").toString());
		EgressRoom read = room(md, "Room01");
		// After reopening, the room is a new object, so the link is checked on the reloaded room,
		// not the old one.
		assertNotSame(upper, read);
		assertTrue(onEdt(() -> MerlinUtil.isConnected(read, md.floors.flatten(EgressDoor.class).iterator().next())));
	}

	@Test
	void aDeletedDoorOrOccupantLeavesItsRoomsAndComesBackWithUndo() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		PlanView plan = plan(app);
		rect(plan, PlanView.Tool.ROOM, 0, 0, 5, 4);
		rect(plan, PlanView.Tool.ROOM, 5, 0, 9, 4);
		click(plan, PlanView.Tool.DOOR, 5, 2);
		// Room01's east wall at x 9 touches no other room, so this second door is an exit.
		click(plan, PlanView.Tool.DOOR, 9, 2);
		// Three occupants at x 1, 2 and 3, all inside Room00.
		for (int x = 1; x <= 3; x++)
			click(plan, PlanView.Tool.OCCUPANT, x, 2);
		// The poll lasts until all three occupants exist, then takes one of them.
		EgressAgent occ = waitFor(() -> md.agents.size() == 3 ? md.agents.flatten(EgressAgent.class).iterator().next() : null);
		EgressRoom room = room(md, "Room00");
		List<EgressDoor> doors = onEdt(() -> List.copyOf(md.floors.flatten(EgressDoor.class)));
		// The doors are taken in the order they were drawn: the shared door first, the exit
		// second.
		EgressDoor inner = doors.get(0), exit = doors.get(1);
		// Selects the room each time and reads its "Pers" label, which the test expects to show
		// the occupant count.
		Supplier<String> pers = () -> {
			onEdt(() -> md.selection.set(room));
			return onEdt(panelComp(app, "Pers", JLabel.class)::getText);
		};
		Consumer<IMerlinObj> delete = gone -> {
			onEdt(() -> md.selection.set(gone));
			clickMenuLater(app, "Edit", "Delete");
			waitFor(() -> md.hierarchy.getParent(gone) == null ? Boolean.TRUE : null);
		};
		delete.accept(inner);
		// Without the shared door, Room00 has no way to the exit.
		assertFalse(onEdt(() -> MerlinUtil.isConnected(room, exit)));
		clickMenuLater(app, "Edit", "Undo Delete");
		waitFor(() -> md.hierarchy.getParent(inner) != null ? Boolean.TRUE : null);
		assertTrue(onEdt(() -> MerlinUtil.isConnected(room, exit)));
		delete.accept(occ);
		// One occupant of three is deleted, so the count drops to 2; undoing the delete brings it
		// back to 3.
		assertEquals("2", pers.get());
		clickMenuLater(app, "Edit", "Undo Delete");
		waitFor(() -> md.hierarchy.getParent(occ) != null ? Boolean.TRUE : null);
		assertEquals("3", pers.get());
		// Both objects are deleted again before saving, so the file is written without them.
		List.of(inner, occ).forEach(delete);
		saveAndOpen(app, dir.resolve("deleted.pth").toString());
		// Every connection a reloaded room lists must still have a parent, so the file keeps no
		// link to a deleted object.
		for (EgressRoom r : onEdt(() -> List.copyOf(md.floors.flatten(EgressRoom.class))))
			for (IEgressObj conn : onEdt(() -> List.copyOf(r.getConnections())))
				assertNotNull(onEdt(() -> md.hierarchy.getParent(conn)), conn.getName());
		EgressRoom read = room(md, "Room00");
		// The connection count the reloaded Room00 must keep after both deletions.
		assertEquals(2, onEdt(() -> read.getConnections().size()));
	}

	@Test
	void obstaclesAndMeasurementRegionsAreDrawnAsRectangles() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		PlanView plan = plan(app);
		rect(plan, PlanView.Tool.ROOM, 0, 0, 10, 10);
		rect(plan, PlanView.Tool.OBSTACLE, 2, 2, 4, 3);
		EgressBlockage b = waitFor(() -> md.blockages.flatten(EgressBlockage.class).stream().findFirst().orElse(null));
		// The obstacle lies inside Room00, and that room is its only connection.
		assertEquals(Set.of(room(md, "Room00")), Set.copyOf(b.getConnections()));
		rect(plan, PlanView.Tool.REGION, 5, 5, 8, 7);
		MeasurementRegionObj region = waitFor(() -> md.measurementRegions.flatten(MeasurementRegionObj.class).stream().findFirst().orElse(null));
		// The region from (5,5) to (8,7) measures 3 by 2, so its area is 6.
		assertEquals(6.0, region.getXYArea().getValue(Geometry.AREA_UNIT), 1e-9);
		assertTrue(region.getJson().startsWith("{\"density-regions\":[{"), region.getJson());
		assertTrue(region.getJson().contains("\"name\":\"" + region.getName() + "\""));
	}

	@Test
	void anObstaclesSpeedFactorIsSetInThePropertyPanelAndUndone() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		rect(plan(app), PlanView.Tool.OBSTACLE, 2, 2, 4, 3);
		EgressBlockage b = waitFor(() -> md.blockages.flatten(EgressBlockage.class).stream().findFirst().orElse(null));
		onEdt(() -> md.selection.set(b));
		// The button is clicked later on the event thread, because the dialog it opens would block
		// a direct call until closed.
		SwingUtilities.invokeLater(panelComp(app, "Speed Modifier", VariantButton.class)::doClick);
		JDialog dlg = waitForWindow(JDialog.class);
		// The first row's second column of the dialog's table gets the factor 0.5.
		onEdt(() -> find(dlg, JTable.class, t -> true).orElseThrow().setValueAt(new UnitDouble(0.5, Unit.ONE), 0, 1));
		clickLater(dlg, "OK");
		// The new factor shows in the modifier's text; the undo below must bring back the default
		// exactly.
		waitFor(() -> b.getSpeedModifier().toString().equals("Factor: 0.5") ? Boolean.TRUE : null);
		clickMenuLater(app, "Edit", "Undo Set Speed Modifier");
		waitFor(() -> EgressBlockage.DEFAULT_SPEED_MOD.equals(b.getSpeedModifier()) ? Boolean.TRUE : null);
	}

	@Test
	void aRoomsAreaIsShownAsAValueThatTypingCannotChange() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		// A 5 by 3 room has area 15, which the Area row must still show after the typing below.
		rect(plan(app), PlanView.Tool.ROOM, 0, 0, 5, 3);
		EgressRoom room = waitFor(() -> md.floors.flatten(EgressRoom.class).stream().findFirst().orElse(null));
		onEdt(() -> md.selection.set(room));
		Component area = panelComp(app, "Area", Component.class);
		// The undo stack size is noted so the test can show that the typing adds no step.
		int steps = onEdt(() -> Undo.global().getUndoStack().toList().size());
		// the user types 20 and Enter into the row
		onEdt(() -> all(area).stream().filter(JTextField.class::isInstance).map(JTextField.class::cast).forEach(f -> {
			f.setText("20");
			f.postActionEvent();
		}));
		// An empty task on the event thread, so work queued by the posted events above is done
		// before the count is read.
		onEdt(() -> {
		});
		assertEquals(steps, onEdt(() -> Undo.global().getUndoStack().toList().size()));
		assertTrue(onEdt(() -> area instanceof JLabel l && l.getText().startsWith("15")), onEdt(area::toString));
	}

	@Test
	void aWrongCapacityGivesOneMessageAndTheRowShowsTheRoomsValueAgain() throws InterruptedException {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		rect(plan(app), PlanView.Tool.ROOM, 0, 0, 5, 3);
		EgressRoom room = waitFor(() -> md.floors.flatten(EgressRoom.class).stream().findFirst().orElse(null));
		onEdt(() -> md.selection.set(room));
		// The Capacity field is focused first, so the entry behaves as if the user had typed it.
		JTextField cap = panelComp(app, "Capacity", JTextField.class);
		waitFor(() -> {
			app.getMainFrame().toFront();
			cap.requestFocus();
			return cap.isFocusOwner() ? Boolean.TRUE : null;
		});
		int steps = onEdt(() -> Undo.global().getUndoStack().toList().size());
		// -1 must be rejected with an "Invalid Entry" message and leave no undo step.
		onEdt(() -> {
			cap.setText("-1");
			cap.postActionEvent();
		});
		JDialog msg = ScenarioSimTest.dialog("Invalid Entry");
		clickLater(msg, "OK");
		waitFor(() -> msg.isShowing() ? null : Boolean.TRUE);
		// no second message comes
		for (int i = 0; i < 20; i++) {
			assertFalse(onEdt(() -> List.of(Window.getWindows()).stream().anyMatch(w -> w.isShowing() && w instanceof JDialog d && "Invalid Entry".equals(d.getTitle()))));
			Thread.sleep(50);
		}
		// Both the room's capacity and the field must read 50 after the bad entry is refused.
		assertEquals("50 50", onEdt(() -> room.get(IEgressOccupiable.PROP_CAPACITY) + " " + cap.getText()));
		assertEquals(steps, onEdt(() -> Undo.global().getUndoStack().toList().size()));
		onEdt(() -> {
			cap.setText("12");
			cap.postActionEvent();
		});
		waitFor(() -> "12".equals(room.get(IEgressOccupiable.PROP_CAPACITY).toString()) ? Boolean.TRUE : null);
		// A valid 12 is applied and adds exactly one undo step.
		assertEquals(steps + 1, onEdt(() -> Undo.global().getUndoStack().toList().size()));

		// rooms of different names show an empty Name row; going through it sets nothing
		rect(plan(app), PlanView.Tool.ROOM, 6, 0, 9, 3);
		EgressRoom other = room(md, "Room01");
		// With two rooms named differently selected, the Name row shows empty.
		onEdt(() -> md.selection.set(room, other));
		Thread.sleep(300);
		JTextField name = panelComp(app, "Name", JTextField.class), cap2 = panelComp(app, "Capacity", JTextField.class);
		// Focus is moved through the Name field and then to Capacity; leaving an empty Name field
		// must rename neither room.
		for (JTextField f : List.of(name, cap2))
			waitFor(() -> {
				app.getMainFrame().toFront();
				f.requestFocus();
				return f.isFocusOwner() ? Boolean.TRUE : null;
			});
		Thread.sleep(300);
		assertEquals("Room00 Room01", onEdt(() -> room.getName() + " " + other.getName()));
		// The two added steps are the capacity of 12 and the drawing of Room01; passing through
		// the fields adds none.
		assertEquals(steps + 2, onEdt(() -> Undo.global().getUndoStack().toList().size()));
	}

	@Test
	void choosersListTheRoomsAndTheGroups() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		PlanView plan = plan(app);
		rect(plan, PlanView.Tool.ROOM, 0, 0, 5, 4);
		rect(plan, PlanView.Tool.ROOM, 5, 0, 10, 4);
		EgressRoom a = room(md, "Room00");
		Set<IEgressOccupiable> chosen = onEdt(() -> {
			RoomChooser chooser = new RoomChooser(md);
			// The chooser must return exactly the set it was given.
			chooser.setRooms(Set.of(a));
			return chooser.getRooms();
		});
		assertEquals(Set.of(a), chosen);
		// the floors and their groups, by depth
		List<Integer> depths = onEdt(() -> {
			// A combo over the floors tree that accepts every composite node.
			merlin.gui.NodeComboBox<merlin.data.Composite> box = new merlin.gui.NodeComboBox<>(
					new merlin.gui.NodeComboModel<>(md.floors, merlin.data.Composite.class, c -> true));
			box.setSelectedNode(md.activeFloor());
			assertSame(md.activeFloor(), box.getSelectedNode());
			List<Integer> d = new java.util.ArrayList<>();
			for (int i = 0; i < box.getItemCount(); i++)
				d.add(box.getItemAt(i).depth);
			return d;
		});
		// The list holds two entries: the floors root at depth 0 and the one floor at depth 1.
		assertEquals(List.of(0, 1), depths);
	}

	@Test
	void modelWithGeometrySurvivesSaveAndOpen() throws Exception {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		PlanView plan = plan(app);
		rect(plan, PlanView.Tool.ROOM, 0, 0, 5, 4);
		rect(plan, PlanView.Tool.ROOM, 5, 0, 10, 4);
		onEdt(() -> plan.setTool(PlanView.Tool.DOOR));
		click(plan, 5, 2);
		waitFor(() -> md.floors.flatten(EgressDoor.class).size() == 1 ? Boolean.TRUE : null);
		rect(plan, PlanView.Tool.OBSTACLE, 1, 1, 2, 2);
		rect(plan, PlanView.Tool.REGION, 6, 1, 7, 2);
		String fn = dir.resolve("geom.pth").toString();
		// Save, clearing and reopening all run in one event-thread task; checked exceptions are
		// wrapped so the lambda can throw them.
		onEdt(() -> {
			try {
				app.saveModel(fn);
				app.newModel();
				// After newModel the model is empty, so the rooms found later must come from the
				// file.
				assertTrue(md.floors.flatten(EgressRoom.class).isEmpty());
				app.openModel(fn);
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		EgressDoor door = onEdt(() -> md.floors.flatten(EgressDoor.class).iterator().next());
		EgressRoom a = room(md, "Room00"), b = room(md, "Room01");
		// The reloaded door must again join the reloaded Room00 and Room01.
		assertEquals(Set.of(a, b), Set.of(door.getRoom1(), door.getRoom2()));
		assertTrue(a.getDoors().contains(door));
		assertEquals(20.0, a.getArea().getValue(Geometry.AREA_UNIT), 1e-6);
		assertEquals(1, onEdt(() -> md.blockages.flatten(EgressBlockage.class).size()));
		assertEquals(1, onEdt(() -> md.measurementRegions.flatten(MeasurementRegionObj.class).size()));
	}

	@Test
	void doorStatesOverTimeAndOneWayDirection() {
		// A door built without any GUI; its four corners lie on x = 0 from y 0 to 1.
		EgressDoor door = new EgressDoor("d", null, null, null, null,
				new Point3d[] { new Point3d(0, 0, 0), new Point3d(0, 1, 0), new Point3d(0, 1, 0), new Point3d(0, 0, 0) });
		door.setDirection(EgressDoorDir.EAST);
		assertEquals(EgressDoorDir.EAST, door.getDirection());
		// EAST maps to the plan vector (1,0).
		assertEquals(new Vector2d(1, 0), door.getDirectionVec());
		// closed at 10 s, one way East again at 20 s
		door.setState(VariantUtil.newVariant(EgressDoorDir.EAST, new DiscreteVariant.Entry<>(10, EgressDoorDir.NONE),
				new DiscreteVariant.Entry<>(20, EgressDoorDir.EAST), new DiscreteVariant.Entry<>(30, EgressDoorDir.EAST)));
		List<DiscreteVariant.Entry<EgressConnectorState>> states = VariantUtil.getDiscreteValues(door.getRawState(), true);
		// Four values are given but three states come back, so the repeated East at 30 s adds no
		// entry of its own.
		assertEquals(3, states.size());
		assertTrue(states.get(1).val.closed);
		assertEquals(EgressDoorDir.EAST, states.get(2).val.toDoorDir());
		// The first and third states must be equal and hash alike, so equal states can be compared
		// and used as keys.
		assertEquals(states.get(0).val, states.get(2).val);
		assertEquals(states.get(0).val.hashCode(), states.get(2).val.hashCode());
	}

	@Test
	void overlappingRoomsConflictAndSubtractionCutsARoom() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		PlanView plan = plan(app);
		rect(plan, PlanView.Tool.ROOM, 0, 0, 5, 4);
		// Room01 from x 4 to 9 overlaps Room00 in the strip x 4 to 5.
		rect(plan, PlanView.Tool.ROOM, 4, 0, 9, 4);
		EgressRoom a = room(md, "Room00"), b = room(md, "Room01");
		assertTrue(a.getConflicts().stream().anyMatch(c -> c.v1 == b));
		assertTrue(b.getConflicts().stream().anyMatch(c -> c.v1 == a));
		onEdt(() -> {
			// The subtraction changes geometry, so it runs under the model's write lock.
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				a.sub(b);
			}
		});
		// Taking the 1 by 4 overlap off the 5 by 4 room leaves 4 × 4 = 16, and no conflict is
		// left.
		assertEquals(16.0, a.getArea().getValue(Geometry.AREA_UNIT), 1e-6);
		assertTrue(a.getConflicts().isEmpty());
	}
}
