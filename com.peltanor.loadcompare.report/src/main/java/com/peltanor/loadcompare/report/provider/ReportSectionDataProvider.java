package com.peltanor.loadcompare.report.provider;

import com.peltanor.loadcompare.report.api.IReportDataProvider;
import com.peltanor.loadcompare.report.api.IReportSection;
import com.peltanor.loadcompare.report.api.IReportTableProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;

/**
 * Base implementation of IReportDataProvider.
 * This class provides a foundation for specific section data providers.
 */
public class ReportSectionDataProvider implements IReportDataProvider {
    
    /**
     * Fallback for keys absent here. The no-arg constructor and setParent never leave it null.
     */
    private IReportDataProvider parent;
    
    private PropertyResourceBundle textFactory;
    private boolean isCompound = false;
    private boolean renderHeader = false;
    private String templateName;
    
    private final List<String> subsections = new ArrayList<>();
    private final Map<String, String> strings = new HashMap<>();
    private final Map<String, String[]> stringLists = new HashMap<>();
    private final Map<String, Integer> ints = new HashMap<>();
    private final Map<String, Long> longs = new HashMap<>();
    private final Map<String, IReportTableProvider> tables = new HashMap<>();
    private final Map<String, Boolean> booleans = new HashMap<>();
    private final Map<String, String> links = new HashMap<>();
    
    /**
     * Creates a new data provider for a section without parent.
     */
    public ReportSectionDataProvider() {
        this.parent = NullDataProvider.INSTANCE;
    }
    
    /**
     * Creates a new data provider for a section, using the data provider
     * of the section's report as parent.
     * 
     * @param section The section
     */
    public ReportSectionDataProvider(IReportSection section) {
        // Sets the null provider first, so a missing section or report still leaves a usable
        // parent.
        this();
        
        if (section != null && section.getReport() != null) {
            this.parent = section.getReport().getDataProvider();
        }
    }
    
    /**
     * Sets the parent for data lookup.
     * 
     * @param parent The parent data provider
     */
    public void setParent(IReportDataProvider parent) {
        this.parent = parent;
        // Null is swapped for the null provider so lookups can delegate without checks. A parent
        // chain that loops back to this provider would recurse without end.
        if (this.parent == null) {
            this.parent = NullDataProvider.INSTANCE;
        }
    }
    
    @Override
    public String getText(String name) {
        String value = null;
        
        if (textFactory != null) {
            try {
                // A missing key throws MissingResourceException, which is swallowed so the lookup
                // falls to the parent. An empty string from the bundle is returned as is.
                value = textFactory.getString(name);
            } catch (Exception e) {
                // Key not found in this bundle
            }
        }
        
        if (value == null) {
            return parent.getText(name);
        }
        
        return value;
    }
    
    @Override
    public String getNBText(String name) {
        // Replace spaces with non-breaking spaces
        String value = getText(name);
        if (value != null) {
            // Each space becomes an HTML entity, e.g. "Avg time" gives "Avg&nbsp;time", so
            // rendered text does not wrap there.
            return value.replace(" ", "&nbsp;");
        }
        return value;
    }
    
    @Override
    public void setTextFactory(PropertyResourceBundle resources) {
        this.textFactory = resources;
    }
    
    /**
     * Adds a string value to this provider.
     * 
     * @param key The data key
     * @param value The value
     */
    public void addString(String key, String value) {
        // A later add with the same key replaces the earlier value. A null value acts like an
        // absent key and defers to the parent.
        strings.put(key, value);
    }
    
    @Override
    public String getString(String key) {
        String value = strings.get(key);
        
        if (value == null) {
            return parent.getString(key);
        }
        
        return value;
    }
    
    /**
     * Adds a list of strings to this provider.
     * 
     * @param key The data key
     * @param values The list of values
     */
    public void addStringList(String key, List<String> values) {
        // Stored as an array copy, so later changes to the caller's list are not seen.
        String[] array = values.toArray(new String[0]);
        stringLists.put(key, array);
    }
    
