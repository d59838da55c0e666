// Stand-in for the load-testing host API, written from this project's calls.
package com.dalvinia;

/**
 * Host utilities. The project loads this class at core start and prints {@link #getVersion()}.
 */
public final class WpiUtils {

    private WpiUtils() {
    }

    /**
     * The stand-in's version, which is also the first line every repository file it reads must
     * carry.
     *
     * @return the version text
     */
    public static String getVersion() {
        return "WPT-STANDIN 1";
    }
}
