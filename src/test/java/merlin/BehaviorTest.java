/*
 * Drives the running app to build behaviors, actions, triggers, queues and tags through the Model
 * menu, the plan view and the property panel, then checks the model that results; further tests
 * check action names, action builders, delay draws, queue validation and the path searches over
 * Change Behavior links directly. Helper methods click later and then poll with waitFor, since a
 * click can open a modal dialog that would hold up a call made straight on the event thread, while
 * model state is read and set on that thread through onEdt. rooms, newViaMenu, newBehavior, choose
 * and addVia build on each other, so most GUI tests lay out rooms first, then add a behavior and
 * its actions.
 */
package merlin;

import static merlin.GuiTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.actions.AddObject;
import merlin.builders.ChangeBehaviorActionBuilder;
import merlin.builders.CreateAttractorActionBuilder;
import merlin.builders.DestroyAttractorActionBuilder;
import merlin.builders.GotoActionBuilder;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoOcc;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.egress.scripting.WaitUntil;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.IAttractorTime;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.gui.ElevatorFloorComboBox;
import merlin.gui.MainFrame;
import merlin.gui.NewElevatorDlg;
import merlin.gui.PlanView;
import merlin.gui.StrTagsField;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.Urn;

class BehaviorTest {
	/** Two rooms side by side (Room00, Room01) joined by a door, and an exit door on the left wall. */
	private static void rooms(MerlinApp app) {
		// Each room is two Room tool clicks at opposite corners, (0, 0)-(5, 4) and (5, 0)-(10, 4);
		// the first door lies on their shared wall at x = 5, the second on the left wall at x = 0.
		PlanView plan = plan(app);
		for (double x : new double[] { 0, 5 }) {
			click(plan, PlanView.Tool.ROOM, x, 0);
			click(plan, PlanView.Tool.ROOM, x + 5, 4);
		}
		click(plan, PlanView.Tool.DOOR, 5, 2);
		click(plan, PlanView.Tool.DOOR, 0, 2);
	}

	private static EgressRoom room(MerlinData md, String name) {
		// Searches the rooms of every floor and throws if none has the name; the first match wins.
		return onEdt(() -> md.floors.flatten(EgressRoom.class).stream().filter(r -> r.getName().equals(name)).findFirst().orElseThrow());
	}

	/** The showing dialog with the title. */
	private static JDialog dialog(String title) {
		// Polls until such a dialog shows; showing answers null meanwhile, which keeps waitFor
		// waiting.
		return waitFor(() -> showing(d -> title.equals(d.getTitle())));
	}

	/** Makes a new object through the Model menu item's name dialog. */
	private static <T> T newViaMenu(MerlinApp app, String item, String name, List<T> group) {
		// group must be the live member list: the wait ends only when its size grows, and the new
		// object is taken at the old size, so it must be appended at the end.
		int before = onEdt(() -> group.size());
		clickMenuLater(app, "Model", item);
		// The name dialog's title is the menu item without its dots, and the name goes in its
		// first text field.
		JDialog dlg = dialog(item.replace("...", ""));
		onEdt(() -> find(dlg, JTextField.class, f -> true).orElseThrow().setText(name));
		clickLater(dlg, "OK");
		return waitFor(() -> group.size() > before ? group.get(before) : null);
	}

	private static Behavior newBehavior(MerlinApp app, String name) {
		MerlinData md = app.getData();
		newViaMenu(app, "New Behavior...", name, onEdt(() -> md.behaviors.getMembers()));
		// The new behavior is found again by name among all behaviors; the first with that name is
		// answered.
		return onEdt(() -> md.behaviors.flatten(Behavior.class).stream().filter(b -> b.getName().equals(name)).findFirst().orElseThrow());
	}

	/** Checks the named objects in the dialog of the window's set chooser. */
	private static void choose(Window w, String... names) {
		// The chooser's edit opens a modal dialog, so it runs later on the event thread while this
		// thread waits for the dialog whose title starts with Choose.
		thunderheadeng.gui.value.SetChooser<?> chooser = onEdt(() -> find(w, thunderheadeng.gui.value.SetChooser.class, c -> true).orElseThrow());
		SwingUtilities.invokeLater(chooser::edit);
		JDialog dlg = waitFor(() -> showing(d -> d.getTitle().startsWith("Choose ")));
		onEdt(() -> {
			// Each name checks the first box whose text ends with it.
			for (String name : names)
				find(dlg, JCheckBox.class, c -> c.getText().endsWith(name)).orElseThrow().setSelected(true);
		});
		press(dlg);
		// Waits for the chooser dialog to close after OK.
		waitFor(() -> dlg.isShowing() ? null : Boolean.TRUE);
	}

