/*
 * Turns load-test metric maps into summary statistics, comparison rows and CSV or HTML exports.
 * getMetricsSummary and getMetricStatistics compute min, max, mean, median and population standard
 * deviation through the shared calculateMedian and calculateStdDev helpers. getComparisonMatrix
 * averages each metric per side through aggregateMetrics and builds its rows itself, while
 * formatTableData reads the values and differences a ComparisonData already holds. Both start with
 * the same five-column header and label rows through formatMetricName. exportToCSV and
 * exportToHTML both render the output of formatTableData, so a change to its row layout changes
 * both exports.
 */
package com.peltanor.loadcompare.ui.components.tables;

import com.peltanor.loadcompare.ui.model.ComparisonData;
import com.peltanor.loadcompare.ui.model.TestResult;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Handler for data queries, aggregations, formatting, and export for tables.
 * 
 * Responsibilities:
 * - Query and aggregation of test results
 * - Metric calculations and derived metrics
 * - Data formatting and display preparation
 * - Export functionality for various formats
 */
public class TableDataProvider {
    
    /**
     * Groups thousands and keeps at most two decimals: 1234.567 renders as "1,234.57" and 1500.0
     * as "1,500". Separators follow the default locale. DecimalFormat is not synchronized, so one
     * provider should not format from several threads at once.
     */
    private final DecimalFormat numberFormat = new DecimalFormat("#,##0.##");
    /**
     * Always shows one decimal: 6.6667 renders as "6.7" and 0 as "0.0".
     */
    private final DecimalFormat percentFormat = new DecimalFormat("#,##0.0");
    
    /**
     * Gets aggregated metrics summary from test results.
     * 
     * @param testResults List of test results to aggregate
     * @return Map of metric names to aggregated values [min, max, avg, median, stddev]
     */
    public Map<String, Object[]> getMetricsSummary(List<TestResult> testResults) {
        // Null or empty input gives an empty map rather than null, so callers can iterate without
        // a check.
        if (testResults == null || testResults.isEmpty()) {
            return new HashMap<>();
        }
        
        Map<String, List<Double>> metricValues = new HashMap<>();
        
        // Group metrics by name
        for (TestResult result : testResults) {
            // Values of the same key from every result are pooled into one list. With durations
            // 1500, 1600 and 1800 across three results, the list for "duration" holds all three. A
            // key present in only some results gets a shorter list.
            Map<String, Double> metrics = result.getMetrics();
            for (Map.Entry<String, Double> entry : metrics.entrySet()) {
                metricValues
                    .computeIfAbsent(entry.getKey(), k -> new ArrayList<>())
                    .add(entry.getValue());
            }
        }
        
        // Calculate aggregations
        Map<String, Object[]> summary = new HashMap<>();
        for (Map.Entry<String, List<Double>> entry : metricValues.entrySet()) {
            String metric = entry.getKey();
            List<Double> values = entry.getValue();
            
            if (!values.isEmpty()) {
                // Unboxed once so the statistics helpers can work on a primitive array.
                double[] valArray = values.stream().mapToDouble(Double::doubleValue).toArray();
                
                double min = Arrays.stream(valArray).min().orElse(0.0);
                double max = Arrays.stream(valArray).max().orElse(0.0);
                double avg = Arrays.stream(valArray).average().orElse(0.0);
                double median = calculateMedian(valArray);
                double stddev = calculateStdDev(valArray);
                
                // The array order is fixed: min, max, mean, median, standard deviation, each a
                // boxed Double. For 1500, 1600 and 1800 that is 1500, 1800, about 1633.33, 1600
                // and about 124.72.
                summary.put(metric, new Object[]{min, max, avg, median, stddev});
            }
        }
        
        return summary;
    }
    
