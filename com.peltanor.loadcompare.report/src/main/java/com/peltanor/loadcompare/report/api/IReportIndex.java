package com.peltanor.loadcompare.report.api;

import java.util.List;

/**
 * Interface for managing report sections in a hierarchical structure.
 * Provides methods to organize and access report sections by key.
 */
public interface IReportIndex {
    
    /**
     * Adds a section to the index with the specified key.
     * 
     * @param sectionKey the key of the section
     * @param iReportSection the section to add
     */
    void addSection(String sectionKey, IReportSection iReportSection);
    
    /**
     * Retrieves a section by its key.
     * 
     * @param sectionKey the key of the section to retrieve
     * @return the section, or null if not found
     */
    IReportSection getSection(String sectionKey);
    
    /**
     * Returns a list of all section keys in the index.
     * 
     * @return a list of section keys
     */
    List<String> getSectionKeys();
    
    /**
     * Returns a list of all sections in the index.
     * 
     * @return a list of sections
     */
    List<IReportSection> getSections();
    
    /**
     * Removes a section from the index.
     * 
     * @param sectionKey the key of the section to remove
     * @return the removed section, or null if not found
     */
    IReportSection removeSection(String sectionKey);
    
    /**
     * Clears all sections from the index.
     */
    void clear();
    
    /**
     * Returns the number of sections in the index.
     * 
     * @return the number of sections
     */
    int size();
}
