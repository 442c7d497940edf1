<?xml version="1.0" encoding="UTF-8"?>
<!-- Templates shared by the page stylesheets (included by each of them). The inventory XML
     (INVENTORY/SYSTEM, written by the client.XML* classes) carries CIM properties as elements
     with a NAME attribute (KEY, VALUE, REF, PARAM.ARRAY with VALUE children); everything else
     is an element of its own (NAME, CAPTION, POOL, VOL ...). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <!-- The value of one property element: its text, or its VALUE children joined by commas. -->
  <xsl:template name="val">
    <xsl:choose>
      <xsl:when test="VALUE">
        <xsl:for-each select="VALUE">
          <xsl:if test="position() &gt; 1">, </xsl:if>
          <xsl:value-of select="."/>
        </xsl:for-each>
      </xsl:when>
      <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- The value of the property named $p of the context element. -->
  <xsl:template name="prop">
    <xsl:param name="p"/>
    <xsl:for-each select="*[@NAME = $p]"><xsl:call-template name="val"/></xsl:for-each>
  </xsl:template>

  <!-- All properties of $node as a two-column table. -->
  <xsl:template name="props">
    <xsl:param name="node" select="."/>
    <xsl:if test="$node/*[@NAME]">
      <table border="1">
        <xsl:for-each select="$node/*[@NAME]">
          <tr><td class="prop"><xsl:value-of select="@NAME"/></td><td><xsl:call-template name="val"/></td></tr>
        </xsl:for-each>
      </table>
    </xsl:if>
  </xsl:template>

  <!-- Instances as a table, one row each; the columns are the properties of the first one. -->
  <xsl:template name="grid">
    <xsl:param name="rows"/>
    <xsl:if test="$rows">
      <table border="1">
        <tr><xsl:for-each select="$rows[1]/*[@NAME]"><th><xsl:value-of select="@NAME"/></th></xsl:for-each></tr>
        <xsl:for-each select="$rows">
          <xsl:variable name="row" select="."/>
          <tr>
            <xsl:for-each select="$rows[1]/*[@NAME]">
              <xsl:variable name="col" select="@NAME"/>
              <td><xsl:for-each select="$row/*[@NAME = $col]"><xsl:call-template name="val"/></xsl:for-each></td>
            </xsl:for-each>
          </tr>
        </xsl:for-each>
      </table>
    </xsl:if>
  </xsl:template>

  <!-- OPERATIONALSTATUS values of the context SYSTEM, by name. -->
  <xsl:template name="status">
    <xsl:for-each select="OPERATIONALSTATUS/VALUE">
      <xsl:if test="position() &gt; 1">, </xsl:if>
      <xsl:choose>
        <xsl:when test=". = '0'">Unknown</xsl:when>
        <xsl:when test=". = '1'">Other</xsl:when>
        <xsl:when test=". = '2'">OK</xsl:when>
        <xsl:when test=". = '3'">Degraded</xsl:when>
        <xsl:when test=". = '4'">Stressed</xsl:when>
        <xsl:when test=". = '5'">Predictive Failure</xsl:when>
        <xsl:when test=". = '6'">Error</xsl:when>
        <xsl:when test=". = '7'">Non-Recoverable Error</xsl:when>
        <xsl:when test=". = '8'">Starting</xsl:when>
        <xsl:when test=". = '9'">Stopping</xsl:when>
        <xsl:when test=". = '10'">Stopped</xsl:when>
        <xsl:when test=". = '11'">In Service</xsl:when>
        <xsl:when test=". = '12'">No Contact</xsl:when>
        <xsl:when test=". = '13'">Lost Communication</xsl:when>
        <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
      </xsl:choose>
    </xsl:for-each>
  </xsl:template>

  <!-- Page number of the detail page of a SYSTEM, by its TYPE. -->
  <xsl:template name="detailId">
    <xsl:choose>
      <xsl:when test="@TYPE = 'ARRAY'">2</xsl:when>
      <xsl:when test="@TYPE = 'SWITCH'">5</xsl:when>
      <xsl:when test="@TYPE = 'LIBRARY'">7</xsl:when>
      <xsl:when test="@TYPE = 'HBA'">9</xsl:when>
      <xsl:otherwise>10</xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- The NAME of the context SYSTEM as a link to its detail page. -->
  <xsl:template name="nameLink">
    <xsl:param name="id"><xsl:call-template name="detailId"/></xsl:param>
    <a href="XSLServlet?ID={$id}&amp;NAME={NAME}"><xsl:value-of select="NAME"/></a>
  </xsl:template>

  <!-- Shown when a page has no system to show. -->
  <xsl:template name="none">
    <xsl:param name="what"/>
    <p>No <xsl:value-of select="$what"/> in the inventory. Use Rescan All (administration page) to read the CIMOMs.</p>
  </xsl:template>

  <!-- The part every array, switch and library has: identity, status, access URLs, packages
       (location and products) and sub-systems. -->
  <xsl:template name="generic">
    <table border="1">
      <tr><td class="prop">Name</td><td><xsl:value-of select="NAME"/></td></tr>
      <tr><td class="prop">Caption</td><td><xsl:value-of select="CAPTION"/></td></tr>
      <tr><td class="prop">Description</td><td><xsl:value-of select="DESCRIPTION"/></td></tr>
      <tr><td class="prop">Owner</td><td><xsl:value-of select="OWNER"/></td></tr>
      <tr><td class="prop">Owner contact</td><td><xsl:value-of select="OWNERCONTACT"/></td></tr>
      <tr><td class="prop">Status</td><td><xsl:call-template name="status"/></td></tr>
      <tr><td class="prop">CIMOM</td><td><xsl:value-of select="HOSTURL"/>&#160;<xsl:value-of select="NS"/></td></tr>
      <xsl:for-each select="URL">
        <tr><td class="prop">Management URL</td><td><a href="{.}"><xsl:value-of select="."/></a></td></tr>
      </xsl:for-each>
    </table>
    <xsl:call-template name="packages"/>
    <xsl:for-each select="SUBSYS">
      <h3>Sub-system <xsl:value-of select="NAME"/></h3>
      <xsl:for-each select="URL"><p>Management URL: <a href="{.}"><xsl:value-of select="."/></a></p></xsl:for-each>
      <xsl:call-template name="packages"/>
    </xsl:for-each>
  </xsl:template>

  <!-- The PACKAGE children of the context element. -->
  <xsl:template name="packages">
    <xsl:for-each select="PACKAGE">
      <h3>Package<xsl:if test="LOCATION"> at <xsl:value-of select="LOCATION"/></xsl:if></h3>
      <xsl:for-each select="PRODUCT[not(normalize-space(@TOP) = 'ignore')]">
        <xsl:call-template name="props"/>
      </xsl:for-each>
    </xsl:for-each>
  </xsl:template>

  <!-- A name for an instance element: ElementName, else Name, else DeviceID, else InstanceID. -->
  <xsl:template name="label">
    <xsl:param name="node" select="."/>
    <xsl:choose>
      <xsl:when test="string($node/*[@NAME = 'ElementName'])"><xsl:value-of select="$node/*[@NAME = 'ElementName']"/></xsl:when>
      <xsl:when test="string($node/*[@NAME = 'Name'])"><xsl:value-of select="$node/*[@NAME = 'Name']"/></xsl:when>
      <xsl:when test="string($node/*[@NAME = 'DeviceID'])"><xsl:value-of select="$node/*[@NAME = 'DeviceID']"/></xsl:when>
      <xsl:otherwise><xsl:value-of select="$node/*[@NAME = 'InstanceID']"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- Volumes (VOL elements) as a table with their size in bytes and the source of a replica. -->
  <xsl:template name="volumes">
    <xsl:param name="vols"/>
    <xsl:if test="$vols">
      <table border="1">
        <tr><th>Volume</th><th>DeviceID</th><th>BlockSize</th><th>NumberOfBlocks</th><th>Size (bytes)</th><th>Replica of</th></tr>
        <xsl:for-each select="$vols">
          <tr>
            <td><xsl:call-template name="label"/></td>
            <td><xsl:call-template name="prop"><xsl:with-param name="p" select="'DeviceID'"/></xsl:call-template></td>
            <td><xsl:call-template name="prop"><xsl:with-param name="p" select="'BlockSize'"/></xsl:call-template></td>
            <td><xsl:call-template name="prop"><xsl:with-param name="p" select="'NumberOfBlocks'"/></xsl:call-template></td>
            <td><xsl:value-of select="CALCSIZE"/></td>
            <td><xsl:for-each select="SYNC/SOURCE"><xsl:call-template name="label"/></xsl:for-each></td>
          </tr>
        </xsl:for-each>
      </table>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