    /**
     * Builds a comparison matrix between baseline and comparison results.
     * 
     * @param baseline List of baseline test results
     * @param comparison List of comparison test results
     * @return 2D array ready for table display [metric, baseline, comparison, diff, %change]
     */
    public String[][] getComparisonMatrix(List<TestResult> baseline, List<TestResult> comparison) {
        List<String[]> rows = new ArrayList<>();
        
        // Header row
        rows.add(new String[]{"Metric", "Baseline", "Comparison", "Difference", "% Change"});
        
        // The header row is added before this check, so null or empty input on either side still
        // returns a one-row matrix holding only the header.
        if (baseline == null || comparison == null || baseline.isEmpty() || comparison.isEmpty()) {
            return rows.toArray(new String[0][]);
        }
        
        // Aggregate metrics for comparison
        Map<String, Double> baselineMetrics = aggregateMetrics(baseline);
        // Each side is reduced to one mean per metric, so several runs on a side are compared as
        // their average.
        Map<String, Double> comparisonMetrics = aggregateMetrics(comparison);
        
        // Get all unique metric names
        Set<String> allMetrics = new TreeSet<>();
        // The TreeSet merges the keys of both sides and orders the rows alphabetically by raw key,
        // not by display label.
        allMetrics.addAll(baselineMetrics.keySet());
        allMetrics.addAll(comparisonMetrics.keySet());
        
        // Build comparison rows
        for (String metric : allMetrics) {
            Double baseValue = baselineMetrics.get(metric);
            Double compValue = comparisonMetrics.get(metric);
            
            String[] row = new String[5];
            row[0] = formatMetricName(metric);
            row[1] = baseValue != null ? numberFormat.format(baseValue) : "N/A";
            row[2] = compValue != null ? numberFormat.format(compValue) : "N/A";
            
            // A metric missing on one side shows "N/A" for that side and "-" in both derived
            // columns.
            if (baseValue != null && compValue != null) {
                double diff = compValue - baseValue;
                // A zero baseline reports 0 instead of dividing by zero. Baseline 1500 and
                // comparison 1600 give difference "100" and 100 / 1500 * 100 = 6.67, shown as
                // "6.7%".
                double percentChange = baseValue != 0 ? (diff / baseValue) * 100 : 0;
                
                row[3] = numberFormat.format(diff);
                row[4] = percentFormat.format(percentChange) + "%";
            } else {
                row[3] = "-";
                row[4] = "-";
            }
            
            rows.add(row);
        }
        
        return rows.toArray(new String[0][]);
    }
    
    /**
     * Formats comparison data for table display.
     * 
     * @param comparisonData The comparison data to format
     * @return List of formatted rows for table display
     */
    public List<String[]> formatTableData(ComparisonData comparisonData) {
        // Unlike getComparisonMatrix, null input here returns no rows at all, not even the header.
        if (comparisonData == null) {
            return new ArrayList<>();
        }
        
        List<String[]> rows = new ArrayList<>();
        
        // Add header
        rows.add(new String[]{"Metric", "Baseline", "Comparison", "Difference", "% Change"});
        
        // Get metrics with calculated differences
        Map<String, ComparisonData.ComparisonMetric> metrics = comparisonData.getMetrics();
        
        // Sort metrics by name for consistent display
        TreeMap<String, ComparisonData.ComparisonMetric> sortedMetrics = new TreeMap<>(metrics);
        
        // Rows come out in key order because the metrics were copied into a TreeMap. Each null
        // field becomes "N/A" for the raw values or "-" for the derived columns.
        for (Map.Entry<String, ComparisonData.ComparisonMetric> entry : sortedMetrics.entrySet()) {
            String metricName = entry.getKey();
            ComparisonData.ComparisonMetric metric = entry.getValue();
            
            String[] row = new String[5];
            row[0] = formatMetricName(metricName);
            row[1] = metric.getBaselineValue() != null ? numberFormat.format(metric.getBaselineValue()) : "N/A";
            row[2] = metric.getComparisonValue() != null ? numberFormat.format(metric.getComparisonValue()) : "N/A";
            row[3] = metric.getDifference() != null ? numberFormat.format(metric.getDifference()) : "-";
            row[4] = metric.getPercentChange() != null ? percentFormat.format(metric.getPercentChange()) + "%" : "-";
            
            rows.add(row);
        }
        
        return rows;
    }
    
