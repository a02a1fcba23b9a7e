/*
 * Stand-in for the platform's HTTP gateway servlet; not the platform's code. It runs the gateway
 * plug-ins around each request, and the platform's step is a stand-in for the studio's export
 * agent alone.
 */
package com.ixteza.xgate;

import com.ixteza.utils.FileIO;
import com.ixteza.utils.xml.XDocument;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;

/**
 * Turns each request's parameters into an attributes document, calls each plug-in's
 * processInput, does the platform's step, calls processOutput and writes the output document
 * unless a plug-in set it to null. The plug-in classes are named, comma separated, by the init
 * parameter "plugins"; the xstore folder by the setting xplatform.xstore.
 */
public class HTTP2Java extends HttpServlet {

    private static final String XGATE_NS = "http://www.ixteza.com/xgate";

    private final List<XGatePlugin> plugins = new ArrayList<XGatePlugin>();

    public void init() throws ServletException {
        String names = getInitParameter("plugins");
        try {
            for (String name : names == null ? new String[0] : names.split(",")) {
                plugins.add((XGatePlugin) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
            }
        } catch (ReflectiveOperationException e) {
            throw new ServletException(e);
        }
    }

    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        XDocument input = new XDocument("<xg:attributes xmlns:xg=\"" + XGATE_NS + "\"/>");
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
            for (String value : parameter.getValue()) {
                Element attribute = input.getDocument().createElementNS(XGATE_NS, "xg:attribute");
                attribute.setAttributeNS(XGATE_NS, "xg:name", parameter.getKey());
                attribute.setTextContent(value);
                input.getRootNode().appendChild(attribute);
            }
        }
        for (XGatePlugin plugin : plugins) {
            plugin.processInput(input, request, response);
        }
        XDocument output = platformStep(input);
        for (XGatePlugin plugin : plugins) {
            plugin.processOutput(output, request, response);
        }
        if (output.getDocument() != null) {
            response.setContentType("text/xml");
            response.getWriter().write(output.toString());
        }
    }

    /**
     * The studio's export agent: for export_instance, copies the blueprints xstore's folder named
     * by project_name into the folder that export_path names.
     */
    private XDocument platformStep(XDocument input) {
        input.addNamespace("xg", XGATE_NS);
        String action = input.selectString("/xg:attributes/xg:attribute[@xg:name = 'main_action']");
        String outcome = "success";
        if ("export_instance".equals(action)) {
            File xstore = new File(System.getProperty("xplatform.xstore", "xstore"), "blueprints");
            String project = input.selectString("/xg:attributes/xg:attribute[@xg:name = 'project_name']");
            String exportPath = input.selectString("/xg:attributes/xg:attribute[@xg:name = 'export_path']");
            try {
                FileIO.copyDirectory(new File(xstore, String.valueOf(project)), new File(String.valueOf(exportPath)), true);
            } catch (IOException e) {
                outcome = "fail";
            }
        }
        return new XDocument("<response><outcome>" + outcome + "</outcome></response>");
    }

    /** Starts the gateway in Jetty on the port (0 for a free one), with sessions on. */
    public static Server start(int port, String plugins) throws Exception {
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ServletHolder holder = new ServletHolder(new HTTP2Java());
        holder.setInitParameter("plugins", plugins);
        context.addServlet(holder, "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    /** Arguments: &lt;port&gt; &lt;plug-in classes, comma separated&gt;. */
    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "").join();
    }
}
