/*
 * Builds SOAP requests that carry a deployment's project details, sends them through the xPlatform
 * callback to one of two fixed service nodes, and returns the response payload as a new document.
 * getFMConfig and getFMApplication each place an empty request element between getSoapWrapperStart
 * and getSoapWrapperEnd, which must be used as a pair because the start leaves Envelope and Body
 * open. The callback is fetched once at construction, and one compiled XPath, shared by both
 * calls, picks the result out of each response.
 */
package com.ixteza.deploy;

import com.ixteza.utils.RequestIdentification;
import com.ixteza.utils.StringUtils;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xagent.XAgentCallback;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathFactory;
import com.ixteza.xplatform.XPlatformCallback;

public class XDEInterface {
	
	private static final String DEFAULT_ACTION = "Invoke";
	/**
	 * Node IDs used as the target of serviceRequest; each public loader is tied to one of them.
	 */
	private static final String FM_CONFIG_NODE = "pxp-XDE_services-load_fm_config-Exposed_Business_Service";
	private static final String FM_APPLICATION_NODE = "pxp-XDE_services-load_fm_application_service-Exposed_Business_Service";
	
	
	private XPlatformCallback xpc;
	
	private XPath getResponseContent;
	
	
	public XDEInterface(XAgentCallback callback) {
		// Get the callback interface to xPlatform
		this.xpc = callback.getXPlatformCallback();
		
		//Initialise xpaths
		XPathFactory xpf = XPathFactory.newInstance();
		xpf.addNamespace("xfact", "http://www.ixteza.com/xfactory");
		xpf.addNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/");
		// Selects children of the response element under any body element, skipping one whose
		// local name is outcome in whatever namespace; given outcome followed by config, the
		// single-node select yields config.
		getResponseContent = xpf.newXPath("/soap:Envelope/soap:Body/*/xfact:response/*[local-name() != 'outcome']");
		
	}
	
	
	/**
	 * Load the FM config using the XDE config loading service
	 * 
	 */
	public XDocument getFMConfig(RequestDetail rd, RequestIdentification requestID) {
		
		// Build up the request for the service
		StringBuffer requestString = new StringBuffer();
		requestString.append(this.getSoapWrapperStart(rd));
		requestString.append("<get_formmaker_config xmlns=\"");
		requestString.append("http://www.ixteza.com/xfactory");
		requestString.append("\"><request/>");
		requestString.append("</get_formmaker_config>");
		requestString.append(this.getSoapWrapperEnd());
		
		
		XDocument request = new XDocument(requestString.toString());
		XDocument response = new XDocument();
        
        // Make the request to the service
		Object[] params = {request, response};
        // The empty response document is passed inside params, and its root is read only after
        // this call returns.
        xpc.serviceRequest(FM_CONFIG_NODE, DEFAULT_ACTION, params, requestID);
		
		// The matched node becomes the root of a new document, so the caller receives the payload
		// without the SOAP envelope.
		return new XDocument(getResponseContent.selectSingleNode(response.getRootNode())); 
		
	}
	
	/**
	 * Load the FM application using the XDE application loading service
	 * 
	 */
	public XDocument getFMApplication(RequestDetail rd, RequestIdentification requestID) {
		
		// Build up the request for the service
		StringBuffer requestString = new StringBuffer();
		requestString.append(this.getSoapWrapperStart(rd));
		requestString.append("<get_formmaker_application xmlns=\"");
		requestString.append("http://www.ixteza.com/xfactory");
		requestString.append("\"><request/>");
		requestString.append("</get_formmaker_application>");
		requestString.append(this.getSoapWrapperEnd());
		
		XDocument request = new XDocument(requestString.toString());
		XDocument response = new XDocument();
        
        // Make the request to the service
        Object[] params = {request, response};
        xpc.serviceRequest(FM_APPLICATION_NODE, DEFAULT_ACTION, params, requestID);
		
		return new XDocument(getResponseContent.selectSingleNode(response.getRootNode()));
		
	}
	
	
	public String getSoapWrapperStart(RequestDetail rd) {
	
		StringBuffer sb = new StringBuffer();
		sb.append("<soap:Envelope xmlns:soap=\"");
		sb.append("http://schemas.xmlsoap.org/soap/envelope/");
		sb.append("\"><soap:Header>");	
		sb.append("<project_details xmlns=\"");
		sb.append("http://www.ixteza.com/xfactory");
		sb.append("\">");
		sb.append("<user>");
		// String.valueOf turns a null field into the text "null" instead of throwing, and the
		// value is escaped before it becomes element text.
		sb.append(StringUtils.escapeXMLCharacters(String.valueOf(rd.getUsername())));
		sb.append("</user>");
		sb.append("<product>");
		sb.append(StringUtils.escapeXMLCharacters(String.valueOf(rd.getProduct())));
		sb.append("</product>");
		sb.append("<blueprint_location>");
		sb.append(StringUtils.escapeXMLCharacters(String.valueOf(rd.getBlueprintLocation())));
		sb.append("</blueprint_location>");
		sb.append("<project>");
		sb.append(StringUtils.escapeXMLCharacters(String.valueOf(rd.getProjectID())));
		sb.append("</project>");
		sb.append("<project_name>");
		sb.append(StringUtils.escapeXMLCharacters(String.valueOf(rd.getProjectName())));
		sb.append("</project_name>");
		sb.append("</project_details>");
		// The Header is closed here but Body is left open for the caller's payload, so
		// getSoapWrapperEnd must be appended afterwards to close Body and Envelope.
		sb.append("</soap:Header><soap:Body>");
		
		return sb.toString();
		
	}
	
	
	public String getSoapWrapperEnd() {
		return "</soap:Body></soap:Envelope>";
	}
	

}
