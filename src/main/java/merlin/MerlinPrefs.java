package merlin;

import java.io.File;

import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.TeciProps;

/**
 * The program's preferences: their keys with defaults, and the file they live in, prefs.properties
 * in the user's application data folder.
 */
public final class MerlinPrefs {
	public static final Prop<String> KEY_LICENSEDIR_PROP = new Prop<>("license.dir", "");
	public static final Prop<String> KEY_LICENSESERVER_PROP = new Prop<>("license.server", "");
	public static final Prop<String> KEY_LICENSESERVERPWD_PROP = new Prop<>("license.server.password", "");
	public static final Prop<Boolean> SKIP_UPDATE = new Prop<>("update.skip", false);
	public static final Prop<String> SKIP_UPDATE_VERSION = new Prop<>("update.skip.version", "");
	/** The number of major steps that can be undone. */
	public static final Prop<Integer> UNDO_STACK_SIZE = new Prop<>("undo.stack.size", 100);
	public static final Prop<String> OPEN_DIR_PREF = new Prop<>("open.dir", System.getProperty("user.home"));
	/** The folder avatars were last imported from. */
	public static final Prop<String> AVATAR_IMPORT_DIR_PREF = new Prop<>("avatar.import.dir", System.getProperty("user.home"));
	/** Whether the note on reserving occupant targets shows when a Goto Occupant Target action is made. */
	public static final Prop<Boolean> SHOW_OCCTARGET_RESERVATION_MSG = new Prop<>("occtarget.reservation.msg", true);

	/** The largest distance (m) between a curved face and the flat pieces it is drawn and written with. */
	public static final Prop<Double> DISPLAY_FACE_ERROR = new Prop<>("display.face.error", 0.01);

	private MerlinPrefs() {
	}

	/** The user's application data folder. */
	public static File getAppDataDir() {
		return new File(System.getProperty("user.home"), ".merlin");
	}

	/** Reads the preferences file; missing, it gives the defaults. */
	public static TeciProps load() {
		return new TeciProps(new File(getAppDataDir(), "prefs.properties"));
	}

	/** The application's value of the preference, or its default when no application runs. */
	public static <T> T get(Prop<T> key) {
		return MerlinApp.getAppOpt().map(app -> app.getPrefs().get(key)).orElse(key.defVal);
	}

	public static double getDouble(Prop<Double> key) {
		return get(key);
	}

	/** Sets the application's preference and saves the preferences. */
	public static <T> void set(Prop<T> key, T val) {
		MerlinApp.setPref(key, val);
	}
}
