/*
 * Build identity constants: the product name, the revision and its RevisionToInt form, the
 * license-manager version string, and the file extension.
 */
package evdator;

import thunderheadeng.util.RevisionToInt;

public class Version {
    public static final String NAME = "Evdator";
    public static final String REVISION = "2026.2.0715";
    public static final String LM_VERSION = "2026.07";
    /**
     * Evaluates to "Evdator 2026.2.0715".
     */
    public static final String FULL_NAME = NAME + " " + REVISION;
    public static final RevisionToInt INTVER = new RevisionToInt(REVISION);
    public static final String FN_EXTENSION = "vnts";
}
