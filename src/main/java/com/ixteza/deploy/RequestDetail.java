package com.ixteza.deploy;

import com.ixteza.utils.FileUtils;
import com.ixteza.utils.xml.DOMUtils;
import com.ixteza.utils.xml.XDocument;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

public class RequestDetail {
	
	public static final int DEPLOY_LEVEL_PROJECT = 1;
	public static final int DEPLOY_LEVEL_PATTERN = 2;
	public static final int DEPLOY_LEVEL_NODE = 3;
	
	public static final int NODE_DEPLOY_BASIC = 0;
	public static final int NODE_DEPLOY_WEB_APP = 1;
	public static final int NODE_DEPLOY_WEB_SERVICE = 2;
	public static final int NODE_DEPLOY_WEB_SERVICE_PROXY = 3;
	public static final int NODE_DEPLOY_INTER_PROJECT_PROXY = 4;
	public static final int NODE_DEPLOY_RESOURCE = 5;
	public static final int NODE_DEPLOY_RDBMS = 6;
	
	public static final int SERVICE_TYPE_SOAP = 1;
	public static final int SERVICE_TYPE_HTTP = 2;
	
	private String projectName;
	private String projectID;
	private String username;
	private String product;
	private String blueprintLocation;
	
	private String patternID;
	
	private String nodeID;
	
	private int deployLevel;
	
	private int nodeDeployType = NODE_DEPLOY_BASIC;
	
	private String webserverLocation;
	
	private String serviceURI;
	
	private String serviceType;
	
	private String httpHdr;
	
	private String targetNode;
	
	private String resourceId;
	
	private String resourceName;
	
	private Map rdbmsDetails;
	
	private String baseLocation;
	
	private String morphycLocation;
	
	private boolean configUpdated;
	

	/**
	 * This constructor is used to process the deployment request and extract
	 * the relevant information. It will also check that the relevant location
	 * details are recorded against the project. If the locations defined in the
	 * request does not match what is listed against the project, an entry will
	 * be added for them - the project record is updated.
	 * 
	 * @param request
	 */
	public RequestDetail(XDocument request, DataManager dm) {
		
		// Add the required namespaces to the document
		request.addNamespace("xfact", "http://www.ixteza.com/xfactory");
		request.addNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/");
		// Set the project details
		setProjectDetails(request);
		// Get the project configuration
		XDocument projectConfig = this.getProjectConfig(dm);
		// Set the deploy level
		setDeployLevel(request);
		// Set the node deployment options
		setNodeDeployOptions(request, projectConfig);
		// Set the deployment locations
		setDeployLocations(request, projectConfig);
		// Only update the project configuration if it has changed and the request
		// does not set update_config to false
		if (this.configUpdated) {
			Node updateConfigNode = request.selectSingleNode("/soap:Envelope/soap:Body/xfact:deploy/xfact:request/xfact:deploy_details/@update_config[. = 'false']");
			if (updateConfigNode == null) //update_config absent or true in request
				dm.updateDocument((this.blueprintLocation + "/" + projectID + "/application"), "xgen_config.xml", projectConfig, false);
		}
		
	}	
	
	protected RequestDetail(){}

	private void setProjectDetails(XDocument req) {
		// Get the project details
		this.projectName = req.selectString("/soap:Envelope/soap:Header/xfact:project_details/xfact:project_name");
		this.projectID = req.selectString("/soap:Envelope/soap:Header/xfact:project_details/xfact:project");
		this.username = req.selectString("/soap:Envelope/soap:Header/xfact:project_details/xfact:user");
		this.product = req.selectString("/soap:Envelope/soap:Header/xfact:project_details/xfact:product");
		this.blueprintLocation = req.selectString("/soap:Envelope/soap:Header/xfact:project_details/xfact:blueprint_location");
		//Default to project ID if project name not specified
		if (this.projectName == null) this.projectName = this.projectID;
	}
	
