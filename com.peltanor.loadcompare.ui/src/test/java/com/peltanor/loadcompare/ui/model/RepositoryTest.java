/*
 * Unit tests for Repository, which keeps a list of LoadProfile objects and a few state flags.
 * Adding skips null and anything the list already contains, reads return an unmodifiable view of
 * that live list, and result totals and the display string are computed from the profiles at call
 * time. Identity rests on the path alone, so equals and hashCode ignore the name, the flags and
 * the WPI object. The open and enabled flags are independent; open() and updateLastAccessed() both
 * replace the last-accessed time, which getLastAccessed returns only as a copy.
 */
package com.peltanor.loadcompare.ui.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for {@link Repository} class.
 */
public class RepositoryTest {

    /**
     * Rebuilt before each test with path "/path/to/repo"; the equality tests reuse this path to
     * build a repository that must compare equal.
     */
    private Repository repository;
    private Object mockWpiRepository;
    private LoadProfile profile1;
    private LoadProfile profile2;

    /**
     * Both profiles share the repository's path but differ in name, which is what findLoadProfile
     * matches on.
     */
    @Before
    public void setUp() {
        mockWpiRepository = new Object();
        repository = new Repository("/path/to/repo", "Test Repository", mockWpiRepository);
        profile1 = new LoadProfile("Profile1", "/path/to/repo", new Object());
        profile2 = new LoadProfile("Profile2", "/path/to/repo", new Object());
    }

    /**
     * The constructor starts a repository open and enabled and stamps lastAccessed with the
     * current time, so the date is already set.
     */
    @Test
    public void testConstructor() {
        assertEquals("/path/to/repo", repository.getPath());
        assertEquals("Test Repository", repository.getName());
        assertEquals(mockWpiRepository, repository.getWpiRepository());
        assertTrue(repository.isOpen());
        assertTrue(repository.isEnabled());
        assertNotNull(repository.getLastAccessed());
    }

    /**
     * Duplicates are caught by List.contains, which relies on LoadProfile.equals, so adding
     * profile1 again leaves the count at 2.
     */
    @Test
    public void testLoadProfileManagement() {
        assertTrue(repository.getLoadProfiles().isEmpty());
        assertFalse(repository.hasLoadProfiles());
        assertEquals(0, repository.getLoadProfileCount());
        
        repository.addLoadProfile(profile1);
        repository.addLoadProfile(profile2);
        
        assertEquals(2, repository.getLoadProfileCount());
        assertTrue(repository.hasLoadProfiles());
        
        List<LoadProfile> profiles = repository.getLoadProfiles();
        assertEquals(2, profiles.size());
        assertTrue(profiles.contains(profile1));
        assertTrue(profiles.contains(profile2));
        
        // Adding duplicate should not increase count
        repository.addLoadProfile(profile1);
        assertEquals(2, repository.getLoadProfileCount());
        
        // Adding null should be ignored
        repository.addLoadProfile(null);
        assertEquals(2, repository.getLoadProfileCount());
    }

    /**
     * List.remove returns false without throwing when the element is absent, so the second removal
     * leaves the count at 1.
     */
    @Test
    public void testRemoveLoadProfile() {
        repository.addLoadProfile(profile1);
        repository.addLoadProfile(profile2);
        
        repository.removeLoadProfile(profile1);
        assertEquals(1, repository.getLoadProfileCount());
        assertFalse(repository.getLoadProfiles().contains(profile1));
        assertTrue(repository.getLoadProfiles().contains(profile2));
        
        // Removing non-existent profile should be safe
        repository.removeLoadProfile(profile1);
        assertEquals(1, repository.getLoadProfileCount());
    }

    /**
     * The lookup walks the list in order and returns the first profile whose getName() equals the
     * string, or null after a full scan.
     */
    @Test
    public void testFindLoadProfile() {
        repository.addLoadProfile(profile1);
        repository.addLoadProfile(profile2);
        
        assertEquals(profile1, repository.findLoadProfile("Profile1"));
        assertEquals(profile2, repository.findLoadProfile("Profile2"));
        assertNull(repository.findLoadProfile("NonExistent"));
    }

    /**
     * Results are attached before the profiles join the repository; this still works because
     * getAllTestResults and getTotalTestResultCount read each profile's results when called,
     * giving 2 + 1 = 3.
     */
    @Test
    public void testGetAllTestResults() {
        TestResult result1 = new TestResult("Test1", "Test1", new Date(), "/path/to/repo", new Object(), 100, "Completed");
        TestResult result2 = new TestResult("Test2", "Test2", new Date(), "/path/to/repo", new Object(), 200, "Completed");
        TestResult result3 = new TestResult("Test3", "Test3", new Date(), "/path/to/repo", new Object(), 300, "Completed");
        
        profile1.addTestResult(result1);
        profile1.addTestResult(result2);
        profile2.addTestResult(result3);
        
        repository.addLoadProfile(profile1);
        repository.addLoadProfile(profile2);
        
        List<TestResult> allResults = repository.getAllTestResults();
        assertEquals(3, allResults.size());
        assertTrue(allResults.contains(result1));
        assertTrue(allResults.contains(result2));
        assertTrue(allResults.contains(result3));
        
        assertEquals(3, repository.getTotalTestResultCount());
    }

