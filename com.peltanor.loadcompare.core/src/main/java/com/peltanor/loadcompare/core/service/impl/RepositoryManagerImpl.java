/*
 * Opens, tracks and closes .wpt and .wptx repository files by driving a reflectively loaded WPI
 * repository manager behind the IRepositoryManager interface. The constructor loads the WPI
 * classes and fetches the manager singleton. openRepository then validates the path, resets stale
 * WPI state and lock files, opens the file through WPIInitializer or plain reflection, wraps the
 * result in a Repository keyed by absolute path, extracts test results and profiles, and notifies
 * listeners. Before each extraction the static TrainerFile field is installed from a trainer.jar
 * copied out of the WPI core bundle or found on disk, and the chosen file is cached in a
 * class-wide static. Open repositories sit in a concurrent map and listeners in a copy-on-write
 * list, so lookups and notifications can run alongside opens and closes.
 */
package com.peltanor.loadcompare.core.service.impl;

import com.peltanor.loadcompare.core.model.Repository;
import com.peltanor.loadcompare.core.model.TestResult;
import com.peltanor.loadcompare.core.service.IRepositoryManager;
import com.peltanor.loadcompare.core.service.RepositoryException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.osgi.framework.Bundle;

/**
 * Repository manager that drives the WPI repository classes through reflection.
 * 
 * Before reading repository data it sets the WPI TrainerFile static field,
 * using a trainer.jar taken from the WPI core bundle or from a local fallback location.
 */
public class RepositoryManagerImpl implements IRepositoryManager {
    
    // OSGi Bundle ID for WPI core library
    private static final String WPI_CORE_BUNDLE_ID = "com.wily.peltanor.core";
    
    // WPI classes loaded via reflection
    private volatile Class<?> repositoryManagerClass;
    /**
     * Holds the object returned by the static getInstance call. It stays null when initialization
     * fails before that call returns, and openWPIRepository, closeWPIRepository,
     * closeWPIRepositoryByPath and isRepositoryOpenInWPI each check for null before reflecting on
     * it. Both reflective fields are volatile, so values set in the constructor are visible to
     * later calls on other threads.
     */
    private volatile Object repositoryManagerInstance;
    
    // Track open repositories
    private final Map<String, Repository> openRepositories = new ConcurrentHashMap<>();
    /**
     * Iteration over a copy-on-write list walks a snapshot. A listener may therefore add or remove
     * listeners during a callback without a ConcurrentModificationException, and the change takes
     * effect only from the next notification.
     */
    private final List<IRepositoryListener> listeners = new CopyOnWriteArrayList<>();
    
    // TrainerFile initialization tracking
    private static volatile File sTrainerFile = null;
    
    /**
     * Construction does not fail on an Exception from either setup step, because both are caught
     * and printed. A manager built without WPI classes only reports errors later, when
     * openRepository reaches openWPIRepository and throws WPI_INTEGRATION_ERROR.
     */
    public RepositoryManagerImpl() {
        // Initialize WPI classes using the hybrid WPIInitializer (OSGi-compatible + fallback)
        try {
            WPIInitializer.initialize();
        } catch (Exception e) {
            // Fallback to pure reflection if hybrid approach fails
            System.err.println("Warning: WPIInitializer not available, falling back to reflection: " + e.getMessage());
        }
        
        // Runs even when WPIInitializer succeeded, because this step sets repositoryManagerClass
        // and repositoryManagerInstance. The reflective open fallback, the close-by-path logic and
        // the WPI open-state checks all depend on those two fields.
        initializeWPIClasses();
    }
    
