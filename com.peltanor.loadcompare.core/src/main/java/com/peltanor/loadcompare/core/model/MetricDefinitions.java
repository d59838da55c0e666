/*
 * Holds a static registry of load-test metric definitions keyed by internal name, filled once by
 * the static initializer when the class is first loaded. Each definition bundles a numeric id,
 * internal and display names, a category, a unit and a client-side flag. Every lookup and filtered
 * view reads the same LinkedHashMap, so each list comes back in registration order. The map is
 * only written through the private addMetric, which only the static initializer calls.
 */
package com.peltanor.loadcompare.core.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Definitions for standard metrics in load test repositories
 */
public class MetricDefinitions {

    /**
     * Each unit carries a short symbol returned by getSymbol; COUNT is the one unit whose symbol
     * is empty.
     */
    public enum MetricUnit {
        MILLISECONDS("ms"),
        SECONDS("s"),
        BYTES("bytes"),
        KILOBYTES("KB"),
        MEGABYTES("MB"),
        GIGABYTES("GB"),
        BYTES_PER_SECOND("bytes/s"),
        MEGABYTES_PER_SECOND("MB/s"),
        PERCENTAGE("%"),
        COUNT(""),
        COUNT_PER_SECOND("/s"),
        COUNT_PER_MINUTE("/min");

        private final String symbol;

        MetricUnit(String symbol) {
            this.symbol = symbol;
        }

        public String getSymbol() {
            return symbol;
        }
    }

    /**
     * Category is independent of the client-side flag, so filtering by category and filtering by
     * side can give different sets. With the current registrations, SERVER_PERFORMANCE and
     * SERVER_RESOURCE hold only server-side metrics, and APPLICATION holds none.
     */
    public enum MetricCategory {
        CLIENT_PERFORMANCE("Client-Side Performance"),
        CLIENT_BANDWIDTH("Client-Side Bandwidth"),
        SERVER_PERFORMANCE("Server-Side Performance"),
        SERVER_RESOURCE("Server-Side Resources"),
        APPLICATION("Application Metrics");

        private final String displayName;

