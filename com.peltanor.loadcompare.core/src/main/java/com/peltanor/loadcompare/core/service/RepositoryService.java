package com.peltanor.loadcompare.core.service;

import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Core service for WPI repository operations.
 * 
 * This service provides a high-level interface for opening, managing,
 * and closing WPI repositories (.wpt files). It provides progress feedback
 * through an optional listener.
 * 
 * <p>The service follows singleton pattern to ensure repository
 * connections are managed centrally.</p>
 */
public class RepositoryService {
    
    /**
     * Created only inside the synchronized getInstance, so the constructor and its shutdown hook
     * run at most once per class loader.
     */
    private static RepositoryService instance;
    /**
     * Keys are the path strings exactly as callers pass them, with no normalization. A relative
     * path and an absolute path to the same file are different keys, which is why closeRepository
     * falls back to fuzzy matching.
     */
    private final Map<String, RepositoryInfo> openRepositories = new ConcurrentHashMap<>();
    /**
     * Most recent first, capped at MAX_RECENT. This is a plain ArrayList, unlike the concurrent
     * map above.
     */
    private final List<String> recentRepositories = new ArrayList<>();
    private final int MAX_RECENT = 10;
    
    /**
     * Information about an open repository.
     */
    public static class RepositoryInfo {
        private final String path;
        private final String name;
        /** WPI Repository instance obtained when the repository was opened */
        private Object repository;
        private final Date openedDate;
        
        public RepositoryInfo(String path, String name, Object repository) {
            this.path = path;
            this.name = name;
            this.repository = repository;
            this.openedDate = new Date();
        }
        
        public String getPath() { return path; }
        public String getName() { return name; }
        public Date getOpenedDate() { return openedDate; }
        /**
         * Get the WPI repository object.
         * @return The repository object (com.dalvinia.repository.Repository)
         */
        public Object getRepository() { return repository; }
    }
    
    /**
     * Progress listener interface for repository operations.
     */
    public interface ProgressListener {
        void onProgress(String message, int percentComplete);
        void onComplete();
        void onError(String error);
        boolean isCancelled();
    }
    
