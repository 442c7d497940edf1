<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xslt"/>
  <xsl:output method="html" omit-xml-declaration="yes" encoding="UTF-8"/>
  <xsl:param name="name"/>
  <!-- Page 2, Array Detail: the array named $name (every array when no name is given). -->
  <xsl:template match="/">
    <xsl:variable name="sys" select="INVENTORY/SYSTEM[@TYPE = 'ARRAY'][$name = '' or NAME = $name]"/>
    <xsl:if test="not($sys)"><xsl:call-template name="none"><xsl:with-param name="what" select="'such array'"/></xsl:call-template></xsl:if>
    <xsl:for-each select="$sys">
      <h2><xsl:value-of select="NAME"/></h2>
      <p><a href="XSLServlet?ID=3&amp;NAME={NAME}">Create a volume on this array</a></p>
      <xsl:call-template name="generic"/>
      <xsl:for-each select="CONFIGSERVICE">
        <h3>Configuration service</h3>
        <p><xsl:value-of select="CIMCOP"/></p>
        <xsl:for-each select="CAPABILITY">
          <p>Capabilities <xsl:call-template name="label"><xsl:with-param name="node" select="INSTANCE"/></xsl:call-template></p>
          <xsl:call-template name="props"><xsl:with-param name="node" select="INSTANCE"/></xsl:call-template>
        </xsl:for-each>
      </xsl:for-each>
      <xsl:if test="SET">
        <h3>Storage settings</h3>
        <xsl:call-template name="grid"><xsl:with-param name="rows" select="SET/INSTANCE"/></xsl:call-template>
      </xsl:if>
      <xsl:if test="POOL">
        <h3>Storage pools</h3>
        <ul><xsl:apply-templates select="POOL"/></ul>
      </xsl:if>
      <h3>Volumes</h3>
      <xsl:call-template name="volumes"><xsl:with-param name="vols" select="VOLUMES/VOL"/></xsl:call-template>
    </xsl:for-each>
  </xsl:template>

  <!-- A pool: a top pool holds its properties and capabilities in INSTANCE, a pool allocated
       from another pool holds them directly. Child pools and volumes follow. -->
  <xsl:template match="POOL">
    <xsl:variable name="inst" select="INSTANCE | self::POOL[not(INSTANCE)]"/>
    <li>
      <b><xsl:call-template name="label"><xsl:with-param name="node" select="$inst"/></xsl:call-template></b>
      (<xsl:value-of select="CIMCOP"/>)
      <xsl:call-template name="props"><xsl:with-param name="node" select="$inst"/></xsl:call-template>
      <xsl:for-each select="$inst/CAPABILITY">
        <p>Capabilities <xsl:call-template name="label"><xsl:with-param name="node" select="INSTANCE"/></xsl:call-template></p>
        <xsl:call-template name="props"><xsl:with-param name="node" select="INSTANCE"/></xsl:call-template>
      </xsl:for-each>
      <xsl:call-template name="volumes"><xsl:with-param name="vols" select="VOL"/></xsl:call-template>
      <xsl:if test="POOL"><ul><xsl:apply-templates select="POOL"/></ul></xsl:if>
    </li>
  </xsl:template>
</xsl:stylesheet>
