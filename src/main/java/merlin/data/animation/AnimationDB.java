/*
 * Keeps a set of Animation objects in memory and mirrors each one on disk as a JSON info file
 * under the animation folder of the data directory, with clip files and retarget-source mesh files
 * copied into subfolders beside it. scan reads the info files back without copying anything, while
 * add and remove by default also save or delete the info file and its copied files. On save, file
 * paths are stored relative to the animation folder and then turned back into absolute, normalized
 * paths in memory. A copied file is deleted only once no other member animation still refers to
 * it.
 */
package merlin.data.animation;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.NamedMerlinObj;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.io.CompareFiles;
import thunderheadeng.io.ExampleFileFilter;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theTimer;

public class AnimationDB extends Composite<Animation>
{
	private final static long serialVersionUID = 1L;
	private final static Logger LOGGER = Logger.getLogger(AnimationDB.class.getName());

	public final static String ANIM_DIR_NAME = "models/anims";
	public final static String CLIP_DIR_NAME = "clips";
	public final static String MESH_DIR_NAME = "meshes";

	private final static String INFO_EXTN = "json";

	/**
	 * Null when built with the name-only constructor, and every directory getter resolves against
	 * it, so they all need a non-null data dir.
	 */
	@SkipDep
	private final transient File d_dataDir;

	public AnimationDB(String name)
	{
		this(null, name);
	}

	public AnimationDB(File dataDir, String name)
	{
		super(name);
		d_dataDir = dataDir;
	}

	/**
	 * Creates the folder and any missing parents, deleting a plain file at that path first.
	 * Failures are logged, not thrown, so callers may get a path that does not exist.
	 */
	public Path getAnimDir()
	{
		Path animDir = d_dataDir.toPath().resolve(ANIM_DIR_NAME);
		try {
			if (!Files.isDirectory(animDir)) {
				Files.deleteIfExists(animDir);
				Files.createDirectories(animDir);
			}
		} catch (IOException e) {
			TeciLogging.log(LOGGER, String.format("Error creating anim dir: %s", animDir), e);
		}
		return animDir;
	}

	public Path getClipDir()
	{
		// Uses createDirectory rather than createDirectories, which relies on getAnimDir having
		// just made the parent.
		Path clipDir = getAnimDir().resolve(CLIP_DIR_NAME);
		try {
			if (!Files.isDirectory(clipDir)) {
				Files.deleteIfExists(clipDir);
				Files.createDirectory(clipDir);
			}
		} catch (IOException e) {
			TeciLogging.log(LOGGER, String.format("Error creating clip dir: %s", clipDir), e);
		}
		return clipDir;
	}

	public Path getMeshDir()
	{
		Path meshDir = getAnimDir().resolve(MESH_DIR_NAME);
		try {
			if (!Files.isDirectory(meshDir)) {
				Files.deleteIfExists(meshDir);
				Files.createDirectory(meshDir);
			}
		} catch (IOException e) {
			TeciLogging.log(LOGGER, String.format("Error creating mesh dir: %s", meshDir), e);
		}
		return meshDir;
	}

	private File getDBInfoFile(Animation anim)
	{
		// The info file is the animation name plus ".json", so "walk" maps to
		// models/anims/walk.json, and renaming an animation changes which file it uses.
		return getAnimDir().resolve(anim.getName() + "." + INFO_EXTN).toFile();
	}

	public void scan()
	{
		LOGGER.log(Level.INFO, "Scanning animations...");
		theTimer timer = new theTimer();

		// listFiles returns null when the folder cannot be read, and the filter keeps only regular
		// .json files.
		File[] animFiles = getAnimDir().toFile().listFiles(getPropFilenameFilter());
		if (animFiles != null) {
			for (File animFile : animFiles) {
				try {
					// Catching Throwable means one unreadable file is logged and the scan goes on
					// with the rest.
					Animation anim = loadFromDB(animFile);
					// Pivot animations are parsed but not kept; addFiles is false, so loaded
					// animations are neither renamed nor re-saved.
					if (anim.getType() != AnimType.PIVOT)
						add(anim, false);
				} catch (Throwable e) {
					TeciLogging.log(LOGGER, e);
				}
			}
		}

		LOGGER.log(Level.INFO, String.format("done (%g sec)%n", timer.curr()));
	}

	public static FilenameFilter getPropFilenameFilter()
	{
		ExampleFileFilter fileFilter = new ExampleFileFilter(INFO_EXTN);
		return (dir, name) -> {
			File file = new File(dir, name);
			return file.isFile() && fileFilter.accept(file);
		};
	}

