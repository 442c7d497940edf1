<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xslt"/>
  <xsl:output method="html" omit-xml-declaration="yes" encoding="UTF-8"/>
  <xsl:param name="name"/>
  <!-- Page 4, Summary of Switches: a row for each switch, linked to its detail page (5). -->
  <xsl:template match="/">
    <xsl:variable name="sys" select="INVENTORY/SYSTEM[@TYPE = 'SWITCH']"/>
    <xsl:choose>
      <xsl:when test="$sys">
        <table border="1" width="100%">
          <tr><th>Name</th><th>Caption</th><th>Description</th><th>Status</th><th>Ports</th><th>CIMOM</th></tr>
          <xsl:for-each select="$sys">
            <tr>
              <td><xsl:call-template name="nameLink"/></td>
              <td><xsl:value-of select="CAPTION"/></td>
              <td><xsl:value-of select="DESCRIPTION"/></td>
              <td><xsl:call-template name="status"/></td>
              <td><xsl:value-of select="count(PORT)"/></td>
              <td><xsl:value-of select="HOSTURL"/>&#160;<xsl:value-of select="NS"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </xsl:when>
      <xsl:otherwise><xsl:call-template name="none"><xsl:with-param name="what" select="'switches'"/></xsl:call-template></xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
