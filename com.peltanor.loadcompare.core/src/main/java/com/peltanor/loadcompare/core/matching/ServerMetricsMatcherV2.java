package com.peltanor.loadcompare.core.matching;

import com.peltanor.loadcompare.core.data.ServerMetric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Server metrics matcher v2
 * 
 * Enhanced fuzzy matching algorithm that:
 * 1. Matches servers between two tests automatically
 * 2. Fuzzy matches server names across tests using tokenization
 * 3. Produces a collated and rectified set of metrics
 * 4. Handles unpredictable whitespace in server names
 */
public class ServerMetricsMatcherV2 {
    private static final Logger logger = Logger.getLogger(ServerMetricsMatcherV2.class.getName());
    
    // Constants for matching algorithm
    private static final double MATCH_THRESHOLD = 0.65;
    private static final double BASE_NAME_WEIGHT = 0.7;
    private static final double NUMERIC_SUFFIX_WEIGHT = 0.3;
    
    /**
     * Represents a collated server group with all metrics for a server across tests
     */
    public static class ServerMetricsGroup {
        private final String serverName;
        // Metrics indexed by test result ID
        private final Map<String, List<ServerMetric>> metricsByTest;
        // Metrics indexed by metric type for quick access
        private final Map<ServerMetric.MetricType, List<ServerMetric>> metricsByType;
        
        public ServerMetricsGroup(String serverName) {
            this.serverName = serverName;
            this.metricsByTest = new HashMap<>();
            this.metricsByType = new HashMap<>();
        }
        
        /**
         * Both maps must be updated together, or the per-test and per-type views will disagree.
         */
        public void addMetric(ServerMetric metric) {
            // Add to test-indexed map
            metricsByTest.computeIfAbsent(metric.getTestResultId(), k -> new ArrayList<>()).add(metric);
            
            // Add to type-indexed map
            metricsByType.computeIfAbsent(metric.getType(), k -> new ArrayList<>()).add(metric);
        }
        
        public String getServerName() {
            return serverName;
        }
        
        public List<ServerMetric> getMetricsForTest(String testResultId) {
            // A missing test ID returns a new empty list that is not stored. Adding to that list
            // does not change the group. An existing list is returned live.
            return metricsByTest.getOrDefault(testResultId, new ArrayList<>());
        }
        
        public List<ServerMetric> getMetricsOfType(ServerMetric.MetricType type) {
            return metricsByType.getOrDefault(type, new ArrayList<>());
        }
        
        public Set<String> getTestResultIds() {
            // This returns the live key view of the map, so it changes when later metrics are
            // added.
            return metricsByTest.keySet();
        }
        
        public Set<ServerMetric.MetricType> getAvailableMetricTypes() {
            return metricsByType.keySet();
        }
        
        public List<ServerMetric> getAllMetrics() {
            // The result follows HashMap order across tests, not the order in which metrics were
            // added.
            List<ServerMetric> allMetrics = new ArrayList<>();
            for (List<ServerMetric> testMetrics : metricsByTest.values()) {
                allMetrics.addAll(testMetrics);
            }
            return allMetrics;
        }
        
        /**
         * Find a specific metric for comparison between tests
         */
        public ServerMetric findMetric(String metricName, String testResultId) {
            // Returns the first metric with an exactly equal name, or null when the test or name
            // is absent.
            List<ServerMetric> testMetrics = metricsByTest.get(testResultId);
            if (testMetrics != null) {
                for (ServerMetric metric : testMetrics) {
                    if (metric.getMetricName().equals(metricName)) {
                        return metric;
                    }
                }
            }
            return null;
        }
        
        /**
         * Check if server has any metrics of each type
         */
        public boolean hasCPUMetrics() {
            return metricsByType.containsKey(ServerMetric.MetricType.CPU);
        }
        
        public boolean hasMemoryMetrics() {
            return metricsByType.containsKey(ServerMetric.MetricType.MEMORY);
        }
        
        public boolean hasDiskMetrics() {
            return metricsByType.containsKey(ServerMetric.MetricType.DISK);
        }
        
