<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xslt"/>
  <xsl:output method="html" omit-xml-declaration="yes" encoding="UTF-8"/>
  <xsl:param name="name"/>
  <!-- Page 7, Library Detail: the library named $name (every library when no name is given),
       its drives (with the package realizing each) and its media. -->
  <xsl:template match="/">
    <xsl:variable name="sys" select="INVENTORY/SYSTEM[@TYPE = 'LIBRARY'][$name = '' or NAME = $name]"/>
    <xsl:if test="not($sys)"><xsl:call-template name="none"><xsl:with-param name="what" select="'such library'"/></xsl:call-template></xsl:if>
    <xsl:for-each select="$sys">
      <h2><xsl:value-of select="NAME"/></h2>
      <xsl:call-template name="generic"/>
      <h3>Tape drives</h3>
      <xsl:call-template name="grid"><xsl:with-param name="rows" select="TAPEDRIVE"/></xsl:call-template>
      <xsl:if test="TAPEDRIVE/PHYSICAL">
        <h3>Drive packages</h3>
        <xsl:call-template name="grid"><xsl:with-param name="rows" select="TAPEDRIVE/PHYSICAL"/></xsl:call-template>
      </xsl:if>
      <h3>Tape media</h3>
      <xsl:call-template name="grid"><xsl:with-param name="rows" select="TAPEMEDIA"/></xsl:call-template>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
