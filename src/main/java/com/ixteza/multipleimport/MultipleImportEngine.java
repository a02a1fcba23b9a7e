package com.ixteza.multipleimport;

import com.ixteza.engine.Engine;
import com.ixteza.utils.RequestIdentification;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xagent.XAgentCallback;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathFactory;

/**
 * A simple engine to enable an import of ZIP files using the XMLInstance add new instance utility.
 * 
 */
public class MultipleImportEngine implements Engine {

    /**
     * Handle on the XAgent.
     */
    private XAgentCallback xagent;

    /**
     * XPath processor to extract the path to the file to be added. 
     */
    private XPath getDocument;

    /**
     * XPath processor to extract the reference to the X$Store.
     */
    private XPath getXStoreID;

    /**
     * XPath processor to extract the reference to the collection to use in the X$Store.
     */
    private XPath getCollectionID;

    /**
     * Reference to the XML Generator node in the XML Instance logicsheet. This is used to start the
     * upload process if no files currently exist to continue with.
     */
    private String xstoreNodeID;

    /**
     * Method called to allow processing to be initialised.
     * 
     * @param logicsheet  The logicsheet for the node that this engine processor is installed at
     * @param callback    The callback handle to the X$Agent
     */
    public void init(XDocument logicsheet, XAgentCallback callback) {

        // Hang on the the handle on the XAgent
        xagent = callback;

        parseLogicsheet(logicsheet);
    }

    /**
     * A method to parse the logischeet to extract values that can only be set once at init() time.
     * 
     * @param logicsheet  The logicsheet to parse
     */
    private void parseLogicsheet(XDocument logicsheet) {

        logicsheet.addNamespace("hy", "http://www.ixteza.com/xengine");

        // Get the xstore ID of the node which will do the import. This is used if a new import is
        // required, in which case an XML generator has to be called
        xstoreNodeID = logicsheet
                .selectString("/hy:rulebase/hy:rule/hy:head/hy:result/hy:target/hy:params/hy:param[@name = 'xstore_node_id']");

        // Get the user specified XPath expressions
        String docXP = logicsheet
                .selectString("/hy:rulebase/hy:rule/hy:head/hy:result/hy:target/hy:params/hy:param[@name = 'document_location']");
        String xstIdXP = logicsheet
                .selectString("/hy:rulebase/hy:rule/hy:head/hy:result/hy:target/hy:params/hy:param[@name = 'xstore_id_location']");
        String colIdXP = logicsheet
                .selectString("/hy:rulebase/hy:rule/hy:head/hy:result/hy:target/hy:params/hy:param[@name = 'collection_id_location']");

        // Make these XPath calls quick when they are executed at document processing time
        XPathFactory xpf = XPathFactory.newInstance();
        xpf.setNamespacePrefix(logicsheet.getRootNode());
        getDocument = xpf.newXPath(docXP);
        getXStoreID = xpf.newXPath(xstIdXP);
        getCollectionID = xpf.newXPath(colIdXP);
    }


    /**
     * Method called to execute the processing for this engine. This is done at document processing
     * time.
     * 
     * @param requestID  Identification used to relate log messages to the request identified, so 
     *                   that the debug for a specific request can be found in a log file
     * @param msg        The XDocument supplied for processing by this engine
     * @param response   The document to hold the response from this porcessor. This should be 
     *                   complete so it can be sent to the exchange. 
     * @param action     The action requested
     */
    public void execute(RequestIdentification requestID, XDocument msg,
                        XDocument response, String action) {

        // New instance of the UploadController. This contains all the methods necessary for doing
        // the file upload.
        UploadController uc = new UploadController(xagent, xstoreNodeID);

        // Read the content of the incoming message using the specified XPath expressions.
        String xstoreID = getXStoreID.selectString(msg.getRootNode());
        String collID = getCollectionID.selectString(msg.getRootNode());
        XDocument status = new XDocument(getDocument.selectSingleNode(msg.getRootNode()));
        status.addNamespace("xstore", "http://www.ixteza.com/xstore");

        // Declare variable to hold the result of the processing
        XDocument output;

        // See if this is an initial request which needs the selected file to be handled, otherwise
        // this is the second time we've been called and the result of the thing just uploaded has
        // been provided. The 'exists' status is used to identify this - it gets added by the 
        // call to the xstore/status service.
        if (status.selectSingleNode("/xstore:import_details/xstore:files/xstore:file[@status = 'exists']") != null) {

            // this is a second call, so continue the processing
            output = uc.continueUploadProcess(status, xstoreID, collID, requestID);

        } else {

            // this is the first call, so begin the processing
            output = uc.startUploadProcess(status, xstoreID, collID, requestID);
        }

        // Set the result of the routine to the response document for return to the exchange
        response.setDocument(output.getDocument());
    }


    /**
     * Called by platform to allow for freeing of resources.
     * Simply required to meet the terms of the interface.
     */
    public void freeEngine() {
      // Nothing to do
    }
}
