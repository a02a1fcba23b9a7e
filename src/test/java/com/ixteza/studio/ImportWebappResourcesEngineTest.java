/*
 * Tests the engine that updates a project's web application folder from the generic resources in
 * the blueprint store. migrate() sends a migrate_project request naming instance proj, user alice,
 * product mvc and the webapps folder, plus an xstore index whose blueprints entry points at the
 * store. The engine answers a webapp_resource_update element whose outcome is success or error.
 * Going by the paths used, generic resources sit under <blueprints>/generic/<product>/generic and
 * the project's application under <blueprints>/<user>/<product>/<instance>/application.
 */
package com.ixteza.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixteza.EngineHarness;
import com.ixteza.utils.xml.XDocument;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportWebappResourcesEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private XDocument migrate(File blueprints, File webapps) throws Exception {
        return EngineHarness.run("com.ixteza.studio.ImportWebappResourcesEngine", null,
                "<xfact:migrate_project xmlns:xfact=\"http://www.ixteza.com/xfactory\" xmlns:xstore=\"http://www.ixteza.com/xstore\">"
                + "<xfact:request><xfact:import><xfact:instance>proj</xfact:instance><xfact:user>alice</xfact:user>"
                + "<xfact:webapps_location>" + webapps + "</xfact:webapps_location></xfact:import>"
                + "<xfact:project><xfact:product>mvc</xfact:product></xfact:project></xfact:request>"
                + "<xstore:index><xstore:entry name=\"blueprints\" location=\"" + blueprints + "\"/></xstore:index>"
                + "</xfact:migrate_project>", EngineHarness.agent(tmp.getRoot(), tmp.getRoot()));
    }

    private void file(String path, String text) throws Exception {
        EngineHarness.write(new File(tmp.getRoot(), path), text);
    }

    private String read(String path) throws Exception {
        return Files.readString(new File(tmp.getRoot(), path).toPath());
    }

    @Test
    public void copiesGenericResourcesAndPaletteTemplates() throws Exception {
        String generic = "bp/generic/mvc/generic/";
        file(generic + "webapp/css/site.css", "new css");
        file(generic + "webapp/js/dojo/dojo.js", "new dojo");
        file(generic + "webapp/js/other/other.js", "other");
        // The webapp's dojo folder holds old.js, which the generic tree lacks. The assertions
        // expect old.js gone, so js/dojo is replaced as a whole, while site.css and other.js are
        // simply copied in.
        file("web/js/dojo/old.js", "old dojo");
        file("web/js/dojo/dojo.js", "old");
        file("web/js/jquery-1.3.2.min.js", "old jquery");
        file("web/js/palette.js", "old palette");
        file("palette/js/jquery.min.js", "new jquery");
        file("palette/js/palette.js", "new palette");
        // Each template resource names a store_context folder, a collection_dir and a filename, so
        // both resolve to palette/js/<filename>. They are copied into web/js, replacing the old
        // palette.js.
        file(generic + "paletteTemplates/jq_template.xml", "<fm:structure xmlns:fm=\"http://www.ixteza.com/formmaker\">"
                + "<template_resources><resource store_context=\"" + new File(tmp.getRoot(), "palette")
                + "\" collection_dir=\"js\" filename=\"jquery.min.js\"/><resource store_context=\""
                + new File(tmp.getRoot(), "palette") + "\" collection_dir=\"js\" filename=\"palette.js\"/>"
                + "</template_resources></fm:structure>");
        // The page still names the old jquery-1.3.2.min.js script. The test expects this reference
        // rewritten to js/jquery.min.js and the old file deleted from web/js.
        file("bp/alice/mvc/proj/application/application.xml", "<fm:application xmlns:fm=\"http://www.ixteza.com/formmaker\">"
                + "<fm:pages><fm:page><fm:script_files><fm:script_file>js/jquery-1.3.2.min.js</fm:script_file>"
                + "</fm:script_files></fm:page></fm:pages></fm:application>");

        XDocument response = migrate(new File(tmp.getRoot(), "bp"), new File(tmp.getRoot(), "web"));

        assertEquals("success", response.selectString("/webapp_resource_update/outcome"));
        assertEquals("new css", read("web/css/site.css"));
        assertEquals("new dojo", read("web/js/dojo/dojo.js"));
        assertFalse(new File(tmp.getRoot(), "web/js/dojo/old.js").exists());
        assertEquals("other", read("web/js/other/other.js"));
        assertEquals("new jquery", read("web/js/jquery.min.js"));
        assertEquals("new palette", read("web/js/palette.js"));
        assertFalse(new File(tmp.getRoot(), "web/js/jquery-1.3.2.min.js").exists());
        assertTrue(read("bp/alice/mvc/proj/application/application.xml").contains("<fm:script_file>js/jquery.min.js</fm:script_file>"));
    }

    @Test
    public void missingGenericFolderIsAnError() throws Exception {
        // Nothing exists under bp, so the generic folder is missing, and the engine reports this
        // as an error outcome in its response.
        XDocument response = migrate(new File(tmp.getRoot(), "bp"), new File(tmp.getRoot(), "web"));
        assertEquals("error", response.selectString("/webapp_resource_update/outcome"));
    }
}
