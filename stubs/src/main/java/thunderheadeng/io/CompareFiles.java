// Replacement for the outside framework's thunderheadeng.io.CompareFiles, holding only the members the program calls.
package thunderheadeng.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Compares files by content. */
public class CompareFiles {
	private CompareFiles() {
	}

	/** True when both files hold the same bytes. */
	public static boolean equalsFiles(Path a, Path b) throws IOException {
		return Files.mismatch(a, b) == -1L;
	}
}