    private RepositoryService() {
        System.out.println("\ud83d\udd0d RepositoryService CONSTRUCTOR called");
        System.out.println("\ud83d\udd0d RepositoryService instance ID: " + System.identityHashCode(this));
        System.out.println("\ud83d\udd0d ClassLoader: " + this.getClass().getClassLoader());
        loadRecentRepositories();
        
        // Register shutdown hook to ensure all repositories are closed
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            System.out.println("\ud83d\uded1 Application shutting down, cleaning up repositories...");
            closeAllRepositories();
        }));
    }
    
    /**
     * Get singleton instance of RepositoryService.
     * 
     * @return The repository service instance
     */
    public static synchronized RepositoryService getInstance() {
        if (instance == null) {
            System.out.println("\ud83d\udd0d Creating NEW RepositoryService instance");
            instance = new RepositoryService();
        }
        System.out.println("\ud83d\udd0d RepositoryService.getInstance() returning instance ID: " + System.identityHashCode(instance));
        return instance;
    }
    
    /**
     * Open a repository file.
     * 
     * @param path Path to the .wpt file
     * @param listener Progress listener for UI feedback
     * @return Repository information if successful
     * @throws Exception if the repository cannot be opened
     */
    public RepositoryInfo openRepository(String path, ProgressListener listener) 
            throws Exception {
        // Check if already open
        if (openRepositories.containsKey(path)) {
            return openRepositories.get(path);
        }
        
        File repoFile = new File(path);
        if (!repoFile.exists()) {
            throw new Exception("Repository file not found: " + path);
        }
        
        try {
            if (listener != null) {
                listener.onProgress("Opening repository: " + repoFile.getName(), 0);
            }
            
            // Open repository in read-only mode to prevent locking
            RepositoryManager mgr = RepositoryManager.getInstance();
            
            // WPI is given the absolute path, while the map and the recent list keep the caller's
            // string.
            Repository repo = openRepositoryReadOnly(mgr, repoFile.getAbsolutePath());
            
            String name = repoFile.getName();
            // Strips only a .wpt or .wptx suffix, so "run1.wptx" becomes "run1" and "run1.bak"
            // stays "run1.bak".
            if (name.endsWith(".wpt") || name.endsWith(".wptx")) {
                name = name.substring(0, name.lastIndexOf('.'));
            }
            
            RepositoryInfo info = new RepositoryInfo(path, name, repo);
            
            System.out.println("\ud83d\udd0d STORING REPOSITORY IN MAP:");
            System.out.println("\ud83d\udd0d Path: " + path);
            System.out.println("\ud83d\udd0d Name: " + name);
            System.out.println("\ud83d\udd0d Repository object: " + repo);
            System.out.println("\ud83d\udd0d Map size before put: " + openRepositories.size());
            
            // Stored only after a successful open, so a failed open leaves the map and the recent
            // list unchanged.
            openRepositories.put(path, info);
            
            System.out.println("\ud83d\udd0d Map size after put: " + openRepositories.size());
            System.out.println("\ud83d\udd0d Map contents: " + openRepositories.keySet());
            addToRecentRepositories(path);
            
            if (listener != null) {
                listener.onProgress("Repository opened successfully", 100);
                listener.onComplete();
            }
            
            return info;
            
        } catch (Exception e) {
            // The listener gets onError and the same exception is rethrown unchanged to the
            // caller.
            if (listener != null) {
                listener.onError("Failed to open repository: " + e.getMessage());
            }
            throw e;
        }
    }
    
    /**
     * Close a repository.
     * 
     * @param path Path to the repository
     */
    public void closeRepository(String path) {
        System.out.println("\n========== REPOSITORY CLOSE DEBUG ==========");
        System.out.println("\ud83d\udd0d closeRepository() called with path: " + path);
        System.out.println("\ud83d\udd0d Currently open repositories: " + openRepositories.keySet());
        
        for (String key : openRepositories.keySet()) {
            System.out.println("\ud83d\udd0d Open repo key: '" + key + "'");
            System.out.println("\ud83d\udd0d Matches requested path: " + key.equals(path));
        }
        
        RepositoryInfo info = openRepositories.get(path);
        System.out.println("\ud83d\udd0d Repository found in cache: " + (info != null));
        if (info != null && info.getRepository() != null) {
            openRepositories.remove(path);
            try {
                Repository repo = (Repository) info.getRepository();
                System.out.println("\ud83d\udd04 Closing WPI repository: " + path); repo.close();
                
                // Small delay to allow WPI to release its file lock
                Thread.sleep(100);
                
                // WPI leaves lock files behind - check multiple patterns
                System.out.println("\n\ud83d\udd0d CHECKING FOR LOCK FILES TO CLEAN UP:");
                // Names are built from the path string as given, so "/d/run1.wpt" yields
                // "/d/run1.wpt.lock", "/d/run1.wpt.wpt.lock" and "/d/run1.wpt.wptx.lock".
                String[] lockPatterns = {
                    path + ".lock",
                    path + ".wpt.lock",
                    path + ".wptx.lock"
                };
                
                System.out.println("\ud83d\udd0d Looking for lock files with patterns:");
                for (String pattern : lockPatterns) {
                    System.out.println("   - " + pattern);
                }
                
                boolean anyLockFileFound = false;
                
                for (String lockPattern : lockPatterns) {
                    File lockFile = new File(lockPattern);
                    System.out.println("\n\ud83d\udd0d Checking: " + lockFile.getAbsolutePath());
                    System.out.println("\ud83d\udd0d File exists: " + lockFile.exists());
                    
                    if (lockFile.exists()) {
                        anyLockFileFound = true;
                        System.out.println("\u26a0\ufe0f LOCK FILE FOUND: " + lockFile.getAbsolutePath());
                        System.out.println("\u26a0\ufe0f File size: " + lockFile.length() + " bytes");
                        System.out.println("\u26a0\ufe0f Can read: " + lockFile.canRead());
                        System.out.println("\u26a0\ufe0f Can write: " + lockFile.canWrite());
                        
                        System.out.println("\u26a0\ufe0f This is a known Eclipse RCP environment issue - forcing cleanup");
                        
                        // Try multiple deletion strategies
                        boolean deleted = false;
                        
                        // First, try to make sure we have permissions
                        try {
                            lockFile.setWritable(true);
                            lockFile.setExecutable(true);
                            lockFile.setReadable(true);
                        } catch (Exception e) {
                            System.out.println("\u26a0\ufe0f Could not change lock file permissions: " + e.getMessage());
                        }
                        
                        // Try deletion with multiple attempts
                        int attempts = 0;
                        // At most five delete attempts, each failure also registering
                        // deleteOnExit. The waits after failed attempts 1 to 4 are 100, 200, 100
                        // plus 300 with a GC, and 400 ms, so about 1.1 s in total before giving
                        // up.
                        while (!deleted && attempts < 5) {
                            System.out.println("\n\ud83d\udd0d DELETE ATTEMPT " + (attempts + 1) + "/5:");
                            System.out.println("\ud83d\udd0d Full lock file path: " + lockFile.getAbsolutePath());
                            System.out.println("\ud83d\udd0d Calling: lockFile.delete()");
                            
                            deleted = lockFile.delete();
                            System.out.println("\ud83d\udd0d delete() returned: " + deleted);
                            
                            if (!deleted) {
                                System.out.println("\u274c FAILURE: delete() returned false");
                                System.out.println("\u274c File still exists: " + lockFile.exists());
                                System.out.println("\u274c File absolute path: " + lockFile.getAbsolutePath());
                                
                                System.out.println("\ud83d\udd0d File.canWrite(): " + lockFile.canWrite());
                                System.out.println("\ud83d\udd0d File.canRead(): " + lockFile.canRead());
                                System.out.println("\ud83d\udd0d File.length(): " + lockFile.length());
                                System.out.println("\ud83d\udd0d Parent directory: " + lockFile.getParent());
                                System.out.println("\ud83d\udd0d Parent writable: " + lockFile.getParentFile().canWrite());
                                
                                // Try deleteOnExit as fallback
                                lockFile.deleteOnExit();
                                
                                // Sometimes WPI needs garbage collection to release the file handle
                                if (attempts == 2) {
                                    System.gc();
                                    Thread.sleep(100);
                                }
                                
                                if (!deleted && attempts < 4) { // Don't sleep on last attempt
                                    Thread.sleep(100 * (attempts + 1)); // Increasing delays: 100ms up to 400ms
                                }
                            } else {
                                System.out.println("\u2705 SUCCESS: Lock file was deleted");
                                System.out.println("\u2705 Deleted file: " + lockFile.getAbsolutePath());
                                
                                // Double-check the file is really gone
                                boolean stillExists = lockFile.exists();
                                System.out.println("\ud83d\udd0d Double-check - file still exists: " + stillExists);
                            }
                            
                            attempts++;
                        }
                        
                        if (!deleted && lockFile.exists()) {
                            System.err.println("\u274c Failed to delete lock file after 5 attempts: " + lockFile.getAbsolutePath());
                            System.err.println("\u274c Lock file will remain until manual cleanup");
                            // Rename it aside so it is removed on exit or on the next open
                            try {
                                File staleLock = new File(lockFile.getAbsolutePath() + ".stale." + System.currentTimeMillis());
                                if (lockFile.renameTo(staleLock)) {
                                    System.out.println("\u26a0\ufe0f Renamed lock file to: " + staleLock.getName());
                                    staleLock.deleteOnExit();
                                }
                            } catch (Exception e) {
                                System.err.println("\u274c Could not rename lock file: " + e.getMessage());
                            }
                        }
                    }
                }
                
                if (!anyLockFileFound) {
                    System.out.println("\u2705 No lock files found - properly cleaned up");
                }
                
                System.out.println("\n\u2705 REPOSITORY CLOSE COMPLETE: " + path);
                System.out.println("========== END REPOSITORY CLOSE DEBUG ==========\n");
            } catch (Exception e) {
                System.err.println("\u26a0\ufe0f Error closing repository " + path + ": " + e.getMessage());
                e.printStackTrace();
                
                // Still try to clean up lock file even if close failed
                System.out.println("\ud83d\udd0d Attempting lock file cleanup despite error...");
                try {
                    File lockFile = new File(path + ".lock");
                    System.out.println("\ud83d\udd0d Checking if lock file exists: " + lockFile.getAbsolutePath());
                    if (lockFile.exists()) {
                        System.out.println("\ud83d\udd0d Lock file found, attempting delete...");
                        if (lockFile.delete()) {
                            System.out.println("\u2705 Cleaned up lock file despite close error");
                        } else {
                            System.out.println("\u274c Could not delete lock file");
                        }
                    } else {
                        System.out.println("\ud83d\udd0d No lock file found to clean up");
                    }
                } catch (Exception cleanupError) {
                    System.err.println("\u274c Lock file cleanup also failed: " + cleanupError.getMessage());
                    cleanupError.printStackTrace();
                }
            }
        } else {
            System.out.println("\u274c Repository not found in cache with path: " + path);
            System.out.println("\ud83d\udd0d Attempting to find repository by matching path endings...");
            
            // Try to find a matching repository by comparing paths
            RepositoryInfo foundInfo = null;
            String foundKey = null;
            
            for (Map.Entry<String, RepositoryInfo> entry : openRepositories.entrySet()) {
                String key = entry.getKey();
                System.out.println("\ud83d\udd0d Checking if '" + key + "' ends with '" + path + "'");
                
                // The first entry that matches by suffix in either direction or by bare file name
                // wins. The map's iteration order is unspecified, so with two open files of the
                // same name in different folders, either one may be closed.
                if (key.endsWith(path) || path.endsWith(key) || 
                    new File(key).getName().equals(new File(path).getName())) {
                    foundInfo = entry.getValue();
                    foundKey = key;
                    System.out.println("\u2705 Found matching repository!");
                    break;
                }
            }
            
            if (foundInfo != null && foundKey != null) {
                System.out.println("\ud83d\udd0d Using matched repository with key: " + foundKey); openRepositories.remove(foundKey);
                try {
                    Repository repo = (Repository) foundInfo.getRepository();
                    repo.close();
                    
                    // Clean up lock files for both paths
                    System.out.println("\ud83d\udd0d Cleaning up lock files for both paths...");
                    // Lock names come from the string, so both the requested spelling and the
                    // stored key are swept.
                    cleanupLockFiles(path);
                    cleanupLockFiles(foundKey);
                } catch (Exception e) {
                    System.err.println("\u274c Error closing matched repository: " + e.getMessage());
                }
            } else {
                System.out.println("\u274c Could not find repository in cache by any matching method");
            }
            System.out.println("========== END REPOSITORY CLOSE DEBUG ==========\n");
        }
    }
    
    /**
     * Delete lock files left next to a repository path, scheduling
     * deletion on exit for any that cannot be removed now.
     */
    private void cleanupLockFiles(String path) {
        // One delete attempt per name, with deleteOnExit as the fallback. Names that do not exist
        // are skipped.
        String[] lockPatterns = {
            path + ".lock",
            path + ".wpt.lock",
            path + ".wptx.lock"
        };
        
        for (String lockPattern : lockPatterns) {
            File lockFile = new File(lockPattern);
            if (lockFile.exists()) {
                System.out.println("\ud83d\udd0d Found lock file to clean up: " + lockFile.getAbsolutePath());
                if (lockFile.delete()) {
                    System.out.println("\u2705 Deleted lock file: " + lockFile.getAbsolutePath());
                } else {
                    System.out.println("\u274c Failed to delete lock file: " + lockFile.getAbsolutePath());
                    lockFile.deleteOnExit();
                }
            }
        }
    }
    
    /**
     * Get list of currently open repositories.
     * 
     * @return Collection of open repository information
     */
    public Collection<RepositoryInfo> getOpenRepositories() {
        // Returns a snapshot copy; changes to it do not affect the open map.
        return new ArrayList<>(openRepositories.values());
    }
    
    /**
     * Get information about an open repository.
     * 
     * @param path Repository path
     * @return Repository information or null if not open
     */
    public RepositoryInfo getRepository(String path) {
        return openRepositories.get(path);
    }
    
    /**
     * Check if a repository is open.
     * 
     * @param path Repository path
     * @return true if the repository is open
     */
    public boolean isRepositoryOpen(String path) {
        return openRepositories.containsKey(path);
    }
    
    /**
     * Get list of recently opened repositories.
     * 
     * @return List of recent repository paths
     */
    public List<String> getRecentRepositories() {
        return new ArrayList<>(recentRepositories);
    }
    
    /**
     * Add a repository to the recent list.
     */
    private void addToRecentRepositories(String path) {
        // Remove if already in list
        recentRepositories.remove(path);
        
        // Add to beginning
        recentRepositories.add(0, path);
        
        // Trim to max size
        while (recentRepositories.size() > MAX_RECENT) {
            recentRepositories.remove(recentRepositories.size() - 1);
        }
        
        saveRecentRepositories();
    }
    
    /**
     * Load recent repositories. Currently does nothing.
     */
    private void loadRecentRepositories() {
    }
    
    /**
     * Save recent repositories. Currently does nothing.
     */
    private void saveRecentRepositories() {
    }
    
    /**
     * Close all open repositories.
     * This is called when the application shuts down to ensure proper cleanup.
     */
    public void closeAllRepositories() {
        // Get list of open repository paths (copy to avoid concurrent modification)
        List<String> paths = new ArrayList<>(openRepositories.keySet());
        
        System.out.println("Closing " + paths.size() + " open repositories...");
        
        for (String path : paths) {
            closeRepository(path);
        }
        
        System.out.println("All repositories closed.");
    }
    
    /**
     * Refresh repository data.
     * 
     * @param path Repository path
     * @param listener Progress listener
     * @throws Exception if refresh fails
     */
    public void refreshRepository(String path, ProgressListener listener) 
            throws Exception {
        // closeRepository never throws, so open always runs. If close found no match, open simply
        // opens the path.
        closeRepository(path);
        openRepository(path, listener);
    }
    
    /**
     * Get load configurations from an open repository.
     * 
     * @param repositoryPath Repository path
     * @return List of load configurations (names only)
     */
    @SuppressWarnings("unchecked")
    public List<LoadConfigurationInfo> getLoadConfigurations(
            String repositoryPath) {
        // Returns an empty list when the path is not open. An exception part way through returns
        // only the names gathered before it.
        RepositoryInfo repoInfo = openRepositories.get(repositoryPath);
        if (repoInfo == null || repoInfo.getRepository() == null) {
            return Collections.emptyList();
        }
        
        List<LoadConfigurationInfo> configs = new ArrayList<>();
        
        try {
            Repository repo = (Repository) repoInfo.getRepository();
            List<LoadProfile> profiles = repo.getProfileList();
            for (LoadProfile profile : profiles) {
                configs.add(new LoadConfigurationInfo(profile.getName()));
            }
        } catch (Exception e) {
            System.err.println("Error loading configurations: " + e.getMessage());
        }
        
        return configs;
    }
    
    /**
     * Simple data class for configuration info.
     */
    public static class LoadConfigurationInfo {
        private final String name;
        
        public LoadConfigurationInfo(String name) { this.name = name; }
        
        public String getName() { return name; }
    }
    
    /**
     * Open an existing repository file and try to switch it to read-only mode.
     */
    private Repository openRepositoryReadOnly(RepositoryManager mgr, String path) throws Exception {
        System.out.println("\ud83d\udd13 Opening repository: " + path);
        
        // Clean up any stale lock files from previous sessions
        cleanupStaleLockFiles(path);
        
        try {
            File repositoryFile = new File(path);
            
            System.out.println("\ud83d\udd27 Using synchronous WptRepository.openExistingRepository() pattern from WPI.mac");
            
            WptRepository repo = WptRepository.openExistingRepository(repositoryFile, null);
            
            // Verify the repository is properly initialized
            if (repo.isClosed()) {
                throw new RuntimeException("Repository failed to initialize properly - _trainer_file is null");
            }
            
            // Set repository to read-only mode to prevent locking
            try {
                Method setReadOnlyMethod = repo.getClass().getMethod("setReadOnly", boolean.class);
                setReadOnlyMethod.invoke(repo, true);
                System.out.println("\u2705 Set repository to read-only mode");
            } catch (Exception e) {
                System.out.println("\u26a0\ufe0f Could not set read-only mode: " + e.getMessage());
            }
            
            System.out.println("\u2705 Successfully opened repository with properly initialized _trainer_file");
            
            return repo;
            
        } catch (Exception e) {
            // Handle specific WPI exceptions
            if (e.getClass().getName().contains("RepositoryLockedException")) {
                throw new RepositoryLockedException("Repository is locked by another application. Please close it in Web Performance Load Tester first.");
            }
            throw e;
        }
    }
    
    /**
     * Clean up stale lock files from previous sessions.
     */
    private void cleanupStaleLockFiles(String path) {
        // Check for main lock file
        File mainLockFile = new File(path + ".lock");
        if (mainLockFile.exists()) {
            // Age is in whole minutes by integer division, and only more than 60 counts as stale.
            // A lock 60 min 59 s old gives 60 and is kept. A lastModified in the future gives a
            // negative age and is kept too.
            long ageMs = System.currentTimeMillis() - mainLockFile.lastModified();
            long ageMinutes = ageMs / (60 * 1000);
            
            // If lock file is older than 1 hour, treat it as stale
            if (ageMinutes > 60) {
                System.out.println("\u26a0\ufe0f Found stale lock file (age: " + ageMinutes + " minutes)");
                System.out.println("\u26a0\ufe0f This is likely from a previous Eclipse RCP session that didn't clean up properly");
                
                if (mainLockFile.delete()) {
                    System.out.println("\ud83d\uddd1\ufe0f Deleted stale lock file successfully");
                } else {
                    System.out.println("\u26a0\ufe0f Could not delete stale lock file - WPI will handle it");
                }
            } else {
                System.out.println("\u26a0\ufe0f Lock file exists and is recent (age: " + ageMinutes + " minutes)");
                System.out.println("\u26a0\ufe0f Repository may be in use by another process");
            }
        }
        
        // Also remove lock files renamed aside by earlier closes and temporary lock copies
        File dir = new File(path).getParentFile();
        // A bare file name such as "run1.wpt" has no parent, so this sweep is skipped. For
        // "run1.wpt" it deletes "run1.wpt.lock.stale.*" and exactly
        // "run1.wpt.lock.wploadcompare_temp", ignoring each delete result.
        if (dir != null && dir.exists()) {
            File[] staleFiles = dir.listFiles((d, name) -> 
                name.startsWith(new File(path).getName() + ".lock.stale.") ||
                name.equals(new File(path).getName() + ".lock.wploadcompare_temp"));
            
            if (staleFiles != null && staleFiles.length > 0) {
                for (File staleFile : staleFiles) {
                    System.out.println("\ud83e\uddf9 Cleaning up stale lock file: " + staleFile.getName());
                    staleFile.delete();
                }
            }
        }
    }
}
