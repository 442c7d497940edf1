<?xml version="1.0"?>
<!-- Shows the INSTANCEMINE document that MineClasses writes: every instance under its nearest
     CIM_ class, then every association with its ends given by alias. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html"/>

<xsl:template match="/INSTANCEMINE">
<html>
<head><title>Instance mine of <xsl:value-of select="HOSTURL"/></title></head>
<body>
<h1>Instance mine</h1>
<p>Host <xsl:value-of select="HOSTURL"/>, namespace <xsl:value-of select="NS"/>,
   <xsl:value-of select="DATE"/><xsl:text> </xsl:text><xsl:value-of select="TIME"/></p>

<h2>Instances</h2>
<xsl:for-each select="INSTANCE">
<xsl:sort select="@CLASS"/>
<xsl:sort select="@ALIAS"/>
<h3><a name="{@ALIAS}"><xsl:value-of select="@ALIAS"/></a>: <xsl:value-of select="@CLASS"/>
    (<xsl:value-of select="@REALCLASS"/>)
    <xsl:if test="@CAPTION"> - <xsl:value-of select="@CAPTION"/></xsl:if></h3>
<p><xsl:value-of select="PATH"/></p>
<xsl:call-template name="props"/>
</xsl:for-each>

<h2>Associations</h2>
<xsl:for-each select="ASSOCIATION">
<xsl:sort select="@CLASS"/>
<xsl:sort select="@ALIAS"/>
<h3><xsl:value-of select="@ALIAS"/>: <xsl:value-of select="@CLASS"/>
    (<xsl:value-of select="@REALCLASS"/>)</h3>
<xsl:call-template name="props"/>
</xsl:for-each>
</body>
</html>
</xsl:template>

<!-- One row per property of the current INSTANCE or ASSOCIATION. -->
<xsl:template name="props">
<table border="1">
<tr><th>Property</th><th>Type</th><th>Value</th></tr>
<xsl:for-each select="KEY|REF|VALUE|PARAM.ARRAY">
<tr>
<td><xsl:value-of select="@NAME"/><xsl:if test="name()='KEY'"> (key)</xsl:if></td>
<td><xsl:choose>
    <xsl:when test="@TYPE"><xsl:value-of select="@TYPE"/><xsl:if test="name()='PARAM.ARRAY'">[]</xsl:if></xsl:when>
    <xsl:when test="name()='REF' or @ALIAS">reference</xsl:when>
    </xsl:choose></td>
<td><xsl:choose>
    <xsl:when test="@ALIAS"><a href="#{@ALIAS}"><xsl:value-of select="@ALIAS"/></a></xsl:when>
    <xsl:when test="name()='PARAM.ARRAY'">
        <xsl:for-each select="VALUE"><xsl:value-of select="."/><xsl:if test="position()!=last()">, </xsl:if></xsl:for-each>
    </xsl:when>
    <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
    </xsl:choose></td>
</tr>
</xsl:for-each>
</table>
</xsl:template>

</xsl:stylesheet>
