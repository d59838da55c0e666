<#ftl output_format="HTML">
<#-- Macros of the section templates -->
<#-- One row of a label and value table -->
<#macro figure label value>
<tr><th>${label}</th><td>${value}</td></tr>
</#macro>