	/** Presses the dialog's OK button (which may be labelled Create), later. */
	private static void press(JDialog dlg) {
		onEdt(() -> pressLater(dlg));
	}

	private static void pressLater(JDialog dlg) {
		AbstractButton ok = find(dlg, AbstractButton.class, x -> "Create".equals(x.getText()) || "OK".equals(x.getText())).orElseThrow();
		// The click runs later so that a dialog it opens or closes does not block the caller, here
		// the event thread itself.
		SwingUtilities.invokeLater(ok::doClick);
	}

	/** A showing dialog the test accepts, or null. */
	private static JDialog showing(Predicate<JDialog> test) {
		// getWindows can list windows that are not displayed, so isShowing filters them out.
		for (Window w : Window.getWindows())
			if (w instanceof JDialog d && d.isShowing() && test.test(d))
				return d;
		return null;
	}

	/**
	 * Adds an action through the dialog of the Add Behavior Action item: setup sets its values,
	 * Create makes it (also pressing Create or OK in a dialog Create opens), Close ends it. Answers
	 * the new action, which is selected.
	 */
	private static IBehaviorAction addVia(MerlinApp app, Behavior b, String item, Consumer<JDialog> setup) {
		// The count taken before lets the wait below tell when the new action arrives.
		int n = onEdt(b::size);
		clickMenuLater(app, "Model", "Add Behavior Action", item);
		JDialog dlg = dialog(item.replace("...", ""));
		setup.accept(dlg);
		clickLater(dlg, "Create");
		// Create may open further dialogs; each one other than the builder dialog is pressed once,
		// and the set keeps a dialog whose click is still pending from being pressed again on the
		// next poll.
		Set<JDialog> pressed = new HashSet<>();
		waitFor(() -> {
			if (b.size() > n)
				return Boolean.TRUE;
			JDialog next = showing(d -> d != dlg && !pressed.contains(d));
			if (next != null && pressed.add(next))
				pressLater(next);
			return null;
		});
		// The builder dialog stays open after Create, so Close ends it.
		clickLater(dlg, "Close");
		waitFor(() -> dlg.isShowing() ? null : Boolean.TRUE);
		// The answer is the first selected action, the one the builder selected.
		return onEdt(() -> app.getData().selection.getSelected(IBehaviorAction.class).iterator().next());
	}

	/** Types the text in the field and presses Enter. */
	private static void enter(JFormattedTextField field, String text) {
		onEdt(() -> {
			field.setText(text);
			try {
				// commitEdit turns the text into the field's value; text the field cannot parse
				// fails the test with an AssertionError.
				field.commitEdit();
			}
			catch (java.text.ParseException e) {
				throw new AssertionError(e);
			}
			// postActionEvent fires the field's action listeners as Enter would.
			field.postActionEvent();
		});
	}

