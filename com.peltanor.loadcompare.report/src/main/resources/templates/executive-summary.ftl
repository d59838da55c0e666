<#ftl output_format="HTML">
<#-- Executive summary; dp is the section's data provider -->
<#import "macros.ftl" as m>
<#assign heading = dp.sectionTitle>
<#include "modernized-SectionHeader.ftl">
<p>${dp.sectionDescription}</p>
<table>
<@m.figure label="Test" value=dp.testName/>
<@m.figure label="Started" value=dp.startTime?number?number_to_datetime?string("yyyy-MM-dd HH:mm:ss")/>
<@m.figure label="Duration" value=(dp.duration?number / 60000)?string("0.#") + " min"/>
<@m.figure label="Total hits" value=dp.totalHits/>
<@m.figure label="Failed pages" value=dp.totalFailures/>
<@m.figure label="Repeats" value=dp.totalRepeats/>
<@m.figure label="Max users" value=dp.maxUsers/>
<@m.figure label="Peak hits/sec" value=dp.peakHitsPerSecond/>
<@m.figure label="Peak transfer speed" value=dp.peakTransferSpeed/>
<#if dp.hasPerformanceSummary()>
<@m.figure label="Average page duration" value=dp.averagePageDuration?string("0.000") + " s"/>
<@m.figure label="Max page duration" value=dp.maxPageDuration?string("0.000") + " s"/>
<@m.figure label="Performance goals passed" value=dp.performanceGoalsPassed/>
<@m.figure label="Performance goals failed" value=dp.performanceGoalsFailed/>
</#if>
<#if dp.hasUserCapacity()>
<@m.figure label="Estimated user capacity" value=dp.estimatedUserCapacity/>
<@m.figure label="Capacity method" value=dp.capacityMethod/>
</#if>
<@m.figure label="Error kinds" value=dp.errorCount/>
<@m.figure label="Servers monitored" value=dp.serverCount/>
</table>
