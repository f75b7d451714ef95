/*
 * Provides one shared license manager for the product, created on first request, plus a helper
 * that starts any given manager from preferences using the license directory and server keys.
 */
package common;

import java.util.Collections;

import merlin.MerlinPrefs;

import melvotra.license3.LicenseManager;
import melvotra.util.TeciProps;

public class PathfinderLM extends LicenseManager {

    private static PathfinderLM d_instance = null;

    public PathfinderLM() {
        super("Pathfinder", "<>", "2020.09", Collections.emptySet());
    }

    /**
     * Synchronized so that concurrent first calls cannot each build and return a separate
     * instance.
     */
    public static synchronized PathfinderLM getInstance() {
        if (d_instance == null) {
            d_instance = new PathfinderLM();
        }
        return d_instance;
    }

    public static boolean startFromPrefs(LicenseManager instance, TeciProps prefs) {
        return instance.startFromPrefs(prefs, MerlinPrefs.KEY_LICENSEDIR_PROP, MerlinPrefs.KEY_LICENSEDSERVER_PROP);
    }

}
