// Replacement for the outside framework's thunderheadeng.gui.Application, holding only the members the program calls.
package thunderheadeng.gui;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JFrame;

/** The running desktop application; the program's application class extends it. */
public abstract class Application {
	private static Application s_app;

	protected Application() {
		s_app = this;
	}

	/** The running application, or null before one is made. */
	public static Application getApp() {
		return s_app;
	}

	/** The folder for the application's temporary data. */
	public static String getTempAppDataDir() {
		return System.getProperty("java.io.tmpdir");
	}

	/** The frame the user works in. */
	public abstract JFrame getActiveFrame();

	/** The folder the program is installed in (started from). */
	public String getInstallDir() {
		return System.getProperty("user.dir");
	}

	/** The folders holding the program's resources. */
	public ResourcePaths getResourcePaths() {
		return new ResourcePaths(List.of(Paths.get(getInstallDir(), "lib")));
	}

	/** Folders of resources, in the order they are searched. */
	public static class ResourcePaths {
		private final List<Path> d_dirs;

		public ResourcePaths(List<Path> dirs) {
			d_dirs = dirs;
		}

		public Stream<Path> getAbsoluteDirs() {
			return d_dirs.stream().map(Path::toAbsolutePath);
		}
	}
}
