<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xslt"/>
  <xsl:output method="html" omit-xml-declaration="yes" encoding="UTF-8"/>
  <xsl:param name="name"/>
  <!-- Page 9, HBA Detail: the host named $name (every host when no name is given) and, per
       port, the adapter card, the port and the card's product. -->
  <xsl:template match="/">
    <xsl:variable name="sys" select="INVENTORY/SYSTEM[@TYPE = 'HBA'][$name = '' or NAME = $name]"/>
    <xsl:if test="not($sys)"><xsl:call-template name="none"><xsl:with-param name="what" select="'such host'"/></xsl:call-template></xsl:if>
    <xsl:for-each select="$sys">
      <h2><xsl:value-of select="NAME"/></h2>
      <table border="1">
        <tr><td class="prop">Name</td><td><xsl:value-of select="NAME"/></td></tr>
        <tr><td class="prop">Caption</td><td><xsl:value-of select="CAPTION"/></td></tr>
        <tr><td class="prop">Description</td><td><xsl:value-of select="DESCRIPTION"/></td></tr>
        <tr><td class="prop">Owner</td><td><xsl:value-of select="OWNER"/></td></tr>
        <tr><td class="prop">Owner contact</td><td><xsl:value-of select="OWNERCONTACT"/></td></tr>
        <tr><td class="prop">Status</td><td><xsl:call-template name="status"/></td></tr>
      </table>
      <xsl:for-each select="HBA">
        <h3>Port <xsl:call-template name="label"><xsl:with-param name="node" select="PORT"/></xsl:call-template></h3>
        <table border="1">
          <tr><th>Adapter</th><th>Port</th><th>Product</th></tr>
          <tr>
            <td><xsl:call-template name="props"/></td>
            <td><xsl:call-template name="props"><xsl:with-param name="node" select="PORT"/></xsl:call-template></td>
            <td><xsl:call-template name="props"><xsl:with-param name="node" select="PRODUCT"/></xsl:call-template></td>
          </tr>
        </table>
      </xsl:for-each>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
