// Stand-in for the load-testing host API, written from this project's calls.
package com.dalvinia.repository;

import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An open repository: its load profiles and test results, read once when it is opened. The
 * stand-in never writes a repository back.
 */
public abstract class Repository {

    private final File file;
    /** Filled while the file is read, before the repository is handed out. */
    final List<LoadProfile> profiles = new ArrayList<>();
    final List<LoadtestResult> results = new ArrayList<>();
    private volatile boolean closed;

    Repository(File file) {
        this.file = file;
    }

    /**
     * @return the results, the same instances on every call
     */
    public List<LoadtestResult> getTestResultList() {
        return Collections.unmodifiableList(results);
    }

    /**
     * @return the profiles, the same instances on every call
     */
    public List<LoadProfile> getProfileList() {
        return Collections.unmodifiableList(profiles);
    }

    /**
     * @return the absolute path of the repository file
     */
    public String getPath() {
        return file.getAbsolutePath();
    }

    /**
     * Nothing to switch: the stand-in only ever reads a repository, so it is always read-only.
     */
    public void setReadOnly(boolean readOnly) {
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Marks the repository closed and drops it from the {@link RepositoryManager}. Closing twice
     * does no harm.
     */
    public void close() {
        closed = true;
        RepositoryManager.getInstance().remove(this);
    }
}
