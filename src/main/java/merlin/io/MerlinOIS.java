package merlin.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Random;
import java.util.function.BiConsumer;

import merlin.data.MerlinData;

import thunderheadeng.util.IWarning;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.WarningReport;

/**
 * Reads a model file: the header that {@link MerlinOOS} writes (format version, data version,
 * revision of the program that wrote it), then the model.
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

	/** Reads the model that follows the header. */
	public MerlinData readModel(DecisionMaker decisions) throws IOException, ClassNotFoundException {
		MerlinData md = (MerlinData) readObject();
		md.filename = d_filename;
		md.geomLocation.rebuild();
		return md;
	}
}
