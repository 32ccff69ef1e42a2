/*
 * Drives the running application through its menus, dialogs and plan view to build a three-floor
 * model, then checks the elevators made from a shaft room. `building` draws a lobby on each floor
 * plus a shaft with a door on the ground floor, and `newElevatorViaMenu` turns the selected shaft
 * into an elevator through the New Elevator dialog. The tests then inspect the elevator's level
 * per floor and its doors to the lobbies. They also cover undo, the timing model, the chooser
 * widgets, save and reopen, and a top-floor limit with door enabling. Model reads and edits go
 * through `onEdt`, so they run on the Swing event thread.
 */
package merlin;

import static merlin.GuiTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.actions.CreateElevator;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.gui.ElevatorChooser;
import merlin.gui.ElevatorFloorComboBox;
import merlin.gui.MainFrame;
import merlin.gui.NewElevatorDlg;
import merlin.gui.PlanView;

class ElevatorTest {
	@TempDir
	Path dir;

	/**
	 * Picks the room tool before each rectangle, because a previous step may have left the door
	 * tool active.
	 */
	private static void rect(PlanView plan, double x1, double y1, double x2, double y2) {
		onEdt(() -> plan.setTool(PlanView.Tool.ROOM));
		click(plan, x1, y1);
		click(plan, x2, y2);
	}

	/**
	 * Floors at 0, 3 and 6 m, each with a lobby; on the ground floor a shaft room beside the lobby
	 * with a door between them. Answers the shaft room.
	 */
	private static EgressRoom building(MerlinApp app) {
		MerlinData md = app.getData();
		PlanView plan = plan(app);
		// Lobby from (0, 0) to (5, 4); the shaft from (5, 0) to (7, 2) shares its edge at x = 5,
		// where the door is clicked at (5, 1).
		rect(plan, 0, 0, 5, 4);
		rect(plan, 5, 0, 7, 2);
		onEdt(() -> plan.setTool(PlanView.Tool.DOOR));
		click(plan, 5, 1);
		// Waits for the door to exist before adding a floor, so the door lands on the ground floor
		// and not on a floor made afterwards.
		waitFor(() -> md.floors.flatten(merlin.data.egress.geom.EgressDoor.class).size() == 1 ? Boolean.TRUE : null);
		newFloor(app, "3");
		rect(plan, 0, 0, 5, 4);
		newFloor(app, "6");
		rect(plan, 0, 0, 5, 4);
		return onEdt(() -> md.floors.flatten(EgressRoom.class).stream().filter(r -> r.getName().equals("Room01")).findFirst().orElseThrow());
	}

	private static Elevator newElevatorViaMenu(MerlinApp app, EgressRoom shaft) {
		MerlinData md = app.getData();
		// The menu action works on the selection, so the shaft must be selected before the menu is
		// clicked.
		onEdt(() -> md.selection.set(shaft));
		// Clicked later, because the menu opens a modal dialog that would block a synchronous
		// call.
		clickMenuLater(app, "Model", "New Elevator...");
		NewElevatorDlg dlg = waitForWindow(NewElevatorDlg.class);
		clickLater(dlg, "OK");
		return waitFor(() -> md.elevators.flatten(Elevator.class).stream().findFirst().orElse(null));
	}

