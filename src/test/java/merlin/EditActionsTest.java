/*
 * Drives Edit-menu and navigation-tree actions through the running app's GUI and checks model
 * state, selection and undo afterwards. Each test builds its objects either by drawing rooms with
 * the plan view's room tool or by adding objects under the model's write lock. It then starts the
 * action with a menu item or button clicked later on the EDT, so that a modal dialog it opens does
 * not block the test thread. The test waits for the dialog, fills it by searching its components,
 * and clicks its buttons later in the same way. Many tests end with one call to Undo.global().undo
 * to show the action was a single undo step.
 */
package merlin;

import static merlin.GuiTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import merlin.actions.AddObject;
import merlin.actions.ChangeGroupAction;
import merlin.actions.CompElementActions;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.scripting.ScriptObj;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.Geometry;
import merlin.gui.MainFrame;
import merlin.gui.NavigationTree;
import merlin.gui.PlanView;

import thunderheadeng.gui.RenameDialog;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.dialogs.FindAdvancedDialog;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;

class EditActionsTest {
	/** Draws a room with the plan view's room tool; answers it. */
	private static EgressRoom room(MerlinApp app, double x1, double y1, double x2, double y2) {
		// The room count is taken before drawing, so the new room is the one at that index in
		// flatten order once the count grows.
		PlanView plan = ((MainFrame) app.getMainFrame()).getPlan();
		MerlinData md = app.getData();
		int before = onEdt(() -> md.floors.flatten(EgressRoom.class).size());
		onEdt(() -> plan.setTool(PlanView.Tool.ROOM));
		// The two clicks are opposite corners; for example, room(0, 0, 5, 4) gives a 5 by 4 room
		// of area 20, and room(5, 0, 7, 2) gives a 2 by 2 room of area 4.
		click(plan, x1, y1);
		click(plan, x2, y2);
		return waitFor(() -> {
			List<EgressRoom> rooms = new ArrayList<>(md.floors.flatten(EgressRoom.class));
			return rooms.size() > before ? rooms.get(before) : null;
		});
	}

	private static void select(MerlinData md, Object... objs) {
		// Called with no objects, List.of() is empty and the selection is cleared.
		onEdt(() -> md.selection.set(List.of(objs)));
	}

