/*
 * Tests the Java renamer engine through EngineHarness. Each call sends a rename_request naming a
 * source file and a new file name, then reads the outcome element of the response. A successful
 * rename moves the file and replaces each use of the old class name inside it. A missing source
 * file and an empty new name each give "fail". The temporary folder serves as both of the agent's
 * roots.
 */
package com.ixteza.editorview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixteza.EngineHarness;
import com.ixteza.utils.xml.XDocument;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaRenamerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String rename(String file, String newName) throws Exception {
        XDocument response = EngineHarness.run("com.ixteza.editorview.JavaRenamer", null,
                "<fm:rename_request xmlns:fm=\"http://www.ixteza.com/formmaker\"><fm:file>" + file
                + "</fm:file><fm:new_name>" + newName + "</fm:new_name></fm:rename_request>",
                EngineHarness.agent(tmp.getRoot(), tmp.getRoot()));
        // The prefix must be registered before the XPath on the next line, because selectString
        // resolves fm: through this document's own prefix map.
        response.addNamespace("fm", "http://www.ixteza.com/formmaker");
        return response.selectString("/fm:response/fm:outcome");
    }

    @Test
    public void renamesFileAndClass() throws Exception {
        File foo = new File(tmp.getRoot(), "Foo.java");
        EngineHarness.write(foo, "public class Foo {\n    Foo make() { return new Foo(); }\n}\n");
        assertEquals("success", rename(foo.getPath(), "Bar.java"));
        assertFalse(foo.exists());
        assertEquals("public class Bar {\n    Bar make() { return new Bar(); }\n}\n",
                Files.readString(new File(tmp.getRoot(), "Bar.java").toPath()));
    }

    @Test
    public void missingFileOrNameFails() throws Exception {
        File foo = new File(tmp.getRoot(), "Foo.java");
        // The file is written only after this call, so the first "fail" comes from the missing
        // source. The second, with the file present, comes from the empty name.
        assertEquals("fail", rename(foo.getPath(), "Bar.java"));
        EngineHarness.write(foo, "public class Foo {}\n");
        assertEquals("fail", rename(foo.getPath(), ""));
    }
}
