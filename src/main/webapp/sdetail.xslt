<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xslt"/>
  <xsl:output method="html" omit-xml-declaration="yes" encoding="UTF-8"/>
  <xsl:param name="name"/>
  <!-- Page 5, Switch Detail: the switch named $name (every switch when no name is given) and its ports. -->
  <xsl:template match="/">
    <xsl:variable name="sys" select="INVENTORY/SYSTEM[@TYPE = 'SWITCH'][$name = '' or NAME = $name]"/>
    <xsl:if test="not($sys)"><xsl:call-template name="none"><xsl:with-param name="what" select="'such switch'"/></xsl:call-template></xsl:if>
    <xsl:for-each select="$sys">
      <h2><xsl:value-of select="NAME"/></h2>
      <xsl:call-template name="generic"/>
      <h3>Ports</h3>
      <xsl:call-template name="grid"><xsl:with-param name="rows" select="PORT"/></xsl:call-template>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
