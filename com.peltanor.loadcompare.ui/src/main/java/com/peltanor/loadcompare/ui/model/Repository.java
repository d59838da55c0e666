package com.peltanor.loadcompare.ui.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Represents a WPI repository in the UI layer.
 * Contains a list of {@link LoadProfile} objects and tracks repository metadata.
 */
public class Repository {
    
    private final String path;
    private final String name;
    private final Object wpiRepository;
    private final List<LoadProfile> loadProfiles;
    private boolean isOpen;
    private boolean isEnabled;
    private Date lastAccessed;
    
    /**
     * Creates a new Repository.
     *
     * @param path           the repository file path
     * @param name           the repository name
     * @param wpiRepository  the underlying WPI repository object
     */
    public Repository(String path, String name, Object wpiRepository) {
        this.path = path;
        this.name = name;
        this.wpiRepository = wpiRepository;
        this.loadProfiles = new ArrayList<>();
        // A new repository starts open and enabled, with lastAccessed set to now.
        this.isOpen = true;
        this.isEnabled = true;
        this.lastAccessed = new Date();
    }
    
    /**
     * Adds a load profile to this repository.
     *
     * @param profile the load profile to add
     */
    public void addLoadProfile(LoadProfile profile) {
        // The duplicate check uses LoadProfile.equals, so a profile equal to one already held is
        // skipped even if it is a different instance. Null is dropped.
        if (profile != null && !loadProfiles.contains(profile)) {
            loadProfiles.add(profile);
        }
    }
    
    /**
     * Removes a load profile from this repository.
     *
     * @param profile the load profile to remove
     */
    public void removeLoadProfile(LoadProfile profile) {
        // Removing a null or absent profile leaves the list unchanged.
        loadProfiles.remove(profile);
    }
    
    /**
     * Returns all load profiles in this repository.
     *
     * @return an unmodifiable list of load profiles
     */
    public List<LoadProfile> getLoadProfiles() {
        // This is a read-only view, not a copy. Later additions show through it, but callers
        // cannot change the list.
        return Collections.unmodifiableList(loadProfiles);
    }
    
    /**
     * Finds a load profile by name.
     *
     * @param profileName the name of the load profile
     * @return the load profile, or null if not found
     */
    public LoadProfile findLoadProfile(String profileName) {
        for (LoadProfile profile : loadProfiles) {
            // If two profiles share a name, the one added first is returned. A null profileName
            // matches nothing.
            if (profile.getName().equals(profileName)) {
                return profile;
            }
        }
        return null;
    }
    
    /**
     * Returns true if this repository has any load profiles.
     *
     * @return true if load profiles exist
     */
    public boolean hasLoadProfiles() {
        return !loadProfiles.isEmpty();
    }
    
    /**
     * Returns the number of load profiles in this repository.
     *
     * @return the load profile count
     */
    public int getLoadProfileCount() {
        return loadProfiles.size();
    }
    
    /**
     * Returns all test results across all load profiles.
     *
     * @return a list of all test results in this repository
     */
    public List<TestResult> getAllTestResults() {
        List<TestResult> allResults = new ArrayList<>();
        for (LoadProfile profile : loadProfiles) {
            // A new list is built on every call, so callers may modify it without touching any
            // profile.
            allResults.addAll(profile.getTestResults());
        }
        return allResults;
    }
    
    /**
     * Returns the total number of test results across all load profiles.
     *
     * @return the total test result count
     */
    public int getTotalTestResultCount() {
        int count = 0;
        for (LoadProfile profile : loadProfiles) {
            count += profile.getTestResultCount();
        }
        return count;
    }
    
    /**
     * Marks this repository as closed.
     */
    public void close() {
        // Closing leaves lastAccessed unchanged. Only open and updateLastAccessed move it.
        this.isOpen = false;
    }
    
    /**
     * Marks this repository as open and updates last accessed time.
     */
    public void open() {
        this.isOpen = true;
        this.lastAccessed = new Date();
    }
    
    /**
     * Returns the repository file path.
     *
     * @return the path
     */
    public String getPath() {
        return path;
    }
    
    /**
     * Returns the repository name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }
    
    /**
     * Returns the underlying WPI repository object.
     *
     * @return the WPI repository
     */
    public Object getWpiRepository() {
        return wpiRepository;
    }
    
    /**
     * Returns true if this repository is currently open.
     *
     * @return true if open
     */
    public boolean isOpen() {
        return isOpen;
    }
    
    /**
     * Returns true if this repository is enabled.
     *
     * @return true if enabled
     */
    public boolean isEnabled() {
        return isEnabled;
    }
    
    /**
     * Sets whether this repository is enabled.
     *
     * @param enabled the enabled state
     */
    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }
    
    /**
     * Returns a copy of the last accessed timestamp.
     *
     * @return the last accessed date, or null if not set
     */
    public Date getLastAccessed() {
        // Returns a copy so a caller changing the returned Date cannot alter the stored timestamp.
        return lastAccessed != null ? new Date(lastAccessed.getTime()) : null;
    }
    
    /**
     * Updates the last accessed timestamp to the current time.
     */
    public void updateLastAccessed() {
        this.lastAccessed = new Date();
    }
    
    /**
     * Returns a display string for this repository.
     *
     * @return the display string
     */
    public String getDisplayString() {
        // For example, "Test Repository (2 profiles, 2 results)".
        return String.format("%s (%d profiles, %d results)", 
                name, getLoadProfileCount(), getTotalTestResultCount());
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // getClass rather than instanceof, so an instance of a subclass never equals a plain
        // Repository.
        if (obj == null || getClass() != obj.getClass()) return false;
        Repository that = (Repository) obj;
        // Equality uses the path alone. Name, wrapped object, profiles and open or enabled state
        // are ignored, so two instances with the same path are interchangeable in sets and maps. A
        // null path makes this throw.
        return path.equals(that.path);
    }
    
    @Override
    public int hashCode() {
        // Must stay in step with equals, which uses only the path.
        return path.hashCode();
    }
    
    @Override
    public String toString() {
        // For example, "Repository[Test Repository, open, 2 profiles]".
        return String.format("Repository[%s, %s, %d profiles]", 
                name, isOpen ? "open" : "closed", getLoadProfileCount());
    }
}
