// Replacement for the outside framework's thunderheadeng.io.FilenameManager, holding only the members the program calls.
package thunderheadeng.io;

/** File name helpers. */
public final class FilenameManager {
	private FilenameManager() {
	}

	/** The name with the characters file systems refuse replaced by '_'. */
	public static String formatFilename(String name) {
		return name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
	}
}
