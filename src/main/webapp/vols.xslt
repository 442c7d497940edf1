<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xslt"/>
  <xsl:output method="html" omit-xml-declaration="yes" encoding="UTF-8"/>
  <xsl:param name="name"/>
  <!-- Page 10, Volume Manager: the volumes of each host's volume manager (of the host named
       $name, or of every host when no name is given). -->
  <xsl:template match="/">
    <xsl:variable name="sys" select="INVENTORY/SYSTEM[@TYPE = 'VOLS'][$name = '' or NAME = $name]"/>
    <xsl:if test="not($sys)"><xsl:call-template name="none"><xsl:with-param name="what" select="'volume managers'"/></xsl:call-template></xsl:if>
    <xsl:for-each select="$sys">
      <h2><xsl:value-of select="NAME"/></h2>
      <p><xsl:value-of select="CAPTION"/>&#160;<xsl:value-of select="DESCRIPTION"/> (<xsl:call-template name="status"/>)</p>
      <xsl:call-template name="grid"><xsl:with-param name="rows" select="VOL"/></xsl:call-template>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
