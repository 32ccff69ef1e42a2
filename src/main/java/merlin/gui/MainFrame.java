/*
 * Builds the main window: the menus, a toolbar with undo/redo and plan tools, floor and scenario
 * selectors, the navigation tree, the plan view and the property panel. Menu commands are wrapped
 * in UIHook and MerlinOpImpl and receive the application and the model when they run. Edits to the
 * model take the model's write lock and wrap their changes between Undo.begin and Undo.end, so
 * each command becomes one undo step. The floor and scenario boxes set the model's active floor
 * and scenario, and the scenario-setup panel follows the model through an event observer. The
 * constructor calls updateTitle last, since updateTitle needs the floor box.
 */
package merlin.gui;

import static merlin.Intl.intl;

import common.PathfinderLM;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AddObject;
import merlin.actions.ChangeGroupAction;
import merlin.actions.CreateElevator;
import merlin.actions.Delete;
import merlin.actions.EditObjects;
import merlin.actions.EnableAction;
import merlin.actions.ExportObj;
import merlin.actions.FindAdvancedAction;
import merlin.actions.ImportBGImage;
import merlin.actions.ImportObj;
import merlin.actions.NewObject;
import merlin.actions.MerlinOpImpl;
import merlin.actions.RenameAction;
import merlin.actions.ResumeInferno;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.ViewResults;
import merlin.actions.copypaste.Paste;
import merlin.actions.floorextract.GenerateModelFromBIM;
import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.INameGenerator;
import merlin.data.JsonObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.SequentialNameGen;
import merlin.data.UnusedNameGen;
import merlin.data.camera.Camera;
import merlin.data.camera.CameraTour;
import merlin.data.camera.CameraTourKeyFrame;
import merlin.data.camera.IViewObj;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.AttractorTemplateComp;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.property.PropertyDefs.ScenarioProps;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scripting.ScriptObj;
import merlin.geom.Geometry;
import merlin.io.MerlinIO;
import merlin.mv.gui.OccSourcePanel;
import merlin.mv.gui.SelectionEditorPanel;

import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.VersionUtil;

/** The main window: the menu bar over the model; its title shows the model's file name. */
public class MainFrame extends JFrame {
	private static final long serialVersionUID = 1L;
	/**
	 * Read again at each use by updateTitle, open and save, rather than held as a captured model.
	 */
	private final MerlinApp d_app;
	/**
	 * The tree, plan and two boxes are built once in the constructor and exposed through the
	 * getters below.
	 */
	private NavigationTree d_tree;
	private PlanView d_plan;
	private BasicFloorComboBox d_floorBox;
	private ScenarioComboBox d_scenarioBox;