        public boolean hasNetworkMetrics() {
            // Either direction alone is enough.
            return metricsByType.containsKey(ServerMetric.MetricType.NETWORK_TX) || 
                   metricsByType.containsKey(ServerMetric.MetricType.NETWORK_RX);
        }
        
        /**
         * Get the number of data points of the first metric of the given type
         */
        public int getDataPointCount(ServerMetric.MetricType type) {
            // Returns 0 when the type has no metrics.
            List<ServerMetric> metrics = metricsByType.get(type);
            if (metrics != null && !metrics.isEmpty()) {
                return metrics.get(0).getDataPointCount(); // Assumes all metrics of a type share the same count
            }
            return 0;
        }
    }
    
    /**
     * Helper class for storing match candidate info
     */
    private static class MatchCandidate {
        final String oldName;
        final String newName;
        final double score;
        
        MatchCandidate(String oldName, String newName, double score) {
            this.oldName = oldName;
            this.newName = newName;
            this.score = score;
        }
    }
    
    /**
     * Match servers between tests and create server metric groups
     * 
     * @param testMetrics Map of test result ID to its server metrics
     * @return List of server metrics groups, one for each server
     */
    public List<ServerMetricsGroup> matchServers(Map<String, List<ServerMetric>> testMetrics) {
        // With zero or one test there is nothing to pair, so metrics are grouped only by
        // normalized name.
        if (testMetrics.size() <= 1) {
            // Nothing to match with just one test
            return matchServersSimple(testMetrics);
        }
        
        // Get unique server names per test
        Map<String, Set<String>> testServerNames = new HashMap<>();
        Map<String, Map<String, List<ServerMetric>>> serverMetricsByTest = new HashMap<>();
        
        // First organize metrics by test and server for easier access
        for (Map.Entry<String, List<ServerMetric>> testEntry : testMetrics.entrySet()) {
            String testResultId = testEntry.getKey();
            List<ServerMetric> metrics = testEntry.getValue();
            
            Set<String> serverNamesSet = new HashSet<>();
            Map<String, List<ServerMetric>> serverMetricsMap = new HashMap<>();
            
            for (ServerMetric metric : metrics) {
                String serverName = metric.getServerName();
                serverNamesSet.add(serverName);
                
                // Group metrics by server name
                serverMetricsMap.computeIfAbsent(serverName, k -> new ArrayList<>())
                               .add(metric);
            }
            
            testServerNames.put(testResultId, serverNamesSet);
            serverMetricsByTest.put(testResultId, serverMetricsMap);
        }
        
        // If we have exactly 2 tests, we can do the fuzzy matching
        // If we have more or less, fall back to simple matching
        List<String> sortedTestIds = new ArrayList<>(testServerNames.keySet());
        // The lexicographically smaller test ID becomes test1. Matched groups take their names
        // from that test's servers.
        Collections.sort(sortedTestIds); // For consistent ordering
        
        // Fewer than two tests returned earlier, so this branch runs only for three or more tests.
        if (sortedTestIds.size() != 2) {
            logger.warning("Fuzzy matching currently optimized for 2 tests, found " + sortedTestIds.size() + 
                          ". Using simple matching.");
            return matchServersSimple(testMetrics);
        }
        
        // We have exactly 2 tests, so do fuzzy matching
        String test1Id = sortedTestIds.get(0);
        String test2Id = sortedTestIds.get(1);
        Set<String> test1Servers = testServerNames.get(test1Id);
        Set<String> test2Servers = testServerNames.get(test2Id);
        
        logger.info("Performing fuzzy matching between " + test1Id + " (" + test1Servers.size() + " servers) and "
                   + test2Id + " (" + test2Servers.size() + " servers)");
        
        // Match servers between the two tests
        Map<String, List<String>> matches = findServerMatches(
            new ArrayList<>(test1Servers),
            new ArrayList<>(test2Servers)
        );
        
        logger.info("Found " + matches.size() + " server matches");
        for (Map.Entry<String, List<String>> match : matches.entrySet()) {
            logger.fine("  " + match.getKey() + " -> " + match.getValue());
        }
        
        // Create server groups based on matches
        Map<String, ServerMetricsGroup> serverGroups = new HashMap<>();
        Map<String, List<String>> mergedMatches = new HashMap<>();
        Set<String> mergedTest2Servers = new HashSet<>();
        
        // First process matched server pairs
        for (Map.Entry<String, List<String>> matchEntry : matches.entrySet()) {
            String server1Name = matchEntry.getKey();
            List<String> server2Names = matchEntry.getValue();
            // Only the best-scoring candidate not yet merged into another group is merged into
            // this group. Other candidates are not added here.
            String server2Name = null;
            for (String candidateName : server2Names) {
                if (mergedTest2Servers.add(candidateName)) {
                    server2Name = candidateName;
                    break;
                }
            }
            
            if (server2Name != null) {
                // Create a new server group named after the first test's server
                ServerMetricsGroup group = new ServerMetricsGroup(server1Name);
                
                // Add metrics from both servers
                List<ServerMetric> server1Metrics = serverMetricsByTest.get(test1Id).get(server1Name);
                if (server1Metrics != null) {
                    for (ServerMetric metric : server1Metrics) {
                        group.addMetric(metric);
                    }
                }
                
                List<ServerMetric> server2Metrics = serverMetricsByTest.get(test2Id).get(server2Name);
                if (server2Metrics != null) {
                    for (ServerMetric metric : server2Metrics) {
                        group.addMetric(metric);
                    }
                }
                
                // An identical name in both tests scores at least 0.85 and therefore always
                // matches. Because of this, an unmatched name from test2 does not collide with a
                // test1 key in serverGroups.
                serverGroups.put(server1Name, group);
                mergedMatches.put(server1Name, Collections.singletonList(server2Name));
            }
        }
        
        // Process unmatched servers from first test
        List<String> unmatchedTest1 = getUnmatchedOldServers(
            new ArrayList<>(test1Servers), 
            mergedMatches
        );
        
        for (String serverName : unmatchedTest1) {
            ServerMetricsGroup group = new ServerMetricsGroup(serverName);
            List<ServerMetric> serverMetrics = serverMetricsByTest.get(test1Id).get(serverName);
            if (serverMetrics != null) {
                for (ServerMetric metric : serverMetrics) {
                    group.addMetric(metric);
                }
            }
            serverGroups.put(serverName, group);
            logger.fine("Added unmatched server from " + test1Id + ": " + serverName);
        }
        
        // Process unmatched servers from second test
        List<String> unmatchedTest2 = getUnmatchedNewServers(
            new ArrayList<>(test1Servers),
            new ArrayList<>(test2Servers),
            mergedMatches
        );
        
        for (String serverName : unmatchedTest2) {
            ServerMetricsGroup group = new ServerMetricsGroup(serverName);
            List<ServerMetric> serverMetrics = serverMetricsByTest.get(test2Id).get(serverName);
            if (serverMetrics != null) {
                for (ServerMetric metric : serverMetrics) {
                    group.addMetric(metric);
                }
            }
            serverGroups.put(serverName, group);
            logger.fine("Added unmatched server from " + test2Id + ": " + serverName);
        }
        
        // Convert to list and sort by server name for consistent display
        List<ServerMetricsGroup> result = new ArrayList<>(serverGroups.values());
        // HashMap iteration order is arbitrary, so the result is sorted to give a repeatable
        // order.
        result.sort(Comparator.comparing(ServerMetricsGroup::getServerName));
        
        logger.info("Created " + result.size() + " server groups from " + testMetrics.size() + " tests");
        return result;
    }
    
