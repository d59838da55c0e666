/*
 * Keeps a registry of open repositories keyed by path on top of a core repository service and a
 * data-loading service, turning each opened core repository into a UI Repository holding its load
 * profiles. Opening and refreshing run asynchronously and return futures, while closing, lookups
 * and listener registration run on the caller's thread. Load profiles are read from the core
 * object through a reflective getProfileList call, and each profile's name through getName. Opens
 * that add a new entry, and closes and refreshes that finish without error, are announced to
 * registered listeners, whose exceptions are printed and not propagated.
 */
package com.peltanor.loadcompare.ui.repository;

import com.peltanor.loadcompare.core.service.DataLoadingService;
import com.peltanor.loadcompare.core.service.RepositoryService;
import com.peltanor.loadcompare.ui.model.LoadProfile;
import com.peltanor.loadcompare.ui.model.Repository;
import com.peltanor.loadcompare.ui.model.TestResult;
import com.peltanor.loadcompare.ui.services.IRepositoryManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * WPI-specific implementation of IRepositoryManager.
 * 
 * This implementation uses the RepositoryService and DataLoadingService from loadcompare.core
 * to manage repositories and convert WPI objects to UI data models.
 */
public class WPIRepositoryManager implements IRepositoryManager {
    
    /**
     * A path is present here exactly while isRepositoryOpen reports it open; the concurrent map is
     * shared by the async tasks and the caller-thread methods, and its putIfAbsent settles
     * parallel opens of one path.
     */
    private final Map<String, Repository> openRepositories = new ConcurrentHashMap<>();
    /**
     * Kept in registration order without nulls or duplicates, as the add method enforces;
     * notification always walks a copy of this list.
     */
    private final List<IRepositoryChangeListener> listeners = new ArrayList<>();
    
    // Core WPI services
    private final RepositoryService coreService;
    private final DataLoadingService dataService;
    
    /**
     * Creates a new WPIRepositoryManager with default services.
     */
    public WPIRepositoryManager() {
        this(RepositoryService.getInstance(), DataLoadingService.getInstance());
    }
    
    /**
     * Creates a new WPIRepositoryManager with custom service (for testing).
     */
    public WPIRepositoryManager(Object coreService) {
        // The argument is cast to RepositoryService, so it must be an instance of that type; the
        // data service still comes from the shared singleton.
        this((RepositoryService) coreService, DataLoadingService.getInstance());
    }
    
    /**
     * Creates a new WPIRepositoryManager with custom services (for testing).
     */
    public WPIRepositoryManager(RepositoryService coreService, DataLoadingService dataService) {
        this.coreService = coreService;
        this.dataService = dataService;
    }
    
