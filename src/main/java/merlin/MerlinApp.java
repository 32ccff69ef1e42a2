package merlin;

import common.PathfinderLM;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.gui.ActivationDlg;
import merlin.gui.MainFrame;
import merlin.io.MerlinIO;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.TeciProps;

/**
 * The application: its preferences, the model being edited and the main window. {@link #main}
 * starts it behind the licence check.
 */
public class MerlinApp extends Application {
	private final TeciProps d_prefs;
	private final MerlinData d_data = new MerlinData();
	private MainFrame d_mainFrame;

	private MerlinApp(TeciProps prefs) {
		d_prefs = prefs;
	}

	/**
	 * Loads the preferences and checks the licence. When it is refused the activation dialog
	 * opens, and the licence is checked once more after it closes; without a licence the program
	 * ends here.
	 */
	public static void main(String[] args) throws Exception {
		TeciProps prefs = MerlinPrefs.load();
		new MerlinApp(prefs);
		PathfinderLM lm = PathfinderLM.getInstance();
		if (!PathfinderLM.startFromPrefs(lm, prefs)) {
			SwingUtilities.invokeAndWait(() -> new ActivationDlg(null, lm).doModal());
			savePrefs(prefs);
			if (!PathfinderLM.startFromPrefs(lm, prefs))
				return;
		}
		SwingUtilities.invokeAndWait(() -> open(prefs));
	}

	/**
	 * Creates the application on a new empty model and shows its main window. This is the start
	 * behind the licence check; call it on the event thread. The application is made once: when
	 * it exists (made by {@link #main} for the licence check), it is the one shown.
	 */
	public static MerlinApp open(TeciProps prefs) {
		MerlinApp app = getApp() != null ? getApp() : new MerlinApp(prefs);
		if (app.d_mainFrame == null) {
			try (MerlinData.WriteLock lock = app.d_data.lockWrite()) {
				app.d_data.animations.scan();
			}
			app.d_mainFrame = new MainFrame(app);
			new Undo.StackSizePrefObserver(app);
		}
		app.d_mainFrame.setVisible(true);
		return app;
	}

	/** The running application, or null before one is made. */
	public static MerlinApp getApp() {
		return (MerlinApp) Application.getApp();
	}

	public static Optional<MerlinApp> getAppOpt() {
		return Optional.ofNullable(getApp());
	}

	/** The model of the running application. */
	public static MerlinData getAppData() {
		return getApp().getData();
	}

	/** Sets a preference of the running application and saves the preferences. */
	public static <T> void setPref(Prop<T> key, T val) {
		TeciProps prefs = getApp().getPrefs();
		prefs.set(key, val);
		savePrefs(prefs);
	}

	/** Saves the preferences to their file. */
	public static void savePrefs(TeciProps prefs) {
		try {
			prefs.save();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	public TeciProps getPrefs() {
		return d_prefs;
	}

	/** The unit system values are shown in. */
	/** The user's application data folder. */
	public String getAppDataDir() {
		return MerlinPrefs.getAppDataDir().getPath();
	}

	/** The folder of data the program shares among its users: where it is installed. */
	public String getProgramDataDir() {
		return getInstallDir();
	}

	/** Whether this is the edition in which security cameras are scenario settings; this build is not. */
	public static boolean isFP() {
		return false;
	}

	public UnitSystem getUnitSystem() {
		return d_data.getUnitSystem();
	}

	public MerlinData getData() {
		return d_data;
	}

	public JFrame getMainFrame() {
		return d_mainFrame;
	}

	@Override
	public JFrame getActiveFrame() {
		return d_mainFrame;
	}

	/** Makes the model a new empty one. */
	public void newModel() {
		d_data.reset();
		Undo.global().breakChain(d_data);
		d_mainFrame.updateTitle();
	}

	/** Opens a model file in place of the current model. */
	public void openModel(String filename) throws IOException, CancelledException, MerlinIO.BadVersionException {
		MerlinIO.OpenResult result = new MerlinIO().openModel(d_mainFrame, filename, (progress, task) -> task.run(), null);
		d_data.loadFrom(result.data);
		Undo.global().breakChain(d_data);
		d_mainFrame.updateTitle();
	}

	/** Saves the model to the file and makes it the model's file. */
	public void saveModel(String filename) throws IOException {
		MerlinIO.writeModel(filename, d_data);
		d_data.filename = filename;
		d_mainFrame.updateTitle();
		MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, new File(filename).getAbsoluteFile().getParent());
	}
}
