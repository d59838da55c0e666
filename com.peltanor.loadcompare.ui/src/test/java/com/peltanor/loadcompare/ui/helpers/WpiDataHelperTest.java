package com.peltanor.loadcompare.ui.helpers;

import com.peltanor.loadcompare.ui.views.UITestDataConstants;
import com.peltanor.loadcompare.ui.model.SimpleTreeNode;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for WpiDataHelper class
 *
 * Tests the WPI data loading functionality and its error handling.
 */
public class WpiDataHelperTest {

    private String repositoryPath;
    private SimpleTreeNode parentNode;
    private Object loadedRepository; // Track repository for cleanup

    @Before
    public void setUp() {
        // Use a known working repository path for testing
        repositoryPath = UITestDataConstants.APOGEE_2025_RGNET_WPT;

        // Create a fresh SimpleTreeNode for each test
        parentNode = new SimpleTreeNode("Test Repository", null);
        // Reset for each test, so tearDown acts only when the current test actually loaded
        // something.
        loadedRepository = null;
    }

    /**
     * Closes every repository the service holds, not only the one this test loaded, and only when
     * a test set loadedRepository. Errors are printed instead of thrown, so a cleanup failure
     * cannot fail a test that passed.
     */
    @After
    public void tearDown() {
        // Clean up any loaded repositories
        if (loadedRepository != null) {
            try {
                // Close all repositories through the service
                com.peltanor.loadcompare.core.service.RepositoryService.getInstance().closeAllRepositories();
                System.out.println("Closed repositories in tearDown");
            } catch (Exception e) {
                System.err.println("Error closing repositories in tearDown: " + e.getMessage());
            }
        }
    }

    @Test
    public void testLoadWPIRepository() throws Exception {
        // Test loading a WPI repository
        loadedRepository = WpiDataHelper.loadWPIRepository(repositoryPath);

        Assert.assertNotNull("Repository should be loaded", loadedRepository);

        // Use reflection to verify it's a proper WPI repository
        Class<?> repoClass = loadedRepository.getClass();
        // The repository is only known as an Object, so its type is checked by class name. Any
        // class whose name contains "Repository" passes.
        Assert.assertTrue("Should be a WPI repository class", repoClass.getName().contains("Repository"));

        // Verify it has a profile list
        java.lang.reflect.Method getProfileListMethod = repoClass.getMethod("getProfileList");
        Object profileList = getProfileListMethod.invoke(loadedRepository);
        Assert.assertNotNull("Should have profile list", profileList);
        Assert.assertTrue("Profile list should be a List", profileList instanceof java.util.List);

        @SuppressWarnings("unchecked")
        java.util.List<Object> profiles = (java.util.List<Object>) profileList;
        Assert.assertTrue("Should have at least one profile", profiles.size() > 0);

        System.out.println("✅ Successfully loaded repository with " + profiles.size() + " profiles");
    }

    @Test
    public void testExtractRepositoryData() throws Exception {
        // First load a repository
        loadedRepository = WpiDataHelper.loadWPIRepository(repositoryPath);
        Assert.assertNotNull("Repository should be loaded for extraction test", loadedRepository);

        // Extract data into the tree node structure
        WpiDataHelper.extractRepositoryData(loadedRepository, parentNode);

        // Verify the parent node has been populated with profile nodes
        Assert.assertTrue("Should have child nodes for profiles", parentNode.getChildren().size() > 0);

        // Verify each child node has the expected format
        for (SimpleTreeNode childNode : parentNode.getChildren()) {
            String nodeName = childNode.getName();
            // Depends on the prefix that extractRepositoryData gives profile nodes. Changing that
            // prefix breaks this check.
            Assert.assertTrue("Profile nodes should start with 📊", nodeName.startsWith("📊"));
        }

        System.out.println("✅ Successfully extracted " + parentNode.getChildren().size() + " profiles from repository");
    }