	private XDocument getProjectConfig(DataManager dm) {
		XDocument projConf = dm.getDocument((this.blueprintLocation + "/" + projectID + "/application"), "xgen_config.xml");
		if (projConf == null || projConf.getRootNode() == null) {
			//Generate default configuration using common config, but update with specific locations
			XDocument baseConf = dm.getDocument("common", "config.xml");
			baseConf.addNamespace("xfact", "http://www.ixteza.com/xfactory");
			Node rl = baseConf.selectSingleNode("/xfact:config/xfact:runtime_location");
			DOMUtils.setText(rl, (DOMUtils.getText(rl) + "/" + this.username));
			Node ml = baseConf.selectSingleNode("/xfact:config/xfact:morphyc_location");
			DOMUtils.setText(ml, (DOMUtils.getText(ml) + "/" + this.projectName + "_morphyc.xml"));			
			Node wl = baseConf.selectSingleNode("/xfact:config/xfact:webserver_location");
			DOMUtils.setText(wl, (DOMUtils.getText(wl) + "/" + this.projectName));
			Node wu = baseConf.selectSingleNode("/xfact:config/xfact:webserver_url");
			DOMUtils.setText(wu, (DOMUtils.getText(wu) + "/" + this.projectName));
			
			projConf = new XDocument(baseConf.getDocument());
			
			//Now write baseConf into a project configuration file
			dm.updateDocument((this.blueprintLocation + "/" + projectID + "/application"), "xgen_config.xml", projConf, true);
			
		}
		//Add namespaces
		projConf.addNamespace("xfact", "http://www.ixteza.com/xfactory");	
		return projConf;
	}


	private void setDeployLevel(XDocument req) {
		// Get the deployment level
		this.deployLevel = RequestDetail.DEPLOY_LEVEL_PROJECT;
		this.patternID = req.selectString("/soap:Envelope/soap:Body/xfact:deploy/xfact:request/xfact:deploy_details/xfact:pattern_id");
		if (this.patternID != null && (!patternID.equals(""))) this.deployLevel = RequestDetail.DEPLOY_LEVEL_PATTERN;
		this.nodeID = req.selectString("/soap:Envelope/soap:Body/xfact:deploy/xfact:request/xfact:deploy_details/xfact:node_id");
		if (this.nodeID != null && (!nodeID.equals(""))) this.deployLevel = RequestDetail.DEPLOY_LEVEL_NODE;
	}
	
