/*
 * Stand-in for the platform's part in running an engine; not the platform's code.
 */
package com.ixteza.xplatform;

import com.ixteza.engine.Engine;
import com.ixteza.utils.RequestIdentification;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xagent.XAgentCallback;

import java.io.File;
import java.io.PrintStream;

/**
 * Loads an engine by class name, runs it on a message file and prints the response.
 * <p>
 * Arguments: &lt;engine class&gt; &lt;logicsheet file or -&gt; &lt;message file&gt; [action].
 * Settings: xplatform.xstore (the folder of xstores), xplatform.agent.home,
 * xplatform.agent.name and xplatform.log.level.
 */
public class EngineRunner {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: EngineRunner <engine class> <logicsheet file or -> <message file> [action]");
            System.exit(2);
        }
        XPlatformCallback platform = new XPlatformCallback(new File(System.getProperty("xplatform.xstore", "xstore")),
                new File(System.getProperty("xplatform.agent.home", ".")));
        XAgentCallback agent = new XAgentCallback(System.getProperty("xplatform.agent.name", "agent"),
                System.getProperty("xplatform.agent.home", "."), platform);
        XDocument logicsheet = args[1].equals("-") ? new XDocument() : new XDocument(new File(args[1]));
        run(args[0], logicsheet, new XDocument(new File(args[2])), args.length > 3 ? args[3] : null, agent, System.out);
    }

    /**
     * Loads the engine, initialises it, runs it on the message, prints the response where out is
     * given, then frees the engine.
     */
    public static XDocument run(String engineClass, XDocument logicsheet, XDocument msg, String action,
            XAgentCallback agent, PrintStream out) throws ReflectiveOperationException {
        Engine engine = (Engine) Class.forName(engineClass).getDeclaredConstructor().newInstance();
        engine.init(logicsheet, agent);
        XDocument response = new XDocument();
        try {
            engine.execute(new RequestIdentification(), msg, response, action);
            if (out != null) {
                out.println(response);
            }
        } finally {
            engine.freeEngine();
        }
        return response;
    }
}