        MetricCategory(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Immutable bundle of one metric's attributes; with no equals or hashCode defined, two
     * definitions compare by identity.
     */
    public static class MetricDefinition {
        private final int id;
        private final String internalName;
        private final String displayName;
        private final MetricCategory category;
        private final MetricUnit unit;
        /**
         * Decides whether getClientSideMetrics or getServerSideMetrics returns this definition;
         * every metric lands in exactly one of the two.
         */
        private final boolean isClientSide;

        public MetricDefinition(int id, String internalName, String displayName,
                               MetricCategory category, MetricUnit unit, boolean isClientSide) {
            this.id = id;
            this.internalName = internalName;
            this.displayName = displayName;
            this.category = category;
            this.unit = unit;
            this.isClientSide = isClientSide;
        }

        public int getId() { return id; }
        public String getInternalName() { return internalName; }
        public String getDisplayName() { return displayName; }
        public MetricCategory getCategory() { return category; }
        public MetricUnit getUnit() { return unit; }
        public boolean isClientSide() { return isClientSide; }
    }

    // Registry of all known metrics
    private static final Map<String, MetricDefinition> METRICS = new LinkedHashMap<>();

    static {
        // Client-Side Performance Metrics
        addMetric(0, "AVG_DUR", "Average Response Time",
                 MetricCategory.CLIENT_PERFORMANCE, MetricUnit.MILLISECONDS, true);
        // Ids are grouped in blocks of ten (0-5, 10-13, 20-22 and so on), but nothing checks them
        // for uniqueness; only the internal name serves as the map key.
        addMetric(1, "MIN_DUR", "Minimum Response Time",
                 MetricCategory.CLIENT_PERFORMANCE, MetricUnit.MILLISECONDS, true);
        addMetric(2, "MAX_DUR", "Maximum Response Time",
                 MetricCategory.CLIENT_PERFORMANCE, MetricUnit.MILLISECONDS, true);
        addMetric(3, "AVG_TTFB", "Average Time to First Byte",
                 MetricCategory.CLIENT_PERFORMANCE, MetricUnit.MILLISECONDS, true);
        addMetric(4, "MIN_TTFB", "Minimum Time to First Byte",
                 MetricCategory.CLIENT_PERFORMANCE, MetricUnit.MILLISECONDS, true);
        addMetric(5, "MAX_TTFB", "Maximum Time to First Byte",
                 MetricCategory.CLIENT_PERFORMANCE, MetricUnit.MILLISECONDS, true);

        // Client-Side Bandwidth Metrics
        addMetric(10, "BANDWIDTH_IN", "Download Bandwidth",
                 MetricCategory.CLIENT_BANDWIDTH, MetricUnit.BYTES_PER_SECOND, true);
        addMetric(11, "BANDWIDTH_OUT", "Upload Bandwidth",
                 MetricCategory.CLIENT_BANDWIDTH, MetricUnit.BYTES_PER_SECOND, true);
        addMetric(12, "SIZE_TOTAL", "Total Data Transferred",
                 MetricCategory.CLIENT_BANDWIDTH, MetricUnit.BYTES, true);
        addMetric(13, "SIZE_AVG", "Average Response Size",
                 MetricCategory.CLIENT_BANDWIDTH, MetricUnit.BYTES, true);

        // Client-Side Performance/Load Metrics
        addMetric(20, "HITS_SEC", "Hits per Second",
                 MetricCategory.CLIENT_PERFORMANCE, MetricUnit.COUNT_PER_SECOND, true);
        addMetric(21, "PAGES_PER_SEC", "Pages per Second",
                 MetricCategory.CLIENT_PERFORMANCE, MetricUnit.COUNT_PER_SECOND, true);
        addMetric(22, "CASES_PER_MIN", "Test Cases per Minute",
                 MetricCategory.CLIENT_PERFORMANCE, MetricUnit.COUNT_PER_MINUTE, true);

        // Failure Rate Metrics
        addMetric(30, "FAILURE_RATE", "Failure Rate",
                 MetricCategory.CLIENT_PERFORMANCE, MetricUnit.PERCENTAGE, true);
        addMetric(31, "PAGE_FAILURE_RATE", "Page Failure Rate",
                 MetricCategory.CLIENT_PERFORMANCE, MetricUnit.PERCENTAGE, true);

        // User Metrics
        addMetric(40, "USERS", "Active Users",
                 MetricCategory.CLIENT_PERFORMANCE, MetricUnit.COUNT, true);
        addMetric(41, "TOTAL_USERS", "Total Users",
                 MetricCategory.CLIENT_PERFORMANCE, MetricUnit.COUNT, true);

        // Server-Side Resource Metrics
        addMetric(50, "CPU_PCT", "CPU Usage",
                 MetricCategory.SERVER_RESOURCE, MetricUnit.PERCENTAGE, false);
        addMetric(51, "CPU_STEAL_PCT", "CPU Steal",
                 MetricCategory.SERVER_RESOURCE, MetricUnit.PERCENTAGE, false);

        addMetric(60, "MEMORY_PCT", "Memory Usage",
                 MetricCategory.SERVER_RESOURCE, MetricUnit.PERCENTAGE, false);
        addMetric(61, "VM_MEMORY_PCT", "Virtual Memory Usage",
                 MetricCategory.SERVER_RESOURCE, MetricUnit.PERCENTAGE, false);

        addMetric(70, "DISK_PCT_IOTIME", "Disk I/O Time",
                 MetricCategory.SERVER_RESOURCE, MetricUnit.PERCENTAGE, false);
        addMetric(71, "DISK_QUEUE_LENGTH", "Disk Queue Length",
                 MetricCategory.SERVER_RESOURCE, MetricUnit.COUNT, false);

        // Server-Side Network Metrics
        addMetric(80, "NETWORK_BYTES_RX_PERSEC", "Network Receive",
                 MetricCategory.SERVER_PERFORMANCE, MetricUnit.BYTES_PER_SECOND, false);
        addMetric(81, "NETWORK_BYTES_TX_PERSEC", "Network Transmit",
                 MetricCategory.SERVER_PERFORMANCE, MetricUnit.BYTES_PER_SECOND, false);

        // TCP Metrics
        addMetric(90, "TCP_CONNECTIONS_ESTABLISHED", "TCP Connections",
                 MetricCategory.SERVER_PERFORMANCE, MetricUnit.COUNT, false);
    }

    /**
     * Keys the definition by internal name. Registering the same name twice would replace the
     * earlier definition, and the entry would keep its original position, because LinkedHashMap
     * orders entries by first insertion.
     */
    private static void addMetric(int id, String internalName, String displayName,
                                 MetricCategory category, MetricUnit unit, boolean isClientSide) {
        METRICS.put(internalName, new MetricDefinition(id, internalName, displayName, category, unit, isClientSide));
    }

    /**
     * Exact, case-sensitive lookup that returns null for an unknown name; for example, "AVG_DUR"
     * finds the average response time definition, while "avg_dur" finds nothing.
     */
    public static MetricDefinition getMetric(String internalName) {
        return METRICS.get(internalName);
    }

    /**
     * Returns the map's own values view rather than a copy, with 26 entries in registration order
     * from AVG_DUR to TCP_CONNECTIONS_ESTABLISHED.
     */
    public static Collection<MetricDefinition> getAllMetrics() {
        return METRICS.values();
    }

    /**
     * Builds a fresh list on each call by scanning the registry in order; it currently holds the
     * 17 metrics with ids 0 to 41.
     */
    public static List<MetricDefinition> getClientSideMetrics() {
        List<MetricDefinition> clientMetrics = new ArrayList<>();
        for (MetricDefinition metric : METRICS.values()) {
            if (metric.isClientSide()) {
                clientMetrics.add(metric);
            }
        }
        return clientMetrics;
    }

    /**
     * Complement of getClientSideMetrics over the same scan; it currently holds the 9 metrics from
     * CPU_PCT (id 50) to TCP_CONNECTIONS_ESTABLISHED (id 90).
     */
    public static List<MetricDefinition> getServerSideMetrics() {
        List<MetricDefinition> serverMetrics = new ArrayList<>();
        for (MetricDefinition metric : METRICS.values()) {
            if (!metric.isClientSide()) {
                serverMetrics.add(metric);
            }
        }
        return serverMetrics;
    }

    /**
     * Matches by enum identity, so a null category matches nothing. CLIENT_PERFORMANCE spans
     * several id blocks (0-5, 20-22, 30-31, 40-41), giving 13 metrics that skip the bandwidth ids
     * 10-13.
     */
    public static List<MetricDefinition> getMetricsByCategory(MetricCategory category) {
        List<MetricDefinition> categoryMetrics = new ArrayList<>();
        for (MetricDefinition metric : METRICS.values()) {
            if (metric.getCategory() == category) {
                categoryMetrics.add(metric);
            }
        }
        return categoryMetrics;
    }
}
