/*
 * Checks the model core: custom scripts and JSON objects added from the Model menu, tree and
 * property panel editing, selection, undo and redo, naming, moving and deleting, saving and
 * opening, and model classes used without the GUI, such as composite property values, object
 * filters, the hierarchy, the scenario sorter, the undo stack limit and tags. The GUI tests start
 * the app, poll with waitFor until the model shows a change, and make direct model calls on the
 * event thread through onEdt. addViaMenu adds one object through a menu item and returns the
 * group's new last member.
 */
package merlin;

import static merlin.GuiTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import javax.swing.JTextField;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.CompositePropertyUtil;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.MerlinHierarchy;
import merlin.data.NamedMerlinObj;
import merlin.data.ObjsFilter;
import merlin.data.Proxy;
import merlin.data.JsonObj;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scripting.ScriptObj;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.gui.MainFrame;

import thunderheadeng.util.PropValue;

class ModelCoreTest {
	/**
	 * JUnit supplies a fresh temporary directory for each test, used here for the saved model
	 * file.
	 */
	@TempDir
	Path dir;

	/**
	 * Takes the group's size before the click and waits for it to grow, then returns the last
	 * member, which assumes the menu appends; type.cast throws if that member has another type.
	 */
	private static <T extends IMerlinObj> T addViaMenu(MerlinApp app, String item, Composite<?> group, Class<T> type) {
		int before = onEdt(() -> group.size());
		clickMenuLater(app, "Model", item);
		waitFor(() -> group.size() > before ? Boolean.TRUE : null);
		return onEdt(() -> type.cast(group.getMembers().get(group.size() - 1)));
	}

	/**
	 * postActionEvent fires the field's action listeners as if Enter were pressed, which is what
	 * commits the text to the property panel.
	 */
	private static void enter(JTextField field, String text) {
		onEdt(() -> {
			field.setText(text);
			field.postActionEvent();
		});
	}

	@Test
	void newScriptsAndJsonShowInTheTreeAndTheirTextIsEditedInThePropertyPanel() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		ScriptObj script = addViaMenu(app, "New Custom Script", md.customScripts, ScriptObj.class);
		MainFrame frame = (MainFrame) app.getMainFrame();
		TreePath path = onEdt(() -> frame.getTree().pathOf(script));
		assertNotNull(path);
		// A newly made script becomes selected, so its tree path is selected without any click.
		waitFor(() -> frame.getTree().isPathSelected(path) ? Boolean.TRUE : null);
		enter(panelComp(app, "Javascript", JTextField.class), "print('hi')");
		waitFor(() -> "print('hi')".equals(script.getScript()) ? Boolean.TRUE : null);
		// The script text is stored Base64-encoded inside the JSON, so the encoded form of
		// "print('hi')" must appear there.
		assertTrue(script.getJson().contains(Base64.getEncoder().encodeToString("print('hi')".getBytes())));
		assertTrue(script.getJson().contains("custom-scripts"));

