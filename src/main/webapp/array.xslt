<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xslt"/>
  <xsl:output method="html" omit-xml-declaration="yes" encoding="UTF-8"/>
  <xsl:param name="name"/>
  <!-- Page 1, Summary of arrays: a row for each array, linked to its detail page (2) and to
       its Create Volume form (3). -->
  <xsl:template match="/">
    <xsl:variable name="sys" select="INVENTORY/SYSTEM[@TYPE = 'ARRAY']"/>
    <xsl:choose>
      <xsl:when test="$sys">
        <table border="1" width="100%">
          <tr><th>Name</th><th>Caption</th><th>Description</th><th>Status</th><th>Pools</th><th>Volumes</th><th>CIMOM</th><th>&#160;</th></tr>
          <xsl:for-each select="$sys">
            <tr>
              <td><xsl:call-template name="nameLink"/></td>
              <td><xsl:value-of select="CAPTION"/></td>
              <td><xsl:value-of select="DESCRIPTION"/></td>
              <td><xsl:call-template name="status"/></td>
              <td><xsl:value-of select="count(.//POOL)"/></td>
              <td><xsl:value-of select="count(VOLUMES/VOL)"/></td>
              <td><xsl:value-of select="HOSTURL"/>&#160;<xsl:value-of select="NS"/></td>
              <td><a href="XSLServlet?ID=3&amp;NAME={NAME}">Create Volume</a></td>
            </tr>
          </xsl:for-each>
        </table>
      </xsl:when>
      <xsl:otherwise><xsl:call-template name="none"><xsl:with-param name="what" select="'arrays'"/></xsl:call-template></xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
