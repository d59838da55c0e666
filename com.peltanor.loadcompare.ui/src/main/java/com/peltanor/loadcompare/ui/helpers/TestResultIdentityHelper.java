package com.peltanor.loadcompare.ui.helpers;

import com.peltanor.loadcompare.ui.model.SimpleTreeNode;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class for extracting stable test result identification.
 * Provides consistent logic for identifying test results across repository refreshes.
 */
public class TestResultIdentityHelper {
    
    private static final Logger logger = Logger.getLogger(TestResultIdentityHelper.class.getName());
    
    /**
     * Extract stable identification string for a test result.
     * This ID remains consistent across repository refreshes and helps maintain user selections.
     * 
     * @param testResult The test result object (can be SimpleTreeNode or UI TestResult)
     * @return A stable ID string or null if cannot be determined
     */
    public static String extractStableId(Object testResult) {
        // A null result has no ID. haveSameId then falls back to equals().
        if (testResult == null) {
            return null;
        }
        
        // Handle SimpleTreeNode - check if it wraps a test result
        if (testResult instanceof SimpleTreeNode) {
            SimpleTreeNode node = (SimpleTreeNode) testResult;
            // A node counts as a test result only if it is flagged as one and has data. The node's
            // name is the fallback when the WPI object has no getName.
            if (node.isTestResult() && node.getData() != null) {
                // Extract from the underlying WPI result
                Object wpiResult = node.getData();
                return extractStableIdFromWpiResult(wpiResult, node.getName());
            } else {
                // For profile nodes or summary nodes, use path-based ID
                return buildPathId(node);
            }
        }
        
        // Handle our UI TestResult wrapper
        if (testResult.getClass().getName().equals("com.peltanor.loadcompare.ui.model.TestResult")) {
            // The class is matched by exact name, not instanceof. A subclass does not match and is
            // treated as a raw WPI result below.
            try {
                // Call getUniqueId() via reflection to avoid direct dependency
                Method getUniqueId = testResult.getClass().getMethod("getUniqueId");
                Object uniqueId = getUniqueId.invoke(testResult);
                // A null unique ID or a reflection failure falls through to treating the object as
                // a raw WPI result.
                if (uniqueId != null) {
                    return uniqueId.toString();
                }
            } catch (Exception e) {
                logger.log(Level.FINE, "Could not extract unique ID from UI TestResult", e);
            }
        }
        
        // Handle direct WPI test result objects
        return extractStableIdFromWpiResult(testResult, null);
    }
    
    /**
     * Extract stable ID from a WPI test result object.
     */
    private static String extractStableIdFromWpiResult(Object wpiResult, String fallbackName) {
        if (wpiResult == null) {
            return null;
        }
        
        try {
            // Try to get repository path and test result name
            String repoPath = extractRepositoryPath(wpiResult);
            String name = extractName(wpiResult);
            if (name == null) {
                name = fallbackName;
            }
            
            // Try to get start time if available
            String startTime = extractStartTime(wpiResult);
            // With no repo, name or start time nothing identifies the object, so there is no ID.
            if (repoPath == null && name == null && startTime == null) {
                return null;
            }
            
            // Build stable ID: repoPath:name:startTime
            // This combination should remain stable across refreshes
            StringBuilder idBuilder = new StringBuilder();
            
            // Example: repo "r", name "Run1", start "1700000000000" gives "r:Run1:1700000000000".
            // Without a repo it gives "Run1:1700000000000", and without any name (but a repo or a
            // start time) "unknown" is used.
            if (repoPath != null) {
                idBuilder.append(repoPath).append(":");
            }
            if (name != null) {
                idBuilder.append(name);
            } else {
                idBuilder.append("unknown");
            }
            if (startTime != null) {
                idBuilder.append(":").append(startTime);
            }
            
            String id = idBuilder.toString();
            logger.fine("Extracted stable ID: " + id);
            return id;
            
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to extract stable ID from WPI result", e);
            return null;
        }
    }
    
    /**
     * Build a path-based ID for tree nodes without test results.
     */
    private static String buildPathId(SimpleTreeNode node) {
        if (node == null) {
            return null;
        }
        
        StringBuilder pathBuilder = new StringBuilder();
        buildPath(node, pathBuilder);
        return pathBuilder.toString();
    }
    
    /**
     * Recursively build path from root to node.
     */
    private static void buildPath(SimpleTreeNode node, StringBuilder builder) {
        // Ancestors are appended first, so a root "Repo" with a child "Profile" gives
        // "Repo/Profile"; the root has no leading slash.
        if (node.getParent() != null) {
            buildPath(node.getParent(), builder);
            builder.append("/");
        }
        builder.append(node.getName());
    }
    
    /**
     * Extract repository path from WPI test result using reflection.
     */
    private static String extractRepositoryPath(Object wpiResult) {
        try {
            // Try to get repository object
            Method getRepository = wpiResult.getClass().getMethod("getRepository");
            Object repository = getRepository.invoke(wpiResult);
            if (repository == null) {
                return null;
            }
            
            // Try to get path from repository
            Method getPath = repository.getClass().getMethod("getPath");
            Object path = getPath.invoke(repository);
            if (path == null) {
                return null;
            }
            
            return path.toString();
            
        } catch (Exception e) {
            // Try alternative methods
            try {
                Method getRepositoryPath = wpiResult.getClass().getMethod("getRepositoryPath");
                Object path = getRepositoryPath.invoke(wpiResult);
                if (path == null) {
                    return null;
                }
                return path.toString();
            } catch (Exception e2) {
                return null;
            }
        }
    }
    
    /**
     * Extract test result name from WPI object.
     */
    private static String extractName(Object wpiResult) {
        try {
            Method getName = wpiResult.getClass().getMethod("getName");
            Object name = getName.invoke(wpiResult);
            return name != null ? name.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Extract start time from WPI object.
     */
    private static String extractStartTime(Object wpiResult) {
        try {
            Method getStartTime = wpiResult.getClass().getMethod("getStartTime");
            Object startTime = getStartTime.invoke(wpiResult);
            // Whatever type getStartTime returns is rendered by toString, so the ID depends on
            // that textual form.
            return startTime != null ? startTime.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Check if two objects represent the same test result based on stable ID.
     * 
     * @param result1 First test result object
     * @param result2 Second test result object
     * @return true if they represent the same test result
     */
    public static boolean haveSameId(Object result1, Object result2) {
        // Returns false even when both arguments are null.
        if (result1 == null || result2 == null) {
            return false;
        }
        
        String id1 = extractStableId(result1);
        String id2 = extractStableId(result2);
        
        // Only when both IDs are known are they compared. If either is null, equals() on the
        // objects decides.
        if (id1 != null && id2 != null) {
            return id1.equals(id2);
        }
        
        // Fall back to equals() if IDs cannot be determined
        return result1.equals(result2);
    }
}
