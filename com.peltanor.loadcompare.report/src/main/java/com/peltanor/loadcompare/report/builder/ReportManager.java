package com.peltanor.loadcompare.report.builder;

import com.peltanor.loadcompare.report.api.IReport;

import freemarker.cache.ClassTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Менеджер отчетов, отвечающий за загрузку и управление шаблонами Freemarker
 */
public class ReportManager {

    /**
     * Created lazily by getInstance, so the Freemarker configuration is built once and shared by
     * all sections.
     */
    private static ReportManager instance;
    private Configuration freemarkerConfig;

    /**
     * Plain HashMap with no locking of its own, unlike getInstance.
     */
    private final Map<String, IReport> registeredReports = new HashMap<>();

    /**
     * Приватный конструктор для реализации паттерна Singleton
     */
    private ReportManager() {
        initializeFreemarker();
    }

    /**
     * Получить экземпляр менеджера (Singleton)
     */
    public static synchronized ReportManager getInstance() {
        // getInstance is synchronized so two threads cannot each build a separate configuration.
        if (instance == null) {
            instance = new ReportManager();
        }
        return instance;
    }

    /**
     * Инициализация Freemarker конфигурации
     */
    private void initializeFreemarker() {
        freemarkerConfig = new Configuration(Configuration.VERSION_2_3_32);

        // Настраиваем загрузчик шаблонов из classpath
        freemarkerConfig.setTemplateLoader(new ClassTemplateLoader(getClass(), "/templates"));

        // Настройка других параметров
        freemarkerConfig.setDefaultEncoding("UTF-8");
        // Template errors are thrown to the caller as TemplateException; ReportSection.render
        // turns them into IOException.
        freemarkerConfig.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        // Not logged here because the rethrown exception already reaches the caller.
        freemarkerConfig.setLogTemplateExceptions(false);
        freemarkerConfig.setWrapUncheckedExceptions(true);
        freemarkerConfig.setFallbackOnNullLoopVariable(false);

        // No grouping and at most six decimals: 1234.5 prints "1234.5", 0.1234567 prints
        // "0.123457", 3.0 prints "3".
        freemarkerConfig.setNumberFormat("0.######");
        freemarkerConfig.setBooleanFormat("true,false");
    }

    /**
     * Получить шаблон по имени
     *
     * @param templateName имя шаблона (например, "statistics-report/summary.ftl")
     * @return объект шаблона Freemarker
     * @throws IOException если шаблон не найден
     */
    public Template getReportTemplate(String templateName) throws IOException {
        // Расширение .html заменяется на .ftl, остальные имена дополняются .ftl
        if (!templateName.endsWith(".ftl")) {
            // "summary.html" becomes "summary.ftl" (5 is the length of ".html"); "summary" becomes
            // "summary.ftl"; "a.htm" becomes "a.htm.ftl".
            if (templateName.endsWith(".html")) {
                // Заменяем .html на .ftl
                templateName = templateName.substring(0, templateName.length() - 5) + ".ftl";
            } else {
                // Просто добавляем .ftl
                templateName = templateName + ".ftl";
            }
        }

        return freemarkerConfig.getTemplate(templateName);
    }

    /**
     * Получить конфигурацию Freemarker для прямого доступа
     */
    public Configuration getFreemarkerConfig() {
        return freemarkerConfig;
    }

    /**
     * Очистить кэш шаблонов
     */
    public void clearTemplateCache() {
        freemarkerConfig.clearTemplateCache();
    }

    /**
     * Установить общие переменные, доступные во всех шаблонах
     */
    public void setSharedVariable(String name, Object value) throws TemplateException {
        freemarkerConfig.setSharedVariable(name, value);
    }

    /**
     * Зарегистрировать отчет по его ID
     *
     * @param report отчет для регистрации
     */
    public void register(IReport report) {
        // A report with an ID already registered replaces the earlier one.
        this.registeredReports.put(report.getID(), report);
    }

    /**
     * Получить отчет по его ID
     *
     * @param reportId ID отчета
     * @return отчет или null, если не найден
     */
    public IReport getReport(String reportId) {
        return this.registeredReports.get(reportId);
    }
}
