package com.ixteza.editorview;

import com.ixteza.engine.Engine;
import com.ixteza.utils.RequestIdentification;
import com.ixteza.utils.StringUtils;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xagent.XAgentCallback;
import com.ixteza.xlog.XLog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.NodeList;

/**
 * This is an example of the Custom Agent that allows a user to preview data in an XML/XSLT
 * editor.
 * 
 */
public class EditorView implements Engine {

    /**
     * Constant for the string identifying the <i>XML Spy</i> editor
     */
    private static final String SPY_STRING = "XMLSPY";

    /**
     * Constant for the default editor
     */
    private static final String DEFAULT_STRING = "DEFAULT";

    /**
     * Constant for the string to be used by the cache manager to identify the SpyAppThread
     * object.
     */
    private static final String SPY_APPLICATION_CACHE = "xml_spy_application_object";

    /**
     * Reference to X$Agent callback
     */
    private XAgentCallback callback;

    /**
     * XLog instance
     */
    private XLog xlog;

    /**
     * The editor to use by default.
     */
    private String defaultEditor;

    /**
     * XPath to locate the document to open
     */
    private String documentXPath;

    /**
     * Map detailing the namespaces specified on the logicsheet. 
     */
    private Map namespaceMap;

    /*
     * (non-Javadoc)
     * 
     * @see com.ixteza.engine.Engine#init(com.ixteza.utils.xml.XDocument,
     *      com.ixteza.xagent.XAgentCallback)
     */
    public void init(XDocument logicsheet, XAgentCallback callback) {

        // Save the callback
        this.callback = callback;

        // Obtain the XLog log
        xlog = callback.getXPlatformCallback().getXLog();

        parseLogicsheet(logicsheet);

        xlog.debug(callback.getXAgentName(), "CustomEngine.EditorView.Initialised");
    }

