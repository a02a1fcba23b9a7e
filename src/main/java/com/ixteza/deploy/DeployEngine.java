/*
 * Handles deploy requests through an engine lifecycle: init stores the agent callback and log and
 * creates the XStore and XDE interfaces, so it must run before execute. Each execute call builds a
 * fresh DataManager, RequestDetail, DeployReport and DeployProcessor, and dispatches on the
 * requested deploy level. It then replaces the response document with a SOAP envelope that states
 * success or failure and carries the deploy report.
 */
package com.ixteza.deploy;

import com.ixteza.engine.Engine;
import com.ixteza.utils.RequestIdentification;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xagent.XAgentCallback;
import com.ixteza.xlog.XLog;

public class DeployEngine implements Engine {

	private XAgentCallback callback;
	private XLog log;
	
	private XStoreInterface xstore;
	private XDEInterface xde;
	
	public DeployEngine() {
	
	}
	
	public void init(XDocument logicsheet, XAgentCallback callback) {
		this.callback = callback;
		// The log is taken from the callback, so a null callback fails here before any interface
		// is created.
		this.log = this.callback.getXPlatformCallback().getXLog();
		
		// Create the XStore interface
		String xstoreNode = "mvc-xstore-xstore_entry-controller";
		xstore = new XStoreInterface(this.callback, xstoreNode);
		
		// Create the XDE interface
		xde = new XDEInterface(this.callback);
		
		this.log.debug(this.callback.getXAgentName(), "CustomEngine.Deploy.EngineInitialised");
	}
	
	public void execute(RequestIdentification requestID, XDocument msg,
								XDocument response, String action) {
								
		// A new DataManager per request means its constructor fetches the xstore list on every
		// execute, and its document cache lasts for only one request.
		DataManager dm = new DataManager(xstore, xde, requestID);
		RequestDetail requestDetails = new RequestDetail(msg, dm);
		
		// The report is shared with the processor and embedded in both responses, so entries added
		// before an exception still reach the caller.
		DeployReport report = new DeployReport();
		
		DeployProcessor processor = new DeployProcessor(dm, requestDetails, this.callback, report, requestID);
		
		try {
			// Level 1 deploys the whole project, level 2 a single pattern, anything else a single node
			if (requestDetails.getDeployLevel() == RequestDetail.DEPLOY_LEVEL_PROJECT) {
				processor.deployProject();
			} else if (requestDetails.getDeployLevel() == RequestDetail.DEPLOY_LEVEL_PATTERN) {
				processor.deployPattern(requestDetails.getPatternID());
			} else {
				processor.deployNode(requestDetails.getPatternID(), requestDetails.getNodeID());
			}
			
			// Finish off the deploy process
			processor.finishDeploy();
			
			// Return the success message along with the deploy report.
			StringBuffer sb = new StringBuffer();
			sb.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"");
			sb.append(" xmlns=\"http://www.ixteza.com/xfactory\">");
			sb.append("<SOAP-ENV:Body>");
			sb.append("<deploy>");
			sb.append("<response>");
			sb.append("<outcome>");
			sb.append("<successful>true</successful>");
			sb.append("<message>Successfully completed deploy operation.</message>");
			sb.append("</outcome>");
			// getReport closes the xgen_report element, and the text is appended as raw markup
			// without escaping.
			sb.append(report.getReport());
			sb.append("</response>");
			sb.append("</deploy>");
			sb.append("</SOAP-ENV:Body>");
			sb.append("</SOAP-ENV:Envelope>");
			this.log.debug(this.callback.getXAgentName(), "CustomEngine.Deploy.Finished", requestID);
			
			response.setDocument(new XDocument(sb.toString()).getDocument());
		} catch (Exception e) {
			this.log.error(this.callback.getXAgentName(), "CustomEngine.Deploy.Error", e, requestID);
			
			// Return failure if the deploy process could not be completed because of an exception.
			StringBuffer sb = new StringBuffer();
			sb.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"");
			sb.append(" xmlns=\"http://www.ixteza.com/xfactory\">");
			sb.append("<SOAP-ENV:Body>");
			sb.append("<deploy>");
			sb.append("<response>");
			sb.append("<outcome>");
			sb.append("<successful>false</successful>");
			sb.append("<message>Unable to complete deploy operation: ");
			// The exception text is placed inside an element, so markup characters must be escaped
			// or the XDocument parse below would fail.
			sb.append(escapeXml(e.getMessage()));
			sb.append(". Please see the logs for more details.</message>");
			sb.append("</outcome>");
			sb.append(report.getReport());
			sb.append("</response>");
			sb.append("</deploy>");
			sb.append("</SOAP-ENV:Body>");
			sb.append("</SOAP-ENV:Envelope>");
			
			response.setDocument(new XDocument(sb.toString()).getDocument());
		}
	}
	
	/**
	 * Escapes markup characters so the text can be placed inside an XML element.
	 */
	private static String escapeXml(String text) {
		// Exception messages may be null, which becomes the literal word null in the message.
		if (text == null) {
			return "null";
		}
		// Ampersands are replaced first so entities made by the later replacements are not escaped
		// again, e.g. "a<b&c" becomes "a&lt;b&amp;c".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	// Unimplemented method stub as required by the Engine interface
	public void freeEngine() {
		
	}

}
