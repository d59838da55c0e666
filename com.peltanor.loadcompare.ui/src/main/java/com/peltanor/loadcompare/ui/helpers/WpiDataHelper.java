package com.peltanor.loadcompare.ui.helpers;

import com.peltanor.loadcompare.core.service.RepositoryService;
import com.peltanor.loadcompare.ui.model.RepositoryData;
import com.peltanor.loadcompare.ui.model.SimpleTreeNode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Helper class for loading real WPI data from repository files.
 * Contains all logic for attempting to load and extract data from WPI repositories.
 */
public class WpiDataHelper {
    
    /**
     * Attempt to load real WPI data from the repository file.
     */
    public static void loadWPIData(String filePath, SimpleTreeNode parentNode) throws Exception {
        System.out.println("Loading real WPI data from: " + filePath);
        
        // Validate file exists
        File file = new File(filePath);
        // A missing file throws to the caller. Failures after this point are caught below and sent
        // to the fallback instead.
        if (!file.exists()) {
            throw new Exception("Repository file not found");
        }
        
        try {
            System.out.println("Attempting to load WPI repository...");
            
            // Load the repository through RepositoryService
            Object repository = loadWPIRepository(filePath);
            if (repository == null) {
                throw new Exception("Could not load WPI repository");
            }
            
            // Store the real repository in the root node
            RepositoryData currentData = (RepositoryData) parentNode.getData();
            parentNode.setData(new RepositoryData(currentData.getFilePath(), repository));
            
            // Extract data using reflection
            extractRepositoryData(repository, parentNode);
            
            System.out.println("Successfully loaded real WPI repository data");
            
        } catch (Exception e) {
            // Every load or extraction failure ends here. loadFileAnalysis adds an error child,
            // so the caller gets no exception and the tree shows the failure.
            System.err.println("Failed to load real WPI data: " + e.getMessage());
            e.printStackTrace();
            
            // Fall back to file analysis instead of throwing
            loadFileAnalysis(filePath, parentNode);
        }
    }

    /**
     * Load the actual WPI repository using RepositoryService.
     * UI components should NOT directly access WPI core components.
     */
    public static Object loadWPIRepository(String filePath) throws Exception {
        try {
            System.out.println("Step 1: Using RepositoryService to open repository...");
            
            // Use RepositoryService to handle repository opening
            RepositoryService repositoryService = RepositoryService.getInstance();
            
            // DEBUG: Show instance ID to verify singleton is working
            System.out.println("\ud83d\udd0d UI: RepositoryService instance ID: " + System.identityHashCode(repositoryService));
            System.out.println("\ud83d\udd0d UI: RepositoryService ClassLoader: " + repositoryService.getClass().getClassLoader());
            
            // Create a simple progress listener that prints to console
            RepositoryService.RepositoryInfo repositoryInfo = 
                repositoryService.openRepository(filePath, new RepositoryService.ProgressListener() {
                    @Override
                    public void onProgress(String message, int percentComplete) {
                        System.out.println("Progress: " + message + " (" + percentComplete + "%)");
                    }
                    
                    @Override
                    public void onComplete() {
                        System.out.println("Repository loading complete");
                    }
                    
                    @Override
                    public void onError(String error) {
                        System.err.println("Repository loading error: " + error);
                    }
                    
                    @Override
                    public boolean isCancelled() {
                        // Loading can never be cancelled from this listener.
                        return false; // No cancellation support
                    }
                });
            
            // Check for a missing result before using it
            if (repositoryInfo == null || repositoryInfo.getRepository() == null) {
                // This exception is itself caught below and rethrown as "Failed to load
                // repository: RepositoryService returned null".
                throw new Exception("RepositoryService returned null");
            }
            
            System.out.println("\u2705 Repository opened successfully via RepositoryService");
            return repositoryInfo.getRepository();
            
        } catch (Exception e) {
            System.err.println("Exception in loadWPIRepository: " + e.getMessage());
            e.printStackTrace();
            
            // Enhanced error handling for repository lock issues
            Throwable cause = e.getCause();
            // A lock is detected only by the simple class name of the direct cause, so deeper
            // nesting is not recognised. This path keeps the original exception as the cause;
            // other failures are rethrown with only the message text.
            if (cause != null && cause.getClass().getSimpleName().equals("RepositoryLockedException")) {
                System.err.println("\u274c Repository is locked: " + filePath);
                System.err.println("\ud83d\udca1 This repository is already open in another WPI application.");
                System.err.println("   For read-only access, close other applications or use a different repository.");
                throw new Exception("Repository is locked and read-only access failed: " + filePath, e);
            }
            
            throw new Exception("Failed to load repository: " + e.getMessage());
        }
    }

