package com.peltanor.loadcompare.core.matching;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Server name matching algorithm for comparing performance metrics across different tests.
 * 
 * This class implements fuzzy matching for server names. Each name is split into a
 * base name and an optional numeric suffix, and pairs are scored by:
 * 1. Matching base names
 * 2. Matching numeric suffixes
 */
public class ServerMetricsMatcher {

    private static final Logger logger = Logger.getLogger(ServerMetricsMatcher.class.getName());
    
    // Configuration constants
    private static final double MATCH_THRESHOLD = 0.65;
    /**
     * With a threshold of 0.65 and a suffix weight of only 0.3, equal base names are required for
     * any match. Once the bases match, every case passes: same number 1.0, both without a number
     * 0.85, different numbers or one missing 0.7. The suffix therefore only affects ranking.
     */
    private static final double BASE_NAME_WEIGHT = 0.7;
    private static final double NUMERIC_SUFFIX_WEIGHT = 0.3;
    
    /**
     * Represents a group of matched server metrics across multiple tests.
     */
    public static class ServerMetricsGroup {
        private final String serverName;
        /**
         * Keys join the test name and metric type with "_". getMetrics rebuilds the key the same
         * way, so lookups need the same pair of strings.
         */
        private final Map<String, double[][]> testMetrics; // key: "testName_metricType"
        
        public ServerMetricsGroup(String serverName) {
            this.serverName = serverName;
            this.testMetrics = new HashMap<>();
        }
        
        public void addTestMetrics(String testName, String metricType, double[][] data) {
            String key = testName + "_" + metricType;
            testMetrics.put(key, data);
        }
        
        public String getServerName() {
            return serverName;
        }
        
        public Map<String, double[][]> getTestMetrics() {
            return testMetrics;
        }
        
        public double[][] getMetrics(String testName, String metricType) {
            return testMetrics.get(testName + "_" + metricType);
        }
    }
    