    @Override
    public List<String> getStringList(String key) {
        String[] value = stringLists.get(key);
        
        if (value == null) {
            return parent.getStringList(key);
        }
        
        // A fresh list on each call, so callers may change it without affecting the stored values.
        List<String> list = new ArrayList<>();
        Collections.addAll(list, value);
        return list;
    }
    
    /**
     * Adds an integer value to this provider.
     * 
     * @param key The data key
     * @param value The value
     */
    public void addInteger(String key, int value) {
        ints.put(key, value);
    }
    
    @Override
    public int getInteger(String key) {
        Integer value = ints.get(key);
        
        if (value == null) {
            return parent.getInteger(key);
        }
        
        return value;
    }
    
    /**
     * Adds a long value to this provider.
     * 
     * @param key The data key
     * @param value The value
     */
    public void addLong(String key, long value) {
        longs.put(key, value);
    }
    
    /**
     * Gets a long value.
     * 
     * @param key The data key
     * @return The value, or 0 if not found
     */
    public long getLong(String key) {
        Long value = longs.get(key);
        
        if (value == null) {
            // Longs are not part of the provider interface, so only a parent of this class is
            // consulted. Any other parent, including the null provider, yields 0.
            if (parent instanceof ReportSectionDataProvider) {
                return ((ReportSectionDataProvider) parent).getLong(key);
            }
            return 0;
        }
        
        return value;
    }
    
    /**
     * Adds a boolean value to this provider.
     * 
     * @param key The data key
     * @param value The value
     */
    public void addBoolean(String key, Boolean value) {
        booleans.put(key, value);
    }
    
    @Override
    public Boolean getBoolean(String key) {
        Boolean value = booleans.get(key);
        
        if (value == null) {
            return parent.getBoolean(key);
        }
        
        return value;
    }
    
    /**
     * Adds a table provider to this provider.
     * 
     * @param key The data key
     * @param table The table provider
     */
    public void addTable(String key, IReportTableProvider table) {
        tables.put(key, table);
    }
    
    @Override
    public IReportTableProvider getTable(String key) {
        IReportTableProvider table = tables.get(key);
        
        if (table == null) {
            return parent.getTable(key);
        }
        
        return table;
    }
    
    @Override
    public void addLink(String name, String value) {
        links.put(name, value);
    }
    
    @Override
    public String getLink(String key) {
        String value = links.get(key);
        
        if (value == null) {
            return parent.getLink(key);
        }
        
        return value;
    }
    
    @Override
    public String getHelpLink(String page) {
        // Not resolved through the parent. For example, page "intro" gives "help/intro".
        return "help/" + page;
    }
    
    @Override
    public void addSubSection(String id) {
        subsections.add(id);
    }
    
    @Override
    public List<String> getSubSections() {
        // Returned as a copy, so callers cannot alter the stored order.
        return new ArrayList<>(subsections);
    }
    
    @Override
    public boolean isCompound() {
        return isCompound;
    }
    
    @Override
    public void setCompound(boolean compound) {
        isCompound = compound;
    }
    
    /**
     * Gets the template name to use for this section.
     * 
     * @return The template name, or null if not set
     */
    public String getTemplateName() {
        return templateName;
    }
    