    /**
     * Initialize WPI classes with forced initialization to ensure static fields are set.
     */
    private void initializeWPIClasses() {
        // Class.forName with initialize set to true runs each class's static initializers through
        // this class's loader. The classes are loaded in a fixed order, ending with
        // RepositoryManager, so their static state exists before getInstance is called. An
        // exception anywhere in this block skips the remaining steps and leaves the manager fields
        // as they were.
        try {
            System.out.println("🔧 INITIALIZING WPI CLASSES WITH FORCED STATIC INITIALIZATION");
            
            // STEP 1: Force WpiUtils static initialization
            Class<?> wpiUtilsClass = Class.forName("com.dalvinia.WpiUtils", 
                true, getClass().getClassLoader());
            System.out.println("✅ WpiUtils class loaded: " + wpiUtilsClass);
            
            // Try to force initialization by accessing any static method or field
            try {
                // Only NoSuchMethodException is caught here. An access or invocation failure from
                // getVersion escapes to the outer catch and aborts the whole initialization, which
                // leaves repositoryManagerInstance null.
                Method getVersionMethod = wpiUtilsClass.getMethod("getVersion");
                if (getVersionMethod != null) {
                    Object version = getVersionMethod.invoke(null);
                    System.out.println("✅ WpiUtils version: " + version);
                }
            } catch (NoSuchMethodException e) {
                // Try alternative approach - access any static field to trigger init
                try {
                    // Reads just the first static field it finds and then breaks.
                    // getDeclaredFields returns fields in no guaranteed order, so which field is
                    // touched may vary. A failure on that field is only logged.
                    Field[] fields = wpiUtilsClass.getDeclaredFields();
                    for (Field field : fields) {
                        if (Modifier.isStatic(field.getModifiers())) {
                            field.setAccessible(true);
                            field.get(null); // Access any static field to force class initialization
                            System.out.println("✅ Accessed static field to force initialization: " + field.getName());
                            break;
                        }
                    }
                } catch (Exception fieldEx) {
                    System.out.println("⚠️ Could not access static fields: " + fieldEx.getMessage());
                }
            }
            
            // STEP 2: Force TrainerFile class loading
            Class<?> trainerFileClass = Class.forName("com.aldelix.trainer.model.TrainerFile", 
                true, getClass().getClassLoader());
            // The class references are only logged and never kept. Loading them here simply makes
            // their static initialization happen before RepositoryManager is loaded and asked for
            // its instance.
            System.out.println("✅ TrainerFile class loaded: " + trainerFileClass);
            
            // STEP 3: Force Repository class loading
            Class<?> repositoryClass = Class.forName("com.dalvinia.repository.Repository", 
                true, getClass().getClassLoader());
            System.out.println("✅ Repository class loaded: " + repositoryClass);
            
            // STEP 4: Load WptRepository class
            Class<?> wptRepositoryClass = Class.forName("com.dalvinia.repository.WptRepository", 
                true, getClass().getClassLoader());
            System.out.println("✅ WptRepository class loaded: " + wptRepositoryClass);
            
            // STEP 5: Initialize RepositoryManager
            repositoryManagerClass = Class.forName("com.dalvinia.repository.RepositoryManager", 
                true, getClass().getClassLoader());
            
            // Get the singleton instance
            repositoryManagerInstance = repositoryManagerClass.getMethod("getInstance").invoke(null);
            // getInstance was invoked with a null target, so it must be a static method. A missing
            // method or an exception from it lands in the outer catch and leaves the instance
            // field unset.
            System.out.println("✅ RepositoryManager instance created: " + repositoryManagerInstance);
            
            // Verify the RepositoryManager is properly initialized by testing a method
            try {
                // This check only logs. A failure here does not clear the instance, so later calls
                // still use it.
                Method getRepoListMethod = repositoryManagerClass.getMethod("getRepositoryList");
                Object repoList = getRepoListMethod.invoke(repositoryManagerInstance);
                System.out.println("✅ RepositoryManager appears fully initialized, repository list: " + repoList);
            } catch (Exception e) {
                System.out.println("⚠️ Could not verify RepositoryManager state: " + e.getMessage());
            }
            
            System.out.println("✅ WPI INITIALIZATION COMPLETE");
            
        } catch (Exception e) {
            // After this catch the manager fields may be null or half set. Later reflective calls
            // either treat a null instance as "WPI not available" or fail and are wrapped by the
            // callers.
            System.err.println("❌ ERROR: Could not initialize WPI classes: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Repositories are keyed by File.getAbsolutePath, which does not resolve "..", "." or symbolic
     * links, so two spellings of one file are separate keys. The steps run in a fixed order:
     * reject duplicates, clear WPI's own copy, validate the file, open it, track it, extract data,
     * then notify.
     */
    @Override
    public Repository openRepository(String repositoryPath, boolean readOnly, IProgressMonitor monitor) 
            throws RepositoryException {
        // A null or blank path is reported as FILE_NOT_FOUND and carries the path exactly as the
        // caller passed it, before normalization.
        if (repositoryPath == null || repositoryPath.trim().isEmpty()) {
            throw new RepositoryException("Repository path cannot be null or empty", 
                RepositoryException.ErrorType.FILE_NOT_FOUND, repositoryPath);
        }
        
        String normalizedPath = new File(repositoryPath).getAbsolutePath();
        
        // Check if already open in our tracking
        Repository existingRepo = openRepositories.get(normalizedPath);
        // Only paths tracked in this instance's map count as already open here. A repository that
        // the WPI singleton holds but this map does not is handled by the block below instead.
        if (existingRepo != null) {
            throw new RepositoryException("Repository is already open", 
                RepositoryException.ErrorType.ALREADY_OPEN, normalizedPath);
        }
        
        // Check if already open in WPI's singleton state
        if (isRepositoryOpenInWPI(normalizedPath)) {
            // The WPI singleton can still hold this path from an earlier session that this
            // instance never tracked. It is closed first so the reopen below starts from a clean
            // state.
            System.out.println("⚠️ Repository already open in WPI singleton - attempting to close it first");
            
            // Try to close the existing WPI repository to reset state
            try {
                // Any failure while closing, including a missing getRepository method, is only
                // logged. The short pause before re-checking runs only when the close call returns
                // normally.
                closeWPIRepositoryByPath(normalizedPath);
                // Small delay after closing
                Thread.sleep(200);
            } catch (Exception e) {
                System.out.println("⚠️ Could not close existing WPI repository: " + e.getMessage());
                // Continue anyway - the repository might still open successfully
            }
            
            // Re-check if it's still open
            if (isRepositoryOpenInWPI(normalizedPath)) {
                // Opening goes ahead even if WPI still reports the path open. Whether that
                // succeeds is left to openWPIRepository.
                System.out.println("⚠️ Repository still open in WPI after close attempt - will try to open anyway");
            }
        }
        
        // The file checks come after the WPI reset, so a path that fails validation may already
        // have caused a close inside WPI.
        if (!validateRepositoryPath(normalizedPath)) {
            throw new RepositoryException("Repository file not found or not readable", 
                RepositoryException.ErrorType.FILE_NOT_FOUND, normalizedPath);
        }
        
        // The 100 progress units are split evenly: 50 for opening through WPI and 50 for
        // extracting test results and profiles.
        SubMonitor subMonitor = SubMonitor.convert(monitor, "Opening repository: " + new File(normalizedPath).getName(), 100);
        
        try {
            // Open the repository using WPI's RepositoryManager
            Object wpiRepository = openWPIRepository(normalizedPath, readOnly, subMonitor.newChild(50));
            
            // Create our wrapper
            String repositoryName = extractRepositoryName(normalizedPath);
            // The Repository keeps the absolute path, the name without its last extension, the
            // read-only flag and the raw WPI object. For example, "/data/run1.wpt" gives the name
            // "run1".
            Repository repository = new Repository(normalizedPath, repositoryName, readOnly, wpiRepository);
            
            // Track the open repository
            openRepositories.put(normalizedPath, repository);
            
            // Extract test results and load profiles; failures are only logged
            try {
                // Extraction is done only to check the data: the lists it builds are logged as
                // counts and then dropped. A RepositoryException here leaves the repository
                // tracked and still fires repositoryOpened, so callers may get an open repository
                // whose data fails on later extraction.
                extractRepositoryData(repository, subMonitor.newChild(50));
            } catch (RepositoryException e) {
                // Log the error but don't fail the repository opening
                System.out.println("⚠️ Warning: Repository data extraction failed: " + e.getMessage());
                System.out.println("⚠️ Repository opened but data will need to be extracted on-demand");
            }
            
            // Listeners are notified after the map entry exists, so a listener that calls
            // getRepository or getOpenRepositories during the callback sees the new repository.
            notifyRepositoryOpened(repository);
            return repository;
            
        } catch (RepositoryException e) {
            // A RepositoryException from openWPIRepository is thrown before anything is added to
            // the map. Listeners receive the same exception object that the caller gets.
            notifyRepositoryError(normalizedPath, e);
            throw e;
        } catch (Exception e) {
            // Any other Exception in the open sequence is wrapped as WPI_INTEGRATION_ERROR with
            // the original as cause, reported to listeners, and thrown.
            RepositoryException repoEx = new RepositoryException(
                "Failed to open repository: " + e.getMessage(), 
                RepositoryException.ErrorType.WPI_INTEGRATION_ERROR, normalizedPath, e);
            notifyRepositoryError(normalizedPath, repoEx);
            throw repoEx;
        } finally {
            // done is called in finally, so the monitor is completed on success, on failure and on
            // cancellation alike.
            subMonitor.done();
        }
    }
    
    /**
     * Delegates with the read-only flag set to true. Validation, duplicate checks and errors are
     * those of openRepository.
     */
    @Override
    public Repository openRepositoryReadOnly(String repositoryPath, IProgressMonitor monitor) 
            throws RepositoryException {
        return openRepository(repositoryPath, true, monitor);
    }
    
    /**
     * A null path returns silently, while an unknown path throws NOT_OPEN. The entry is removed
     * from the map before WPI is asked to close it, so if two threads close the same path, only
     * one of them gets the Repository.
     */
    @Override
    public void closeRepository(String repositoryPath) throws RepositoryException {
        if (repositoryPath == null) {
            return;
        }
        
        String normalizedPath = new File(repositoryPath).getAbsolutePath();
        Repository repository = openRepositories.remove(normalizedPath);
        
        if (repository == null) {
            throw new RepositoryException("Repository is not open", 
                RepositoryException.ErrorType.NOT_OPEN, normalizedPath);
        }
        
        try {
            // Close using WPI's RepositoryManager
            closeWPIRepository(repository.getWpiRepository());
            // notifyRepositoryClosed catches listener exceptions itself. A faulty listener
            // therefore cannot reach the catch below, which would put the repository back.
            notifyRepositoryClosed(normalizedPath);
        } catch (Exception e) {
            // Put it back in case of failure
            openRepositories.put(normalizedPath, repository);
            // The entry was restored first, so after a failed close the repository still counts as
            // open and the caller can retry. The failure is sent to listeners and also thrown.
            RepositoryException repoEx = new RepositoryException(
                "Failed to close repository: " + e.getMessage(), 
                RepositoryException.ErrorType.WPI_INTEGRATION_ERROR, normalizedPath, e);
            notifyRepositoryError(normalizedPath, repoEx);
            throw repoEx;
        }
    }
    
    /**
     * Works on a copy of the keys, so closing entries does not disturb the iteration, and one
     * failure does not stop the others. For example, if two of five closes fail, the thrown
     * message has two lines starting with "- ". Each of those failures was also already sent to
     * listeners by closeRepository.
     */
    @Override
    public void closeAllRepositories() throws RepositoryException {
        List<String> pathsToClose = new ArrayList<>(openRepositories.keySet());
        List<Exception> errors = new ArrayList<>();
        
        for (String path : pathsToClose) {
            try {
                closeRepository(path);
            } catch (Exception e) {
                errors.add(e);
            }
        }
        
        if (!errors.isEmpty()) {
            StringBuilder message = new StringBuilder("Failed to close some repositories:");
            for (Exception error : errors) {
                message.append("\n  - ").append(error.getMessage());
            }
            throw new RepositoryException(message.toString(), 
                RepositoryException.ErrorType.INTERNAL_ERROR, null);
        }
    }
    
    @Override
    public List<Repository> getOpenRepositories() {
        // Returns a read-only snapshot. Repositories opened or closed later are not reflected, and
        // callers cannot change the map through it.
        return Collections.unmodifiableList(new ArrayList<>(openRepositories.values()));
    }
    
    /**
     * Returns true only when this instance tracks the path and the WPI singleton also reports it
     * open. If the WPI check fails or throws, the result is false even for a tracked path, so
     * getRepository may still return a Repository for it.
     */
    @Override
    public boolean isRepositoryOpen(String repositoryPath) {
        if (repositoryPath == null) {
            return false;
        }
        
        String normalizedPath = new File(repositoryPath).getAbsolutePath();
        
        // Check our local tracking first
        if (!openRepositories.containsKey(normalizedPath)) {
            return false;
        }
        
        // Also check WPI's singleton state
        return isRepositoryOpenInWPI(normalizedPath);
    }
    
    @Override
    public Repository getRepository(String repositoryPath) {
        // Unlike isRepositoryOpen, this lookup consults only the local map and never the WPI
        // singleton.
        if (repositoryPath == null) {
            return null;
        }
        
        String normalizedPath = new File(repositoryPath).getAbsolutePath();
        return openRepositories.get(normalizedPath);
    }
    
    /**
     * The result is built by installing the trainer file, invoking getTestResultList, and wrapping
     * each element in a TestResult. Trainer-file problems of several kinds end in an empty list
     * rather than an exception. Any other failure, apart from a RepositoryException, is wrapped as
     * DATA_EXTRACTION_ERROR.
     */
    @Override
    public List<TestResult> extractTestResults(Repository repository, IProgressMonitor monitor) 
            throws RepositoryException {
        if (repository == null) {
            throw new RepositoryException("Repository cannot be null", 
                RepositoryException.ErrorType.INTERNAL_ERROR, null);
        }
        
        SubMonitor subMonitor = SubMonitor.convert(monitor, "Extracting test results", 100);
        
        try {
            List<TestResult> testResults = new ArrayList<>();
            
            // Get test results from WPI repository using reflection
            Object wpiRepository = repository.getWpiRepository();
            
            // DIAGNOSTIC: Check repository type and state
            System.out.println("🔍 EXTRACT TEST RESULTS DEBUG:");
            System.out.println("🔍 Repository: " + repository.getPath());
            // A Repository without a WPI object fails here with a NullPointerException. The outer
            // catch turns it into DATA_EXTRACTION_ERROR.
            System.out.println("🔍 WPI Repository class: " + wpiRepository.getClass().getName());
            
            // Ensure TrainerFile is initialized before calling getTestResultList()
            boolean trainerFileFixed = ensureTrainerFileInitialized(wpiRepository);
            // If the trainer file cannot be installed, the method returns the same kind of empty
            // list that an empty repository would produce, and records no error.
            if (!trainerFileFixed) {
                System.out.println("⚠️ Repository not properly initialized - returning empty test results list");
                // Return empty list instead of failing
                return testResults;
            }
            
            // Get the test result list from the repository
            Object testResultList;
            try {
                System.out.println("🔍 About to call getTestResultList()...");
                // Method.invoke wraps anything the target throws in an InvocationTargetException.
                // That is why the checks below look at getCause and walk the whole chain, not just
                // the top exception.
                testResultList = wpiRepository.getClass().getMethod("getTestResultList").invoke(wpiRepository);
                System.out.println("✅ getTestResultList() succeeded");
            } catch (Exception e) {
                // DIAGNOSTIC: Log the actual exception details
                System.out.println("❌ getTestResultList() failed: " + e.getClass().getName());
                System.out.println("❌ Exception message: " + e.getMessage());
                if (e.getCause() != null) {
                    System.out.println("❌ Cause: " + e.getCause().getClass().getName());
                    System.out.println("❌ Cause message: " + e.getCause().getMessage());
                }
                
                // Handle NullPointerException in _trainer_file specifically
                if (e.getCause() instanceof NullPointerException) {
                    String causeMessage = e.getCause().getMessage();
                    if (causeMessage != null && (causeMessage.contains("_trainer_file") || causeMessage.contains("TrainerFile"))) {
                        System.out.println("⚠️ getTestResultList failed due to _trainer_file being null - returning empty list");
                        return testResults; // Return empty list instead of failing
                    }
                }
                
                // Check if this is the specific NullPointerException pattern we see
                if (e instanceof NullPointerException) {
                    String message = e.getMessage();
                    if (message != null && (message.contains("_trainer_file") || message.contains("TrainerFile"))) {
                        System.out.println("⚠️ getTestResultList failed due to TrainerFile issue - returning empty list");
                        return testResults;
                    }
                }
                
                // Check for any exception related to TrainerFile initialization
                Throwable current = e;
                // Walks every cause until null and also accepts "getLoadtestResults" in a message.
                // For example, an InvocationTargetException with a null message whose cause says
                // "TrainerFile missing" matches on the second link and returns the empty list.
                while (current != null) {
                    String msg = current.getMessage();
                    if (msg != null && (msg.contains("_trainer_file") || msg.contains("TrainerFile") || 
                                      msg.contains("getLoadtestResults"))) {
                        System.out.println("⚠️ getTestResultList failed due to TrainerFile initialization issue - returning empty list");
                        System.out.println("⚠️ Exception in chain: " + current.getClass().getName() + " - " + msg);
                        return testResults;
                    }
                    current = current.getCause();
                }
                
                // Re-throw other exceptions
                System.out.println("❌ Re-throwing exception as it's not a _trainer_file issue");
                // Exceptions that match none of the tests go on to the outer catch, which wraps
                // them as DATA_EXTRACTION_ERROR with this repository's path.
                throw e;
            }
            
            // A null or non-List result yields an empty list without an error.
            if (testResultList instanceof List) {
                @SuppressWarnings("unchecked")
                List<Object> wpiResults = (List<Object>) testResultList;
                
                for (int i = 0; i < wpiResults.size(); i++) {
                    // Cancellation is checked before each element. The CANCELLED exception passes
                    // unchanged through the RepositoryException catch below, and results gathered
                    // so far are dropped.
                    if (subMonitor.isCanceled()) {
                        throw new RepositoryException("Operation was cancelled", 
                            RepositoryException.ErrorType.CANCELLED, repository.getPath());
                    }
                    
                    Object wpiResult = wpiResults.get(i);
                    String name = extractTestResultName(wpiResult);
                    // An id is the element's position as a string, "0", "1" and so on. It
                    // therefore matches the order of getTestResultList at extraction time.
                    String id = String.valueOf(i);
                    
                    TestResult testResult = new TestResult(name, id, wpiResult);
                    testResults.add(testResult);
                    
                    // Uses integer division, so 3 results report 33 units each (99 in total), and
                    // more than 100 results report 0 each. The loop runs only when the size is
                    // above zero, and done in finally completes the monitor.
                    subMonitor.worked(100 / wpiResults.size());
                }
            }
            
            return testResults;
            
        } catch (RepositoryException e) {
            throw e;
        } catch (Exception e) {
            throw new RepositoryException("Failed to extract test results: " + e.getMessage(), 
                RepositoryException.ErrorType.DATA_EXTRACTION_ERROR, repository.getPath(), e);
        } finally {
            subMonitor.done();
        }
    }
    
    /**
     * Follows the same steps as extractTestResults, but reports no progress and filters out blank
     * names. Because the single catch takes every Exception, all failures outside the empty-list
     * cases come out as DATA_EXTRACTION_ERROR.
     */
    @Override
    public List<String> extractLoadProfiles(Repository repository, IProgressMonitor monitor) 
            throws RepositoryException {
        if (repository == null) {
            throw new RepositoryException("Repository cannot be null", 
                RepositoryException.ErrorType.INTERNAL_ERROR, null);
        }
        
        try {
            List<String> profiles = new ArrayList<>();
            
            // Get load profiles from WPI repository using reflection
            Object wpiRepository = repository.getWpiRepository();
            
            // DIAGNOSTIC: Check repository type and state
            System.out.println("🔍 EXTRACT LOAD PROFILES DEBUG:");
            System.out.println("🔍 Repository: " + repository.getPath());
            
            // Ensure TrainerFile is initialized before calling getProfileList()
            boolean trainerFileFixed = ensureTrainerFileInitialized(wpiRepository);
            if (!trainerFileFixed) {
                System.out.println("⚠️ Repository not properly initialized - returning empty profiles list");
                // Return empty list instead of failing
                return profiles;
            }
            
            // Get the profile list from the repository
            Object profileList;
            try {
                System.out.println("🔍 About to call getProfileList()...");
                // Failures from getProfileList go through the same three tests as for test
                // results, with the trainer-file messages as the marker.
                profileList = wpiRepository.getClass().getMethod("getProfileList").invoke(wpiRepository);
                System.out.println("✅ getProfileList() succeeded");
            } catch (Exception e) {
                // DIAGNOSTIC: Log the actual exception details
                System.out.println("❌ getProfileList() failed: " + e.getClass().getName());
                System.out.println("❌ Exception message: " + e.getMessage());
                if (e.getCause() != null) {
                    System.out.println("❌ Cause: " + e.getCause().getClass().getName());
                    System.out.println("❌ Cause message: " + e.getCause().getMessage());
                }
                
                // Handle NullPointerException in _trainer_file specifically
                if (e.getCause() instanceof NullPointerException) {
                    String causeMessage = e.getCause().getMessage();
                    if (causeMessage != null && (causeMessage.contains("_trainer_file") || causeMessage.contains("TrainerFile"))) {
                        System.out.println("⚠️ getProfileList failed due to _trainer_file being null - returning empty list");
                        return profiles; // Return empty list instead of failing
                    }
                }
                
                // Check if this is the specific NullPointerException pattern we see
                if (e instanceof NullPointerException) {
                    String message = e.getMessage();
                    if (message != null && (message.contains("_trainer_file") || message.contains("TrainerFile"))) {
                        System.out.println("⚠️ getProfileList failed due to TrainerFile issue - returning empty list");
                        return profiles;
                    }
                }
                
                // Check for any exception related to TrainerFile initialization
                Throwable current = e;
                while (current != null) {
                    String msg = current.getMessage();
                    if (msg != null && (msg.contains("_trainer_file") || msg.contains("TrainerFile") || 
                                      msg.contains("getProfileList"))) {
                        System.out.println("⚠️ getProfileList failed due to TrainerFile initialization issue - returning empty list");
                        System.out.println("⚠️ Exception in chain: " + current.getClass().getName() + " - " + msg);
                        return profiles;
                    }
                    current = current.getCause();
                }
                
                // Re-throw other exceptions
                System.out.println("❌ Re-throwing exception as it's not a _trainer_file issue");
                throw e;
            }
            
            // A null or non-List result gives an empty list. Null and blank names are skipped, but
            // duplicate names are kept in WPI's order.
            if (profileList instanceof List) {
                @SuppressWarnings("unchecked")
                List<Object> wpiProfiles = (List<Object>) profileList;
                
                for (Object profile : wpiProfiles) {
                    // If the profile has no callable getName, its toString is used instead. A
                    // getName that returns null yields null, and that profile is skipped.
                    String profileName = extractProfileName(profile);
                    if (profileName != null && !profileName.trim().isEmpty()) {
                        profiles.add(profileName);
                    }
                }
            }
            
            return profiles;
            
        } catch (Exception e) {
            // The original exception is kept as the cause, and the repository path is attached for
            // listeners and callers.
            throw new RepositoryException("Failed to extract load profiles: " + e.getMessage(), 
                RepositoryException.ErrorType.DATA_EXTRACTION_ERROR, repository.getPath(), e);
        }
    }
    
    /**
     * A path is accepted only when it is non-blank, names an existing readable regular file, and
     * ends in .wpt or .wptx, compared in lower case. For example, "Run.WPTX" passes, while
     * "run.wpt.bak" and a directory named "x.wpt" fail. The file's contents are never inspected.
     */
    @Override
    public boolean validateRepositoryPath(String repositoryPath) {
        if (repositoryPath == null || repositoryPath.trim().isEmpty()) {
            return false;
        }
        
        File file = new File(repositoryPath);
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            return false;
        }
        
        // Check file extension
        String name = file.getName().toLowerCase();
        if (!name.endsWith(".wpt") && !name.endsWith(".wptx")) {
            return false;
        }
        
        return true;
    }
    
    @Override
    public Map<String, Object> getRepositoryMetadata(String repositoryPath) throws RepositoryException {
        // The path only has to pass the file checks; the repository does not need to be open.
        if (!validateRepositoryPath(repositoryPath)) {
            throw new RepositoryException("Invalid repository path", 
                RepositoryException.ErrorType.FILE_NOT_FOUND, repositoryPath);
        }
        
        File file = new File(repositoryPath);
        Map<String, Object> metadata = new HashMap<>();
        
        // Size is in bytes and lastModified is in epoch milliseconds, as File reports them. For
        // "Run.WPTX", the extension is "wptx" and compressed is true, because both are derived
        // from the lower-cased name.
        metadata.put("name", file.getName());
        metadata.put("path", file.getAbsolutePath());
        metadata.put("size", file.length());
        metadata.put("lastModified", file.lastModified());
        metadata.put("extension", getFileExtension(file.getName()));
        metadata.put("compressed", file.getName().toLowerCase().endsWith(".wptx"));
        
        return metadata;
    }
    
    @Override
    public void addRepositoryListener(IRepositoryListener listener) {
        // Null is ignored, but the same listener can be added twice and will then be notified
        // twice.
        if (listener != null) {
            listeners.add(listener);
        }
    }
    
    @Override
    public void removeRepositoryListener(IRepositoryListener listener) {
        // List.remove drops only the first matching entry. A listener added twice stays registered
        // once after one removal.
        listeners.remove(listener);
    }
    
    /**
     * Open a repository using WPI's RepositoryManager.
     */
    private Object openWPIRepository(String repositoryPath, boolean readOnly, IProgressMonitor monitor) 
            throws RepositoryException {
        
        // Checked before anything else, so without WPI classes no lock file is touched and
        // WPI_INTEGRATION_ERROR is thrown.
        if (repositoryManagerClass == null || repositoryManagerInstance == null) {
            throw new RepositoryException("WPI classes not available", 
                RepositoryException.ErrorType.WPI_INTEGRATION_ERROR, repositoryPath);
        }
        
        try {
            // Delete a stale lock file before opening
            File mainLockFile = new File(repositoryPath + ".lock");
            if (mainLockFile.exists()) {
                // Age is computed in whole minutes by integer division. A lock modified 90 minutes
                // ago gives 5,400,000 ms, which is 90 minutes, so it is deleted; one exactly 60
                // minutes old is kept. A failed delete only skips the success message.
                long ageMs = System.currentTimeMillis() - mainLockFile.lastModified();
                long ageMinutes = ageMs / 60000;
                
                // If lock is older than 1 hour, consider it stale
                if (ageMinutes > 60) {
                    System.out.println("⚠️ Found stale lock file (age: " + ageMinutes + " minutes)");
                    if (mainLockFile.delete()) {
                        System.out.println("🗑️ Deleted stale lock file successfully");
                    }
                }
            }
            
            Object wpiRepository = null;
            
            // Try to use WPIInitializer first (OSGi-compatible)
            try {
                // The catch also takes NoClassDefFoundError, an Error rather than an Exception, so
                // a missing WPIInitializer class still falls back to the reflective open.
                wpiRepository = WPIInitializer.openRepository(repositoryPath);
                System.out.println("✅ Repository opened using WPIInitializer (hybrid approach)");
            } catch (Exception | NoClassDefFoundError e) {
                // Fall back to pure reflection if WPIInitializer fails
                System.out.println("⚠️ WPIInitializer not available, using pure reflection: " + e.getMessage());
                
                // Use pure reflection as fallback
                Method openMethod = repositoryManagerClass.getMethod("openRepository", String.class);
                // Neither route receives the read-only flag; it is applied after opening, through
                // setReadOnly.
                wpiRepository = openMethod.invoke(repositoryManagerInstance, repositoryPath);
                System.out.println("✅ Repository opened using pure reflection");
            }
            
            // DIAGNOSTIC: Check what we actually got from WPI
            System.out.println("🔍 NEW REPO MANAGER DEBUG:");
            System.out.println("🔍 Repository opened: " + repositoryPath);
            System.out.println("🔍 Repository class: " + (wpiRepository != null ? wpiRepository.getClass().getName() : "NULL"));
            
            // A null result is reported as WPI_INTEGRATION_ERROR instead of surfacing later as a
            // NullPointerException.
            if (wpiRepository == null) {
                throw new RepositoryException("Failed to open repository - WPI returned null", 
                    RepositoryException.ErrorType.WPI_INTEGRATION_ERROR, repositoryPath);
            }
            
            // DIAGNOSTIC: Check the _trainer_file field state immediately after opening
            try {
                // getDeclaredField searches only the runtime class, not its superclasses, so a
                // field declared higher up ends in the logging catch. Apart from whatever getName
                // does, this block changes no state.
                Field trainerFileField = wpiRepository.getClass().getDeclaredField("_trainer_file");
                trainerFileField.setAccessible(true);
                Object trainerFile = trainerFileField.get(wpiRepository);
                System.out.println("🔍 _trainer_file immediately after opening: " + trainerFile);
                
                if (trainerFile == null) {
                    System.out.println("⚠️ _trainer_file is null - attempting to force initialization");
                    
                    // Calling getName() may trigger TrainerFile initialization
                    try {
                        Method getNameMethod = wpiRepository.getClass().getMethod("getName");
                        Object name = getNameMethod.invoke(wpiRepository);
                        System.out.println("🔍 Called getName(): " + name);
                        
                        // Re-check the _trainer_file field after calling getName()
                        trainerFile = trainerFileField.get(wpiRepository);
                        System.out.println("🔍 _trainer_file after getName(): " + trainerFile);
                    } catch (Exception ex) {
                        System.out.println("⚠️ Could not call getName(): " + ex.getMessage());
                    }
                }
            } catch (Exception e) {
                System.out.println("🔍 Could not access _trainer_file: " + e.getMessage());
            }
            
            // Configure the repository based on read-only flag
            if (readOnly) {
                // setReadOnly is optional: a missing method or a failing call is logged and the
                // repository is still returned.
                try {
                    // Try to set read-only mode if available
                    Method setReadOnlyMethod = wpiRepository.getClass().getMethod("setReadOnly", boolean.class);
                    setReadOnlyMethod.invoke(wpiRepository, true);
                    System.out.println("✅ Set repository to read-only mode");
                } catch (Exception e) {
                    // Read-only configuration not available, continue anyway
                    System.out.println("⚠️ Could not set read-only mode: " + e.getMessage());
                }
            }
            
            return wpiRepository;
            
        } catch (Exception e) {
            // Report the cause of wrapped runtime exceptions directly
            if (e.getCause() instanceof RuntimeException) {
                // When the cause is a RuntimeException, for example one thrown inside WPI and
                // wrapped by invoke, the cause's message and the cause itself are reported. This
                // keeps the reflection wrapper out of the error.
                throw new RepositoryException("WPI repository error: " + e.getCause().getMessage(), 
                    RepositoryException.ErrorType.WPI_INTEGRATION_ERROR, repositoryPath, e.getCause());
            }
            throw new RepositoryException("Failed to open WPI repository: " + e.getMessage(), 
                RepositoryException.ErrorType.WPI_INTEGRATION_ERROR, repositoryPath, e);
        }
    }
    
    /**
     * Extract test results and load profiles from a repository and log how many were found.
     * 
     * @param repository The repository to extract data from
     * @param monitor Progress monitor for the operation
     * @throws RepositoryException if data extraction fails
     */
    private void extractRepositoryData(Repository repository, IProgressMonitor monitor) throws RepositoryException {
        // Gives 70 progress units to test results and 30 to profiles. Both extractors already turn
        // trainer-file problems into empty lists, so anything reaching the catch is another
        // failure; it is logged and rethrown to openRepository.
        SubMonitor subMonitor = SubMonitor.convert(monitor, "Extracting repository data", 100);
        
        try {
            System.out.println("🔍 EXTRACTING REPOSITORY DATA for: " + repository.getPath());
            
            // Extract test results
            List<TestResult> testResults = extractTestResults(repository, subMonitor.newChild(70));
            System.out.println("✅ Extracted " + testResults.size() + " test results");
            
            // Extract load profiles
            List<String> loadProfiles = extractLoadProfiles(repository, subMonitor.newChild(30));
            System.out.println("✅ Extracted " + loadProfiles.size() + " load profiles");
            
        } catch (RepositoryException e) {
            System.out.println("❌ Repository data extraction failed: " + e.getMessage());
            throw e;
        } finally {
            subMonitor.done();
        }
    }
    
    /**
     * Close a repository using WPI's RepositoryManager.
     */
    private void closeWPIRepository(Object wpiRepository) throws Exception {
        // Only a missing close method triggers the manager fallback. An exception thrown by close
        // itself, or an access failure, propagates to the caller unchanged. getMethod for
        // closeWithoutSave needs a parameter declared exactly as Object.
        if (wpiRepository == null) {
            return;
        }
        
        try {
            // Prefer repository.close() over RepositoryManager.closeWithoutSave()
            Method closeMethod = wpiRepository.getClass().getMethod("close");
            closeMethod.invoke(wpiRepository);
            System.out.println("✅ Closed repository using repository.close()");
            
        } catch (NoSuchMethodException e) {
            // Fall back to RepositoryManager.closeWithoutSave if close() doesn't exist
            if (repositoryManagerInstance == null) {
                // This check covers the fallback route only; calling close on the repository
                // object does not need the manager.
                throw new Exception("Cannot close repository: RepositoryManager not initialized");
            }
            
            try {
                Method closeMethod = repositoryManagerClass.getMethod("closeWithoutSave", Object.class);
                closeMethod.invoke(repositoryManagerInstance, wpiRepository);
                System.out.println("✅ Closed repository using RepositoryManager.closeWithoutSave()");
                
            } catch (Exception managerEx) {
                throw new Exception("Failed to close repository: " + managerEx.getMessage(), managerEx);
            }
        }
    }
    
    /**
     * Close a repository by path to reset WPI's singleton state.
     */
    private void closeWPIRepositoryByPath(String repositoryPath) throws Exception {
        // getMethod or invoke failures propagate. The only caller, openRepository, logs them and
        // continues the open. When WPI returns no repository for the path, nothing is closed.
        if (repositoryManagerInstance == null || repositoryPath == null) {
            return;
        }
        
        // Try to get the repository from WPI's RepositoryManager
        Method getRepoMethod = repositoryManagerClass.getMethod("getRepository", String.class);
        Object repo = getRepoMethod.invoke(repositoryManagerInstance, repositoryPath);
        
        if (repo != null) {
            // Close it using our standard method
            closeWPIRepository(repo);
        }
    }
    
    /**
     * Ensure WPI trainer file is initialized.
     * Loads trainer.jar from the WPI core bundle, falling back to local file locations.
     */
    private boolean ensureTrainerFileInitialized(Object wpiRepository) {
        // Synchronized on the class because sTrainerFile is static and shared by all instances.
        // The sources are tried in order: the cached file, then trainer.jar from the WPI core
        // bundle, then local files. Each path through the method ends in setWPITrainerFile, so the
        // result is whether the static field was installed.
        System.out.println("🔧 Ensuring WPI trainer file initialization...");
        
        synchronized (RepositoryManagerImpl.class) {
            // If sTrainerFile is already initialized, just set it on TrainerFile
            if (sTrainerFile != null && sTrainerFile.exists()) {
                System.out.println("✅ Trainer file already initialized: " + sTrainerFile.getAbsolutePath());
                return setWPITrainerFile(sTrainerFile);
            }
            
            System.out.println("⚠️ Trainer file not initialized - attempting OSGi bundle resource loading");
            
            try {
                // Get the WPI core bundle
                Bundle wpiBundle = Platform.getBundle(WPI_CORE_BUNDLE_ID);
                // Platform.getBundle returns null when no bundle with that symbolic name is
                // present, which moves the search to the local fallback paths.
                if (wpiBundle == null) {
                    System.out.println("❌ Could not find WPI core bundle: " + WPI_CORE_BUNDLE_ID);
                    return fallbackTrainerFileInitialization();
                }
                
                System.out.println("✅ Found WPI bundle: " + wpiBundle.getSymbolicName());
                
                // Get trainer.jar URL from the bundle
                URL trainerJarUrl = wpiBundle.getEntry("trainer.jar");
                // Bundle.getEntry resolves paths against the bundle root and returns null when an
                // entry is absent. The first listed path repeats the lookup just made, so the real
                // extra candidates are the last three.
                if (trainerJarUrl == null) {
                    // Try alternative paths
                    String[] trainerPaths = {
                        "trainer.jar",
                        "lib/trainer.jar", 
                        "WEB-INF/lib/trainer.jar",
                        "resources/trainer.jar"
                    };
                    
                    for (String path : trainerPaths) {
                        trainerJarUrl = wpiBundle.getEntry(path);
                        if (trainerJarUrl != null) {
                            System.out.println("✅ Found trainer.jar at: " + path);
                            break;
                        }
                    }
                }
                
                if (trainerJarUrl == null) {
                    System.out.println("❌ Could not find trainer.jar in WPI bundle");
                    return fallbackTrainerFileInitialization();
                }
                
                // Extract trainer.jar to a temporary file
                sTrainerFile = createTemporaryTrainerFile(trainerJarUrl);
                // The static is assigned before the null check, so a failed copy leaves the cache
                // empty and the next call tries the bundle again.
                if (sTrainerFile == null) {
                    System.out.println("❌ Failed to create temporary trainer file");
                    return fallbackTrainerFileInitialization();
                }
                
                System.out.println("✅ Trainer file extracted to: " + sTrainerFile.getAbsolutePath());
                
                // The extracted file stays cached even if installing the field fails, so later
                // calls skip the bundle and retry only the installation.
                return setWPITrainerFile(sTrainerFile);
                
            } catch (Exception e) {
                System.out.println("❌ OSGi bundle resource loading failed: " + e.getMessage());
                e.printStackTrace();
                // Any bundle or URL error, including a runtime failure from the platform, moves
                // the search to the local paths instead of failing the extraction.
                return fallbackTrainerFileInitialization();
            }
        }
    }
    
    /**
     * Copy trainer.jar from the bundle URL into a temporary file.
     */
    private File createTemporaryTrainerFile(URL trainerJarUrl) {
        try {
            // createTempFile picks a unique name such as trainer123.jar in the default temp
            // directory. deleteOnExit removes the file only when the JVM shuts down normally.
            File tempFile = File.createTempFile("trainer", ".jar");
            tempFile.deleteOnExit();
            
            try (InputStream inputStream = trainerJarUrl.openStream();
                 OutputStream outputStream = new FileOutputStream(tempFile)) {
                
                // Copy the JAR bytes unchanged
                byte[] buffer = new byte[8192];
                int bytesRead;
                // read returns -1 at end of stream, and only bytesRead bytes are written because
                // the last chunk is usually short. A 20,000-byte jar is copied as 8192, 8192 and
                // 3616 bytes. The streams are closed before the logged length is read, so the
                // logged size covers every byte.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
            
            System.out.println("✅ Trainer file extracted: " + tempFile.getAbsolutePath() + 
                " (" + tempFile.length() + " bytes)");
            
            return tempFile;
            
        } catch (IOException e) {
            // Returns null on any I/O error. A partly written temp file is still scheduled for
            // deletion at exit.
            System.out.println("❌ Failed to extract trainer file: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Set WPI TrainerFile._trainer_file static field via reflection.
     */
    private boolean setWPITrainerFile(File trainerFile) {
        // Single-argument Class.forName uses this class's loader and initializes the class. The
        // field is looked up under several names, a TrainerFile is built through a public
        // constructor that takes a File, and that instance is stored in the field. Every failure
        // comes back as false.
        try {
            // Get TrainerFile class and set the static _trainer_file field
            Class<?> trainerFileClass = Class.forName("com.aldelix.trainer.model.TrainerFile");
            
            Field trainerFileField = null;
            try {
                trainerFileField = trainerFileClass.getDeclaredField("_trainer_file");
            } catch (NoSuchFieldException e) {
                // Try alternative field names
                String[] alternativeNames = {
                    "trainerFile",
                    "_trainerFile", 
                    "TRAINER_FILE",
                    "trainer_file"
                };
                
                // The first alternative name that exists is used, in the listed order.
                // getDeclaredField finds private fields but ignores superclasses.
                for (String fieldName : alternativeNames) {
                    try {
                        trainerFileField = trainerFileClass.getDeclaredField(fieldName);
                        break;
                    } catch (NoSuchFieldException ignored) {
                        // Continue trying other names
                    }
                }
            }
            
            if (trainerFileField == null) {
                System.out.println("❌ Could not find _trainer_file field in TrainerFile class");
                return false;
            }
            
            // The value is set with a null target, which works only for a static field. An
            // instance field makes set throw, and the catch below turns that into false.
            trainerFileField.setAccessible(true);
            
            // Create a TrainerFile instance using the File constructor
            Object trainerFileInstance = trainerFileClass.getConstructor(File.class).newInstance(trainerFile);
            
            // Set the static field to the TrainerFile instance
            trainerFileField.set(null, trainerFileInstance);
            System.out.println("✅ WPI _trainer_file static field set successfully");
            return true;
            
        } catch (Exception e) {
            System.out.println("❌ Failed to set WPI _trainer_file field: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Fallback trainer file initialization when bundle loading fails.
     */
    private boolean fallbackTrainerFileInitialization() {
        // The candidates are checked in a fixed order: working-directory relative paths, the
        // parent directory, user.dir, and the temp directory. Reaching the end without a usable
        // file returns false, and extraction then yields an empty list.
        System.out.println("🔄 Attempting fallback trainer file initialization...");
        
        // Try common locations for trainer.jar
        String[] possiblePaths = {
            "trainer.jar",
            "lib/trainer.jar",
            "../trainer.jar",
            System.getProperty("user.dir") + "/trainer.jar",
            System.getProperty("java.io.tmpdir") + "/trainer.jar"
        };
        
        // Relative paths resolve against the process working directory. The first existing,
        // readable file owned by the current user wins, even if installing it fails; a file that
        // another user placed in a shared folder such as the temp directory is passed over.
        for (String pathStr : possiblePaths) {
            File trainerFile = new File(pathStr);
            if (trainerFile.exists() && trainerFile.canRead() && isOwnedByCurrentUser(trainerFile)) {
                System.out.println("✅ Found existing trainer file: " + trainerFile.getAbsolutePath());
                // The file is cached before installation, so while it exists later calls go
                // straight to setWPITrainerFile without searching again.
                sTrainerFile = trainerFile;
                return setWPITrainerFile(trainerFile);
            }
        }
        
        System.out.println("❌ No fallback trainer file found - WPI may not work properly");
        return false;
    }
    
    /**
     * Whether the file has the same owner as the user's home directory.
     */
    private static boolean isOwnedByCurrentUser(File file) {
        // Ownership is compared with the owner of the user.home directory, not with the process's
        // user name. An IOException from either lookup counts as not owned, so that candidate is
        // skipped.
        try {
            return Files.getOwner(file.toPath()).equals(Files.getOwner(Paths.get(System.getProperty("user.home"))));
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Check if a repository is currently open in WPI's singleton state.
     */
    private boolean isRepositoryOpenInWPI(String repositoryPath) {
        // Prefers the Boolean from isRepositoryOpen and otherwise falls back to whether
        // getRepository returns a non-null object. A missing isRepositoryOpen method throws before
        // the fallback is reached, so it gives false, as does any other failure.
        try {
            if (repositoryManagerInstance == null) {
                return false;
            }
            
            // Check if the repository is in WPI's internal state
            Method isOpenMethod = repositoryManagerClass.getMethod("isRepositoryOpen", String.class);
            Object result = isOpenMethod.invoke(repositoryManagerInstance, repositoryPath);
            
            if (result instanceof Boolean) {
                return (Boolean) result;
            }
            
            // If isRepositoryOpen returned no Boolean, look the repository up directly
            Method getRepoMethod = repositoryManagerClass.getMethod("getRepository", String.class);
            Object repo = getRepoMethod.invoke(repositoryManagerInstance, repositoryPath);
            
            return repo != null;
            
        } catch (Exception e) {
            // If we can't check, assume it's not open
            System.out.println("⚠️ Could not check WPI repository state: " + e.getMessage());
            return false;
        }
    }
    
    // Helper methods
    
    private void notifyRepositoryOpened(Repository repository) {
        // Listeners are called in registration order. An exception from one is logged with its
        // stack trace and the remaining listeners are still notified.
        System.out.println("🔍 NOTIFY DEBUG: About to notify " + listeners.size() + " listeners");
        for (IRepositoryListener listener : listeners) {
            try {
                System.out.println("🔍 NOTIFY DEBUG: Notifying listener: " + listener.getClass().getName());
                listener.repositoryOpened(repository);
                System.out.println("🔍 NOTIFY DEBUG: Listener notification complete");
            } catch (Exception e) {
                System.err.println("Error notifying repository listener: " + e.getMessage());
                e.printStackTrace();
            }
        }
        System.out.println("🔍 NOTIFY DEBUG: All listener notifications complete");
    }
    
    /**
     * Passes only the normalized path, because the Repository object has already been removed from
     * the map. Listener exceptions are logged and skipped.
     */
    private void notifyRepositoryClosed(String repositoryPath) {
        for (IRepositoryListener listener : listeners) {
            try {
                listener.repositoryClosed(repositoryPath);
            } catch (Exception e) {
                System.err.println("Error notifying repository listener: " + e.getMessage());
            }
        }
    }
    
    /**
     * The same exception instance that the caller receives is passed to each listener. A listener
     * exception is logged and does not replace the original error.
     */
    private void notifyRepositoryError(String repositoryPath, Exception error) {
        for (IRepositoryListener listener : listeners) {
            try {
                listener.repositoryError(repositoryPath, error);
            } catch (Exception e) {
                System.err.println("Error notifying repository listener: " + e.getMessage());
            }
        }
    }
    
    /**
     * Only the last extension is removed: "/data/run.v2.wpt" gives "run.v2". A name whose only dot
     * is at index 0, such as ".wpt", is kept whole.
     */
    private String extractRepositoryName(String repositoryPath) {
        File file = new File(repositoryPath);
        String name = file.getName();
        int lastDot = name.lastIndexOf('.');
        if (lastDot > 0) {
            name = name.substring(0, lastDot);
        }
        return name;
    }
    
    /**
     * A getName that returns null yields "Unnamed Test Result". A missing or failing getName gives
     * "Test Result" plus the object's hash code, so two unnamed results can share a label only if
     * their hash codes collide.
     */
    private String extractTestResultName(Object wpiResult) {
        try {
            // Try to get name from WPI test result
            Method getNameMethod = wpiResult.getClass().getMethod("getName");
            Object name = getNameMethod.invoke(wpiResult);
            return name != null ? name.toString() : "Unnamed Test Result";
        } catch (Exception e) {
            return "Test Result " + wpiResult.hashCode();
        }
    }
    
    /**
     * Returns null for a null name so the caller drops that profile. When getName is missing or
     * fails, toString is used instead.
     */
    private String extractProfileName(Object wpiProfile) {
        try {
            // Try to get name from WPI profile
            Method getNameMethod = wpiProfile.getClass().getMethod("getName");
            Object name = getNameMethod.invoke(wpiProfile);
            return name != null ? name.toString() : null;
        } catch (Exception e) {
            return wpiProfile.toString();
        }
    }
    
    /**
     * The text after the last dot is returned in lower case: "Run.WPTX" gives "wptx". A name with
     * no dot, or whose only dot is at index 0, gives the empty string.
     */
    private String getFileExtension(String fileName) {
        int lastDot = fileName.lastIndexOf('.');
        return lastDot > 0 ? fileName.substring(lastDot + 1).toLowerCase() : "";
    }
}
