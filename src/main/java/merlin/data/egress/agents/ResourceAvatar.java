/*
 * ResourceAvatar names a 3D model by a relative, forward-slash path and resolves it against up to
 * three model roots: an application resource folder, a per-user data folder and a program data
 * folder. Each root is computed on first use and then kept in a static field. A Type appends its
 * own subfolder and carries a default preview image. Each instance resolves its file once,
 * preferring earlier roots. Previews are the preview.png beside the model, loaded once per
 * absolute path into a shared cache, and getValidAvatars builds avatars by scanning folders for a
 * model that has such a preview.
 */
package merlin.data.egress.agents;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

import merlin.MerlinApp;

import thunderheadeng.gui.Application;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.FileFilters;

public class ResourceAvatar implements IAvatar, Serializable {
	static final long serialVersionUID = 1;

	public static enum Type {
		VEHICLE("props", "wagon_wheel_silhouette.png", FileFilters.EXT_FILTER_FBX, FileFilters.EXT_FILTER_OBJ, FileFilters.EXT_FILTER_DAE),
		OCCUPANT("md5", "silhouette.png", FileFilters.EXT_FILTER_FBX, FileFilters.EXT_FILTER_DAE, FileFilters.EXT_FILTER_GLTF, FileFilters.EXT_FILTER_GLB);

		String dir;
		File defPreviewImg;
		FileChooser.ExtensionFilter[] fileFilters;

		private Type(String name, String previewImg, FileChooser.ExtensionFilter... fileFilters) {
			this.dir = name;
			this.fileFilters = fileFilters;
			// Enum constants call getAppAvatarDir while Type initializes, so the app avatar dir is
			// fixed by whatever app is available when Type is first used.
			File preview = new File(getAppAvatarDir(), "images");
			preview = new File(preview, previewImg);
			this.defPreviewImg = preview;
		}
	}

	/**
	 * Shared blank, transparent 100x200 image used whenever a preview cannot be read.
	 */
	public static final Image EMPTY_PREVIEW_IMAGE = new BufferedImage(100, 200, BufferedImage.TYPE_INT_ARGB);

	private static File s_avatarDir = null;
	private static File s_localAvatarDir = null;
	private static File s_pgmDataAvatarDir = null;
	private static synchronized File getAppAvatarDir() {
		if (s_avatarDir==null) {
			// The result is cached even when it is the "./" fallback, so an app that appears later
			// does not change it.
			s_avatarDir = MerlinApp.getAppOpt().map(app -> chooseAppAvatarDir(app)).orElse(new File("./"));
		}
		return s_avatarDir;
	}
	private static File chooseAppAvatarDir(Application app) {
		FileSystem fs = FileSystems.getDefault();
		// The glob matches paths ending in .bea at any depth, so a resource models folder
		// qualifies only if some .bea lies beneath it. If none qualifies, <installDir>/lib/models
		// is used.
		final PathMatcher matcher = fs.getPathMatcher("glob:**.bea");
		// return the first resource "models" dir that contains beas, else <installDir>/lib/models
		return app.getResourcePaths()
				.getAbsoluteDirs()
				.map(libDir -> {
					Path p = libDir.resolve("models");
					// The walk follows symbolic links and has no depth limit. findAny stops at the
					// first match, and try-with-resources closes the stream.
					try (Stream<Path> found = Files.find(p, Integer.MAX_VALUE,
							(path, attr) -> matcher.matches(path),
							FileVisitOption.FOLLOW_LINKS)) {
					Optional<Path> model = found.findAny();
					if (!model.isPresent()) {
						return null;
					}
					return p.toAbsolutePath().toFile();
					} catch (NoSuchFileException e) {
						// ignore
						return null;
					} catch (Throwable ex) {
						// Other failures are printed and that resource dir is skipped, the same as
						// one without a .bea.
						ex.printStackTrace();
						return null;
					}
				})
				.filter(f -> f != null)
				.findFirst()
				.orElseGet(() -> new File(app.getInstallDir(), "lib/models/"));
	}
	private static synchronized File getUserAvatarDir() {
		if (s_localAvatarDir==null) {
			s_localAvatarDir = new File(MerlinApp.getAppOpt().map(app -> app.getAppDataDir()).orElse("./"), "models");
		}
		return s_localAvatarDir;
	}
	private static synchronized File getGlobalAvatarDir() {
		if (s_pgmDataAvatarDir==null) {
			s_pgmDataAvatarDir = new File(MerlinApp.getAppOpt().map(app -> app.getProgramDataDir()).orElse("./"), "models");
		}
		return s_pgmDataAvatarDir;
	}
	/**
	 * Order sets lookup priority in getCanonicalFile: app, user, global, or only user then global
	 * when writeOnly. With OCCUPANT, each root gains "md5", for example <userData>/models/md5.
	 */
	public static List<File> getAvatarDirs(boolean writeOnly, Type type) {
		List<File> dirs = new ArrayList<>(writeOnly ?
				Arrays.asList(getUserAvatarDir(), getGlobalAvatarDir()) :
					Arrays.asList(getAppAvatarDir(), getUserAvatarDir(), getGlobalAvatarDir())
				);
		if (type!=null) {
			for (int i = 0; i < dirs.size(); i++) {
				dirs.set(i, new File(dirs.get(i), type.dir));
			}
		}
		return dirs;
	}
	public final String path;
	private transient String cachedName;
	private transient File d_canonicalFile;

