package com.peltanor.loadcompare.report.builder;

import com.peltanor.loadcompare.report.api.IReport;
import com.peltanor.loadcompare.report.api.IReportDataProvider;
import com.peltanor.loadcompare.report.api.IReportGuiEventListener;
import com.peltanor.loadcompare.report.api.IReportIndex;
import com.peltanor.loadcompare.report.api.IReportResource;
import com.peltanor.loadcompare.report.api.IReportResourceManager;
import com.peltanor.loadcompare.report.api.IReportSection;
import com.peltanor.loadcompare.report.provider.EntireReportDataProvider;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

/**
 * A report that consists of multiple sections (header, content sections, footer).
 * This is the base class for all concrete report implementations.
 */
public abstract class CompoundReport implements IReport {
    
    /**
     * Shared by every report in the JVM; ids start at 1 and increase with each construction. setId
     * can later overwrite a report's id.
     */
    private static int nextReportId = 1;
    
    private int reportId;
    private String id;
    private String name;
    private String description;
    private final long creationTime;
    private long generationTime;
    
    // GUI interaction
    private IReportGuiEventListener guiEventListener;
    
    // Report structure
    private RootSection rootSection;
    
    // Resource management
    private ReportResourceManager resourceManager;
    
    // Data providers
    private EntireReportDataProvider reportDataProvider;
    
    // Index for section management
    private ReportIndex index;
    
    // Chart configuration
    private Dimension defaultChartSize = new Dimension(700, 400);
    
    // Logo and branding
    private String logoPath;
    
    /**
     * Create a new report with the specified name and description.
     * 
     * @param name The report name
     * @param description The report description
     */
    protected CompoundReport(String name, String description) {
        // This runs before any subclass constructor body. The report is registered with
        // ReportManager at the end of this constructor, so subclass fields are still unset when
        // the manager first sees it.
        this.reportId = nextReportId++;
        this.id = String.valueOf(reportId);
        this.name = name;
        this.description = description;
        this.creationTime = System.currentTimeMillis();
        
        // Initialize resource manager
        this.resourceManager = new ReportResourceManager();
        
        // Initialize root section
        this.rootSection = new RootSection(this);
        
        // Initialize index
        this.index = new ReportIndex();
        
        // Initialize data provider
        this.reportDataProvider = new EntireReportDataProvider(this);
        
        // Register with report manager
        ReportManager.getInstance().register(this);
    }
    
    /**
     * Get the default section for this report.
     * Subclasses must implement this method.
     * 
     * @return The default section to show when loading the report
     */
    @Override
    public abstract IReportSection getDefaultSection();
    
    /**
     * Get the report key that identifies the type of report.
     * Subclasses must implement this method.
     * 
     * @return The report key
     */
    @Override
    public abstract String getReportKey();
    
    @Override
    public void setId(int id) {
        // Updates the numeric and string forms together so getId, getID and getURL stay
        // consistent.
        this.reportId = id;
        this.id = String.valueOf(id);
    }
    
    @Override
    public int getId() {
        return reportId;
    }
    