    /**
     * Simple server matching that just groups metrics by server name
     * Used when there are fewer or more than two tests
     */
    private List<ServerMetricsGroup> matchServersSimple(Map<String, List<ServerMetric>> testMetrics) {
        Map<String, ServerMetricsGroup> serverGroups = new HashMap<>();
        
        // Group metrics by normalized server name
        for (Map.Entry<String, List<ServerMetric>> testEntry : testMetrics.entrySet()) {
            String testResultId = testEntry.getKey();
            List<ServerMetric> metrics = testEntry.getValue();
            
            for (ServerMetric metric : metrics) {
                String serverName = metric.getServerName();
                String normalizedName = normalizeServerName(serverName);
                
                // Get or create server group
                ServerMetricsGroup group = serverGroups.computeIfAbsent(
                    normalizedName, k -> new ServerMetricsGroup(serverName));
                
                // Add metric to group
                group.addMetric(metric);
                logger.fine("Simple match: " + serverName + " (" + metric.getMetricName() + 
                           ") from test " + testResultId);
            }
        }
        
        List<ServerMetricsGroup> result = new ArrayList<>(serverGroups.values());
        result.sort(Comparator.comparing(ServerMetricsGroup::getServerName));
        
        return result;
    }
    
    /**
     * Normalize server name by stripping whitespace and converting to lower case
     */
    private String normalizeServerName(String serverName) {
        // All whitespace is removed, not just trimmed. "Web 01" and "web01" land in the same
        // group.
        return serverName.toLowerCase().replaceAll("\\s+", "");
    }
    
