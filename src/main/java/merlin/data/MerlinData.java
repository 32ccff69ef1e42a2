package merlin.data;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import merlin.Intl;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.Topology;
import merlin.data.montecarlo.MonteCarlo;
import merlin.data.property.DisplayProps;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scripting.ScriptGroup;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsComp;
import merlin.geom.GeomLocation;
import merlin.geom.IMerlinGeomSrc;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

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
	public static final DisplayProp<Set<Tag>> TAGS = DisplayProps.<Set<Tag>> buildGeneric("MerlinData.TAGS", Set.class, DisplayProps.emptySet(Tag.class),
			Intl.intl("Tags"), Intl.intl("The tags of the object.")).attrFormatValue(MerlinData::formatTags).attrToProp();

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

	private transient ReentrantReadWriteLock d_lock = new ReentrantReadWriteLock();

	public final MerlinHierarchy hierarchy = new MerlinHierarchy();
	public final Proxies proxies = new Proxies();
	public final Topology topology = new Topology();
	public final GeomLocation geomLocation = new GeomLocation(this);
	public final MerlinSelectionModel selection = new MerlinSelectionModel();
	public final ScenarioRoot scenarios = new ScenarioRoot();
	public final TagsComp tags = new TagsComp();
	public final ScriptGroup customScripts = new ScriptGroup(Intl.intl("Custom Scripts"));
	public final JsonGroup json = new JsonGroup(Intl.intl("JSON"));
	public final MonteCarlo monteCarlo = new MonteCarlo();
	public final ActionProps actionProps = new ActionProps();
	public final ViewProps viewProps = new ViewProps();

	public MerlinData() {
		for (IMerlinObj root : getRoots())
			root.setDomain(this, null);
		hierarchy.addAllToHierarchy(this, getRoots());
	}

	/** The root objects. */
	public List<IMerlinObj> getRoots() {
		return List.of(scenarios, tags, customScripts, json, selection, monteCarlo, actionProps, viewProps);
	}

	/** The root groups of the model's content, in the order the navigation tree shows them. */
	public List<IMerlinObj> getTreeRoots() {
		return List.of(tags);
	}

	/** Takes the content of the other model (read from a file) in place of its own. */
	public void loadFrom(MerlinData other) {
		try (WriteLock lock = lockWrite()) {
			load(other);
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
		selection.reset();
		scenarios.loadFrom(other.scenarios);
		tags.loadFrom(other.tags);
		customScripts.loadFrom(other.customScripts);
		json.loadFrom(other.json);
		monteCarlo.loadFrom(other.monteCarlo);
		actionProps.loadFrom(other.actionProps);
		viewProps.loadFrom(other.viewProps);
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
				getEvents().resume();
			}
			finally {
				d_lock.writeLock().unlock();
			}
		}
	}

	public ReadLock lockRead() {
		return new ReadLock();
	}

	public WriteLock lockWrite() {
		return new WriteLock();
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
		for (IEgressObj obj : topology.getObjs())
			obj.readTopology(in);
	}
}
