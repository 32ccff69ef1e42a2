// Replacement for the outside framework's thunderheadeng.io.FilenameManager, holding only the members the program calls.
package thunderheadeng.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

/** File-name helpers: valid names, extensions, free names, and paths relative to a folder. */
public class FilenameManager {
	private FilenameManager() {
	}

	/** Characters that no common file system allows in a file name. */
	private static final String ILLEGAL_CHARS = "\\/:*?\"<>|";

	/**
	 * The name made valid as a file name: each illegal character (\ / : * ? " < > | and control
	 * characters) becomes '_', and leading white space and trailing white space and dots are
	 * dropped. A valid name comes back unchanged.
	 */
	public static String formatFilename(String name) {
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			sb.append(c < 0x20 || c == 0x7f || ILLEGAL_CHARS.indexOf(c) >= 0 ? '_' : c);
		}
		int start = 0;
		while (start < sb.length() && Character.isWhitespace(sb.charAt(start)))
			start++;
		int end = sb.length();
		while (end > start && (Character.isWhitespace(sb.charAt(end - 1)) || sb.charAt(end - 1) == '.'))
			end--;
		return sb.substring(start, end);
	}

	/** Where the extension's dot is in filename: the last dot of its last path part, -1 when there is none. */
	private static int extensionDot(String filename) {
		int sep = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf(File.separatorChar));
		int dot = filename.lastIndexOf('.');
		return dot > sep ? dot : -1;
	}

	/** The extension of filename, without its dot ("obj" for "site.obj"); "" when it has none. */
	public static String getExtension(String filename) {
		int dot = extensionDot(filename);
		return dot < 0 ? "" : filename.substring(dot + 1);
	}

	/** {name without extension, extension without dot}: "site.obj" gives {"site", "obj"}, "site" gives {"site", ""}. */
	public static String[] splitFilename(String filename) {
		int dot = extensionDot(filename);
		if (dot < 0)
			return new String[] { filename, "" };
		return new String[] { filename.substring(0, dot), filename.substring(dot + 1) };
	}

	/**
	 * A file name for name that is free in dir: name made valid (defName when that leaves
	 * nothing), and when a file of that name exists, "base_2.ext", "base_3.ext", ... until one is
	 * free.
	 */
	public static String getAvailableFilename(Path dir, String name, String defName) {
		return getAvailableFilename(name, n -> !Files.exists(dir.resolve(n)), defName);
	}

	/**
	 * A file name for name that available accepts: name made valid (defName when that leaves
	 * nothing), and when available refuses it, "base_2.ext", "base_3.ext", ... until one is
	 * accepted.
	 */
	public static String getAvailableFilename(String name, Predicate<String> available, String defName) {
		String fn = formatFilename(name);
		if (fn.isEmpty())
			fn = defName;
		if (available.test(fn))
			return fn;
		String[] parts = splitFilename(fn);
		String ext = parts[1].isEmpty() ? "" : "." + parts[1];
		for (int i = 2;; i++) {
			String candidate = parts[0] + "_" + i + ext;
			if (available.test(candidate))
				return candidate;
		}
	}

	/** The file that path names: path itself when absolute, otherwise path under root; made canonical when asked (absolute if that fails). */
	public static File resolveFile(File root, String path, boolean canonical) {
		File f = new File(path);
		if (!f.isAbsolute())
			f = new File(root, path);
		return canonical ? canonical(f) : f;
	}

	/**
	 * The path of f relative to root, with '/' between its parts ("a/b.json"); canonical paths are
	 * compared when asked. When f has no path relative to root, its absolute path.
	 */
	public static String getRelativeFilename(File root, File f, boolean canonical) {
		Path r = (canonical ? canonical(root) : root.getAbsoluteFile()).toPath().normalize();
		Path p = (canonical ? canonical(f) : f.getAbsoluteFile()).toPath().normalize();
		try {
			Path rel = r.relativize(p);
			StringBuilder sb = new StringBuilder();
			for (Path part : rel) {
				if (sb.length() > 0)
					sb.append('/');
				sb.append(part.toString());
			}
			return sb.toString();
		}
		catch (IllegalArgumentException e) {
			return p.toString();
		}
	}

	/** True when dir is a folder above file (compared by absolute paths). */
	public static boolean isAncestor(File dir, File file) {
		Path d = dir.getAbsoluteFile().toPath().normalize();
		Path f = file.getAbsoluteFile().toPath().normalize();
		return !d.equals(f) && f.startsWith(d);
	}

	private static File canonical(File f) {
		try {
			return f.getCanonicalFile();
		}
		catch (IOException e) {
			return f.getAbsoluteFile();
		}
	}
}