	private void setNodeDeployOptions(XDocument req, XDocument projectConfig) {
		if (this.deployLevel == RequestDetail.DEPLOY_LEVEL_NODE) {
			//Check if the web app deployment element exists
			if (req.selectSingleNode("/soap:Envelope/soap:Body/xfact:deploy/xfact:request/xfact:web_app_deploy") != null) {
				this.nodeDeployType = RequestDetail.NODE_DEPLOY_WEB_APP;
				this.webserverLocation = req.selectString("/soap:Envelope/soap:Body/xfact:deploy/xfact:request/xfact:web_app_deploy/xfact:webserver_location");
				//Check for any differences with the project config
				if (this.webserverLocation == null || this.webserverLocation.equals("")) {
					this.webserverLocation = projectConfig.selectString("/xfact:config/xfact:webserver_location");
				} else if (!this.webserverLocation.equals(projectConfig.selectString("/xfact:config/xfact:webserver_location"))) {
					DOMUtils.setText(projectConfig.selectSingleNode("/xfact:config/xfact:webserver_location"), this.webserverLocation);
					DOMUtils.setText(projectConfig.selectSingleNode("/xfact:config/xfact:webserver_url"), (FileUtils.stripPath(projectConfig.selectString("/xfact:config/xfact:webserver_url")) + "/" + FileUtils.removeDirectory(this.webserverLocation)));
					this.configUpdated = true;	
				}
			}
			//Check if the web service deployment element exists
			if (req.selectSingleNode("/soap:Envelope/soap:Body/xfact:deploy/xfact:request/xfact:web_service_deploy") != null) {
				this.nodeDeployType = RequestDetail.NODE_DEPLOY_WEB_SERVICE;
				this.webserverLocation = req.selectString("/soap:Envelope/soap:Body/xfact:deploy/xfact:request/xfact:web_service_deploy/xfact:webserver_location");
				//Check for any differences with the project config
				if (this.webserverLocation == null || this.webserverLocation.equals("")) {
					this.webserverLocation = projectConfig.selectString("/xfact:config/xfact:webserver_location");
				} else if (!this.webserverLocation.equals(projectConfig.selectString("/xfact:config/xfact:webserver_location"))) {
					DOMUtils.setText(projectConfig.selectSingleNode("/xfact:config/xfact:webserver_location"), this.webserverLocation);
					DOMUtils.setText(projectConfig.selectSingleNode("/xfact:config/xfact:webserver_url"), (FileUtils.stripPath(projectConfig.selectString("/xfact:config/xfact:webserver_url")) + "/" + FileUtils.removeDirectory(this.webserverLocation)));
					this.configUpdated = true;	
				}
			}
			//Check if the web service proxy deployment element exists
			if (req.selectSingleNode("/soap:Envelope/soap:Body/xfact:deploy/xfact:request/xfact:web_service_proxy_deploy") != null) {
				this.nodeDeployType = RequestDetail.NODE_DEPLOY_WEB_SERVICE_PROXY;
				this.serviceType = req.selectString("/soap:Envelope/soap:Body/xfact:deploy/xfact:request/xfact:web_service_proxy_deploy/xfact:service_type");
				this.serviceURI = req.selectString("/soap:Envelope/soap:Body/xfact:deploy/xfact:request/xfact:web_service_proxy_deploy/xfact:service_URI");
				this.httpHdr = req.selectString("/soap:Envelope/soap:Body/xfact:deploy/xfact:request/xfact:web_service_proxy_deploy/xfact:http_hdr");
			}
			//Check if inter-project proxy element exists
			if (req.selectSingleNode("/soap:Envelope/soap:Body/xfact:deploy/xfact:request/xfact:inter_project_deploy") != null) {
				this.nodeDeployType = RequestDetail.NODE_DEPLOY_INTER_PROJECT_PROXY;
				this.targetNode = req.selectString("/soap:Envelope/soap:Body/xfact:deploy/xfact:request/xfact:inter_project_deploy/xfact:target_node");
			}
			//Check if resource deployment element exists
			if (req.selectSingleNode("/soap:Envelope/soap:Body/xfact:deploy/xfact:request/xfact:resource_deploy") != null) {
				this.nodeDeployType = RequestDetail.NODE_DEPLOY_RESOURCE;
				this.resourceId = req.selectString("/soap:Envelope/soap:Body/xfact:deploy/xfact:request/xfact:resource_deploy/xfact:resource_id");
				this.resourceName = req.selectString("/soap:Envelope/soap:Body/xfact:deploy/xfact:request/xfact:resource_deploy/xfact:resource_name");
			}
			//Check if the RDBMS deployment element exists
			if (req.selectSingleNode("/soap:Envelope/soap:Body/xfact:deploy/xfact:request/xfact:rdbms_deploy") != null) {
				this.nodeDeployType = RequestDetail.NODE_DEPLOY_RDBMS;
				this.rdbmsDetails = new HashMap();
				//Add in the elements into the map
				this.rdbmsDetails.put("driver", req.selectString("/soap:Envelope/soap:Body/xfact:deploy/xfact:request/xfact:rdbms_deploy/xfact:driver"));
				this.rdbmsDetails.put("url", req.selectString("/soap:Envelope/soap:Body/xfact:deploy/xfact:request/xfact:rdbms_deploy/xfact:url"));
				this.rdbmsDetails.put("username", req.selectString("/soap:Envelope/soap:Body/xfact:deploy/xfact:request/xfact:rdbms_deploy/xfact:username"));
				this.rdbmsDetails.put("password", req.selectString("/soap:Envelope/soap:Body/xfact:deploy/xfact:request/xfact:rdbms_deploy/xfact:password"));
				this.rdbmsDetails.put("isolation_level", req.selectString("/soap:Envelope/soap:Body/xfact:deploy/xfact:request/xfact:rdbms_deploy/xfact:isolation_level"));
			}
		}
		
	}


	private void setDeployLocations(XDocument req, XDocument projectConfig) {
		// Get the runtime location (top level deployment location) from the request - use project config if not set
		String reqLocation = req.selectString("/soap:Envelope/soap:Body/xfact:deploy/xfact:request/xfact:deploy_details/xfact:deploy_location");
		if (reqLocation == null || reqLocation.equals("")) {
			this.baseLocation = (projectConfig.selectString("/xfact:config/xfact:runtime_location") + "/" + this.product);
		} else {
			this.baseLocation = (reqLocation + "/" + this.product);
			//Check for any differences to the project config
			if (!reqLocation.equals(projectConfig.selectString("/xfact:config/xfact:runtime_location"))) {
				DOMUtils.setText(projectConfig.selectSingleNode("/xfact:config/xfact:runtime_location"), reqLocation);
				this.configUpdated = true;
			}
		}
		
		// Get the morphyc_location override from the request
		String reqMorphyc = req.selectString("/soap:Envelope/soap:Body/xfact:deploy/xfact:request/xfact:deploy_details/xfact:morphyc_location");
		if (reqMorphyc == null || reqMorphyc.equals("")) {
			this.morphycLocation = projectConfig.selectString("/xfact:config/xfact:morphyc_location");
		} else {
			this.morphycLocation = reqMorphyc;
			//Check for any differences to the project config
			if (!reqMorphyc.equals(projectConfig.selectString("/xfact:config/xfact:morphyc_location"))) {
				DOMUtils.setText(projectConfig.selectSingleNode("/xfact:config/xfact:morphyc_location"), reqMorphyc);
				this.configUpdated = true;
			}
		}
	}

