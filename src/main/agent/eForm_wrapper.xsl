<?xml version="1.0"?>
<!-- Wraps the page that a web app's action produces in an HTML document. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/">
    <html>
      <body>
        <xsl:copy-of select="node()"/>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
