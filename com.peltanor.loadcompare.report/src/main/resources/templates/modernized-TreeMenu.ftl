<#ftl output_format="HTML">
<#-- Menu of the report's content sections, linked by their keys -->
<nav class="tree-menu">
<h2 id="menu-heading">Contents</h2>
<ul id="menu-list">
<#list section.sections as s>
<li><a href="#${s.key}">${s.key?replace("-", " ")?cap_first}</a></li>
</#list>
</ul>
</nav>
