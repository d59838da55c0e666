/*
 * Checks that the RepositoryService singleton records which repository files are open. It opens
 * and closes the shared test .wpt file and reads getOpenRepositories and isRepositoryOpen. Because
 * getInstance returns shared state, setUp and tearDown both call closeAllRepositories, so each
 * test starts and ends with nothing tracked. Both tests return early, and so pass, when the file
 * is absent relative to the working directory.
 */
package com.peltanor.loadcompare.ui.views;

import com.peltanor.loadcompare.core.service.RepositoryService;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class RepositoryTrackingTest {

    private static final String TEST_REPO_PATH = UITestDataConstants.APOGEE_2025_RGNET_WPT;
    private RepositoryService repositoryService;

    @Before
    public void setUp() {
        // The same instance is returned to every test, so repositories left open here would be
        // visible to later tests without the close calls around each test.
        repositoryService = RepositoryService.getInstance();
        // Close any existing repositories
        repositoryService.closeAllRepositories();
    }

    @After
    public void tearDown() {
        // Clean up after test
        repositoryService.closeAllRepositories();
    }

    @Test
    public void testRepositoryServiceTracksOpenedRepositories() throws Exception {
        // Initially no repositories should be open
        assertEquals("Should start with no open repositories", 0, repositoryService.getOpenRepositories().size());

        // Check if test repository exists
        File testRepo = new File(TEST_REPO_PATH);
        if (!testRepo.exists()) {
            System.out.println("Test repository not found, skipping test: " + TEST_REPO_PATH);
            return;
        }

        // Open a repository via RepositoryService
        RepositoryService.RepositoryInfo repoInfo = repositoryService.openRepository(TEST_REPO_PATH, null);

        // Verify repository is tracked
        assertNotNull("Repository info should not be null", repoInfo);
        assertNotNull("Repository object should not be null", repoInfo.getRepository());
        // The count and isRepositoryOpen are both keyed by the path used to open it.
        assertEquals("Should have 1 open repository", 1, repositoryService.getOpenRepositories().size());
        assertTrue("Repository should be marked as open", repositoryService.isRepositoryOpen(TEST_REPO_PATH));

        // Close the repository
        repositoryService.closeRepository(TEST_REPO_PATH);

        // Verify repository is no longer tracked
        assertEquals("Should have no open repositories after close", 0, repositoryService.getOpenRepositories().size());
        // closeRepository with the same path string must remove the entry from both lookups.
        assertFalse("Repository should not be marked as open after close", repositoryService.isRepositoryOpen(TEST_REPO_PATH));
    }

    @Test
    public void testMultipleRepositoryTracking() throws Exception {
        // Check if test repository exists
        File testRepo = new File(TEST_REPO_PATH);
        if (!testRepo.exists()) {
            System.out.println("Test repository not found, skipping test: " + TEST_REPO_PATH);
            return;
        }

        // Open the same repository again (should reuse)
        RepositoryService.RepositoryInfo info1 = repositoryService.openRepository(TEST_REPO_PATH, null);
        RepositoryService.RepositoryInfo info2 = repositoryService.openRepository(TEST_REPO_PATH, null);

        // Should be the same instance (reused)
        assertSame("Should return the same repository instance", info1, info2);
        assertEquals("Should still have only 1 open repository", 1, repositoryService.getOpenRepositories().size());
    }
}
