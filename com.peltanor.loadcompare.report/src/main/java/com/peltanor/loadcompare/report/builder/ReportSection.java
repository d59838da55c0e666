package com.peltanor.loadcompare.report.builder;

import com.peltanor.loadcompare.report.api.IReport;
import com.peltanor.loadcompare.report.api.IReportDataProvider;
import com.peltanor.loadcompare.report.api.IReportResource;
import com.peltanor.loadcompare.report.api.IReportSection;
import com.peltanor.loadcompare.report.provider.ReportSectionDataProvider;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Абстрактный класс секции отчета с двухэтапной инициализацией
 *
 * Паттерн работы:
 * 1. Конструктор - минимальная инициализация
 * 2. initialize() - заполнение данными, создание субсекций, регистрация ресурсов
 * 3. render() - финальный рендеринг в выходной поток
 */
public abstract class ReportSection implements IReportSection {

    private String key;
    private IReport report;
    private IReportSection parentSection;
    private ReportSectionDataProvider dataProvider;
    /**
     * Makes sure initializeDataProvider runs only once, so data is not added to the provider
     * twice.
     */
    private boolean initialized = false;

    /**
     * Конструктор - выполняет только минимальную инициализацию
     */
    public ReportSection() {
        // Each section has its own provider. A provider set after initialize does not receive the
        // base data.
        this.dataProvider = new ReportSectionDataProvider();
    }

    // ========================
    // Публичный API
    // ========================

    @Override
    public abstract String getTemplateName();

    @Override
    public String getTitle() {
        return "";
    }

    /**
     * Получить ключ секции
     *
     * @return ключ секции
     */
    @Override
    public String getKey() {
        return key;
    }

    /**
     * Установить ключ секции
     *
     * @param key ключ
     */
    @Override
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Получить отчет
     *
     * @return отчет
     */
    @Override
    public IReport getReport() {
        return report;
    }

    /**
     * Установить отчет
     *
     * @param report отчет
     */
    @Override
    public void setReport(IReport report) {
        this.report = report;
    }

    /**
     * Получить провайдер данных секции
     *
     * @return провайдер данных
     */
    @Override
    public IReportDataProvider getDataProvider() {
        return dataProvider;
    }

