<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xslt"/>
  <xsl:output method="html" omit-xml-declaration="yes" encoding="UTF-8"/>
  <xsl:param name="name"/>
  <!-- Page 8, Summary of HBAs: a row for each host with host bus adapters, linked to its detail page (9). -->
  <xsl:template match="/">
    <xsl:variable name="sys" select="INVENTORY/SYSTEM[@TYPE = 'HBA']"/>
    <xsl:choose>
      <xsl:when test="$sys">
        <table border="1" width="100%">
          <tr><th>Host</th><th>Caption</th><th>Description</th><th>Status</th><th>Ports</th><th>Namespace</th></tr>
          <xsl:for-each select="$sys">
            <tr>
              <td><xsl:call-template name="nameLink"/></td>
              <td><xsl:value-of select="CAPTION"/></td>
              <td><xsl:value-of select="DESCRIPTION"/></td>
              <td><xsl:call-template name="status"/></td>
              <td><xsl:value-of select="count(HBA/PORT)"/></td>
              <td><xsl:value-of select="NS"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </xsl:when>
      <xsl:otherwise><xsl:call-template name="none"><xsl:with-param name="what" select="'HBAs'"/></xsl:call-template></xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
