package com.ixteza.prettyprint;

import com.ixteza.engine.Engine;
import com.ixteza.utils.RequestIdentification;
import com.ixteza.utils.StringUtils;
import com.ixteza.utils.xml.DOMSerializer;
import com.ixteza.utils.xml.DOMUtils;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xagent.XAgentCallback;
import com.ixteza.xlog.XLog;
import com.ixteza.xplatform.XPlatformException;

import java.io.IOException;

/**
 * Produce pretty formatted XML output.
 */
public class PrettyPrintEngine implements Engine
{
	/** xAgent callback */
	private XAgentCallback callback;

	/** xLog object */
	private XLog log;

	/** DOM serializer to serialize the DOM */
    private DOMSerializer ds;

	/**
	 * Initialises the Engine.  Called by execution broker.
	 *
	 * @param logicsheet XDocument encapsulating logicsheet for this
	 * Engine.
	 *
	 * @param callback xAgentCallback for querying properties.
	 */
	public void init
		(
		XDocument logicsheet, 
		XAgentCallback callback
		) 
	{
		this.callback = callback;
		log = callback.getXPlatformCallback().getXLog();
		this.ds = DOMUtils.getSpecificSerializer();
		this.ds.setXmlDeclarationOutput(false);
		this.ds.setLineSeparator("\n");
		this.ds.setIndent("    ");
		this.ds.setPrettyPrint(true);
        log.debug(callback.getXAgentName(), "CustomEngine.PrettyPrint.EngineInitialised");
	}

	/** Executes the Engine core processing.
	 *
	 * @param requestID request identification
	 *
	 * @param msg XDocument encapsulating the SOAP message used as input.
	 *
	 * @param response XDocument encapsulating the constructed reply.
	 *
	 * @param action URI specifying the SOAP action.
	 */
	public void execute
		(
		RequestIdentification requestID, 
		XDocument msg, 
		XDocument response, 
		String action
		)
	{
	    // get the XML String
	    String xmlString = DOMUtils.getText(msg.getRootNode());
	    XDocument temp;

	    try
	    {
	        temp = new XDocument(xmlString);
	    } catch (XPlatformException xpe) {
            log.error(callback.getXAgentName(), "CustomEngine.PrettyPrint.InvalidXMLString", xpe, requestID);
            XDocument errorResp = new XDocument("<error>Invalid XML String: " + StringUtils.escapeXMLCharacters(String.valueOf(xpe.getMessage())) + "</error>");
            response.setDocument(errorResp.getDocument());
            return;
        } 
	    
	    try
	    {
    	    // serialize to get the pretty printed xml string
    	    String prettyPrinted = this.ds.serialize(temp.getRootNode());
            if (prettyPrinted.charAt(prettyPrinted.length() -1) == '\n')
            {
                // strip the final newline char
                prettyPrinted = prettyPrinted.substring(0, prettyPrinted.length() - 1);
            }
            XDocument resp = new XDocument("<pretty_print_output/>");
            DOMUtils.setText(resp.getRootNode(), prettyPrinted);
            response.setDocument(resp.getDocument());
	    } catch (IOException ioe) {
            log.error(callback.getXAgentName(), "CustomEngine.PrettyPrint.SerializeError", ioe, requestID);
            XDocument errorResp = new XDocument("<error>Serialization Error: " + ioe.getMessage() + "</error>");
            response.setDocument(errorResp.getDocument());
        } 
	}

	/** Free resources used by the engine.
	 */
	public void freeEngine()
	{
        // Do nothing
	}
}
