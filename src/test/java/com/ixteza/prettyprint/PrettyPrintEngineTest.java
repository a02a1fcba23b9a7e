/*
 * Tests the pretty print engine, which takes XML text escaped inside an input element. It answers
 * either a pretty_print_output element holding the reindented text or an error element. The cases
 * cover four-space indentation without an XML declaration, input already indented by two spaces,
 * and malformed input.
 */
package com.ixteza.prettyprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixteza.EngineHarness;
import com.ixteza.utils.xml.XDocument;

import java.io.File;

import org.junit.Test;

public class PrettyPrintEngineTest {

    /**
     * The XML must arrive escaped, because the engine reads the text of input, not its child
     * elements.
     */
    private XDocument prettyPrint(String escapedXml) throws Exception {
        File here = new File(".");
        return EngineHarness.run("com.ixteza.prettyprint.PrettyPrintEngine", null,
                "<input>" + escapedXml + "</input>", EngineHarness.agent(here, here));
    }

    @Test
    public void indentsByFourSpacesWithoutDeclaration() throws Exception {
        XDocument response = prettyPrint("&lt;a x=\"1\"&gt;&lt;b&gt;&lt;c&gt;text&lt;/c&gt;&lt;/b&gt;&lt;d/&gt;&lt;/a&gt;");
        assertEquals("pretty_print_output", response.getRootNode().getNodeName());
        assertEquals("<a x=\"1\">\n    <b>\n        <c>text</c>\n    </b>\n    <d/>\n</a>",
                response.selectString("/pretty_print_output"));
    }

    @Test
    public void alreadyIndentedInputGetsNoBlankLines() throws Exception {
        // Whitespace between tags is dropped before reindenting, so "\n  " yields no blank lines
        // and the two-space indent becomes four.
        XDocument response = prettyPrint("&lt;a&gt;\n  &lt;b/&gt;\n&lt;/a&gt;");
        assertEquals("<a>\n    <b/>\n</a>", response.selectString("/pretty_print_output"));
    }

    @Test
    public void invalidXmlGivesAnError() throws Exception {
        XDocument response = prettyPrint("&lt;a&gt;&lt;b&gt;&lt;/a&gt;");
        assertEquals("error", response.getRootNode().getNodeName());
        assertTrue(response.selectString("/error").startsWith("Invalid XML String"));
    }
}
