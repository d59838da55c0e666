package com.peltanor.loadcompare.report.builder;

import com.peltanor.loadcompare.report.api.IReport;
import com.peltanor.loadcompare.report.api.IReportSection;

/**
 * Base root section with header and footer support using existing section architecture
 */
public class RootSection extends CompoundSection {

    private IReportSection headerSection;
    private IReportSection footerSection;

    /**
     * setReport runs here while header and footer are still null; the null checks in the override
     * allow for this.
     */
    public RootSection(IReport report) {
        setReport(report);
        setKey("root");
    }

    @Override
    public String getTitle() {
        return "Root Section";
    }

    @Override
    public String getTemplateName() {
        return "RootSection.ftl";
    }

    /**
     * Установить секцию заголовка
     *
     * @param headerSection секция заголовка
     */
    public void setHeaderSection(IReportSection headerSection) {
        // The header gets the root's current report now, and setReport passes any later report on
        // to it.
        this.headerSection = headerSection;
        if (headerSection != null && getReport() != null) {
            headerSection.setReport(getReport());
        }
    }

    /**
     * Получить секцию заголовка
     *
     * @return секция заголовка
     */
    public IReportSection getHeaderSection() {
        return headerSection;
    }

    /**
     * Установить секцию подвала
     *
     * @param footerSection секция подвала
     */
    public void setFooterSection(IReportSection footerSection) {
        this.footerSection = footerSection;
        if (footerSection != null && getReport() != null) {
            footerSection.setReport(getReport());
        }
    }

    /**
     * Получить секцию подвала
     *
     * @return секция подвала
     */
    public IReportSection getFooterSection() {
        return footerSection;
    }

    /**
     * Установить отчет
     *
     * @param report отчет
     */
    @Override
    public void setReport(IReport report) {
        // Keeps the header and footer on the same report as the root.
        super.setReport(report);
        // Установить отчет для секций заголовка и подвала
        if (headerSection != null) {
            headerSection.setReport(report);
        }
        if (footerSection != null) {
            footerSection.setReport(report);
        }
    }

    /**
     * Инициализация секции заголовка, самой секции и секции подвала
     */
    @Override
    public void initialize() {
        // Инициализируем секцию заголовка
        if (headerSection != null) {
            // Order is header, then the root's own data, then footer.
            headerSection.initialize();
        }

        // Вызываем инициализацию родительского класса
        super.initialize();

        // Инициализируем секцию подвала
        if (footerSection != null) {
            footerSection.initialize();
        }
    }

    /**
     * Получить ссылку на логотип
     *
     * @return ссылка на логотип
     */
    public String getLogoLink() {
        // Falls back to "logo.png" when the report is not a CompoundReport or has no logo path.
        if (getReport() instanceof CompoundReport) {
            CompoundReport compoundReport = (CompoundReport) getReport();
            String logoPath = compoundReport.getLogoPath();
            if (logoPath != null && !logoPath.isEmpty()) {
                return compoundReport.getFileLink(logoPath);
            }
        }
        return "logo.png";
    }
}
