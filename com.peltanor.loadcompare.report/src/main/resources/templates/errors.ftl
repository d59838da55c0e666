<#ftl output_format="HTML">
<#-- Error analysis; the data model holds the section's keys -->
<#import "macros.ftl" as m>
<#assign heading = .vars["section.title"]>
<#include "modernized-SectionHeader.ftl">
<table>
<@m.figure label="Test" value=.vars["test.name"]/>
<@m.figure label="Total errors" value=.vars["errors.total"]/>
<@m.figure label="Distinct messages" value=.vars["errors.uniqueTypes"]/>
<@m.figure label="Most common" value=.vars["errors.mostCommon"]/>
<@m.figure label="Overall error rate" value=.vars["errors.overallRate"]/>
</table>
<table>
<tr><th>Category</th><th>Count</th></tr>
<#list .vars["errors.categories"] as category>
<tr><td>${category}</td><td>${.vars["errors.categoryCounts"][category?index]}</td></tr>
</#list>
</table>
<table>
<tr><th>Message</th><th>Category</th><th>Count</th></tr>
<#list .vars["errors.topMessages"] as message>
<tr><td>${message}</td><td>${.vars["errors.topTypes"][message?index]}</td><td>${.vars["errors.topCounts"][message?index]}</td></tr>
</#list>
</table>
<p>${.vars["errors.analysis"]}</p>
