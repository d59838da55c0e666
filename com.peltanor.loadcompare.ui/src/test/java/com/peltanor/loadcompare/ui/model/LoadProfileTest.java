/*
 * Unit tests for the behaviour expected of LoadProfile: it keeps TestResult objects, ignores nulls
 * and duplicates, finds results by name, sorts them by date and by user level, and builds a unique
 * id, a user-level range and a summary string. Each test starts from a fresh empty profile and
 * three results built in setUp. Their dates rise from result1 to result3, while their user levels
 * run 100, 300, 200, so a date sort and a level sort give different orders and the tests can tell
 * them apart.
 */
package com.peltanor.loadcompare.ui.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for {@link LoadProfile} class.
 */
public class LoadProfileTest {

    /**
     * Rebuilt for every test as "Test Profile" in "/path/to/repo"; the equality tests build other
     * profiles from these same two strings.
     */
    private LoadProfile profile;
    /**
     * Plain Object passed as the WPI load profile, so the constructor test can check that the
     * getter returns that exact instance.
     */
    private Object mockWpiProfile;
    private TestResult result1;
    private TestResult result2;
    private TestResult result3;

    @Before
    public void setUp() {
        mockWpiProfile = new Object();
        profile = new LoadProfile("Test Profile", "/path/to/repo", mockWpiProfile);
        
        // Dates are taken from the current clock, so only their order matters: result1 is oldest
        // and result3 is newest.
        Date date1 = new Date(System.currentTimeMillis() - 3600000); // 1 hour ago
        Date date2 = new Date(System.currentTimeMillis() - 1800000); // 30 minutes ago
        Date date3 = new Date(System.currentTimeMillis()); // now
        
        // The first two strings are identical in each result, and the int argument is the user
        // level that the sorting and range tests depend on.
        result1 = new TestResult("Test1", "Test1", date1, "/path/to/repo", new Object(), 100, "Completed");
        result2 = new TestResult("Test2", "Test2", date2, "/path/to/repo", new Object(), 300, "Completed");
        result3 = new TestResult("Test3", "Test3", date3, "/path/to/repo", new Object(), 200, "Completed");
    }

    @Test
    public void testConstructor() {
        assertEquals("Test Profile", profile.getName());
        assertEquals("/path/to/repo", profile.getRepositoryPath());
        assertEquals(mockWpiProfile, profile.getWpiLoadProfile());
        assertTrue(profile.getTestResults().isEmpty());
    }

    /**
     * Three distinct results are kept, while a repeated result1 and a null must both leave the
     * count at 3.
     */
    @Test
    public void testTestResultManagement() {
        assertFalse(profile.hasTestResults());
        assertEquals(0, profile.getTestResultCount());
        
        profile.addTestResult(result1);
        profile.addTestResult(result2);
        profile.addTestResult(result3);
        
        assertEquals(3, profile.getTestResultCount());
        assertTrue(profile.hasTestResults());
        
        List<TestResult> results = profile.getTestResults();
        assertEquals(3, results.size());
        assertTrue(results.contains(result1));
        assertTrue(results.contains(result2));
        assertTrue(results.contains(result3));
        
        // Adding duplicate should not increase count
        profile.addTestResult(result1);
        assertEquals(3, profile.getTestResultCount());
        
        // Adding null should be ignored
        profile.addTestResult(null);
        assertEquals(3, profile.getTestResultCount());
    }

    @Test
    public void testRemoveTestResult() {
        profile.addTestResult(result1);
        profile.addTestResult(result2);
        
        profile.removeTestResult(result1);
        assertEquals(1, profile.getTestResultCount());
        assertFalse(profile.getTestResults().contains(result1));
        assertTrue(profile.getTestResults().contains(result2));
    }

    @Test
    public void testFindTestResult() {
        profile.addTestResult(result1);
        profile.addTestResult(result2);
        
        // The first two constructor arguments are the same string here, so this lookup does not
        // show which of the two fields the name search reads.
        assertEquals(result1, profile.findTestResult("Test1"));
        assertEquals(result2, profile.findTestResult("Test2"));
        assertNull(profile.findTestResult("NonExistent"));
    }

    @Test
    public void testGetTestResultsByDate() {
        profile.addTestResult(result1); // oldest
        profile.addTestResult(result2); // middle
        profile.addTestResult(result3); // newest
        
        // Results were added oldest first, so the expected list is the reverse of the order they
        // were added in.
        List<TestResult> byDate = profile.getTestResultsByDate();
        assertEquals(3, byDate.size());
        
        // Should be sorted newest first (descending)
        assertEquals(result3, byDate.get(0)); // newest
        assertEquals(result2, byDate.get(1)); // middle
        assertEquals(result1, byDate.get(2)); // oldest
    }

