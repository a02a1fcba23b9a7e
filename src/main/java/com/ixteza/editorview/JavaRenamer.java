package com.ixteza.editorview;

import com.ixteza.engine.Engine;
import com.ixteza.utils.FileUtils;
import com.ixteza.utils.RequestIdentification;
import com.ixteza.utils.StringUtils;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xagent.XAgentCallback;
import com.ixteza.xlog.XLog;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A simple renamer for Java source files.
 * TODO Java source files have a much more complicated syntax than this allows for.
 * 
 */
public class JavaRenamer implements Engine {

    /**
     * Reference to X$Agent callback
     */
    private XAgentCallback callback;

    /**
     * XLog instance
     */
    private XLog xlog;

    /**
     * XPath to locate the name of the file to rename
     */
    private XPath documentXPath;

    /**
     * XPath to locate the new name to use
     */
    private XPath newNameXPath;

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

        // Initialise the XPath factory
        XPathFactory xpf = XPathFactory.newInstance();
        xpf.addNamespace("fm", "http://www.ixteza.com/formmaker");

        // The XPaths that point to the name of the document and the new name
        documentXPath = xpf.newXPath("/fm:rename_request/fm:file");
        newNameXPath = xpf.newXPath("/fm:rename_request/fm:new_name");

        xlog.debug(callback.getXAgentName(), "CustomEngine.JavaRenamer.Initialised");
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
            // Pick up the details of the file being renamed
            String fileName = documentXPath.selectString(msg.getDocument());
            String newName = newNameXPath.selectString(msg.getDocument());
            String[][] docDebug = { { "Source File", fileName }, { "New Name", newName } };

            if ((fileName == null || fileName.equals(""))
                    || (newName == null || newName.equals(""))) {
                xlog.error(callback.getXAgentName(), "CustomEngine.JavaRenamer.MissingDocumentName",
                        docDebug, requestID);
                errorMessage = "Unable to find the required details in the incoming message";
            } else if (!new File(fileName).exists()) {
                // File doesn't exist, can't continue
                xlog.info(callback.getXAgentName(), "CustomEngine.JavaRenamer.FileDoesNotExist",
                        docDebug, requestID);
                errorMessage = "The file to rename does not exist.";
            } else {
                // Read the existing file into memory
                StringBuffer javaCode = new StringBuffer();
                BufferedReader bufferedReader = new BufferedReader(new FileReader(fileName));
                try {
                    // So long as we have not reached the end of the file keep going
                    for (String line = bufferedReader.readLine(); line != null; line = bufferedReader
                            .readLine()) {
                        // This would be a lot simpler if Java had a readline facility that could return
                        // with the Line Termination
                        javaCode.append(line).append(System.getProperty("line.separator"));
                    }
                } finally {
                    bufferedReader.close();
                }

                // Replace occurrences of the old name with the new name
                String oldName = FileUtils.removeExtension(FileUtils.removeDirectory(fileName));
                String changed = javaCode.toString().replaceAll(
                        new StringBuffer().append("(\\s)(").append(Pattern.quote(oldName)).append(")([\\s(])")
                                .toString(),
                        new StringBuffer().append("$1").append(Matcher.quoteReplacement(FileUtils.removeExtension(newName)))
                                .append("$3").toString());

                // Write the updated Java code
                BufferedWriter out = new BufferedWriter(new FileWriter(FileUtils.makeAbsolute(
                        newName, FileUtils.stripPath(fileName))));
                try {
                    out.write(changed);
                    out.flush();
                } finally {
                    out.close();
                }

                // Finally delete the old name
                if (!new File(fileName).delete()) {
                    errorMessage = "Unable to delete file";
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
            responseXML = "<response xmlns=\"http://www.ixteza.com/formmaker\"><outcome>success</outcome><message>Java file renamed successfully</message></response>";
        } else {
            responseXML = new StringBuffer()
                    .append(
                            "<response xmlns=\"http://www.ixteza.com/formmaker\"><outcome>fail</outcome><message>")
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
        xlog.internal(callback.getXAgentName(), "CustomEngine.JavaRenamer.FreeEngine");
    }
}
