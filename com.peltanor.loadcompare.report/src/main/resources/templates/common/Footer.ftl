<#ftl output_format="HTML">
<#-- Report footer -->
<#assign rd = section.report.dataProvider>
<div class="report-footer">
<#include "../modernized-Footer.ftl">
</div>
