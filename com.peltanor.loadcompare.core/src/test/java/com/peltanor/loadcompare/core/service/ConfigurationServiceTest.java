/*
 * Tests ConfigurationService against a config directory it is pointed to through the
 * wploadcompare.config.dir system property. The singleton is recreated before and after each test,
 * so no state leaks between tests. The tests cover a JSON round trip of a comparison with its
 * keyed maps, the most-recent-first list capped at ten and its reload from disk, refusal of files
 * that are no configuration, the Java-serialized format that still loads, and preferences holding
 * a null value.
 */
package com.peltanor.loadcompare.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peltanor.loadcompare.core.model.ComparisonConfiguration;
import com.peltanor.loadcompare.core.model.RepositorySelection;
import com.peltanor.loadcompare.core.model.TestExecutionSelection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.Description;

/**
 * The rules the configuration jobs (New, Open, Save, Save As, Recent Configurations) rest on:
 * the JSON file, the recent list and the preferences file, kept in a folder of the test's own.
 */
public class ConfigurationServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ConfigurationService service;

    @Before
    public void setUp() throws IOException {
        // The property has to be set before resetInstance and getInstance, so that the new
        // instance reads and writes inside the temporary folder.
        System.setProperty("wploadcompare.config.dir", folder.newFolder("config").getPath());
        ConfigurationService.resetInstance();
        service = ConfigurationService.getInstance();
    }

    @After
    public void tearDown() {
        // Clearing the property and dropping the instance keeps later tests from reusing a service
        // bound to a folder that JUnit deletes.
        System.clearProperty("wploadcompare.config.dir");
        ConfigurationService.resetInstance();
    }

    @Test
    public void testSaveAndLoadKeepTheComparison() throws IOException {
        ComparisonConfiguration config = new ComparisonConfiguration();
        config.setConfigurationName("mine");
        RepositorySelection repository = new RepositorySelection("/data/LoadTestFall2025.wpt", "LoadTestFall2025.wpt");
        TestExecutionSelection execution = new TestExecutionSelection("2025 Load Test #1", "Execution", new Date(0));
        execution.getSelectedTestCases().add("Fall 2025 (07/04/2025 03:29)");
        repository.getTestExecutions().add(execution);
        config.getRepositorySelections().add(repository);
        // The three maps use different key forms: the repository path alone, path and execution
        // name joined by a bar, and path, test case name and a number joined by colons. The round
        // trip must keep each key exactly as written.
        config.getRepositoryEnabledStates().put("/data/LoadTestFall2025.wpt", false);
        config.getLoadProfileCheckboxStates().put("/data/LoadTestFall2025.wpt|2025 Load Test #1", true);
        config.getCustomTestResultNames().put("/data/LoadTestFall2025.wpt:Fall 2025:1751599781000", "Peak Season Run");

        File file = new File(folder.getRoot(), "mine.json");
        service.saveConfiguration(config, file);
        ComparisonConfiguration loaded = service.loadConfiguration(file);

        assertEquals("mine", loaded.getConfigurationName());
        RepositorySelection loadedRepository = loaded.getRepositorySelections().get(0);
        assertEquals("/data/LoadTestFall2025.wpt", loadedRepository.getRepositoryPath());
        TestExecutionSelection loadedExecution = loadedRepository.getTestExecutions().get(0);
        assertEquals("2025 Load Test #1", loadedExecution.getLoadConfigurationName());
        assertTrue(loadedExecution.getSelectedTestCases().contains("Fall 2025 (07/04/2025 03:29)"));
        assertEquals(Boolean.FALSE, loaded.getRepositoryEnabledStates().get("/data/LoadTestFall2025.wpt"));
        assertEquals(Boolean.TRUE, loaded.getLoadProfileCheckboxStates().get("/data/LoadTestFall2025.wpt|2025 Load Test #1"));
        assertEquals("Peak Season Run",
                loaded.getCustomTestResultNames().get("/data/LoadTestFall2025.wpt:Fall 2025:1751599781000"));
    }

    @Test
    public void testRecentConfigurationsMostRecentFirstAtMostTenAndKeptOnDisk() throws IOException {
        ComparisonConfiguration config = new ComparisonConfiguration();
        // Twelve saves, c0 to c11, overflow the cap of ten, which drops the oldest two, c0 and c1.
        for (int i = 0; i < 12; i++) {
            service.saveConfiguration(config, new File(folder.getRoot(), "c" + i + ".json"));
        }
        String c5 = new File(folder.getRoot(), "c5.json").getAbsolutePath();
        // Loading c5 moves it to the front rather than adding a second entry, giving c5, c11, c10,
        // c9, c8, c7, c6, c4, c3, c2.
        service.loadConfiguration(new File(c5));
        // Saving last_configuration.json must not enter the list, since c5 is still expected first
        // afterwards.
        service.saveConfiguration(config, new File(folder.getRoot(), "last_configuration.json"));

        List<String> recent = service.getRecentConfigurations();
        assertEquals(10, recent.size());
        assertEquals(c5, recent.get(0));
        assertEquals(new File(folder.getRoot(), "c11.json").getAbsolutePath(), recent.get(1));
        assertEquals(1, recent.stream().filter(c5::equals).count());
        assertFalse(recent.contains(new File(folder.getRoot(), "c1.json").getAbsolutePath()));

        // read back by the next start
        ConfigurationService.resetInstance();
        // resetInstance forces a new instance that has only the file on disk to read the list
        // from.
        assertEquals(recent, ConfigurationService.getInstance().getRecentConfigurations());

        // New Configuration drops the most recent entry
        ConfigurationService.getInstance().clearMostRecentConfiguration();
        // The instance is fetched again each time, and the expected result is the last nine of the
        // ten, c11 through c2.
        assertEquals(recent.subList(1, 10), ConfigurationService.getInstance().getRecentConfigurations());
    }

    @Test
    public void testLoadRefusesFilesThatAreNoConfiguration() throws IOException {
        File text = new File(folder.getRoot(), "notes.json");
        Files.write(text.toPath(), "this is not json".getBytes(StandardCharsets.UTF_8));
        File otherJson = new File(folder.getRoot(), "other.json");
        // Valid JSON that lacks configuration fields must fail too, rather than yield an empty
        // configuration.
        Files.write(otherJson.toPath(), "{\"foo\": 1}".getBytes(StandardCharsets.UTF_8));
        File serializedString = serialized("string.json", "a string");
        // Description serves only as some serializable class other than ComparisonConfiguration.
        File serializedForeign = serialized("foreign.json", Description.createSuiteDescription("x"));

        for (File file : new File[] { text, otherJson, serializedString, serializedForeign,
                new File(folder.getRoot(), "missing.json") }) {
            try {
                service.loadConfiguration(file);
                fail("loaded " + file.getName());
            } catch (IOException expected) {
                // the view logs it and keeps the configuration it has
            }
        }
        // Failed loads leave the recent list untouched.
        assertTrue(service.getRecentConfigurations().isEmpty());

        // the older binary format still opens
        ComparisonConfiguration legacy = new ComparisonConfiguration();
        legacy.setConfigurationName("legacy");
        // A Java-serialized ComparisonConfiguration under a .json name still loads, so the loader
        // tells the formats apart by content, not by extension.
        assertEquals("legacy", service.loadConfiguration(serialized("legacy.json", legacy)).getConfigurationName());
    }

    @Test
    public void testPreferencesKeepAnUnsetDirectory() throws IOException {
        Map<String, Object> preferences = new HashMap<>();
        // A null value is stored under its key, so after the round trip containsKey is true and
        // get returns null, which tells an unset directory apart from a missing entry.
        preferences.put("lastRepositoryDirectory", null);
        preferences.put("lastConfigurationDirectory", "/data/configs");
        service.savePreferences(preferences);

        Map<String, Object> loaded = service.loadPreferences();
        assertTrue(loaded.containsKey("lastRepositoryDirectory"));
        assertNull(loaded.get("lastRepositoryDirectory"));
        assertEquals("/data/configs", loaded.get("lastConfigurationDirectory"));
    }

    /**
     * Writes one object with Java serialization under the given name in the temporary folder.
     * Try-with-resources closes the stream, so the file is complete before it is read.
     */
    private File serialized(String name, Object object) throws IOException {
        File file = new File(folder.getRoot(), name);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
        }
        return file;
    }
}
