<#ftl output_format="HTML">
<#-- Performance Goals: the section puts only its title and key into the data model -->
<#assign heading = "Performance Goals">
<#include "modernized-SectionHeader.ftl">
