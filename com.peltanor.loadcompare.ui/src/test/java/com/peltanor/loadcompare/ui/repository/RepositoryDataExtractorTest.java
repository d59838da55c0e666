/*
 * Checks a RepositoryDataExtractor against a repository built in memory with two load profiles
 * holding two results and one result, so every count asserted follows from that fixture. Each test
 * gets a fresh extractor and fixture from setUp. The tests cover listing profiles in insertion
 * order, flattening results across profiles, the results of a single profile, a metadata map with
 * fixed keys, a summary object, and empty but non-null returns for null input.
 */
package com.peltanor.loadcompare.ui.repository;

import com.peltanor.loadcompare.ui.model.LoadProfile;
import com.peltanor.loadcompare.ui.model.Repository;
import com.peltanor.loadcompare.ui.model.TestResult;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for RepositoryDataExtractor.
 */
public class RepositoryDataExtractorTest {

    private RepositoryDataExtractor extractor;
    
    /**
     * Rebuilt before every test, so changes one test makes to it cannot reach another.
     */
    private Repository testRepository;
    
    @Before
    public void setUp() {
        extractor = new RepositoryDataExtractor();
        
        // Create real objects for testing
        testRepository = createTestRepository();
    }
    
    @Test
    public void testExtractLoadProfiles() {
        // Test extracting load profiles from repository
        List<LoadProfile> loadProfiles = extractor.extractLoadProfiles(testRepository);
        
        Assert.assertNotNull(loadProfiles);
        // Order matters: index 0 must be the profile added first in the fixture, "Profile 1" with
        // its two results.
        Assert.assertEquals(2, loadProfiles.size());
        
        // Verify first profile
        LoadProfile profile1 = loadProfiles.get(0);
        Assert.assertEquals("Profile 1", profile1.getName());
        Assert.assertEquals(2, profile1.getTestResultCount());
        
        // Verify second profile
        LoadProfile profile2 = loadProfiles.get(1);
        Assert.assertEquals("Profile 2", profile2.getName());
        Assert.assertEquals(1, profile2.getTestResultCount());
    }
    
    @Test
    public void testExtractTestResults() {
        // Test extracting test results from repository
        List<TestResult> testResults = extractor.extractTestResults(testRepository);
        
        Assert.assertNotNull(testResults);
        // The size of 3 together with the three name flags below rules out losses and duplicates,
        // while the order of the flattened results is left unchecked.
        Assert.assertEquals(3, testResults.size()); // 2 from profile1 + 1 from profile2
        
        // Verify test results (flattened from all profiles)
        boolean foundResult1 = false;
        boolean foundResult2 = false;
        boolean foundResult3 = false;
        
        for (TestResult result : testResults) {
            if ("Result 1".equals(result.getName())) {
                foundResult1 = true;
            } else if ("Result 2".equals(result.getName())) {
                foundResult2 = true;
            } else if ("Result 3".equals(result.getName())) {
                foundResult3 = true;
            }
        }
        
        Assert.assertTrue(foundResult1);
        Assert.assertTrue(foundResult2);
        Assert.assertTrue(foundResult3);
    }
    
    @Test
    public void testExtractRepositoryMetadata() {
        // Test extracting repository metadata
        Map<String, Object> metadata = extractor.extractMetadata(testRepository);
        
        Assert.assertNotNull(metadata);
        Assert.assertTrue(metadata.containsKey("name"));
        Assert.assertTrue(metadata.containsKey("path"));
        Assert.assertTrue(metadata.containsKey("profileCount"));
        Assert.assertTrue(metadata.containsKey("testResultCount"));
        // Only the key of lastAccessed is checked; its value is never compared.
        Assert.assertTrue(metadata.containsKey("lastAccessed"));
        
        Assert.assertEquals("Test Repository", metadata.get("name"));
        Assert.assertEquals("/test/repo.wpt", metadata.get("path"));
        // Compared as boxed Integer objects, so the extractor must store the counts as Integer
        // rather than Long; 2 profiles and 2 + 1 = 3 results.
        Assert.assertEquals(2, metadata.get("profileCount"));
        Assert.assertEquals(3, metadata.get("testResultCount"));
    }
    
