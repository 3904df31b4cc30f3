package evdator.feature.coreextensions;

import evdator.feature.Feature;

/**
 * Simple, thin wrapper for creating {@link Feature} instances.
 * 
 */
public class ExtendCoreFeature {

    /**
     * Creates a new feature
     */
    public static Feature create() {
        // Returns a fresh Feature on every call; nothing is cached or shared.
        return new Feature();
    }

}
