// Stand-in for the load-testing host API, written from this project's calls.
package com.dalvinia.repository;

import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.WpiUtils;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ErrorSummary;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageAnalysis;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerAnalysis;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a repository file of the stand-in's own UTF-8 text format into a repository.
 *
 * <pre>
 * WPT-STANDIN 1                      first line, see WpiUtils.getVersion()
 * # comment                          blank lines and # lines are skipped
 * [profile]                          the results after it belong to it
 * name = Fall 2019
 * [result]
 * id = 1                             unique in the file
 * name = Fall 2019
 * startTime = 2019-09-27T23:29:08-04:00
 * duration = 2580000                 milliseconds
 * pageDurationGoal = 3000            optional, ms; a user level passes if its Avg Page Dur is at most this
 * [userlevels]                       required, one row per user level; needs User Level and Time
 * User Level,Time,Hits/sec,...       Time = elapsed ms at the end of the level
 * 100,300000,120.5,...
 * [server db01.example.com]          any number; a set over time, needs Time (elapsed ms)
 * Time,CPU %,OS Memory %,...
 * [errors]                           optional; First Time = elapsed ms
 * Type,Description,Count,First Time
 * [pages]                            optional, pages at the peak user level; durations in ms
 * Page,Test Case,Avg Page Dur,Max Page Dur,Repeats
 * </pre>
 *
 * Table cells are separated by commas and cannot contain one; an empty cell has no value. In
 * metric tables User Level is read as Integer, Time as Long, every other column as Double. Set
 * ids are given in file order per result, starting at 1. Anything else fails the read with an
 * IOException naming the line.
 */
final class WptFileReader {

    private static final List<String> ERRORS_HEADER = List.of("Type", "Description", "Count", "First Time");
    private static final List<String> PAGES_HEADER = List.of("Page", "Test Case", "Avg Page Dur", "Max Page Dur",
            "Repeats");

    private final Repository repository;
    private final File file;
    private int lineNumber;
    /** Current section name ("profile", "result", "userlevels", "server", "errors" or "pages"). */
    private String section;
    private final Map<String, String> keys = new HashMap<>();
    private List<String> header;
    private final List<Object[]> rows = new ArrayList<>();
    private String serverName;
    private LoadProfile profile;
    private ResultParts result;

    /**
     * The parts of the result being read.
     */
    private static final class ResultParts {
        LoadProfile profile;
        String id;
        String name;
        long startTime;
        long duration;
        Double pageDurationGoal;
        final Map<Integer, IMetricSet> sets = new LinkedHashMap<>();
        MetricSet userLevelSet;
        final List<ServerAnalysis> servers = new ArrayList<>();
        final List<ErrorSummary> errors = new ArrayList<>();
        final List<PageAnalysis> pages = new ArrayList<>();
    }

    WptFileReader(Repository repository, File file) {
        this.repository = repository;
        this.file = file;
    }

