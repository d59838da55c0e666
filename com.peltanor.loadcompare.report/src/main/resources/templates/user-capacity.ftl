<#ftl output_format="HTML">
<#-- User capacity; the data model holds the section's keys -->
<#import "macros.ftl" as m>
<#assign heading = .vars["section.title"]>
<#include "modernized-SectionHeader.ftl">
<table>
<@m.figure label="Test" value=.vars["test.name"]/>
<@m.figure label="Max users" value=.vars["capacity.maxUsers"]/>
<@m.figure label="Pages/sec at max users" value=.vars["capacity.maxThroughput"]/>
<@m.figure label="Optimal users" value=.vars["capacity.optimalUsers"]/>
<@m.figure label="Pages/sec at optimal users" value=.vars["capacity.optimalThroughput"]/>
</table>
<table>
<tr><th>Users</th><th>Pages/sec</th><th>Avg page duration (ms)</th><th>Errors</th></tr>
<#list .vars["capacity.userLevels"] as level>
<tr><td>${level}</td><td>${.vars["capacity.throughputs"][level?index]}</td><td>${.vars["capacity.responseTimes"][level?index]}</td><td>${.vars["capacity.errorRates"][level?index]}</td></tr>
</#list>
</table>
<p>${.vars["capacity.analysis"]}</p>