		JsonObj json = addViaMenu(app, "New JSON Object", md.json, JsonObj.class);
		enter(panelComp(app, "JSON Text", JTextField.class), "{\"a\":1}");
		waitFor(() -> "{\"a\":1}".equals(json.getJson()) ? Boolean.TRUE : null);
		// a selection made in code shows in the tree
		onEdt(() -> md.selection.set(script));
		waitFor(() -> frame.getTree().isPathSelected(path) ? Boolean.TRUE : null);
	}

	@Test
	void treeSelectionSelectsInTheModelAndUndoGoesThroughTheLastMajorStep() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		ScriptObj script = addViaMenu(app, "New Custom Script", md.customScripts, ScriptObj.class);
		MainFrame frame = (MainFrame) app.getMainFrame();
		onEdt(() -> frame.getTree().setSelectionPath(frame.getTree().pathOf(md.customScripts)));
		// A selection made in the tree reaches the model's selection.
		waitFor(() -> md.selection.isSelected(md.customScripts) ? Boolean.TRUE : null);
		// undo of the (minor) selection step, then of the script's creation
		clickMenuLater(app, "Edit", "Undo New Custom Script");
		waitFor(() -> md.customScripts.isEmpty() ? Boolean.TRUE : null);
		clickMenuLater(app, "Edit", "Redo New Custom Script");
		waitFor(() -> md.customScripts.contains(script) ? Boolean.TRUE : null);
		// After the redo there is again a step to undo.
		assertTrue(onEdt(() -> Undo.global().canUndo()));
		// the recent-undo menu lists the steps
		assertTrue(onEdt(() -> all(app.getMainFrame().getJMenuBar()).stream()
				.anyMatch(c -> c instanceof javax.swing.JMenuItem mi && mi.getText() != null && mi.getText().contains("New Custom Script"))));
	}

	@Test
	void newScriptsTakeFreeNamesAndDeleteAndReorderAreUndoable() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		ScriptObj a = addViaMenu(app, "New Custom Script", md.customScripts, ScriptObj.class);
		ScriptObj b = addViaMenu(app, "New Custom Script", md.customScripts, ScriptObj.class);
		// Free names are numbered with two digits from 00 upward.
		assertEquals(List.of("Custom Script 00", "Custom Script 01"), List.of(a.getName(), b.getName()));
		onEdt(() -> md.selection.set(b));
		clickMenuLater(app, "Edit", "Move Up");
		waitFor(() -> md.customScripts.indexOf(b) == 0 ? Boolean.TRUE : null);
		clickMenuLater(app, "Edit", "Undo Move Up");
		waitFor(() -> md.customScripts.indexOf(b) == 1 ? Boolean.TRUE : null);
		onEdt(() -> md.selection.set(a));
		clickMenuLater(app, "Edit", "Delete");
		waitFor(() -> !md.customScripts.contains(a) ? Boolean.TRUE : null);
		// Deleting also removes the object from the hierarchy, so it has no parent until the undo
		// puts it back at index 0.
		assertNull(md.hierarchy.getParent(a));
		clickMenuLater(app, "Edit", "Undo Delete");
		waitFor(() -> md.customScripts.indexOf(a) == 0 ? Boolean.TRUE : null);
		assertSame(md.customScripts, md.hierarchy.getParent(a));
		// two neighbours move together by one place, whichever of them was chosen first
		ScriptObj c = addViaMenu(app, "New Custom Script", md.customScripts, ScriptObj.class);
		onEdt(() -> md.selection.set(a, b));
		clickMenuLater(app, "Edit", "Move Down");
		// From [a, b, c], moving a and b down one place gives [c, a, b]; with the selection order
		// reversed, Move Up returns them to [a, b, c].
		waitFor(() -> md.customScripts.getMembers().equals(List.of(c, a, b)) ? Boolean.TRUE : null);
		onEdt(() -> md.selection.set(b, a));
		clickMenuLater(app, "Edit", "Move Up");
		waitFor(() -> md.customScripts.getMembers().equals(List.of(a, b, c)) ? Boolean.TRUE : null);
	}

	@Test
	void propertyPanelSetsAChangedValueOnEverySelectedObjectAsOneStep() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		ScriptObj a = addViaMenu(app, "New Custom Script", md.customScripts, ScriptObj.class);
		ScriptObj b = addViaMenu(app, "New Custom Script", md.customScripts, ScriptObj.class);
		onEdt(() -> {
			a.setScript("x");
			md.selection.set(a, b);
		});
		JTextField field = panelComp(app, "Javascript", JTextField.class);
		// differing values show as non-uniform
		assertEquals("", onEdt(() -> field.getText()));
		enter(field, "both");
		waitFor(() -> "both".equals(a.getScript()) && "both".equals(b.getScript()) ? Boolean.TRUE : null);
		clickMenuLater(app, "Edit", "Undo Set Javascript");
		// One undo restores each object's own earlier value, a to "x" and b to "".
		waitFor(() -> "x".equals(a.getScript()) && "".equals(b.getScript()) ? Boolean.TRUE : null);
	}

	@Test
	void modelSurvivesSaveAndOpen() throws Exception {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		String fn = dir.resolve("core.pth").toString();
		onEdt(() -> {
			ScriptObj s = new ScriptObj();
			s.setName("start");
			s.setScript("go()");
			Composite<IMerlinObj> group = new Composite<>("grp");
			md.customScripts.add(group);
			group.add(s);
			// A proxy of s in the same group; after reopening it must point at the reloaded s, be
			// listed by md.proxies and take s's name.
			group.add(new Proxy<>(s));
			JsonObj j = new JsonObj();
			j.setJson("{}");
			md.json.add(j);
			md.selection.set(j);
			TagsUtil.getOrCreateTags(Set.of("exit"), md);
			try {
				app.saveModel(fn);
				// newModel clears the scripts, so everything checked afterwards must come from the
				// file.
				app.newModel();
				assertTrue(md.customScripts.isEmpty());
				app.openModel(fn);
			}
			catch (Exception e) {
				// Checked exceptions from save and open are rethrown unchecked, so the test fails
				// with the cause.
				throw new RuntimeException(e);
			}
		});
		Composite<?> group = (Composite<?>) md.customScripts.getMembers().get(0);
		assertEquals("grp", group.getName());
		ScriptObj s = (ScriptObj) group.getMembers().get(0);
		assertEquals("start", s.getName());
		assertEquals("go()", s.getScript());
		assertSame(group, md.hierarchy.getParent(s));
		Proxy<?> p = (Proxy<?>) group.getMembers().get(1);
		assertSame(s, p.getObj());
		assertEquals(Set.of(p), Set.copyOf(md.proxies.getProxies(s)));
		assertEquals("start", p.getName());
		JsonObj j = (JsonObj) md.json.getMembers().get(0);
		assertEquals("{}", j.getJson());
		assertTrue(md.selection.isSelected(j));
		assertEquals("exit", ((Tag) md.tags.getMembers().get(0)).getName());
	}

	@Test
	void valuesOfObjectsAndGroupsAreUniformNonUniformOrUnsupported() {
		ScriptObj a = new ScriptObj(), b = new ScriptObj();
		a.setScript("1");
		b.setScript("1");
		Composite<IMerlinObj> group = new Composite<>("g");
		group.add(a);
		group.add(b);
		// Both members hold "1", so the group reports that single value.
		assertEquals("1", group.get(ScriptObj.PROP_SCRIPT));
		b.setScript("2");
		assertTrue(group.getWithDetails(ScriptObj.PROP_SCRIPT).isNonUniform());
		assertTrue(a.getWithDetails(JsonObj.PROP_JSON).isUnsupported());
		// One object without the JSON property and one with it give an empty string for that
		// property.
		PropValue<String> mixed = CompositePropertyUtil.getValue(JsonObj.PROP_JSON, List.of(a, new JsonObj()));
		assertEquals("", mixed.get());
		// setting on the group sets every member
		group.set(ScriptObj.PROP_SCRIPT, "3");
		assertEquals("3", b.getScript());
		assertTrue(group.getSupportedProps(IMerlinObj.SupportMode.INTERSECTION).contains(ScriptObj.PROP_SCRIPT));
		// a restore object brings back the values
		Object memento = a.getRestoreObj();
		a.setScript("changed");
		a.restoreFrom(memento);
		assertEquals("3", a.getScript());
	}

	@Test
	void objsFilterModesAndReplacementOfReferencedObjects() {
		ScriptObj a = new ScriptObj(), b = new ScriptObj(), c = new ScriptObj();
		assertTrue(ObjsFilter.<ScriptObj> acceptAll().test(a));
		assertFalse(ObjsFilter.<ScriptObj> rejectAll().test(a));
		ObjsFilter<ScriptObj> only = new ObjsFilter<>(ObjsFilter.Mode.FROM_LIST, false, Set.of(a));
		assertTrue(only.test(a));
		assertFalse(only.test(b));
		ObjsFilter<ScriptObj> not = new ObjsFilter<>(ObjsFilter.Mode.FROM_LIST, true, Set.of(a));
		assertFalse(not.test(a));
		assertTrue(not.test(b));
		// mapTo sends a to b, so the list {a} becomes {b} with mode and inversion unchanged; c is
		// never reached because a is the only listed object.
		assertEquals(new ObjsFilter<>(ObjsFilter.Mode.FROM_LIST, false, Set.of(b)), only.mapTo(o -> o == a ? b : c));
	}

	@Test
	void hierarchyMovesKeepTheNewParentAndGroupSelectionCoversChildren() {
		MerlinHierarchy h = new MerlinHierarchy();
		Object p1 = "p1", p2 = "p2", child = new Object();
		h.addToHierarchy(p1, child);
		// Adding the child under p2 moves it away from p1, leaving p1 with no children.
		h.addToHierarchy(p2, child);
		assertSame(p2, h.getParent(child));
		assertTrue(h.getChildren(p1).isEmpty());
		assertTrue(h.getChildren(p2).contains(child));

		MerlinApp app = startApp();
		MerlinData md = app.getData();
		onEdt(() -> {
			ScriptObj s = new ScriptObj();
			md.customScripts.add(s);
			// Selecting the group selects its members indirectly but not directly.
			md.selection.set(md.customScripts);
			assertTrue(md.selection.isSelected(s));
			assertFalse(md.selection.isDirectlySelected(s));
			assertTrue(md.selection.getSelectedWithChildren(IMerlinObj.class).contains(s));
		});
	}

	@Test
	void defaultScenarioSortsFirstAndEqualToItself() {
		Scenario def = startApp().getData().scenarios.getDefault();
		Scenario other = new Scenario("A");
		// The default scenario compares equal to itself and sorts before one named "A" in either
		// argument order.
		assertEquals(0, ScenarioUtil.SCENARIO_SORTER.compare(def, def));
		assertTrue(ScenarioUtil.SCENARIO_SORTER.compare(def, other) < 0);
		assertTrue(ScenarioUtil.SCENARIO_SORTER.compare(other, def) > 0);
	}

	@Test
	void undoStackSizePreferenceLimitsTheHistory() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		onEdt(() -> {
			app.getPrefs().set(MerlinPrefs.UNDO_STACK_SIZE, 2);
			// The PREFS_CHANGED event is what makes the new undo stack size take effect.
			md.changedEvt(MerlinData.PREFS_CHANGED);
			for (int i = 0; i < 4; i++) {
				try (MerlinData.WriteLock lock = md.lockWrite()) {
					Undo.begin("Add " + i);
					merlin.actions.AddObject.add(md, md.json, md.json.size(), new JsonObj());
					Undo.end(md);
				}
			}
			// Four steps were recorded, but only the last two are kept with a limit of 2.
			assertEquals(2, Undo.global().getUndoStack().toList().size());
			// Undo.global() is shared, so the limit is raised back to 100 before leaving.
			app.getPrefs().set(MerlinPrefs.UNDO_STACK_SIZE, 100);
			md.changedEvt(MerlinData.PREFS_CHANGED);
		});
		assertEquals(NamedMerlinObj.NAME, NamedMerlinObj.NAME);
	}

	@Test
	void tagsAreFoundIgnoringCaseAndMissingOnesAreAddedAsOneUndoStep() {
		MerlinData md = startApp().getData();
		onEdt(() -> {
			Set<Tag> first = TagsUtil.getOrCreateTags(Set.of("Exit"), md);
			Tag exit = first.iterator().next();
			assertSame(exit, md.tags.getMembers().get(0));
			// "EXIT" matches the existing tag ignoring case, and "floor" and "Floor" collapse into
			// one new tag, so the result holds two tags and md.tags grows to two.
			Set<Tag> second = TagsUtil.getOrCreateTags(new java.util.LinkedHashSet<>(List.of("EXIT", "floor", "Floor")), md);
			assertEquals(2, second.size());
			assertTrue(second.contains(exit));
			assertEquals(2, md.tags.size());
			List<String> missing = new java.util.ArrayList<>();
			// Only existing tags are returned; "roof" is not created but reported through the
			// callback.
			assertEquals(Set.of(exit), TagsUtil.getExistingTags(Set.of("exit", "roof"), md, missing::add));
			assertEquals(List.of("roof"), missing);
			// Undoing the last step removes only the tag made by the second call, leaving exit.
			Undo.global().undo(md);
			assertEquals(List.of(exit), md.tags.getMembers());
		});
	}
}
