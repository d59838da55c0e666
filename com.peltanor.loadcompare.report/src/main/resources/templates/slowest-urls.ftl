<#ftl output_format="HTML">
<#-- Slowest URL calls; dp is the section's data provider, durations in seconds -->
<#import "macros.ftl" as m>
<#assign heading = dp.sectionTitle>
<#include "modernized-SectionHeader.ftl">
<p>${dp.sectionDescription}</p>
<table>
<@m.figure label="URLs" value=dp.totalUrlCount/>
<@m.figure label="Critical" value=dp.criticalUrlCount/>
<@m.figure label="Warning" value=dp.warningUrlCount/>
<@m.figure label="Average response time" value=dp.averageResponseTime?string("0.00") + " s"/>
<@m.figure label="Max response time" value=dp.maxResponseTime?string("0.00") + " s"/>
</table>
<table>
<tr><th>URL</th><th>Test case</th><th>Avg (s)</th><th>Min (s)</th><th>95th (s)</th><th>Max (s)</th><th>Hits</th><th>Category</th></tr>
<#list dp.slowestUrls as u>
<tr class="${u.cssClass}"><td>${u.url}</td><td>${u.testcaseName}</td><td>${u.averageDuration?string("0.00")}</td><td>${u.minDuration?string("0.00")}</td><td>${u.percentile95?string("0.00")}</td><td>${u.maxDuration?string("0.00")}</td><td>${u.hitCount}</td><td>${u.performanceCategory}</td></tr>
</#list>
</table>
