// Replacement for the outside framework's thunderheadeng.Intl, holding only the members the program calls.
package thunderheadeng;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Translates the framework's user-visible strings; a string with no translation is shown as it is. */
public final class Intl {
	private static final ResourceBundle s_bundle = load();

	private Intl() {
	}

	private static ResourceBundle load() {
		try {
			return ResourceBundle.getBundle("thunderheadeng.intl");
		}
		catch (MissingResourceException e) {
			return null;
		}
	}

	public static String intl(String text) {
		return s_bundle != null && s_bundle.containsKey(text) ? s_bundle.getString(text) : text;
	}
}
