/*
 * Drives the running application through its Swing windows to check scenarios, Monte Carlo
 * settings, resuming from snapshots, viewing results and output-folder naming. Each test starts
 * the app with startApp, acts through menu items and dialog buttons, and polls with waitFor until
 * the model or a window reaches the expected state. Model reads and writes go through onEdt so
 * they run on the event thread. The helpers room, dialog, answer, after, resumeFrom, viewResults
 * and save wrap the GUI sequences the tests repeat. Snapshot and result files are written under
 * the temporary folder dir, where the dialogs look for them next to the saved model.
 */
package merlin;

import static merlin.GuiTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.actions.AddObject;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.montecarlo.MonteCarlo;
import merlin.data.montecarlo.VariationOccFilter;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.ScenarioUtil.MixedOverrideState;
import merlin.data.scenario.SimOutputDir;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.scenario.Scenario;
import merlin.gui.EditMonteCarloDlg;
import merlin.gui.MainFrame;
import merlin.gui.PlanView;
import merlin.gui.RunSimDlg;
import merlin.gui.ScenarioSetupDlg;
import merlin.gui.ScenarioSetupEditor;
import merlin.gui.ScenariosDlg;

import resultsviewer.ResultsViewer;

import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.guiMultiStateCheckBox;

/** Scenarios, Monte Carlo settings, resuming a simulation and viewing results, from the main window. */
class ScenarioSimTest {
	/**
	 * JUnit gives each test a fresh folder; models are saved here, so every output path the tests
	 * expect is derived from it.
	 */
	@TempDir
	Path dir;

	/**
	 * The cast gives access to the plan, the floor box and the scenario box, which the tests use
	 * directly.
	 */
	static MainFrame frame(MerlinApp app) {
		return (MainFrame) app.getMainFrame();
	}

	/** Draws a room with the plan's room tool; answers it. */
	static EgressRoom room(MerlinApp app, double x1, double y1, double x2, double y2) {
		PlanView plan = frame(app).getPlan();
		MerlinData md = app.getData();
		// The room count is read before drawing because the new room is later picked as the
		// element at index before in the flattened list.
		int before = onEdt(() -> md.floors.flatten(EgressRoom.class).size());
		// With the room tool, the two clicks are taken as opposite corners of the room.
		onEdt(() -> plan.setTool(PlanView.Tool.ROOM));
		click(plan, x1, y1);
		click(plan, x2, y2);
		// Switching back to selection keeps later clicks on the plan from drawing more rooms.
		onEdt(() -> plan.setTool(PlanView.Tool.SELECT));
		// Returns null while the count is unchanged, so waitFor keeps polling until the drawn room
		// exists.
		return waitFor(() -> md.floors.flatten(EgressRoom.class).size() > before ? md.floors.flatten(EgressRoom.class).stream().skip(before).findFirst().get() : null);
	}