    /**
     * Normalize a server name and split it into base name and numeric suffix
     * For example:
     * "NGINX-P15" becomes ["nginx", 15]
     * "RF-NGNX-P21" becomes ["rf-ngnx", 21]
     * 
     * @param serverName The server name to tokenize
     * @return List with [baseName, numericSuffix] where numericSuffix might be null for non-numeric servers
     */
    protected List<Object> normalizeAndTokenize(String serverName) {
        List<Object> tokens = new ArrayList<>();
        
        // Convert to lowercase and remove domain information
        String normalized = serverName.toLowerCase()
            .replaceAll("\\.campus\\.example$", "")
            .replaceAll("\\.edu$", "")
            .replaceAll("\\.com$", "")
            .replaceAll("\\.org$", "")
            .trim();
        
        // Try different regex patterns to extract base name and numeric suffix
        Pattern[] patterns = {
            // Match pattern: base + '-p' + numbers
            Pattern.compile("^(.*?)-p(\\d+)$"),
            // Match pattern with domain: base + '-p' + numbers + domain
            Pattern.compile("^(.*?)-p(\\d+)\\..*$"),
            // Match pattern: base + 'p' + numbers
            Pattern.compile("^(.*?)p(\\d+)$"),
            // Match pattern: base + numbers at the end
            Pattern.compile("^(.*?)([0-9]+)$")
        };
        
        for (Pattern pattern : patterns) {
            Matcher matcher = pattern.matcher(normalized);
            if (matcher.matches()) {
                tokens.add(matcher.group(1)); // Base name
                // A digit run outside int range makes parseInt throw NumberFormatException, and no
                // fallback is tried.
                tokens.add(Integer.parseInt(matcher.group(2))); // Numeric suffix
                return tokens;
            }
        }
        
        // No pattern matched, return the whole normalized string as base name
        tokens.add(normalized);
        tokens.add(null); // No numeric suffix
        
        return tokens;
    }
    
    /**
     * Calculate similarity score between two tokenized server names
     * 
     * @param tokens1 Tokens from first server name
     * @param tokens2 Tokens from second server name
     * @return Similarity score as double between 0.0 and 1.0
     */
    protected double calculateSimilarity(List<Object> tokens1, List<Object> tokens2) {
        // Both token lists must have the shape normalizeAndTokenize builds: a String base at index
        // 0 and an Integer or null suffix at index 1. Any other shape fails the casts.
        String base1 = (String) tokens1.get(0);
        String base2 = (String) tokens2.get(0);
        Integer num1 = (Integer) tokens1.get(1);
        Integer num2 = (Integer) tokens2.get(1);
        
        double score = 0.0;
        
        // Check base name similarity (exact match)
        if (base1.equals(base2)) {
            score += BASE_NAME_WEIGHT;
        }
        
        // Check numeric suffix if both have numbers
        if (num1 != null && num2 != null) {
            if (num1.equals(num2)) {
                score += NUMERIC_SUFFIX_WEIGHT;
            }
        } else if (num1 == null && num2 == null) {
            // Both don't have numeric suffixes, give partial credit
            score += NUMERIC_SUFFIX_WEIGHT / 2;
        }
        
        return score;
    }
    
