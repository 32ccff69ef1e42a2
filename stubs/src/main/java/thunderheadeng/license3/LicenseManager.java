// Stand-in for the outside licence client (thunderheadeng.license3.LicenseManager). It holds only the members the
// program calls and always refuses: no file, server or key ever passes.
package thunderheadeng.license3;

import java.util.Optional;
import java.util.Set;

import thunderheadeng.Intl;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.TeciProps;

/** Checks out the licence of a product. This stand-in never finds one. */
public class LicenseManager {
	private final String d_product;
	private final String d_version;
	private String d_status;

	public LicenseManager(String product, String vendorKey, String version, Optional<?> options, Set<?> features) {
		d_product = product;
		d_version = version;
		d_status = Intl.intl("No license has been checked.");
	}

	/**
	 * Looks for a licence in the folder and on the server that the preferences name. Always
	 * refuses.
	 */
	public boolean startFromPrefs(TeciProps prefs, Prop<String> dirKey, Prop<String> serverKey, Prop<String> pwdKey) {
		String dir = prefs.get(dirKey);
		String server = prefs.get(serverKey);
		d_status = String.format(Intl.intl("No valid license for %s %s was found%s%s."), d_product, d_version,
				dir == null || dir.isEmpty() ? "" : String.format(Intl.intl(" in %s"), dir),
				server == null || server.isEmpty() ? "" : String.format(Intl.intl(" or on server %s"), server));
		return false;
	}

	/** The licence in use, in words. */
	public String getDescription() {
		return d_status;
	}

	public String getVersion() {
		return d_version;
	}
}
