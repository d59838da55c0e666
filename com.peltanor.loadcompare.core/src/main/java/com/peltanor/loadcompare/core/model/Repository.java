package com.peltanor.loadcompare.core.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Represents a load test repository (.wpi/.wptx) file.
 * This is a lightweight wrapper that holds only metadata and the WPI API Repository object.
 */
public class Repository {

    /** File path of the repository */
    private final String path;

    /** Display name of the repository */
    private final String name;

    /** Whether the repository was opened in read-only mode */
    private final boolean readOnly;

    /** Timestamp when repository was opened */
    private final Date openedAt;

    /** The WPI API Repository object */
    private final Object wpiRepository;

    /** Cached test results */
    private List<TestResult> testResults;

    /** Cached load profile names */
    private List<String> loadProfiles;

    /** Flag indicating if full data has been loaded */
    private boolean fullyLoaded;

    /**
     * Constructor for Repository
     *
     * @param path The file path of the repository
     * @param name The display name
     * @param readOnly Whether opened in read-only mode
     * @param wpiRepository The WPI API Repository object (required)
     */
    public Repository(String path, String name, boolean readOnly, Object wpiRepository) {
        // All three references are checked before any field is used, so a failed check throws
        // NullPointerException with the given message.
        this.path = Objects.requireNonNull(path, "Repository path cannot be null");
        this.name = Objects.requireNonNull(name, "Repository name cannot be null");
        this.readOnly = readOnly;
        this.wpiRepository = Objects.requireNonNull(wpiRepository, "WPI repository cannot be null");
        // Records when this wrapper was created, not when the file was written.
        this.openedAt = new Date();
        this.testResults = new ArrayList<>();
        this.loadProfiles = new ArrayList<>();
        this.fullyLoaded = false;
    }

    /**
     * Gets the file path of the repository
     *
     * @return File path
     */
    public String getPath() {
        return path;
    }

    /**
     * Gets the display name of the repository
     *
     * @return Repository name
     */
    public String getName() {
        return name;
    }

    /**
     * Checks if repository is read-only
     *
     * @return true if read-only
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Gets the timestamp when repository was opened
     *
     * @return Opening timestamp
     */
    public Date getOpenedAt() {
        // Date is mutable, so a copy is returned to keep the stored timestamp unchanged.
        return new Date(openedAt.getTime());
    }

    /**
     * Gets the WPI API Repository object
     *
     * @return WPI Repository instance
     */
    public Object getWpiRepository() {
        return wpiRepository;
    }

    /**
     * Gets cached test results
     *
     * @return List of test results (may be empty)
     */
    public List<TestResult> getTestResults() {
        // Read-only view of the current list. A later setTestResults swaps the list, so a view
        // taken earlier keeps showing the old contents.
        return Collections.unmodifiableList(testResults);
    }

    /**
     * Sets cached test results
     *
     * @param testResults List of test results
     */
    public void setTestResults(List<TestResult> testResults) {
        // Copies the input so later changes to the caller's list are not seen here; null becomes
        // an empty list.
        this.testResults = new ArrayList<>(testResults != null ? testResults : Collections.emptyList());
    }

    /**
     * Gets cached load profile names
     *
     * @return List of profile names
     */
    public List<String> getLoadProfiles() {
        return Collections.unmodifiableList(loadProfiles);
    }

    /**
     * Sets cached load profile names
     *
     * @param loadProfiles List of profile names
     */
    public void setLoadProfiles(List<String> loadProfiles) {
        // Same copy-and-null rule as setTestResults.
        this.loadProfiles = new ArrayList<>(loadProfiles != null ? loadProfiles : Collections.emptyList());
    }

    /**
     * Checks if repository details have been fully loaded
     *
     * @return true if fully loaded
     */
    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    /**
     * Marks repository as fully loaded
     *
     * @param fullyLoaded Fully loaded status
     */
    public void setFullyLoaded(boolean fullyLoaded) {
        this.fullyLoaded = fullyLoaded;
    }

    /**
     * Gets the file size in bytes
     *
     * @return File size, or -1 if file doesn't exist
     */
    public long getFileSize() {
        // Reads the file system on every call; nothing is cached.
        File file = new File(path);
        return file.exists() ? file.length() : -1;
    }

    /**
     * Gets the last modified timestamp
     *
     * @return Last modified date, or null if file doesn't exist
     */
    public Date getLastModified() {
        File file = new File(path);
        // Date is built from the current file modification time; null, not an epoch date, when the
        // file is missing.
        return file.exists() ? new Date(file.lastModified()) : null;
    }

    /**
     * Checks if the repository file still exists
     *
     * @return true if file exists
     */
    public boolean exists() {
        return new File(path).exists();
    }

    /**
     * Gets the lowercase file extension
     *
     * @return File extension without the dot, or empty if none
     */
    public String getFileExtension() {
        // A dot at index 0 (a bare ".wptx") yields an empty string. Lowercasing lets "WPTX" match
        // in isCompressed.
        int lastDot = path.lastIndexOf('.');
        return lastDot > 0 ? path.substring(lastDot + 1).toLowerCase() : "";
    }

    /**
     * Checks if this is a compressed repository (.wptx)
     *
     * @return true if compressed format
     */
    public boolean isCompressed() {
        return "wptx".equals(getFileExtension());
    }

    /**
     * Identity is the path string alone; name, readOnly and cached data are ignored. Two spellings
     * of the same file are therefore unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        Repository that = (Repository) obj;
        return Objects.equals(path, that.path);
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, keeping hash-based collections consistent.
        return Objects.hash(path);
    }

    @Override
    public String toString() {
        return String.format("Repository[name='%s', path='%s', readOnly=%s, testResults=%d, profiles=%d]",
            name, path, readOnly, testResults.size(), loadProfiles.size());
    }
}
