// Replacement for the outside framework's thunderheadeng.io.ExampleFileFilter, holding only the members the program calls.
package thunderheadeng.io;

import java.io.File;
import java.io.FileFilter;

/** Accepts the files whose name ends in one extension (compared ignoring case). */
public class ExampleFileFilter implements FileFilter {
	private final String d_extension;

	/** @param extension the extension, with or without its leading dot */
	public ExampleFileFilter(String extension) {
		d_extension = extension.startsWith(".") ? extension.substring(1) : extension;
	}

	@Override
	public boolean accept(File f) {
		return f != null && FilenameManager.getExtension(f.getName()).equalsIgnoreCase(d_extension);
	}
}
