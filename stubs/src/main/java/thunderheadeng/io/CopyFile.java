// Replacement for the outside framework's thunderheadeng.io.CopyFile, holding only the members the program calls.
package thunderheadeng.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Copies files. */
public class CopyFile {
	private CopyFile() {
	}

	/** Copies src to target, replacing target when it exists. */
	public static void copy(File src, File target) throws IOException {
		Files.copy(src.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	}
}
