<?xml version="1.0" encoding="UTF-8"?>
<!--
  The override transformation of XSD 1.1 (xs:override): applied to the schema document named by
  the schemaLocation of an xs:override element (passed as $overrideElement), it yields that
  document with each top-level component of the same kind and name as a child of the xs:override
  replaced by that child. An xs:include becomes an xs:override carrying the same overrides, so they
  reach the included documents too; an xs:override merges its own overrides with these.
-->
<xsl:stylesheet version="2.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:xs="http://www.w3.org/2001/XMLSchema">

  <xsl:param name="overrideElement" as="element()" required="yes"/>

  <xsl:template match="xs:schema | xs:schema/xs:redefine">
    <xsl:copy>
      <xsl:copy-of select="@*"/>
      <xsl:apply-templates/>
    </xsl:copy>
  </xsl:template>

  <!-- a top-level component is replaced by the overriding component of the same kind and name -->
  <xsl:template match="xs:schema/* | xs:redefine/*">
    <xsl:variable name="original" select="."/>
    <xsl:variable name="replacement"
        select="$overrideElement/*[node-name(.) eq node-name($original)][@name = $original/@name]"/>
    <xsl:copy-of select="($replacement, $original)[1]"/>
  </xsl:template>

  <xsl:template match="xs:schema/xs:include" priority="2">
    <xs:override>
      <xsl:copy-of select="@schemaLocation"/>
      <xsl:copy-of select="$overrideElement/*"/>
    </xs:override>
  </xsl:template>

  <xsl:template match="xs:schema/xs:override" priority="2">
    <xsl:variable name="inner" select="."/>
    <xs:override>
      <xsl:copy-of select="@schemaLocation"/>
      <xsl:copy-of select="$overrideElement/*"/>
      <xsl:copy-of select="$inner/*[not(some $e in $overrideElement/*
                                         satisfies (node-name($e) eq node-name(current()) and $e/@name = current()/@name))]"/>
    </xs:override>
  </xsl:template>

</xsl:stylesheet>
