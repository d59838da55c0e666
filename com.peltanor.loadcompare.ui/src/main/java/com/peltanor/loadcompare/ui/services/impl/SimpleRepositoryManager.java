/*
 * Keeps an in-memory table of open repositories keyed by path and tells registered listeners when
 * a repository is opened, closed or refreshed. Opening runs on a pool thread: it builds a
 * Repository holding one mock load profile with one mock test result, stores it, notifies
 * listeners, then completes the returned future. Closing, lookups and test-result queries run
 * synchronously against the same map, so a caller must wait for the open future before expecting
 * the path to show as open. Refresh re-reads nothing and only fires the refresh notification for
 * an already open repository.
 */
package com.peltanor.loadcompare.ui.services.impl;

import com.peltanor.loadcompare.ui.model.LoadProfile;
import com.peltanor.loadcompare.ui.model.Repository;
import com.peltanor.loadcompare.ui.model.TestResult;
import com.peltanor.loadcompare.ui.services.IRepositoryManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Simple repository manager implementation for testing and basic functionality.
 * 
 * This implementation creates mock repositories containing one mock load profile
 * with one mock test result.
 */
public class SimpleRepositoryManager implements IRepositoryManager {
    
    // Written from async tasks, so it must tolerate concurrent access
    private final Map<String, Repository> openRepositories = new ConcurrentHashMap<>();
    /**
     * Listener list guarded only by the copy-before-iterate in the notify methods; duplicates and
     * nulls are rejected on add.
     */
    private final List<IRepositoryChangeListener> listeners = new ArrayList<>();
    