    /**
     * Sets the template name to use for this section.
     * 
     * @param templateName The template name
     */
    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }
    
    /**
     * Checks if header/footer should be rendered.
     * 
     * @return True if headers/footers should be rendered
     */
    public boolean isHeaderFooterRenderingEnabled() {
        return renderHeader;
    }
    
    /**
     * Sets whether headers/footers should be rendered.
     * 
     * @param enabled True to enable header/footer rendering
     */
    public void setHeaderFooterRenderingEnabled(boolean enabled) {
        this.renderHeader = enabled;
    }
    
    /**
     * Saves this provider's data to an output stream.
     * 
     * @param outstream The output stream
     * @throws IOException If writing fails
     */
    public void save(OutputStream outstream) throws IOException {
        Properties props = new Properties();
        saveProperties(props);
        // Uses the standard properties text format. Tables are not written, so they do not survive
        // a save and load.
        props.store(outstream, "ReportSectionDataProvider");
    }
    
    /**
     * Loads this provider's data from an input stream.
     * 
     * @param instream The input stream
     * @throws IOException If reading fails
     */
    public void load(InputStream instream) throws IOException {
        Properties props = new Properties();
        props.load(instream);
        loadProperties(props);
    }
    
    /**
     * Saves this provider's data to a Properties object.
     * 
     * @param props The Properties object to fill
     */
    private void saveProperties(Properties props) {
        // Save all data
        
        for (Map.Entry<String, String> entry : strings.entrySet()) {
            // Properties rejects null values, so a null stored value is skipped, as if the key
            // were absent.
            if (entry.getValue() != null) {
                props.setProperty("STRING." + entry.getKey(), entry.getValue());
            }
        }
        
        for (Map.Entry<String, String[]> entry : stringLists.entrySet()) {
            // Elements are joined with commas, e.g. ["a","b"] gives "a,b", with commas and
            // backslashes inside an element escaped by a backslash; load splits on the others.
            props.setProperty("STRING_LIST." + entry.getKey(), joinStringList(Arrays.asList(entry.getValue())));
        }
        
        for (Map.Entry<String, Boolean> entry : booleans.entrySet()) {
            props.setProperty("BOOLEAN." + entry.getKey(), entry.getValue().toString());
        }
        
        for (Map.Entry<String, Integer> entry : ints.entrySet()) {
            props.setProperty("INTEGER." + entry.getKey(), entry.getValue().toString());
        }
        
        for (Map.Entry<String, Long> entry : longs.entrySet()) {
            props.setProperty("LONG." + entry.getKey(), entry.getValue().toString());
        }
        
        for (Map.Entry<String, String> entry : links.entrySet()) {
            props.setProperty("LINK." + entry.getKey(), entry.getValue());
        }
        
        // Save subsections
        if (!subsections.isEmpty()) {
            // Written only when non-empty. Load treats an absent or empty value as no subsections.
            props.setProperty("SUBSECTIONS", joinStringList(subsections));
        }
        
        // Save template name
        if (templateName != null) {
            props.setProperty("TEMPLATE_NAME", templateName);
        }
        
        // Save compound flag
        props.setProperty("COMPOUND", String.valueOf(isCompound));
        
        // Save header/footer rendering flag
        props.setProperty("RENDER_HEADER", String.valueOf(renderHeader));
        
        // Note: Tables are not saved
    }
    
    /**
     * Loads this provider's data from a Properties object.
     * 
     * @param props The Properties object to read from
     */
    private void loadProperties(Properties props) {
        // Clear existing data
        strings.clear();
        // Tables and the text factory are not cleared, so they keep their contents across a load.
        stringLists.clear();
        booleans.clear();
        ints.clear();
        longs.clear();
        links.clear();
        subsections.clear();
        
        // Load template name
        templateName = props.getProperty("TEMPLATE_NAME");
        
        // Load compound flag
        String compound = props.getProperty("COMPOUND", "false");
        // parseBoolean gives false for anything but "true", ignoring case.
        isCompound = Boolean.parseBoolean(compound);
        
        // Load header/footer rendering flag
        String renderHeader = props.getProperty("RENDER_HEADER", "true");
        // An absent key loads as true, while a newly created provider starts with false.
        this.renderHeader = Boolean.parseBoolean(renderHeader);
        
        // Load subsections
        String subsectionsStr = props.getProperty("SUBSECTIONS");
        if (subsectionsStr != null && !subsectionsStr.isEmpty()) {
            subsections.addAll(Arrays.asList(splitStringList(subsectionsStr)));
        }
        
        // Load all other data
        
        for (String key : props.stringPropertyNames()) {
            // The type prefixes keep keys of different types apart. "STRING_LIST." keys do not
            // match "STRING.", so the order of the checks does not matter. COMPOUND, SUBSECTIONS
            // and TEMPLATE_NAME match no prefix and are skipped here.
            if (key.startsWith("STRING.")) {
                strings.put(key.substring("STRING.".length()), props.getProperty(key));
            } else if (key.startsWith("STRING_LIST.")) {
                stringLists.put(key.substring("STRING_LIST.".length()), 
                              splitStringList(props.getProperty(key)));
            } else if (key.startsWith("BOOLEAN.")) {
                booleans.put(key.substring("BOOLEAN.".length()), 
                           Boolean.valueOf(props.getProperty(key)));
            } else if (key.startsWith("INTEGER.")) {
                // A malformed number throws NumberFormatException, leaving the maps partly filled
                // after the clear above.
                ints.put(key.substring("INTEGER.".length()), 
                        Integer.valueOf(props.getProperty(key)));
            } else if (key.startsWith("LONG.")) {
                longs.put(key.substring("LONG.".length()), 
                         Long.valueOf(props.getProperty(key)));
            } else if (key.startsWith("LINK.")) {
                links.put(key.substring("LINK.".length()), props.getProperty(key));
            }
        }
    }
    
    /**
     * Joins a string list with commas, escaping the commas and backslashes of its elements.
     */
    private static String joinStringList(List<String> values) {
        List<String> escaped = new ArrayList<>();
        for (String value : values) {
            escaped.add(String.valueOf(value).replace("\\", "\\\\").replace(",", "\\,"));
        }
        return String.join(",", escaped);
    }
    
    /**
     * Splits a string list written by joinStringList. An empty text is an empty list.
     */
    private static String[] splitStringList(String text) {
        if (text.isEmpty()) {
            return new String[0];
        }
        List<String> values = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                value.append(text.charAt(++i));
            } else if (c == ',') {
                values.add(value.toString());
                value.setLength(0);
            } else {
                value.append(c);
            }
        }
        values.add(value.toString());
        return values.toArray(new String[0]);
    }
    
    @Override
    public String getSectionType() {
        // Resolved through getString, so a parent can supply these when this provider has no
        // section keys.
        return getString("section.type");
    }
    
    @Override
    public String getSectionTitle() {
        return getString("section.title");
    }
    
    @Override
    public String getSectionDescription() {
        return getString("section.description");
    }
    
    @Override
    public String getSectionId() {
        return getString("section.id");
    }
    
    /**
     * Returns a map of all data for use in templates.
     * 
     * @return Map of data for templates
     */
    public Map<String, Object> getDataMap() {
        // Holds only this provider's own values, not the parent's. Types are added in this order,
        // so a key used by several types keeps the last one: links win over booleans, then longs,
        // ints, lists and strings.
        Map<String, Object> dataMap = new HashMap<>();
        
        // Add all strings
        for (Map.Entry<String, String> entry : strings.entrySet()) {
            dataMap.put(entry.getKey(), entry.getValue());
        }
        
        // Add all string lists as List objects
        for (Map.Entry<String, String[]> entry : stringLists.entrySet()) {
            dataMap.put(entry.getKey(), Arrays.asList(entry.getValue()));
        }
        
        // Add all ints
        for (Map.Entry<String, Integer> entry : ints.entrySet()) {
            dataMap.put(entry.getKey(), entry.getValue());
        }
        
        // Add all longs
        for (Map.Entry<String, Long> entry : longs.entrySet()) {
            dataMap.put(entry.getKey(), entry.getValue());
        }
        
        // Add all booleans
        for (Map.Entry<String, Boolean> entry : booleans.entrySet()) {
            dataMap.put(entry.getKey(), entry.getValue());
        }
        
        // Add all links
        for (Map.Entry<String, String> entry : links.entrySet()) {
            dataMap.put(entry.getKey(), entry.getValue());
        }
        
        // Add subsections
        if (!subsections.isEmpty()) {
            // Added last, so it replaces any value stored under the key "subsections".
            dataMap.put("subsections", new ArrayList<>(subsections));
        }
        
        return dataMap;
    }
}
