package com.peltanor.reporting.api.dto;

/**
 * Result of {@code IReportDataService.generateReport}. No implementation generates reports yet,
 * so it carries no data.
 */
public class ReportGenerationResultDTO {
}