    @Override
    public CompletableFuture<Repository> openRepository(String repositoryPath) {
        // A null path is reported through a failed future rather than a thrown exception, so
        // callers receive every open error the same way.
        if (repositoryPath == null) {
            return CompletableFuture.failedFuture(
                new IllegalArgumentException("Repository path cannot be null"));
        }
        
        // Check if repository is already open
        Repository existing = openRepositories.get(repositoryPath);
        if (existing != null) {
            return CompletableFuture.completedFuture(existing);
        }
        
        // Without an executor argument supplyAsync runs on the common fork-join pool, so the core
        // open, profile extraction and the opened notification all happen off the caller's thread.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Open repository using core service
                RepositoryService.RepositoryInfo repoInfo = coreService.openRepository(repositoryPath, null);
                // A missing info object, or one with no underlying repository, counts as failure;
                // the RuntimeException is caught below and wrapped like any other error.
                if (repoInfo == null || repoInfo.getRepository() == null) {
                    throw new RuntimeException("Failed to open repository: " + repositoryPath);
                }
                
                // Convert to UI model
                Repository repository = new Repository(
                    repoInfo.getPath(),
                    repoInfo.getName(),
                    repoInfo.getRepository()
                );
                
                // Extract and add load profiles
                Object wpiRepo = repoInfo.getRepository();
                // Errors inside profile extraction are printed and swallowed there, so an open can
                // still succeed with fewer or no load profiles.
                extractAndAddLoadProfiles(repository, wpiRepo);
                
                // Store and notify
                Repository raced = openRepositories.putIfAbsent(repositoryPath, repository);
                if (raced != null) {
                    return raced;
                }
                notifyRepositoryOpened(repository);
                
                return repository;
                
            } catch (Exception e) {
                // get() reports this as an ExecutionException whose cause is the original error.
                throw new CompletionException("Failed to open repository: " + repositoryPath, e);
            }
        });
    }
    
    @Override
    public void closeRepository(String repositoryPath) {
        if (repositoryPath == null) {
            return;
        }
        
        // The entry is removed before the core close, so the path counts as closed even if the
        // core or model close then throws; in that case the error is only printed and no closed
        // notification is sent.
        Repository repository = openRepositories.remove(repositoryPath);
        if (repository != null) {
            try {
                // Close using core service
                coreService.closeRepository(repositoryPath);
                
                // Close UI model
                repository.close();
                notifyRepositoryClosed(repositoryPath);
            } catch (Exception e) {
                System.err.println("Error closing repository: " + e.getMessage());
            }
        }
    }
    
    @Override
    public boolean isRepositoryOpen(String repositoryPath) {
        // Null is answered with false before reaching the map, because ConcurrentHashMap rejects
        // null keys.
        return repositoryPath != null && openRepositories.containsKey(repositoryPath);
    }
    
    @Override
    public List<Repository> getOpenRepositories() {
        // A snapshot copy, so later opens and closes do not change the caller's list and the
        // caller cannot alter the registry through it.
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
        
        return repository.getAllTestResults();
    }
    
    @Override
    public CompletableFuture<Void> refreshRepository(String repositoryPath) {
        // Unlike openRepository, an unopened or null path is detected inside the task, so the
        // returned future fails rather than the call throwing.
        return CompletableFuture.runAsync(() -> {
            Repository repository = getRepository(repositoryPath);
            if (repository == null) {
                throw new IllegalArgumentException("Repository not open: " + repositoryPath);
            }
            
            try {
                // Refresh using core service
                coreService.refreshRepository(repositoryPath, null);
                
                // Update UI model
                Object wpiRepo = repository.getWpiRepository();
                // Profiles are emptied before re-extraction so they are rebuilt from the refreshed
                // core object instead of being appended a second time; if extraction then fails,
                // only the profiles added before the failure remain.
                repository.getLoadProfiles().clear();
                extractAndAddLoadProfiles(repository, wpiRepo);
                
                notifyRepositoryRefreshed(repository);
                
            } catch (Exception e) {
                throw new CompletionException("Failed to refresh repository: " + repositoryPath, e);
            }
        });
    }
    
    @Override
    public void closeAllRepositories() {
        // Keys are copied first so the loop works on a fixed set of paths while closeRepository
        // removes entries from the map.
        List<String> paths = new ArrayList<>(openRepositories.keySet());
        for (String path : paths) {
            closeRepository(path);
        }
    }
    
    @Override
    public void addRepositoryChangeListener(IRepositoryChangeListener listener) {
        // The equals-based contains check ignores repeat registrations, so a listener is called at
        // most once per event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    @Override
    public void removeRepositoryChangeListener(IRepositoryChangeListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }
    
    /**
     * Extract load profiles from WPI repository and add to UI model.
     */
    private void extractAndAddLoadProfiles(Repository repository, Object wpiRepo) {
        try {
            // Get load profiles from WPI repository
            Method getProfileListMethod = wpiRepo.getClass().getMethod("getProfileList");
            List<?> wpiProfiles = (List<?>) getProfileListMethod.invoke(wpiRepo);
            
            if (wpiProfiles != null) {
                // A null list means no profiles; a null element reaches createLoadProfile and gets
                // the name "Unknown" from extractName.
                for (Object wpiProfile : wpiProfiles) {
                    LoadProfile profile = createLoadProfile(wpiProfile, repository.getPath());
                    repository.addLoadProfile(profile);
                }
            }
        } catch (Exception e) {
            System.err.println("Error extracting load profiles: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Create LoadProfile UI model from WPI profile.
     */
    private LoadProfile createLoadProfile(Object wpiProfile, String repositoryPath) {
        String name = extractName(wpiProfile);
        LoadProfile profile = new LoadProfile(name, repositoryPath, wpiProfile);
        
        // Try to extract test results through the data service
        try {
            // The data service is queried by repository path once per profile, so every profile of
            // a repository draws on the same result map.
            Map<String, Object> testResults = dataService.loadTestResults(repositoryPath);
            // A non-empty map gives the profile one result built from the first value its iterator
            // returns; for profile "Load A" both name fields become "Load A Result", stamped with
            // the current time. A null map throws here and leaves the profile without results.
            if (!testResults.isEmpty()) {
                // Create a representative test result for the profile
                TestResult mockResult = new TestResult(
                    name + " Result",
                    name + " Result",
                    new java.util.Date(),
                    repositoryPath,
                    testResults.values().iterator().next(),
                    100,
                    "Completed"
                );
                profile.addTestResult(mockResult);
            }
        } catch (Exception e) {
            System.err.println("Error extracting test results: " + e.getMessage());
        }
        
        return profile;
    }
    
    /**
     * Extract name from WPI object using reflection.
     */
    private String extractName(Object wpiObject) {
        try {
            Method getNameMethod = wpiObject.getClass().getMethod("getName");
            Object nameObj = getNameMethod.invoke(wpiObject);
            // A null return from getName maps to "Unknown", the same fallback used when the method
            // is absent or throws.
            return nameObj != null ? nameObj.toString() : "Unknown";
        } catch (Exception e) {
            return "Unknown";
        }
    }
    
    // Listener notification methods
    private void notifyRepositoryOpened(Repository repository) {
        // Iterating a copy lets a listener add or remove listeners inside its callback without a
        // ConcurrentModificationException, and the per-listener catch keeps one failing listener
        // from stopping the rest.
        for (IRepositoryChangeListener listener : new ArrayList<>(listeners)) {
            try {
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
