<#ftl output_format="HTML">
<#-- Detailed Metrics: the section puts only its title and key into the data model -->
<#assign heading = "Detailed Metrics">
<#include "modernized-SectionHeader.ftl">
