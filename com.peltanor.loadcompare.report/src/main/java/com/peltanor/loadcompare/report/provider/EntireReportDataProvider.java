package com.peltanor.loadcompare.report.provider;

import com.peltanor.loadcompare.report.api.IReport;
import com.peltanor.loadcompare.report.builder.FileResource;
import com.peltanor.loadcompare.report.builder.ReportResourceManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Data provider for complete reports.
 * This provider organizes and serves data for an entire report, which may consist of multiple sections.
 * It's responsible for providing common report metadata like title, creation date, etc.
 */
public class EntireReportDataProvider extends ReportSectionDataProvider {
    
    /**
     * The report is read live by the getters below, while the map values are captured once, at
     * construction.
     */
    private final IReport report;
    private final SimpleDateFormat dateFormat;
    
    /**
     * Creates a new data provider for an entire report.
     * 
     * @param report The report for which to provide data
     */
    public EntireReportDataProvider(IReport report) {
        // Leaves the parent as the null provider, so keys this class does not add resolve to "", 0
        // or false.
        super();
        this.report = report;
        // Must be set before initializeCommonData runs, since that formats dates with it. The
        // pattern uses the default time zone.
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        // Initialize common data
        initializeCommonData();
    }
    
    /**
     * Initializes common report data.
     */
    private void initializeCommonData() {
        // Add basic report information
        addString("report.name", report.getName());
        addString("report.description", report.getDescription());
        addString("report.id", report.getID());
        
        // Format creation date
        String creationDate = dateFormat.format(new Date(report.getCreationTime()));
        addString("report.creationDate", creationDate);
        
        // Format generation date if available
        if (report.getGenerationTime() > 0) {
            // A generation time of 0 or less means not yet generated. The key is then left out and
            // reads as "" through the parent.
            String generationDate = dateFormat.format(new Date(report.getGenerationTime()));
            addString("report.generationDate", generationDate);
        }
        
        // Add software information
        addString("software.name", "WPLoadCompare");
        addString("software.vendor", "Example Vendor Ltd");
    }
    
    public String getReportName() {
        return report.getName();
    }
    
    public String getReportDescription() {
        return report.getDescription();
    }
    
    public Date getCreationDate() {
        return new Date(report.getCreationTime());
    }
    
    public Date getGenerationDate() {
        return report.getGenerationTime() > 0 ? 
            new Date(report.getGenerationTime()) : null;
    }
    
    public void registerFileResource(String filename) {
        // Any other manager type, including null, leaves the file unregistered without error.
        if (report.getResourceManager() instanceof ReportResourceManager) {
            ReportResourceManager manager = (ReportResourceManager) report.getResourceManager();
            FileResource resource = new FileResource(report, filename);
            manager.registerResource(resource);
        }
    }
    
    @Override
    public String getSectionType() {
        return "entire-report";
    }
    
    @Override
    public String getSectionTitle() {
        // The section getters read the report directly, so "section.*" keys added to this provider
        // are not used by them.
        return report.getName();
    }
    
    @Override
    public String getSectionDescription() {
        return report.getDescription();
    }
    
    @Override
    public String getSectionId() {
        // An ID of 42 gives "report-42".
        return "report-" + report.getID();
    }
}
