package com.peltanor.loadcompare.report.sections;

import com.peltanor.loadcompare.report.api.IReportSection;
import com.peltanor.loadcompare.report.builder.ReportSection;

/**
 * Header section of the report.
 */
public class HeaderSection extends ReportSection {

	public HeaderSection(IReportSection parentSection) {
		setKey("header");

		// Set report reference if parent section has it
		if (parentSection != null && parentSection.getReport() != null) {
			setReport(parentSection.getReport());
		}
	}

	@Override
	public String getTitle() {
		return "Header";
	}

	@Override
	public String getTemplateName() {
		return "common/Header.ftl";
	}
}
