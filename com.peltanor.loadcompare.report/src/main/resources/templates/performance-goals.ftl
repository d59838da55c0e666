<#ftl output_format="HTML">
<#-- Performance Goals; the data model holds the section's keys, durations in seconds -->
<#import "macros.ftl" as m>
<#assign heading = "Performance Goals">
<#include "modernized-SectionHeader.ftl">
<table>
<@m.figure label="Goals passed" value=.vars["goals.passed"]/>
<@m.figure label="Goals failed" value=.vars["goals.failed"]/>
<@m.figure label="Average page duration" value=.vars["goals.averagePageDuration"] + " s"/>
<@m.figure label="Max page duration" value=.vars["goals.maxPageDuration"] + " s"/>
</table>
