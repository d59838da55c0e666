<#ftl output_format="HTML">
<#-- Servers; the data model holds one list per server metric -->
<#assign heading = "Servers">
<#include "modernized-SectionHeader.ftl">
<table>
<tr><th>Server</th><th>Metric</th><th>Average</th><th>Max</th><th>Unit</th></tr>
<#list 0..<.vars["servers.count"] as i>
<tr><#list .vars["servers." + i] as cell><td>${cell}</td></#list></tr>
</#list>
</table>