    /**
     * Exports table data to CSV format.
     * 
     * @param comparisonData The data to export
     * @return CSV formatted string
     */
    public String exportToCSV(ComparisonData comparisonData) {
        if (comparisonData == null) {
            // Null input still yields the same header line that formatTableData puts first for
            // real data.
            return "Metric,Baseline,Comparison,Difference,% Change\n";
        }
        
        StringBuilder csv = new StringBuilder();
        List<String[]> tableData = formatTableData(comparisonData);
        TableExporter exporter = new TableExporter();
        
        // Each cell passes through TableExporter.escapeCSV before joining. Every row, the last
        // included, ends with a newline.
        for (String[] row : tableData) {
            String[] cells = new String[row.length];
            for (int k = 0; k < row.length; k++) {
                cells[k] = exporter.escapeCSV(row[k]);
            }
            csv.append(String.join(",", cells)).append("\n");
        }
        
        return csv.toString();
    }
    
    /**
     * Exports table data to HTML format.
     * 
     * @param comparisonData The data to export
     * @return HTML formatted string
     */
    public String exportToHTML(ComparisonData comparisonData) {
        StringBuilder html = new StringBuilder();
        
        html.append("<html><head><style>\n");
        html.append("table { border-collapse: collapse; width: 100%; }\n");
        html.append("th, td { border: 1px solid #ddd; padding: 8px; text-align: left; }\n");
        html.append("th { background-color: #f2f2f2; font-weight: bold; }\n");
        html.append("tr:nth-child(even) { background-color: #f9f9f9; }\n");
        html.append(".improvement { color: green; }\n");
        html.append(".degradation { color: red; }\n");
        html.append("</style></head><body>\n");
        html.append("<h2>Load Test Comparison Results</h2>\n");
        html.append("<table>\n");
        
        if (comparisonData == null) {
            // With no data the table still gets its header row, so the document keeps the same
            // shape.
            html.append("<tr><th>Metric</th><th>Baseline</th><th>Comparison</th>");
            html.append("<th>Difference</th><th>% Change</th></tr>\n");
        } else {
            List<String[]> tableData = formatTableData(comparisonData);
            
            // Header row
            if (!tableData.isEmpty()) {
                html.append("<tr>");
                // Row 0 of formatTableData is the header, so it becomes th cells, and the loop
                // from index 1 renders the data rows.
                for (String cell : tableData.get(0)) {
                    html.append("<th>").append(cell).append("</th>");
                }
                html.append("</tr>\n");
                
                // Data rows
                for (int i = 1; i < tableData.size(); i++) {
                    html.append("<tr>");
                    String[] row = tableData.get(i);
                    
                    for (int j = 0; j < row.length; j++) {
                        // Check if this cell should have a CSS class
                        if (j == 4 && !"-".equals(row[j])) {
                            // Only the percent column (index 4) with a value other than "-" gets a
                            // class. A leading minus marks a drop, which by default counts as a
                            // degradation, so "-5.0%" on Hits/Sec is red while "0.0%" counts as an
                            // improvement.
                            String cssClass = row[j].startsWith("-") ? "degradation" : "improvement";
                            // Check if lower is better for this metric
                            if (isLowerBetterMetric(row[0])) {
                                // For lower-is-better metrics the mapping flips: "6.7%" on
                                // Duration is red and "-6.7%" green. The check gets the display
                                // label from column 0.
                                cssClass = row[j].startsWith("-") ? "improvement" : "degradation";
                            }
                            html.append("<td class=\"").append(cssClass).append("\">");
                        } else {
                            html.append("<td>");
                        }
                        html.append(row[j]).append("</td>");
                    }
                    html.append("</tr>\n");
                }
            }
        }
        
        html.append("</table>\n");
        html.append("</body></html>");
        
        return html.toString();
    }
    
    /**
     * Gets statistics for a specific metric.
     * 
     * @param metricName The metric name
     * @param values Array of metric values
     * @return Map containing min, max, avg, median, stddev
     */
    public Map<String, Double> getMetricStatistics(String metricName, double[] values) {
        Map<String, Double> stats = new HashMap<>();
        
        // Null or empty input gives an empty map.
        if (values == null || values.length == 0) {
            return stats;
        }
        
        // The keys are "min", "max", "average", "median" and "stddev". The mean is stored under
        // "average" here, while getMetricsSummary holds it by position.
        stats.put("min", Arrays.stream(values).min().orElse(0.0));
        stats.put("max", Arrays.stream(values).max().orElse(0.0));
        stats.put("average", Arrays.stream(values).average().orElse(0.0));
        stats.put("median", calculateMedian(values));
        stats.put("stddev", calculateStdDev(values));
        
        return stats;
    }
    
