/*
 * Serves as a stateless fallback IReportDataProvider: every lookup answers with an empty string,
 * empty list, zero, false or null, and every setter does nothing. ReportSectionDataProvider uses
 * INSTANCE as its default parent and in place of a null parent, so a key missing along the whole
 * parent chain ends here instead of at a null reference.
 */
package com.peltanor.loadcompare.report.provider;

import com.peltanor.loadcompare.report.api.IReportDataProvider;
import com.peltanor.loadcompare.report.api.IReportTableProvider;

import java.util.Collections;
import java.util.List;
import java.util.PropertyResourceBundle;

/**
 * Null implementation of IReportDataProvider.
 * This is used when no valid data provider can be found to avoid NullPointerExceptions.
 * It returns empty values for all methods.
 */
public class NullDataProvider implements IReportDataProvider {
    
    /**
     * The class holds no state, so this one shared object can serve every caller.
     */
    public static final NullDataProvider INSTANCE = new NullDataProvider();
    
    private NullDataProvider() {
        // Singleton - prevent instantiation
    }
    
    @Override
    public String getText(String name) {
        return "";
    }
    
    @Override
    public String getNBText(String name) {
        return "";
    }
    
    @Override
    public void setTextFactory(PropertyResourceBundle resources) {
        // Do nothing
    }
    
    @Override
    public String getString(String name) {
        return "";
    }
    
    @Override
    public List<String> getStringList(String name) {
        return Collections.emptyList();
    }
    
    @Override
    public int getInteger(String name) {
        return 0;
    }
    
    @Override
    public Boolean getBoolean(String name) {
        return false;
    }
    
    @Override
    public IReportTableProvider getTable(String name) {
        // This is the only lookup that yields null rather than an empty value, so a table key
        // missing along the whole chain still needs a null check.
        return null;
    }
    
    @Override
    public void addLink(String name, String value) {
        // Do nothing
    }
    
    @Override
    public String getLink(String name) {
        return "";
    }
    
    @Override
    public String getHelpLink(String page) {
        return "";
    }
    
    @Override
    public void addSubSection(String id) {
        // Do nothing
    }
    
    @Override
    public List<String> getSubSections() {
        // Collections.emptyList is immutable, so adding to the returned list throws
        // UnsupportedOperationException.
        return Collections.emptyList();
    }
    
    @Override
    public boolean isCompound() {
        return false;
    }
    
    @Override
    public void setCompound(boolean compound) {
        // Do nothing
    }
    
    /**
     * ReportSectionDataProvider builds its section getters on getString, so a section type missing
     * from its chain reaches this class as an empty string.
     */
    @Override
    public String getSectionType() {
        return "";
    }
    
    @Override
    public String getSectionTitle() {
        return "";
    }
    
    @Override
    public String getSectionDescription() {
        return "";
    }
    
    @Override
    public String getSectionId() {
        return "";
    }
}
