/*
 * Holds two separate stores: report sections keyed by string in insertion order, and a flat list
 * of index entries with a hash map for lookup by key. Sections and entries share no data, and only
 * clear() touches both. List getters return new lists, so callers cannot change the internal
 * order.
 */
package com.peltanor.loadcompare.report.builder;

import com.peltanor.loadcompare.report.api.IReportIndex;
import com.peltanor.loadcompare.report.api.IReportSection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of report index
 */
public class ReportIndex implements IReportIndex {

    // Maps to store sections
    private final Map<String, IReportSection> sections = new LinkedHashMap<>();
    
    // List to store index entries
    private final List<IndexEntry> entries = new ArrayList<>();
    
    // Map to quickly find entries by key
    private final Map<String, IndexEntry> entryMap = new HashMap<>();
    
    /**
     * Immutable entry; level is stored as given with no range check.
     */
    public static class IndexEntry {
        private final String key;
        private final String title;
        private final String url;
        private final int level;
        
        public IndexEntry(String key, String title, String url, int level) {
            this.key = key;
            this.title = title;
            this.url = url;
            this.level = level;
        }
        
        public String getKey() {
            return key;
        }
        
        public String getTitle() {
            return title;
        }
        
        public String getUrl() {
            return url;
        }
        
        public int getLevel() {
            return level;
        }
    }
    
    /**
     * A duplicate key appends a second entry to the list, while the map points only to the newest
     * one.
     */
    public void addEntry(String key, String title, String url, int level) {
        IndexEntry entry = new IndexEntry(key, title, url, level);
        entries.add(entry);
        entryMap.put(key, entry);
    }
    
    public List<IndexEntry> getEntries() {
        return new ArrayList<>(entries);
    }
    
    public IndexEntry getEntry(String key) {
        return entryMap.get(key);
    }
    
    @Override
    public void clear() {
        // All three collections are emptied together so entries and entryMap stay consistent.
        sections.clear();
        entries.clear();
        entryMap.clear();
    }
    
    @Override
    public void addSection(String key, IReportSection section) {
        // Re-adding an existing key replaces the section but keeps its original position in the
        // ordering.
        sections.put(key, section);
    }
    
    @Override
    public IReportSection getSection(String key) {
        return sections.get(key);
    }
    
    @Override
    public List<String> getSectionKeys() {
        return new ArrayList<>(sections.keySet());
    }
    
    @Override
    public List<IReportSection> getSections() {
        return new ArrayList<>(sections.values());
    }
    
    @Override
    public IReportSection removeSection(String key) {
        return sections.remove(key);
    }
    
    @Override
    public int size() {
        // Counts sections only; index entries are not included.
        return sections.size();
    }
}