	/**
	 * @return Returns the project name.
	 */
	public String getProjectName() {
		return projectName;
	}

	/**
	 * @param projectName The project name to set.
	 */
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	/**
	 * @return Returns the project ID.
	 */
	public String getProjectID() {
		return projectID;
	}

	/**
	 * @param projectID The project ID to set.
	 */
	public void setProjectID(String projectID) {
		this.projectID = projectID;
	}

	/**
	 * @return Returns the username.
	 */
	public String getUsername() {
		return username;
	}
	/**
	 * @param username The username to set.
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @return Returns the product.
	 */
	public String getProduct() {
		return product;
	}
	/**
	 * @param product The product to set.
	 */
	public void setProduct(String product) {
		this.product = product;
	}

	/**
	 * @return Returns the blueprint location.
	 */
	public String getBlueprintLocation() {
		return blueprintLocation;
	}
	/**
	 * @param blueprintLocation The blueprint location to set.
	 */
	public void setBlueprintLocation(String blueprintLocation) {
		this.blueprintLocation = blueprintLocation;
	}

	/**
	 * @return Returns the pattern ID.
	 */
	public String getPatternID() {
		return patternID;
	}
	/**
	 * @param patternID The pattern ID to set.
	 */
	public void setPatternID(String patternID) {
		this.patternID = patternID;
	}

	/**
	 * @return Returns the node ID.
	 */
	public String getNodeID() {
		return nodeID;
	}
	/**
	 * @param nodeID The node ID to set.
	 */
	public void setNodeID(String nodeID) {
		this.nodeID = nodeID;
	}

	/**
	 * @return Returns the deployment level.
	 */
	public int getDeployLevel() {
		return deployLevel;
	}
	/**
	 * @param deployLevel The deployment level to set.
	 */
	public void setDeployLevel(int deployLevel) {
		this.deployLevel = deployLevel;
	}

	/**
	 * @return Returns the node deploy type.
	 */
	public int getNodeDeployType() {
		return nodeDeployType;
	}
	
	/**
	 * @param nodeDeployType The node deploy type to set.
	 */
	public void setNodeDeployType(int nodeDeployType) {
		this.nodeDeployType = nodeDeployType;
	}

	/**
	 * @return Returns the webserver location.
	 */
	public String getWebserverLocation() {
		return webserverLocation;
	}
	
	/**
	 * @param webserverLocation The webserver location to set.
	 */
	public void setWebserverLocation(String webserverLocation) {
		this.webserverLocation = webserverLocation;
	}

	/**
	 * @return Returns the service URI.
	 */
	public String getServiceURI() {
		return serviceURI;
	}

	/**
	 * @param serviceURI The service URI to set.
	 */
	public void setServiceURI(String serviceURI) {
		this.serviceURI = serviceURI;
	}

	/**
	 * @return Returns the service type.
	 */
	public String getServiceType() {
		return serviceType;
	}

	/**
	 * @param serviceType The service type to set.
	 */
	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	/**
	 * @return Returns the HTTP header.
	 */
	public String getHttpHdr() {
		return httpHdr;
	}
	
	/**
	 * @return Returns the target node.
	 */
	public String getTargetNode() {
		return this.targetNode;
	}

	/**
	 * @param targetNode the target node to set
	 */
	public void setTargetNode(String targetNode) {
		this.targetNode = targetNode;
	}
	
	/**
	 * @return the baseLocation
	 */
	public String getBaseLocation() {
		return baseLocation;
	}

	/**
	 * @param baseLocation the baseLocation to set
	 */
	public void setBaseLocation(String baseLocation) {
		this.baseLocation = baseLocation;
	}

	/**
	 * @return the morphycLocation
	 */
	public String getMorphycLocation() {
		return morphycLocation;
	}

	/**
	 * @param morphycLocation the morphycLocation to set
	 */
	public void setMorphycLocation(String morphycLocation) {
		this.morphycLocation = morphycLocation;
	}

	/**
	 * @return the rdbms details
	 */
	public Map getRdbmsDetails() {
		return rdbmsDetails;
	}

	/**
	 * @return Returns the resource id.
	 */
	public String getResourceId() {
		return resourceId;
	}

	/**
	 * @param resourceId The resource id to set.
	 */
	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	/**
	 * @return Returns the resource name.
	 */
	public String getResourceName() {
		return resourceName;
	}

	/**
	 * @param resourceName The resource name to set.
	 */
	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

}
