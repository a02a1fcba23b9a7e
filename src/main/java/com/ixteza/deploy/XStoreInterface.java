package com.ixteza.deploy;

import com.ixteza.utils.RequestIdentification;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xagent.XAgentCallback;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathFactory;
import com.ixteza.xplatform.XPlatformCallback;

/**
 * The xStore interface exposes the appropriate xStore service functionality to other
 * parts of the xDE application.
 * 
 */
public class XStoreInterface {
	
	private static final String XSTORE_ACTION = "Invoke";
	private static final String SUCCESS_OUTCOME = "success";
	
	private String xstoreNodeID;
	
	private XPlatformCallback xpc;
	
	//XPath queries needed for processing feedback from service
	private XPath getResponseContent;
	private XPath checkResponseOutcome;
	
	public XStoreInterface(XAgentCallback callback, String xstoreNodeID) {
		// Assign the appropriate xStore node ID that should be used to forward requests to
		this.xstoreNodeID = xstoreNodeID;
		
		// Get the callback interface to xPlatform
		this.xpc = callback.getXPlatformCallback();
		
		//Initialise xpaths
		XPathFactory xpf = XPathFactory.newInstance();
		xpf.addNamespace("xstore", "http://www.ixteza.com/xstore");
		getResponseContent = xpf.newXPath("/xstore:xstore/xstore:content/*");
		checkResponseOutcome = xpf.newXPath("/xstore:xstore/xstore:response/xstore:outcome");
		
	}
	
	/**
	 * List the xstores available
	 * 
	 */
	public XDocument listXStores(RequestIdentification requestID) {
		
		// Build up the request for the service
		String xstoreListRequest = "<xstore xmlns=\"http://www.ixteza.com/xstore\">"
			+ "<query><action>list</action></query><content/></xstore>";
		
		XDocument request = new XDocument(xstoreListRequest);
		XDocument response = new XDocument();
        
        // Make the request to the service
		Object[] params = {request, response};
        xpc.serviceRequest(xstoreNodeID, XSTORE_ACTION, params, requestID);
		
		return new XDocument(getResponseContent.selectSingleNode(response.getRootNode())); 
		
	}
	
	/**
	 * Get the list of collections for the given xstore
	 * 
	 */
	public XDocument listCollections(String xstore, RequestIdentification requestID) {
		
		StringBuffer sb = new StringBuffer();
		sb.append("<xstore xmlns=\"").append("http://www.ixteza.com/xstore").append("\">");
		sb.append("<query>");
		sb.append("<action>list</action>");
		sb.append("<xstore_name>").append(xstore).append("</xstore_name>");
		sb.append("</query><content/></xstore>");
		
		XDocument request = new XDocument(sb.toString());
		XDocument response = new XDocument();
        
        // Make the request to the service
		Object[] params = {request, response};
        xpc.serviceRequest(xstoreNodeID, XSTORE_ACTION, params, requestID);
		
		return new XDocument(getResponseContent.selectSingleNode(response.getRootNode())); 
		
	}
	
	/**
	 * Get the list of documents for the given xstore and collection
	 * 
	 */
	public XDocument listDocuments(String xstore, String collection, RequestIdentification requestID) {
		
		StringBuffer sb = new StringBuffer();
		sb.append("<xstore xmlns=\"").append("http://www.ixteza.com/xstore").append("\">");
		sb.append("<query>");
		sb.append("<action>list</action>");
		sb.append("<xstore_name>").append(xstore).append("</xstore_name>");
		sb.append("<collection_name>").append(collection).append("</collection_name>");
		sb.append("</query><content/></xstore>");
		
		XDocument request = new XDocument(sb.toString());
		XDocument response = new XDocument();
        
        // Make the request to the service
		Object[] params = {request, response};
        xpc.serviceRequest(xstoreNodeID, XSTORE_ACTION, params, requestID);
		
		return new XDocument(getResponseContent.selectSingleNode(response.getRootNode())); 
		
	}
	
