// Stand-in for the load-testing host API, written from this project's calls.
package com.dalvinia.repository;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Opens repositories by path and keeps the ones it opened until they are closed.
 */
public final class RepositoryManager {

    private static final RepositoryManager INSTANCE = new RepositoryManager();

    private final List<Repository> repositories = new CopyOnWriteArrayList<>();

    private RepositoryManager() {
    }

    public static RepositoryManager getInstance() {
        return INSTANCE;
    }

    /**
     * @throws IOException if the file is missing, unreadable or not in the stand-in's format
     */
    public Repository openRepository(String path) throws IOException {
        Repository repository = WptRepository.openExistingRepository(new File(path), null);
        repositories.add(repository);
        return repository;
    }

    /**
     * @return the repositories opened here and not closed yet
     */
    public List<Repository> getRepositoryList() {
        return List.copyOf(repositories);
    }

    void remove(Repository repository) {
        repositories.remove(repository);
    }
}
