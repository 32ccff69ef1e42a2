package merlin;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Translates user-visible strings through the bundle merlin/intl; a string the bundle does not
 * hold (or every string, when no bundle is installed) is shown as it is.
 */
public final class Intl {
	private static final ResourceBundle s_bundle = load();

	private Intl() {
	}

	private static ResourceBundle load() {
		try {
			return ResourceBundle.getBundle("merlin.intl");
		}
		catch (MissingResourceException e) {
			return null;
		}
	}

	public static String intl(String text) {
		return s_bundle != null && s_bundle.containsKey(text) ? s_bundle.getString(text) : text;
	}
}
