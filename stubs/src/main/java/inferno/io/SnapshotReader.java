// Stand-in for the simulation engine's inferno.io.SnapshotReader (the engine is a separate program), holding only the members the program calls.
package inferno.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import inferno.sim.Engine;
import merlin.data.scenario.SimOutputDir;

/**
 * Finds and opens the snapshots that a run saved in its output folder.
 * <p>
 * Snapshot files of the stand-in simulator: every file of the output folder whose name ends in
 * ".snapshot" (the run's latest one is the output's own "&lt;base&gt;.snapshot") is a UTF-8 text
 * file whose first line is exactly
 * <pre>
 * SNAPSHOT 1
 * </pre>
 * and whose second line is "t=" followed by the simulation time in seconds at which it was taken,
 * as a Java decimal number (for example "t=120.5"). Further lines hold the saved state; the
 * stand-in reads none of them. A file that does not begin this way is not a snapshot.
 */
public class SnapshotReader {
	private SnapshotReader() {
	}

	private static final String SUFFIX = ".snapshot";
	private static final String HEADER = "SNAPSHOT 1";
	private static final String TIME_PREFIX = "t=";

	/** A snapshot found in an output folder. */
	public static class SnapshotInfo {
		/** The output the snapshot belongs to. */
		public final SimOutputDir outDir;
		/** The simulation time in seconds at which it was taken. */
		public final double t;
		private final File d_file;

		private SnapshotInfo(SimOutputDir outDir, double t, File file) {
			this.outDir = outDir;
			this.t = t;
			d_file = file;
		}

		@Override
		public String toString() {
			return d_file.getName() + " t=" + t;
		}
	}

	/**
	 * The snapshots in the output's current folder, earliest first. Files that are not snapshots
	 * are left out.
	 *
	 * @throws IOException when the folder cannot be listed
	 */
	public static List<SnapshotInfo> getSnapshots(SimOutputDir outDir) throws IOException {
		List<SnapshotInfo> snapshots = new ArrayList<>();
		try (Stream<Path> files = Files.list(outDir.current.outputDir())) {
			for (Path p : (Iterable<Path>) files::iterator) {
				if (!p.getFileName().toString().endsWith(SUFFIX) || !Files.isRegularFile(p))
					continue;
				try {
					snapshots.add(new SnapshotInfo(outDir, readTime(p.toFile()), p.toFile()));
				}
				catch (IOException e) {
					// not a snapshot (or unreadable): left out
				}
			}
		}
		snapshots.sort(Comparator.<SnapshotInfo>comparingDouble(s -> s.t).thenComparing(s -> s.d_file.getName()));
		return snapshots;
	}

	/**
	 * Opens a snapshot to run from.
	 *
	 * @param snapshotFile the run's own snapshot file; it must be a snapshot
	 * @param snapshot the snapshot to start from, as listed by getSnapshots
	 * @param resume true to continue from the snapshot's time; false to start again from time 0
	 * @throws IOException when a file is not a readable snapshot, or the chosen one has been replaced by one of another time
	 */
	public static Engine openSnapshot(File snapshotFile, SnapshotInfo snapshot, boolean resume) throws IOException {
		readTime(snapshotFile);
		double t = readTime(snapshot.d_file);
		if (t != snapshot.t)
			throw new IOException("The snapshot " + snapshot.d_file + " has changed since it was listed.");
		return new Engine(resume ? t : 0);
	}

	/** The time written in a snapshot file. */
	private static double readTime(File f) throws IOException {
		try (BufferedReader in = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
			String header = in.readLine();
			String time = in.readLine();
			if (!HEADER.equals(header) || time == null || !time.startsWith(TIME_PREFIX))
				throw new IOException("Not a snapshot file: " + f);
			try {
				return Double.parseDouble(time.substring(TIME_PREFIX.length()).trim());
			}
			catch (NumberFormatException e) {
				throw new IOException("Bad time in snapshot file: " + f, e);
			}
		}
	}
}
