package com.peltanor.loadcompare.core.service;

/**
 * Exception thrown when repository operations fail.
 * 
 * This exception provides detailed information about what went wrong
 * during repository operations and whether the operation can be retried.
 */
public class RepositoryException extends Exception {
    
    /**
     * Callers branch on this type through isRecoverable and getUserMessage, so a new constant also
     * needs a decision in both switches.
     */
    public enum ErrorType {
        /** Repository file not found */
        FILE_NOT_FOUND,
        
        /** Repository file is corrupted or invalid format */
        INVALID_FORMAT,
        
        /** Repository is already open */
        ALREADY_OPEN,
        
        /** Repository is not currently open */
        NOT_OPEN,
        
        /** Error connecting to WPI library */
        WPI_INTEGRATION_ERROR,
        
        /** Error extracting data from repository */
        DATA_EXTRACTION_ERROR,
        
        /** Access denied to repository file */
        ACCESS_DENIED,
        
        /** IO error reading repository */
        IO_ERROR,
        
        /** Operation was cancelled */
        CANCELLED,
        
        /** Unknown or unexpected error */
        INTERNAL_ERROR
    }
    
    private static final long serialVersionUID = 1L;
    
    private final ErrorType errorType;
    private final String repositoryPath;
    
    /**
     * Create a repository exception with error type.
     * 
     * @param message The error message
     * @param errorType The type of error that occurred
     * @param repositoryPath The path of the repository (may be null)
     */
    public RepositoryException(String message, ErrorType errorType, String repositoryPath) {
        super(message);
        this.errorType = errorType;
        this.repositoryPath = repositoryPath;
    }
    
    /**
     * Create a repository exception with cause.
     * 
     * @param message The error message
     * @param errorType The type of error that occurred
     * @param repositoryPath The path of the repository (may be null)
     * @param cause The underlying cause
     */
    public RepositoryException(String message, ErrorType errorType, String repositoryPath, Throwable cause) {
        super(message, cause);
        this.errorType = errorType;
        this.repositoryPath = repositoryPath;
    }
    
    /**
     * Get the error type that caused this exception.
     * 
     * @return The error type
     */
    public ErrorType getErrorType() {
        return errorType;
    }
    
    /**
     * Get the repository path associated with this error.
     * 
     * @return The repository path, or null if not applicable
     */
    public String getRepositoryPath() {
        return repositoryPath;
    }
    
    /**
     * Check if this error might be resolved by retrying the operation.
     * 
     * @return true if the operation could succeed if retried
     */
    public boolean isRecoverable() {
        // Only ACCESS_DENIED and IO_ERROR count as recoverable. NOT_OPEN, WPI_INTEGRATION_ERROR,
        // DATA_EXTRACTION_ERROR and INTERNAL_ERROR reach the default branch and return false. A
        // null errorType makes the switch throw NullPointerException.
        switch (errorType) {
            case ACCESS_DENIED:
            case IO_ERROR:
                return true; // Might be temporary
            case FILE_NOT_FOUND:
            case INVALID_FORMAT:
            case ALREADY_OPEN:
            case CANCELLED:
                return false; // Won't succeed without user action
            default:
                return false;
        }
    }
    
    /**
     * Get a user-friendly error message suitable for display in the UI.
     * 
     * @return A user-friendly version of the error message
     */
    public String getUserMessage() {
        // Only FILE_NOT_FOUND includes the path, shown as "unknown" when it is null.
        // INTERNAL_ERROR and any unlisted type fall to the default branch, which appends the raw
        // message; a null message prints as "null".
        switch (errorType) {
            case FILE_NOT_FOUND:
                return "Repository file not found: " + (repositoryPath != null ? repositoryPath : "unknown");
            case INVALID_FORMAT:
                return "Repository file is corrupted or in an invalid format";
            case ALREADY_OPEN:
                return "Repository is already open";
            case NOT_OPEN:
                return "Repository is not currently open";
            case WPI_INTEGRATION_ERROR:
                return "Failed to connect to WPI library";
            case DATA_EXTRACTION_ERROR:
                return "Failed to extract data from repository";
            case ACCESS_DENIED:
                return "Access denied - check file permissions or close other applications using this file";
            case IO_ERROR:
                return "I/O error reading repository file";
            case CANCELLED:
                return "Operation was cancelled";
            default:
                return "An unexpected error occurred: " + getMessage();
        }
    }
    
    @Override
    public String toString() {
        // The path part is left out when the path is null, but the message is always appended,
        // even when it is null.
        StringBuilder sb = new StringBuilder();
        sb.append("RepositoryException[");
        sb.append("type=").append(errorType);
        if (repositoryPath != null) {
            sb.append(", path=").append(repositoryPath);
        }
        sb.append(", message=").append(getMessage());
        sb.append("]");
        return sb.toString();
    }
}