    @Test
    public void testExtractTestResultsByProfile() {
        // Test extracting test results for a specific profile
        LoadProfile profile = testRepository.getLoadProfiles().get(0);
        List<TestResult> profileResults = extractor.extractTestResults(profile);
        
        Assert.assertNotNull(profileResults);
        Assert.assertEquals(2, profileResults.size());
        
        // Verify results belong to the correct profile
        for (TestResult result : profileResults) {
            Assert.assertTrue("Result 1".equals(result.getName()) || "Result 2".equals(result.getName()));
        }
    }
    
    @Test
    public void testExtractWithNullRepository() {
        // Test extraction methods with null repository
        
        List<LoadProfile> nullProfiles = extractor.extractLoadProfiles(null);
        Assert.assertNotNull(nullProfiles);
        Assert.assertTrue(nullProfiles.isEmpty());
        
        // The cast picks the Repository overload of extractTestResults, since a bare null would
        // match both it and the LoadProfile overload and fail to compile.
        List<TestResult> nullResults = extractor.extractTestResults((Repository) null);
        Assert.assertNotNull(nullResults);
        Assert.assertTrue(nullResults.isEmpty());
        
        Map<String, Object> nullMetadata = extractor.extractMetadata(null);
        Assert.assertNotNull(nullMetadata);
        Assert.assertTrue(nullMetadata.isEmpty());
    }
    
    @Test
    public void testExtractSummaryData() {
        // Test creating a summary of repository data
        RepositorySummary summary = extractor.extractSummary(testRepository);
        
        Assert.assertNotNull(summary);
        Assert.assertEquals("Test Repository", summary.getName());
        Assert.assertEquals("/test/repo.wpt", summary.getPath());
        Assert.assertEquals(2, summary.getLoadProfileCount());
        Assert.assertEquals(3, summary.getTotalTestResultCount());
        // A Repository fresh from its constructor is expected to come out as open in the summary.
        Assert.assertTrue(summary.isOpen());
    }
    
    /**
     * Helper method to create a test repository with real objects.
     */
    private Repository createTestRepository() {
        // Plain Object instances fill the underlying-object slots, so nothing can be read from
        // them reflectively and every expected value must come from the UI models built below.
        Object wpiRepo = new Object();
        Repository repository = new Repository("/test/repo.wpt", "Test Repository", wpiRepo);
        
        // Create profile 1 with 2 test results
        Object wpiProfile1 = new Object();
        LoadProfile profile1 = new LoadProfile("Profile 1", "/test/repo.wpt", wpiProfile1);
        
        // Add test results to profile 1
        TestResult result1 = new TestResult("Result 1", "Result 1", new java.util.Date(), "/test/repo.wpt", new Object(), 100, "Completed");
        TestResult result2 = new TestResult("Result 2", "Result 2", new java.util.Date(), "/test/repo.wpt", new Object(), 200, "Completed");
        profile1.addTestResult(result1);
        // Profile 1 ends with Result 1 and Result 2 and profile 2 with Result 3, giving the totals
        // 2, 1 and 3 asserted above.
        profile1.addTestResult(result2);
        
        repository.addLoadProfile(profile1);
        
        // Create profile 2 with 1 test result
        Object wpiProfile2 = new Object();
        LoadProfile profile2 = new LoadProfile("Profile 2", "/test/repo.wpt", wpiProfile2);
        
        // Add test result to profile 2
        TestResult result3 = new TestResult("Result 3", "Result 3", new java.util.Date(), "/test/repo.wpt", new Object(), 150, "Completed");
        profile2.addTestResult(result3);
        
        repository.addLoadProfile(profile2);
        
        return repository;
    }
}