	public Animation loadFromDB(File infoFile) throws IOException
	{
		if (!infoFile.exists() || !infoFile.isFile())
			return null;

		Animation anim = JsonAnimationParser.parseAnimationFile(infoFile);

		Path animDir = getAnimDir();
		// Stored relative paths are resolved against the animation folder, so "clips/a.fbx"
		// becomes <anim dir>/clips/a.fbx, and an empty value stays "".
		anim.modifyClipVals(vals -> {
			vals.set(AAnimationClip.FILE, getNormalizedPath(animDir, vals.get(AAnimationClip.FILE)).toString());
			vals.set(AAnimationClip.RETARGET_SOURCE, getNormalizedPath(animDir, vals.get(AAnimationClip.RETARGET_SOURCE)).toString());
		});
		return anim;
	}

	public void saveToDB(Animation anim, boolean newName) throws IOException
	{
		if (newName)
			anim.setName(getAvailableAnimationName(anim));

		File infoFile = getDBInfoFile(anim);

		Path animDir = getAnimDir();
		try {
			// The old version's files are deleted unless some member still uses them, including
			// this animation if it is already a member, since ignore is null. A failure here is
			// only logged, so the new save still proceeds.
			if (infoFile.exists() && infoFile.isFile()) {
				Animation oldAnim = loadFromDB(infoFile);
				Set<Path> oldFiles = oldAnim.getClips().stream().flatMap(clip -> Stream.of(getNormalizedPath(animDir, clip.getPath()), getNormalizedPath(animDir, clip.getRetargetSource()))).collect(Collectors.toSet());
				deleteIfDereferenced(oldFiles, null);
			}
		} catch (Exception e) {
			TeciLogging.log(LOGGER, String.format("Error loading old anim file: %s", infoFile), e);
		}

		// Clip and mesh paths are kept in separate sets because they are copied into different
		// subfolders.
		Set<Path> newClips = anim.getClips().stream().map(clip -> getNormalizedPath(animDir, clip.getPath())).collect(Collectors.toSet());
		Set<Path> newMeshes = anim.getClips().stream().map(clip -> getNormalizedPath(animDir, clip.getRetargetSource())).collect(Collectors.toSet());
		Map<Path, Path> clipPaths = copyToDirectory(getClipDir(), animDir, newClips);
		Map<Path, Path> meshPaths = copyToDirectory(getMeshDir(), animDir, newMeshes);
		// store the copied files' paths in the info file
		anim.modifyClipVals(clip-> {
			// Each path becomes its copy's path relative to the animation folder, for example
			// clips/a.fbx. Paths missing from the map, such as empty ones, are stored as "".
			clip.set(AAnimationClip.FILE, clipPaths.getOrDefault(getNormalizedPath(animDir, clip.get(AAnimationClip.FILE)), Paths.get("")).toString());
			clip.set(AAnimationClip.RETARGET_SOURCE, meshPaths.getOrDefault(getNormalizedPath(animDir, clip.get(AAnimationClip.RETARGET_SOURCE)), Paths.get("")).toString());
		});

		JsonAnimationWriter.writeAnimationFile(anim, infoFile);
		// back to absolute paths in memory
		anim.modifyClipVals(clip-> {
			clip.set(AAnimationClip.FILE, getNormalizedPath(animDir, clip.get(AAnimationClip.FILE)).toString());
			clip.set(AAnimationClip.RETARGET_SOURCE, getNormalizedPath(animDir, clip.get(AAnimationClip.RETARGET_SOURCE)).toString());
		});
	}

	public void removeFromDB(Animation anim) throws IOException
	{
		Path animDir = getAnimDir();
		// This animation's files are deleted unless another member refers to them. The info file
		// is deleted last, and a failed delete throws an IOException with no message.
		deleteIfDereferenced(anim.getClips().stream().flatMap(clip -> Stream.of(getNormalizedPath(animDir, clip.getPath()), getNormalizedPath(animDir, clip.getRetargetSource()))).collect(Collectors.toSet()), anim);
		File infoFile = getDBInfoFile(anim);
		if (!infoFile.delete())
			throw new IOException();
	}

	/**
	 * Returns a map from each source path to where it ends up, relative to relativeDir. A file
	 * already in targetDir is not copied, an identical same-named file there is reused, and
	 * otherwise the file is copied under a free name. Null and empty paths are skipped, so they
	 * are absent from the map.
	 */
	private static Map<Path, Path> copyToDirectory(Path targetDir, Path relativeDir, Collection<Path> files) throws IOException
	{
		Map<Path, Path> relativePaths = new HashMap<>();
		for (Path file : files) {
			if (file == null || file.toString().isEmpty())
				continue;

			if (Files.isSameFile(file.getParent(), targetDir)) {
				relativePaths.put(file, relativeDir.relativize(file));
				continue;
			}

			Path targetDirFile = targetDir.resolve(file.getFileName());
			if (Files.exists(targetDirFile)) {
				if (CompareFiles.equalsFiles(targetDirFile, file)) {
					relativePaths.put(file, relativeDir.relativize(targetDirFile));
					continue;
				}
			}

			Path availablePath = targetDir.resolve(FilenameManager.getAvailableFilename(targetDir, file.getFileName().toString(), "untitled"));
			Files.copy(file, availablePath);
			relativePaths.put(file, relativeDir.relativize(availablePath));
		}
		return relativePaths;
	}