    /**
     * close() only clears the open flag, and enabled is a separate flag that opening and closing
     * never change.
     */
    @Test
    public void testRepositoryState() {
        assertTrue(repository.isOpen());
        
        repository.close();
        assertFalse(repository.isOpen());
        
        repository.open();
        assertTrue(repository.isOpen());
        
        assertTrue(repository.isEnabled());
        repository.setEnabled(false);
        assertFalse(repository.isEnabled());
        
        repository.setEnabled(true);
        assertTrue(repository.isEnabled());
    }

    /**
     * getLastAccessed builds a new Date on each call and Date.after is strict, so each later stamp
     * must be at least one millisecond newer than the one before.
     */
    @Test
    public void testLastAccessed() {
        Date initialAccess = repository.getLastAccessed();
        assertNotNull(initialAccess);
        
        // Wait a bit and update
        try {
            Thread.sleep(10); // Small delay to ensure different timestamp
        } catch (InterruptedException e) {
            // Ignore
        }
        
        repository.updateLastAccessed();
        Date newAccess = repository.getLastAccessed();
        
        assertTrue(newAccess.after(initialAccess));
        
        // Opening should also update last accessed
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Ignore
        }
        
        // open() refreshes the timestamp as well as setting the flag, so afterOpen must be later
        // than newAccess.
        repository.open();
        Date afterOpen = repository.getLastAccessed();
        assertTrue(afterOpen.after(newAccess));
    }

    /**
     * The getter copies lastAccessed.getTime() into a new Date, so setting the copy to 0 leaves
     * the stored time unchanged.
     */
    @Test
    public void testLastAccessedImmutability() {
        Date accessed = repository.getLastAccessed();
        accessed.setTime(0); // Modify the returned date
        
        // Original should be unchanged
        assertNotEquals(0, repository.getLastAccessed().getTime());
    }

    /**
     * Results are added after the profiles join the repository and are still counted, because the
     * string is built on demand: "Test Repository (2 profiles, 2 results)".
     */
    @Test
    public void testGetDisplayString() {
        repository.addLoadProfile(profile1);
        repository.addLoadProfile(profile2);
        
        // Add some test results
        profile1.addTestResult(new TestResult("Test1", "Test1", new Date(), "/path/to/repo", new Object(), 100, "Completed"));
        profile2.addTestResult(new TestResult("Test2", "Test2", new Date(), "/path/to/repo", new Object(), 200, "Completed"));
        
        String display = repository.getDisplayString();
        assertTrue(display.contains("Test Repository"));
        assertTrue(display.contains("2 profiles"));
        assertTrue(display.contains("2 results"));
    }

    @Test
    public void testEquals() {
        assertTrue(repository.equals(repository));
        
        // The name differs but the path matches, and equals compares only the path, so the two
        // must be equal.
        Repository same = new Repository("/path/to/repo", "Different Name", new Object());
        assertTrue(repository.equals(same)); // Same path
        
        Repository different = new Repository("/different/path", "Test Repository", new Object());
        assertFalse(repository.equals(different)); // Different path
        
        // The classes are compared with getClass() before the cast, so null and a String both
        // return false instead of throwing.
        assertFalse(repository.equals(null));
        assertFalse(repository.equals("Not a Repository"));
    }

    /**
     * hashCode is path.hashCode(), so repositories that are equal by path always share a hash
     * code.
     */
    @Test
    public void testHashCode() {
        Repository same = new Repository("/path/to/repo", "Different Name", new Object());
        assertEquals(repository.hashCode(), same.hashCode());
        
        Repository different = new Repository("/different/path", "Test Repository", new Object());
        assertNotEquals(repository.hashCode(), different.hashCode());
    }

    @Test
    public void testToString() {
        repository.addLoadProfile(profile1);
        repository.addLoadProfile(profile2);
        
        // The expected text here is "Repository[Test Repository, open, 2 profiles]".
        String str = repository.toString();
        assertTrue(str.contains("Repository"));
        assertTrue(str.contains("Test Repository"));
        assertTrue(str.contains("open"));
        assertTrue(str.contains("2 profiles"));
        
        repository.close();
        str = repository.toString();
        assertTrue(str.contains("closed"));
    }

    /**
     * getLoadProfiles wraps the live list in Collections.unmodifiableList, so add throws and the
     * repository still holds one profile.
     */
    @Test
    public void testGetLoadProfilesReturnsUnmodifiable() {
        repository.addLoadProfile(profile1);
        
        List<LoadProfile> profiles = repository.getLoadProfiles();
        
        // Attempting to modify should throw exception
        try {
            profiles.add(profile2);
            fail("Should throw UnsupportedOperationException");
        } catch (UnsupportedOperationException e) {
            // Expected
        }
        
        // Original should be unchanged
        assertEquals(1, repository.getLoadProfileCount());
    }
}
