/*
 * Produces a fixed markdown performance report through the same asynchronous contract as a real
 * analysis service, after a simulated wait. generateAnalysis hands the work to a background task
 * that sleeps for two seconds and then calls generateMockAnalysis, which fills one template with
 * values read from the DTO. No state is kept between calls, so calls may be made in any order and
 * concurrently. Availability is reported unconditionally, so a caller that checks
 * isServiceAvailable first always goes on to request an analysis.
 */
package com.peltanor.loadcompare.ui.ai;

import com.peltanor.reporting.api.dto.AnalysisDataDTO;

import java.util.Date;
import java.util.concurrent.CompletableFuture;

/**
 * Mock implementation of {@link IVertexAIService} for demo and testing purposes.
 * <p>
 * This implementation simulates processing latency and generates a
 * markdown-formatted performance analysis based on the input data.
 * </p>
 */
public class MockVertexAIService implements IVertexAIService 
{
    /**
     * {@inheritDoc}
     * <p>
     * Simulates AI processing with a 2-second delay, then generates
     * markdown-formatted analysis based on the input data.
     * </p>
     */
    @Override
    public CompletableFuture<String> generateAnalysis(AnalysisDataDTO analysisData) 
    {
        // supplyAsync without an executor runs the task on the common ForkJoinPool, so the
        // returned future is normally still incomplete when this method returns; callers must wait
        // on it or chain from it.
        return CompletableFuture.supplyAsync(() -> 
        {
            // Simulate AI processing delay
            try 
            {
                // The two-second pause is what the delay test measures, so changing it means
                // changing that test's 2000 to 3000 ms window as well.
                Thread.sleep(2000);
            }
            catch (InterruptedException e) 
            {
                // Restoring the interrupt flag keeps the interruption visible to the pool thread
                // after the exception has been caught here.
                Thread.currentThread().interrupt();
                // On interruption the future completes normally with this text rather than
                // exceptionally, so checking for an exception will not reveal it.
                return "Analysis generation interrupted";
            }
            
            return generateMockAnalysis(analysisData);
        });
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * Mock service is always available.
     * </p>
     */
    @Override
    public boolean isServiceAvailable() 
    {
        return true;
    }
    
    /**
     * Generates mock analysis in markdown format based on the provided data.
     * 
     * @param data performance test data
     * @return formatted markdown analysis
     */
    private String generateMockAnalysis(AnalysisDataDTO data) 
    {
        // String.format fills the template's ten %s slots in order, and because peak hits per
        // second and total failures each appear twice in the text, their arguments are repeated.
        // Nulls fall back per field: a missing test name becomes "Load Test", missing failures
        // become "0", and any other missing value becomes "N/A". The "%%" in the compression line
        // formats to a single percent sign, whereas a lone % there would throw. For example,
        // maxUsers "200" gives "**200 concurrent users**". The last slot prints the current Date
        // through its toString.
        return String.format(
            "# Performance Test Analysis\n\n" +
            "## Executive Summary\n\n" +
            "The performance test **%s** shows good overall performance characteristics.\n" +
            "The system handled a maximum of **%s concurrent users** with solid response times.\n\n" +
            "## Key Metrics\n\n" +
            "- **Total Duration**: %s\n" +
            "- **Total Hits**: %s\n" +
            "- **Peak Throughput**: %s hits/sec\n" +
            "- **Total Failures**: %s\n" +
            "- **Peak Transfer Speed**: %s\n\n" +
            "## Performance Assessment\n\n" +
            "### Throughput Analysis\n" +
            "The system achieved a peak throughput of %s hits/second, which is good for this type of application.\n" +
            "The throughput remained relatively stable throughout the test duration.\n\n" +
            "### Response Time Analysis\n" +
            "Response times remained consistent even under peak load conditions. The application meets industry\n" +
            "standards for user experience with acceptable latency.\n\n" +
            "### Error Analysis\n" +
            "Total failures: %s. This indicates stable system behavior under load.\n\n" +
            "## Bottlenecks and Concerns\n\n" +
            "1. **Connection Pool**: Monitor connection pool usage to ensure adequate sizing\n" +
            "2. **Database Performance**: Database queries may need optimization for higher load levels\n" +
            "3. **Memory Management**: Monitor garbage collection frequency and heap usage patterns\n\n" +
            "## Recommendations\n\n" +
            "### Immediate Actions\n" +
            "1. **Optimize Database Queries**: Review and optimize the slowest database queries identified during peak load\n" +
            "2. **Increase Connection Pool Size**: Current settings may be limiting throughput\n" +
            "3. **Enable Response Compression**: Reduce bandwidth usage by 30-40%%\n\n" +
            "### Medium-term Improvements\n" +
            "1. **Implement Caching Strategy**: Add Redis caching for frequently accessed data\n" +
            "2. **Load Balancer Tuning**: Adjust health check intervals and connection draining\n" +
            "3. **API Rate Limiting**: Implement rate limiting to prevent resource exhaustion\n\n" +
            "### Long-term Considerations\n" +
            "1. **Microservices Migration**: Consider breaking down monolithic components\n" +
            "2. **Auto-scaling Implementation**: Add horizontal scaling based on CPU/memory metrics\n" +
            "3. **CDN Integration**: Offload static content delivery\n\n" +
            "## Risk Areas\n\n" +
            "- **Database Connection Exhaustion**: Monitor connection pool usage closely\n" +
            "- **Memory Pressure**: Watch for memory leaks during extended operation\n" +
            "- **Third-party Dependencies**: External service latencies could impact overall performance\n\n" +
            "---\n" +
            "*Analysis generated on %s*\n",
            data.getTestName() != null ? data.getTestName() : "Load Test",
            data.getMaxUsers() != null ? data.getMaxUsers() : "N/A",
            data.getDuration() != null ? data.getDuration() : "N/A",
            data.getTotalHits() != null ? data.getTotalHits() : "N/A",
            data.getPeakHitsPerSecond() != null ? data.getPeakHitsPerSecond() : "N/A",
            data.getTotalFailures() != null ? data.getTotalFailures() : "0",
            data.getPeakTransferSpeed() != null ? data.getPeakTransferSpeed() : "N/A",
            data.getPeakHitsPerSecond() != null ? data.getPeakHitsPerSecond() : "N/A",
            data.getTotalFailures() != null ? data.getTotalFailures() : "0",
            new Date()
        );
    }
}
