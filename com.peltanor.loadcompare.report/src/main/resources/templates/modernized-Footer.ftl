<#ftl output_format="HTML">
<#-- Footer line; rd is the report's data provider -->
<p>${rd.getString("footer.message")} (${rd.getString("software.name")} ${rd.getString("software-version")}) on ${rd.getString("report.creationDate")}</p>