    /**
     * Matches servers across multiple tests using fuzzy name matching.
     * This is the main entry point.
     */
    public List<ServerMetricsGroup> matchServers(Map<String, Map<String, double[][]>> testMetrics) {
        // With zero or one test there is nothing to pair, so servers are grouped by normalized
        // name. An empty map gives an empty list.
        if (testMetrics.size() <= 1) {
            // For single test, just return all servers as-is
            return matchServersSimple(testMetrics);
        }
        
        // Extract server names from each test's metric keys
        Map<String, List<String>> testServerNames = new HashMap<>();
        Map<String, Map<String, Map<String, double[][]>>> serverMetricsByTest = new HashMap<>();
        
        for (Map.Entry<String, Map<String, double[][]>> testEntry : testMetrics.entrySet()) {
            String testName = testEntry.getKey();
            Map<String, double[][]> serverData = testEntry.getValue();
            
            // Parse server names from metric keys (format: "serverName_metricType")
            Set<String> serverNamesSet = new HashSet<>();
            Map<String, Map<String, double[][]>> serverMetricsMap = new HashMap<>();
            
            for (Map.Entry<String, double[][]> serverEntry : serverData.entrySet()) {
                String metricKey = serverEntry.getKey();
                double[][] data = serverEntry.getValue();
                
                // Extract server name (everything before the last underscore)
                // Be careful with metric types that contain underscores (like CTX_SWITCHES)
                String serverName = extractServerName(metricKey);
                String metricType = extractMetricType(metricKey);
                
                if (serverName != null && metricType != null) {
                    serverNamesSet.add(serverName);
                    // If two keys in one test give the same server and metric type, the later
                    // entry in map iteration replaces the earlier one.
                    serverMetricsMap.computeIfAbsent(serverName, k -> new HashMap<>())
                                   .put(metricType, data);
                }
            }
            
            testServerNames.put(testName, new ArrayList<>(serverNamesSet));
            serverMetricsByTest.put(testName, serverMetricsMap);
        }
        
        // For now, we'll merge the first two tests alphabetically
        List<String> sortedTestNames = new ArrayList<>(testServerNames.keySet());
        // Sorting makes the alphabetically first test the old side, so matched groups are named
        // after its servers.
        Collections.sort(sortedTestNames);
        
        // This is reached only with three or more tests, since at least two are present here.
        if (sortedTestNames.size() != 2) {
            logger.warning("Fuzzy matching currently optimized for 2 tests, found " + sortedTestNames.size() + ". Using simple matching.");
            return matchServersSimple(testMetrics);
        }
        
        String test1Name = sortedTestNames.get(0);
        String test2Name = sortedTestNames.get(1);
        List<String> test1Servers = testServerNames.get(test1Name);
        List<String> test2Servers = testServerNames.get(test2Name);
        
        logger.info("Performing fuzzy matching between " + test1Name + " (" + test1Servers.size() + " servers) and " 
                   + test2Name + " (" + test2Servers.size() + " servers)");
        
        // Use the existing fuzzy matching algorithm
        Map<String, List<String>> matches = findServerMatches(test1Servers, test2Servers);
        
        logger.info("Found " + matches.size() + " server matches");
        for (Map.Entry<String, List<String>> match : matches.entrySet()) {
            logger.fine("  " + match.getKey() + " -> " + match.getValue());
        }
        
        // Create ServerMetricsGroup objects for matched servers
        Map<String, ServerMetricsGroup> serverGroups = new HashMap<>();
        Set<String> usedNewServers = new HashSet<>();
        
        for (Map.Entry<String, List<String>> matchEntry : matches.entrySet()) {
            String server1Name = matchEntry.getKey();
            List<String> server2Names = matchEntry.getValue();
            
            // For now, take the first match not yet used by another group
            if (!server2Names.isEmpty()) {
                // Only the highest-scoring candidate not already taken by another group joins the
                // group. Ties are resolved by HashMap
                // iteration order, so the pick is not fixed. For example, "web" against "web1" and
                // "web2" scores 0.7 for both.
                String server2Name = null;
                for (String candidate : server2Names) {
                    if (usedNewServers.add(candidate)) {
                        server2Name = candidate;
                        break;
                    }
                }
                
                // Create group with both servers
                ServerMetricsGroup group = new ServerMetricsGroup(server1Name);
                
                // Add metrics from test1
                Map<String, double[][]> server1Metrics = serverMetricsByTest.get(test1Name).get(server1Name);
                if (server1Metrics != null) {
                    for (Map.Entry<String, double[][]> metricEntry : server1Metrics.entrySet()) {
                        group.addTestMetrics(test1Name, metricEntry.getKey(), metricEntry.getValue());
                    }
                }
                
                // Add metrics from test2
                Map<String, double[][]> server2Metrics = serverMetricsByTest.get(test2Name).get(server2Name);
                if (server2Metrics != null) {
                    for (Map.Entry<String, double[][]> metricEntry : server2Metrics.entrySet()) {
                        group.addTestMetrics(test2Name, metricEntry.getKey(), metricEntry.getValue());
                    }
                }
                
                serverGroups.put(server1Name, group);
            }
        }
        
        // Add unmatched servers from test1
        List<String> unmatchedTest1 = getUnmatchedOldServers(test1Servers, matches);
        for (String serverName : unmatchedTest1) {
            ServerMetricsGroup group = new ServerMetricsGroup(serverName);
            
            Map<String, double[][]> serverMetrics = serverMetricsByTest.get(test1Name).get(serverName);
            if (serverMetrics != null) {
                for (Map.Entry<String, double[][]> metricEntry : serverMetrics.entrySet()) {
                    group.addTestMetrics(test1Name, metricEntry.getKey(), metricEntry.getValue());
                }
            }
            
            serverGroups.put(serverName, group);
            logger.fine("Added unmatched server from " + test1Name + ": " + serverName);
        }
        
        // Add unmatched servers from test2
        List<String> unmatchedTest2 = getUnmatchedNewServers(test1Servers, test2Servers,
                Collections.singletonMap(test1Name, new ArrayList<>(usedNewServers)));
        for (String serverName : unmatchedTest2) {
            ServerMetricsGroup group = new ServerMetricsGroup(serverName);
            
            Map<String, double[][]> serverMetrics = serverMetricsByTest.get(test2Name).get(serverName);
            if (serverMetrics != null) {
                for (Map.Entry<String, double[][]> metricEntry : serverMetrics.entrySet()) {
                    group.addTestMetrics(test2Name, metricEntry.getKey(), metricEntry.getValue());
                }
            }
            
            serverGroups.put(serverName, group);
            logger.fine("Added unmatched server from " + test2Name + ": " + serverName);
        }
        
        // The result order follows HashMap iteration and is unspecified.
        List<ServerMetricsGroup> result = new ArrayList<>(serverGroups.values());
        logger.info("Created " + result.size() + " server groups from " + testMetrics.size() + " tests");
        return result;
    }
    