	public MainFrame(MerlinApp app) {
		d_app = app;
		// Closing disposes of this window instead of hiding it.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		JMenuBar bar = new JMenuBar();
		// menu strips the & and makes the following letter the mnemonic.
		JMenu file = menu(intl("&File"));
		file.add(hook(intl("&New,N,New model"), (a, md) -> a.newModel()));
		file.add(hook(intl("&Open...,O,Open a model file"), (a, md) -> open()));
		// An unsaved model has a null filename, so Save then asks for a file the same way Save As
		// does.
		file.add(hook(intl("&Save,S,Save the model"), (a, md) -> save(md.filename)));
		file.add(hook(intl("Save &As...,-,Save the model to a new file"), (a, md) -> save(null)));
		file.addSeparator();
		file.add(ImportObj.UI_HOOK);
		file.add(ExportObj.UI_HOOK);
		file.add(ImportBGImage.UI_HOOK);
		file.addSeparator();
		file.add(hook(intl("E&xit,-,Close the program"), (a, md) -> dispose()));
		bar.add(file);
		// The tree, plan, boxes, undo controls and behavior submenu are all bound to this model
		// object as it stands at construction, whereas menu hooks receive the model when they run.
		MerlinData data = app.getData();
		JMenu edit = menu(intl("&Edit"));
		edit.add(Undo.UI_HOOK_UNDO);
		edit.add(Undo.UI_HOOK_REDO);
		edit.add(Undo.UI_HOOK_UNDO_MAJOR);
		edit.add(Undo.UI_HOOK_REDO_MAJOR);
		// Submenus listing recent undo and redo steps of this model.
		edit.add(new Undo.RecentUndosAction(data).getMenu());
		edit.add(new Undo.RecentRedosAction(data).getMenu());
		edit.addSeparator();
		edit.add(Paste.UI_HOOK_COPY);
		edit.add(Paste.UI_HOOK);
		edit.add(Delete.UI_HOOK);
		edit.addSeparator();
		edit.add(RenameAction.UI_HOOK);
		edit.add(ChangeGroupAction.UI_HOOK);
		edit.add(EnableAction.UI_ENABLE_HOOK);
		edit.add(EnableAction.UI_DISABLE_HOOK);
		edit.add(NavigationTree.UI_HOOK_MOVE_UP);
		edit.add(NavigationTree.UI_HOOK_MOVE_DOWN);
		edit.addSeparator();
		edit.add(FindAdvancedAction.UI_HOOK_FIND_ADVANCED);
		edit.add(FindAdvancedAction.UI_HOOK_FIND_ADVANCED_IN_SELECTION);
		bar.add(edit);
		JMenu view = menu(intl("&View"));
		view.add(hook(intl("Save &Camera,-,Save the plan's view as a camera (in a selected camera tour: as its next key frame)"),
				(a, md) -> saveCamera(md)));
		bar.add(view);
		JMenu model = menu(intl("&Model"));
		// The undo name also supplies the name prefix: addNew strips the leading "New ", so the
		// script becomes "Custom Script" plus a number.
		model.add(hook(intl("New Custom &Script,-,Add a custom script to the model"),
				(a, md) -> addNew(md, md.customScripts, new ScriptObj(), intl("New Custom Script"))));
		model.add(hook(intl("New &JSON Object,-,Add a JSON object to the model"),
				(a, md) -> addNew(md, md.json, new JsonObj(), intl("New JSON Object"))));
		model.addSeparator();
		model.add(hook(intl("New &Floor...,-,Add a floor at a height"), (a, md) -> newFloor(md)));
		model.add(CreateElevator.UI_HOOK);
		model.addSeparator();
		// Opened with no animation chosen in advance.
		model.add(hook(intl("Edit &Animations...,-,Edit the animations of the animation library"), (a, md) -> {
			AnimationsDlg dlg = new AnimationsDlg(this);
			dlg.init(md, null);
			dlg.doModal();
		}));
		model.add(GenerateModelFromBIM.UI_HOOK);
		model.add(hook(intl("S&cenarios...,-,Edit the model's scenarios"), (a, md) -> new ScenariosDlg(this, md).doModal()));
		model.add(hook(intl("M&aterials...,-,Edit the model's materials"), (a, md) -> new MaterialDlg(this, md.materials, null, false).setVisible(true)));
		// EditObjects is given the type, the group that holds the objects and its comp class; its
		// callback receives the manager and an object and opens the profiles dialog for them.
		model.add(new UIHook(new EditObjects<>(OccProfile.class, md -> md.profiles, OccProfileComp.class, (mgr, obj) -> {
			ProfilesDlg dlg = new ProfilesDlg(this, mgr.getData());
			dlg.init(mgr, obj);
			dlg.doModal();
		}), intl("Edit &Profiles...,-,Edit the occupant profiles")));
		// Works the same way for movement group templates; the dialog also takes the application's
		// unit system.
		model.add(new UIHook(new EditObjects<>(OccGroupTypeObj.class, md -> md.occGroupTypes, OccGroupTypeObj.OccGroupTypeComp.class, (mgr, obj) -> {
			OccGroupTypesDlg dlg = new OccGroupTypesDlg(this, app.getUnitSystem());
			dlg.init(mgr.getData(), mgr, obj);
			dlg.doModal();
		}), intl("Movement &Group Templates...,-,Edit the movement group templates")));
		// A new team gets an unused "Team" name and starts empty or as a clone of the chosen base;
		// add receives the application and the model.
		model.add(hook(intl("New &Assisted Evacuation Team...,-,Add a team that assists occupants"),
				(a, md) -> new NewObject<>(AssistedEvacTeam.class, d -> d.assistedEvacTeams,
						d -> new UnusedNameGen(d.assistedEvacTeams, AssistedEvacTeam.class, intl("Team")), NewDlg::new, null,
						intl("New Assisted Evacuation Team"), AssistedEvacTeam.NAME, AssistedEvacTeam.AssistedEvacTeamComp.class,
						d -> new AssistedEvacTeam(""), (d, base) -> base.clone(), false).add(a, md, true)));
		model.add(hook(intl("New &Occupant Source on Selection,-,Add an occupant source on each selected room or door"),
				(a, md) -> newOccSources(md)));
		model.add(hook(intl("New &Behavior...,-,Add a behavior to the model"), (a, md) -> NEW_BEHAVIOR.add(a, md, true)));
		// Bound to the model captured at construction, not to the model a hook would receive.
		model.add(BehaviorActionsMenu.create(this, data));
		model.add(hook(intl("New &Trigger Template...,-,Add a trigger template to the model"), (a, md) -> NEW_TRIGGER.add(a, md, true)));
		model.add(hook(intl("New &Queue...,-,Add a queue to the model"), (a, md) -> NEW_QUEUE.add(a, md, true)));
		bar.add(model);
		JMenu sim = menu(intl("&Simulation"));
		sim.add(hook(intl("&Monte Carlo...,-,Edit the Monte Carlo parameters"), (a, md) -> editMonteCarlo(md)));
		sim.addSeparator();
		sim.add(ResumeInferno.UI_HOOK);
		sim.add(ViewResults.UI_HOOK);
		bar.add(sim);
		JMenu help = menu(intl("&Help"));
		help.add(hook(intl("&About...,-,About this program"),
				(a, md) -> new AboutDlg(this, PathfinderLM.getInstance(), () -> null).doModal()));
		help.add(hook(intl("&Licensing and Activation...,-,Licensing and Activation"),
				(a, md) -> {
					// Once the activation dialog has closed, the application's preferences are
					// saved.
					new ActivationDlg(this, PathfinderLM.getInstance()).doModal();
					MerlinApp.savePrefs(a.getPrefs());
				}));
		help.add(hook(intl("&Check for Updates...,-,Check for a newer version"),
				(a, md) -> new CheckForUpdatesDlg(a, false, VersionUtil.getVersionSource()).doModal()));
		bar.add(help);
		setJMenuBar(bar);
		// A fixed toolbar: it cannot be dragged out of the window.
		JToolBar tools = new JToolBar();
		tools.setFloatable(false);
		tools.add(new Undo.UndoDropdownButton(data));
		tools.add(new Undo.RedoDropdownButton(data));
		tools.addSeparator();
		// The plan must exist before the tool buttons are made, because their listeners call
		// d_plan.setTool.
		d_plan = new PlanView(data);
		ButtonGroup toolGroup = new ButtonGroup();
		// One toggle button per PlanView.Tool; the ButtonGroup lets only one stay pressed, and
		// SELECT starts pressed.
		for (PlanView.Tool tool : PlanView.Tool.values()) {
			JToggleButton b = new JToggleButton(tool.label, tool == PlanView.Tool.SELECT);
			b.addActionListener(e -> d_plan.setTool(tool));
			toolGroup.add(b);
			tools.add(b);
		}
		JPanel selectors = new JPanel(new FlowLayout(FlowLayout.LEFT));
		d_floorBox = new BasicFloorComboBox(data);
		d_floorBox.addActionListener(e -> {
			// A null selection is ignored, so clearing the box leaves the active floor unchanged.
			if (d_floorBox.getSelectedItem() != null)
				data.floors.setActiveFloor(d_floorBox.getSelectedItem());
		});
		selectors.add(new JLabel(intl("Floor:")));
		selectors.add(d_floorBox);
		d_scenarioBox = new ScenarioComboBox(data, false);
		// Null and the already-active scenario are ignored in setActiveScenario.
		d_scenarioBox.addActionListener(e -> setActiveScenario(data, d_scenarioBox.getSelectedItem()));
		selectors.add(new JLabel(intl("Scenario:")));
		selectors.add(d_scenarioBox);
		// Two equal rows: the toolbar above the selectors.
		JPanel north = new JPanel(new GridLayout(2, 1));
		north.add(tools);
		north.add(selectors);
		getContentPane().add(north, BorderLayout.NORTH);
		d_tree = new NavigationTree(data);
		SelectionEditorPanel selPanel = new SelectionEditorPanel(data);
		// Registers the occupant-source editor panels for OccSourceObj selections.
		selPanel.addEditorPanels(OccSourceObj.class, new OccSourcePanel(data).getPanels());
		JPanel props = new JPanel(new BorderLayout());
		// The scenario-setup strip sits above the editor of the selection.
		props.add(newScenarioSetup(data), BorderLayout.NORTH);
		props.add(selPanel, BorderLayout.CENTER);
		JScrollPane propsScroll = new JScrollPane(props);
		// A preferred width of 450 px; the height of 0 leaves the height to the split pane.
		propsScroll.setPreferredSize(new Dimension(450, 0));
		JSplitPane right = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, d_plan, propsScroll);
		// A weight of 1 gives all extra width to the plan, so the property panel keeps its width
		// when the window is resized.
		right.setResizeWeight(1);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(d_tree), right);
		// Starts with the tree 250 px wide.
		split.setDividerLocation(250);
		getContentPane().add(split, BorderLayout.CENTER);
		setSize(1300, 800);
		// Must come last, because updateTitle selects the active floor in d_floorBox.
		updateTitle();
	}

	/**
	 * Static, so one NewObject per kind serves every window. A copied behavior is built by the
	 * Behavior constructor that takes the base, while triggers and queues below are cloned.
	 */
	private static final NewObject<Behavior, NewDlg<Behavior>> NEW_BEHAVIOR = new NewObject<>(Behavior.class, md -> md.behaviors,
			md -> freeName(md.behaviors, intl("Behavior")), NewDlg::new, null, intl("New Behavior"), NamedMerlinObj.NAME, BehaviorRoot.class,
			md -> new Behavior(""), (md, base) -> new Behavior(base.getName(), base), false);
	private static final NewObject<Attractor, NewDlg<Attractor>> NEW_TRIGGER = new NewObject<>(Attractor.class, md -> md.attractorTemplates,
			md -> freeName(md.attractorTemplates, intl("Trigger")), NewDlg::new, null, intl("New Trigger Template"), NamedMerlinObj.NAME,
			AttractorTemplateComp.class, md -> new Attractor("", true), (md, base) -> base.clone(), false);
	private static final NewObject<QueueObject, NewDlg<QueueObject>> NEW_QUEUE = new NewObject<>(QueueObject.class, md -> md.queues,
			md -> freeName(md.queues, intl("Queue")), NewDlg::new, null, intl("New Queue"), NamedMerlinObj.NAME, QueueObjectComp.class,
			md -> new QueueObject(""), (md, base) -> base.clone(), false);

	/** Proposes the first name "prefix NN" that no object under the root has. */
	private static INameGenerator freeName(Composite<?> root, String prefix) {
		// Starts at the first name in the sequence for prefix plus a space.
		SequentialNameGen names = new SequentialNameGen(prefix + " ", 2);
		// Each step rescans every member under the root and advances until no member has the
		// current name.
		while (root.getDeepMembers(IMerlinObj.class).stream().anyMatch(o -> names.getCurrentName().equals(o.getName())))
			names.nextName();
		return names;
	}

	/** Adds a new object to the group, under the group's next free name, as one undo step and selects it. */
	private static void addNew(MerlinData md, Composite<?> group, IMerlinObj obj, String undoName) {
		// The lock is held across the whole undo step, from begin to end.
		try (MerlinData.WriteLock lock = md.lockWrite()) {
			Undo.begin(undoName);
			Undo.insertUndoEntry_restoreSelection(md);
			// Removes the translated "New " from the front of the undo name, e.g. "New JSON
			// Object" gives the prefix "JSON Object"; if the undo name does not start that way,
			// the whole undo name is used as the prefix.
			obj.setName(freeName(group, undoName.replaceFirst("^" + intl("New") + " ", "")).getCurrentName());
			// Appends the object as the group's last member.
			AddObject.add(md, group, group.size(), obj);
			md.selection.set(obj);
			Undo.end(md);
		}
	}

	/** Edits the Monte Carlo parameters (of the active scenario), as one undo step. */
	private void editMonteCarlo(MerlinData md) {
		EditMonteCarloDlg dlg = new EditMonteCarloDlg(this, md);
		dlg.load(md.monteCarlo, md.scenarios.getActive(), false);
		// A cancelled dialog changes nothing and records no undo step.
		if (dlg.doModal() != EditMonteCarloDlg.IDOK)
			return;
		try (MerlinData.WriteLock lock = md.lockWrite()) {
			Undo.begin(intl("Edit Monte Carlo Parameters"));
			dlg.store(md, md.monteCarlo, false);
			Undo.end(md);
		}
	}

	/** Adds an occupant source on each selected room or door that may hold occupants, as one undo step, and selects them. */
	private void newOccSources(MerlinData md) {
		// Keeps only the selected rooms or doors that the occupant-source filter allows.
		List<IEgressComp> comps = md.selection.getSelected(IEgressComp.class).stream().filter(OccSourceObj.occsAllowedFilter()).toList();
		// With nothing suitable selected, a warning is shown and no undo step is started.
		if (comps.isEmpty()) {
			JOptionPane.showMessageDialog(this, intl("Select the rooms or doors the occupant sources are made on."),
					intl("New Occupant Source"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		try (MerlinData.WriteLock lock = md.lockWrite()) {
			Undo.begin(intl("New Occupant Source"));
			Undo.insertUndoEntry_restoreSelection(md);
			List<OccSourceObj> sources = new ArrayList<>();
			for (IEgressComp comp : comps) {
				// A new name generator is made for each source after the previous source has been
				// added, so it sees that source in md.occSources.
				OccSourceObj src = new OccSourceObj(new UnusedNameGen(md.occSources, OccSourceObj.class, intl("Occupant Source")).getCurrentName(), comp);
				AddObject.add(md, md.occSources, md.occSources.size(), src);
				sources.add(src);
			}
			// Selects all the new sources together.
			md.selection.set(sources.toArray());
			Undo.end(md);
		}
	}

	/** Makes the scenario the active one. */
	private static void setActiveScenario(MerlinData md, Scenario scenario) {
		// Null or the current scenario returns without taking the write lock.
		if (scenario == null || scenario == md.scenarios.getActive())
			return;
		try (MerlinData.WriteLock lock = md.lockWrite()) {
			md.scenarios.setActive(scenario);
		}
	}

	/**
	 * The scenario setup of the selected objects, shown while a scenario other than the default
	 * one is active: which of their properties the active scenario overrides.
	 */
	private JPanel newScenarioSetup(MerlinData md) {
		JPanel panel = new JPanel(new BorderLayout(6, 0));
		// The editor's supplier lists the scenario properties that the current selection supports
		// for display.
		ScenarioSetupEditor editor = new ScenarioSetupEditor(
				() -> ScenarioUtil.getSupportedScenarioProps(md.selection.getSelected(IMerlinObj.class), ScenarioProps.DISPLAY));
		editor.addPropertyChangeListener("edit", e -> {
			// Only an "edit" change whose new value is TRUE applies the editor's value, to the
			// active scenario and the selection, through a UIHook operation.
			if (Boolean.TRUE.equals(e.getNewValue()))
				UIHook.run(this, intl("Scenario Setup"), new MerlinOpImpl((a, data) -> ScenarioUtil.applyScenarioOverrideState(data,
						data.scenarios.getActive(), data.selection.getSelected(IMerlinObj.class), editor.getValue())), 0);
		});
		panel.add(new JLabel(intl("Scenario Setup:")), BorderLayout.WEST);
		panel.add(editor, BorderLayout.CENTER);
		// Shows the strip only while a scenario other than the default is active and at least one
		// selected object supports scenarios; the editor is refreshed only while the strip is
		// shown.
		IEventObserver update = events -> {
			Scenario active = md.scenarios.getActive();
			List<IMerlinObj> sel = new ArrayList<>(md.selection.getSelected(IMerlinObj.class));
			panel.setVisible(!active.isDefault() && sel.stream().anyMatch(ScenarioUtil::getScenariosSupported));
			if (panel.isVisible()) {
				editor.setObjs(ScenarioUtil.getScenarioOverrideState(active, sel));
				editor.updateAvailable();
			}
		};
		// Runs again after every model event, because both the selection and the active scenario
		// can change.
		md.getEvents().addObserver(update);
		// Called once with null so the strip starts in the right state before any event arrives.
		update.update(null);
		return panel;
	}

	/** Asks for a height and adds a floor there, as one undo step; the new floor becomes active. */
	private void newFloor(MerlinData md) {
		// The highest working height of any floor, in metres; with no floors it is -3, so the
		// proposal becomes 0. For example, floors at 0 and 3 propose 6.
		double top = md.floors.flatten(Floor.class).stream().mapToDouble(f -> f.getWorkingZ().getValue(Geometry.LENGTH_UNIT)).max().orElse(-3);
		String z = JOptionPane.showInputDialog(this, intl("Height of the new floor (m):"), String.valueOf(top + 3));
		// Null means the input dialog was cancelled.
		if (z == null)
			return;
		Floor floor;
		try {
			// The text is trimmed before parsing, so " 6 " gives 6 m.
			floor = Floor.atHeight(new UnitDouble(Double.parseDouble(z.trim()), Geometry.LENGTH_UNIT));
		}
		catch (NumberFormatException e) {
			// Unparsable text shows an error, and no floor is added.
			JOptionPane.showMessageDialog(this, String.format(intl("Not a height: %s"), z), intl("New Floor"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		try (MerlinData.WriteLock lock = md.lockWrite()) {
			Undo.begin(intl("New Floor"));
			Undo.insertUndoEntry_restoreSelection(md);
			// Appended last, made the active floor and selected, all in one undo step.
			AddObject.add(md, md.floors, md.floors.size(), floor);
			md.floors.setActiveFloor(floor);
			md.selection.set(floor);
			Undo.end(md);
		}
		// Keeps the Floor box in step with the new active floor, after the lock has been released.
		d_floorBox.setSelectedItem(floor);
	}

	/**
	 * Saves the plan's view, as one undo step: as the next key frame of the selected camera tour
	 * (or of the tour of the selected key frame), otherwise as a new camera.
	 */
	@SuppressWarnings("deprecation")
	private void saveCamera(MerlinData md) {
		// The plan's view is captured before the lock is taken.
		CameraRecord cs = d_plan.getView();
		try (MerlinData.WriteLock lock = md.lockWrite()) {
			Composite<?> group = md.cameras;
			// The last selected tour or key frame wins: a tour is used as it is, and a key frame
			// is replaced by its parent tour. With neither selected, the group stays md.cameras.
			for (Object sel : md.selection.<Object> getSelected(CameraTour.class, CameraTourKeyFrame.class))
				group = sel instanceof CameraTour tour ? tour : (Composite<?>) md.hierarchy.getParent(sel);
			// Inside a tour a key frame is made; otherwise a camera numbered after the existing
			// cameras, e.g. "Camera 3" when there are two.
			IViewObj obj = group instanceof CameraTour ? new CameraTourKeyFrame()
					: new Camera(String.format(intl("Camera %d"), md.cameras.flatten(Camera.class).size() + 1));
			obj.setCameraState(cs);
			Undo.begin(intl("Save Camera"));
			Undo.insertUndoEntry_restoreSelection(md);
			// Appended at the end, which makes it the tour's next key frame.
			AddObject.add(md, group, group.size(), (IMerlinObj) obj);
			md.selection.set(obj);
			Undo.end(md);
		}
	}

	/** The plan view. */
	public PlanView getPlan() {
		return d_plan;
	}

	/** The combo box of the active floor. */
	public BasicFloorComboBox getFloorBox() {
		return d_floorBox;
	}

	/** The combo box of the active scenario. */
	public ScenarioComboBox getScenarioBox() {
		return d_scenarioBox;
	}

	/** The navigation tree. */
	public NavigationTree getTree() {
		return d_tree;
	}

	private static JMenu menu(String label) {
		// Only the first & marks the mnemonic, and every & is removed from the label, e.g. "&Edit"
		// gives "Edit" with mnemonic E.
		int amp = label.indexOf('&');
		JMenu m = new JMenu(label.replace("&", ""));
		if (amp >= 0)
			m.setMnemonic(label.charAt(amp + 1));
		return m;
	}

	private static UIHook hook(String spec, BiConsumer<MerlinApp, MerlinData> run) {
		// Wraps the consumer in a MerlinOpImpl, and UIHook is given the spec string as it stands.
		return new UIHook(new MerlinOpImpl(run), spec);
	}

	/** Shows the model's file name in the title, and its active floor in the Floor box. */
	public void updateTitle() {
		String fn = d_app.getData() == null ? null : d_app.getData().filename;
		// Shows only the file name without its folder, e.g. "a.pth"; "Untitled" when there is no
		// filename.
		setTitle(fn == null ? intl("Untitled") : new File(fn).getName());
		// The Floor box follows the model's active floor.
		d_floorBox.setSelectedItem(d_app.getData().activeFloor());
	}

	private JFileChooser chooser() {
		// Opens in the folder saved in OPEN_DIR_PREF and shows only .pth files.
		JFileChooser fc = new JFileChooser(MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF));
		fc.setFileFilter(new FileNameExtensionFilter(intl("Model Files (*.pth)"), "pth"));
		return fc;
	}

	private void open() {
		JFileChooser fc = chooser();
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		try {
			// A CancelledException closes silently; a bad version shows the exception's own
			// message, and any other IOException shows "could not be opened" followed by the
			// exception.
			d_app.openModel(fc.getSelectedFile().getPath());
		}
		catch (CancelledException e) {
			// the user chose not to open it
		}
		catch (MerlinIO.BadVersionException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), intl("Open"), JOptionPane.ERROR_MESSAGE);
		}
		catch (IOException e) {
			JOptionPane.showMessageDialog(this, String.format(intl("The file could not be opened:\n%s"), e),
					intl("Open"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Saves to the file, or asks for one when it is null. */
	private void save(String filename) {
		if (filename == null) {
			JFileChooser fc = chooser();
			if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
				return;
			filename = fc.getSelectedFile().getPath();
			// The check ignores case, so "plan" becomes "plan.pth" while "A.PTH" is kept as it is.
			if (!filename.toLowerCase().endsWith(".pth"))
				filename += ".pth";
		}
		try {
			// Save failures are reported in a dialog; the model stays open and unchanged.
			d_app.saveModel(filename);
		}
		catch (IOException e) {
			JOptionPane.showMessageDialog(this, String.format(intl("The file could not be saved:\n%s"), e),
					intl("Save"), JOptionPane.ERROR_MESSAGE);
		}
	}
}
