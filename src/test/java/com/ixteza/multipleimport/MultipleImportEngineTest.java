/*
 * Tests the multiple import engine, which reads a ZIP of XML documents into an xstore collection
 * and reports each entry's status in an import_details list. The logicsheet built in
 * importDocuments tells the engine where in the message to find the import details, the xstore id
 * and the collection id. setUp makes the store folder xs with its docs subfolder and points the
 * agent at it, so documents land in xs/docs/inbox. A ZIP whose entries are all new is stored at
 * once. If any entry already exists, nothing is written and the entries are only listed. That
 * list, sent back, is then applied.
 */
package com.ixteza.multipleimport;

import static org.junit.Assert.assertEquals;

import com.ixteza.EngineHarness;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xagent.XAgentCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MultipleImportEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private XAgentCallback agent;
    private File collection;

    @Before
    public void setUp() throws Exception {
        new File(tmp.getRoot(), "xs/docs").mkdirs();
        agent = EngineHarness.agent(new File(tmp.getRoot(), "xs"), tmp.getRoot());
        collection = new File(tmp.getRoot(), "xs/docs/inbox");
    }

    /** A ZIP of the given entries, as name and content pairs; a content declaring ISO-8859-1 is written in it. */
    private String zip(String name, String... entries) throws Exception {
        File file = new File(tmp.getRoot(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                // The b.xml entry declares ISO-8859-1, so its bytes must be in that encoding for
                // the é to parse back as "Renée"; every other entry is written as UTF-8.
                zip.write(entries[i + 1].getBytes(entries[i + 1].contains("ISO-8859-1") ? "ISO-8859-1" : "UTF-8"));
            }
        }
        // The fragment uses the xstore prefix without declaring it, and relies on the enclosing
        // d:import element from importDocuments, which declares xmlns:xstore.
        return "<xstore:import_details><xstore:files><xstore:file location=\"" + file + "\"/></xstore:files></xstore:import_details>";
    }

    private XDocument importDocuments(String importDetails) throws Exception {
        XDocument response = EngineHarness.run("com.ixteza.multipleimport.MultipleImportEngine",
                EngineHarness.logicsheet("xstore_node_id", "mvc-xstore-xstore_entry-controller",
                        "document_location", "/d:import/xstore:import_details",
                        "xstore_id_location", "/d:import/d:xstore", "collection_id_location", "/d:import/d:collection"),
                "<d:import xmlns:d=\"urn:demo\" xmlns:xstore=\"http://www.ixteza.com/xstore\"><d:xstore>docs</d:xstore>"
                + "<d:collection>inbox</d:collection>" + importDetails + "</d:import>", agent);
        // The returned list is in the xstore namespace; status() can only select its nodes once
        // the prefix is registered here.
        response.addNamespace("xstore", "http://www.ixteza.com/xstore");
        return response;
    }

    private static String status(XDocument list, String name) {
        return list.selectString("/xstore:import_details/xstore:files/xstore:file[@name = '" + name + "']/@status");
    }

    private String stored(String name) throws Exception {
        // Reads the stored document back and returns its root's text, so a stored "<a>1</a>" gives
        // "1".
        return new XDocument(new File(collection, name)).getRootNode().getTextContent();
    }

    @Test
    public void createsThenAsksBeforeUpdating() throws Exception {
        XDocument list = importDocuments(zip("one.zip", "a.xml", "<a>1</a>", "b.xml",
                "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><b>Ren\u00e9e</b>"));
        assertEquals("created", status(list, "a.xml"));
        assertEquals("created", status(list, "b.xml"));
        assertEquals("1", stored("a.xml"));
        assertEquals("Ren\u00e9e", stored("b.xml"));

        list = importDocuments(zip("two.zip", "a.xml", "<a>2</a>", "c.xml", "<c>2</c>"));
        assertEquals("exists", status(list, "a.xml"));
        assertEquals("new", status(list, "c.xml"));
        assertEquals("1", stored("a.xml"));
        // Because a.xml already exists, the new entry c.xml is not stored either: the engine
        // writes nothing from this ZIP until the list comes back.
        assertEquals(false, new File(collection, "c.xml").exists());

        // The second call gets the list back, as the user confirmed it
        list = importDocuments(list.toString());
        // Sent back, the list turns "exists" into an overwrite reported as "updated" and "new"
        // into a file reported as "created".
        assertEquals("updated", status(list, "a.xml"));
        assertEquals("created", status(list, "c.xml"));
        assertEquals("2", stored("a.xml"));
        assertEquals("2", stored("c.xml"));
    }

    @Test
    public void entryThatIsNotXmlFails() throws Exception {
        // An entry that does not parse as XML is marked "failed" without stopping the valid entry
        // in the same ZIP from being created.
        XDocument list = importDocuments(zip("bad.zip", "a.xml", "<a>1</a>", "notes.txt", "not xml"));
        assertEquals("created", status(list, "a.xml"));
        assertEquals("failed", status(list, "notes.txt"));
    }
}