    /**
     * Simple matching for single test or when fuzzy matching fails.
     */
    private List<ServerMetricsGroup> matchServersSimple(Map<String, Map<String, double[][]>> testMetrics) {
        Map<String, ServerMetricsGroup> serverGroups = new HashMap<>();
        
        for (Map.Entry<String, Map<String, double[][]>> testEntry : testMetrics.entrySet()) {
            String testName = testEntry.getKey();
            Map<String, double[][]> serverData = testEntry.getValue();
            
            for (Map.Entry<String, double[][]> serverEntry : serverData.entrySet()) {
                String metricKey = serverEntry.getKey();
                double[][] data = serverEntry.getValue();
                
                // Parse server name and metric type
                String serverName = extractServerName(metricKey);
                String metricType = extractMetricType(metricKey);
                
                if (serverName != null && metricType != null) {
                    String normalizedName = normalizeServerName(serverName);
                    // Names that differ only in case or whitespace, such as "Web 1" and "web1",
                    // share one group, named by the first spelling seen.
                    ServerMetricsGroup group = serverGroups.computeIfAbsent(normalizedName, 
                        k -> new ServerMetricsGroup(serverName));
                    group.addTestMetrics(testName, metricType, data);
                    
                    logger.fine("Simple match: " + serverName + " (" + metricType + ") from test " + testName);
                }
            }
        }
        
        return new ArrayList<>(serverGroups.values());
    }
    
    /**
     * Known suffixes are checked before the last-underscore split, so "host_CTX_SWITCHES" gives
     * "host" rather than "host_CTX". A key with no underscore, or only a leading one, gives null,
     * and callers skip it.
     */
    private String extractServerName(String metricKey) {
        // Known metric types that may contain underscores
        String[] knownMetrics = {"_CTX_SWITCHES", "_DISK_IO", "_NET_TX", "_NET_RX", "_CPU", "_MEM"};
        
        for (String metric : knownMetrics) {
            if (metricKey.endsWith(metric)) {
                // A key equal to a known suffix, such as "_CPU", gives an empty server name, which
                // callers keep.
                return metricKey.substring(0, metricKey.length() - metric.length());
            }
        }
        
        // Fallback: split on last underscore
        int lastUnderscore = metricKey.lastIndexOf('_');
        if (lastUnderscore > 0) {
            return metricKey.substring(0, lastUnderscore);
        }
        
        return null;
    }
    
    private String extractMetricType(String metricKey) {
        // Known metric types that may contain underscores
        String[] knownMetrics = {"CTX_SWITCHES", "DISK_IO", "NET_TX", "NET_RX", "CPU", "MEM"};
        
        for (String metric : knownMetrics) {
            if (metricKey.endsWith("_" + metric)) {
                return metric;
            }
        }
        
        // Fallback: split on last underscore
        int lastUnderscore = metricKey.lastIndexOf('_');
        // A trailing underscore, as in "host_", gives null, so the key is skipped even though a
        // server name was found.
        if (lastUnderscore > 0 && lastUnderscore < metricKey.length() - 1) {
            return metricKey.substring(lastUnderscore + 1);
        }
        
        return null;
    }
    
    private String normalizeServerName(String serverName) {
        return serverName.toLowerCase().replaceAll("\\s+", "");
    }
    
