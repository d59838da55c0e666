/*
 * Plain mutable bean for one test result: a reader fills it through its setters, and callers read
 * back id, name, times and completion. Only the status string drives any logic, through
 * isComplete.
 */
package com.peltanor.reporting.api.dto;

/**
 * Basic information about one test result of a repository.
 */
public class TestResultDTO {

    /**
     * Status given to results whose analysis could be read.
     */
    private static final String STATUS_COMPLETED = "COMPLETED";

    private String id;
    private String name;
    private String profileName;
    private long startTime;
    private long duration;
    /**
     * Free text. Any value other than the exact constant, including null or a different letter
     * case, counts as not complete.
     */
    private String status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    /**
     * @return start time in epoch milliseconds, 0 when unknown
     */
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * @return duration in milliseconds, 0 when unknown
     */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return true when the status is COMPLETED
     */
    public boolean isComplete() {
        // Calling equals on the constant keeps a null status from throwing.
        return STATUS_COMPLETED.equals(status);
    }
}
