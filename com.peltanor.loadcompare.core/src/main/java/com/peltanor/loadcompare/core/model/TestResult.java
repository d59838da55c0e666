/*
 * Holds a test result's name, ID and underlying WPI object, which are fixed at construction, along
 * with a settable execution date, user count and string metadata. equals and hashCode are not
 * overridden, so two instances with the same ID are still different objects.
 */
package com.peltanor.loadcompare.core.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Core model of one test result: its name, a stable ID and the underlying WPI result object.
 * Identity is by instance; services that key by test result (custom names) use getId().
 */
public class TestResult {

    private final String name;
    private final String id;
    private final Object wpiTestResult;
    /**
     * executionDate stays null, and userCount stays 0, until its setter is called.
     */
    private Date executionDate;
    private int userCount;
    /**
     * Each instance has its own map, and HashMap accepts null keys and values.
     */
    private final Map<String, String> metadata = new HashMap<>();

    /**
     * @param name the test result name
     * @param id a stable ID of the result (may be null)
     * @param wpiTestResult the underlying WPI result object
     */
    public TestResult(String name, String id, Object wpiTestResult) {
        this.name = name;
        this.id = id;
        this.wpiTestResult = wpiTestResult;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public Object getWpiTestResult() {
        return wpiTestResult;
    }

    public void setExecutionDate(Date executionDate) {
        this.executionDate = executionDate;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    /**
     * Stores a metadata value; a second value under the same key replaces the first.
     */
    public void setMetadata(String key, String value) {
        metadata.put(key, value);
    }
}
