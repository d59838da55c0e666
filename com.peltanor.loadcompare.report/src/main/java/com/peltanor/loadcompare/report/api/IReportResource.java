package com.peltanor.loadcompare.report.api;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Interface for report resources such as charts, images, and other downloadable content.
 */
public interface IReportResource {
    
    /**
     * Returns the unique ID for this resource.
     * 
     * @return the resource's unique ID
     */
    String getId();
    
    /**
     * Returns the URL through which this resource can be accessed.
     * 
     * @return the resource URL
     */
    String getURL();
    
    /**
     * Returns the MIME content type of this resource.
     * 
     * @return the MIME type (e.g., "image/jpeg")
     */
    String getMimeType();
    
    /**
     * Complex streaming-based method to write resource data to an output stream.
     * 
     * @param outputstream the output stream
     * @throws IOException in case of IO problems
     * @throws Exception if the data can't be written
     */
    void writeContent(OutputStream outputstream) throws IOException, Exception;
    
    /**
     * Simple method to write the resource to a file.
     * 
     * @param file the target file
     * @throws IOException if the file can't be written
     */
    void writeContent(File file) throws IOException;
    
    /**
     * Gets the report associated with this resource.
     * 
     * @return the report in which this resource was created
     */
    IReport getReport();
    
    /**
     * Returns a human-readable name for this resource, e.g. for use in a list of links
     * to all resources in a report.
     * 
     * @return the human-readable name
     */
    String getName();
    
}