    /**
     * A method to parse the logischeet to extract values that can only be set once at init() time.
     * 
     * @param logicsheet
     *            the logicsheet to parse
     */
    private void parseLogicsheet(XDocument logicsheet) {

        logicsheet.addNamespace("hy", "http://www.ixteza.com/xengine");

        // Set the default editor - XMLSPY, DEFAULT or a command line executable
        defaultEditor = logicsheet
                .selectString("/hy:rulebase/hy:rule/hy:head/hy:result/hy:target/hy:params/hy:param[@name = 'default_editor']");

        // The XPath that points to the name of the document
        documentXPath = logicsheet
                .selectString("/hy:rulebase/hy:rule/hy:head/hy:result/hy:target/hy:params/hy:param[@name = 'document_xpath']");
        xlog.debug(callback.getXAgentName(), "CustomEngine.EditorView.ParseDocumentXPath",
                new String[][] { { "Document XPath", documentXPath } });

        // Pick up the namespaces the logicsheet is using
        namespaceMap = new HashMap();
        NodeList namespaces = logicsheet.selectNodeList("/*/namespace::*");
        for (int i = 0; i < namespaces.getLength(); i++) {
            namespaceMap.put(namespaces.item(i).getLocalName(), namespaces.item(i).getNodeValue());
        }

        xlog.debug(callback.getXAgentName(), "CustomeEngine.EditorView.FoundNamespaces",
                namespaceMap);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ixteza.engine.Engine#execute(com.ixteza.utils.RequestIdentification,
     *      com.ixteza.utils.xml.XDocument, com.ixteza.utils.xml.XDocument, java.lang.String)
     */
    public void execute(RequestIdentification requestID, XDocument msg, XDocument response,
            String action) {
        String errorMessage = null;

        try {
            // Set the namespaces to ensure that the XPath expression works
            msg.setNamespaces(namespaceMap);
            
            // Get the document that needs opening
            String docName = msg.selectString(documentXPath);
            String[][] docDebug = { { "Requested Document", docName } };

            if (docName == null || docName.equals("")) {
                xlog.error(callback.getXAgentName(), "CustomEngine.EditorView.NullDocumentName",
                        requestID);
                errorMessage = "Unable to find document in incoming data";
            }
            // A document name was supplied, so open it in the configured editor.
            else {
                // if proper editor is XMLSpy
                if (defaultEditor.equalsIgnoreCase(SPY_STRING)) {
                    xlog.debug(callback.getXAgentName(), "CustomEngine.EditorView.LoadingFileSpy",
                            docDebug, requestID);

                    // Check to make sure that there is not already a spy app waiting.
                    // We don't want to run the risk of having multiple spy applications open.
                    Object cacheSpyApp = callback.getXPlatformCallback().getCacheManager()
                            .getApplicationCache().getValue(SPY_APPLICATION_CACHE);
                    if (cacheSpyApp == null) {
                        // create spy app thread if one doesn't exist
                        SpyAppThread spyApp = new SpyAppThread("SpyAppThread");
                        callback.getXPlatformCallback().getCacheManager().getApplicationCache()
                                .setValue(SPY_APPLICATION_CACHE, spyApp);
                        spyApp.start();
                        spyApp.loadFile(docName);
                    } else {
                        SpyAppThread spyApp = (SpyAppThread) cacheSpyApp;
                        spyApp.loadFile(docName);
                    }
                }
                // if the editor is DEFAULT, then this code will try and start the editor
                // associated with the .xml or .xsl file type.
                // For this to work, the file type must already be registered with the operating
                // system. If nothing happens, then the file type hasn't been registered or
                // linked with an appropriate editor.
                else if (defaultEditor.equalsIgnoreCase(DEFAULT_STRING)) {

                    try {
                        // Try to load the Desktop class - fails on Java 1.5
                        Class desktopClass = Class.forName("java.awt.Desktop");
                        Method getMethod = desktopClass.getMethod("getDesktop");
                        Object dt = getMethod.invoke(null);
                        Class[] paramType = { Class.forName("java.io.File") };
                        Method editMethod = desktopClass.getMethod("open", paramType);
                        Object[] paramObj = { new File(docName) };
                        if (editMethod != null) {
                            editMethod.invoke(dt, paramObj);
                        }
                    } catch (ClassNotFoundException cnfe) {
                        xlog.warning(callback.getXAgentName(),
                                "CustomEngine.EditorView.DefaultEditorNotAvailable", requestID);
                        errorMessage = new StringBuffer()
                                .append(
                                        "The 'DEFAULT' editor option can only be determined under Java 1.6 or above, but you are using an earlier Java version. \n\nPlease configure a specific editor in the file located in the following directory: ")
                                .append(callback.getXAgentHome()).toString();
                    }
                }
                // User had entered something other than the supported editor, then that might be a
                // command
                // line executable. We will use it to launch the document in the external editor.
                else {
                    // the file name may consist of multiple words (has spaces), so it is passed
                    // to the editor as a single separate argument.
                    StringTokenizer editorTokens = new StringTokenizer(defaultEditor);
                    String[] execArgs = new String[editorTokens.countTokens() + 1];
                    int argIndex = 0;
                    while (editorTokens.hasMoreTokens()) {
                        execArgs[argIndex++] = editorTokens.nextToken();
                    }
                    execArgs[argIndex] = docName;
                    Runtime.getRuntime().exec(execArgs);
                }
            }
        } catch (Exception e) {
            xlog.error(callback.getXAgentName(), "CustomEngine.EditorView.UnexpectedError", e,
                    requestID);
            errorMessage = new StringBuffer()
                    .append("Unexpected error trying to open the requested file: ").append(
                            e.getMessage()).toString();
        }

        // Create an outgoing XDocument from the response string
        String responseXML;

        // Build the message to return to the HDM - inform of problem if error
        if (errorMessage == null) {
            responseXML = "<response xmlns=\"http://www.ixteza.com/xengine\"><outcome>success</outcome><message>Successfully opened the requested file in the external editor</message></response>";
        } else {
            responseXML = new StringBuffer()
                    .append(
                            "<response xmlns=\"http://www.ixteza.com/xengine\"><outcome>fail</outcome><message>")
                    .append(StringUtils.escapeXMLCharacters(errorMessage)).append("</message></response>").toString();
        }

        response.setDocument(new XDocument(responseXML).getDocument());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ixteza.engine.Engine#freeEngine()
     */
    public synchronized void freeEngine() {
        xlog.debug(callback.getXAgentName(), "CustomEngine.EditorView.FreeEngine");
        if (defaultEditor.equalsIgnoreCase(SPY_STRING)) {
            Object spyapp = callback.getXPlatformCallback().getCacheManager().getApplicationCache()
                    .getValue(SPY_APPLICATION_CACHE);
            if (spyapp != null) {
                xlog.debug(callback.getXAgentName(), "CustomEngine.EditorView.SpyQuit");
                ((SpyAppThread) spyapp).quitSpy();
            }
            callback.getXPlatformCallback().getCacheManager().getApplicationCache().removeValue(
                    SPY_APPLICATION_CACHE);
        }
    }
}
