/*
 * Supplies one lazily created, shared LicenseManager subclass, plus a helper that starts any
 * LicenseManager from a preferences object using the license directory, server and server password
 * keys defined in MerlinPrefs.
 */
package common;

import java.util.Collections;
import java.util.Optional;

import merlin.MerlinPrefs;

import thunderheadeng.license3.LicenseManager;
import thunderheadeng.util.TeciProps;

public class PathfinderLM extends LicenseManager {

    private static PathfinderLM d_instance;
	
    public PathfinderLM() {
        super("Pathfinder","<>","2026.02",Optional.empty(),Collections.emptySet());
    }

    /**
     * Synchronized so that two threads making the first call concurrently still create only one
     * instance.
     */
    public static synchronized PathfinderLM getInstance() {
        if(d_instance == null) {
            d_instance = new PathfinderLM();
        }
        return d_instance;
    }

    public static boolean startFromPrefs(LicenseManager instance, TeciProps prefs) {
        return instance.startFromPrefs(
            prefs,
            MerlinPrefs.KEY_LICENSEDIR_PROP,
            MerlinPrefs.KEY_LICENSESERVER_PROP,
            MerlinPrefs.KEY_LICENSESERVERPWD_PROP
        );
    }
}
