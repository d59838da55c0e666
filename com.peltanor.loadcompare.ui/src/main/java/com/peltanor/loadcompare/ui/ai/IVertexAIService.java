package com.peltanor.loadcompare.ui.ai;

import com.peltanor.reporting.api.dto.AnalysisDataDTO;

import java.util.concurrent.CompletableFuture;

/**
 * Interface for Vertex AI service to generate performance analysis.
 */
public interface IVertexAIService 
{
    /**
     * Generates performance analysis using Vertex AI.
     * 
     * @param analysisData the test data to analyze
     * @return a CompletableFuture containing markdown-formatted analysis
     */
    CompletableFuture<String> generateAnalysis(AnalysisDataDTO analysisData);
    
    /**
     * Checks if the service is available and properly configured.
     * 
     * @return true if the service can be used
     */
    boolean isServiceAvailable();
}
