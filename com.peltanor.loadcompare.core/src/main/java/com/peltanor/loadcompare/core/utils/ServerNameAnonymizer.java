package com.peltanor.loadcompare.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for anonymizing server names.
 * Maintains consistent mapping between original and anonymized names
 * and persists mappings to disk to maintain consistency across
 * application restarts.
 */
public class ServerNameAnonymizer {
    
    private static final Logger logger = Logger.getLogger(ServerNameAnonymizer.class.getName());
    
    /**
     * Singleton instance
     */
    private static final ServerNameAnonymizer INSTANCE = new ServerNameAnonymizer();
    
    /**
     * Maximum number of server name mappings to keep in memory.
     * When this limit is reached, the least recently used mappings are evicted.
     */
    private static final int MAX_MAPPINGS = 1000;
    
    /**
     * Thread-safe map for original to anonymized server name mappings with size limit
     */
    private final Map<String, String> anonymizationMap;
    
    /**
     * Lock for thread-safe access to mappings
     */
    private final ReadWriteLock mapLock = new ReentrantReadWriteLock();
    
    /**
     * Counter for generating unique anonymized names
     */
    private final AtomicInteger serverCounter = new AtomicInteger(0);
    
    /**
     * Prefix for anonymized server names
     */
    private static final String SERVER_PREFIX = "Server-";
    
    /**
     * File for persisting anonymization mappings
     */
    private File persistenceFile;
    
    /**
     * Private constructor to enforce singleton pattern
     */
    private ServerNameAnonymizer() {
        // Create LRU map with size limit
        this.anonymizationMap = Collections.synchronizedMap(
            new LinkedHashMap<String, String>(16, 0.75f, true) {
                // Called by LinkedHashMap after every put. Since the map is in access order (third
                // constructor argument true), the eldest entry is the one least recently read or
                // written, so this keeps at most MAX_MAPPINGS entries. An evicted name that shows
                // up again gets a new, higher number, because the counter is never lowered here.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    boolean shouldRemove = size() > MAX_MAPPINGS;
                    if (shouldRemove) {
                        logger.fine("Evicting oldest anonymization mapping due to size limit: " + 
                                  eldest.getKey() + " -> " + eldest.getValue());
                    }
                    return shouldRemove;
                }
            }
        );
        
