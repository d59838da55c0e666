package com.peltanor.loadcompare.report.api;

import java.util.Map;
import java.util.Set;

/**
 * Interface for managing report resources.
 * Provides methods to register, retrieve, and manage all resources associated with a report.
 */
public interface IReportResourceManager {
    
    /**
     * Register a resource with this manager.
     * @param resource the resource to register
     */
    void registerResource(IReportResource resource);
    
    /**
     * Get a resource by its ID.
     * @param resourceId the ID of the resource to retrieve
     * @return the resource with the given ID, or null if not found
     */
    IReportResource getResource(String resourceId);
    
    /**
     * Get all resources as a map keyed by resource ID.
     * @return a map of all resources keyed by their IDs
     */
    Map<String, IReportResource> getAllResources();
    
    /**
     * Clear all resources from the manager.
     */
    void clear();
    
    /**
     * Get the base URL for resources.
     * @return the base URL
     */
    String getBaseURL();
    
    /**
     * Set the base URL for resources.
     * @param baseUrl the base URL to set
     */
    void setBaseURL(String baseUrl);
    
    /**
     * Get the content of a resource by its ID.
     * @param resourceId the ID of the resource
     * @return the resource content as a byte array, or null if not found
     */
    byte[] getResourceContent(String resourceId);
    
    /**
     * Get the name of a resource by its ID.
     * @param resourceId the ID of the resource
     * @return the resource name, or null if not found
     */
    String getResourceName(String resourceId);
    
    /**
     * Get all resource IDs.
     * @return a set of all resource IDs
     */
    Set<String> getResourceIds();
    
    /**
     * Add a resource.
     * @param resource the resource to add
     */
    void addResource(IReportResource resource);
}
