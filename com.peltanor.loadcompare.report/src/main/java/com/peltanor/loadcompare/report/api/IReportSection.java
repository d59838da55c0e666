package com.peltanor.loadcompare.report.api;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Interface for report sections.
 * A section may either have subsections or a template to render itself.
 * If it does not have subsections, it must overwrite the render() method to produce its output.
 * If it does however have a template, the template will usually iterate over the sections subsections to render them.
 * Each section also has a data provider.
 */
public interface IReportSection {
    
    /**
     * CompoundSection returns null here, since it renders through its subsections.
     */
    String getTemplateName();
    
    String getKey();
    
    void setKey(String key);
    
    String getTitle();
    
    /**
     * Initialize the section.
     * This method is called after a section has been added to a parent section (or report)
     * and the report (or parent section) is informed of this (which is why we must not call this from within the addSection() method here).
     */
    void initialize();
    
    /**
     * Sections without subsections must override this to write their own output.
     */
    void render(OutputStream outputstream) throws IOException;
    
    IReportDataProvider getDataProvider();
    
    /**
     * CompoundSection passes the report on to every subsection it holds at the time of the call.
     */
    void setReport(IReport report);
    
    IReport getReport();
    
    boolean hasSubsections();
    
    /**
     * CompoundSection returns null, not an empty array, when there are no subsections.
     */
    String[] getSubsectionKeys();
    
    /**
     * Unique section ID.
     * @return the unique ID for this section
     */
    String getID();
    
    /**
     * Section title - user friendly name.
     * @return the human-readable title for this section
     */
    String getSectionTitle();
    
    /**
     * Parent section for accessing parent data.
     * @return the parent section
     */
    IReportSection getParentSection();
    
    /**
     * For CompoundSection this is a fresh list in insertion order.
     */
    List<IReportSection> getChildSections();
    
    /**
     * Path relative to parent section's folder.
     * @return the relative path
     */
    String getRelativePath();
    
    /**
     * Link for external references.
     * @return the relative link
     */
    String getRelativeLink();
    
    /**
     * Template file to use for rendering.
     * @return the template filename
     */
    String getTemplateFilename();
    
    /**
     * Check if this section has a template to render itself.
     * @return true if a template is configured
     */
    boolean hasTemplate();
}
