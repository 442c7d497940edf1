<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xslt"/>
  <xsl:output method="html" omit-xml-declaration="yes" encoding="UTF-8"/>
  <xsl:param name="name"/>
  <!-- Page 0, Summary of all devices: a row for each system, linked to its detail page. -->
  <xsl:template match="/">
    <xsl:choose>
      <xsl:when test="INVENTORY/SYSTEM">
        <table border="1" width="100%">
          <tr><th>Name</th><th>Type</th><th>Caption</th><th>Description</th><th>Status</th></tr>
          <xsl:for-each select="INVENTORY/SYSTEM">
            <tr>
              <td><xsl:call-template name="nameLink"/></td>
              <td><xsl:value-of select="@TYPE"/></td>
              <td><xsl:value-of select="CAPTION"/></td>
              <td><xsl:value-of select="DESCRIPTION"/></td>
              <td><xsl:call-template name="status"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </xsl:when>
      <xsl:otherwise><xsl:call-template name="none"><xsl:with-param name="what" select="'systems'"/></xsl:call-template></xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
