package com.ixteza.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixteza.EngineHarness;
import com.ixteza.utils.FileIO;
import com.ixteza.utils.RequestIdentification;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xagent.XAgentCallback;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeployEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private XAgentCallback agent;
    private File root;
    private File patterns;
    private String projectName = "Shop";

    @Before
    public void setUp() throws Exception {
        root = tmp.getRoot();
        FileIO.copyDirectory(new File("src/test/resources/xstore"), new File(root, "xs"), true);
        FileIO.copyFile(new File("src/main/agent/eForm_wrapper.xsl"), new File(root, "agent/eForm_wrapper.xsl"));
        EngineHarness.write(new File(root, "agent/jars/engines.jar"), "jar");
        agent = EngineHarness.agent(new File(root, "xs"), new File(root, "agent"));
        patterns = new File(root, "runtime/mvc/Shop/Business Layer");
    }

    /** Runs a deploy request and answers its response, with the prefix x for its namespace. */
    private XDocument deploy(String patternId, String nodeId, String options) throws Exception {
        XDocument response = EngineHarness.run("com.ixteza.deploy.DeployEngine", null,
                "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xfact=\"http://www.ixteza.com/xfactory\">"
                + "<soap:Header><xfact:project_details><xfact:user>alice</xfact:user><xfact:product>mvc</xfact:product>"
                + "<xfact:blueprint_location>alice/mvc</xfact:blueprint_location><xfact:project>proj</xfact:project>"
                + "<xfact:project_name>" + projectName + "</xfact:project_name></xfact:project_details></soap:Header>"
                + "<soap:Body><xfact:deploy><xfact:request><xfact:deploy_details>"
                + "<xfact:deploy_location>" + root + "/runtime</xfact:deploy_location>"
                + "<xfact:morphyc_location>" + root + "/morphyc.xml</xfact:morphyc_location>"
                + "<xfact:pattern_id>" + patternId + "</xfact:pattern_id><xfact:node_id>" + nodeId + "</xfact:node_id>"
                + "</xfact:deploy_details>" + options + "</xfact:request></xfact:deploy></soap:Body></soap:Envelope>", agent);
        response.addNamespace("x", "http://www.ixteza.com/xfactory");
        return response;
    }

    private static XDocument xml(File file) {
        XDocument doc = new XDocument(file);
        doc.addNamespace("x", "http://www.ixteza.com/xfactory");
        return doc;
    }

    private static String outcome(XDocument response) {
        return response.selectString("//x:response/x:outcome/x:successful");
    }

    @Test
    public void deploysWholeProject() throws Exception {
        XDocument response = deploy("", "", "");
        assertEquals("true", outcome(response));
        assertEquals("p3", response.selectString("//x:message[x:id = 'pattern_file_missing']/x:pattern_name"));
        assertEquals(8, response.selectNodeList("//x:message[x:level = 'info']").getLength());
        assertTrue(new File(patterns, "orders/receiver/receiver.xml").isFile());
        assertTrue(new File(patterns, "billing/sender/style.xsl").isFile());
        XDocument orders = xml(new File(patterns, "orders/orders.xml"));
        assertEquals("receiver/", orders.selectString("//x:node[@node_id = 'n1']/@runtime_location"));
        assertEquals("lookup.xml", orders.selectString("//x:node[@node_id = 'n1']//x:other_resource/@name"));
        assertEquals("Shop/Business Layer/billing/billing.xml", xml(new File(root, "runtime/mvc/blueprint.xml"))
                .selectString("//x:pattern_instance[@pattern_instance_ref = 'p2']/@runtime_filename"));
        assertEquals(root + "/runtime/mvc/", xml(new File(root, "morphyc.xml")).selectString("//x:project[@name = 'mvc-proj']/@location"));
        assertEquals(root + "/runtime", xml(new File(root, "xs/blueprints/alice/mvc/proj/application/xgen_config.xml"))
                .selectString("/x:config/x:runtime_location"));
    }

    @Test
    public void deploysPatternIntoDeployedBlueprint() throws Exception {
        deploy("", "", "");
        File blueprint = new File(root, "runtime/mvc/blueprint.xml");
        XDocument deployed = xml(blueprint);
        deployed.getRootNode().setAttribute("marker", "kept");
        ((org.w3c.dom.Element) deployed.selectSingleNode("//x:pattern_instance[@pattern_instance_ref = 'p2']")).removeAttribute("runtime_filename");
        com.ixteza.utils.xml.DOMUtils.getSerializer().serialize(deployed.getDocument(), blueprint);
        FileIO.recursiveDelete(new File(patterns, "billing"));

        assertEquals("true", outcome(deploy("p2", "", "")));
        deployed = xml(blueprint);
        assertEquals("kept", deployed.selectString("/x:blueprint/@marker"));
        assertEquals("Shop/Business Layer/billing/billing.xml", deployed.selectString("//x:pattern_instance[@pattern_instance_ref = 'p2']/@runtime_filename"));
        assertTrue(new File(patterns, "billing/biller/biller.xml").isFile());
    }

    @Test
    public void deploysNodeIntoDeployedPattern() throws Exception {
        deploy("", "", "");
        File orders = new File(patterns, "orders/orders.xml");
        XDocument deployed = xml(orders);
        deployed.getRootNode().setAttribute("marker", "kept");
        org.w3c.dom.Node n1 = deployed.selectSingleNode("//x:node[@node_id = 'n1']");
        n1.getParentNode().removeChild(n1);
        com.ixteza.utils.xml.DOMUtils.getSerializer().serialize(deployed.getDocument(), orders);

        assertEquals("true", outcome(deploy("p1", "n1", "")));
        deployed = xml(orders);
        assertEquals("kept", deployed.selectString("/x:pattern/@marker"));
        assertEquals("com.ixteza.xagent.XAgent", deployed.selectString("//x:node[@node_id = 'n1']/@runtime_instance"));
        assertEquals("store/", deployed.selectString("//x:node[@node_id = 'n2']/@runtime_location"));
    }

    @Test
    public void deploysNodeAsWebApp() throws Exception {
        File web = new File(root, "web");
        assertEquals("true", outcome(deploy("p1", "n1", "<xfact:web_app_deploy><xfact:webserver_location>" + web
                + "</xfact:webserver_location></xfact:web_app_deploy>")));
        assertTrue(new File(web, "css/site.css").isFile());
        assertTrue(new File(web, "doc/eForm_wrapper.xsl").isFile());
        assertTrue(new File(web, "WEB-INF/lib/engines.jar").isFile());
        XDocument mapping = new XDocument(new File(web, "doc/mapping.xml"));
        assertEquals("home.xsl", mapping.selectString("/mapping/action[@name = 'start']/destination/param[@name = 'Page']"));
        assertEquals("order.xsl", mapping.selectString("/mapping/action[@name = 'go_order']/destination/param[@name = 'Page']"));
        assertEquals("mvc-proj-p1-n2", mapping.selectString("/mapping/action[@name = 'submit_order']/destination/param[@name = 'Controller']"));
        mapping.addNamespace("xform", "http://www.w3.org/2001/08/xforms");
        assertNotNull(mapping.selectSingleNode("//param[@name = 'xform_instance']/xform:xform/xform:instance[@id = 'submit_order']"));
        assertEquals("true", new XDocument(new File(web, "doc/xgate.xml")).selectString("/xgate/plugins/sxforms"));
        assertEquals("com.ixteza.xgate.HTTP2Java", new XDocument(new File(web, "WEB-INF/web.xml")).selectString("/web-app/servlet/servlet-class"));

        projectName = "Shop &amp; Co";
        web = new File(root, "web2");
        assertEquals("true", outcome(deploy("p1", "n1", "<xfact:web_app_deploy><xfact:webserver_location>" + web
                + "</xfact:webserver_location></xfact:web_app_deploy>")));
        assertEquals("Shop & Co", new XDocument(new File(web, "WEB-INF/web.xml")).selectString("/web-app/servlet/servlet-name"));
    }

    @Test
    public void deploysNodeAsWebService() throws Exception {
        File ws = new File(root, "ws");
        assertEquals("true", outcome(deploy("p1", "n2", "<xfact:web_service_deploy><xfact:webserver_location>" + ws
                + "</xfact:webserver_location></xfact:web_service_deploy>")));
        XDocument mapping = new XDocument(new File(ws, "doc/mapping.xml"));
        assertEquals("mvc-proj-p1-n2", mapping.selectString("/mapping/action[@name = 'store_request']/destination/@name"));
        assertEquals("false", new XDocument(new File(ws, "doc/xgate.xml")).selectString("/xgate/plugins/sxforms"));
        assertNotNull(new XDocument(new File(ws, "WEB-INF/web.xml")).selectSingleNode("//servlet-mapping[url-pattern = '/*']"));
        assertTrue(new File(ws, "WEB-INF/lib/engines.jar").isFile());
    }

    @Test
    public void pointsNodesAtProxies() throws Exception {
        deploy("", "", "");
        deploy("p1", "n2", "<xfact:web_service_proxy_deploy><xfact:service_type>soap_service</xfact:service_type>"
                + "<xfact:service_URI>http://localhost:9000/svc</xfact:service_URI></xfact:web_service_proxy_deploy>");
        deploy("p2", "n3", "<xfact:inter_project_deploy><xfact:target_node>mvc-other-p9-n9</xfact:target_node></xfact:inter_project_deploy>");
        assertEquals("true", outcome(deploy("p1", "n1", "<xfact:rdbms_deploy><xfact:driver>org.h2.Driver</xfact:driver>"
                + "<xfact:url>jdbc:h2:mem:x</xfact:url><xfact:username>sa</xfact:username></xfact:rdbms_deploy>")));
        for (String blueprint : new String[] { "xs/blueprints/alice/mvc/blueprint.xml", "runtime/mvc/blueprint.xml" }) {
            XDocument doc = xml(new File(root, blueprint));
            assertEquals("http://localhost:9000/svc", doc.selectString("//x:sink[@node_ref = 'n2']/@runtime_instance"));
            assertEquals("soap_service", doc.selectString("//x:sink[@node_ref = 'n2']/@runtime_type"));
            assertEquals("inter_project_link", doc.selectString("//x:pattern_instance[@pattern_instance_ref = 'p2']/x:pattern_splice/x:sink[@node_ref = 'n3']/@runtime_type"));
            assertEquals("org.h2.Driver", doc.selectString("//x:sink[@node_ref = 'n1' and @runtime_type = 'rdbms']/@runtime_driver"));
        }
    }

    @Test
    public void deploysOneResourceByIdOrName() throws Exception {
        XDocument response = deploy("p2", "n3", "<xfact:resource_deploy><xfact:resource_id>res_style</xfact:resource_id></xfact:resource_deploy>");
        assertEquals("deploy_other_resource_success", response.selectString("//x:xgen_report/x:message/x:id"));
        assertTrue(new File(patterns, "billing/biller/style.xsl").isFile());
        deploy("p1", "n1", "<xfact:resource_deploy><xfact:resource_name>lookup.xml</xfact:resource_name></xfact:resource_deploy>");
        assertTrue(new File(patterns, "orders/receiver/lookup.xml").isFile());
        response = deploy("p1", "n1", "<xfact:resource_deploy><xfact:resource_name>none.xml</xfact:resource_name></xfact:resource_deploy>");
        assertEquals("false", outcome(response));
        assertTrue(response.selectString("//x:outcome/x:message").contains("Unable to find matching resource for this node"));
    }

    @Test
    public void listsCollectionsOfAnXStore() throws Exception {
        XDocument collections = new XStoreInterface(agent, "mvc-xstore-xstore_entry-controller")
                .listCollections("blueprints", new RequestIdentification());
        collections.addNamespace("xs", "http://www.ixteza.com/xstore");
        assertNotNull(collections.selectSingleNode("/xs:index/xs:entry[@name = 'common']"));
        assertNotNull(collections.selectSingleNode("/xs:index/xs:entry[@name = 'alice/mvc/proj/patterns']"));
    }
}