    /**
     * Extract data from the real WPI repository using reflection.
     */
    public static void extractRepositoryData(Object repository, SimpleTreeNode parentNode) throws Exception {
        try {
            System.out.println("DEBUG: Starting extractRepositoryData...");
            
            // Use reflection to get profile list
            Class<?> repoClass = repository.getClass();
            System.out.println("DEBUG: Repository class: " + repoClass.getName());
            
            // Check if repository is properly initialized before calling getProfileList()
            try {
                // Try to check basic repository state
                boolean isClosed = (Boolean) repoClass.getMethod("isClosed").invoke(repository);
                // This check is advisory. The closed-repository exception and any reflection
                // failure are caught just below and only printed, so extraction still continues.
                if (isClosed) {
                    throw new RuntimeException("Repository is closed - _trainer_file was not properly initialized");
                }
                System.out.println("\u2705 Repository validation passed - _trainer_file should be initialized");
            } catch (Exception validationError) {
                System.out.println("\u26a0\ufe0f Could not validate repository state: " + validationError.getMessage());
            }
            
            System.out.println("DEBUG: Calling getProfileList()...");
            Object loadProfiles = repoClass.getMethod("getProfileList").invoke(repository);
            System.out.println("DEBUG: getProfileList() returned: " + (loadProfiles != null ? loadProfiles.getClass().getName() : "null"));
            
            // A non-List return, including null, adds neither profile nodes nor an error node.
            if (loadProfiles instanceof List<?>) {
                List<Object> profiles = (List<Object>) loadProfiles;
                
                for (Object profile : profiles) {
                    String profileName = getObjectProperty(profile, "getName");
                    SimpleTreeNode profileNode = new SimpleTreeNode("\ud83d\udcca " + profileName, parentNode);
                    
                    // Get test results for this profile (filtered by parent profile)
                    extractTestResultsForProfile(repository, profile, profileNode);
                }
            }
            
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            if (errorMsg == null || errorMsg.trim().isEmpty()) {
                errorMsg = e.getClass().getSimpleName() + " (no message)";
            }
            System.err.println("Error extracting repository data: " + errorMsg);
            System.err.println("Exception type: " + e.getClass().getName());
            e.printStackTrace();
            // An exception with no message is shown by type, e.g. "NullPointerException (no
            // message)".
            new SimpleTreeNode("Error extracting data: " + errorMsg, parentNode);
        }
    }
    
    /**
     * Extract test results for a specific profile.
     * Filters test results by their parent profile reference.
     */
    public static void extractTestResultsForProfile(Object repository, Object profile, SimpleTreeNode profileNode) {
        try {
            Class<?> repoClass = repository.getClass();
            // The full result list is fetched and scanned again for every profile.
            Object testResults = repoClass.getMethod("getTestResultList").invoke(repository);
            
            if (testResults instanceof List<?>) {
                List<Object> allResults = (List<Object>) testResults;
                
                // Filter test results for this specific profile by parent reference
                List<Object> profileResults = new ArrayList<>();
                for (Object result : allResults) {
                    try {
                        // Get the parent profile reference from the test result
                        Object resultProfile = result.getClass().getMethod("getParentProfile").invoke(result);
                        
                        // Check if this result belongs to the current profile
                        if (resultProfile != null && resultProfile == profile) {
                            profileResults.add(result);
                        }
                    } catch (Exception e) {
                        // If we can't get parent profile, skip this result
                        System.out.println("Could not determine profile for test result '" + 
                                        getObjectProperty(result, "getName") + "': " + e.getMessage());
                    }
                }
                
                if (!profileResults.isEmpty()) {
                    // Take at most the first 10 results for this profile
                    int maxResults = Math.min(10, profileResults.size());
                    
                    for (int i = 0; i < maxResults; i++) {
                        Object result = profileResults.get(i);
                        String resultName = getObjectProperty(result, "getName");
                        // This may be "N/A" or "Error: ...". formatStartTime cannot parse either
                        // text, so it is shown as is.
                        String startTime = getObjectProperty(result, "getStartTime");
                        // Format start time for display (convert Unix timestamp to readable format)
                        String formattedTime = formatStartTime(startTime);
                        SimpleTreeNode resultNode = new SimpleTreeNode("\ud83d\udd2c " + resultName + " (" + formattedTime + ")", profileNode, true);
                        
                        // Store the actual WPI test result object instead of a custom object
                        System.out.println("DEBUG: Storing test result in tree node:");
                        System.out.println("  - Result object type: " + result.getClass().getName());
                        System.out.println("  - Result name: " + resultName);
                        
                        // The raw WPI object is stored, so TestResultIdentityHelper can read
                        // getName, getStartTime and getRepository from it by reflection.
                        resultNode.setData(result);
                    }
                    
                    if (profileResults.size() > maxResults) {
                        new SimpleTreeNode("... (" + (profileResults.size() - maxResults) + " more results)", profileNode);
                    }
                }
            }
        } catch (Exception e) {
            new SimpleTreeNode("Error loading test results for profile: " + e.getMessage(), profileNode);
        }
    }

    /**
     * Fallback used when the repository cannot be loaded: the node gets the error child that the
     * view shows for a repository it cannot load.
     */
    public static void loadFileAnalysis(String filePath, SimpleTreeNode parentNode) throws Exception {
        new SimpleTreeNode("Error: Unable to load repository data", parentNode);
    }

    /**
     * Helper method to safely get object properties using reflection.
     */
    private static String getObjectProperty(Object obj, String methodName) {
        try {
            Object result = obj.getClass().getMethod(methodName).invoke(obj);
            // This never throws. A null value gives "N/A" and a failure gives "Error: " plus the
            // message, which callers cannot tell apart from a real value with that text.
            return result != null ? result.toString() : "N/A";
        } catch (Exception e) {
            return "Error: " + e.getMessage();
        }
    }
    
    /**
     * Format a start time string (Unix timestamp in milliseconds) into a readable date.
     */
    private static String formatStartTime(String startTimeStr) {
        try {
            // Parse the Unix timestamp (milliseconds since epoch)
            long timestamp = Long.parseLong(startTimeStr);
            Date date = new Date(timestamp);
            
            // Format as a compact, readable date/time string
            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            return formatter.format(date);
        } catch (Exception e) {
            // If parsing fails, return the original string
            return startTimeStr;
        }
    }

}
