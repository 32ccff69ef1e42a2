package merlin.data;

import java.awt.Color;
import java.awt.EventQueue;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import merlin.Intl;
import merlin.MerlinPrefs;
import merlin.data.animation.AnimationDB;
import merlin.data.camera.CameraList;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.ProfileProps;
import merlin.data.egress.blockages.EgressBlockageComp;
import merlin.data.egress.elevators.ElevatorRoot;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.egress.scripting.attractors.AttractorComp;
import merlin.data.egress.scripting.attractors.AttractorRootComp;
import merlin.data.egress.scripting.attractors.AttractorTemplateComp;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.egress.Topology;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.OccTargetComp;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.image.ImageGroup;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.data.montecarlo.MonteCarlo;
import merlin.data.property.DisplayProps;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scripting.ScriptGroup;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsComp;
import merlin.geom.GeomLocation;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.io.MerlinOIS;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The model: everything the user builds, saved whole to a model file. Its root groups hold the
 * model's objects; {@link #hierarchy} knows the parent of each object. Edits take the write lock;
 * their events reach observers through {@link #getEvents()}.
 */
public class MerlinData extends Mediator implements IDomainObject<MerlinData>, Serializable {
	private static final long serialVersionUID = 1L;

	// ------------------------------------------------------------------ markers and changes

	/** Marks properties that a scenario may override. */
	public static final Object SCENARIO_MARKER = new Marker("SCENARIO");
	/** Marks properties that hold an object's own visibility. */
	public static final Object VISIBILITY_MARKER = new Marker("VISIBILITY");

	public static final Object TOPOLOGY = new Marker("TOPOLOGY");
	public static final Object CONNECTION = new Marker("CONNECTION");
	public static final Object SELECTION_CHANGED = new Marker("SELECTION_CHANGED");
	public static final Object CHILD_ADDED = new Marker("CHILD_ADDED");
	public static final Object CHILD_REMOVED = new Marker("CHILD_REMOVED");
	public static final Object CHILDREN_CHANGED = new Marker("CHILDREN_CHANGED");
	public static final Object PARENT_CHANGED = new Marker("PARENT_CHANGED");
	public static final Object PREFS_CHANGED = new Marker("PREFS_CHANGED");
	public static final Object UNITSYSTEM_CHANGED = new Marker("UNITSYSTEM_CHANGED");
	public static final Object MODEL_RESET = new Marker("MODEL_RESET");
	public static final Object MODEL_LOADED = new Marker("MODEL_LOADED");

	/** A marker that stays itself when read back from a file. */
	private static final class Marker implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String d_name;

		Marker(String name) {
			d_name = name;
		}

		@Override
		public String toString() {
			return d_name;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Marker m && m.d_name.equals(d_name);
		}

		@Override
		public int hashCode() {
			return d_name.hashCode();
		}
	}

	// ------------------------------------------------------------------ shared properties

	public static final DisplayProp<Boolean> VISIBILITY = DisplayProps.build("MerlinData.VISIBILITY", true, Intl.intl("Visible"),
			Intl.intl("Whether the object is shown.")).attrAddMarkers(VISIBILITY_MARKER).attrToProp();
	public static final DisplayProp<Boolean> ENABLED = DisplayProps.build("MerlinData.ENABLED", true, Intl.intl("Enabled"),
			Intl.intl("Whether the object takes part in the simulation.")).attrToProp();
	/** The tags of an object; a profile property too (TagsUtil.newTagsProp gives it as one). */
	public static final DisplayProp<Set<Tag>> TAGS = ProfileProps.<Set<Tag>> buildUnaryProp(ProfileProps.Group.NONE, "MerlinData.TAGS",
			theUtil.makeGeneric(Set.class), DisplayProps.emptySet(Tag.class), Intl.intl("Tags"), Intl.intl("The tags of the object."))
			.attrFormatValue(MerlinData::formatTags).attrValEditor(DisplayProps.tagsEditor()).attrToProp();

	public static final DisplayProp<Color> COLOR = DisplayProps.build("MerlinData.COLOR", Color.class, null, Intl.intl("Color"),
			Intl.intl("The color the object is drawn in.")).attrToProp();
	public static final DisplayProp<IOpacity> OPACITY = DisplayProps.build("MerlinData.OPACITY", IOpacity.class, new Opacity(1.0f),
			Intl.intl("Opacity"), Intl.intl("How opaque the object is drawn.")).attrFormatValue(IOpacity::format).attrToProp();
	/** The color an object is found by in searches: its own color, where it has one (not shown in the property panel). */
	public static final DisplayProp<Color> SEARCH_COLOR = DisplayProps.build("MerlinData.SEARCH_COLOR", Color.class, null, "", "").attrToProp();
	public static final DisplayProp<IMaterial[]> MATERIAL = DisplayProps.build("MerlinData.MATERIAL", IMaterial[].class, new IMaterial[0],
			Intl.intl("Material"), Intl.intl("The material the object is drawn with.")).attrToProp();
	public static final DisplayProp<Long> SEED = DisplayProps.build("MerlinData.SEED", Long.class, 0L, Intl.intl("Seed"),
			Intl.intl("The seed of the random values.")).attrToProp();
	public static final DisplayProp<String> DESCRIPTION = DisplayProps.build("MerlinData.DESCRIPTION", String.class, "", Intl.intl("Description"),
			"").attrToProp();

	private static String formatTags(Set<Tag> tags) {
		List<String> names = new ArrayList<>();
		if (tags != null)
			for (Tag t : tags)
				names.add(t.getName());
		return String.join(", ", names);
	}

	// ------------------------------------------------------------------ the model

	/** The file the model was opened from or last saved to, or null for a new model. */
	public transient String filename;

	/** True for a model read with the connections of its egress objects, which then stand. */
	public transient boolean keepConnections;

	private transient ReentrantReadWriteLock d_lock = new ReentrantReadWriteLock();
	private transient boolean d_topologyOnResume;

	public final MerlinHierarchy hierarchy = new MerlinHierarchy();
	public final Proxies proxies = new Proxies();
	public final Topology topology = new Topology();
	public final GeomLocation geomLocation = new GeomLocation(this);
	public final MerlinSelectionModel selection = new MerlinSelectionModel();
	public final ScenarioRoot scenarios = new ScenarioRoot();
	public final TagsComp tags = new TagsComp();
	public final ScriptGroup customScripts = new ScriptGroup(Intl.intl("Custom Scripts"));
	public final JsonGroup json = new JsonGroup(Intl.intl("JSON"));
	public final ActionProps actionProps = new ActionProps();
	public final ViewProps viewProps = new ViewProps();
	public final FloorComposite floors = new FloorComposite();
	public final ElevatorRoot elevators = new ElevatorRoot();
	/** The animations of the user's animation library (its folder under the application data folder). */
	public final AnimationDB animations = new AnimationDB(MerlinPrefs.getAppDataDir(), Intl.intl("Animations"));
	/** The saved views: cameras and camera tours. */
	public final CameraList cameras = new CameraList(Intl.intl("Views"));
	public final EgressBlockageComp blockages = new EgressBlockageComp();
	public final MeasurementRegions measurementRegions = new MeasurementRegions(Intl.intl("Measurement Regions"));
	public final BehaviorRoot behaviors = new BehaviorRoot();
	/** The triggers placed in the model. */
	public final AttractorComp attractors = new AttractorComp();
	/** The triggers that Create Trigger actions place copies of. */
	public final AttractorTemplateComp attractorTemplates = new AttractorTemplateComp();
	/** The group of {@link #attractors} and {@link #attractorTemplates}. */
	public final AttractorRootComp attractorsRoot = new AttractorRootComp(attractors, attractorTemplates);
	public final QueueObjectComp queues = new QueueObjectComp();
	/** The imported geometry (and the groups of it). */
	public final GeomComposite<IMerlinObj> sceneGeom = new GeomComposite<>(Intl.intl("Imported Geometry"));
	/** The background images. */
	public final ImageGroup images = new ImageGroup();
	/** The material library; files older than VER_0101 hold it after the model (MerlinOIS reads it into this field). */
	public MaterialDB materials = new MaterialDB(Intl.intl("Materials"));
	public final SimParams simParams = new SimParams();
	/** The names of new doors. */
	public INameGenerator doorNameGen = new SequentialNameGen(Intl.intl("Door"), 2);
	public final OccProfileComp profiles = new OccProfileComp();
	/** The Monte Carlo settings; its profile distribution starts as the no-change profile. */
	public final MonteCarlo monteCarlo = new MonteCarlo(profiles.NO_CHANGE);
	/** The occupants placed in the model. */
	public final EgressAgentComp agents = new EgressAgentComp(Intl.intl("Occupants"));
	public final OccSourceObj.OccSourceComp occSources = new OccSourceObj.OccSourceComp();
	public final OccTargetComp occTargets = new OccTargetComp();
	public final VehicleShapeComp vehicleShapes = new VehicleShapeComp();
	public final OccGroupObj.OccGroupComp occGroups = new OccGroupObj.OccGroupComp();
	public final OccGroupTypeObj.OccGroupTypeComp occGroupTypes = new OccGroupTypeObj.OccGroupTypeComp();
	public final AssistedEvacTeam.AssistedEvacTeamComp assistedEvacTeams = new AssistedEvacTeam.AssistedEvacTeamComp();
	/** The names of new movement group templates. */
	public INameGenerator occGroupTypeNameGen = new SequentialNameGen(Intl.intl("Movement Group Template"), 2);

	public MerlinData() {
		for (IMerlinObj root : getRoots())
			root.setDomain(this, null);
		hierarchy.addAllToHierarchy(this, getRoots());
		floors.add(Floor.atHeight(new UnitDouble(0, Geometry.LENGTH_UNIT)));
	}

	/** The root objects. */
	public List<IMerlinObj> getRoots() {
		return List.of(scenarios, tags, customScripts, json, selection, monteCarlo, actionProps, viewProps, floors, blockages, measurementRegions, elevators, animations, cameras, behaviors, attractorsRoot, queues, sceneGeom, images, materials, simParams, profiles, agents, occSources, occTargets, vehicleShapes, occGroups, occGroupTypes, assistedEvacTeams);
	}

	/** The roots of the model. */
	public Collection<IMerlinObj> getChildren() {
		return getRoots();
	}

	/** The root groups of the model's content, in the order the navigation tree shows them. */
	public List<IMerlinObj> getTreeRoots() {
		return List.of(sceneGeom, images, floors, elevators, cameras, blockages, measurementRegions, tags, behaviors, attractorsRoot, queues, profiles, agents, occSources, occTargets, occGroups, vehicleShapes, occGroupTypes, assistedEvacTeams);
	}

	/** Takes the content of the other model (read from a file) in place of its own. */
	public void loadFrom(MerlinData other) {
		try (WriteLock lock = lockWrite()) {
			load(other);
			// the objects keep the connections read with them (a queue's nodes look for rooms only when they have none)
			if (other.keepConnections)
				topology.keep();
			filename = other.filename;
			changedEvt(MODEL_LOADED);
		}
	}

	/** Makes the model a new empty model. */
	public void reset() {
		try (WriteLock lock = lockWrite()) {
			load(new MerlinData());
			filename = null;
			changedEvt(MODEL_RESET);
		}
	}

	private void load(MerlinData other) {
		topology.clear();
		other.topology.clear();
		selection.reset();
		scenarios.loadFrom(other.scenarios);
		tags.loadFrom(other.tags);
		customScripts.loadFrom(other.customScripts);
		json.loadFrom(other.json);
		monteCarlo.loadFrom(other.monteCarlo);
		actionProps.loadFrom(other.actionProps);
		viewProps.loadFrom(other.viewProps);
		floors.loadFrom(other.floors);
		elevators.loadFrom(other.elevators);
		animations.loadFrom(other.animations);
		cameras.loadFrom(other.cameras);
		blockages.loadFrom(other.blockages);
		measurementRegions.loadFrom(other.measurementRegions);
		behaviors.loadFrom(other.behaviors);
		attractors.loadFrom(other.attractors);
		attractorTemplates.loadFrom(other.attractorTemplates);
		queues.loadFrom(other.queues);
		sceneGeom.loadFrom(other.sceneGeom);
		images.loadFrom(other.images);
		materials.loadFrom(other.materials);
		simParams.loadFrom(other.simParams);
		doorNameGen = other.doorNameGen;
		profiles.loadFrom(other.profiles);
		agents.loadFrom(other.agents);
		occSources.loadFrom(other.occSources);
		occTargets.loadFrom(other.occTargets);
		vehicleShapes.loadFrom(other.vehicleShapes);
		occGroups.loadFrom(other.occGroups);
		occGroupTypes.loadFrom(other.occGroupTypes);
		assistedEvacTeams.loadFrom(other.assistedEvacTeams);
		occGroupTypeNameGen = other.occGroupTypeNameGen;
		selection.loadFrom(other.selection);
	}

	@Override
	public MerlinData getDomain() {
		return this;
	}

	@Override
	public String getName() {
		return filename == null ? Intl.intl("Untitled") : new java.io.File(filename).getName();
	}

	@Override
	public boolean changedEvt(Object... changes) {
		getEvents().changed(this, changes);
		return true;
	}

	/** The materials that objects of the model use (in any scenario, or in the active one). */
	public Set<Material> getMaterialsInUse(int scenarios) {
		MerlinDepSnapshot deps = new MerlinDepSnapshot(this, scenarios, materials.flatten(Material.class));
		deps.takeSnapshot();
		Set<Material> used = new LinkedIdentityHashSet<>();
		deps.getObjReferences(Object.class, Material.class, m -> true, (src, link, target) -> used.add((Material) target));
		return used;
	}

	/** The floor new components are drawn on. */
	public Floor activeFloor() {
		return floors.getActiveFloor();
	}

	public UnitSystem getUnitSystem() {
		return UnitSystem.SI_SYSTEM;
	}

	/** True when the geometry is shown: its own visibility, if it has one. */
	public boolean isVisible(IDisplayableGeomSrc geom) {
		return !(geom instanceof IMerlinObj obj) || obj.getWithDetails(VISIBILITY).orElse(true);
	}

	/** Updates the connections of egress objects that changed. */
	public void updateTopology() {
		topology.update();
	}

	/**
	 * Holds back the model's events until {@link #resumeUpdates()}; with updateTopology, the
	 * connections of egress objects are found again when they resume.
	 */
	public void pauseUpdates(boolean updateTopology) {
		getEvents().pause();
		d_topologyOnResume |= updateTopology;
	}

	/** Lets the events held back since {@link #pauseUpdates(boolean)} reach the observers. */
	public void resumeUpdates() {
		try {
			if (d_topologyOnResume) {
				d_topologyOnResume = false;
				updateTopology();
			}
		}
		finally {
			getEvents().resume();
		}
	}

	/** A snapshot of every reference between the model's objects. */
	public MerlinDepSnapshot takeFullDependencySnapshot() {
		return new MerlinDepSnapshot(this);
	}

	/** Adds the geometry of the object to the spatial index. */
	void addGeom(IMerlinGeomSrc geom) {
		geomLocation.add(geom);
	}

	// ------------------------------------------------------------------ locks and the event thread

	/** Held while the model is read; closing it releases the lock. */
	public final class ReadLock implements AutoCloseable {
		ReadLock() {
			d_lock.readLock().lock();
		}

		@Override
		public void close() {
			d_lock.readLock().unlock();
		}
	}

	/** Held while the model is changed; the changes' events reach observers when it is released. */
	public final class WriteLock implements AutoCloseable {
		WriteLock() {
			d_lock.writeLock().lock();
			getEvents().pause();
		}

		@Override
		public void close() {
			try {
				// the connections of changed egress objects are found again once the whole change is made
				if (d_lock.getWriteHoldCount() == 1)
					updateTopology();
			}
			finally {
				try {
					getEvents().resume();
				}
				finally {
					d_lock.writeLock().unlock();
				}
			}
		}
	}

	public ReadLock lockRead() {
		return new ReadLock();
	}

	public WriteLock lockWrite() {
		return new WriteLock();
	}

	/** Runs the task on the event thread, waits for it and answers its result. */
	public <T> T ui(Supplier<T> task) {
		List<T> result = new ArrayList<>(1);
		ui((Runnable) () -> result.add(task.get()));
		return result.isEmpty() ? null : result.get(0);
	}

	/** Runs the task on the event thread and waits for it. */
	public void ui(Runnable task) {
		if (EventQueue.isDispatchThread()) {
			task.run();
			return;
		}
		try {
			EventQueue.invokeAndWait(task);
		}
		catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getCause());
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ------------------------------------------------------------------ files

	/** Writes the model, then the connections of its egress objects in the order they joined it. */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		for (IEgressObj obj : topology.getObjs())
			obj.writeTopology(out);
	}

	/** Reads what {@link #writeObject} wrote, the connections in the same order. */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		d_lock = new ReentrantReadWriteLock();
		MerlinOIS.readTopology(in, topology.getObjs());
	}
}
