package com.ixteza;

import com.ixteza.utils.xml.XDocument;
import com.ixteza.xagent.XAgentCallback;
import com.ixteza.xplatform.EngineRunner;
import com.ixteza.xplatform.XPlatformCallback;

import java.io.File;

/**
 * Runs engines the way the runner does, on an xstore folder and an agent home of the test's.
 */
public class EngineHarness {

    public static XAgentCallback agent(File xstore, File home) {
        return new XAgentCallback("agent", home.getPath(), new XPlatformCallback(xstore, home));
    }

    /** Runs the engine on the message, with the logicsheet given as XML text or null. */
    public static XDocument run(String engine, String logicsheet, String msg, XAgentCallback agent) throws Exception {
        return EngineRunner.run(engine, logicsheet == null ? new XDocument() : new XDocument(logicsheet),
                new XDocument(msg), null, agent, null);
    }

    /** A logicsheet whose target carries the given params, as name and value pairs. */
    public static String logicsheet(String... params) {
        StringBuffer sb = new StringBuffer("<hy:rulebase xmlns:hy=\"http://www.ixteza.com/xengine\" xmlns:d=\"urn:demo\" "
                + "xmlns:xstore=\"http://www.ixteza.com/xstore\">"
                + "<hy:rule><hy:head><hy:result><hy:target><hy:params>");
        for (int i = 0; i < params.length; i += 2) {
            sb.append("<hy:param name=\"").append(params[i]).append("\">").append(params[i + 1]).append("</hy:param>");
        }
        return sb.append("</hy:params></hy:target></hy:result></hy:head></hy:rule></hy:rulebase>").toString();
    }

    public static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        java.nio.file.Files.writeString(file.toPath(), text);
    }
}