	@Test
	void newElevatorHasALevelOnEachFloorJoinedToItsRoomsAndIsOneUndoStep() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		EgressRoom shaft = building(app);
		Elevator elev = newElevatorViaMenu(app, shaft);
		Map<Floor, ElevatorRoom> levels = onEdt(elev::getFloorLevelMap);
		assertEquals(3, levels.size());
		for (Map.Entry<Floor, ElevatorRoom> e : levels.entrySet()) {
			ElevatorRoom level = e.getValue();
			// Each level sits at its floor's working height in the model's length unit: 0, 3 and 6
			// m.
			assertEquals(e.getKey().getWorkingZ().getValue(Geometry.LENGTH_UNIT), level.getZ(), 1e-9);
			List<ElevatorDoor> doors = level.getElevatorDoors();
			assertEquals(1, doors.size());
			// The elevator door may list the level as either room, so the other room is taken as
			// the lobby.
			EgressRoom lobby = (EgressRoom) (doors.get(0).getRoom1() == level ? doors.get(0).getRoom2() : doors.get(0).getRoom1());
			assertNotNull(lobby);
			assertSame(e.getKey(), md.hierarchy.getParent(lobby));
		}
		// Turning the shaft into an elevator removes the shaft room from the floors.
		assertFalse(onEdt(() -> md.floors.flatten(EgressRoom.class).contains(shaft)));
		MainFrame frame = (MainFrame) app.getMainFrame();
		assertNotNull(onEdt(() -> frame.getTree().pathOf(elev)));
		// (6, 1) lies inside the shaft's footprint, and height 6 is the top floor, so picking
		// there finds that floor's elevator level.
		assertTrue(onEdt(() -> plan(app).pick(new Point3d(6, 1, 6))) instanceof ElevatorRoom);
		// A single undo removes the elevator and puts the shaft back, which shows the creation is
		// one step.
		onEdt(() -> Undo.global().undo(md));
		assertTrue(onEdt(() -> md.elevators.flatten(Elevator.class).isEmpty()));
		assertTrue(onEdt(() -> md.floors.flatten(EgressRoom.class).contains(shaft)));
	}

	@Test
	void theTimingModelGivesTheTravelTimeBetweenLevels() {
		MerlinApp app = startApp();
		Elevator elev = newElevatorViaMenu(app, building(app));
		List<ElevatorRoom> levels = onEdt(() -> new ArrayList<>(elev.getFloorLevelMap().values()));
		// Takes the map's values as ordered bottom to top; the 6.0 assertion checks that ordering
		// for 0 and 6 m.
		double dist = levels.get(2).getZ() - levels.get(0).getZ();
		assertEquals(6.0, dist, 1e-9);
		double t = elev.getTimingModel().getTime(dist);
		// A longer trip takes longer: 6 m must take more time than 3 m.
		assertTrue(t > 0 && t > elev.getTimingModel().getTime(3.0));
		// `getDist` inverts `getTime`: after the time for 6 m, the car has covered 6 m.
		assertEquals(dist, elev.getTimingModel().getDist(t, dist), 1e-6);
	}

	@Test
	void choosersListElevatorsAndTheirFloors() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		Elevator elev = newElevatorViaMenu(app, building(app));
		Set<Elevator> chosen = onEdt(() -> {
			// The change listener does nothing; only the set read back from the chooser is
			// checked.
			ElevatorChooser chooser = new ElevatorChooser(md, e -> {
			});
			chooser.setElevators(Set.of(elev));
			return chooser.getElevators();
		});
		assertEquals(Set.of(elev), chosen);
		int items = onEdt(() -> {
			ElevatorFloorComboBox box = new ElevatorFloorComboBox(md);
			box.setElevators(md, List.of(elev));
			return box.getItemCount();
		});
		// the discharge floor entry, then the three floors
		assertEquals(4, items);
	}

	@Test
	void elevatorsSurviveSaveAndOpen() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		newElevatorViaMenu(app, building(app));
		saveAndOpen(app, dir.resolve("elev.pth").toString());
		// Opening replaces the model's contents, so the elevator is fetched again rather than
		// reusing the reference made before saving.
		Elevator elev = onEdt(() -> md.elevators.flatten(Elevator.class).iterator().next());
		assertEquals(3, onEdt(() -> elev.getFloorLevelMap().size()));
		for (ElevatorRoom level : onEdt(() -> new ArrayList<>(elev.getFloorLevelMap().values()))) {
			ElevatorDoor door = level.getElevatorDoors().get(0);
			assertTrue(door.getRoom1() != null && door.getRoom2() != null);
			// After reopening, each elevator door must still join two rooms and be among the
			// level's own doors.
			assertTrue(level.getDoors().contains(door));
		}
	}

	@Test
	void floorsOutOfRangeDisabledDoorsAndLevelNames() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		EgressRoom shaft = building(app);
		// Member 1 is the floor at 3 m, the second of the three floors.
		Floor middle = onEdt(() -> (Floor) md.floors.getMembers().get(1));
		List<Elevator> elevs = onEdt(() -> {
			CreateElevator.ActionProps props = new CreateElevator.ActionProps();
			props.set(CreateElevator.ActionProps.PROP_TOP_FLOOR, middle);
			// Calls the action directly with a top floor set, so the elevator gets levels only at
			// 0 and 3 m.
			return CreateElevator.create(md, List.of(shaft), props);
		});
		Map<Floor, ElevatorRoom> levels = onEdt(() -> elevs.get(0).getFloorLevelMap());
		assertEquals(2, levels.size());
		assertEquals("Level 3 m", levels.get(middle).getName());
		ElevatorDoor door = levels.get(middle).getElevatorDoors().get(0);
		EgressRoom lobby = (EgressRoom) (door.getRoom1() instanceof ElevatorRoom ? door.getRoom2() : door.getRoom1());
		onEdt(() -> {
			// A disabled door that is cut from its lobby has no free room slot. Connecting it
			// again only records the lobby as its disconnected room, rather than joining it.
			door.setEnabled(false);
			door.disconnectFrom(lobby);
			assertFalse(door.hasOpenSpots(EgressRoom.class));
			door.connectTo(lobby);
			assertFalse(java.util.Arrays.asList(door.getConnectedComps()).contains(lobby));
			assertSame(lobby, door.getDisconnectedRoom());
		});
	}
}