	public ResourceAvatar(String path) {
		// "\\md5\\man\\man.bea" and "/md5/man/man.bea" both become "md5/man/man.bea", so they are
		// equal and hash alike.
		path = path.replace('\\', '/');
		while (path.startsWith("/")) {
			path = path.substring(1, path.length());
		}
		this.path = path;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj==this) {
			return true;
		}
		if (obj==null || getClass()!=obj.getClass()) {
			return false;
		}
		ResourceAvatar comparableAvatar = (ResourceAvatar)obj;
		// The name comes from path alone, so equal paths always make equal avatars.
		return path.equals(comparableAvatar.path) &&
				getName().equals(comparableAvatar.getName());
	}

	@Override
	public int hashCode() {
		return 0xe342ab ^ Objects.hash(path, getName());
	}

	/**
	 * Resolved once per instance. The field is transient, so a deserialized avatar resolves again
	 * locally.
	 */
	private synchronized File getCanonicalFile() {
		if (d_canonicalFile==null) {
			Supplier<File> get = () -> {
				File firstExisting = null;
				// The first existing file whose canonical form succeeds wins. If canonicalization
				// fails for every match, the first existing file is used. If none exist, the path
				// is resolved under the app dir anyway.
				for (File root : getAvatarDirs(false, null)) {
					File f = FilenameManager.resolveFile(root, path, false);
					if (f.exists()) {//TODO: potential hazard when other thread deletes file!!!
						if (firstExisting==null) {
							firstExisting = f;
						}
						try {
							f = f.getCanonicalFile();
							return f;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				if (firstExisting!=null) {
					return firstExisting;
				}
				// nothing found: fall back to the app avatar dir
				return FilenameManager.resolveFile(getAppAvatarDir(), path, false);
			};
			d_canonicalFile = get.get();
		}
		return d_canonicalFile;
	}

	@Override
	public synchronized String getName() {
		if (cachedName==null) {
			// Uses element 0 of splitFilename on the last path segment only.
			cachedName = FilenameManager.splitFilename(new File(path).getName())[0];
		}
		return cachedName;
	}

	@Override
	public Image getPreviewImage() {
		File cfile = getCanonicalFile();
		return get3dModelPreviewImage(cfile.getAbsolutePath());
	}

	@Override
	public String toString() {
		return String.format("ResourceAvatar: %s", path);
	}

	/**
	 * Keyed by absolute model path and never cleared. Failed reads are cached as
	 * EMPTY_PREVIEW_IMAGE, so a preview added later stays unseen while the class is loaded.
	 */
	private static Map<String, Image> PREVIEW_CACHE = new Hashtable<>();

	private static Image get3dModelPreviewImage(String avatarPath) {
		// Check, load and put run under one lock, so a path is never loaded twice. Loads of other
		// paths wait meanwhile.
		synchronized (PREVIEW_CACHE) {
			if (!PREVIEW_CACHE.containsKey(avatarPath)) {
				Supplier<Image> get = () -> {
					try {
						File avatarFile = new File(avatarPath);
						// A missing file throws, and an unreadable format returns null; both end
						// as the empty image.
						Image loaded = ImageIO.read(getPreviewFile(avatarFile));
						return loaded!=null ? loaded : EMPTY_PREVIEW_IMAGE;
					} catch (IOException e) {
						e.printStackTrace();
						return EMPTY_PREVIEW_IMAGE;
					}
				};
				Image created = get.get();
				PREVIEW_CACHE.put(avatarPath, created);
			}
			return PREVIEW_CACHE.get(avatarPath);
		}
	}

	private static File getPreviewFile(File avatarFile) {
		// Models sharing a folder share one preview.
		return new File(avatarFile.getParentFile(), "preview.png");
	}

	private static String[] AVATAR_EXTENSIONS = new String[] {".bea", ".json"};

	private static ResourceAvatar getValidAvatar(File avatarDir) {
		// In folder "man" the model must be man.bea or man.json, tried in that order, and it
		// counts only with a preview beside it.
		String baseName = new File(avatarDir, avatarDir.getName()).getAbsolutePath();
		Function<File, File> getRootFolder = file -> {
			for (File dir : getAvatarDirs(false, null)) {
				if (FilenameManager.isAncestor(dir, file)) {
					return dir;
				}
			}
			return getAppAvatarDir();
		};
		for (String ext : AVATAR_EXTENSIONS) {
			File f = new File(baseName + ext);
			if (f.exists()) {
				File previewFile = getPreviewFile(f);
				if (previewFile.exists()) {
					// The root is the first listed dir that is an ancestor of the file, otherwise
					// the app dir, so the relative path resolves again in getCanonicalFile.
					File rootDir = getRootFolder.apply(f);
					return new ResourceAvatar(FilenameManager.getRelativeFilename(rootDir, f, false));
				}
			}
		}
		return null;
	}
	/**
	 * Results keep dir order. The same avatar found under two dirs appears twice.
	 */
	public static Collection<ResourceAvatar> getValidAvatars(Collection<File> dirs) {
		Collection<ResourceAvatar> validAvatars = new ArrayList<>();
		for (File dir : dirs) {
			validAvatars.addAll(getValidAvatars(dir));
		}
		return validAvatars;
	}
	public static Collection<ResourceAvatar> getValidAvatars(File dir) {
		try {
			List<File> modelDirs = new ArrayList<>();
			// Only immediate subfolders are scanned. listFiles returns null for a non-directory or
			// an I/O error, giving an empty result.
			File[] files = dir.listFiles();
			if (files!=null) {
				for (File f : files) {
					if (f.isDirectory()) {
						modelDirs.add(f);
					}
				}
			}
			Collection<ResourceAvatar> validAvatars = new ArrayList<>();
			for (File modelDir : modelDirs) {
				ResourceAvatar avatar = getValidAvatar(modelDir);
				if (avatar!=null) {
					validAvatars.add(avatar);
				}
			}
			return validAvatars;
		} catch (Exception e) {
			// Any exception discards the avatars already found and returns an empty list.
			e.printStackTrace();
		}
		return Collections.emptyList();
	}
}
