<#ftl output_format="HTML">
<#-- Report header: the report's own data from the report's data provider -->
<#include "../modernized-Header.ftl">
<#assign rd = section.report.dataProvider>
<div class="report-header">
<img class="logo" src="resources/${rd.getLink("report-logo")}" alt="">
<h1>${rd.getString("report.title")}</h1>
<p>${rd.getString("report.description")}</p>
<table>
<tr><th>Test</th><td>${rd.getString("test.name")}</td></tr>
<tr><th>Started</th><td>${rd.getLong("test.startTime")?number_to_datetime?string("yyyy-MM-dd HH:mm:ss")}</td></tr>
<tr><th>Duration</th><td>${(rd.getLong("test.duration") / 60000)?string("0.#")} min</td></tr>
<tr><th>Complete</th><td>${rd.getBoolean("test.complete")?then("yes", "no")}</td></tr>
</table>
<#if rd.getBoolean("mode.mock")>
<p class="mock">Placeholder data: no report data service is registered.</p>
</#if>
</div>