    @Test
    public void testGetTestResultsByDateWithNulls() {
        // A result with a null date, added between two dated ones, so the date sort must handle a
        // missing date.
        TestResult nullDate = new TestResult("NullDate", "NullDate", null, "/path/to/repo", new Object(), 150, "Completed");
        
        profile.addTestResult(result1);
        profile.addTestResult(nullDate);
        profile.addTestResult(result2);
        
        // Only the position of the null entry is checked; the order of result1 and result2 ahead
        // of it is not asserted.
        List<TestResult> byDate = profile.getTestResultsByDate();
        assertEquals(3, byDate.size());
        
        // Null date should be sorted last
        assertEquals(nullDate, byDate.get(2));
    }

    @Test
    public void testGetTestResultsByUserLevel() {
        profile.addTestResult(result1); // 100 users
        profile.addTestResult(result2); // 300 users
        profile.addTestResult(result3); // 200 users
        
        // Added as 100, 300, 200, so an ascending sort must move result3 ahead of result2, giving
        // result1, result3, result2.
        List<TestResult> byLevel = profile.getTestResultsByUserLevel();
        assertEquals(3, byLevel.size());
        
        // Should be sorted ascending by user level
        assertEquals(result1, byLevel.get(0)); // 100 users
        assertEquals(result3, byLevel.get(1)); // 200 users
        assertEquals(result2, byLevel.get(2)); // 300 users
    }

    @Test
    public void testGetLatestTestResult() {
        // An empty profile must return null here rather than throw.
        assertNull(profile.getLatestTestResult());
        
        profile.addTestResult(result1);
        profile.addTestResult(result2);
        profile.addTestResult(result3);
        
        // result3 is both the newest and the last one added, so this assertion does not separate
        // latest-by-date from last-added.
        assertEquals(result3, profile.getLatestTestResult()); // newest
    }

    @Test
    public void testGetUniqueId() {
        // The expected id is the repository path, a colon, then the profile name.
        assertEquals("/path/to/repo:Test Profile", profile.getUniqueId());
    }

    @Test
    public void testGetUserLevelRange() {
        assertEquals("No results", profile.getUserLevelRange());
        
        profile.addTestResult(result1); // 100
        // With one result the minimum and maximum are equal and are shown once, as "100 users" and
        // not "100-100 users".
        assertEquals("100 users", profile.getUserLevelRange());
        
        profile.addTestResult(result2); // 300
        profile.addTestResult(result3); // 200
        // The minimum and maximum come from the values, not from the order they were added in:
        // 100, 300, 200 still gives "100-300 users".
        assertEquals("100-300 users", profile.getUserLevelRange());
    }

    @Test
    public void testEquals() {
        LoadProfile same = profile;
        assertTrue(profile.equals(same));
        
        LoadProfile identical = new LoadProfile("Test Profile", "/path/to/repo", new Object());
        // Equality is expected to depend only on name and repository path; the different WPI
        // object is ignored.
        assertTrue(profile.equals(identical));
        
        LoadProfile different1 = new LoadProfile("Different", "/path/to/repo", new Object());
        assertFalse(profile.equals(different1));
        
        LoadProfile different2 = new LoadProfile("Test Profile", "/different/repo", new Object());
        assertFalse(profile.equals(different2));
        
        assertFalse(profile.equals(null));
        assertFalse(profile.equals("Not a LoadProfile"));
    }

    @Test
    public void testHashCode() {
        LoadProfile identical = new LoadProfile("Test Profile", "/path/to/repo", new Object());
        assertEquals(profile.hashCode(), identical.hashCode());
        
        LoadProfile different = new LoadProfile("Different", "/path/to/repo", new Object());
        // Hash codes are expected to agree for equal profiles and to differ for these two names.
        assertNotEquals(profile.hashCode(), different.hashCode());
    }

    @Test
    public void testToString() {
        profile.addTestResult(result1);
        profile.addTestResult(result2);
        profile.addTestResult(result3);
        String str = profile.toString();
        
        assertTrue(str.contains("LoadProfile"));
        assertTrue(str.contains("Test Profile"));
        // The summary must carry the result count and the same range text that getUserLevelRange
        // gives for these three results.
        assertTrue(str.contains("3 results"));
        assertTrue(str.contains("100-300 users"));
    }

    @Test
    public void testGetTestResultsReturnsUnmodifiable() {
        profile.addTestResult(result1);
        
        List<TestResult> results = profile.getTestResults();
        
        // Attempting to modify should throw exception
        try {
            // The returned list must be read-only, so add throws UnsupportedOperationException
            // instead of changing the profile.
            results.add(result2);
            fail("Should throw UnsupportedOperationException");
        } catch (UnsupportedOperationException e) {
            // Expected
        }
        
        // Original should be unchanged
        assertEquals(1, profile.getTestResultCount());
    }
}
