/*
 * Signals a locked repository file; every instance carries ErrorType.ACCESS_DENIED and no cause,
 * so it is reported as an access failure.
 */
package com.peltanor.loadcompare.core.service;

/**
 * Exception thrown when a repository file is locked by another application.
 */
public class RepositoryLockedException extends RepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message The error message
     */
    public RepositoryLockedException(String message) {
        super(message, ErrorType.ACCESS_DENIED, null);
    }
}
