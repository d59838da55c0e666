/*
 * Declares keyed lookups that a report or section serves to its pages (texts, strings, string
 * lists, integers, booleans, tables and links), plus setters for links, subsection keys and the
 * compound flag, and getters for the section's type, title, description and id.
 */
package com.peltanor.loadcompare.report.api;

import java.util.List;
import java.util.PropertyResourceBundle;

/**
 * API for providing the data to a report or a single page.
 */
public interface IReportDataProvider {
    
    String getText(String key);
    
    String getNBText(String key);
    
    void setTextFactory(PropertyResourceBundle factory);
    
    String getString(String key);
    
    List<String> getStringList(String key);
    
    int getInteger(String key);
    
    /**
     * Returns a boxed Boolean, so it may hold null, unlike getInteger's primitive int.
     */
    Boolean getBoolean(String key);
    
    IReportTableProvider getTable(String key);
    
    void addLink(String key, String link);
    
    String getLink(String key);
    
    String getHelpLink(String key);
    
    void addSubSection(String key);
    
    List<String> getSubSections();
    
    boolean isCompound();
    
    void setCompound(boolean bCompound);
    
    String getSectionType();
    
    String getSectionTitle();
    
    String getSectionDescription();
    
    String getSectionId();
}