    @Test
    public void testExtractTestResultsForProfile() throws Exception {
        // Load repository and get first profile
        loadedRepository = WpiDataHelper.loadWPIRepository(repositoryPath);
        Assert.assertNotNull("Repository should be loaded for test results test", loadedRepository);

        // Get the first profile using reflection
        Class<?> repoClass = loadedRepository.getClass();
        java.lang.reflect.Method getProfileListMethod = repoClass.getMethod("getProfileList");
        Object profileList = getProfileListMethod.invoke(loadedRepository);

        @SuppressWarnings("unchecked")
        java.util.List<Object> profiles = (java.util.List<Object>) profileList;
        Assert.assertTrue("Should have at least one profile for test results test", profiles.size() > 0);

        Object firstProfile = profiles.get(0);

        // Create a profile node
        SimpleTreeNode profileNode = new SimpleTreeNode("Test Profile", parentNode);

        // Extract test results for this profile
        WpiDataHelper.extractTestResultsForProfile(loadedRepository, firstProfile, profileNode);

        // Verify test result nodes were created
        if (profileNode.getChildren().size() > 0) {
            // A profile with no results passes without any assertion. Otherwise only the first
            // result node is checked.
            SimpleTreeNode firstResultNode = profileNode.getChildren().get(0);
            String resultName = firstResultNode.getName();
            Assert.assertTrue("Test result nodes should start with 🔬", resultName.startsWith("🔬"));

            // Verify the node stores the actual WPI data
            Object storedData = firstResultNode.getData();
            // Result nodes must carry their source object in getData.
            Assert.assertNotNull("Test result node should store WPI data", storedData);

            System.out.println("✅ Successfully extracted " + profileNode.getChildren().size() + " test results for profile");
        } else {
            System.out.println("ℹ️ No test results found for the first profile (this may be expected)");
        }
    }

    @Test
    public void testLoadWPIDataIntegration() throws Exception {
        // Test the complete integration
        WpiDataHelper.loadWPIData(repositoryPath, parentNode);

        // Verify the tree structure was built correctly
        Assert.assertTrue("Should have child nodes after loading WPI data", parentNode.getChildren().size() > 0);

        // Verify at least one profile node exists with emoji prefix
        boolean foundProfileNode = false;
        for (SimpleTreeNode childNode : parentNode.getChildren()) {
            if (childNode.getName().startsWith("📊")) {
                foundProfileNode = true;
                break;
            }
        }

        Assert.assertTrue("Should have at least one profile node", foundProfileNode);

        System.out.println("✅ Successfully completed integrated WPI data loading test");

        // Extract the repository for cleanup if it was stored in RepositoryData
        if (parentNode.getData() != null && parentNode.getData() instanceof com.peltanor.loadcompare.ui.model.RepositoryData) {
            // Recording the repository here comes after the assertions above. If one of them
            // fails, loadedRepository stays null and tearDown closes nothing. It also stays null
            // when loadWPIData puts no RepositoryData on the parent node.
            com.peltanor.loadcompare.ui.model.RepositoryData repoData =
                (com.peltanor.loadcompare.ui.model.RepositoryData) parentNode.getData();
            loadedRepository = repoData.getWpiRepository();
        }
    }

    @Test
    public void testLoadWPIRepositoryWithInvalidPath() {
        // Test with invalid repository path
        String invalidPath = "/invalid/path/to/repository.wpt";

        try {
            WpiDataHelper.loadWPIRepository(invalidPath);
            // Assert.fail throws AssertionError, which is an Error rather than an Exception, so
            // the catch below does not swallow it.
            Assert.fail("Should throw exception for invalid repository path");
        } catch (Exception e) {
            // Either of two message texts is accepted. An exception with a null message fails here
            // with a NullPointerException.
            Assert.assertTrue("Exception message should mention the path issue",
                e.getMessage().contains("Failed to load repository") || e.getMessage().contains("not found"));

            System.out.println("✅ Correctly handled invalid repository path");
        }
    }

    @Test
    public void testLoadWPIDataWithInvalidPath() throws Exception {
        // Test the high-level method with invalid path
        String invalidPath = "/invalid/path/to/repository.wpt";

        try {
            WpiDataHelper.loadWPIData(invalidPath, parentNode);
            Assert.fail("Should throw exception for invalid repository path");
        } catch (Exception e) {
            // The high-level method is held to a narrower message than loadWPIRepository: only
            // "not found" passes.
            Assert.assertTrue("Exception message should mention file not found",
                e.getMessage().contains("not found"));

            System.out.println("✅ Correctly handled invalid file path in loadWPIData");
        }
    }
}
