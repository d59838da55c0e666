package com.peltanor.loadcompare.report.builder;

import com.peltanor.loadcompare.report.ReportDispatchResult;
import com.peltanor.loadcompare.report.api.IReport;
import com.peltanor.loadcompare.report.api.IReportResource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Базовый класс для всех ресурсов отчета
 */
public abstract class ReportResource extends ReportDispatchResult implements IReportResource {

    public static final String RESOURCE_PATH = "resource";

    /**
     * Stays null until set; ReportResourceManager assigns one when it is null or empty at
     * registration.
     */
    private String id;
    private final String name;
    private final IReport report;

    public ReportResource(IReport report, String name) {
        this.report = report;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IReport getReport() {
        return report;
    }

    /**
     * Получить URL ресурса в формате resource/&lt;id&gt;?report_id=&lt;report_id&gt;
     *
     * @return URL ресурса
     */
    public String getUrl() {
        // For ID "chart" and report ID "r1" this gives "resource/chart?report_id=r1". An unset ID
        // gives "resource/null?report_id=r1".
        return RESOURCE_PATH + "/" + getId() + "?report_id=" + getReport().getID();
    }

    @Override
    public String getURL() {
        return getUrl();
    }

    /**
     * Получить полный URL ресурса
     *
     * @return полный URL ресурса
     */
    public String getFullUrl() {
        return getUrl();
    }

    /**
     * Записать содержимое ресурса в файл
     *
     * @param file целевой файл
     * @throws IOException если произошла ошибка при записи
     */
    @Override
    public void writeContent(File file) throws IOException {
        // Создаем директорию для файла, если её нет
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            // The mkdirs result is not checked; if the directory cannot be made, opening the
            // stream below fails instead.
            file.getParentFile().mkdirs();
        }

        // Используем стандартный метод writeContent(OutputStream)
        try (FileOutputStream out = new FileOutputStream(file)) {
            // IOException is rethrown as is so it is not wrapped twice. Any other exception from
            // writeContent(OutputStream) becomes an IOException.
            try {
                writeContent(out);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                // Преобразуем другие исключения в IOException
                throw new IOException("Failed to write content", e);
            }
        }
    }

    /**
     * Abstract so every concrete resource has to define its own identity.
     */
    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract int hashCode();
}
