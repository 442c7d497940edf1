<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xslt"/>
  <xsl:output method="html" omit-xml-declaration="yes" encoding="UTF-8"/>
  <xsl:param name="name"/>
  <!-- Page 6, Summary of Libraries: a row for each tape library, linked to its detail page (7). -->
  <xsl:template match="/">
    <xsl:variable name="sys" select="INVENTORY/SYSTEM[@TYPE = 'LIBRARY']"/>
    <xsl:choose>
      <xsl:when test="$sys">
        <table border="1" width="100%">
          <tr><th>Name</th><th>Caption</th><th>Description</th><th>Status</th><th>Drives</th><th>Media</th><th>CIMOM</th></tr>
          <xsl:for-each select="$sys">
            <tr>
              <td><xsl:call-template name="nameLink"/></td>
              <td><xsl:value-of select="CAPTION"/></td>
              <td><xsl:value-of select="DESCRIPTION"/></td>
              <td><xsl:call-template name="status"/></td>
              <td><xsl:value-of select="count(TAPEDRIVE)"/></td>
              <td><xsl:value-of select="count(TAPEMEDIA)"/></td>
              <td><xsl:value-of select="HOSTURL"/>&#160;<xsl:value-of select="NS"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </xsl:when>
      <xsl:otherwise><xsl:call-template name="none"><xsl:with-param name="what" select="'libraries'"/></xsl:call-template></xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
