<#ftl output_format="HTML">
<#-- Heading of a content section; the including template assigns heading -->
<h2 class="section-header">${heading}</h2>