	/** The showing dialog with the title. */
	static JDialog dialog(String title) {
		// Scans every window on each poll and returns null to keep waiting; only a showing JDialog
		// whose title matches exactly is accepted.
		return waitFor(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof JDialog d && d.isShowing() && title.equals(d.getTitle()))
					return d;
			return null;
		});
	}

	/** Types the text into the dialog's field and clicks OK. */
	static void answer(String title, String text) {
		JDialog dlg = dialog(title);
		// Takes the first text field found, so this only suits dialogs with a single field.
		onEdt(() -> find(dlg, JTextField.class, f -> true).orElseThrow().setText(text));
		clickLater(dlg, "OK");
	}

	/** The component laid out after the label with the text (call on the event thread). */
	static Component after(Component root, String label) {
		// The label must match exactly; orElseThrow fails the test when no such label is present.
		Component l = find(root, javax.swing.JLabel.class, x -> label.equals(x.getText())).orElseThrow();
		java.util.List<Component> kids = java.util.List.of(l.getParent().getComponents());
		// Relies on the field being the next sibling of its label in the parent's component order;
		// a label that is the last child makes this throw.
		return kids.get(kids.indexOf(l) + 1);
	}

	@Test
	void scenariosAreMadeChosenInTheToolbarAndOverrideOnlyWhatTheirSetupChooses() {
		// Scenario creation, the toolbar choice and property overrides are checked end to end,
		// ending with a single undo.
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		EgressRoom room = room(app, 0, 0, 5, 4);
		// Model > Scenarios: New, then a description committed with OK
		clickMenuLater(app, "Model", "Scenarios...");
		ScenariosDlg mgr = waitForWindow(ScenariosDlg.class);
		clickLater(mgr, "New...");
		answer("New Scenario", "Fire");
		// Polls until the scenario named by the answered dialog is in the model.
		Scenario fire = waitFor(() -> md.scenarios.getMembers(Scenario.class).stream().filter(s -> s.getName().equals("Fire")).findFirst().orElse(null));
		// The description field edits the selected scenario, so the test waits for the manager to
		// select the new one first.
		waitFor(() -> mgr.getSelected() == fire ? Boolean.TRUE : null);
		onEdt(() -> ((JTextField) after(mgr, "Description:")).setText("Smoke in the stair"));
		clickLater(mgr, "OK");
		// The description reaches the scenario only once OK is clicked, which is why this waits
		// after the click.
		waitFor(() -> "Smoke in the stair".equals(fire.get(Scenario.DESCRIPTION)) ? Boolean.TRUE : null);
		// the toolbar's box makes it active
		onEdt(() -> frame(app).getScenarioBox().setSelectedItem(fire));
		assertSame(fire, onEdt(md.scenarios::getActive));
		// the scenario setup of the selected room overrides its capacity
		onEdt(() -> md.selection.set(room));
		ScenarioSetupEditor setup = onEdt(() -> find(app.getMainFrame(), ScenarioSetupEditor.class, x -> true).orElseThrow());
		assertTrue(onEdt(setup::isShowing));
		// edit opens a modal dialog, so it is queued on the event thread to keep the test thread
		// free.
		SwingUtilities.invokeLater(setup::edit);
		ScenarioSetupDlg setupDlg = waitForWindow(ScenarioSetupDlg.class);
		// The checkbox text joins the group and the property name; clicking it marks the property
		// as overridden in the setup.
		onEdt(() -> find(setupDlg, guiMultiStateCheckBox.class, c -> c.getText().equals("Capacity / Capacity Enabled")).orElseThrow().doClick());
		clickLater(setupDlg, "OK");
		waitFor(() -> fire.isOverridden(room, IEgressOccupiable.PROP_CAPACITY_ENABLED) ? Boolean.TRUE : null);
		// a value set now in the property panel is the scenario's own
		JCheckBox enabled = (JCheckBox) waitFor(() -> after(app.getMainFrame(), "Capacity Enabled:"));
		// With Fire active, this click stores true as Fire's own value; the Default scenario keeps
		// false.
		onEdt(() -> enabled.doClick());
		waitFor(() -> room.get(IEgressOccupiable.PROP_CAPACITY_ENABLED) ? Boolean.TRUE : null);
		// Switching the toolbar to Default must show Default's value again while Fire's stored
		// value stays true.
		onEdt(() -> frame(app).getScenarioBox().setSelectedItem(md.scenarios.getDefault()));
		assertFalse(onEdt(() -> room.get(IEgressOccupiable.PROP_CAPACITY_ENABLED)));
		assertEquals(true, onEdt(() -> fire.getObjValue(room, IEgressOccupiable.PROP_CAPACITY_ENABLED.asProp()).get()));
		// the manager lists the customized value
		onEdt(() -> md.scenarios.setActive(fire));
		clickMenuLater(app, "Model", "Scenarios...");
		ScenariosDlg mgr2 = waitForWindow(ScenariosDlg.class);
		javax.swing.JTable table = onEdt(() -> find(mgr2, javax.swing.JTable.class, t -> true).orElseThrow());
		assertEquals(1, onEdt(table::getRowCount));
		// Column 2 of the first row holds the property name of the single override.
		assertEquals("Capacity Enabled", onEdt(() -> table.getValueAt(0, 2)));
		clickLater(mgr2, "Cancel");
		// one undo takes the value back
		onEdt(() -> Undo.global().undo(md));
		assertFalse(onEdt(() -> room.get(IEgressOccupiable.PROP_CAPACITY_ENABLED)));
	}

	@Test
	void monteCarloVariationsAndOccupantFiltersAreStoredUndoablyEachVariationWithItsOwnFolder() throws Exception {
		// Checks the variation count and occupant filters set in the Monte Carlo dialog, the
		// folder per variation, and a single undo.
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		// an occupant group for the filter (groups are made elsewhere)
		EgressAgentComp group = new EgressAgentComp("Staff");
		onEdt(() -> {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				AddObject.add(md, md.agents, 0, group);
			}
		});
		clickMenuLater(app, "Simulation", "Monte Carlo...");
		EditMonteCarloDlg dlg = waitForWindow(EditMonteCarloDlg.class);
		onEdt(() -> {
			// The first ValueField in the dialog is the variation count; commitEdit moves the
			// typed text into its value.
			ValueField<?> count = find(dlg, ValueField.class, f -> true).orElseThrow();
			count.setText("3");
			try {
				count.commitEdit();
			}
			catch (java.text.ParseException e) {
				// commitEdit declares ParseException, which the lambda cannot throw, so it is
				// rethrown as a test failure.
				throw new AssertionError(e);
			}
		});
		HTMLBtn filterBtn = onEdt(() -> find(dlg, HTMLBtn.class, b -> true).orElseThrow());
		// The button opens a modal dialog, so the click is queued rather than made inside onEdt.
		SwingUtilities.invokeLater(filterBtn::doClick);
		JDialog filters = dialog("Edit Occupant Filters");
		clickLater(filters, "Add...");
		JDialog groups = dialog("Occupant Groups");
		onEdt(() -> find(groups, guiMultiStateCheckBox.class, c -> c.getText().equals("Staff")).orElseThrow().doClick());
		clickLater(groups, "OK");
		// Waiting for each nested dialog to close keeps the next click from going to a window that
		// is still blocked.
		waitFor(() -> groups.isShowing() ? null : Boolean.TRUE);
		clickLater(filters, "OK");
		waitFor(() -> filters.isShowing() ? null : Boolean.TRUE);
		clickLater(dlg, "OK");
		// Nothing is stored until the outer dialog's OK, so the test polls for the new count.
		waitFor(() -> md.monteCarlo.get(MonteCarlo.VARIATION_COUNT) == 3 ? Boolean.TRUE : null);
		List<VariationOccFilter> stored = onEdt(() -> md.monteCarlo.get(MonteCarlo.OCC_FILTERS));
		assertEquals(1, stored.size());
		assertEquals(Set.of(group), stored.get(0).groups());
		// The test expects a newly added filter to randomize positions without any further click.
		assertTrue(stored.get(0).randomizePositions());
		// each variation has its own output folder
		String fn = dir.resolve("mc.pth").toString();
		onEdt(() -> {
			try {
				// Saving gives the model a filename, from which the output folders are derived.
				app.saveModel(fn);
			}
			catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		});
		List<Path> folders = new ArrayList<>();
		// One key per variation: with Default the only scenario and three variations, the folders
		// are mc/mc_Default_1 to mc_Default_3, named after mc.pth.
		for (ScenarioUtil.ScenarioVariationKey key : onEdt(() -> ScenarioUtil.streamVariations(md).toList()))
			folders.add(ScenarioUtil.getOutputDir(md, key.scenario(), key.variationIndex()).current.outputDir());
		assertEquals(List.of(dir.resolve("mc/mc_Default_1"), dir.resolve("mc/mc_Default_2"), dir.resolve("mc/mc_Default_3")), folders);
		// one undo step
		onEdt(() -> Undo.global().undo(md));
		assertEquals(1, onEdt(() -> md.monteCarlo.get(MonteCarlo.VARIATION_COUNT)));
		assertTrue(onEdt(() -> md.monteCarlo.get(MonteCarlo.OCC_FILTERS)).isEmpty());
	}

	/** Writes a snapshot file of the stand-in simulator, taken at the time. */
	static void snapshot(Path file, double t) throws java.io.IOException {
		// Creates the run folder first, since writeString does not create parent folders.
		Files.createDirectories(file.getParent());
		// The file holds two lines, the second carrying the simulation time t.
		Files.writeString(file, "SNAPSHOT 1\nt=" + t + "\n");
	}

	/**
	 * Wraps the IOException so saving can run inside an onEdt lambda.
	 */
	static void save(MerlinApp app, String fn) {
		onEdt(() -> {
			try {
				app.saveModel(fn);
			}
			catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	void resumeSimulationListsTheSnapshotsAndRunsTheChosenOneThenShowsItsResults() throws Exception {
		MerlinApp app = startApp();
		// The model has no filename yet, so the app reports that no model is loaded instead of
		// listing snapshots.
		clickMenuLater(app, "Simulation", "Resume Simulation...");
		clickLater(dialog("Model Not Loaded"), "OK");
		save(app, dir.resolve("run.pth").toString());
		// Once saved, the model's folder run has no snapshot files yet, so the app says so.
		clickMenuLater(app, "Simulation", "Resume Simulation...");
		clickLater(dialog("No Snapshots"), "OK");
		// Two snapshots of the same run: one with the time in its name, at 10, and one without, at
		// 20.
		snapshot(dir.resolve("run/run_10.snapshot"), 10);
		snapshot(dir.resolve("run/run.snapshot"), 20);
		clickMenuLater(app, "Simulation", "Resume Simulation...");
		JDialog choose = dialog("Choose Snapshot");
		JList<?> list = onEdt(() -> find(choose, JList.class, l -> true).orElseThrow());
		assertEquals(2, onEdt(() -> list.getModel().getSize()));
		// The dialog preselects the second entry, the snapshot without a time in its name.
		assertEquals(1, onEdt(list::getSelectedIndex));
		clickLater(choose, "OK");
		RunSimDlg run = waitForWindow(RunSimDlg.class);
		// The title joins the model name and the scenario name.
		assertEquals("Simulation: run - Default", onEdt(run::getTitle));
		waitFor(() -> labelText(run).contains("Simulation complete.") ? Boolean.TRUE : null);
		assertTrue(onEdt(() -> find(run, JTextArea.class, a -> true).orElseThrow().getText()).contains("Opening simulation snapshot..."));
		clickLater(run, "Show Results");
		ResultsViewer viewer = waitForWindow(ResultsViewer.class);
		// Results of the resumed run are expected next to its snapshots, in run/run.pfr.
		assertEquals(dir.resolve("run/run.pfr").toString(), viewer.getResultsFile());
		onEdt(() -> {
			viewer.dispose();
			// Both windows are disposed so they are not found by later tests.
			run.dispose();
		});
	}

	/** Chooses the snapshot in the list of Resume Simulation and clicks OK; answers the window that follows. */
	static java.awt.Window resumeFrom(MerlinApp app, int index) {
		clickMenuLater(app, "Simulation", "Resume Simulation...");
		JDialog choose = dialog("Choose Snapshot");
		onEdt(() -> find(choose, JList.class, l -> true).orElseThrow().setSelectedIndex(index));
		clickLater(choose, "OK");
		// Either window can follow the choice, so the first showing run dialog or confirmation is
		// returned for the caller to check.
		return waitFor(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w.isShowing() && (w instanceof RunSimDlg || w instanceof JDialog d && "Resume Snapshot?".equals(d.getTitle())))
					return w;
			return null;
		});
	}

	@Test
	void resumeAsksBeforeOverwritingOnlyWhenItsOwnRunHasLaterSnapshots() throws Exception {
		// With two variations, resuming a snapshot that is older than its run's last one must ask
		// before anything is overwritten.
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		onEdt(() -> {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				// Two variations give each run its own folder two/two_Default_1 and
				// two/two_Default_2.
				md.monteCarlo.set(MonteCarlo.VARIATION_COUNT, 2);
			}
		});
		save(app, dir.resolve("two.pth").toString());
		for (int v = 1; v <= 2; v++) {
			// Each variation folder gets a snapshot at 10 with the time in its name and one at 20
			// without.
			snapshot(dir.resolve("two/two_Default_" + v + "/two_Default_" + v + "_10.snapshot"), 10);
			snapshot(dir.resolve("two/two_Default_" + v + "/two_Default_" + v + ".snapshot"), 20);
		}
		// the earlier snapshot of the first variation: its later one would be overwritten
		java.awt.Window w = resumeFrom(app, 0);
		assertEquals("Resume Snapshot?", ((JDialog) w).getTitle());
		// Answering No returns to the snapshot list, which is then cancelled.
		clickLater(w, "No");
		clickLater(dialog("Choose Snapshot"), "Cancel");
		// the last snapshot of the first variation: nothing of its run is overwritten
		java.awt.Window last = resumeFrom(app, 1);
		// On a wrong window the message supplier reports that dialog's title.
		assertInstanceOf(RunSimDlg.class, last, () -> ((JDialog) last).getTitle());
		RunSimDlg run = (RunSimDlg) last;
		// The title names the variation's run, the scenario and the variation number.
		assertEquals("Simulation: two_Default_1 - Default - Variation 1", onEdt(run::getTitle));
		onEdt(run::dispose);
	}

	/** Simulation > View Results, choosing the scenario when asked. */
	static void viewResults(MerlinApp app, String scenario) {
		clickMenuLater(app, "Simulation", "View Results...");
		// A null scenario means the model has a single scenario, for which no selection dialog
		// appears.
		if (scenario == null)
			return;
		JDialog pick = dialog("Select Scenario");
		onEdt(() -> {
			JComboBox<?> box = find(pick, JComboBox.class, b -> true).orElseThrow();
			// Items are matched by their toString; when several match, the last match is the one
			// selected.
			for (int i = 0; i < box.getItemCount(); i++)
				if (box.getItemAt(i).toString().equals(scenario))
					box.setSelectedIndex(i);
		});
		clickLater(pick, "OK");
	}

	@Test
	void viewResultsFindsTheChosenScenariosResultsInTheCurrentOrAfterAskingALegacyFolder() throws Exception {
		// Current-layout results are opened directly; results found only in the earlier layout are
		// opened only after the user agrees.
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		save(app, dir.resolve("res.pth").toString());
		// one scenario: no choice; without results, a message
		viewResults(app, null);
		clickLater(dialog("No Results"), "OK");
		// Adding Fire at the end gives two scenarios, so View Results asks which one to show.
		Scenario fire = new Scenario("Fire");
		onEdt(() -> {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				AddObject.add(md, md.scenarios, md.scenarios.size(), fire);
			}
		});
		// Fire's results go in the current layout res/res_Fire/res_Fire.pfr; Default's exist only
		// in the earlier res/Default/res.pfr.
		Files.createDirectories(dir.resolve("res/res_Fire"));
		Files.writeString(dir.resolve("res/res_Fire/res_Fire.pfr"), "");
		Files.createDirectories(dir.resolve("res/Default"));
		Files.writeString(dir.resolve("res/Default/res.pfr"), "");
		viewResults(app, "Fire");
		ResultsViewer viewer = waitForWindow(ResultsViewer.class);
		assertEquals(dir.resolve("res/res_Fire/res_Fire.pfr").toString(), viewer.getResultsFile());
		onEdt(viewer::dispose);
		// the default scenario's results are only in the earlier layout: declined, then accepted
		viewResults(app, "Default");
		// Declining opens no viewer, which the window count at the end confirms.
		clickLater(dialog("Current Results Not Found"), "No");
		viewResults(app, "Default");
		clickLater(dialog("Current Results Not Found"), "Yes");
		viewer = waitForWindow(ResultsViewer.class);
		assertEquals(dir.resolve("res/Default/res.pfr").toString(), viewer.getResultsFile());
		// Exactly one viewer is showing: the first was disposed and the declined attempt opened
		// none.
		assertEquals(1, onEdt(() -> java.util.Arrays.stream(java.awt.Window.getWindows()).filter(w -> w instanceof ResultsViewer && w.isShowing()).count()));
		onEdt(viewer::dispose);
	}

	@SafeVarargs
	static <T> Set<T> set(T... items) {
		// Unlike Set.of, the result keeps insertion order.
		return new java.util.LinkedHashSet<>(List.of(items));
	}

	@Test
	void overrideStateIsFullWhereEveryObjectOverridesMixedWhereSomeDoAndIsAppliedPerObjectInOneStep() {
		// Checks that an override counts as full where every given object has it and mixed where
		// only some do, and that applying a state is one undo step that notifies observers.
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		EgressRoom r1 = room(app, 0, 0, 5, 4), r2 = room(app, 5, 0, 10, 4);
		Scenario fire = new Scenario("Fire");
		onEdt(() -> {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				AddObject.add(md, md.scenarios, 1, fire);
				md.scenarios.setActive(fire);
			}
		});
		List<EgressRoom> both = List.of(r1, r2);
		IDisplayProp<?> speed = IEgressOccupiable.SPEED_MODIFIER, refuge = IEgressOccupiable.REFUGE_AREA;
		// Default holds no overrides, so the shared EMPTY state is returned, which assertSame
		// checks.
		assertSame(MixedOverrideState.EMPTY, ScenarioUtil.getScenarioOverrideState(md.scenarios.getDefault(), both));
		// Only r1 gets the speed override, so across both rooms speed is mixed rather than
		// overridden.
		onEdt(() -> ScenarioUtil.applyScenarioOverrideState(md, fire, List.of(r1), new MixedOverrideState(set(speed), Set.of())));
		MixedOverrideState state = onEdt(() -> ScenarioUtil.getScenarioOverrideState(fire, both));
		assertEquals(Set.of(), state.overrides());
		assertEquals(Set.of(speed), state.mixed());
		assertEquals(Set.of(speed), onEdt(() -> ScenarioUtil.getScenarioOverrideState(fire, List.of(r1))).overrides());
		// a mixed property stays as each object has it; an overridden one is added to all; others go
		int steps = onEdt(() -> Undo.global().getUndoStack().toList().size());
		// Refuge is overridden on both rooms; speed, being mixed, stays only on r1, as it was.
		onEdt(() -> ScenarioUtil.applyScenarioOverrideState(md, fire, both, new MixedOverrideState(set(refuge), set(speed))));
		assertEquals(Set.of(speed, refuge), onEdt(() -> Set.copyOf(fire.streamCustomProps(r1).toList())));
		assertEquals(Set.of(refuge), onEdt(() -> Set.copyOf(fire.streamCustomProps(r2).toList())));
		// Applying the same state a second time adds no step, so the two calls together leave
		// steps + 1.
		onEdt(() -> ScenarioUtil.applyScenarioOverrideState(md, fire, both, new MixedOverrideState(set(refuge), set(speed))));
		assertEquals(steps + 1, onEdt(() -> Undo.global().getUndoStack().toList().size()));
		// the views are told of each property whose override comes or goes, also by undo and redo
		Set<IDisplayProp<?>> told = new java.util.HashSet<>();
		// The observer records each of the two properties whose room change events name it.
		onEdt(() -> md.getEvents().addObserver(ev -> {
			for (IDisplayProp<?> p : List.of(speed, refuge))
				if (ev.getEvents(EgressRoom.class).hasChangedObjs(p.asProp()))
					told.add(p);
		}));
		// An empty state removes both overrides from r1, so both properties are reported.
		onEdt(() -> ScenarioUtil.applyScenarioOverrideState(md, fire, List.of(r1), new MixedOverrideState(Set.of(), Set.of())));
		assertFalse(fire.isOverridden(r1, speed) || fire.isOverridden(r1, refuge));
		assertEquals(Set.of(speed, refuge), told);
		onEdt(() -> Undo.global().undo(md));
		told.clear();
		// The first undo reverts the clearing; told is emptied only after it, so this second undo,
		// which reverts the refuge application, is the one measured.
		onEdt(() -> Undo.global().undo(md));
		assertEquals(Set.of(speed, refuge), told);
		assertEquals(Set.of(speed), onEdt(() -> Set.copyOf(fire.streamCustomProps(r1).toList())));
		assertEquals(Set.of(), onEdt(() -> Set.copyOf(fire.streamCustomProps(r2).toList())));
		told.clear();
		// Redo applies refuge again, and observers hear of both properties once more.
		onEdt(() -> Undo.global().redo(md));
		assertEquals(Set.of(speed, refuge), told);
	}

	@Test
	void eachScenarioHasItsOwnVariationCountAndIdenticalVariationsAreConfirmed() {
		// A scenario overriding the variation count keeps its own count, and a run of identical
		// variations is confirmed before it is stored.
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		Scenario fire = new Scenario("Fire");
		onEdt(() -> {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				AddObject.add(md, md.scenarios, 1, fire);
				md.scenarios.setActive(fire);
			}
			// Overriding VARIATION_COUNT on md.monteCarlo gives Fire a count separate from
			// Default's.
			ScenarioUtil.applyScenarioOverrideState(md, fire, List.of(md.monteCarlo), new MixedOverrideState(set(MonteCarlo.VARIATION_COUNT), Set.of()));
		});
		// three variations in the fire scenario, randomizing nothing: asked, No keeps the dialog open
		clickMenuLater(app, "Simulation", "Monte Carlo...");
		EditMonteCarloDlg dlg = waitForWindow(EditMonteCarloDlg.class);
		onEdt(() -> {
			// Clearing every multi-state checkbox leaves nothing randomized, so three variations
			// would all be identical.
			find(dlg, ValueField.class, f -> true).orElseThrow().setValue(3);
			for (guiMultiStateCheckBox cb : all(dlg).stream().filter(c -> c instanceof guiMultiStateCheckBox).map(c -> (guiMultiStateCheckBox) c).toList())
				cb.setSelected(false);
		});
		clickLater(dlg, "OK");
		JDialog ask = dialog("Identical Variations");
		clickLater(ask, "No");
		waitFor(() -> ask.isShowing() ? null : Boolean.TRUE);
		// Answering No must leave the Monte Carlo dialog open for further edits.
		assertTrue(onEdt(dlg::isShowing));
		clickLater(dlg, "OK");
		clickLater(dialog("Identical Variations"), "Yes");
		waitFor(() -> ScenarioUtil.getVariationCount(md, fire) == 3 ? Boolean.TRUE : null);
		// Default keeps its single variation while Fire has three.
		assertEquals(1, onEdt(() -> ScenarioUtil.getVariationCount(md, md.scenarios.getDefault())));
		// A scenario with one variation is listed by its name alone; each of Fire's variations
		// gets a numbered suffix.
		assertEquals(List.of("Default", "Fire - Variation 1", "Fire - Variation 2", "Fire - Variation 3"),
				onEdt(() -> ScenarioUtil.streamVariations(md).map(Object::toString).toList()));
	}

	@Test
	void outputFoldersFollowTheCurrentLayoutAndTheLegacyLayoutsWhereTheyApply() throws Exception {
		// Cases traced: the third argument acts as the scenario count, the fourth as a zero-based
		// variation index and the fifth as the variation count.
		String pth = dir.resolve("m.pth").toString();
		// With one scenario and one variation, results sit in m/m.pfr, and two earlier layouts are
		// also checked.
		SimOutputDir one = ScenarioUtil.getOutputDir(pth, "Default", 1, 0, 1);
		assertEquals(dir.resolve("m/m.pfr"), one.current.getResultsFile());
		assertEquals(dir.resolve("m/m.pfrv"), one.current.visualizationFile());
		assertEquals(List.of(dir.resolve("m/m.pfr"), dir.resolve("m.pfr")), one.legacies.stream().map(d -> d.getResultsFile()).toList());
		// The name is trimmed and the slash becomes an underscore, giving m_A_B; the earlier
		// layout used A_B/m.pfr.
		SimOutputDir two = ScenarioUtil.getOutputDir(pth, " A/B ", 2, 0, 1);
		assertEquals(dir.resolve("m/m_A_B/m_A_B.pfr"), two.current.getResultsFile());
		assertEquals(dir.resolve("m/m_A_B/m_A_B.snapshot"), two.current.getSnapshotFile());
		assertEquals(List.of(dir.resolve("m/A_B/m.pfr")), two.legacies.stream().map(d -> d.getResultsFile()).toList());
		// Index 1 of 3 maps to variation 2 in its own folder inside m_Fire, while the
		// visualization file stays at the scenario level.
		SimOutputDir variation = ScenarioUtil.getOutputDir(pth, "Fire", 2, 1, 3);
		assertEquals(dir.resolve("m/m_Fire/m_Fire_2/m_Fire_2.pfr"), variation.current.getResultsFile());
		assertEquals(dir.resolve("m/m_Fire/m_Fire.pfrv"), variation.current.visualizationFile());
		assertTrue(variation.legacies.isEmpty());
		// With one scenario there is no scenario folder level: index 2 of 3 is m/m_Default_3.
		assertEquals(dir.resolve("m/m_Default_3"), ScenarioUtil.getOutputDir(pth, "Default", 1, 2, 3).current.outputDir());
	}
}