	private void deleteIfDereferenced(Collection<Path> removePaths, Animation ignore) throws IOException
	{
		Path animDir = getAnimDir();
		// Candidates are dropped as soon as any member other than ignore refers to them. Both
		// sides are normalized the same way, so set lookups match.
		Set<Path> toRemove = new HashSet<>(removePaths);
		for (Animation anim : getMembers(Animation.class)) {
			if (Objects.equals(anim, ignore))
				continue;

			for (AAnimationClip clip : anim.getClips()) {
				toRemove.remove(getNormalizedPath(animDir, clip.getPath()));
				toRemove.remove(getNormalizedPath(animDir, clip.getRetargetSource()));
			}
		}

		for (Path path : toRemove) {
			if (path == null || path.toString().isEmpty())
				continue;
			Files.deleteIfExists(path);
		}
	}

	/**
	 * For example, relativeDir /d/models/anims and "clips/../clips/a.fbx" give
	 * /d/models/anims/clips/a.fbx. Null or empty input gives the empty path, which the copy and
	 * delete loops skip.
	 */
	private static Path getNormalizedPath(Path relativeDir, String strPath)
	{
		if (strPath == null || strPath.isEmpty())
			return Paths.get("");
		Path path = Paths.get(strPath);
		if (path.isAbsolute())
			return path.toAbsolutePath().normalize();
		return relativeDir.resolve(path).toAbsolutePath().normalize();
	}

	private String getAvailableAnimationName(Animation anim)
	{
		// The animation itself is excluded by identity, so it never collides with its own name. A
		// name is free only if no other member uses it and no .json file with that name exists.
		Set<String> usedNames = getMembers(Animation.class).stream().filter(a -> a != anim).map(NamedMerlinObj::getName).collect(Collectors.toSet());
		Path animDir = getAnimDir();
		Predicate<String> available = name -> !usedNames.contains(name) && Files.notExists(animDir.resolve(name + "." + INFO_EXTN));

		String filename = FilenameManager.getAvailableFilename(anim.getName(), available, "untitled");
		return FilenameManager.splitFilename(filename)[0];
	}

	@Override
	protected boolean getSerializeMembersEnabled()
	{
		return false;
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
	}

	public void loadFrom(AnimationDB db)
	{
		// reset regenerates results ids with updates paused; the source's id is then copied over
		// before its members are added.
		reset();
		setResultsId(db.getResultsId());
		addAll(db.getMembers(Animation.class));
	}

	@Override
	public void reset()
	{
		pauseUpdates();
		generateResultsIds();
		resumeUpdates();
	}

	/**
	 * Anything that is not an Animation is ignored. An animation added this way is saved with its
	 * files under a free name, and IO errors are logged rather than thrown.
	 */
	@Override
	public void add(IMerlinObj mobj)
	{
		if (!(mobj instanceof Animation))
			return;
		try {
			add((Animation)mobj, true);
		} catch (IOException e) {
			TeciLogging.log(LOGGER, e);
		}
	}

	public void add(Animation animation, boolean addFiles) throws IOException
	{
		if (animation == null)
			return;

		// The member is added before saving, so the name search skips it by identity and the
		// cleanup of old files sees its clips.
		super.add(animation);

		if (addFiles)
			saveToDB(animation, true);
	}

	@Override
	public boolean remove(IMerlinObj mobj)
	{
		if (!(mobj instanceof Animation anim))
			return false;
		return remove(anim, true);
	}

	public boolean remove(Animation animation, boolean removeFiles)
	{
		// The finally block resumes updates on every path, including early return and error. Files
		// are removed only if the member was removed; an IO error returns false even though the
		// member is already gone.
		pauseUpdates();
		try {
			if (!super.remove(animation)) {
				return false;
			}
			if (removeFiles)
				removeFromDB(animation);
			return true;
		} catch (IOException e) {
			TeciLogging.log(LOGGER, String.format("Error removing animation: %s", animation != null ? animation.getName() : "null"), e);
			return false;
		} finally {
			resumeUpdates();
		}
	}

	private final static Predicate<IMerlinObj> s_filter = new TypeFilter(new Class<?>[] { Animation.class });

	@Override
	public Predicate<IMerlinObj> getFilter()
	{
		return s_filter;
	}

	/**
	 * Returns null, so this composite creates no subgroups.
	 */
	@Override
	public Composite<?> newGroup(String name)
	{
		return null;
	}
}