	@Test
	void newBehaviorBesideTheDefaultTakesItsDelayAndColorInThePropertyPanel() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		// a new model holds the default behavior alone
		Behavior def = onEdt(() -> (Behavior) md.behaviors.getMembers().get(0));
		assertEquals(1, onEdt(() -> md.behaviors.size()));
		assertEquals("Goto Any Exit", def.getName());
		assertTrue(def.getLastAction().orElseThrow() instanceof GotoExits);
		Behavior b = newBehavior(app, "Evacuate");
		// New behaviors come after the default one, and the new one becomes the selection.
		assertEquals(List.of(def, b), onEdt(() -> List.copyOf(md.behaviors.flatten(Behavior.class))));
		assertEquals(Set.of(b), onEdt(() -> md.selection.getSelected(Behavior.class)));
		enter(panelComp(app, "Initial Delay", JFormattedTextField.class), "5");
		// The delay becomes a constant of 5 s, within 1e-9.
		waitFor(() -> b.getInitialDelay() instanceof ConstantCurve<?> c && Math.abs(c.getValue().getValue(SI.SECOND) - 5) < 1e-9 ? Boolean.TRUE : null);
		// The Color button opens a modal color chooser, so it is clicked later.
		SwingUtilities.invokeLater(panelComp(app, "Color", JButton.class)::doClick);
		JDialog chooser = waitForWindow(JDialog.class);
		onEdt(() -> find(chooser, JColorChooser.class, c -> true).orElseThrow().setColor(Color.BLUE));
		clickLater(chooser, "OK");
		waitFor(() -> Color.BLUE.equals(b.getColor()) ? Boolean.TRUE : null);
	}

	@Test
	void eachKindOfActionIsAddedThroughItsBuilderAndPanel() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		rooms(app);
		// The queue Line and the template Alarm give the Goto Queue and trigger dialogs something
		// to choose.
		newViaMenu(app, "New Queue...", "Line", onEdt(() -> md.queues.getMembers()));
		newViaMenu(app, "New Trigger Template...", "Alarm", onEdt(() -> md.attractorTemplates.getMembers()));
		Behavior b = newBehavior(app, "Evacuate");
		// a waypoint: a click on a room with the Waypoint tool
		click(plan(app), PlanView.Tool.WAYPOINT, 7, 2);
		GotoWaypoint wp = waitFor(() -> b.getLastAction().orElse(null) instanceof GotoWaypoint w ? w : null);
		// (7, 2) lies in the second room, whose x runs from 5 to 10.
		assertSame(room(md, "Room01"), wp.getRoom());
		assertEquals("Goto (7.0, 2.0, 0.0) m", wp.getName());
		// For dialogs whose defaults are enough to create the action.
		Consumer<JDialog> none = d -> {
		};
		List<String> names = new ArrayList<>();
		names.add(addVia(app, b, "Goto Rooms...", d -> choose(d, "Room01")).getName());
		names.add(addVia(app, b, "Goto Exits...", d -> choose(d, "Door01")).getName());
		names.add(addVia(app, b, "Goto Elevators...", none).getName());
		names.add(addVia(app, b, "Goto Queue...", d -> choose(d, "Line")).getName());
		names.add(addVia(app, b, "Goto Occupant Targets...", none).getName());
		names.add(addVia(app, b, "Goto Current Trigger...", none).getName());
		names.add(addVia(app, b, "Goto Occupant...", d -> enter(find(d, StrTagsField.class, f -> true).orElseThrow(), "guide")).getName());
		names.add(addVia(app, b, "Look At...", d -> enter(find(d, StrTagsField.class, f -> true).orElseThrow(), "sign")).getName());
		names.add(addVia(app, b, "Change Behavior...", none).getName());
		names.add(addVia(app, b, "Change Profile...", none).getName());
		names.add(addVia(app, b, "Change Profile Property...", none).getName());
		names.add(addVia(app, b, "Create Trigger...", d -> choose(d, "Alarm")).getName());
		names.add(addVia(app, b, "Destroy Trigger...", d -> choose(d, "Alarm")).getName());
		// Each name shows its action's settings; the profile property action defaults to Speed at
		// 1.19 m/s.
		assertEquals(List.of("Goto Room01", "Exit <Door01>", "Goto Any Elevator", "Goto Line", "Goto Any Occ Target", "Goto Current Trigger",
				"Goto Occ guide", "Look at Occ sign", "Change Behavior <Evacuate>", "Change Profile <Default>", "Change <Speed> to 1.19 m/s",
				"Create Alarm Following Occupant", "Destroy Alarm"), names);
		// Goto Exits must be last: the later actions went before it
		assertEquals(names.size() + 1, onEdt(b::size));
		assertEquals("Exit <Door01>", onEdt(() -> b.getLastAction().orElseThrow().getName()));
	}

	@Test
	void tagsTypedInTheTagsRowAreMadeOnceInTheSameStepAndAGotoOccupantFindsThem() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		rooms(app);
		// An occupant placed at (2, 2) in the first room, then selected so the property panel
		// shows its rows.
		click(plan(app), PlanView.Tool.OCCUPANT, 2, 2);
		EgressAgent occ = waitFor(() -> md.agents.flatten(EgressAgent.class).stream().findFirst().orElse(null));
		onEdt(() -> md.selection.set(occ));
		// names differing only in case are one tag
		enter(panelComp(app, "Tags", StrTagsField.class), "Guide, GUIDE, nurse");
		// Three names become two tags after case folding: Guide and GUIDE are both guide.
		waitFor(() -> occ.get(MerlinData.TAGS).size() == 2 ? Boolean.TRUE : null);
		assertEquals(Set.of("guide", "nurse"), onEdt(() -> TagsUtil.tagsAsStrings(occ.get(MerlinData.TAGS))));
		// Those two tags are the only ones the model holds, and the occupant holds those very
		// tags.
		assertEquals(Set.copyOf(onEdt(() -> md.tags.flatten(Tag.class))), onEdt(() -> occ.get(MerlinData.TAGS)));
		// one step sets them and makes them
		clickMenuLater(app, "Edit", "Undo Set Tags");
		// Undo takes the tags off the occupant and out of the model together.
		waitFor(() -> md.tags.isEmpty() && occ.get(MerlinData.TAGS).isEmpty() ? Boolean.TRUE : null);
		clickMenuLater(app, "Edit", "Redo Set Tags");
		Tag guide = waitFor(() -> occ.get(MerlinData.TAGS).size() == 2 ? occ.get(MerlinData.TAGS).iterator().next() : null);
		// A Goto Occupant typed GUIDE reuses the existing guide tag, so the model still holds two
		// tags.
		GotoOcc go = (GotoOcc) addVia(app, newBehavior(app, "Follow"), "Goto Occupant...",
				d -> enter(find(d, StrTagsField.class, f -> true).orElseThrow(), "GUIDE"));
		assertEquals(Set.of(guide), onEdt(() -> go.get(GotoOcc.PROP_GOTO_TAGS)));
		assertEquals(2, onEdt(() -> md.tags.size()));
	}

	@Test
	void kindsWithoutABuilderTakeTheirDefaultsAndAreSetInThePropertyPanel() {
		MerlinApp app = startApp();
		Behavior b = newBehavior(app, "Wait Here");
		List<String> refused = new ArrayList<>();
		for (String kind : List.of("Wait", "Wait Until", "Wait For Assistance", "Detach Assistants", "Join Occupant Group", "Change Tags",
				"Revert Profile Property", "Look Ahead", "Abandon Occupant Targets", "Wait Until End", "Remove Occupant", "Resume Prior",
				"Assist Occupants")) {
			int n = onEdt(b::size);
			clickMenuLater(app, "Model", "Add Behavior Action", kind);
			// the action is added, or a message tells why not
			Object done = waitFor(() -> b.size() > n ? b : showing(d -> true));
			// A dialog here is a refusal message: its text is kept on one line and the message is
			// dismissed.
			if (done instanceof JDialog msg) {
				refused.add(kind + ": " + onEdt(() -> labelText(msg)).replace("\n", " ").strip());
				press(msg);
			}
		}
		// 10 of the 13 kinds are added with their default names; Change Tags with no tags is named
		// "+ ".
		assertEquals(List.of("Wait (0 s)", "Wait Until (0 s)", "Wait for assistance <any team>", "Detach assistants", "Join Group", "+ ",
				"Reset <Speed>", "Look ahead", "Abandon All Occ Targets", "Wait until end"), onEdt(() -> b.getMembers().stream().map(IMerlinObj::getName).toList()));
		// an action that must be last stays last; a second one, and one that lacks what it needs (a team), is refused
		String ends = " must be the last action of its behavior, and \"Wait Here\" already ends with \"Wait until end.\"";
		assertEquals(List.of("Remove Occupant: \"Remove occupant\"" + ends, "Resume Prior: \"Resume prior\"" + ends,
				"Assist Occupants: The new action is not complete: choose what it needs first."), refused);
		// the wait time is set in the property panel, and the name follows it
		onEdt(() -> app.getData().selection.set(b.getMembers().get(0)));
		enter(panelComp(app, "Wait Time", JFormattedTextField.class), "30");
		// The first action's name follows its new wait time.
		waitFor(() -> "Wait (30 s)".equals(b.getMembers().get(0).getName()) ? Boolean.TRUE : null);
	}

	@Test
	void triggerTemplatesTakeADecisionTimeAndCreateTriggerActionsPlaceThem() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		// the Triggers root holds the placed triggers and the templates
		assertEquals(List.of(md.attractors, md.attractorTemplates), onEdt(() -> md.attractorsRoot.getMembers()));
		// A new template is marked as a template and starts with the Auto decision time.
		Attractor alarm = (Attractor) newViaMenu(app, "New Trigger Template...", "Alarm", onEdt(() -> md.attractorTemplates.getMembers()));
		assertTrue(alarm.isTemplate());
		assertSame(IAttractorTime.Auto.INSTANCE, alarm.getDecisionTime());
		// the decision time: a delay of 20 s, set in the property panel
		JComboBox<?> kind = panelComp(app, "Decision Time", JComboBox.class);
		// Index 1 of the Decision Time combo box gives a Delay, index 2 a Time.
		onEdt(() -> kind.setSelectedIndex(1));
		waitFor(() -> alarm.getDecisionTime() instanceof IAttractorTime.Delay ? Boolean.TRUE : null);
		enter(panelComp(app, "Decision Time", JFormattedTextField.class), "20");
		waitFor(() -> alarm.getDecisionTime() instanceof IAttractorTime.Delay d && d.value.toString().equals("20 s") ? Boolean.TRUE : null);
		// A Delay of 20 s from a time of 10 gives 30.
		assertEquals(30.0, alarm.getDecisionTime().toSim().getTime(10, new Random(1)), 1e-9);
		onEdt(() -> kind.setSelectedIndex(2));
		waitFor(() -> alarm.getDecisionTime() instanceof IAttractorTime.Time ? Boolean.TRUE : null);
		// The Time kind answers 12 for a time of 12.
		assertEquals(12.0, alarm.getDecisionTime().toSim().getTime(12, new Random(1)), 1e-9);
		// a Create Trigger action places copies of the template where the occupant is
		Behavior b = newBehavior(app, "Alert");
		IBehaviorAction create = addVia(app, b, "Create Trigger...", d -> choose(d, "Alarm"));
		assertEquals(Set.of(alarm), ((CreateAttractor) create).getAttractors());
		assertEquals(CreateAttractor.LocationMode.FOLLOW_OCC, ((CreateAttractor) create).getLocation());
	}

	@Test
	void aQueueHasPathNodesAndServicesPlacedByClicksInRooms() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		rooms(app);
		QueueObject line = (QueueObject) newViaMenu(app, "New Queue...", "Line", onEdt(() -> md.queues.getMembers()));
		PlanView plan = plan(app);
		// The service at (8, 2) falls in the second room; the path nodes at x = 1 and 3 fall in
		// the first, x = 6 in the second.
		click(plan, PlanView.Tool.QUEUE_SERVICE, 8, 2);
		for (double x : new double[] { 1, 3, 6 })
			click(plan, PlanView.Tool.QUEUE_PATH, x, 2);
		// Waits for all three nodes, then takes the single path.
		QueuePath path = waitFor(() -> line.flatten(QueuePathNode.class).size() == 3 ? line.flatten(QueuePath.class).iterator().next() : null);
		assertEquals(List.of(room(md, "Room00"), room(md, "Room00"), room(md, "Room01")),
				onEdt(() -> path.getNodes().stream().map(QueuePathNode::getRoom).toList()));
		QueueService service = onEdt(() -> line.flatten(QueueService.class).iterator().next());
		assertSame(room(md, "Room01"), service.getRoom());
		// the service time is set in the property panel
		onEdt(() -> md.selection.set(service));
		enter(panelComp(app, "Service Time", JFormattedTextField.class), "45");
		waitFor(() -> "45 s".equals(String.valueOf(service.getServiceTime())) ? Boolean.TRUE : null);
		List<SimError> errors = new ArrayList<>();
		// Critical validation finds nothing wrong with a queue that has a service and a path.
		onEdt(() -> line.validate(md, SimError.Level.CRITICAL, errors::add));
		assertEquals(List.of(), errors);
		// a click outside the rooms places nothing
		click(plan, PlanView.Tool.QUEUE_PATH, 20, 20);
		assertEquals(3, onEdt(() -> path.size()));
	}

	@Test
	void anUnreachableWaypointOrElevatorGivesItsSimError() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		PlanView plan = plan(app);
		// a room beside an elevator shaft, joined by a door, and a room apart
		for (double[] r : new double[][] { { 0, 0, 5, 4 }, { 5, 0, 7, 2 }, { 10, 0, 14, 4 } }) {
			click(plan, PlanView.Tool.ROOM, r[0], r[1]);
			click(plan, PlanView.Tool.ROOM, r[2], r[3]);
		}
		// Rectangles (0, 0)-(5, 4), (5, 0)-(7, 2) and (10, 0)-(14, 4); the door at (5, 1) lies on
		// the wall the first two share, so the third has no way in.
		click(plan, PlanView.Tool.DOOR, 5, 1);
		EgressRoom start = room(md, "Room00"), apart = room(md, "Room02");
		clickMenuLater(app, "Model", "New Floor...");
		JDialog floorDlg = waitForWindow(JDialog.class);
		// The new floor gets 3 in its first text field.
		onEdt(() -> find(floorDlg, JTextField.class, f -> true).orElseThrow().setText("3"));
		clickLater(floorDlg, "OK");
		waitFor(() -> md.floors.size() == 2 ? Boolean.TRUE : null);
		click(plan, PlanView.Tool.ROOM, 0, 0);
		click(plan, PlanView.Tool.ROOM, 5, 4);
		EgressRoom shaft = room(md, "Room01");
		onEdt(() -> md.selection.set(shaft));
		clickMenuLater(app, "Model", "New Elevator...");
		clickLater(waitForWindow(NewElevatorDlg.class), "OK");
		waitFor(() -> md.elevators.flatten(Elevator.class).isEmpty() ? null : Boolean.TRUE);
		// The floor box goes back to index 0 before the waypoint click.
		onEdt(() -> ((MainFrame) app.getMainFrame()).getFloorBox().setSelectedIndex(0));
		Behavior b = newBehavior(app, "Lift");
		click(plan, PlanView.Tool.WAYPOINT, 2, 2);
		GotoWaypoint near = waitFor(() -> b.getLastAction().orElse(null) instanceof GotoWaypoint w ? w : null);
		// the elevator, and the floor at 3 m to leave it at
		Elevator elev = onEdt(() -> md.elevators.flatten(Elevator.class).iterator().next());
		// The builder dialog chooses the elevator and the floor to leave it at before Create.
		IBehaviorAction lift = addVia(app, b, "Goto Elevators...", d -> {
			choose(d, elev.getName());
			onEdt(() -> find(d, ElevatorFloorComboBox.class, c -> true).orElseThrow().setSelectedItem(md.floors.getMembers().get(1)));
		});
		assertEquals("Goto " + elev.getName(), lift.getName());
		assertSame(onEdt(() -> md.floors.getMembers().get(1)), ((GotoElevators) lift).getTargetDischarge());
		onEdt(() -> {
			// getUnreachable answers null when the destination can be reached from the room; from
			// the room apart it answers a result whose critical error names the behavior.
			assertNull(near.getDestination().getUnreachable(start));
			SimError err = near.getDestination().getUnreachable(apart).getError(b);
			assertEquals(SimError.Level.CRITICAL, err.level);
			assertEquals("\"Lift\" cannot reach the next waypoint.", err.cause);
			assertNull(((GotoElevators) lift).getDestination().getUnreachable(start));
			assertEquals("\"Lift\" cannot reach the next elevator.", ((GotoElevators) lift).getDestination().getUnreachable(apart).getError(b).cause);
		});
	}

	@Test
	void behaviorsTriggersAndQueuesSurviveSaveAndOpenWithTheirReferences(@TempDir Path dir) {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		rooms(app);
		newViaMenu(app, "New Queue...", "Line", onEdt(() -> md.queues.getMembers()));
		click(plan(app), PlanView.Tool.QUEUE_SERVICE, 8, 2);
		click(plan(app), PlanView.Tool.QUEUE_PATH, 2, 2);
		newViaMenu(app, "New Trigger Template...", "Alarm", onEdt(() -> md.attractorTemplates.getMembers()));
		Behavior b = newBehavior(app, "Evacuate");
		click(plan(app), PlanView.Tool.WAYPOINT, 7, 2);
		addVia(app, b, "Goto Queue...", d -> choose(d, "Line"));
		addVia(app, b, "Create Trigger...", d -> choose(d, "Alarm"));
		addVia(app, b, "Change Behavior...", d -> {
		});
		// The model is saved to a temporary file and opened again, and everything below is looked
		// up afresh.
		saveAndOpen(app, dir.resolve("behaviors.pth").toString());
		EgressRoom room0 = room(md, "Room00"), room1 = room(md, "Room01");
		onEdt(() -> {
			Behavior b2 = md.behaviors.flatten(Behavior.class).stream().filter(x -> x.getName().equals("Evacuate")).findFirst().orElseThrow();
			List<IMerlinObj> actions = b2.getMembers();
			assertEquals(List.of("Goto (7.0, 2.0, 0.0) m", "Goto Line", "Create Alarm Following Occupant", "Change Behavior <Evacuate>"),
					actions.stream().map(IMerlinObj::getName).toList());
			// The waypoint's room and the queue node's room are the very rooms found after
			// reopening, so references point at the loaded objects.
			assertSame(room1, ((GotoWaypoint) actions.get(0)).getRoom());
			QueueObject line = (QueueObject) md.queues.getMembers().get(0);
			assertEquals(List.of(line), List.copyOf(((GotoQueue) actions.get(1)).getQueues()));
			assertSame(room0, line.flatten(QueuePathNode.class).iterator().next().getRoom());
			assertEquals(Set.of(md.attractorTemplates.getMembers().get(0)), ((CreateAttractor) actions.get(2)).getAttractors());
			// The Change Behavior was created with its defaults and targets Evacuate itself.
			assertEquals(Set.of(b2), ((ChangeBehavior) actions.get(3)).getAllTargetBehaviors());
			// The default behavior and Evacuate.
			assertEquals(2, md.behaviors.size());
		});
	}

	@Test
	void actionNamesFollowTheirSettings() {
		startApp();
		EgressRoom a = EgressRoom.newRect("A", new Point3d(0, 0, 0), new Point3d(1, 1, 0), 0), b = EgressRoom.newRect("B", new Point3d(2, 0, 0),
				new Point3d(3, 1, 0), 0);
		// A room filter with its own name, Refuge; a plain lambda filter adds no word to the name.
		GotoRooms.IFilter refuge = new GotoRooms.IFilter() {
			@Override
			public boolean test(IEgressOccupiable room) {
				return true;
			}

			@Override
			public String toString() {
				return "Refuge";
			}
		};
		assertEquals("Goto Rooms", new GotoRooms(x -> true, Set.of(a, b)).getName());
		assertEquals("Goto Any Room", new GotoRooms(x -> true, Set.of()).getName());
		assertEquals("Goto Refuge <A>", new GotoRooms(refuge, Set.of(a)).getName());
		// A named filter with one room puts the room in angle brackets, and with several it says
		// Rooms.
		assertEquals("Goto Refuge Rooms", new GotoRooms(refuge, Set.of(a, b)).getName());
		GotoRooms named = new GotoRooms(refuge, Set.of());
		// A name set by hand replaces the generated one.
		named.setName("To Safety");
		assertEquals("To Safety", named.getName());
		Behavior x = new Behavior("x"), y = new Behavior("y");
		assertEquals("Change Behavior", new ChangeBehavior(new Urn<>(x, y)).getName());
		Attractor t1 = new Attractor("Fire", true), t2 = new Attractor("Smoke", true);
		// Two triggers give the plural, and a fixed location gives its point.
		assertEquals("Create Triggers at (1.0, 2.0, 0.0) m", new CreateAttractor(Set.of(t1, t2), CreateAttractor.LocationMode.FIXED_LOCATION,
				new Point3d(1, 2, 0), null, null).getName());
		assertEquals("Create Fire at Current Location",
				new CreateAttractor(Set.of(t1), CreateAttractor.LocationMode.CURRENT_LOCATION, new Point3d(), null, null).getName());
		UnitDouble s10 = new UnitDouble(10, SI.SECOND), s20 = new UnitDouble(20, SI.SECOND);
		assertEquals("Wait Until (10 s - 20 s)", new WaitUntil(new IWaitUntilSrc.SimpleWaitUntilSrc(new UniformCurve(s10, s20))).getName());
		// A null source reads [none].
		assertEquals("Wait Until ([none])", new WaitUntil(null).getName());
	}

	@Test
	void buildersMakeActionsOnlyFromCompleteValuesAndForABehavior() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		onEdt(() -> {
			GotoActionBuilder goTo = new GotoActionBuilder(md, GotoActionBuilder.Type.ROOMS);
			// With ROOMS and no rooms chosen there is no action name yet.
			assertEquals(Optional.empty(), goTo.getActionName());
			goTo.setRoomsDest(Set.of(EgressRoom.newRect("A", new Point3d(0, 0, 0), new Point3d(1, 1, 0), 0)));
			assertEquals(Optional.of("Goto A"), goTo.getActionName());
			goTo.setType(GotoActionBuilder.Type.WAYPOINT);
			// WAYPOINT and QUEUES lack their target, so the builder is invalid, while EXITS with
			// nothing chosen means any exit.
			assertFalse(goTo.isValid());
			goTo.setType(GotoActionBuilder.Type.QUEUES);
			assertFalse(goTo.isValid());
			goTo.setType(GotoActionBuilder.Type.EXITS);
			assertEquals(Optional.of("Exit <any>"), goTo.getActionName());
			// an empty set of rooms stands for the rooms of a named filter only
			assertTrue(new GotoActionBuilder(md, GotoActionBuilder.Type.ROOMS, (GotoRooms.IFilter) room -> true).isValid());
			CreateAttractorActionBuilder create = new CreateAttractorActionBuilder(md);
			assertFalse(create.isValid());
			create.setAttractors(Set.of(new Attractor("Fire", true)));
			assertTrue(create.isValid());
			// A Change Behavior builder whose supplier answers null and a Destroy Trigger builder
			// with nothing chosen are both invalid.
			assertFalse(new ChangeBehaviorActionBuilder(md, () -> null).isValid());
			assertFalse(new DestroyAttractorActionBuilder(md).isValid());
		});
		// with no behavior chosen, nothing is added and the user is told why
		onEdt(() -> md.selection.set(new Object[0]));
		GotoActionBuilder exits = onEdt(() -> new GotoActionBuilder(md, GotoActionBuilder.Type.EXITS));
		// createAction runs later, since the message it shows is modal.
		SwingUtilities.invokeLater(() -> exits.createAction(app.getMainFrame()));
		JDialog msg = waitFor(() -> showing(d -> true));
		assertEquals("Choose the behavior to add the action to.", onEdt(() -> labelText(msg)).strip());
		press(msg);
	}

	@Test
	void theInitialDelayIsDrawnFromItsDistributionBySeed() {
		UnitDouble s10 = new UnitDouble(10, SI.SECOND), s20 = new UnitDouble(20, SI.SECOND);
		Behavior b = new Behavior("b", new UniformCurve(s10, s20));
		Random rand = new Random();
		// Seed 42 draws a delay from 10 to 20 s.
		double d = b.getDelayVal(rand, 42).getValue(SI.SECOND);
		assertTrue(d >= 10 && d <= 20);
		// Another Random given the same seed 42 yields the same value, so the draw follows the
		// seed rather than the Random passed; seed 43 yields another.
		assertEquals(d, b.getDelayVal(new Random(7), 42).getValue(SI.SECOND));
		assertNotEquals(d, b.getDelayVal(rand, 43).getValue(SI.SECOND));
		// No delay curve means 0 s.
		assertEquals(0.0, new Behavior("c").getDelayVal(rand, 42).getValue(SI.SECOND));
	}

	@Test
	void aQueueNeedsAServiceAndPathsAcceptingEveryProfileItAccepts() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		OccProfile vip = new OccProfile();
		vip.setName("VIP");
		onEdt(() -> {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				// The VIP profile is added at the end of the profile list under the write lock.
				AddObject.add(md, md.profiles, md.profiles.size(), vip);
			}
		});
		QueueObject q = new QueueObject("Q");
		// Runs a critical validation on the event thread and answers the error messages in order.
		Function<QueueObject, List<String>> check = queue -> onEdt(() -> {
			List<String> errors = new ArrayList<>();
			queue.validate(md, SimError.Level.CRITICAL, e -> errors.add(e.cause));
			return errors;
		});
		// An empty queue gets both errors, the service one first.
		assertEquals(List.of("A Queue must contain at least one Service.", "A Queue must contain at least one Path."), check.apply(q));
		QueuePath path = new QueuePath("P");
		// The path admits VIP alone.
		path.setRestrictedProfiles(new ObjsFilter<>(ObjsFilter.Mode.FROM_LIST, false, Set.of(vip)));
		q.add(path);
		q.add(new QueueService("S", new Point3d(), QueueService.PROP_TIME.getDefaultVal(), null, new Vector3d(0, 0, 1)));
		// the queue accepts every profile, its only path the VIP alone: the Default profile is refused
		assertEquals(List.of("A Queue allows a profile that its Path(s) cannot accept."), check.apply(q));
		// Restricting the queue to VIP as well clears the error, and so does letting both accept
		// every profile.
		q.setRestrictedProfiles(new ObjsFilter<>(ObjsFilter.Mode.FROM_LIST, false, Set.of(vip)));
		assertEquals(List.of(), check.apply(q));
		q.setRestrictedProfiles(new ObjsFilter<>(ObjsFilter.Mode.ALL, false, Set.of()));
		path.setRestrictedProfiles(new ObjsFilter<>(ObjsFilter.Mode.ALL, false, Set.of()));
		assertEquals(List.of(), check.apply(q));
	}

	/** A behavior holding a Change Behavior to the targets (none: no such action). */
	private static Behavior changeTo(String name, Behavior... targets) {
		Behavior b = new Behavior(name);
		if (targets.length > 0)
			b.add(new ChangeBehavior(new Urn<>(targets)));
		return b;
	}

	@Test
	void pathChecksFollowChangeBehaviorLinksThroughCyclesAndDiamonds() {
		// diamond: a -> {b, c}, b -> d, c -> d, d ends with Goto Exits
		Behavior d = new Behavior("d", new GotoExits());
		Behavior b = changeTo("b", d), c = changeTo("c", d), a = changeTo("a", b, c);
		// Both branches reach d, so every path holds the action.
		assertTrue(a.allPathsContain(GotoExits.class));
		assertTrue(a.somePathsContain(GotoExits.class));
		// one branch of the diamond ends without the action
		Behavior e = new Behavior("e", new GotoExits());
		Behavior mid = changeTo("mid", e);
		// open splits into x and y, both leading through mid to e, plus plain, which holds no
		// action: one path in three lacks it.
		Behavior open = changeTo("open", changeTo("x", mid), changeTo("y", mid), new Behavior("plain"));
		assertFalse(open.allPathsContain(GotoExits.class));
		assertTrue(open.somePathsContain(GotoExits.class));
		// a diamond whose joint behavior leads on to the action
		Behavior joined = changeTo("joined", changeTo("x", mid), changeTo("y", mid));
		assertTrue(joined.allPathsContain(GotoExits.class));
		// cycle: p -> q -> p never reaches the action; only some paths do when r -> {p, d}
		Behavior p = new Behavior("p"), q = changeTo("q", p);
		// p gets its Change Behavior after q is made, closing the cycle.
		p.add(new ChangeBehavior(new Urn<>(q)));
		assertFalse(p.allPathsContain(GotoExits.class));
		assertFalse(p.somePathsContain(GotoExits.class));
		Behavior r = changeTo("r", p, d);
		// r reaches d on one branch but loops on the other.
		assertFalse(r.allPathsContain(GotoExits.class));
		assertTrue(r.somePathsContain(GotoExits.class));
		// the referenced behaviors: every behavior reached, a behavior itself only through a cycle
		Set<Behavior> refs = new IdentityHashSet<>();
		a.getReferencedBehaviors(refs);
		// a reaches b, c and d, and not itself.
		assertEquals(Set.of(b, c, d), Set.copyOf(refs));
		refs.clear();
		p.getReferencedBehaviors(refs);
		assertEquals(Set.of(p, q), Set.copyOf(refs));
		// deepFlatten of a reaches the Goto Exits inside d through the links.
		assertTrue(a.deepFlatten(GotoExits.class).containsAll(d.flatten(GotoExits.class)));
	}
}
