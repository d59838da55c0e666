// Stand-in for the load-testing host API, written from this project's calls.
package com.dalvinia.privilege;

/**
 * Licence modes of the host. The stand-in licenses nothing.
 */
public final class ApplicationMode {

    private static final ApplicationMode INSTANCE = new ApplicationMode();

    private ApplicationMode() {
    }

    /**
     * @return the mode the application runs in
     */
    public static ApplicationMode getInstance() {
        return INSTANCE;
    }

    /**
     * No mode is ever licensed here, so this is always null and callers fall back to the
     * unlicensed analysis.
     *
     * @return null
     */
    public ApplicationMode getBestLicensedMode() {
        return null;
    }
}
