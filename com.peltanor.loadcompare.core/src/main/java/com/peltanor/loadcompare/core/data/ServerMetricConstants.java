/*
 * Holds the server metric names as string constants, plus three lookup tables keyed by them:
 * units, short display labels and descriptions. ServerMetric.create takes its unit from getUnit,
 * and getDisplayTitle its label from getDisplayLabel. Each lookup falls back when the name is
 * absent, so a name that differs by even one character gets the fallback. The four grouping lists
 * together hold each of the 21 metric-name constants exactly once.
 */
package com.peltanor.loadcompare.core.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ServerMetricConstants {

    /**
     * Private so the class cannot be instantiated; it has only static members.
     */
    private ServerMetricConstants() {
    }

    public static final String CPU_PCT = "CPU %";
    public static final String CONTEXT_SWITCHES_PER_SEC = "Context Switches/sec";
    public static final String CPU_PROCESS_QUEUE = "CPU Process Queue Length";

    public static final String OS_MEMORY_PCT = "OS Memory %";
    public static final String VM_MEMORY_PCT = "VM Memory %";
    public static final String MEMORY_PAGE_READS = "Memory Page Reads/sec";
    public static final String MEMORY_PAGE_WRITES = "Memory Page Writes/sec";

    public static final String DISK_IO_TIME_PCT = "Disk I/O Time %";
    public static final String DISK_AVG_SERVICE_TIME = "Disk Average Service Time";
    public static final String DISK_QUEUE_LENGTH = "Disk Queue Length";
    public static final String DISK_READS_PER_SEC = "Disk Reads/sec";
    public static final String DISK_WRITES_PER_SEC = "Disk Writes/sec";

    public static final String NETWORK_BYTES_TX = "Bytes Sent/sec";
    public static final String NETWORK_BYTES_RX = "Bytes Received/sec";
    public static final String NETWORK_PACKETS_TX = "Packets Sent/sec";
    public static final String NETWORK_PACKETS_RX = "Packets Received/sec";
    public static final String NETWORK_RX_ERRORS = "Network RX Errors";
    public static final String NETWORK_TX_ERRORS = "Network TX Errors";
    public static final String NETWORK_COLLISIONS = "Network Outgoing Collisions";

    public static final String TCP_CONNECTIONS = "TCP Connections Established";
    public static final String TCP_FAILURES = "TCP Connection Failures";

    /**
     * Axis names rather than metrics: they appear in no list or table here, so isKnownMetric
     * returns false for them.
     */
    public static final String TIME = "Time";
    public static final String USER_LEVEL = "User Level";

    /**
     * Other spellings of the user-level column name. The list is unmodifiable, so add or remove
     * throws UnsupportedOperationException.
     */
    public static final List<String> USER_LEVEL_ALTERNATIVES = Collections.unmodifiableList(
        Arrays.asList("Users", "USERS", "USER_LEVEL", "VIRTUAL_USERS", "Virtual Users")
    );

    /**
     * PHASE1, PHASE2, PHASE3 and SUPPORTED_METRICS do not overlap. With 4, 4, 11 and 2 entries,
     * they cover all 21 metric-name constants.
     */
    public static final List<String> PHASE1_METRICS = Collections.unmodifiableList(
        Arrays.asList(
            CONTEXT_SWITCHES_PER_SEC,
            DISK_IO_TIME_PCT,
            NETWORK_BYTES_TX,
            NETWORK_BYTES_RX
        )
    );

    public static final List<String> PHASE2_METRICS = Collections.unmodifiableList(
        Arrays.asList(
            VM_MEMORY_PCT,
            DISK_QUEUE_LENGTH,
            TCP_CONNECTIONS,
            TCP_FAILURES
        )
    );

    public static final List<String> PHASE3_METRICS = Collections.unmodifiableList(
        Arrays.asList(
            MEMORY_PAGE_READS,
            MEMORY_PAGE_WRITES,
            DISK_AVG_SERVICE_TIME,
            DISK_READS_PER_SEC,
            DISK_WRITES_PER_SEC,
            NETWORK_PACKETS_TX,
            NETWORK_PACKETS_RX,
            NETWORK_RX_ERRORS,
            NETWORK_TX_ERRORS,
            NETWORK_COLLISIONS,
            CPU_PROCESS_QUEUE
        )
    );

    public static final List<String> SUPPORTED_METRICS = Collections.unmodifiableList(
        Arrays.asList(
            CPU_PCT,
            OS_MEMORY_PCT
        )
    );

    /**
     * The maps are assigned in the static blocks below and wrapped as unmodifiable. The HashMaps
     * behind them are local to those blocks, so no code keeps a writable reference.
     */
    public static final Map<String, String> METRIC_UNITS;

    public static final Map<String, String> METRIC_DISPLAY_LABELS;

    static {
        // Has an entry for each of the 21 metric-name constants, which makes isKnownMetric true
        // for all of them. count marks plain quantities and /sec marks rates.
        Map<String, String> units = new HashMap<>();
        units.put(CPU_PCT, "%");
        units.put(OS_MEMORY_PCT, "%");
        units.put(VM_MEMORY_PCT, "%");
        units.put(DISK_IO_TIME_PCT, "%");

        units.put(CONTEXT_SWITCHES_PER_SEC, "/sec");
        units.put(CPU_PROCESS_QUEUE, "count");

        units.put(MEMORY_PAGE_READS, "/sec");
        units.put(MEMORY_PAGE_WRITES, "/sec");

        units.put(DISK_AVG_SERVICE_TIME, "ms");
        units.put(DISK_QUEUE_LENGTH, "count");
        units.put(DISK_READS_PER_SEC, "/sec");
        units.put(DISK_WRITES_PER_SEC, "/sec");

        units.put(NETWORK_BYTES_TX, "bytes/sec");
        units.put(NETWORK_BYTES_RX, "bytes/sec");
        units.put(NETWORK_PACKETS_TX, "/sec");
        units.put(NETWORK_PACKETS_RX, "/sec");
        units.put(NETWORK_RX_ERRORS, "count");
        units.put(NETWORK_TX_ERRORS, "count");
        units.put(NETWORK_COLLISIONS, "count");

        units.put(TCP_CONNECTIONS, "count");
        units.put(TCP_FAILURES, "count");

        METRIC_UNITS = Collections.unmodifiableMap(units);
    }

    static {
        // Only nine names get a short label: those in SUPPORTED_METRICS and PHASE1_METRICS, plus
        // VM Memory %, TCP Connections Established and TCP Connection Failures. Every other name
        // is shown unchanged.
        Map<String, String> labels = new HashMap<>();
        labels.put(CPU_PCT, "CPU Usage");
        labels.put(OS_MEMORY_PCT, "Memory Usage");
        labels.put(VM_MEMORY_PCT, "VM Memory");
        labels.put(DISK_IO_TIME_PCT, "Disk I/O");
        labels.put(CONTEXT_SWITCHES_PER_SEC, "Context Switches");
        labels.put(NETWORK_BYTES_TX, "Network TX");
        labels.put(NETWORK_BYTES_RX, "Network RX");
        labels.put(TCP_CONNECTIONS, "TCP Connections");
        labels.put(TCP_FAILURES, "TCP Failures");

        METRIC_DISPLAY_LABELS = Collections.unmodifiableMap(labels);
    }

    public static final Map<String, String> METRIC_DESCRIPTIONS;

    static {
        // Keyed by the same nine names as the labels. Other names get an empty description from
        // getDescription.
        Map<String, String> descriptions = new HashMap<>();
        descriptions.put(CPU_PCT, "CPU utilization percentage across all cores");
        descriptions.put(OS_MEMORY_PCT, "Operating system memory usage percentage");
        descriptions.put(VM_MEMORY_PCT, "Virtual machine memory usage (for virtualized environments)");
        descriptions.put(DISK_IO_TIME_PCT, "Percentage of time disk is busy with I/O operations");
        descriptions.put(CONTEXT_SWITCHES_PER_SEC, "Rate of CPU context switches, indicating thread contention");
        descriptions.put(NETWORK_BYTES_TX, "Network data transmission rate in bytes per second");
        descriptions.put(NETWORK_BYTES_RX, "Network data reception rate in bytes per second");
        descriptions.put(TCP_CONNECTIONS, "Number of established TCP connections");
        descriptions.put(TCP_FAILURES, "Number of failed TCP connection attempts");

        METRIC_DESCRIPTIONS = Collections.unmodifiableMap(descriptions);
    }

    /**
     * Membership in the units table decides the result. A null name returns false because the
     * table holds no null key.
     */
    public static boolean isKnownMetric(String metricName) {
        return METRIC_UNITS.containsKey(metricName);
    }

    /**
     * Returns an empty string for an unknown name, never null, which satisfies ServerMetric's
     * non-null unit check.
     */
    public static String getUnit(String metricName) {
        return METRIC_UNITS.getOrDefault(metricName, "");
    }

    /**
     * Falls back to the name itself: Disk Queue Length stays Disk Queue Length, while CPU %
     * becomes CPU Usage.
     */
    public static String getDisplayLabel(String metricName) {
        return METRIC_DISPLAY_LABELS.getOrDefault(metricName, metricName);
    }

    public static String getDescription(String metricName) {
        return METRIC_DESCRIPTIONS.getOrDefault(metricName, "");
    }
}
