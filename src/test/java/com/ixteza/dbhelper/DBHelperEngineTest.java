package com.ixteza.dbhelper;

import static org.junit.Assert.assertEquals;

import com.ixteza.EngineHarness;
import com.ixteza.utils.FileIO;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xagent.XAgentCallback;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBHelperEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private XAgentCallback agent;

    /** Points node n1 of pattern p1 at an H2 database that its script fills with two tables. */
    @Before
    public void setUp() throws Exception {
        FileIO.copyDirectory(new File("src/test/resources/xstore"), new File(tmp.getRoot(), "xs"), true);
        agent = EngineHarness.agent(new File(tmp.getRoot(), "xs"), tmp.getRoot());
        String url = "jdbc:h2:mem:demo;INIT=RUNSCRIPT FROM '" + new File("src/test/resources/db/demo.sql").getAbsolutePath() + "'";
        EngineHarness.run("com.ixteza.deploy.DeployEngine", null,
                "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xfact=\"http://www.ixteza.com/xfactory\">"
                + "<soap:Header><xfact:project_details><xfact:user>alice</xfact:user><xfact:product>mvc</xfact:product>"
                + "<xfact:blueprint_location>alice/mvc</xfact:blueprint_location><xfact:project>proj</xfact:project>"
                + "</xfact:project_details></soap:Header><soap:Body><xfact:deploy><xfact:request><xfact:deploy_details>"
                + "<xfact:deploy_location>" + tmp.getRoot() + "/runtime</xfact:deploy_location>"
                + "<xfact:morphyc_location>" + tmp.getRoot() + "/morphyc.xml</xfact:morphyc_location>"
                + "<xfact:pattern_id>p1</xfact:pattern_id><xfact:node_id>n1</xfact:node_id></xfact:deploy_details>"
                + "<xfact:rdbms_deploy><xfact:driver>org.h2.Driver</xfact:driver><xfact:url>" + url + "</xfact:url>"
                + "<xfact:username>sa</xfact:username><xfact:password></xfact:password></xfact:rdbms_deploy>"
                + "</xfact:request></xfact:deploy></soap:Body></soap:Envelope>", agent);
    }

    private XDocument request(String action, String connection, String table) throws Exception {
        return EngineHarness.run("com.ixteza.dbhelper.DBHelperEngine", null, "<dbhelper_request><action>" + action
                + "</action><user>alice</user><connection>" + connection + "</connection><table_name>" + table
                + "</table_name></dbhelper_request>", agent);
    }

    @Test
    public void listsTables() throws Exception {
        XDocument tables = request("list_tables", "mvc-proj-p1-n1", "");
        assertEquals(2, tables.selectNodeList("/tables/table[@name = 'CUSTOMER' or @name = 'ORDERS']").getLength());
        assertEquals(2, tables.selectNodeList("/tables/table").getLength());
    }

    @Test
    public void listsColumnsThroughTheAgentsStylesheet() throws Exception {
        XDocument columns = request("list_columns", "mvc-proj-p1-n1", "CUSTOMER");
        assertEquals("false", columns.selectString("/columns[@table = 'CUSTOMER']/column[@name = 'NAME']/@nullable"));
        assertEquals(2, columns.selectNodeList("/columns/column").getLength());

        EngineHarness.write(new File(tmp.getRoot(), "agent-FixDBColumnList.xsl"),
                "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:template match=\"/columns\"><fields><xsl:for-each select=\"column\"><field><xsl:value-of select=\"@name\"/></field>"
                + "</xsl:for-each></fields></xsl:template></xsl:stylesheet>");
        columns = request("list_columns", "mvc-proj-p1-n1", "CUSTOMER");
        assertEquals("NAME", columns.selectString("/fields/field[2]"));
    }

    @Test
    public void missingDetailsAreReported() throws Exception {
        assertEquals("Missing connection details", request("list_tables", "", "").selectString("/dbhelper_error/message"));
        assertEquals("Missing table name", request("list_columns", "mvc-proj-p1-n1", "").selectString("/dbhelper_error/message"));
        assertEquals("Unable to find details for this connection",
                request("list_tables", "mvc-proj-p1-n2", "").selectString("/dbhelper_error/message"));
    }
}
