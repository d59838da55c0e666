/*
 * Defines the report footer: a section keyed "footer" that takes its report from the parent when
 * both exist and renders through the common footer template.
 */
package com.peltanor.loadcompare.report.sections;

import com.peltanor.loadcompare.report.api.IReportSection;
import com.peltanor.loadcompare.report.builder.ReportSection;

public class FooterSection extends ReportSection {

	public FooterSection(IReportSection parentSection) {
		setKey("footer");

		// Set report reference if parent section has it
		if (parentSection != null && parentSection.getReport() != null) {
			setReport(parentSection.getReport());
		}
	}

	@Override
	public String getTitle() {
		return "Footer";
	}

	@Override
	public String getTemplateName() {
		return "common/Footer.ftl";
	}
}
