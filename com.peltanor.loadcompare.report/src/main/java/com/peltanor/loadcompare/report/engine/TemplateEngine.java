package com.peltanor.loadcompare.report.engine;

import freemarker.core.HTMLOutputFormat;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Template Engine - Singleton wrapper for FreeMarker
 * Provides centralized template configuration and rendering
 */
public class TemplateEngine {

    /**
     * Created lazily on the first getInstance call. Every caller shares this one Configuration, so
     * setTemplateDirectory and setSharedVariable affect all later renders.
     */
    private static TemplateEngine instance;
    private Configuration config;

    private TemplateEngine() {
        initializeConfiguration();
    }

    /**
     * Get singleton instance
     */
    public static synchronized TemplateEngine getInstance() {
        // The check and the creation both run under the class lock, so concurrent first calls
        // still produce a single instance.
        if (instance == null) {
            instance = new TemplateEngine();
        }
        return instance;
    }

    /**
     * Initialize FreeMarker configuration
     */
    private void initializeConfiguration() {
        // Pinning VERSION_2_3_32 fixes FreeMarker's incompatible-improvement defaults. Raising it
        // can change how existing templates render.
        config = new Configuration(Configuration.VERSION_2_3_32);

        // Load templates from the classpath
        config.setClassForTemplateLoading(getClass(), "/templates");

        // Configure template behavior
        config.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        // Errors reach the caller as a TemplateException from RETHROW_HANDLER, so they are
        // reported only through that exception.
        config.setLogTemplateExceptions(false);
        // Runtime exceptions thrown by Java code that a template calls arrive wrapped as
        // TemplateException.
        config.setWrapUncheckedExceptions(true);
        // A null loop variable does not fall back to an outer variable with the same name.
        config.setFallbackOnNullLoopVariable(false);

        // Set default encoding
        config.setDefaultEncoding("UTF-8");

        // Set output format
        config.setOutputFormat(HTMLOutputFormat.INSTANCE);
    }

    /**
     * Process template and return result as string
     */
    public String processTemplate(String templateName, Map<String, Object> dataModel)
            throws IOException, TemplateException {

        Template template = config.getTemplate(templateName);
        StringWriter writer = new StringWriter();
        template.process(dataModel, writer);
        return writer.toString();
    }

    /**
     * Process template and write to file
     */
    public void processTemplate(String templateName, Map<String, Object> dataModel, File outputFile)
            throws IOException, TemplateException {

        Template template = config.getTemplate(templateName);

        // Output is UTF-8, matching the template encoding. An existing file is overwritten. If
        // processing throws, the file is closed but may hold partial output.
        try (FileWriter writer = new FileWriter(outputFile, StandardCharsets.UTF_8)) {
            template.process(dataModel, writer);
        }
    }

    /**
     * Process template with custom writer
     */
    public void processTemplate(String templateName, Map<String, Object> dataModel, Writer writer)
            throws IOException, TemplateException {

        // The writer belongs to the caller and is neither flushed nor closed here.
        Template template = config.getTemplate(templateName);
        template.process(dataModel, writer);
    }

    /**
     * Check if template exists
     */
    public boolean templateExists(String templateName) {
        // Any IOException counts as "absent". FreeMarker's ParseException extends IOException, so
        // a template with a syntax error also returns false.
        try {
            config.getTemplate(templateName);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Get configuration
     */
    public Configuration getConfiguration() {
        return config;
    }

    /**
     * Set custom template directory
     */
    public void setTemplateDirectory(File templateDir) throws IOException {
        // This replaces the classpath loader for every later lookup on the shared instance. It
        // throws IOException if the directory is missing.
        config.setDirectoryForTemplateLoading(templateDir);
    }

    /**
     * Set custom values as shared variables
     */
    public void setSharedVariable(String name, Object value) {
        // A failure is only printed, so the caller cannot detect it.
        try {
            config.setSharedVariable(name, value);
        } catch (TemplateException e) {
            // Log error but don't throw
            System.err.println("Failed to set shared variable: " + name + " - " + e.getMessage());
        }
    }
}
