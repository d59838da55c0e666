/*
 * Checks MockVertexAIService through its public contract: availability, markdown content, defaults
 * for null fields, the simulated delay, and that the result arrives asynchronously. Each test gets
 * a fresh service from setUp. createTestData supplies a fully populated DTO for the content, delay
 * and async tests. Results are awaited with a five-second timeout, so a stalled future fails the
 * test instead of hanging it.
 */
package com.peltanor.loadcompare.ui.ai;

import com.peltanor.reporting.api.dto.AnalysisDataDTO;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for {@link MockVertexAIService}.
 */
public class MockVertexAIServiceTest 
{
    private MockVertexAIService service;
    
    @Before
    public void setUp() 
    {
        service = new MockVertexAIService();
    }
    
    @Test
    public void testServiceAvailability() 
    {
        Assert.assertTrue("Mock service should always be available", service.isServiceAvailable());
    }
    
    @Test
    public void testGenerateAnalysisReturnsMarkdown() throws Exception 
    {
        AnalysisDataDTO testData = createTestData();
        
        CompletableFuture<String> future = service.generateAnalysis(testData);
        // Five seconds leaves room above the two-second sleep, and a TimeoutException here fails
        // the test.
        String result = future.get(5, TimeUnit.SECONDS);
        
        Assert.assertNotNull("Analysis result should not be null", result);
        Assert.assertTrue("Result should contain markdown header", result.contains("# Performance Test Analysis"));
        // This passes because the test name fills the first template slot and is non-null here.
        Assert.assertTrue("Result should contain test name", result.contains(testData.getTestName()));
        Assert.assertTrue("Result should contain metrics", result.contains("Key Metrics"));
        Assert.assertTrue("Result should contain recommendations", result.contains("Recommendations"));
    }
    
    @Test
    public void testGenerateAnalysisWithNullFields() throws Exception 
    {
        AnalysisDataDTO testData = new AnalysisDataDTO();
        testData.setTestName(null);
        
        CompletableFuture<String> future = service.generateAnalysis(testData);
        String result = future.get(5, TimeUnit.SECONDS);
        
        Assert.assertNotNull("Analysis should handle null fields gracefully", result);
        // Only the name is set explicitly, and "Load Test" is its null fallback. The N/A check
        // passes if at least one of the other metric getters returns null on a freshly constructed
        // DTO.
        Assert.assertTrue("Result should use default values for null fields", result.contains("Load Test"));
        Assert.assertTrue("Result should contain N/A for null metrics", result.contains("N/A"));
    }
    
    @Test
    public void testGenerateAnalysisDelay() throws Exception 
    {
        AnalysisDataDTO testData = createTestData();
        
        long startTime = System.currentTimeMillis();
        CompletableFuture<String> future = service.generateAnalysis(testData);
        String result = future.get(5, TimeUnit.SECONDS);
        long endTime = System.currentTimeMillis();
        
        long duration = endTime - startTime;
        
        // The bounds bracket the two-second sleep and allow one extra second for thread scheduling
        // and formatting, so a heavily loaded machine can push the duration past 3000 ms.
        Assert.assertTrue("Mock service should have simulated delay (2s)", duration >= 2000);
        Assert.assertTrue("Mock service delay should not exceed 3s", duration < 3000);
    }
    
    @Test
    public void testAsyncExecution() 
    {
        AnalysisDataDTO testData = createTestData();
        
        // The future is checked immediately after the call and is never awaited. This holds only
        // because the background task sleeps for two seconds before it produces a result.
        CompletableFuture<String> future = service.generateAnalysis(testData);
        
        // Future should not be completed immediately
        Assert.assertFalse("Future should not be completed immediately", future.isDone());
        Assert.assertFalse("Future should not be cancelled", future.isCancelled());
    }
    
    /**
     * Every field is set, so no null fallback is used by the tests that call this.
     */
    private AnalysisDataDTO createTestData() 
    {
        AnalysisDataDTO dto = new AnalysisDataDTO();
        dto.setTestName("Unit Test Performance Analysis");
        dto.setDuration("10 minutes");
        dto.setMaxUsers("200");
        dto.setTotalHits("100000");
        dto.setTotalFailures("50");
        dto.setPeakHitsPerSecond("500.0");
        dto.setPeakTransferSpeed("25 MB/s");
        return dto;
    }
}
