package com.peltanor.loadcompare.report.builder;

import com.peltanor.loadcompare.report.api.IReportResource;
import com.peltanor.loadcompare.report.api.IReportResourceManager;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Менеджер ресурсов отчета, отвечающий за управление всеми ресурсами (изображениями, скриптами, стилями и т.д.)
 */
public class ReportResourceManager implements IReportResourceManager {

    // Храним ресурсы по уникальному ID
    private final Map<String, ReportResource> resources = new HashMap<>();

    // Индекс для быстрого поиска ресурсов по имени
    private final Map<String, String> nameToIdMap = new HashMap<>();

    // Порядковый номер регистрации ресурса по имени
    private final Map<String, Integer> nameToIndexMap = new HashMap<>();
    private int nextIndex = 0;

    // Базовый URL для ресурсов
    private String baseURL = "/resources";

    /**
     * Зарегистрировать ресурс в менеджере
     * Ресурсы других типов с заданным ID оборачиваются в адаптер
     *
     * @param resource ресурс для регистрации
     */
    @Override
    public void registerResource(IReportResource resource) {
        // Only ReportResource goes through the name check. Other types are stored by ID alone,
        // replace any resource with that ID, and are skipped silently when null or without an ID.
        if (resource instanceof ReportResource) {
            registerResource((ReportResource) resource);
        } else if (resource != null && resource.getId() != null) {
            // Для других типов IReportResource добавляем напрямую
            resources.put(resource.getId(), new ReportResourceAdapter(resource));
        }
    }

    /**
     * Зарегистрировать ресурс в менеджере
     * Если ресурс с таким именем уже существует, возвращает ID существующего ресурса
     *
     * @param resource ресурс для регистрации
     * @return уникальный ID ресурса
     */
    public String registerResource(ReportResource resource) {
        String name = resource.getName();

        // Проверяем, есть ли уже ресурс с таким именем
        if (nameToIdMap.containsKey(name)) {
            // Names are unique: a second resource with the same name is not stored and gets no ID.
            // Callers must use the returned ID.
            return nameToIdMap.get(name);
        }

        // Генерируем уникальный ID, если его нет
        String id = resource.getId();
        // An ID that is already set is kept as is, and it can replace a resource already stored
        // under that ID.
        if (id == null || id.isEmpty()) {
            id = generateResourceId(name);
            resource.setId(id);
        }

        // Регистрируем ресурс
        resources.put(id, resource);
        nameToIdMap.put(name, id);
        // Registration order per name, starting at 0; clear resets it.
        nameToIndexMap.put(name, nextIndex++);

        return id;
    }

    @Override
    public IReportResource getResource(String id) {
        return resources.get(id);
    }

    public ReportResource getResourceByName(String name) {
        String id = nameToIdMap.get(name);
        return id != null ? resources.get(id) : null;
    }

    @Override
    public Map<String, IReportResource> getAllResources() {
        // Преобразуем Map<String, ReportResource> в Map<String, IReportResource>
        Map<String, IReportResource> result = new HashMap<>();
        for (Map.Entry<String, ReportResource> entry : resources.entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    @Override
    public void clear() {
        resources.clear();
        nameToIdMap.clear();
        nameToIndexMap.clear();
        nextIndex = 0;
    }

    @Override
    public String getBaseURL() {
        return baseURL;
    }

    @Override
    public void setBaseURL(String baseURL) {
        // null is stored as "", so getBaseURL never returns null after a set.
        this.baseURL = baseURL != null ? baseURL : "";
    }

    @Override
    public byte[] getResourceContent(String resourceId) {
        // A known ID yields an empty array and an unknown one yields null.
        ReportResource resource = resources.get(resourceId);
        if (resource != null) {
            try {
                // Содержимое не извлекается, для известного ресурса возвращается пустой массив
                return new byte[0];
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    @Override
    public String getResourceName(String resourceId) {
        ReportResource resource = resources.get(resourceId);
        return resource != null ? resource.getName() : null;
    }

    @Override
    public Set<String> getResourceIds() {
        // Live key view of the map, not a copy: removing a key here removes that resource.
        return resources.keySet();
    }

    @Override
    public void addResource(IReportResource resource) {
        // Используем registerResource для добавления ресурса
        registerResource(resource);
    }

    /**
     * Генерировать уникальный ID для ресурса на основе его имени
     *
     * @param name имя ресурса
     * @return уникальный ID
     */
    private String generateResourceId(String name) {
        // Убираем расширение файла и заменяем недопустимые символы
        String baseId = name.replaceAll("\\.[^.]+$", "") // убираем расширение
                .replaceAll("[^a-zA-Z0-9-_]", "_");  // заменяем спецсимволы

        // Проверяем уникальность и добавляем индекс при необходимости
        String id = baseId;
        int counter = 1;
        while (resources.containsKey(id)) {
            id = baseId + "_" + counter++;
        }

        return id;
    }

    /**
     * Вспомогательный класс для адаптации IReportResource к ReportResource
     */
    private static class ReportResourceAdapter extends ReportResource {
        private final IReportResource wrapped;

        /**
         * Report, name and ID are copied once, so later changes to the wrapped resource's ID are
         * not seen.
         */
        public ReportResourceAdapter(IReportResource wrapped) {
            super(wrapped.getReport(), wrapped.getName());
            this.wrapped = wrapped;
            setId(wrapped.getId());
        }

        @Override
        public String getMimeType() {
            return "application/octet-stream";
        }

        /**
         * Writes nothing, so writeContent(File) leaves an empty file for adapted resources.
         */
        @Override
        public void writeContent(OutputStream outstream) throws Exception {
            // Адаптер не записывает содержимое
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            // Two adapters are equal when the resources they wrap are equal.
            if (obj instanceof ReportResourceAdapter) {
                return wrapped.equals(((ReportResourceAdapter) obj).wrapped);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return wrapped.hashCode();
        }
    }
}
