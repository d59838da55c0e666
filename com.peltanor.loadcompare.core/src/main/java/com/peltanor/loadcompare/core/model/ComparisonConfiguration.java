/*
 * Holds a saved comparison setup: its name and description, the chosen repository selections and
 * metric names, report options, per-key enabled and checkbox flags, a percentile, client and
 * server metric toggles, and custom display names for test results. The constructor fills every
 * collection field with an empty mutable container and sets defaults, so a fresh instance returns
 * no null from its collection getters unless a setter later passes null. Each setter except the
 * two date setters also stamps lastModifiedDate with the current time. Changes made through the
 * live collections returned by getters leave that timestamp untouched.
 */
package com.peltanor.loadcompare.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 比对配置保存实体
 * 用于保存和恢复比对配置
 */
public class ComparisonConfiguration implements Serializable {

    /**
     * Java serialization compares this value when reading a stream, so changing it makes
     * previously written instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String configurationName;
    /**
     * Both timestamps start at construction time; afterwards only setCreatedDate changes
     * createdDate.
     */
    private Date createdDate;
    private Date lastModifiedDate;
    private String description;

    // 选择的性能测试结果
    private List<RepositorySelection> repositorySelections;

    // 选择的指标
    private Set<String> selectedMetrics;

    // 报告选项
    private Map<String, Object> reportOptions;

    // 仓库启用状态
    private Map<String, Boolean> repositoryEnabledStates;

    // 负载配置复选框状态
    private Map<String, Boolean> loadProfileCheckboxStates;

    // 其他配置
    private int percentileValue;
    /**
     * Both metric toggles default to true in the constructor.
     */
    private boolean includeClientMetrics;
    private boolean includeServerMetrics;
    
    // 自定义测试结果名称
    private Map<String, String> customTestResultNames;

    public ComparisonConfiguration() {
        this.repositorySelections = new ArrayList<>();
        this.selectedMetrics = new HashSet<>();
        this.reportOptions = new HashMap<>();
        this.repositoryEnabledStates = new HashMap<>();
        this.loadProfileCheckboxStates = new HashMap<>();
        // The default percentile is 95; neither this line nor setPercentileValue checks the range,
        // so any int is stored.
        this.percentileValue = 95;
        this.includeClientMetrics = true;
        this.includeServerMetrics = true;
        this.customTestResultNames = new HashMap<>();
        // Two separate Date objects are created, so the two timestamps may differ by a
        // millisecond, and mutating one leaves the other unchanged.
        this.createdDate = new Date();
        this.lastModifiedDate = new Date();
    }

    // Getters and Setters
    public String getConfigurationName() { return configurationName; }
    /**
     * Every content setter assigns and then refreshes lastModifiedDate, so restoring a
     * configuration through these setters moves the timestamp to restore time; call
     * setLastModifiedDate last to keep a saved value.
     */
    public void setConfigurationName(String configurationName) { 
        this.configurationName = configurationName;
        this.lastModifiedDate = new Date();
    }

    public Date getCreatedDate() { return createdDate; }
    /**
     * Neither date setter touches lastModifiedDate, so a restored record can keep its original
     * timestamps.
     */
    public void setCreatedDate(Date createdDate) { this.createdDate = createdDate; }

    public Date getLastModifiedDate() { return lastModifiedDate; }
    public void setLastModifiedDate(Date lastModifiedDate) { this.lastModifiedDate = lastModifiedDate; }

    public String getDescription() { return description; }
    public void setDescription(String description) { 
        this.description = description;
        this.lastModifiedDate = new Date();
    }

    public List<RepositorySelection> getRepositorySelections() { return repositorySelections; }
    /**
     * Stores the caller's list reference as is and accepts null; later edits to that list show
     * through this object without changing lastModifiedDate.
     */
    public void setRepositorySelections(List<RepositorySelection> repositorySelections) { 
        this.repositorySelections = repositorySelections;
        this.lastModifiedDate = new Date();
    }

    public Set<String> getSelectedMetrics() { return selectedMetrics; }
    public void setSelectedMetrics(Set<String> selectedMetrics) { 
        this.selectedMetrics = selectedMetrics;
        this.lastModifiedDate = new Date();
    }

    public Map<String, Object> getReportOptions() { return reportOptions; }
    public void setReportOptions(Map<String, Object> reportOptions) { 
        this.reportOptions = reportOptions;
        this.lastModifiedDate = new Date();
    }

    public int getPercentileValue() { return percentileValue; }
    public void setPercentileValue(int percentileValue) { 
        this.percentileValue = percentileValue;
        this.lastModifiedDate = new Date();
    }

    public boolean isIncludeClientMetrics() { return includeClientMetrics; }
    public void setIncludeClientMetrics(boolean includeClientMetrics) { 
        this.includeClientMetrics = includeClientMetrics;
        this.lastModifiedDate = new Date();
    }

    public boolean isIncludeServerMetrics() { return includeServerMetrics; }
    public void setIncludeServerMetrics(boolean includeServerMetrics) { 
        this.includeServerMetrics = includeServerMetrics;
        this.lastModifiedDate = new Date();
    }

    public Map<String, Boolean> getRepositoryEnabledStates() { return repositoryEnabledStates; }
    public void setRepositoryEnabledStates(Map<String, Boolean> repositoryEnabledStates) { 
        this.repositoryEnabledStates = repositoryEnabledStates;
        this.lastModifiedDate = new Date();
    }

    public Map<String, Boolean> getLoadProfileCheckboxStates() { return loadProfileCheckboxStates; }
    public void setLoadProfileCheckboxStates(Map<String, Boolean> loadProfileCheckboxStates) { 
        this.loadProfileCheckboxStates = loadProfileCheckboxStates;
        this.lastModifiedDate = new Date();
    }

    /**
     * The setter replaces the whole name map rather than merging into it; the same holds for the
     * other map and set setters.
     */
    public Map<String, String> getCustomTestResultNames() { return customTestResultNames; }
    public void setCustomTestResultNames(Map<String, String> customTestResultNames) { 
        this.customTestResultNames = customTestResultNames;
        this.lastModifiedDate = new Date();
    }
}
