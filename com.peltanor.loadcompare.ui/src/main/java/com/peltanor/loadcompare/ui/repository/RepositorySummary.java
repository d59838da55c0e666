/*
 * Immutable value holder for a repository's name, path, profile and result counts, and its open
 * and enabled flags. Every field is set once in the constructor and only read afterwards, and
 * toString condenses most of them into one line for logs.
 */
package com.peltanor.loadcompare.ui.repository;

/**
 * Summary data for a repository.
 */
public class RepositorySummary {
    
    private final String name;
    private final String path;
    private final int loadProfileCount;
    private final int totalTestResultCount;
    private final boolean isOpen;
    private final boolean isEnabled;
    
    public RepositorySummary(String name, String path, int loadProfileCount, 
                           int totalTestResultCount, boolean isOpen, boolean isEnabled) {
        this.name = name;
        this.path = path;
        this.loadProfileCount = loadProfileCount;
        this.totalTestResultCount = totalTestResultCount;
        this.isOpen = isOpen;
        this.isEnabled = isEnabled;
    }
    
    public String getName() {
        return name;
    }
    
    public String getPath() {
        return path;
    }
    
    public int getLoadProfileCount() {
        return loadProfileCount;
    }
    
    public int getTotalTestResultCount() {
        return totalTestResultCount;
    }
    
    public boolean isOpen() {
        return isOpen;
    }
    
    public boolean isEnabled() {
        return isEnabled;
    }
    
    @Override
    public String toString() {
        // Path and the enabled flag are left out of the text; for name "Repo", 2 profiles, 3
        // results and isOpen true this yields "RepositorySummary[Repo: 2 profiles, 3 results,
        // open]".
        return String.format("RepositorySummary[%s: %d profiles, %d results, %s]",
                           name, loadProfileCount, totalTestResultCount, 
                           isOpen ? "open" : "closed");
    }
}