    /**
     * Normalizes a server name and returns tokens for fuzzy matching.
     *
     * @param serverName the raw server name
     * @return a list containing: [0] = normalized base name, [1] = Integer numeric suffix or null
     */
    protected List<Object> normalizeAndTokenize(String serverName) {
        List<Object> tokens = new ArrayList<>();

        // Step 1: Lowercase + strip trailing .edu, .com, .org domain extensions
        String normalized = serverName.toLowerCase()
                .replaceAll("\\.customer\\.example$", "")
                .replaceAll("\\.edu$", "")
                .replaceAll("\\.com$", "")
                .replaceAll("\\.org$", "")
                .trim();

        // Step 2: Split into base name and numeric suffix, trying the patterns in order
        // Step 3: If a number was found, store (base, int), else store (base, null)

        Pattern p1 = Pattern.compile("^(.*?)-p(\\d+)$");
        // Order matters: p1 runs before p3, so "web-p2" gives base "web" rather than "web-".
        // Examples: "app-p12" gives ("app", 12), p2 turns "app-p3.local" into ("app", 3), p3 turns
        // "webp2" into ("web", 2).
        Matcher m1 = p1.matcher(normalized);
        if (m1.matches()) {
            tokens.add(m1.group(1));
            // Leading zeros vanish, so "db01" and "db1" get the same suffix. A digit run beyond
            // int range throws NumberFormatException.
            tokens.add(Integer.parseInt(m1.group(2)));
            return tokens;
        }

        Pattern p2 = Pattern.compile("^(.*?)-p(\\d+)\\..*$");
        Matcher m2 = p2.matcher(normalized);
        if (m2.matches()) {
            tokens.add(m2.group(1));
            tokens.add(Integer.parseInt(m2.group(2)));
            return tokens;
        }

        Pattern p3 = Pattern.compile("^(.*?)p(\\d+)$");
        Matcher m3 = p3.matcher(normalized);
        if (m3.matches()) {
            tokens.add(m3.group(1));
            tokens.add(Integer.parseInt(m3.group(2)));
            return tokens;
        }

        // The lazy base and anchored digit group take all trailing digits: "db01" gives ("db", 1).
        Pattern p4 = Pattern.compile("^(.*?)([0-9]+)$");
        Matcher m4 = p4.matcher(normalized);
        if (m4.matches()) {
            tokens.add(m4.group(1));
            tokens.add(Integer.parseInt(m4.group(2)));
            return tokens;
        }

        // With no trailing number, the whole normalized name is the base and the suffix is null.
        tokens.add(normalized);
        tokens.add(null);
        return tokens;
    }
    
    /**
     * Calculates similarity score between two tokenized server names.
     *
     * @param tokens1 tokens from first server name [baseName, numericSuffix or null]
     * @param tokens2 tokens from second server name [baseName, numericSuffix or null]
     * @return similarity score between 0.0 and 1.0
     */
    protected double calculateSimilarity(List<Object> tokens1, List<Object> tokens2) {
        // This expects the two-element lists built by normalizeAndTokenize. Any other shape fails
        // with a cast or index exception.
        String base1 = (String) tokens1.get(0);
        String base2 = (String) tokens2.get(0);
        Integer num1 = (Integer) tokens1.get(1);
        Integer num2 = (Integer) tokens2.get(1);

        double score = 0.0;

        // Base name comparison
        boolean basesMatch = base1.equals(base2);
        if (basesMatch) {
            score += BASE_NAME_WEIGHT;
        }

        // Numeric suffix handling
        if (num1 != null && num2 != null) {
            // equals compares values; == on Integer compares identity, which matches only for
            // cached small values.
            if (num1.equals(num2)) {
                score += NUMERIC_SUFFIX_WEIGHT;
            }
        } else if (num1 == null && num2 == null) {
            // Both plain → counts as half a numeric match
            score += NUMERIC_SUFFIX_WEIGHT * 0.5;
        }
        // else: one has number, one doesn't → 0 for numeric part

        return score;
    }
    
