package merlin.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.function.BiConsumer;

import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressRoom;
import merlin.legacy.v0151.data.egress.geom.EgressBlockage;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.HashPool;
import thunderheadeng.util.IWarning;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.WarningReport;

/**
 * Reads a model file: the header that {@link MerlinOOS} writes (format version, data version,
 * revision of the program that wrote it), then the model.
 * <p>
 * Files of older versions hold classes since changed. Their old forms live under
 * {@code merlin.legacy}: {@code merlin.legacy.vNNNN.<rest>} is the class that files of version NNNN
 * and older hold as {@code merlin.<rest>}; for a class kept in several versions, the lowest NNNN at
 * or above the file's version is read. Most of them turn themselves into today's objects as they
 * are read (readResolve); those that need the whole model are converted once it is read
 * ({@link #readModel}).
 */
public class MerlinOIS extends ObjectInputStream {
	/** The oldest file format version this program reads. */
	public static final MerlinIO.Version OLDEST_READABLE = MerlinIO.Version.VER_0001;

	/** Asked by the reader when a file needs a choice from the user. */
	public interface DecisionMaker {
	}

	private final int d_versionNum;
	private final boolean d_resetResultsIds;
	private final String d_revision;
	private final String d_filename;
	private final WarningReport<IWarning> d_warnings = new WarningReport<>();
	private boolean d_topologyResetNeeded;
	/** Seeds for the occupant sources of files that stored none, the same for each read of a file. */
	private final Random d_pre155Seeds = new Random(155);

	/** The versions that have classes of their own under merlin.legacy, oldest first. */
	private static final int[] LEGACY_VERSIONS = { 9, 13, 15, 25, 29, 100, 121, 147, 151, 156, 158, 160 };
	/** The legacy class read for each class name of the file met so far (empty for today's). */
	private final Map<String, Optional<Class<?>>> d_legacyClasses = new HashMap<>();
	/** The rooms read from files older than VER_0152, each with the old room it was read as. */
	private final Map<EgressRoom, merlin.legacy.v0151.data.egress.geom.EgressRoom> d_pre152Rooms = new LinkedHashMap<>();

	/**
	 * Reads the header. resetResultsIds gives the objects read new results ids (for copies);
	 * runValidationTask runs the checks made after reading, with their progress.
	 */
	public MerlinOIS(InputStream in, boolean resetResultsIds, String filename, BiConsumer<TaskProgress, Runnable> runValidationTask)
			throws IOException {
		super(in);
		d_filename = filename;
		d_resetResultsIds = resetResultsIds;
		d_versionNum = readInt();
		readInt(); // data version of the framework, MerlinIO.TECI_VERSION when written
		String revision;
		try {
			revision = (String) readObject();
		}
		catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
		d_revision = revision;
	}

	/** The format version of the file, or null when this program does not know it (a newer file). */
	public MerlinIO.Version getVersion() {
		return MerlinIO.Version.getVersion(d_versionNum);
	}

	/** True when this program can read the file's format version. */
	public boolean canOpenVersion() {
		return d_versionNum >= OLDEST_READABLE.num;
	}

	/** True when the file was written by a newer version of the program. */
	public boolean isNewer() {
		return d_versionNum > MerlinIO.Version.curr().num;
	}

	/** The revision of the program that wrote the file. */
	public String getRevision() {
		return d_revision;
	}

	public String getFilename() {
		return d_filename;
	}

	public boolean isTopologyResetNeeded() {
		return d_topologyResetNeeded;
	}

	public WarningReport<IWarning> getWarnings() {
		return d_warnings;
	}

	/** True when the stream is a model file of a version before the given one. */
	public static boolean isPrior(ObjectInputStream in, MerlinIO.Version version) {
		return in instanceof MerlinOIS ois && ois.d_versionNum < version.num;
	}

	/** True when the stream is a model file of the given version. */
	public static boolean isVersion(ObjectInputStream in, MerlinIO.Version version) {
		return in instanceof MerlinOIS ois && ois.d_versionNum == version.num;
	}

	/** True when objects read from the stream take new results ids. */
	public static boolean getResetResultsId(ObjectInputStream in) {
		return in instanceof MerlinOIS ois && ois.d_resetResultsIds;
	}

	/** The next seed for an occupant source read from a file older than version 155, which stored none. */
	public static long nextPre155OccSourceSeed(ObjectInputStream in) {
		return in instanceof MerlinOIS ois ? ois.d_pre155Seeds.nextLong() : new Random().nextLong();
	}

