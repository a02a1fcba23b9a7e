package com.ixteza.antcaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixteza.EngineHarness;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xagent.XAgentCallback;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AntCallerEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private XAgentCallback agent;
    private File buildFile;

    @Before
    public void setUp() throws Exception {
        agent = EngineHarness.agent(tmp.getRoot(), tmp.getRoot());
        buildFile = new File(tmp.getRoot(), "build.xml");
        EngineHarness.write(buildFile, "<project name=\"demo\" default=\"hello\">"
                + "<target name=\"hello\"><echo message=\"Hello ${who}\"/></target>"
                + "<target name=\"other\"><echo message=\"Other ${who}\"/></target>"
                + "<target name=\"broken\"><fail message=\"deliberate failure\"/></target></project>");
    }

    private XDocument build(String file, String target) throws Exception {
        XDocument response = EngineHarness.run("com.ixteza.antcaller.AntCallerEngine", null,
                "<ant_request xmlns=\"http://www.ixteza.com/xfactory\"><build_file>" + file + "</build_file>"
                + "<target>" + target + "</target><params><param name=\"who\" value=\"World\"/></params></ant_request>", agent);
        response.addNamespace("x", "http://www.ixteza.com/xfactory");
        return response;
    }

    @Test
    public void runsTheNamedOrDefaultTargetWithParams() throws Exception {
        XDocument response = build(buildFile.getPath(), "");
        assertEquals("true", response.selectString("/x:ant_response/x:successful"));
        assertEquals("hello", response.selectString("//x:entry[x:msg = 'Hello World']/x:target"));

        response = build(buildFile.getPath(), "other");
        assertEquals("true", response.selectString("/x:ant_response/x:successful"));
        assertEquals("other", response.selectString("//x:entry[x:msg = 'Other World']/x:target"));
        assertEquals(null, response.selectString("//x:entry[x:msg = 'Hello World']"));
    }

    @Test
    public void failingBuildReportsTheException() throws Exception {
        XDocument response = build(buildFile.getPath(), "broken");
        assertEquals("false", response.selectString("/x:ant_response/x:successful"));
        assertTrue(response.selectString("//x:entry[x:task = 'fail']/x:exception").contains("deliberate failure"));
    }

    @Test
    public void missingBuildFileAndUnknownTarget() throws Exception {
        XDocument response = build(new File(tmp.getRoot(), "none.xml").getPath(), "");
        assertEquals("Ant build file could not be found", response.selectString("/x:ant_response/x:message"));
        response = build(buildFile.getPath(), "nosuch");
        assertEquals("false", response.selectString("/x:ant_response/x:successful"));
        assertEquals("Specified build file does not define target nosuch", response.selectString("/x:ant_response/x:message"));
        assertFalse(response.toString().contains("<detail"));
    }
}
