package com.ixteza.editorview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixteza.EngineHarness;
import com.ixteza.utils.RequestIdentification;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xagent.XAgentCallback;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import XMLSpyInterface.SpyApplication;

public class EditorViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private XDocument open(String editor, String file) throws Exception {
        XAgentCallback agent = EngineHarness.agent(tmp.getRoot(), tmp.getRoot());
        XDocument response = EngineHarness.run("com.ixteza.editorview.EditorView",
                EngineHarness.logicsheet("default_editor", editor, "document_xpath", "/d:open/d:file"),
                "<d:open xmlns:d=\"urn:demo\"><d:file>" + file + "</d:file></d:open>", agent);
        response.addNamespace("hy", "http://www.ixteza.com/xengine");
        return response;
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void opensInXmlSpyUntilFreed() throws Exception {
        // Driven step by step: the editor opens the file on its own thread
        XAgentCallback agent = EngineHarness.agent(tmp.getRoot(), tmp.getRoot());
        EditorView engine = new EditorView();
        engine.init(new XDocument(EngineHarness.logicsheet("default_editor", "XMLSPY", "document_xpath", "/d:open/d:file")), agent);
        int before = new SpyApplication().GetDocuments().Count();
        XDocument response = new XDocument();
        engine.execute(new RequestIdentification(), new XDocument("<d:open xmlns:d=\"urn:demo\"><d:file>a.xml</d:file></d:open>"),
                response, null);
        assertTrue(response.toString().contains("<outcome>success</outcome>"));
        waitFor(() -> new SpyApplication().GetDocuments().Count() == before + 1);
        Thread spyThread = (Thread) agent.getXPlatformCallback().getCacheManager().getApplicationCache()
                .getValue("xml_spy_application_object");
        engine.freeEngine();
        spyThread.join(5000);
        assertTrue(!spyThread.isAlive());
    }

    @Test
    public void runsACommandLineWithTheFileNameLast() throws Exception {
        File file = new File(tmp.getRoot(), "name with space.xml");
        XDocument response = open("touch", file.getPath());
        assertEquals("success", response.selectString("/hy:response/hy:outcome"));
        waitFor(file::exists);
    }

    @Test
    public void missingDocumentOrNoDesktopFails() throws Exception {
        XDocument response = open("XMLSPY", "");
        assertEquals("fail", response.selectString("/hy:response/hy:outcome"));
        assertEquals("Unable to find document in incoming data", response.selectString("/hy:response/hy:message"));

        System.setProperty("java.awt.headless", "true");
        response = open("DEFAULT", new File(tmp.getRoot(), "a.xml").getPath());
        assertEquals("fail", response.selectString("/hy:response/hy:outcome"));
    }
}
