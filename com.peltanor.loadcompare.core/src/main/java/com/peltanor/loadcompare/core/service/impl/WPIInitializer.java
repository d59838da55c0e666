package com.peltanor.loadcompare.core.service.impl;

import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;

/**
 * Utility class to ensure WPI is initialized.
 * This class forces the loading of WPI repository classes before a repository is opened.
 */
public class WPIInitializer {
    
    /**
     * Volatile so isInitialized sees the value written inside the synchronized initialize without
     * taking the lock.
     */
    private static volatile boolean initialized = false;
    
    /**
     * Forces initialization of WPI classes by importing and using them.
     * Subsequent calls after a successful initialization do nothing.
     */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        
        // Failures are printed and swallowed; callers can only tell them apart from success
        // through isInitialized. NoClassDefFoundError needs its own catch because it is an Error,
        // not an Exception.
        try {
            System.out.println( "\ud83d\udd27 WPIInitializer: Forcing WPI initialization via direct imports");

            // Force loading of RepositoryManager class
            // This will trigger static initialization
            RepositoryManager manager = RepositoryManager.getInstance();
            System.out.println( "✅ WPIInitializer: RepositoryManager instance: " + manager);
            
            // Also ensure Repository class is loaded
            Class<?> repoClass = Repository.class;
            System.out.println( "✅ WPIInitializer: Repository class loaded: " + repoClass.getName());
            
            // Set only after both steps succeed; a failed attempt leaves it false, so the next
            // call tries again.
            initialized = true;
            System.out.println( "✅ WPIInitializer: WPI initialization complete" );

        } catch (Exception e) {
            System.err.println( "❌ WPIInitializer: Failed to initialize WPI classes: " + e.getMessage());
            // DON'T rethrow - just log the error and continue
            e.printStackTrace();
        } catch (NoClassDefFoundError e) {
            System.err.println( "❌ WPIInitializer: WPI classes not found: " + e.getMessage());
            // DON'T rethrow - just log the error and continue
            e.printStackTrace();
        }
    }
    
    /**
     * Opens a repository file after ensuring WPI is initialized.
     * 
     * @param path path to the repository file
     * @return Repository instance
     * @throws Exception if repository cannot be opened
     */
    public static Repository openRepository(String path) throws Exception {
        // Ensure WPI is initialized before first use
        initialize();
        
        // Because initialize never throws, any initialization failure surfaces from this call
        // instead.
        return RepositoryManager.getInstance().openRepository(path);
    }
    
    /**
     * Check if WPI has been initialized.
     * 
     * @return true if initialized, false otherwise
     */
    public static boolean isInitialized() {
        return initialized;
    }
}