    @Override
    public CompletableFuture<Repository> openRepository(String repositoryPath) {
        if (repositoryPath == null) {
            // Fails synchronously with an already completed future, so no pool task is started for
            // a null path.
            return CompletableFuture.failedFuture(new IllegalArgumentException("Repository path cannot be null"));
        }
        
        // Runs on the default async executor, so listener callbacks for an open happen on that
        // pool thread, not the caller's.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Check if already open
                Repository existing = openRepositories.get(repositoryPath);
                // Reopening an open path returns the stored instance and does not notify listeners
                // again.
                if (existing != null) {
                    return existing;
                }
                
                // Placeholder for the underlying repository object
                Object mockWpiRepo = new Object();
                // Display name is the file name with a .wpt or .wptx extension cut at the last
                // dot, e.g. "/test/repository/path.wpt" gives "path"; any other extension, such as
                // "notes.txt", is kept whole.
                String name = new File(repositoryPath).getName();
                if (name.endsWith(".wpt") || name.endsWith(".wptx")) {
                    name = name.substring(0, name.lastIndexOf('.'));
                }
                
                // Create repository
                Repository repository = new Repository(repositoryPath, name, mockWpiRepo);
                
                // Add a mock load profile with some test results for testing
                LoadProfile mockProfile = new LoadProfile("Mock Profile 1", repositoryPath, new Object());
                // Gives every opened repository exactly one result, which is what getTestResults
                // returns for it.
                TestResult mockResult = new TestResult("Mock Test Result 1", "Mock Test Result 1", 
                    new Date(), repositoryPath, new Object(), 100, "Completed");
                mockProfile.addTestResult(mockResult);
                repository.addLoadProfile(mockProfile);
                
                // Store the repository
                openRepositories.put(repositoryPath, repository);
                
                // Notify listeners
                notifyRepositoryOpened(repository);
                
                // The repository was stored before listeners ran, so a listener calling
                // isRepositoryOpen or getRepository from its callback already finds it.
                return repository;
                
            } catch (Exception e) {
                // Completes the future exceptionally with the path in the message; callers see it
                // wrapped in an ExecutionException from get().
                throw new CompletionException("Failed to open repository: " + repositoryPath, e);
            }
        });
    }
    
    @Override
    public void closeRepository(String repositoryPath) {
        if (repositoryPath == null) {
            return;
        }
        
        // Removing first means the path counts as closed even if Repository.close throws; an
        // unknown path removes nothing and notifies no one.
        Repository repository = openRepositories.remove(repositoryPath);
        if (repository != null) {
            try {
                repository.close();
                // Listeners hear of the close only when close() returned normally, and on the
                // caller's thread.
                notifyRepositoryClosed(repositoryPath);
            } catch (Exception e) {
                // Log error but don't throw - closing should be safe
                System.err.println("Error closing repository: " + e.getMessage());
            }
        }
    }
    
    @Override
    public boolean isRepositoryOpen(String repositoryPath) {
        // The null check is needed because ConcurrentHashMap rejects null keys in lookups.
        return repositoryPath != null && openRepositories.containsKey(repositoryPath);
    }
    
    @Override
    public List<Repository> getOpenRepositories() {
        // Returns a copy, so callers can iterate while other threads open or close repositories.
        return new ArrayList<>(openRepositories.values());
    }
    
    @Override
    public Repository getRepository(String repositoryPath) {
        return repositoryPath != null ? openRepositories.get(repositoryPath) : null;
    }
    
    @Override
    public List<TestResult> getTestResults(String repositoryPath) {
        Repository repository = getRepository(repositoryPath);
        if (repository == null) {
            return new ArrayList<>();
        }
        
        List<TestResult> allResults = new ArrayList<>();
        // Flattens results profile by profile in the order getLoadProfiles returns them; a null or
        // unopened path yields an empty list.
        for (LoadProfile profile : repository.getLoadProfiles()) {
            allResults.addAll(profile.getTestResults());
        }
        return allResults;
    }
    
    @Override
    public CompletableFuture<Void> refreshRepository(String repositoryPath) {
        // A missing or null path throws inside the task, so the returned future completes
        // exceptionally instead of the call throwing.
        return CompletableFuture.runAsync(() -> {
            Repository repository = getRepository(repositoryPath);
            if (repository == null) {
                throw new IllegalArgumentException("Repository not open: " + repositoryPath);
            }
            
            try {
                // Data is not reloaded; listeners are only notified
                notifyRepositoryRefreshed(repository);
                
            } catch (Exception e) {
                throw new CompletionException("Failed to refresh repository: " + repositoryPath, e);
            }
        });
    }
    
    @Override
    public void closeAllRepositories() {
        // Close all open repositories
        List<String> paths = new ArrayList<>(openRepositories.keySet());
        // Iterates a copied key list because closeRepository removes each entry from the map
        // during the loop.
        for (String path : paths) {
            closeRepository(path);
        }
    }
    
    @Override
    public void addRepositoryChangeListener(IRepositoryChangeListener listener) {
        // Duplicates are detected with equals, so the same listener is called once per event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    @Override
    public void removeRepositoryChangeListener(IRepositoryChangeListener listener) {
        // Removing an unregistered listener is a silent no-op.
        if (listener != null) {
            listeners.remove(listener);
        }
    }
    
    private void notifyRepositoryOpened(Repository repository) {
        // Loops over a copy so a listener that adds or removes listeners during its callback does
        // not disturb this loop.
        for (IRepositoryChangeListener listener : new ArrayList<>(listeners)) {
            try {
                // Each call is guarded separately so one failing listener only prints to stderr
                // and the rest are still notified.
                listener.repositoryOpened(repository);
            } catch (Exception e) {
                System.err.println("Error notifying listener: " + e.getMessage());
            }
        }
    }
    
    private void notifyRepositoryClosed(String repositoryPath) {
        for (IRepositoryChangeListener listener : new ArrayList<>(listeners)) {
            try {
                listener.repositoryClosed(repositoryPath);
            } catch (Exception e) {
                System.err.println("Error notifying listener: " + e.getMessage());
            }
        }
    }
    
    private void notifyRepositoryRefreshed(Repository repository) {
        for (IRepositoryChangeListener listener : new ArrayList<>(listeners)) {
            try {
                listener.repositoryRefreshed(repository);
            } catch (Exception e) {
                System.err.println("Error notifying listener: " + e.getMessage());
            }
        }
    }
}