	/** Clicks the item of the navigation tree's context menu, opened on the object, later. */
	private static void treeMenuLater(MerlinApp app, Object obj, String item) {
		NavigationTree tree = ((MainFrame) app.getMainFrame()).getTree();
		JMenuItem menuItem = onEdt(() -> {
			Rectangle r = tree.getPathBounds(tree.pathOf(obj));
			// The press is 5 pixels inside the object's row and is dispatched with the
			// popup-trigger flag set; the menu that opens is then found as the visible JPopupMenu
			// under the main frame.
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3));
			JPopupMenu popup = find(app.getMainFrame(), JPopupMenu.class, JPopupMenu::isVisible).orElseThrow();
			popup.setVisible(false);
			return find(popup, JMenuItem.class, m -> item.equals(m.getText())).orElseThrow();
		});
		// The item is clicked later because its action may open a modal dialog, which would
		// otherwise block this thread.
		SwingUtilities.invokeLater(menuItem::doClick);
	}

	/** The showing dialog with the title. */
	private static JDialog dialog(String title) {
		return waitFor(() -> {
			// All windows are scanned on each poll because the dialog appears only after the
			// posted click has run.
			for (Window w : Window.getWindows())
				if (w instanceof JDialog d && d.isShowing() && title.equals(d.getTitle()))
					return d;
			return null;
		});
	}

	/** The showing dialog of an option pane. */
	private static JDialog optionPane() {
		return waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog d && d.isShowing() && find(d, JOptionPane.class, p -> true).isPresent())
					return d;
			return null;
		});
	}

	/** Clicks the button of the option pane showing, later. */
	private static void answer(String button) {
		// Waits for the pane to show before posting the click.
		clickLater(optionPane(), button);
	}

	@Test
	void renameNumbersManyObjectsWithKeywordsInOneUndoStep() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		EgressRoom a = room(app, 0, 0, 5, 4), b = room(app, 5, 0, 7, 2);
		String oldA = a.getName(), oldB = b.getName();
		select(md, a, b);
		clickMenuLater(app, "Edit", "Rename...");
		RenameDialog<?> dlg = waitForWindow(RenameDialog.class);
		// {#} numbers the selected objects from 1 in selection order and {name} inserts each old
		// name; for example, a named R gets "Office 1 (R)".
		onEdt(() -> find(dlg, JTextField.class, f -> true).orElseThrow().setText("Office {#} ({name})"));
		clickLater(dlg, "OK");
		waitFor(() -> a.getName().startsWith("Office") ? a : null);
		assertEquals("Office 1 (" + oldA + ")", a.getName());
		assertEquals("Office 2 (" + oldB + ")", b.getName());
		// One undo restores both names, so the bulk rename was recorded as a single step.
		onEdt(() -> Undo.global().undo(md));
		assertEquals(List.of(oldA, oldB), List.of(a.getName(), b.getName()));
	}

	@Test
	void changeGroupMovesIntoANewSubgroupUndoablyAndKeepsTheSelection() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		EgressRoom a = room(app, 0, 0, 5, 4), b = room(app, 5, 0, 7, 2);
		Floor ground = onEdt(md::activeFloor);
		select(md, a);
		treeMenuLater(app, a, "Change Group Node...");
		JDialog dlg = waitForWindow(ChangeGroupAction.GroupChooserDlg.class);
		// At this point the chooser's combo box lists only the ground floor as a target group.
		assertEquals(List.of(ground), onEdt(() -> {
			JComboBox<?> box = find(dlg, JComboBox.class, c -> true).orElseThrow();
			return IntStream.range(0, box.getItemCount()).mapToObj(box::getItemAt).toList();
		}));
		onEdt(() -> {
			// Ticking the check box and naming "Wing" asks for a new subgroup to be made under the
			// chosen group and to take the selection.
			find(dlg, JCheckBox.class, c -> true).orElseThrow().doClick();
			find(dlg, JTextField.class, f -> true).orElseThrow().setText("Wing");
		});
		clickLater(dlg, "OK");
		// Waits until a's parent is a group other than the floor, which is the newly made
		// subgroup.
		Composite<?> wing = waitFor(() -> md.hierarchy.getParent(a) instanceof Composite<?> c && c != ground ? c : null);
		assertEquals("Wing", wing.getName());
		assertSame(ground, onEdt(() -> md.hierarchy.getParent(wing)));
		assertEquals(List.of(a), onEdt(() -> List.copyOf(md.selection.getSelected(Object.class))));
		onEdt(() -> Undo.global().undo(md));
		// After the undo, a is back in the floor before b and the subgroup is gone.
		assertEquals(List.of(a, b), onEdt(() -> ground.getMembers(EgressRoom.class)));
		assertFalse(onEdt(() -> ground.getMembers().contains(wing)));
	}

	/** An occupant source on the component, added to the model. */
	private static OccSourceObj source(MerlinData md, IEgressComp comp) {
		return onEdt(() -> {
			OccSourceObj src = new OccSourceObj("Source", comp);
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				// The source is inserted at index 0 of the occupant sources under the write lock,
				// tied to the given component.
				AddObject.add(md, md.occSources, 0, src);
			}
			return src;
		});
	}

	@Test
	void disableTakesConnectedObjectsAfterConfirmationInOneUndoStep() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		EgressRoom r = room(app, 0, 0, 5, 4);
		OccSourceObj src = source(md, r);
		select(md, r);
		clickMenuLater(app, "Edit", "Disable");
		JDialog confirm = waitForWindow(JDialog.class);
		// The confirmation names the connected objects by count and type; the second argument
		// prints the actual text when the check fails.
		assertTrue(labelText(confirm).contains("(1 occupant source) will be disabled"), labelText(confirm));
		answer("Yes");
		waitFor(() -> !r.isEnabled() ? r : null);
		assertFalse(src.isEnabled());
		onEdt(() -> Undo.global().undo(md));
		// One undo re-enables both the room and its source.
		assertTrue(r.isEnabled() && src.isEnabled());
	}

	@Test
	void disablingAnObjectThatActionsReferToIsRefusedAndOffersToSelectThem() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		EgressRoom r = room(app, 0, 0, 5, 4);
		GotoRooms action = onEdt(() -> {
			// The action refers to the room, and it is added at index 0 of the first behavior.
			GotoRooms a = new GotoRooms(Filters.acceptAll(), Set.of(r));
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				AddObject.add(md, (Behavior) md.behaviors.getMembers().get(0), 0, a);
			}
			return a;
		});
		select(md, r);
		clickMenuLater(app, "Edit", "Disable");
		JDialog dlg = waitForWindow(JDialog.class);
		assertTrue(labelText(dlg).contains("referenced by 1 behavior actions"), labelText(dlg));
		// Here Yes does not disable the room; it selects the referring action, and the room stays
		// enabled.
		clickLater(dlg, "Yes");
		waitFor(() -> md.selection.isSelected(action) ? action : null);
		assertTrue(r.isEnabled());
	}

	@Test
	void enablingASourceBringsItsDisabledRoomUnlessDeclined() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		EgressRoom r = room(app, 0, 0, 5, 4);
		OccSourceObj src = source(md, r);
		onEdt(() -> {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				// Both objects are disabled directly through setProperty, skipping the
				// confirmation that the menu action would show.
				CompElementActions.setProperty(MerlinData.ENABLED, List.of(r, src), false);
			}
		});
		select(md, src);
		// No is tried first: after Yes everything is enabled, so a later No round could no longer
		// show what declining does.
		for (String answer : List.of("No", "Yes")) {
			clickMenuLater(app, "Edit", "Enable");
			JDialog confirm = waitForWindow(JDialog.class);
			assertTrue(labelText(confirm).contains("(1 room) will be enabled"), labelText(confirm));
			answer(answer);
			// The dialog must be closed before the state is read, since the action continues after
			// the answer.
			waitFor(() -> confirm.isShowing() ? null : confirm);
			assertEquals(answer.equals("Yes"), onEdt(() -> r.isEnabled() && src.isEnabled()));
		}
	}

	/** In the find dialog: rooms whose area compares to the value by the operator; then Find. */
	private static void findRoomsByArea(FindAdvancedDialog<?, ?> dlg, String op, String value) {
		onEdt(() -> {
			// The three combo boxes are told apart by their items: the type list starts with a
			// Class, the property list with an IDisplayProp, and the operator list has six items
			// starting with "<".
			JComboBox<?> type = find(dlg, JComboBox.class, c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof Class<?>).orElseThrow();
			type.setSelectedItem(EgressRoom.class);
			JComboBox<?> prop = find(dlg, JComboBox.class, c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof IDisplayProp<?>).orElseThrow();
			prop.setSelectedItem(IntStream.range(0, prop.getItemCount()).mapToObj(prop::getItemAt)
					.filter(p -> ((IDisplayProp<?>) p).getDisplayName().equals("Area")).findFirst().orElseThrow());
			find(dlg, JComboBox.class, c -> c.getItemCount() == 6 && "<".equals(c.getItemAt(0))).orElseThrow().setSelectedItem(op);
			find(dlg, guiUnitDoubleField.class, f -> true).orElseThrow().setText(value);
			find(dlg, JButton.class, b -> b.getText().equals("Find")).orElseThrow().doClick();
		});
	}

	@Test
	void findAdvancedAndFindInSelectionSelectResultsAsUndoableSteps() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		EgressRoom a = room(app, 0, 0, 5, 4), b = room(app, 5, 0, 7, 2);
		select(md);
		clickMenuLater(app, "Edit", "Find Advanced...");
		FindAdvancedDialog<?, ?> dlg = waitForWindow(FindAdvancedDialog.class);
		// Area greater than 10 matches only a (area 20) and not b (area 4).
		findRoomsByArea(dlg, ">", "10");
		clickLater(dlg, "Select All");
		waitFor(() -> md.selection.isSelected(a) ? a : null);
		assertEquals(1, onEdt(() -> md.selection.getSelected(Object.class).size()));
		// The result selection was a separate undo step, so undoing returns to the empty selection
		// set above.
		onEdt(() -> Undo.global().undo(md));
		assertTrue(onEdt(() -> md.selection.isEmpty()));
		// Disposing the dialog keeps the next waitForWindow from finding this one.
		onEdt(dlg::dispose);

		select(md, a, b);
		clickMenuLater(app, "Edit", "Find Advanced in Selection...");
		FindAdvancedDialog<?, ?> inSel = waitForWindow(FindAdvancedDialog.class);
		// Inside the selection {a, b}, area less than 10 matches only b, which Select Next selects
		// alone.
		findRoomsByArea(inSel, "<", "10");
		clickLater(inSel, "Select Next");
		waitFor(() -> md.selection.getSelected(Object.class).size() == 1 ? b : null);
		assertTrue(onEdt(() -> md.selection.isSelected(b)));
		onEdt(() -> Undo.global().undo(md));
		assertEquals(Set.of(a, b), onEdt(() -> Set.copyOf(md.selection.getSelected(Object.class))));
		onEdt(inSel::dispose);
	}

	@Test
	void pastedRoomsGoIntoTheFloorNumberedAndMovedByTheOffsetAsked() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		EgressRoom a = room(app, 0, 0, 5, 4);
		Floor ground = onEdt(md::activeFloor);
		select(md, a);
		clickMenuLater(app, "Edit", "Copy");
		// Each round pastes the same copied room; the first paste gets " - Copy", and since that
		// name is then taken, the second gets " - Copy (2)".
		for (String name : List.of(" - Copy", " - Copy (2)")) {
			clickMenuLater(app, "Edit", "Paste");
			JDialog dlg = dialog("Paste Offset");
			// An offset of 10 length units shifts the copy's minimum x by 10, for example from 0
			// to 10.
			onEdt(() -> find(dlg, guiUnitDoubleField.class, f -> true).orElseThrow().setTypedValue(new UnitDouble(10, Geometry.LENGTH_UNIT)));
			clickLater(dlg, "OK");
			// The pasted room becomes selected, so the copy is the selected room that is not the
			// original.
			EgressRoom copy = waitFor(() -> md.selection.getSelected(EgressRoom.class).stream().filter(r -> r != a).findFirst().orElse(null));
			assertEquals(a.getName() + name, copy.getName());
			assertSame(ground, onEdt(() -> md.hierarchy.getParent(copy)));
			assertEquals(a.getBounds().getMin().x + 10, onEdt(() -> copy.getBounds().getMin().x), 1e-6);
		}
		assertEquals("Undo Paste", onEdt(() -> Undo.global().getUndoName(true)));
		// Only the second paste is undone, leaving the original and the first copy: two rooms.
		onEdt(() -> Undo.global().undo(md));
		assertEquals(2, onEdt(() -> ground.getMembers(EgressRoom.class).size()));
	}

	@SuppressWarnings("unchecked")
	private static <T extends IMerlinObj> T add(MerlinData md, Composite<?> group, T obj) {
		return onEdt(() -> {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				// Appends at the group's end, index group.size(), under the write lock, and
				// returns the object so calls can assign it.
				AddObject.add(md, group, group.size(), obj);
			}
			return obj;
		});
	}

	private static List<String> names(Composite<?> group) {
		return onEdt(() -> group.getMembers().stream().map(IMerlinObj::getName).toList());
	}

	@Test
	void behaviorsAndAttractorsPasteIntoTheirOwnGroups() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		Attractor at = add(md, md.attractors, new Attractor("Desk", false));
		Attractor tmpl = add(md, md.attractorTemplates, new Attractor("Counter", true));
		Behavior beh = onEdt(() -> (Behavior) md.behaviors.getMembers().get(0));
		select(md, beh, at, tmpl);
		clickMenuLater(app, "Edit", "Copy");
		// With nothing selected there is no target group, and each copy goes into the group its
		// original came from.
		select(md);
		clickMenuLater(app, "Edit", "Paste");
		// No offset dialog is expected here; the wait ends when the three pasted objects are
		// selected.
		waitFor(() -> md.selection.getSelected(Object.class).size() == 3 ? md : null);
		assertEquals(List.of(beh.getName(), beh.getName() + " - Copy"), names(md.behaviors));
		assertEquals(List.of("Desk", "Desk - Copy"), names(md.attractors));
		assertEquals(List.of("Counter", "Counter - Copy"), names(md.attractorTemplates));
	}

	@Test
	void anOccupantPastesUnderANewNameInOneStepAndOccupantSourcesAndVehicleShapesAreSearched() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		room(app, 0, 0, 8, 6);
		// The occupant is placed at (2, 2), inside the 8 by 6 room.
		click(plan(app), PlanView.Tool.OCCUPANT, 2, 2);
		EgressAgent occ = waitFor(() -> md.agents.flatten(EgressAgent.class).stream().findFirst().orElse(null));
		select(md, occ);
		clickMenuLater(app, "Edit", "Copy");
		clickMenuLater(app, "Edit", "Paste");
		// it stands in the room, so the offset is asked
		JDialog offset = dialog("Paste Offset");
		onEdt(() -> find(offset, guiUnitDoubleField.class, f -> true).orElseThrow().setTypedValue(new UnitDouble(1, Geometry.LENGTH_UNIT)));
		clickLater(offset, "OK");
		EgressAgent copy = waitFor(() -> md.selection.getSelected(EgressAgent.class).stream().filter(o -> o != occ).findFirst().orElse(null));
		assertEquals(List.of(occ.getName(), occ.getName() + " - Copy"), names(md.agents));
		// The copy's x is 3: the occupant's 2 plus the 1-unit offset.
		assertEquals(3, onEdt(() -> copy.get(EgressAgent.LOCATION).x), 1e-6);
		assertEquals("Undo Paste", onEdt(() -> Undo.global().getUndoName(true)));
		onEdt(() -> Undo.global().undo(md));
		assertFalse(onEdt(() -> md.agents.flatten(EgressAgent.class).contains(copy)));

		clickMenuLater(app, "Edit", "Find Advanced...");
		FindAdvancedDialog<?, ?> dlg = waitForWindow(FindAdvancedDialog.class);
		List<?> types = onEdt(() -> {
			JComboBox<?> type = find(dlg, JComboBox.class, c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof Class<?>).orElseThrow();
			return IntStream.range(0, type.getItemCount()).mapToObj(type::getItemAt).toList();
		});
		onEdt(dlg::dispose);
		// The find dialog's type list must include occupant sources and vehicle shapes.
		assertTrue(types.containsAll(List.of(OccSourceObj.class, VehicleShape.class)), types.toString());
	}

	@Test
	void pasteTargetsTheDeepestSelectedGroupOfTheRootElseTheActiveFloorAndKeepsFreeNames() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		EgressRoom a = room(app, 0, 0, 5, 4);
		Floor ground = onEdt(md::activeFloor);
		// The Wing subgroup is appended to the floor after room a.
		Composite<?> wing = add(md, ground, onEdt(() -> ground.newGroup("Wing")));
		select(md, a);
		clickMenuLater(app, "Edit", "Copy");
		// The first target is a subgroup of the floor; the second is a behavior, which is not a
		// group of the floor, so that paste goes into the active floor.
		for (Object target : List.of(wing, md.behaviors.getMembers().get(0))) {
			select(md, target);
			clickMenuLater(app, "Edit", "Paste");
			// The offset dialog is accepted with its default value.
			clickLater(dialog("Paste Offset"), "OK");
			// The paste replaces the selection with the copy, so the wait ends when the target is
			// no longer selected.
			waitFor(() -> md.selection.isSelected(target) ? null : md);
		}
		assertEquals(List.of(a.getName()), names(wing));
		// The copy in Wing keeps a's own name because that name is free in Wing; the floor already
		// has it, so the floor's copy gets " - Copy".
		assertEquals(List.of(a.getName(), "Wing", a.getName() + " - Copy"), names(ground));
	}

	/** Edit > Rename... on the selection with the pattern; answers the renaming dialog, still open when OK was refused. */
	private static RenameDialog<?> rename(MerlinApp app, String pattern, String answer) {
		clickMenuLater(app, "Edit", "Rename...");
		RenameDialog<?> dlg = waitForWindow(RenameDialog.class);
		onEdt(() -> find(dlg, JTextField.class, f -> true).orElseThrow().setText(pattern));
		clickLater(dlg, "OK");
		// Each call to rename expects the refusal pane and waits until it has closed.
		JDialog refused = optionPane();
		assertTrue(labelText(refused).contains("cannot be renamed"), labelText(refused));
		clickLater(refused, answer);
		waitFor(() -> refused.isShowing() ? null : refused);
		return dlg;
	}

	@Test
	void renameRefusesNamesTheValidatorRejectsOrThatRepeatInTheirGroupAndMaySkipThem() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		EgressRoom r = room(app, 0, 0, 5, 4);
		List<Tag> tags = onEdt(() -> {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				// Three tags are created in the given order under the write lock.
				return List.copyOf(TagsUtil.getOrCreateTags(new LinkedHashSet<>(List.of("staff", "visitor", "guest")), md));
			}
		});
		select(md, tags.get(1));
		// Renaming "visitor" to "Staff" is expected to be refused even though it differs from
		// "staff" only in case; the pane and then the rename dialog are cancelled.
		clickLater(rename(app, "Staff", "Cancel"), "Cancel");
		select(md, tags.get(1), tags.get(2));
		// Two tags renamed to the same "crew" would repeat within the tag group, so this is
		// refused too.
		clickLater(rename(app, "crew", "Cancel"), "Cancel");
		assertEquals(List.of("staff", "visitor", "guest"), names(md.tags));
		select(md, tags.get(1), r);
		// Skip These renames only the room and leaves the refused tag as it was.
		rename(app, "STAFF", "Skip These");
		waitFor(() -> r.getName().equals("STAFF") ? r : null);
		assertEquals("visitor", tags.get(1).getName());
	}

	@Test
	void validGroupsForAMoveAreTheGroupsOfTheRootThatTakeTheObjectsButNotTheMovedGroupsOwn() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		EgressRoom r = room(app, 0, 0, 5, 4);
		Floor ground = onEdt(md::activeFloor);
		Composite<?> wing = add(md, ground, onEdt(() -> ground.newGroup("Wing")));
		Composite<?> inner = add(md, wing, onEdt(() -> wing.newGroup("Inner")));
		Floor upper = add(md, md.floors, Floor.atHeight(new UnitDouble(3, Geometry.LENGTH_UNIT)));
		ScriptObj script = add(md, md.customScripts, new ScriptObj());
		// Each call wraps the objects in an ordered set and copies the answer to a Set, so order
		// does not matter when comparing.
		Function<List<IMerlinObj>, Set<?>> valid = objs -> onEdt(() -> Set.copyOf(ChangeGroupAction.getValidChangeGroups(md, new LinkedHashSet<>(objs))));
		// A room may move into any floor or floor subgroup, nested ones included.
		assertEquals(Set.of(ground, wing, inner, upper), valid.apply(List.of(r)));
		// Moving Wing excludes Wing itself and its own subgroup Inner.
		assertEquals(Set.of(ground, upper), valid.apply(List.of(wing)));
		assertEquals(Set.of(md.customScripts), valid.apply(List.of(script)));
		// A room and a script share no group that takes both, so the answer is empty.
		assertEquals(Set.of(), valid.apply(List.of(r, script)));
	}

	/** A group whose new subgroups take no objects. */
	private static final class PickyGroup extends Composite<IMerlinObj> {
		private static final long serialVersionUID = 1L;

		PickyGroup() {
			super("Picky");
		}

		@Override
		public Composite<?> newGroup(String name) {
			// Each subgroup this group makes has a filter that rejects every object, so any move
			// into it fails.
			return new Composite<IMerlinObj>(name) {
				private static final long serialVersionUID = 1L;

				@Override
				public Predicate<IMerlinObj> getFilter() {
					return Filters.rejectAll();
				}
			};
		}
	}

	@Test
	void aNewSubgroupThatRefusesTheObjectsIsReportedAndTheWriteLockClosedOnce() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		Composite<?> picky = add(md, md.customScripts, new PickyGroup());
		ScriptObj script = add(md, md.customScripts, new ScriptObj());
		select(md, script);
		AtomicReference<Throwable> failure = new AtomicReference<>();
		AtomicBoolean done = new AtomicBoolean();
		// The action's operation runs later on the EDT while this thread works the dialogs; any
		// throwable is kept, and done is set only after the operation returns.
		SwingUtilities.invokeLater(() -> {
			try {
				ChangeGroupAction.UI_HOOK.getMerOp().run(app, md);
			}
			catch (Throwable t) {
				failure.set(t);
			}
			done.set(true);
		});
		JDialog dlg = waitForWindow(ChangeGroupAction.GroupChooserDlg.class);
		onEdt(() -> {
			// Picky is chosen as the parent and a new subgroup "Sub" is requested, which will
			// refuse the script.
			find(dlg, JComboBox.class, c -> true).orElseThrow().setSelectedItem(picky);
			find(dlg, JCheckBox.class, c -> true).orElseThrow().doClick();
			find(dlg, JTextField.class, f -> true).orElseThrow().setText("Sub");
		});
		clickLater(dlg, "OK");
		JDialog msg = optionPane();
		assertTrue(labelText(msg).contains("could not be moved"), labelText(msg));
		clickLater(msg, "OK");
		// Waits for the operation to finish after the message closes, then checks that nothing was
		// thrown and the script stayed in the custom scripts group.
		waitFor(() -> done.get() ? done : null);
		assertNull(failure.get());
		assertSame(md.customScripts, onEdt(() -> md.hierarchy.getParent(script)));
	}
}
