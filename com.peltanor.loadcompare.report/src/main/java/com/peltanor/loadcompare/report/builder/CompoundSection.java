package com.peltanor.loadcompare.report.builder;

import com.peltanor.loadcompare.report.api.IReport;
import com.peltanor.loadcompare.report.api.IReportSection;
import com.peltanor.loadcompare.report.engine.TemplateEngine;
import com.peltanor.loadcompare.report.provider.ReportSectionDataProvider;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A report section that contains subsections.
 * This section doesn't render itself but delegates to its subsections.
 * It manages a collection of child sections with parent-child relationships.
 */
public class CompoundSection extends ReportSection {
    
    /**
     * The map gives lookup by key and the list gives render order. Adding a second section with a
     * key already present replaces the map entry but appends the key again, so getSections then
     * returns the newer section twice.
     */
    private final Map<String, IReportSection> subsections;
    private final List<String> subsectionOrder;
    
    private boolean visible = true;
    
    public CompoundSection() {
        super();
        this.subsections = new LinkedHashMap<>();
        this.subsectionOrder = new ArrayList<>();
    }
    
    public CompoundSection(String id, IReport report) {
        super();
        this.subsections = new LinkedHashMap<>();
        this.subsectionOrder = new ArrayList<>();
        setKey(id);
        setReport(report);
    }
    
    /**
     * Add a subsection to this section.
     * 
     * @param section The section to add
     */
    public void addSection(IReportSection section) {
        String key = section.getKey();
        // A missing key is replaced by the lowercased simple class name, e.g. ErrorsSection gets
        // "errorssection", and that key is written back onto the section.
        if (key == null || key.isEmpty()) {
            // Generate a key based on the section's class name
            key = section.getClass().getSimpleName().toLowerCase();
            section.setKey(key);
        }
        
        subsections.put(key, section);
        subsectionOrder.add(key);
        
        // Set the report on the new section if we have one
        if (getReport() != null) {
            section.setReport(getReport());
        }
    }
    
    /**
     * Get a subsection by key.
     * 
     * @param key The section key
     * @return The section, or null if not found
     */
    public IReportSection getSection(String key) {
        return subsections.get(key);
    }
    
    /**
     * Get a section by name (key) for template rendering.
     * Checks this section, its direct subsections, and then nested compound sections.
     * 
     * @param sectionId The section ID/key
     * @return The section, or null if not found
     */
    public IReportSection getSectionByName(String sectionId) {
        // First check if this section itself has the matching key
        if (getKey() != null && getKey().equals(sectionId)) {
            // Search order is this section's own key, then direct children, then depth-first
            // through compound children in insertion order; the first match wins.
            return this;
        }
        
        // Then check subsections
        IReportSection section = subsections.get(sectionId);
        if (section != null) {
            return section;
        }
        
        // If not found, search recursively in subsections
        for (IReportSection subsection : subsections.values()) {
            if (subsection instanceof CompoundSection) {
                IReportSection found = ((CompoundSection) subsection).getSectionByName(sectionId);
                if (found != null) {
                    return found;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Get all subsections in order.
     * 
     * @return List of subsections
     */
    public List<IReportSection> getSections() {
        List<IReportSection> sections = new ArrayList<>();
        for (String key : subsectionOrder) {
            sections.add(subsections.get(key));
        }
        return sections;
    }
    
    @Override
    public List<IReportSection> getChildSections() {
        return getSections();
    }
    
    @Override
    public boolean hasSubsections() {
        return !subsections.isEmpty();
    }
    
    @Override
    public String[] getSubsectionKeys() {
        if (!hasSubsections()) {
            return null;
        }
        // Null rather than an empty array when there are no subsections, so callers must check.
        return subsectionOrder.toArray(new String[0]);
    }
    
    @Override
    public void setReport(IReport report) {
        super.setReport(report);
        
        // Propagate report to all subsections
        for (IReportSection section : subsections.values()) {
            // Nested compound sections recurse through their own override, so the whole subtree is
            // reached.
            section.setReport(report);
        }
    }
    
    @Override
    public void initialize() {
        super.initialize();
        
        // Initialize all subsections
        for (IReportSection section : subsections.values()) {
            // The parent initializes before its children.
            section.initialize();
        }
    }
    
    /**
     * Set visibility for all sections.
     * 
     * @param bVisible True to make all sections visible
     */
    public void setVisible(boolean bVisible) {
        this.visible = bVisible;
        
        // Propagate to all subsections
        for (IReportSection section : subsections.values()) {
            // Only compound children store the flag; leaf sections are left unchanged.
            if (section instanceof CompoundSection) {
                ((CompoundSection) section).setVisible(bVisible);
            }
        }
    }
    
    /**
     * Check if this section is visible.
     * 
     * @return True if visible
     */
    public boolean isVisible() {
        return visible;
    }
    
    @Override
    public String getTemplateName() {
        // CompoundSection doesn't have its own template - it delegates to subsections
        return null;
    }
    
    @Override
    public String getTitle() {
        return "Compound Section";
    }
    
    /**
     * Render this section's template with all data.
     * @return The rendered HTML content
     */
    public String renderToHtml() throws IOException, TemplateException {
        String templateName = getTemplateFilename();
        if (templateName == null) {
            // This class's getTemplateFilename always returns null, so on a plain CompoundSection
            // this always throws. Only subclasses that override it can render.
            throw new IllegalStateException("Template filename not specified for section: " + getKey());
        }
        
        // Build data model with all report and section data
        Map<String, Object> dataModel = new HashMap<>();
        
        // Add section data
        dataModel.put("section", Map.of(
            "id", getKey() != null ? getKey() : "",
            "title", getTitle()
        ));
        
        // Add all data from section's data provider
        if (getDataProvider() != null && getDataProvider() instanceof ReportSectionDataProvider) {
            // Map.of rejects null values, hence the empty-string fallback for the key; a null
            // title would throw. Provider entries are merged after "section", so a provider key
            // named "section" replaces it.
            ReportSectionDataProvider provider = (ReportSectionDataProvider) getDataProvider();
            dataModel.putAll(provider.getDataMap());
        }
        // The provider itself as "dp", as ReportSection.render passes it, for data it serves through getters
        dataModel.put("dp", getDataProvider());
        
        // Process template with custom data
        return TemplateEngine.getInstance().processTemplate(templateName, dataModel);
    }
    
    @Override
    public String getTemplateFilename() {
        // CompoundSection doesn't have its own template - it delegates to subsections
        return null;
    }
}