    // Private helper methods
    
    private Map<String, Double> aggregateMetrics(List<TestResult> results) {
        Map<String, List<Double>> metricValues = new HashMap<>();
        
        for (TestResult result : results) {
            // Uses the same pooling as getMetricsSummary but keeps only the mean per key.
            // Durations 1500, 1600 and 1800 reduce to about 1633.33.
            Map<String, Double> metrics = result.getMetrics();
            for (Map.Entry<String, Double> entry : metrics.entrySet()) {
                metricValues
                    .computeIfAbsent(entry.getKey(), k -> new ArrayList<>())
                    .add(entry.getValue());
            }
        }
        
        Map<String, Double> aggregated = new HashMap<>();
        for (Map.Entry<String, List<Double>> entry : metricValues.entrySet()) {
            // Use average for comparison
            double avg = entry.getValue().stream()
                .mapToDouble(Double::doubleValue)
                .average()
                .orElse(0.0);
            aggregated.put(entry.getKey(), avg);
        }
        
        return aggregated;
    }
    
    /**
     * Works on a sorted copy, so the caller's array keeps its order. For an even count it averages
     * the two middle values: 4, 1, 3, 2 sorts to 1, 2, 3, 4, mid is 2 and the result is (2 + 3) /
     * 2 = 2.5.
     */
    private double calculateMedian(double[] values) {
        if (values.length == 0) return 0.0;
        
        double[] sorted = Arrays.copyOf(values, values.length);
        Arrays.sort(sorted);
        
        int mid = sorted.length / 2;
        if (sorted.length % 2 == 0) {
            return (sorted[mid - 1] + sorted[mid]) / 2.0;
        } else {
            return sorted[mid];
        }
    }
    
    /**
     * Population standard deviation, dividing by n rather than n - 1. For 100 to 500 in steps of
     * 100 the mean is 300, the squared deviations sum to 100000, and sqrt(100000 / 5) is about
     * 141.42. A single value gives 0.
     */
    private double calculateStdDev(double[] values) {
        if (values.length == 0) return 0.0;
        
        double mean = Arrays.stream(values).average().orElse(0.0);
        double sumSquaredDiff = 0.0;
        
        for (double value : values) {
            sumSquaredDiff += Math.pow(value - mean, 2);
        }
        
        return Math.sqrt(sumSquaredDiff / values.length);
    }
    
    /**
     * Known keys map case-insensitively to fixed labels, so "HITS/SEC" also becomes "Hits/Sec".
     * Other names get a space inside each lowercase-uppercase pair and a capital first letter, so
     * "responseTime" becomes "Response Time". That branch takes substring(0, 1), so the name must
     * be non-empty.
     */
    private String formatMetricName(String metric) {
        // Capitalize and format metric names for display
        switch (metric.toLowerCase()) {
            case "hits/sec":
                return "Hits/Sec";
            case "duration":
                return "Duration";
            case "pages/sec":
                return "Pages/Sec";
            case "bandwidth":
                return "Bandwidth";
            case "failures":
                return "Failures";
            case "cases/min":
                return "Cases/Min";
            default:
                // General formatting
                String formatted = metric.replaceAll("([a-z])([A-Z])", "$1 $2");
                return formatted.substring(0, 1).toUpperCase() + formatted.substring(1);
        }
    }
    
    private boolean isLowerBetterMetric(String metric) {
        // Matches substrings of the lowercased name, so "Duration", "Response Time" and "Failures"
        // count as lower-is-better. Every other metric is treated as higher-is-better.
        String lower = metric.toLowerCase();
        return lower.contains("duration") || 
               lower.contains("time") || 
               lower.contains("latency") ||
               lower.contains("failure") ||
               lower.contains("error");
    }
}