    void read() throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        if (lines.isEmpty() || !lines.get(0).trim().equals(WpiUtils.getVersion())) {
            lineNumber = 1;
            throw fail("first line must be \"" + WpiUtils.getVersion() + "\"");
        }
        for (lineNumber = 2; lineNumber <= lines.size(); lineNumber++) {
            String line = lines.get(lineNumber - 1).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                endSection();
                startSection(line.substring(1, line.length() - 1).trim());
            } else if (section == null) {
                throw fail("text before the first section");
            } else if (section.equals("profile") || section.equals("result")) {
                readKey(line);
            } else {
                readTableLine(line);
            }
        }
        endSection();
        endResult();
    }

    private void startSection(String name) throws IOException {
        keys.clear();
        header = null;
        rows.clear();
        if (name.equals("profile") || name.equals("result")) {
            endResult();
            if (name.equals("result")) {
                if (profile == null) {
                    throw fail("[result] before any [profile]");
                }
                result = new ResultParts();
                result.profile = profile;
            }
            section = name;
        } else if (name.equals("userlevels") || name.equals("errors") || name.equals("pages")
                || name.startsWith("server ")) {
            if (result == null) {
                throw fail("[" + name + "] outside a result");
            }
            section = name.startsWith("server ") ? "server" : name;
            serverName = name.startsWith("server ") ? name.substring("server ".length()).trim() : null;
        } else {
            throw fail("unknown section [" + name + "]");
        }
    }

    private void endSection() throws IOException {
        if (section == null) {
            return;
        }
        switch (section) {
            case "profile":
                profile = new LoadProfile(required("name"));
                repository.profiles.add(profile);
                break;
            case "result":
                result.id = required("id");
                result.name = required("name");
                try {
                    result.startTime = OffsetDateTime.parse(required("startTime")).toInstant().toEpochMilli();
                    result.duration = Long.parseLong(required("duration"));
                    result.pageDurationGoal = keys.containsKey("pageDurationGoal")
                            ? Double.valueOf(keys.get("pageDurationGoal")) : null;
                } catch (DateTimeParseException | NumberFormatException e) {
                    throw fail("bad value in [result]: " + e.getMessage());
                }
                break;
            case "userlevels":
                result.userLevelSet = metricSet("User Level", "Time");
                break;
            case "server":
                result.servers.add(new ServerAnalysis(serverName, metricSet("Time")));
                break;
            default:
                // errors and pages are added row by row
                break;
        }
    }

    /**
     * Builds the set of the current metric table and gives it the result's next set id.
     */
    private MetricSet metricSet(String... requiredColumns) throws IOException {
        if (header == null || !header.containsAll(Arrays.asList(requiredColumns))) {
            throw fail("table must have the columns " + Arrays.toString(requiredColumns));
        }
        int setId = result.sets.size() + 1;
        MetricSet set = new MetricSet(new MetricSetDefinition(setId, header), rows);
        result.sets.put(setId, set);
        return set;
    }

    private void endResult() throws IOException {
        if (result == null) {
            return;
        }
        if (result.userLevelSet == null) {
            throw fail("result \"" + result.name + "\" has no [userlevels]");
        }
        repository.results.add(new LoadtestResult(repository, result.profile, result.id, result.name,
                result.startTime, result.duration, result.pageDurationGoal, new MetricSetMap(result.sets),
                result.userLevelSet, result.servers, result.errors, result.pages));
        result = null;
    }

    private void readKey(String line) throws IOException {
        int equals = line.indexOf('=');
        if (equals < 0) {
            throw fail("expected key = value");
        }
        String key = line.substring(0, equals).trim();
        List<String> allowed = section.equals("profile") ? List.of("name")
                : List.of("id", "name", "startTime", "duration", "pageDurationGoal");
        if (!allowed.contains(key)) {
            throw fail("unknown key \"" + key + "\" in [" + section + "]");
        }
        keys.put(key, line.substring(equals + 1).trim());
    }

    private String required(String key) throws IOException {
        String value = keys.get(key);
        if (value == null || value.isEmpty()) {
            throw fail("[" + section + "] needs " + key);
        }
        return value;
    }

    private void readTableLine(String line) throws IOException {
        List<String> cells = Arrays.asList(line.split(",", -1));
        cells.replaceAll(String::trim);
        if (header == null) {
            if ((section.equals("errors") && !cells.equals(ERRORS_HEADER))
                    || (section.equals("pages") && !cells.equals(PAGES_HEADER))) {
                throw fail("header of [" + section + "] must be " + String.join(",",
                        section.equals("errors") ? ERRORS_HEADER : PAGES_HEADER));
            }
            header = cells;
            return;
        }
        if (cells.size() != header.size()) {
            throw fail(header.size() + " cells expected, found " + cells.size());
        }
        try {
            if (section.equals("errors")) {
                result.errors.add(new ErrorSummary(cells.get(0), cells.get(1), Integer.parseInt(cells.get(2)),
                        result.startTime + Long.parseLong(cells.get(3))));
            } else if (section.equals("pages")) {
                result.pages.add(new PageAnalysis(cells.get(0), cells.get(1), Double.parseDouble(cells.get(2)),
                        Double.parseDouble(cells.get(3)), Integer.parseInt(cells.get(4))));
            } else {
                Object[] row = new Object[cells.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = value(header.get(i), cells.get(i));
                }
                rows.add(row);
            }
        } catch (NumberFormatException e) {
            throw fail("not a number: " + e.getMessage());
        }
    }

    private static Object value(String column, String cell) {
        if (cell.isEmpty()) {
            return null;
        }
        if (column.equals("User Level")) {
            return Integer.valueOf(cell);
        }
        if (column.equals("Time")) {
            return Long.valueOf(cell);
        }
        return Double.valueOf(cell);
    }

    private IOException fail(String message) {
        return new IOException(file.getPath() + " line " + lineNumber + ": " + message);
    }
}
