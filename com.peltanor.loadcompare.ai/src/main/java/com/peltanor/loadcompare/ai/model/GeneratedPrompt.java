package com.peltanor.loadcompare.ai.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Represents a generated AI prompt ready for analysis.
 * This class encapsulates the final prompt content along with metadata about how it was created.
 */
public class GeneratedPrompt {
    
    private final String content;
    private final AnalysisType type;
    private final Date timestamp;
    private final int testCount;
    private final List<String> metricsIncluded;
    
    /**
     * Constructor for GeneratedPrompt.
     * 
     * @param content The complete prompt content including instructions, data, and custom text
     * @param type The type of analysis (FRONTEND or BACKEND)
     * @param testCount Number of test results included in the prompt
     * @throws IllegalArgumentException if content is null/empty, type is null, or testCount <= 0
     */
    public GeneratedPrompt(String content, AnalysisType type, int testCount) {
        // Whitespace-only content is rejected. Accepted content is stored untrimmed.
        if (content == null || content.trim().isEmpty()) {
            throw new IllegalArgumentException("Content cannot be null or empty");
        }
        if (type == null) {
            throw new IllegalArgumentException("Analysis type cannot be null");
        }
        if (testCount <= 0) {
            throw new IllegalArgumentException("Test count must be greater than 0");
        }
        
        this.content = content;
        this.type = type;
        // Records the construction time. No setter exists to change it.
        this.timestamp = new Date();
        this.testCount = testCount;
        // The list is owned by this object, so getMetricsIncluded can hand out copies.
        this.metricsIncluded = new ArrayList<>();
    }
    
    /**
     * Constructor for GeneratedPrompt with metrics list.
     * 
     * @param content The complete prompt content
     * @param type The type of analysis
     * @param testCount Number of test results included
     * @param metricsIncluded List of metrics included in the analysis
     */
    public GeneratedPrompt(String content, AnalysisType type, int testCount, List<String> metricsIncluded) {
        // Validation runs first through the three-argument constructor. A null metrics list is
        // treated as empty.
        this(content, type, testCount);
        if (metricsIncluded != null) {
            // Copies all elements, including blanks and nulls that addMetric would reject.
            this.metricsIncluded.addAll(metricsIncluded);
        }
    }
    
    /**
     * Returns the complete prompt content.
     * 
     * @return The prompt text ready for AI processing
     */
    public String getContent() {
        return content;
    }
    
    /**
     * Returns the type of analysis performed.
     * 
     * @return The AnalysisType (FRONTEND or BACKEND)
     */
    public AnalysisType getType() {
        return type;
    }
    
    /**
     * Returns the timestamp when this prompt was generated.
     * 
     * @return The generation date
     */
    public Date getTimestamp() {
        // Returns the mutable Date itself, so a caller calling setTime changes this object's
        // timestamp.
        return timestamp;
    }
    
    /**
     * Returns the number of test results included in this prompt.
     * 
     * @return The test count
     */
    public int getTestCount() {
        return testCount;
    }
    
    /**
     * Returns the list of metrics included in the analysis.
     * 
     * @return A copy of the list of metric names
     */
    public List<String> getMetricsIncluded() {
        return new ArrayList<>(metricsIncluded);
    }
    
    /**
     * Adds a metric to the included metrics list.
     * 
     * @param metric The metric name to add
     */
    public void addMetric(String metric) {
        // Null or blank names are ignored silently. Duplicates are kept.
        if (metric != null && !metric.trim().isEmpty()) {
            this.metricsIncluded.add(metric);
        }
    }
}
