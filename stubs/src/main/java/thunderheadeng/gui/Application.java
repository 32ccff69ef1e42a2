// Replacement for the outside framework's thunderheadeng.gui.Application, holding only the members the program calls.
package thunderheadeng.gui;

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
}
