<#ftl output_format="HTML">
<#-- Style sheets and script of the report, from its support files -->
<link rel="stylesheet" href="resources/style.css">
<link rel="stylesheet" href="resources/modernized-style.css">
<script src="resources/treemenu.js"></script>