    /**
     * Convenience method to calculate similarity directly between server names
     */
    protected double calculateSimilarity(String name1, String name2) {
        List<Object> tokens1 = normalizeAndTokenize(name1);
        List<Object> tokens2 = normalizeAndTokenize(name2);
        return calculateSimilarity(tokens1, tokens2);
    }
    
    /**
     * Find matches between server names in two lists
     * Returns a map of oldName -> list of matching newNames
     */
    public Map<String, List<String>> findServerMatches(List<String> oldServerNames, List<String> newServerNames) {
        Map<String, List<String>> matches = new HashMap<>();
        Map<String, List<Object>> oldServerTokens = new HashMap<>();
        Map<String, List<Object>> newServerTokens = new HashMap<>();
        
        // Pre-tokenize all names
        for (String oldName : oldServerNames) {
            oldServerTokens.put(oldName, normalizeAndTokenize(oldName));
        }
        
        for (String newName : newServerNames) {
            newServerTokens.put(newName, normalizeAndTokenize(newName));
        }
        
        // For each old server, find best matches in new servers
        for (Map.Entry<String, List<Object>> oldEntry : oldServerTokens.entrySet()) {
            String oldName = oldEntry.getKey();
            List<Object> oldTokens = oldEntry.getValue();
            List<MatchCandidate> candidates = new ArrayList<>();
            
            // Calculate similarity scores
            for (Map.Entry<String, List<Object>> newEntry : newServerTokens.entrySet()) {
                String newName = newEntry.getKey();
                List<Object> newTokens = newEntry.getValue();
                
                double score = calculateSimilarity(oldTokens, newTokens);
                
                if (score >= MATCH_THRESHOLD) {
                    candidates.add(new MatchCandidate(oldName, newName, score));
                }
            }
            
            // Sort by score descending for best matches first
            candidates.sort((a, b) -> Double.compare(b.score, a.score));
            
            // An old name with no candidate is left out of the map entirely. It is never stored
            // with an empty list.
            if (!candidates.isEmpty()) {
                List<String> matchedNewNames = new ArrayList<>();
                for (MatchCandidate candidate : candidates) {
                    matchedNewNames.add(candidate.newName);
                }
                
                matches.put(oldName, matchedNewNames);
                logger.fine("Server '" + oldName + "' matched to: " + matchedNewNames);
            } else {
                logger.fine("No matches found for server '" + oldName + "'");
            }
        }
        
        return matches;
    }
    
    /**
     * Get new servers that don't match any old servers
     */
    public List<String> getUnmatchedNewServers(
            List<String> oldServerNames, List<String> newServerNames, Map<String, List<String>> matches) {
        
        Set<String> matchedNewServers = new HashSet<>();
        for (List<String> newNames : matches.values()) {
            matchedNewServers.addAll(newNames);
        }
        
        List<String> unmatched = new ArrayList<>();
        for (String newName : newServerNames) {
            if (!matchedNewServers.contains(newName)) {
                unmatched.add(newName);
            }
        }
        
        return unmatched;
    }
    
    /**
     * Get old servers that don't match any new servers
     */
    public List<String> getUnmatchedOldServers(List<String> oldServerNames, Map<String, List<String>> matches) {
        // A name is unmatched only when findServerMatches found no candidate at or above the
        // threshold.
        List<String> unmatched = new ArrayList<>();
        for (String oldName : oldServerNames) {
            if (!matches.containsKey(oldName)) {
                unmatched.add(oldName);
            }
        }
        
        return unmatched;
    }
}