    /**
     * Overload taking raw server names.
     */
    protected double calculateSimilarity(String name1, String name2) {
        List<Object> tokens1 = normalizeAndTokenize(name1);
        List<Object> tokens2 = normalizeAndTokenize(name2);
        return calculateSimilarity(tokens1, tokens2);
    }
    
    /**
     * Finds fuzzy matches between old and new server names.
     * 
     * @param oldServerNames list of server names from the old/existing repository
     * @param newServerNames list of server names from the new repository
     * @return map of old server name -> list of matching new server names (by similarity)
     */
    public Map<String, List<String>> findServerMatches(List<String> oldServerNames, List<String> newServerNames) {
        Map<String, List<String>> matches = new HashMap<>();
        
        // Pre-tokenize all server names once to avoid redundant N*M regex operations
        Map<String, List<Object>> oldServerTokens = new HashMap<>();
        Map<String, List<Object>> newServerTokens = new HashMap<>();

        // Duplicate names collapse into one map key, so each distinct name is scored once.
        for (String oldName : oldServerNames) {
            oldServerTokens.put(oldName, normalizeAndTokenize(oldName));
        }

        for (String newName : newServerNames) {
            newServerTokens.put(newName, normalizeAndTokenize(newName));
        }

        for (Map.Entry<String, List<Object>> oldEntry : oldServerTokens.entrySet()) {
            String oldName = oldEntry.getKey();
            List<Object> oldTokens = oldEntry.getValue();
            List<MatchCandidate> candidates = new ArrayList<>();

            for (Map.Entry<String, List<Object>> newEntry : newServerTokens.entrySet()) {
                String newName = newEntry.getKey();
                List<Object> newTokens = newEntry.getValue();

                double score = calculateSimilarity(oldTokens, newTokens);
                // Every candidate at or above the threshold is kept, not only the best. One new
                // server can therefore appear in the lists of several old servers.
                if (score >= MATCH_THRESHOLD) {
                    candidates.add(new MatchCandidate(oldName, newName, score));
                }
            }
            
            // Sort by similarity score descending
            candidates.sort((a, b) -> Double.compare(b.score, a.score));
            
            // Old servers with no candidate get no entry; getUnmatchedOldServers relies on this.
            if (!candidates.isEmpty()) {
                List<String> matchedNewNames = new ArrayList<>();
                for (MatchCandidate candidate : candidates) {
                    matchedNewNames.add(candidate.newName);
                }
                matches.put(oldName, matchedNewNames);
                logger.fine("Server '" + oldName + "' matched to: " + matchedNewNames + 
                           " (scores: " + candidates.stream()
                               .map(c -> String.format("%.2f", c.score))
                               .reduce((a, b) -> a + ", " + b)
                               .orElse("") + ")");
            } else {
                logger.fine("No matches found for server '" + oldName + "'");
            }
        }
        
        return matches;
    }
    
    /**
     * Helper class to store match candidates with scores.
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
     * Gets servers from test2 that couldn't be matched to any server in test1.
     * 
     * @param oldServerNames list of server names from test1
     * @param newServerNames list of server names from test2
     * @param matches map of test1 server name -> list of matching test2 server names
     * @return list of unmatched server names from test2
     */
    public List<String> getUnmatchedNewServers(List<String> oldServerNames, 
                                              List<String> newServerNames,
                                              Map<String, List<String>> matches) {
        Set<String> matchedNewServers = new HashSet<>();
        // A new server counts as matched if it appears in any list, at any rank.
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
     * Gets servers from test1 that couldn't be matched to any server in test2.
     * 
     * @param oldServerNames list of server names from test1
     * @param matches map of test1 server name -> list of matching test2 server names
     * @return list of unmatched server names from test1
     */
    public List<String> getUnmatchedOldServers(List<String> oldServerNames, 
                                             Map<String, List<String>> matches) {
        List<String> unmatched = new ArrayList<>();
        for (String oldName : oldServerNames) {
            if (!matches.containsKey(oldName)) {
                unmatched.add(oldName);
            }
        }
        return unmatched;
    }
}
