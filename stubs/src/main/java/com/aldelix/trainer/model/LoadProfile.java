// Stand-in for the load-testing host API, written from this project's calls.
package com.aldelix.trainer.model;

/**
 * A load profile of a repository. Test results point back to the profile they were run with.
 */
public class LoadProfile {

    private final String name;

    public LoadProfile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
