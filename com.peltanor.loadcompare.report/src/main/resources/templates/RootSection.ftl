<#ftl output_format="HTML">
<#-- Root of the report: the menu of its content sections (rendered by ReportSection.render) -->
<#include "modernized-TreeMenu.ftl">
