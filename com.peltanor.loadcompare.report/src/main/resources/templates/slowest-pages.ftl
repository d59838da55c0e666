<#ftl output_format="HTML">
<#-- Slowest Pages; the data model holds one list per page, durations in seconds -->
<#assign heading = "Slowest Pages">
<#include "modernized-SectionHeader.ftl">
<table>
<tr><th>Page</th><th>Test case</th><th>Avg (s)</th><th>Max (s)</th><th>Hits</th></tr>
<#list 0..<.vars["pages.count"] as i>
<tr><#list .vars["pages." + i] as cell><td>${cell}</td></#list></tr>
</#list>
</table>
