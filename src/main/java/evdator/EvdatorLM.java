package evdator;

import java.util.Collections;
import java.util.Optional;

import thunderheadeng.license3.LicenseManager;
import thunderheadeng.util.TeciProps;

/**
 * LicenseManager subclass to encorporate Merlin3D specific LM settings.
 */
public class EvdatorLM extends LicenseManager {

    private static EvdatorLM d_instance = null; // singleton


    public EvdatorLM() {
        // The version string has the same value as Version.LM_VERSION; change both together.
        super("Evdator", "<>", "2026.07", Optional.empty(), Collections.emptySet());
    }

    /**  Function to return the singleton instance of this class */
    public synchronized static EvdatorLM getInstance() {
        if(d_instance==null){
            d_instance = new EvdatorLM();
        }
        return d_instance;
    }

    /**
     * Populates a LM using preferences's license manager specifiers
     *
     * @param instance the LM to populate
     * @param prefs the prefs to use
     * @return the result of the LM's startFromPrefs.
     */
    public static boolean startFromPrefs(LicenseManager instance,
                                         TeciProps prefs) {
        // Hands over the license dir, server and password keys from MerlinPrefs in that order.
        return instance.startFromPrefs(prefs,
                MerlinPrefs.KEY_LICENSEDIR_PROP,
                MerlinPrefs.KEY_LICENSESERVER_PROP,
                MerlinPrefs.KEY_LICENSESERVERPWD_PROP);
    }
}