    /**
     * Установить провайдер данных
     *
     * @param dataProvider провайдер данных
     */
    public void setDataProvider(ReportSectionDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    /**
     * Получить родительскую секцию
     *
     * @return родительская секция
     */
    @Override
    public IReportSection getParentSection() {
        return parentSection;
    }

    /**
     * Установить родительскую секцию
     *
     * @param parentSection родительская секция
     */
    public void setParentSection(IReportSection parentSection) {
        this.parentSection = parentSection;
    }

    // ========================
    // 1. Инициализация (сбор данных)
    // ========================

    /**
     * Инициализация секции - сбор всех данных, создание субсекций, регистрация ресурсов
     * Вызывается один раз перед рендерингом
     */
    @Override
    public void initialize() {
        // Repeated calls do nothing, including calls made by render.
        if (initialized) {
            return;
        } else {
            initializeDataProvider(dataProvider);
            this.initialized = true;
        }
    }

    /**
     * Инициализировать провайдер данных
     * Может быть переопределен для добавления специфичных данных
     *
     * @param dp провайдер данных
     */
    protected void initializeDataProvider(ReportSectionDataProvider dp) {
        // Базовые данные
        dp.addString("title", getTitle());
        // The key is added as it stands at initialize time; if setKey has not been called yet,
        // null is stored.
        dp.addString("key", getKey());
    }

    // ========================
    // 2. Рендеринг (вывод)
    // ========================

    /**
     * Рендерить секцию в поток
     * Автоматически вызывает initialize() если нужно
     *
     * @param out выходной поток
     * @throws IOException если произошла ошибка при рендеринге
     */
    @Override
    public void render(OutputStream out) throws IOException {
        // UTF-8 matches the configuration's default encoding. The writer is only flushed, never
        // closed, so the caller's stream stays open for more output.
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        try {
            render(writer);
        } finally {
            // Flushed even when the template fails, so any partial output reaches the stream.
            writer.flush();
        }
    }

    /**
     * Рендерить секцию в writer
     * Автоматически вызывает initialize() если нужно
     *
     * @param writer выходной writer
     * @throws IOException если произошла ошибка при рендеринге
     */
    protected void render(Writer writer) throws IOException {
        // Data is gathered lazily if the caller skipped initialize.
        if (!initialized) {
            initialize();
        }

        try {
            Template template = ReportManager.getInstance().getReportTemplate(getTemplateName());

            // Подготавливаем данные для шаблона
            Map<String, Object> reportData = new HashMap<>();
            // Templates see the provider as "dp" and the section as "section". registerData runs
            // afterwards, so a subclass can add names or replace these two.
            reportData.put("dp", dataProvider);
            reportData.put("section", this);
            registerData(reportData);

            template.process(reportData, writer);

        } catch (TemplateException e) {
            // Wrapped to fit the IOException signature of render.
            throw new IOException("Template processing error", e);
        }
    }

    /**
     * Зарегистрировать дополнительные данные для шаблона
     *
     * @param reportData карта данных
     */
    protected void registerData(Map<String, Object> reportData) {}

    // ========================
    // Вспомогательные методы
    // ========================

    /**
     * Зарегистрировать ресурс в менеджере ресурсов отчета
     *
     * @param resource ресурс
     */
    protected void registerResource(IReportResource resource) {
        // Silently does nothing when there is no report or no resource manager, so the report must
        // be set before resources are registered.
        if (report != null && report.getResourceManager() != null) {
            report.getResourceManager().registerResource(resource);
        }
    }

    /**
     * Сгенерировать ID для ресурса
     *
     * @param suffix суффикс
     * @return ID из ключа секции и суффикса
     */
    protected String createResourceId(String suffix) {
        // Key "summary" and suffix "chart" give "summary-chart"; an unset key gives "null-chart".
        return getKey() + "-" + suffix;
    }

    /**
     * Есть ли субсекции
     *
     * @return true если есть
     */
    @Override
    public boolean hasSubsections() {
        if (dataProvider.getSubSections() != null &&
                !dataProvider.getSubSections().isEmpty()) {
            return true;
        }
        return false;
    }

    @Override
    public String[] getSubsectionKeys() {
        // Returns null rather than an empty array when there are no subsections.
        if (!hasSubsections()) {
            return null;
        }
        String[] subsectionKeys = new String[dataProvider.getSubSections().size()];
        return dataProvider.getSubSections().toArray(subsectionKeys);
    }

    @Override
    public String getID() {
        return getKey();
    }

    @Override
    public String getSectionTitle() {
        return getTitle();
    }

    /**
     * Get child sections list
     */
    @Override
    public List<IReportSection> getChildSections() {
        // Default implementation - return empty list
        // Subclasses should override if they need to track child sections
        return new ArrayList<>();
    }

    /**
     * Get relative path for this section
     */
    @Override
    public String getRelativePath() {
        // A section without a parent has the path "". Its child "summary" gets "summary", and that
        // child's child "details" gets "summary/details".
        if (parentSection == null) {
            return "";
        }
        String parentPath = parentSection.getRelativePath();
        if (parentPath.isEmpty()) {
            return getID();
        }
        return parentPath + "/" + getID();
    }

    /**
     * Get relative link for this section
     */
    @Override
    public String getRelativeLink() {
        // For example "summary/details.html".
        return getRelativePath() + ".html";
    }

    /**
     * Get template filename
     */
    @Override
    public String getTemplateFilename() {
        // Default implementation uses the template name
        return getTemplateName();
    }

    /**
     * Check if section has template
     */
    @Override
    public boolean hasTemplate() {
        // Default implementation - assume template exists if template name is set
        if (getTemplateFilename() != null && !getTemplateFilename().isEmpty()) {
            // Only checks that a name is given, not that the file exists under /templates.
            return true;
        }
        return false;
    }
}
