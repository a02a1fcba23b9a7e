<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xform="http://www.w3.org/2001/08/xforms">
  <xsl:template match="/"><form><xform:xform><xform:instance id="submit_order"><order/></xform:instance></xform:xform></form></xsl:template>
</xsl:stylesheet>