	/**
	 * Retrieve the document specified from the xstore. A document object will
	 * be returned. The retrieved document will be inserted into the content
	 * element as defined by the specific xstore XML schema.
	 */
	public XDocument getDocument(String xstore, String collection, String document, RequestIdentification requestID) {
		
		StringBuffer sb = new StringBuffer();
		sb.append("<xstore xmlns=\"").append("http://www.ixteza.com/xstore").append("\">");
		sb.append("<query>");
		sb.append("<action>read</action>");
		sb.append("<xstore_name>").append(xstore).append("</xstore_name>");
		sb.append("<collection_name>").append(collection).append("</collection_name>");
		sb.append("<document_name>").append(document).append("</document_name>");
		sb.append("</query><content/></xstore>");
		
		XDocument request = new XDocument(sb.toString());
		XDocument response = new XDocument();
        
        // Make the request to the service
		Object[] params = {request, response};
        xpc.serviceRequest(xstoreNodeID, XSTORE_ACTION, params, requestID);
		
		return new XDocument(getResponseContent.selectSingleNode(response.getRootNode())); 
		
	}
	
	/**
	 * Update the document specified in the xstore. The request will return true if the document was
	 * updated and false if the update was unsuccessful.
	 */
	public boolean updateDocument(String xstore, String collection, String document, RequestIdentification requestID, XDocument content) {
		
		StringBuffer sb = new StringBuffer();
		sb.append("<xst:xstore xmlns:xst=\"").append("http://www.ixteza.com/xstore").append("\">");
		sb.append("<xst:query>");
		sb.append("<xst:action>update</xst:action>");
		sb.append("<xst:xstore_name>").append(xstore).append("</xst:xstore_name>");
		sb.append("<xst:collection_name>").append(collection).append("</xst:collection_name>");
		sb.append("<xst:document_name>").append(document).append("</xst:document_name>");
		sb.append("</xst:query><xst:content>").append(content.toString());
		sb.append("</xst:content></xst:xstore>");
		
		XDocument request = new XDocument(sb.toString());
		XDocument response = new XDocument();
        
        // Make the request to the service
		Object[] params = {request, response};
        xpc.serviceRequest(xstoreNodeID, XSTORE_ACTION, params, requestID);
        
        // Make sure we get a successful outcome, and return a boolean depending on the outcome
        if (checkResponseOutcome.selectString(response.getDocument()).equals(SUCCESS_OUTCOME)) {
        	return true;
        } else {
        	return false;
        }
		
	}
	
	/**
	 * Create the document specified in the xstore. The request will return true if the document was
	 * created and false if the creation was unsuccessful.
	 */
	public boolean createDocument(String xstore, String collection, String document, RequestIdentification requestID, XDocument content) {
		
		StringBuffer sb = new StringBuffer();
		sb.append("<xst:xstore xmlns:xst=\"").append("http://www.ixteza.com/xstore").append("\">");
		sb.append("<xst:query>");
		sb.append("<xst:action>create</xst:action>");
		sb.append("<xst:xstore_name>").append(xstore).append("</xst:xstore_name>");
		sb.append("<xst:collection_name>").append(collection).append("</xst:collection_name>");
		sb.append("<xst:new_document_name>").append(document).append("</xst:new_document_name>");
		sb.append("</xst:query><xst:content>").append(content.toString());
		sb.append("</xst:content></xst:xstore>");
		
		XDocument request = new XDocument(sb.toString());
		XDocument response = new XDocument();
        
        // Make the request to the service
		Object[] params = {request, response};
        xpc.serviceRequest(xstoreNodeID, XSTORE_ACTION, params, requestID);
        
        // Make sure we get a successful outcome, and return a boolean depending on the outcome
        if (checkResponseOutcome.selectString(response.getDocument()).equals(SUCCESS_OUTCOME)) {
        	return true;
        } else {
        	return false;
        }
		
	}

}