	/** A room of a file older than VER_0152 was read: its old room held the blockages in it. */
	public void addPre152Room(merlin.legacy.v0151.data.egress.geom.EgressRoom legacyRoom, EgressRoom room, boolean needsCleanup) {
		d_pre152Rooms.put(room, legacyRoom);
		// the blockages were cut out of the room's faces, so its connections are found anew
		d_topologyResetNeeded |= needsCleanup;
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		Class<?> legacy = legacyClass(desc.getName());
		return legacy != null ? legacy : super.resolveClass(desc);
	}

	/** The legacy class that files of this version hold under the name (an array's too), or null for today's class. */
	private Class<?> legacyClass(String name) {
		if (name.startsWith("[L")) {
			Class<?> elem = legacyClass(name.substring(2, name.length() - 1));
			return elem == null ? null : elem.arrayType();
		}
		if (name.startsWith("[")) {
			Class<?> elem = legacyClass(name.substring(1));
			return elem == null ? null : elem.arrayType();
		}
		if (!name.startsWith("merlin.") || name.startsWith("merlin.legacy."))
			return null;
		return d_legacyClasses.computeIfAbsent(name, n -> {
			for (int ver : LEGACY_VERSIONS) {
				if (ver < d_versionNum)
					continue;
				try {
					return Optional.of(Class.forName(String.format("merlin.legacy.v%04d.%s", ver, n.substring("merlin.".length())), false,
							MerlinOIS.class.getClassLoader()));
				}
				catch (ClassNotFoundException e) {
					// not changed in that version
				}
			}
			return Optional.empty();
		}).orElse(null);
	}

	/**
	 * Reads the connections of the egress objects, which follow the model in their order. A room
	 * read from a file older than VER_0152 reads what its old room wrote: its own (nothing), then
	 * that of each of its blockages.
	 */
	public static void readTopology(ObjectInputStream in, Collection<? extends IEgressObj> objs) throws IOException, ClassNotFoundException {
		for (IEgressObj obj : objs) {
			merlin.legacy.v0151.data.egress.geom.EgressRoom pre152 = in instanceof MerlinOIS ois ? ois.d_pre152Rooms.get(obj) : null;
			if (pre152 == null) {
				obj.readTopology(in);
				continue;
			}
			pre152.readTopology(in);
			for (EgressBlockage blockage : pre152.d_blockages.values())
				blockage.readTopology(in);
		}
	}

	/** Reads the model that follows the header, and makes today's objects of the legacy ones in it. */
	public MerlinData readModel(DecisionMaker decisions) throws IOException, ClassNotFoundException {
		MerlinData md = (MerlinData) readObject();
		// the material library of older files follows the model
		if (isPrior(this, MerlinIO.Version.VER_0101)) {
			md.materials = merlin.legacy.v0100.data.material.MaterialDB.readObject(this);
			md.materials.setDomain(md, null);
			md.hierarchy.addToHierarchy(md, md.materials);
		}
		HashPool<IPrimProps> propsPool = new HashPool<>();
		for (IMerlinObj root : md.getRoots())
			if (root instanceof Composite<?> group)
				fromLegacy(group, propsPool);
		// the blockages of older rooms are obstacles of their own now
		for (merlin.legacy.v0151.data.egress.geom.EgressRoom legacyRoom : d_pre152Rooms.values())
			for (EgressBlockage blockage : legacyRoom.d_blockages.values())
				md.blockages.add(blockage.fromLegacy(legacyRoom));
		md.filename = d_filename;
		// the connections a file of today's version holds stand; those of older files are found again
		md.keepConnections = !isPrior(this, MerlinIO.Version.curr());
		md.geomLocation.rebuild();
		return md;
	}

	/**
	 * Puts today's objects in place of the legacy ones in the group and its subgroups that become
	 * today's only once the model is read (rooms, doors and stairs, geometry and images).
	 */
	private static void fromLegacy(Composite<?> group, HashPool<IPrimProps> propsPool) {
		List<IMerlinObj> members = new ArrayList<>(group.getMembers());
		for (int i = 0; i < members.size(); i++) {
			IMerlinObj obj = members.get(i), conv = null;
			if (obj instanceof merlin.legacy.v0009.AEgressComp comp)
				conv = comp.fromLegacy();
			else if (obj instanceof merlin.legacy.v0013.data.geom.IGeom geom)
				conv = geom.fromLegacy(propsPool);
			else if (obj instanceof Composite<?> sub)
				fromLegacy(sub, propsPool);
			if (conv != null) {
				group.remove(obj);
				group.insert(List.of(conv), i);
			}
		}
	}
}
