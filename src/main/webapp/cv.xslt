<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xslt"/>
  <xsl:output method="html" omit-xml-declaration="yes" encoding="UTF-8"/>
  <xsl:param name="name"/>
  <!-- Page 3, Create Volume: for the array named $name (every array when no name is given) a
       form posting to CreateVolume, and the volumes the array has now. -->
  <xsl:template match="/">
    <xsl:variable name="sys" select="INVENTORY/SYSTEM[@TYPE = 'ARRAY'][$name = '' or NAME = $name]"/>
    <xsl:if test="not($sys)"><xsl:call-template name="none"><xsl:with-param name="what" select="'such array'"/></xsl:call-template></xsl:if>
    <xsl:for-each select="$sys">
      <h2><xsl:value-of select="NAME"/></h2>
      <xsl:choose>
        <xsl:when test="CONFIGSERVICE">
          <form method="POST" action="CreateVolume">
            <input type="hidden" name="HOSTURL" value="{HOSTURL}"/>
            <input type="hidden" name="NS" value="{NS}"/>
            <input type="hidden" name="USER" value="{USER}"/>
            <input type="hidden" name="PASS" value="{PASS}"/>
            <input type="hidden" name="CONFIGSERVICE" value="{CONFIGSERVICE/CIMCOP}"/>
            <table border="1">
              <tr><td>Pool</td><td>
                <select name="Pool">
                  <option value="">(choose a pool)</option>
                  <xsl:for-each select=".//POOL">
                    <option value="{CIMCOP}">
                      <xsl:call-template name="label"><xsl:with-param name="node" select="INSTANCE | self::POOL[not(INSTANCE)]"/></xsl:call-template>
                    </option>
                  </xsl:for-each>
                </select>
              </td></tr>
              <tr><td>Setting (goal)</td><td>
                <select name="Setting">
                  <option value="null">none</option>
                  <xsl:for-each select="SET">
                    <option value="{CIMCOP}"><xsl:call-template name="label"><xsl:with-param name="node" select="INSTANCE"/></xsl:call-template></option>
                  </xsl:for-each>
                </select>
              </td></tr>
              <tr><td>Size (KB)</td><td><input type="text" name="VolSize" size="12"/></td></tr>
            </table>
            <input type="submit" value="Create Volume"/>
          </form>
        </xsl:when>
        <xsl:otherwise><p>This array has no storage configuration service, so no volume can be created on it.</p></xsl:otherwise>
      </xsl:choose>
      <h3>Volumes of <xsl:value-of select="NAME"/></h3>
      <xsl:call-template name="volumes"><xsl:with-param name="vols" select="VOLUMES/VOL"/></xsl:call-template>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