        // Initialize persistence file
        initializePersistence();
    }
    
    /**
     * Initializes persistence by determining the storage file location
     * and loading any existing mappings
     */
    private void initializePersistence() {
        // Runs from the constructor while the static INSTANCE is being created, so every failure
        // is only logged. If it fails before persistenceFile is set, the field stays null and
        // persistMappings does nothing.
        try {
            // Get config directory from user home
            String userHome = System.getProperty("user.home");
            File configDir = new File(userHome, ".wploadcompare");
            
            // Create config directory if it doesn't exist
            if (!configDir.exists()) {
                configDir.mkdirs();
            }
            
            persistenceFile = new File(configDir, "server-anonymization.dat");
            
            // Load existing mappings if file exists
            if (persistenceFile.exists()) {
                loadMappings();
                logger.info("Loaded " + anonymizationMap.size() + " server name mappings from persistence");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to initialize persistence for server anonymization", e);
        }
    }
    
    /**
     * Get the singleton instance
     * @return The ServerNameAnonymizer instance
     */
    public static ServerNameAnonymizer getInstance() {
        return INSTANCE;
    }
    
    /**
     * Anonymizes a collection of server names, creating consistent mappings
     * for names not seen before.
     * 
     * @param serverNames Collection of original server names
     * @return Map of original server names to anonymized names
     */
    public Map<String, String> anonymize(Collection<String> serverNames) {
        if (serverNames == null || serverNames.isEmpty()) {
            return Collections.emptyMap();
        }
        
        Map<String, String> result = new LinkedHashMap<>();
        boolean hasNewMappings = false;
        
        // Use write lock for the entire operation to ensure thread safety
        mapLock.writeLock().lock();
        try {
            // Process each server name with the write lock held
            for (String serverName : serverNames) {
                // Null and blank names get no mapping and are left out of the result. Repeated
                // names in the input map to the same value.
                if (serverName != null && !serverName.trim().isEmpty()) {
                    // Check if we already have a mapping
                    String anonymized = anonymizationMap.get(serverName);
                    if (anonymized == null) {
                        // Create new mapping
                        int nextId = serverCounter.incrementAndGet();
                        anonymized = SERVER_PREFIX + nextId;
                        anonymizationMap.put(serverName, anonymized);
                        hasNewMappings = true;
                    }
                    result.put(serverName, anonymized);
                }
            }
            
            // Persist mappings if new ones were added
            if (hasNewMappings) {
                persistMappings();
            }
        } finally {
            mapLock.writeLock().unlock();
        }
        
        return result;
    }
    
    /**
     * Anonymizes a single server name
     * 
     * @param serverName Original server name
     * @return Anonymized server name
     */
    public String anonymize(String serverName) {
        // Null or blank input is returned unchanged and never stored.
        if (serverName == null || serverName.trim().isEmpty()) {
            return serverName;
        }
        
        mapLock.writeLock().lock();
        try {
            String anonymized = anonymizationMap.get(serverName);
            if (anonymized == null) {
                int nextId = serverCounter.incrementAndGet();
                anonymized = SERVER_PREFIX + nextId;
                anonymizationMap.put(serverName, anonymized);
                persistMappings();
            }
            return anonymized;
        } finally {
            mapLock.writeLock().unlock();
        }
    }
    
    /**
     * Gets the current mapping of original to anonymized server names
     * 
     * @return Unmodifiable map of current mappings
     */
    public Map<String, String> getCurrentMapping() {
        synchronized (anonymizationMap) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(anonymizationMap));
        }
    }
    
    /**
     * Clears all current mappings. Use with caution as this will reset
     * the anonymization state.
     */
    public void clearMappings() {
        mapLock.writeLock().lock();
        try {
            anonymizationMap.clear();
            // Numbering starts again at Server-1 after a clear.
            serverCounter.set(0);
            // Delete persistence file
            if (persistenceFile != null && persistenceFile.exists()) {
                if (persistenceFile.delete()) {
                    logger.info("Deleted server anonymization persistence file");
                }
            }
        } finally {
            mapLock.writeLock().unlock();
        }
    }
    
    /**
     * Checks if a server name has been anonymized
     * 
     * @param serverName Server name to check
     * @return true if the server name has an anonymization mapping
     */
    public boolean isAnonymized(String serverName) {
        return serverName != null && anonymizationMap.containsKey(serverName);
    }
    
    /**
     * Gets the anonymized name for a server if it exists
     * 
     * @param serverName Original server name
     * @return Anonymized name or null if not mapped
     */
    public String getAnonymizedName(String serverName) {
        // A get on the access-ordered map counts as a use, so this lookup also moves the entry
        // away from eviction. The containsKey call in isAnonymized does not.
        return anonymizationMap.get(serverName);
    }
    
    /**
     * Returns a copy of the given map with its server name keys anonymized.
     * 
     * @param serverMetrics Map of server names to metrics
     * @return Anonymized map with the same structure
     */
    public <T> Map<String, T> anonymizeMapKeys(Map<String, T> serverMetrics) {
        // Null or empty input is returned as the same instance, not a copy.
        if (serverMetrics == null || serverMetrics.isEmpty()) {
            return serverMetrics;
        }
        
        Map<String, T> anonymizedMap = new LinkedHashMap<>();
        Map<String, String> mapping = anonymize(serverMetrics.keySet());
        
        // Keys without a mapping (blank names) are kept as they are
        for (Map.Entry<String, T> entry : serverMetrics.entrySet()) {
            String originalName = entry.getKey();
            String anonymizedName = mapping.get(originalName);
            if (anonymizedName != null) {
                // Values are stored by reference, not copied. Key order follows the input map.
                anonymizedMap.put(anonymizedName, entry.getValue());
            } else {
                anonymizedMap.put(originalName, entry.getValue());
            }
        }
        
        return anonymizedMap;
    }
    
    /**
     * Process a nested map structure (like Map<Integer, Map<String, Map<String, Double>>>)
     * and anonymize all server name keys within it using the anonymizeMapKeys method.
     * 
     * @param serverMetricsByLevel Nested map of metrics by user level, server, and metric name
     * @return New map with anonymized server names
     */
    public Map<Integer, Map<String, Map<String, Double>>> anonymizeNestedMapKeys(
            Map<Integer, Map<String, Map<String, Double>>> serverMetricsByLevel) {
        
        if (serverMetricsByLevel == null || serverMetricsByLevel.isEmpty()) {
            return serverMetricsByLevel;
        }
        
        Map<Integer, Map<String, Map<String, Double>>> result = new LinkedHashMap<>();
        
        for (Map.Entry<Integer, Map<String, Map<String, Double>>> levelEntry : 
                serverMetricsByLevel.entrySet()) {
            Integer userLevel = levelEntry.getKey();
            Map<String, Map<String, Double>> serverMetrics = levelEntry.getValue();
            
            // Null server maps are kept as null under their level rather than dropped.
            if (serverMetrics == null) {
                result.put(userLevel, null);
                continue;
            }
            
            // Use anonymizeMapKeys to process the server level
            Map<String, Map<String, Double>> anonymizedServerMetrics = anonymizeMapKeys(serverMetrics);
            result.put(userLevel, anonymizedServerMetrics);
        }
        
        return result;
    }
    
    /**
     * Persists the current mappings to disk
     */
    private void persistMappings() {
        if (persistenceFile == null) {
            return;
        }
        
        try {
            // Create a copy of the map for serialization
            Map<String, String> toSave;
            synchronized (anonymizationMap) {
                toSave = new HashMap<>(anonymizationMap);
            }
            
            // Write to file
            try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(persistenceFile))) {
                oos.writeObject(toSave);
                oos.writeInt(serverCounter.get());
            }
            
            logger.fine("Persisted " + toSave.size() + " server name mappings");
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to persist server name mappings", e);
        }
    }
    
    /**
     * Loads mappings from disk
     */
    @SuppressWarnings("unchecked")
    private void loadMappings() {
        if (persistenceFile == null || !persistenceFile.exists()) {
            return;
        }
        
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(persistenceFile))) {
            Map<String, String> loadedMappings = (Map<String, String>) ois.readObject();
            int loadedCounter = ois.readInt();
            
            // Add loaded mappings to the current map
            anonymizationMap.putAll(loadedMappings);
            // Restores the counter so that names issued after a restart continue past the
            // persisted ones instead of reusing Server-1, Server-2, and so on.
            serverCounter.set(loadedCounter);
            
            logger.info("Loaded " + loadedMappings.size() + " server name mappings from persistence");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to load server name mappings", e);
        }
    }
    
    /**
     * Gets the persistence file location
     * @return File containing persisted mappings
     */
    public File getPersistenceFile() {
        return persistenceFile;
    }
}
