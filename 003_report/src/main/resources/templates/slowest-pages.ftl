<#ftl output_format="HTML">
<#-- Slowest Pages: the section puts only its title and key into the data model -->
<#assign heading = "Slowest Pages">
<#include "modernized-SectionHeader.ftl">
