<#ftl output_format="HTML">
<#-- Detailed Metrics; the data model holds the series names, the user levels and each value -->
<#assign heading = "Detailed Metrics">
<#include "modernized-SectionHeader.ftl">
<table>
<tr><th>Users</th><#list .vars["metrics.names"] as name><th>${name}</th></#list></tr>
<#list .vars["metrics.userLevels"] as level>
<tr><td>${level}</td><#list .vars["metrics.names"] as name><td>${.vars[name + "@" + level]!""}</td></#list></tr>
</#list>
</table>
