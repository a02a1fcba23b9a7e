/*
 * Starts an HTTP gateway running the import/export plugin and drives it with GET requests on
 * /gateway. setUp points the xplatform.xstore property at a temporary store before the gateway
 * starts, and tearDown stops the gateway after each test. The export test checks that a project's
 * blueprint folder comes back as a ZIP attachment and that the per-session export folder is gone
 * afterwards. The import test checks when the folder a project was imported from gets deleted.
 */
package com.ixteza.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixteza.EngineHarness;
import com.ixteza.xgate.HTTP2Java;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportExportXGatePluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Server gateway;

    @Before
    public void setUp() throws Exception {
        System.setProperty("xplatform.xstore", new File(tmp.getRoot(), "xs").getPath());
        // Port 0 lets the system pick a free port; get() reads the bound port from the first
        // connector.
        gateway = HTTP2Java.start(0, "com.ixteza.studio.ImportExportXGatePlugin");
    }

    @After
    public void tearDown() throws Exception {
        gateway.stop();
    }

    private HttpURLConnection get(String query) throws Exception {
        int port = ((ServerConnector) gateway.getConnectors()[0]).getLocalPort();
        return (HttpURLConnection) new URL("http://localhost:" + port + "/gateway?" + query).openConnection();
    }

    @Test
    public void exportsProjectAsZipDownload() throws Exception {
        EngineHarness.write(new File(tmp.getRoot(), "xs/blueprints/Shop/blueprint.xml"), "<blueprint/>");
        EngineHarness.write(new File(tmp.getRoot(), "xs/blueprints/Shop/patterns/orders.xml"), "<pattern/>");
        HttpURLConnection connection = get("main_action=export_instance&project_name=Shop&export_path=");
        // Entry names are relative to the project folder xs/blueprints/Shop, so its files appear
        // as "blueprint.xml" and "patterns/orders.xml".
        assertEquals("application/zip", connection.getContentType());
        assertEquals("attachment; filename=Shop_export.zip", connection.getHeaderField("Content-Disposition"));
        List<String> names = new ArrayList<String>();
        try (ZipInputStream zip = new ZipInputStream(connection.getInputStream())) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        assertTrue(names.contains("blueprint.xml"));
        assertTrue(names.contains("patterns/orders.xml"));
        // The session id is the JSESSIONID cookie value up to the first '.' or ';'; for example,
        // "JSESSIONID=abc.node0; Path=/" gives "abc". The folder
        // java.io.tmpdir/exporttemp/<id>export must be gone once the download ends.
        String session = connection.getHeaderField("Set-Cookie").replaceAll("^JSESSIONID=([^.;]*).*$", "$1");
        assertFalse(new File(System.getProperty("java.io.tmpdir") + "/exporttemp/" + session + "export").exists());
    }

    @Test
    public void deletesZipImportFolderAfterTheRequest() throws Exception {
        File imported = tmp.newFolder("imported");
        EngineHarness.write(new File(imported, "project/blueprint.xml"), "<blueprint/>");
        String location = URLEncoder.encode(imported.getPath(), "UTF-8");
        // With import_source=folder the source stays in place; with zip, as in the next request,
        // it is deleted after the request. That happens because TemporaryFolder created it under
        // the default java.io.tmpdir.
        HttpURLConnection connection = get("main_action=import_instance&import_source=folder&exported_project_location=" + location);
        assertEquals(200, connection.getResponseCode());
        assertTrue(imported.exists());
        connection = get("main_action=import_instance&import_source=zip&exported_project_location=" + location);
        assertEquals(200, connection.getResponseCode());
        assertFalse(imported.exists());

        // A folder outside the temporary folder is kept
        File kept = tmp.newFolder("kept");
        EngineHarness.write(new File(kept, "project/blueprint.xml"), "<blueprint/>");
        String tmpdir = System.getProperty("java.io.tmpdir");
        // java.io.tmpdir is moved to a fresh sibling folder so that kept lies outside it, and a
        // zip import must then leave kept alone. The finally restores the property for later code.
        System.setProperty("java.io.tmpdir", tmp.newFolder("temp").getPath());
        try {
            connection = get("main_action=import_instance&import_source=zip&exported_project_location="
                    + URLEncoder.encode(kept.getPath(), "UTF-8"));
            assertEquals(200, connection.getResponseCode());
        } finally {
            System.setProperty("java.io.tmpdir", tmpdir);
        }
        assertTrue(new File(kept, "project/blueprint.xml").exists());
    }
}
