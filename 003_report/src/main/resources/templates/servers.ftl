<#ftl output_format="HTML">
<#-- Servers: the section puts only its title and key into the data model -->
<#assign heading = "Servers">
<#include "modernized-SectionHeader.ftl">