    @Override
    public String getID() {
        return id;
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    /**
     * Renaming does not change the id or the URL.
     */
    protected void setName(String name) {
        this.name = name;
    }
    
    @Override
    public String getDescription() {
        return description;
    }
    
    protected void setDescription(String description) {
        this.description = description;
    }
    
    @Override
    public long getCreationTime() {
        return creationTime;
    }
    
    @Override
    public long getGenerationTime() {
        return generationTime;
    }
    
    /**
     * Not set by this class; it stays 0 until a caller records a generation.
     */
    public void setGenerationTime(long generationTime) {
        this.generationTime = generationTime;
    }
    
    @Override
    public IReportResourceManager getResourceManager() {
        return resourceManager;
    }
    
    @Override
    public IReportSection getRootSection() {
        return rootSection;
    }
    
    @Override
    public IReportDataProvider getDataProvider() {
        return reportDataProvider;
    }
    
    @Override
    public List<IReportResource> getExternalResources() {
        // Collect all resources from the resource manager
        List<IReportResource> resources = new ArrayList<>();
        // A new list on each call, with one entry per registered id, in the iteration order of
        // getResourceIds.
        for (String resourceId : resourceManager.getResourceIds()) {
            resources.add(resourceManager.getResource(resourceId));
        }
        return resources;
    }
    
    @Override
    public IReportIndex getIndex() {
        return index;
    }
    
    @Override
    public Dimension getDefaultChartSize() {
        // Returns a copy, so callers cannot resize the report's charts by mutating the result.
        return new Dimension(defaultChartSize);
    }
    
    public void setDefaultChartSize(Dimension size) {
        // Stores a copy; a null size throws NullPointerException.
        this.defaultChartSize = new Dimension(size);
    }
    
    /**
     * Add a section to this report.
     * 
     * @param section The section to add
     */
    public void addSection(IReportSection section) {
        rootSection.addSection(section);
    }
    
    /**
     * Set the header section for this report.
     * 
     * @param headerSection The header section
     */
    public void setHeaderSection(IReportSection headerSection) {
        rootSection.setHeaderSection(headerSection);
    }
    
    /**
     * Set the footer section for this report.
     * 
     * @param footerSection The footer section
     */
    public void setFooterSection(IReportSection footerSection) {
        rootSection.setFooterSection(footerSection);
    }
    
    /**
     * Register a resource with this report.
     * 
     * @param resource The resource to register
     */
    public void registerResource(ReportResource resource) {
        resourceManager.registerResource(resource);
    }
    
    /**
     * Get a link to a file resource.
     * This registers the file as a resource and returns its URL.
     * If the file is already registered, returns the existing URL.
     * 
     * @param filename The filename/path to link to
     * @return The URL to the file resource
     */
    public String getFileLink(String filename) {
        // Check if resource already exists
        ReportResource resource = resourceManager.getResourceByName(filename);
        // Resources are reused by name, so repeated links to one file register it only once.
        if (resource == null) {
            // Check if file exists before creating resource
            if ( !FileResource.fileExists(filename) ) {
                System.err.println("CompoundReport.getFileLink() - unknown file resource requested: " + filename);
                // An unknown file is logged and the name itself is returned as the link. Nothing
                // is registered, so a later call checks again.
                return filename;
            }
            // Create new file resource
            resource = new FileResource(this, filename);
            resourceManager.registerResource(resource);
        }
        return resource.getUrl();
    }
    
    /**
     * Initialize the shared data provider with report-wide data.
     * Subclasses should override this to add their specific data.
     */
    public void initializeSharedDataProvider() {
        
        // Register auxiliary files
        reportDataProvider.registerFileResource("logo.png");
        // These files are registered by name for every report; subclasses that override this
        // method must call super to keep them.
        reportDataProvider.registerFileResource("macros.ftl");
        reportDataProvider.registerFileResource("modernized-Header.ftl");
        reportDataProvider.registerFileResource("modernized-Footer.ftl");
        reportDataProvider.registerFileResource("modernized-SectionHeader.ftl");
        reportDataProvider.registerFileResource("modernized-TreeMenu.ftl");
        reportDataProvider.registerFileResource("style.css");
        reportDataProvider.registerFileResource("modernized-style.css");
        reportDataProvider.registerFileResource("treemenu.js");
        
        // Add common software information
        reportDataProvider.addString("software-version", "1.0.0");
        
        // Add footer content
        reportDataProvider.addString("footer.message", "Generated by WPLoadCompare");
       
        // Add report logo
        if ( rootSection instanceof RootSection ) {
            RootSection root = (RootSection)rootSection;
            // The root section is initialized last, after the files and strings above are in
            // place.
            reportDataProvider.addLink("report-logo", root.getLogoLink());
        }
        
        // Initialize the root section to ensure all properties are set
        rootSection.initialize();
    }
    
    
    /**
     * Gets the URL to the first report page.
     * This must only be called after the report has been put into the manager.
     * 
     * @return the url to the first report page
     */
    @Override
    public String getURL() {
        StringBuilder sbUrl = new StringBuilder();
        // Relative path with no leading slash, e.g. id 3 gives "report/3".
        sbUrl.append("report/").append(getID());
        return sbUrl.toString();
    }
    
    public String getLogoPath() {
        return logoPath;
    }
    
    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }
    
    
    /**
     * Chart HTML block start.
     */
    public String getChartTagStart() {
        // Callers place the image attributes between start and end, e.g. "<img " +
        // "src=\"chart.png\"" + " />".
        return "<img ";
    }
    
    /**
     * Chart HTML block end.
     */
    public String getChartTagEnd() {
        return " />";
    }
    
    /**
     * Set visibility of all sections.
     * 
     * @param bVisible True to make all sections visible
     */
    public void setSectionsVisible(boolean bVisible) {
        rootSection.setVisible(bVisible);
    }
    
    /**
     * Get the GUI event listener for handling report events.
     * @return the GUI event listener, or null if none is set
     */
    @Override
    public IReportGuiEventListener getGuiEventListener() {
        // Null until setGuiEventListener is called; callers must check.
        return guiEventListener;
    }
    
    /**
     * Set the GUI event listener for handling report events.
     * @param listener the GUI event listener
     */
    @Override
    public void setGuiEventListener(IReportGuiEventListener listener) {
        // Null is accepted and clears the listener.
        this.guiEventListener = listener;
    }
}
