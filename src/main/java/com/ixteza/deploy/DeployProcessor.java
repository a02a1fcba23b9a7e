/*
 * Deploys part of a blueprint project to disk: the whole project, a single pattern instance, or a
 * single node. The constructor loads the blueprint and compiles the shared XPaths. Project and
 * pattern deploys go from each pattern instance to each of its nodes. Each node's logicsheet and
 * resources are copied, and runtime attributes are stamped on the node before the pattern file is
 * written. A node-level deploy branches on the node deploy type: it copies code, rewrites proxy
 * splices in the blueprint, builds web.xml, mapping.xml and xgate.xml for a web app or web
 * service, or copies one resource. The deploy methods edit the in-memory blueprint, and
 * finishDeploy then merges it into any blueprint already at the base location and registers the
 * project in the morphyc file, so finishDeploy belongs after them.
 */
package com.ixteza.deploy;

import com.ixteza.utils.FileIO;
import com.ixteza.utils.RequestIdentification;
import com.ixteza.utils.StringUtils;
import com.ixteza.utils.xml.DOMUtils;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xagent.XAgentCallback;
import com.ixteza.xlog.XLog;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathFactory;
import com.ixteza.xplatform.XPlatformException;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The class used to perform the deployment tasks.  Instantiate with the appropriate
 * DataManager, RequestDetail and xAgent callback and then call the deployment methods.
 */
public class DeployProcessor {
   
   /**
    * Subdirectory of callback.getXAgentHome() whose contents deployWebApp and deployWebService
    * copy into the web server's WEB-INF/lib.
    */
   public static final String JARS_DIRECTORY = "jars";
   
   /**
    * Target of every getDocument, getDocumentName and deployFile call in this class.
    */
   private DataManager dm;

   /**
    * Supplies every ID, name, location and deploy type used here; deployResource also writes the
    * resolved resource name or ID back into it.
    */
   private RequestDetail rd;

   /**
    * Loaded once in the constructor and then edited in place: pattern_instance elements get
    * runtime_filename, and proxy deploys add or rewrite splice sinks; finishDeploy writes it out.
    */
   private XDocument blueprint;

   //xpaths are stored as opposed to instantiated each time
   private XPath findNodeLogicsheet,
                 findNodeResources,
                 findNodeActions,
                 findLinkAction,
                 findLinkTargetType,
                 findLinkTarget,
                 findLinkSource,
                 findLinkSubmission,
                 findLinkInstanceType,
                 findXFormInstance;
   
   /**
    * Source of the log, the agent name and the xAgent home directory used when copying jars and
    * the wrapper XSL.
    */
   private XAgentCallback callback;
   
   private XLog log;
   
   private String agentName;
   
   /**
    * Collects an info or error entry for each file copied and for each pattern that cannot be
    * found; failures recorded here do not stop the deploy.
    */
   private DeployReport report;
   
   /**
    * Passed along with every log call so the messages can be tied to one request.
    */
   private RequestIdentification requestID;
   
   /**
    * Kept after construction so deployResource can compile an XPath whose predicate holds the
    * requested resource ID, using the prefixes already registered.
    */
   private XPathFactory xpf;
    
   public DeployProcessor(DataManager dm, RequestDetail rd, XAgentCallback callback, 
                          DeployReport report, RequestIdentification requestID) {
      // The callback must be non-null, since the log and the agent name are both read from it
      // here.
      this.callback = callback;
      this.dm = dm;
      this.rd = rd;
      this.log = callback.getXPlatformCallback().getXLog();
      this.agentName = callback.getXAgentName();
      this.report = report;
      this.requestID = requestID;
      
      //parse the blueprint to get all the required information      
      blueprint = dm.getDocument(rd.getBlueprintLocation(), "blueprint.xml");
      // Registers the prefix so that every absolute path run against the blueprint below can use
      // xfact:.
      blueprint.addNamespace("xfact", "http://www.ixteza.com/xfactory");
      
      xpf = XPathFactory.newInstance();
      // Prefixes are registered in groups, each just before the XPaths that use it: xfact first,
      // then fm, then xform.
      xpf.addNamespace("xfact", "http://www.ixteza.com/xfactory");
      // These three paths are relative and are run against a node element from a pattern file.
      findNodeLogicsheet = xpf.newXPath("xfact:engine/xfact:logicsheet");
      findNodeResources = xpf.newXPath("xfact:engine/xfact:other_resources/xfact:other_resource");
      findNodeActions = xpf.newXPath("xfact:actions/xfact:action");
      xpf.addNamespace("fm", "http://www.ixteza.com/formmaker");
      // These six paths are relative and are run against an fm:link element from the application
      // map in manageMappingFile.
      findLinkAction = xpf.newXPath("fm:action");
      findLinkTargetType = xpf.newXPath("fm:target/@type");
      findLinkTarget = xpf.newXPath("fm:target");
      findLinkSource = xpf.newXPath("fm:source");
      findLinkInstanceType = xpf.newXPath("fm:instance_type");
      findLinkSubmission = xpf.newXPath("fm:submission_method");
      xpf.addNamespace("xform", "http://www.w3.org/2001/08/xforms");
      // Relative to an xform element; it finds that form's instance children when an
      // xform_instance parameter is built.
      findXFormInstance = xpf.newXPath("xform:instance");
      
      log.debug(agentName, "CustomEngine.Deploy.ProcesorCreated", requestID);
   }
   
   /**
    * Deploys the whole xFactory project represented by the RequestDetail
    *
    */
   public void deployProject() {
      log.info(agentName, "CustomEngine.Deploy.StartingProjectDeploy", requestID);
      // Only pattern instances under the instance whose id equals the project ID are deployed; if
      // none match, the loop below does nothing.
      NodeList patterns = blueprint.selectNodeList("/xfact:blueprint/xfact:instance[@id ='" + 
                                                    rd.getProjectID() + "']/xfact:pattern_instance");
      
      for(int i = 0; i < patterns.getLength(); i++) {
         Node pattern = patterns.item(i);
         // The private overload reports a missing pattern and returns, so one bad pattern does not
         // stop the rest of the project.
         deployPattern((Element)pattern);
      }
   }
   
   /**
    * Deploys the xFactory pattern instance represented by the RequestDetail
    *
    */
   public void deployPattern(String patternId) {
      log.info(agentName, "CustomEngine.Deploy.StartingPatternDeploy", requestID);
      // The pattern is matched by pattern_instance_ref inside the current project's instance, the
      // same way deployNode finds it.
      Node pattern = blueprint.selectSingleNode("/xfact:blueprint/xfact:instance[@id ='" +
                                                 rd.getProjectID() + "']/xfact:pattern_instance" +
                                                 "[@pattern_instance_ref = '" + patternId + "']");

      deployPattern((Element)pattern);
   }
   
   /**
    * Resolves the pattern's pool collection and document name, builds the output directory,
    * deploys every node, and then writes the edited pattern file there. Example: project "Shop",
    * layer "Web" and pattern document "order.xml" give the relative location Shop/Web/order, and
    * runtime_filename Shop/Web/order/order.xml. The pattern name is expected to end in a
    * four-character extension such as .xml, which the substring drops.
    */
   private void deployPattern(Element pattern) {
      //find the collection where the pattern is located, as well as the name of the pattern in the dm
      String patternCollection = blueprint.selectString("/xfact:blueprint/xfact:instance" +
                                                 "[@id ='" + rd.getProjectID() + "']" +
                                                 "/xfact:pattern_instance_pool" + 
                                                 "[@pool_id = '" + pattern.getAttribute("pool_ref") + "']" +
                                                 "/@content");
      // patternName stays null when no pool collection is found, so the check below covers both a
      // missing pool and a missing document; in either case nothing is written for this pattern.
      String patternName = null;
      if(patternCollection != null && !patternCollection.equals("")) {
         patternName = dm.getDocumentName(patternCollection, pattern.getAttribute("pattern_instance_ref"));
      }
      if(patternName == null || patternName.equals("")) {
         report.addEntry("error", DeployReport.ID_MISSING_PATTERN, 
               "Unable to find a pattern included in the project",
               pattern.getAttribute("pattern_instance_ref"));
         return;
      }

      //figure out the names and locations for this pattern deployment
      String layerName = blueprint.selectString("/xfact:blueprint/xfact:layer" +
                                                 "[@layer_id = '" + pattern.getAttribute("layer_ref") +"']" +
                                                 "/@name");
      // The layer name becomes a directory name, so it is passed through escapeForFileName first.
      layerName = StringUtils.escapeForFileName(layerName);
         
      //save it to a directory of project name, layer name and pattern file name without its extension
      String relativeDeployLocation = rd.getProjectName() + File.separator + layerName + File.separator +
                                    patternName.substring(0, patternName.length() - 4);

      // Absolute directory for this pattern: the base location followed by the relative location
      // built above.
      String deployLocation = rd.getBaseLocation() + File.separator + relativeDeployLocation;
      // Stored relative to the base location on the blueprint's pattern_instance, so the blueprint
      // written by finishDeploy carries it; it is set before the pattern file load is checked and
      // stays even if that load fails.
      pattern.setAttribute("runtime_filename", relativeDeployLocation + File.separator + patternName);
      //now get the pattern file located in the dm
      XDocument patternFile = dm.getDocument(patternCollection, patternName);
      patternFile.addNamespace("xfact", "http://www.ixteza.com/xfactory");

      // A missing pattern document shows up as an empty root, which is reported as an error while
      // the rest of the project goes on.
      if(patternFile.getRootNode() == null) { 
         //failed to find the pattern, abort!
         report.addEntry("error", DeployReport.ID_MISSING_PATTERN, 
               "Unable to load pattern file: " + patternCollection + "/" + patternName,
               pattern.getAttribute("pattern_instance_ref"));
         return;
      }

      NodeList nodes = patternFile.selectNodeList("/xfact:pattern/xfact:nodes/xfact:node");
      // Nodes are handled in document order; deployNodeBasic edits these node elements in place,
      // which is why the pattern file is only saved after the loop.
      for(int i = 0; i < nodes.getLength(); i++) {
         Node node = nodes.item(i);
         deployNode((Element)node, pattern, deployLocation);
      }
      
      //save the pattern file in the specified location
      dm.deployFile(patternFile, deployLocation + File.separator + patternName);
   }
   
   /**
    * Deploys an indvidual node from an xFactory pattern instance represented by the RequestDetail
    *
    */
   public void deployNode(String patternId, String nodeId) {
      // Redeploys one node of one pattern. It updates any pattern file already deployed for this
      // pattern, so that the runtime attributes other nodes got earlier are kept, and then runs
      // the branch chosen by the node deploy type.
      log.info(agentName, "CustomEngine.Deploy.StartingNodeDeploy", requestID);
      //grab the pattern instance we're deploying a piece of
      Element pattern = (Element)blueprint.selectSingleNode("/xfact:blueprint/xfact:instance" +
                                                 "[@id ='" + rd.getProjectID() + "']" +
                                                 "/xfact:pattern_instance" +
                                                 "[@pattern_instance_ref = '" + patternId + "']");
   
      //find the collection where the pattern is located, as well as the name of the pattern in the dm
      String patternCollection = blueprint.selectString("/xfact:blueprint/xfact:instance" +
                                                 "[@id ='" + rd.getProjectID() + "']" +
                                                 "/xfact:pattern_instance_pool" + 
                                                 "[@pool_id = '" + pattern.getAttribute("pool_ref") + "']" +
                                                 "/@content");
      // The pattern instance, its pool and its document name must all resolve here; unlike the
      // private deployPattern, no report entry is made when they do not.
      String patternName = dm.getDocumentName(patternCollection, pattern.getAttribute("pattern_instance_ref"));

      //figure out the names and locations for this pattern deployment
      String layerName = blueprint.selectString("/xfact:blueprint/xfact:layer" +
                                                 "[@layer_id = '" + pattern.getAttribute("layer_ref") +"']" +
                                                 "/@name");
      // The directory naming is the same as in deployPattern, so a node deploy writes into the
      // directory a full pattern deploy would use.
      layerName = StringUtils.escapeForFileName(layerName);
       
      //save it to a directory of project name, layer name and pattern file name without its extension
      String relativeDeployLocation = rd.getProjectName() + File.separator + layerName + File.separator +
                                    patternName.substring(0, patternName.length() - 4);

      String deployLocation = rd.getBaseLocation() + File.separator + relativeDeployLocation;
       
      //now get the pattern file located in the dm
      XDocument patternFile = dm.getDocument(patternCollection, patternName);
      patternFile.addNamespace("xfact", "http://www.ixteza.com/xfactory");
      
      //try to get an already deployed pattern file to update
      File deployedPat = new File(deployLocation + File.separator + patternName);
      // When the pattern was deployed before, the design version of this node is copied into the
      // deployed file, replacing the old node or being appended if absent; the deployed file then
      // becomes the document that is edited and saved.
      if(deployedPat.exists()) {
         // The deployed file is read straight from disk, not through dm.
         XDocument deployedPatDoc = new XDocument(deployedPat);
         deployedPatDoc.addNamespace("xfact", "http://www.ixteza.com/xfactory");
         Node designNode = patternFile.selectSingleNode("/xfact:pattern/xfact:nodes/xfact:node[@node_id = '" 
               + nodeId + "']");
         Node deployedNode = deployedPatDoc.selectSingleNode("/xfact:pattern/xfact:nodes/xfact:node[@node_id = '" 
               + nodeId + "']");
         if(deployedNode == null) {
            deployedPatDoc.selectSingleNode("/xfact:pattern/xfact:nodes")
            .appendChild(deployedPatDoc.getDocument().importNode(designNode, true));
         } else {
            deployedNode.getParentNode().replaceChild(deployedPatDoc.getDocument().importNode(designNode, true), 
                  deployedNode);
         }
         // From here on, edits and the final save go to the previously deployed document, so other
         // nodes keep their runtime attributes.
         patternFile = deployedPatDoc;
      } 

      // The node is looked up again in whichever document is now patternFile, so attribute changes
      // land in the document that is saved.
      Element patternNode = (Element)patternFile.selectSingleNode("/xfact:pattern/xfact:nodes/xfact:node" +
            "[@node_id = '" + nodeId + "']");
      
      // A basic deploy copies the node's logicsheet and resources and sets its runtime attributes.
      if(rd.getNodeDeployType() == RequestDetail.NODE_DEPLOY_BASIC) {
         deployNodeBasic(patternNode, pattern, deployLocation);

      } else if(rd.getNodeDeployType() == RequestDetail.NODE_DEPLOY_INTER_PROJECT_PROXY) {
         // Proxy deploys copy no code; they rewrite the splice sinks that point at this node and
         // store the blueprint through dm.updateDocument straight away.
         updateSplicesForProxy(patternId, nodeId, blueprint);
         dm.updateDocument(rd.getBlueprintLocation(), "blueprint.xml", blueprint);
         
      } else if(rd.getNodeDeployType() == RequestDetail.NODE_DEPLOY_WEB_SERVICE_PROXY) {
         updateSplicesForProxy(patternId, nodeId, blueprint);
         dm.updateDocument(rd.getBlueprintLocation(), "blueprint.xml", blueprint);
         
      } else if(rd.getNodeDeployType() == RequestDetail.NODE_DEPLOY_WEB_SERVICE) {
         // A web service is a basic deploy plus the servlet files, built from this node's actions.
         deployNodeBasic(patternNode, pattern, deployLocation);
         deployWebService(patternNode);
         
      } else if(rd.getNodeDeployType() == RequestDetail.NODE_DEPLOY_WEB_APP) {
         // A web app is a basic deploy plus the servlet files, built from the application map.
         deployNodeBasic(patternNode, pattern, deployLocation);
         deployWebApp();
         
      } else if(rd.getNodeDeployType() == RequestDetail.NODE_DEPLOY_RDBMS) {
         // An RDBMS node is handled like a proxy, with the connection details from rd stored on
         // its splice sinks.
         updateSplicesForProxy(patternId, nodeId, blueprint);
         dm.updateDocument(rd.getBlueprintLocation(), "blueprint.xml", blueprint);
         
      } else if(rd.getNodeDeployType() == RequestDetail.NODE_DEPLOY_RESOURCE) {
         // Copies a single resource into the node's directory, such as <pattern dir>/Checkout for
         // a node named Checkout, and returns before the type attribute is set or the pattern file
         // is saved.
         deployResource(patternNode, deployLocation  + File.separator + patternNode.getAttribute("name"));
         return;
      }

      //set the node's runtime attributes
      patternNode.setAttribute("type", "xagent");
      //save the modified pattern file in the specified location  
      dm.deployFile(patternFile, deployLocation + File.separator + patternName);
   }

   private void deployResource(Element patternNode, String deployLocation) {
      String resourceCollection = null;
      if(rd.getResourceId() != null) {
         // Compiled per call because the resource ID is part of the predicate.
         XPath getRes = xpf.newXPath("xfact:engine/xfact:other_resources/xfact:other_resource" +
               "[@name = '" + rd.getResourceId() + "']");
         Element patternResource = (Element)getRes.selectSingleNode(patternNode);
         if(patternResource != null) {
            // The resource pool is searched under any instance element, without filtering on the
            // project ID.
            resourceCollection = blueprint.selectString("/xfact:blueprint/xfact:instance" + 
                  "/xfact:resource_pool[@pool_id = '" + patternResource.getAttribute("resource_ref") + 
                  "']/@content");
            // Replaces any resource name already on rd with the document name found for this ID.
            rd.setResourceName(dm.getDocumentName(resourceCollection, rd.getResourceId()));
         }
      } else if(rd.getResourceName() != null) {
         //find the resource id (@name) by matching the resource_name (the file name)
         String currentPoolId = "", currentPoolCollection = null;
         NodeList resources = findNodeResources.selectNodeList(patternNode);
         for(int i = 0; i < resources.getLength(); i++) {
            Element res = (Element)resources.item(i);
            if(!currentPoolId.equals(res.getAttribute("resource_ref"))) {
               currentPoolId = res.getAttribute("resource_ref");
               currentPoolCollection = blueprint.selectString("/xfact:blueprint/xfact:instance" + 
                     "/xfact:resource_pool[@pool_id = '" + currentPoolId + "']/@content");
            }
            
            // The first resource whose document name equals the requested file name wins, and the
            // search stops there.
            if(rd.getResourceName().equals(
                  dm.getDocumentName(currentPoolCollection, res.getAttribute("name")))) {
               rd.setResourceId(res.getAttribute("name"));
               resourceCollection = currentPoolCollection;
               break;
            }
         }
      }
      
      // Reached with a null collection when neither an ID nor a name was given, when the ID
      // matched no resource, or when no file name matched; all of these abort with an exception
      // instead of a report entry.
      if(resourceCollection == null || rd.getResourceName() == null) {
         throw new XPlatformException("Unable to find matching resource for this node");
      }
      
      boolean resSuccess = dm.deployFile(resourceCollection, rd.getResourceName(), deployLocation);
      if(resSuccess) {
         // The pattern_id comes from the node's grandparent, which is the pattern root, since the
         // node sits under a nodes element.
         report.addEntry("info", DeployReport.ID_RESOURCE_SUCCESS, 
               "Successfully deployed file " + resourceCollection + "/" + rd.getResourceName(),
               ((Element)patternNode.getParentNode().getParentNode()).getAttribute("pattern_id"),
               patternNode.getAttribute("name"));
      } else {
         report.addEntry("error", DeployReport.ID_RESOURCE_FAIL, 
               "Error deploying file " + resourceCollection + "/" + rd.getResourceName(),
               ((Element)patternNode.getParentNode().getParentNode()).getAttribute("pattern_id"),
               patternNode.getAttribute("name"));
      }
   }
   
   /**
    * Marks the splice sinks that point at this node as a proxy of the requested kind. If no sink
    * points at the node, a new pattern_splice is created whose source and sink both name the node
    * and whose sink action is requestInboundService. It works on the document it is given, so
    * finishDeploy can apply the same change to a blueprint already on disk.
    */
   private void updateSplicesForProxy(String patternId, String nodeId, XDocument blp) {
      NodeList proxySplices = blp.selectNodeList(
            "/xfact:blueprint/xfact:instance[@id = '" + rd.getProjectID() + "']" +
            "/xfact:pattern_instance/xfact:pattern_splice/xfact:sink" +
            "[@pattern_instance_ref = '" + patternId + "' and @node_ref = '" + nodeId + "']");
      
      // A missing splice is logged at info level and created, so that requests can reach the
      // proxied node.
      if(proxySplices.getLength() == 0) {
         String[][] params = {{"Pattern ID", patternId}, {"Node ID", nodeId}};
         log.info(agentName, "CustomEngine.Deploy.MissingSpliceForProxy", params, requestID);
            
         //add the splice to get the request into the new node
         Node sourcePattern = blp.selectSingleNode(
               "/xfact:blueprint/xfact:instance[@id = '" + rd.getProjectID() + "']" +
               "/xfact:pattern_instance[@pattern_instance_ref = '" + patternId + "']");
         // If the pattern instance is not found, no splice is added, and the loop below runs zero
         // times.
         if(sourcePattern != null) {
            // Elements are created in the xfact namespace so that the xfact: query below matches
            // the new sink.
            Node newSplice = blp.getDocument().createElementNS("http://www.ixteza.com/xfactory", "pattern_splice");
            
            Element spliceSource = blp.getDocument().createElementNS("http://www.ixteza.com/xfactory", "source");
            spliceSource.setAttribute("node_ref", nodeId);
            newSplice.appendChild(spliceSource);
            
            Element spliceSink = blp.getDocument().createElementNS("http://www.ixteza.com/xfactory", "sink");
            spliceSink.setAttribute("pattern_instance_ref", patternId);
            spliceSink.setAttribute("node_ref", nodeId);
            spliceSink.setAttribute("action_ref", "requestInboundService");
            newSplice.appendChild(spliceSink);
            
            sourcePattern.appendChild(newSplice);
            // The query is run again so that the new sink is picked up by the loop below.
            proxySplices = blp.selectNodeList(
                  "/xfact:blueprint/xfact:instance[@id = '" + rd.getProjectID() + "']" +
                  "/xfact:pattern_instance/xfact:pattern_splice/xfact:sink" +
                  "[@pattern_instance_ref = '" + patternId + "' and @node_ref = '" + nodeId + "']");
         }
      }
      
      // Every matching sink gets the same runtime attributes; for any other deploy type the sinks
      // are left unchanged.
      for(int i = 0; i < proxySplices.getLength(); i++) {
         Element proxySplice = (Element)proxySplices.item(i);
         
         if(rd.getNodeDeployType() == RequestDetail.NODE_DEPLOY_INTER_PROJECT_PROXY) {    
            proxySplice.setAttribute("runtime_type", "inter_project_link");
            // For an inter-project link, the runtime instance is the target node from rd, reached
            // over the java protocol.
            proxySplice.setAttribute("runtime_instance", rd.getTargetNode());
            proxySplice.setAttribute("runtime_protocol", "java");

         } else if(rd.getNodeDeployType() == RequestDetail.NODE_DEPLOY_WEB_SERVICE_PROXY) {
            // Web service proxies take their runtime type, URI and HTTP header from rd and use the
            // http protocol.
            proxySplice.setAttribute("runtime_type", rd.getServiceType());
            proxySplice.setAttribute("runtime_instance", rd.getServiceURI());
            proxySplice.setAttribute("runtime_http_hdr", rd.getHttpHdr());
            proxySplice.setAttribute("runtime_protocol", "http");
            
         } else if(rd.getNodeDeployType() == RequestDetail.NODE_DEPLOY_RDBMS) {
            proxySplice.setAttribute("runtime_type", "rdbms");
            proxySplice.setAttribute("runtime_protocol", "java");
            // The RDBMS values are read from the details map by key and cast to String, so they
            // must be strings or absent.
            proxySplice.setAttribute("runtime_instance", (String)rd.getRdbmsDetails().get("url"));
            proxySplice.setAttribute("runtime_driver", (String)rd.getRdbmsDetails().get("driver"));
            proxySplice.setAttribute("runtime_uid", (String)rd.getRdbmsDetails().get("username"));
            proxySplice.setAttribute("runtime_pwd", (String)rd.getRdbmsDetails().get("password"));
            proxySplice.setAttribute("runtime_isolation_level", (String)rd.getRdbmsDetails().get("isolation_level"));            
         }
      }
   }

   /**
    * Builds a web app in the web server location. It reads or creates web.xml, copies the preview
    * directory, and embeds the output XSL of pages that submit values. It then writes mapping.xml
    * and xgate.xml, copies the wrapper XSL and the jars, and finally writes web.xml.
    */
   private void deployWebApp() {
      //first get the application map from the dm
      XDocument appMap = dm.getFMApplication(rd);
      
      //does the application already exist in this location?
      XDocument webxml = getUpdatedWebXML(false);
      
      // web.xml is captured before the preview copy and written last, so it takes precedence over
      // any web.xml the copy brings in.
      try {
         FileIO.copyDirectory(appMap.selectString(
               "/fm:application/fm:defaults/fm:preview/fm:location"),
               rd.getWebserverLocation(), true, true);
      } catch(IOException ioe) {
         // A copy failure is logged and rethrown, so none of the later files are written.
         log.error(agentName, "CustomEngine.Deploy.ErrorCopyingPreviewDirectory", ioe, requestID);
         throw new XPlatformException(ioe);
      }
      
      //copy any required xsl into the application map for pages submitting values
      NodeList valuesPages = appMap.selectNodeList(
            "/fm:application/fm:pages/fm:page" +
            "[@id = /fm:application/fm:links/fm:link[(fm:source/@type = 'Page') " +
            "and (fm:submission_method = 'values')]/fm:source]");
      // The FM config is only fetched when at least one such page exists.
      if(valuesPages.getLength() > 0) {
         //get the FM configuration information to determine where the output XSL is located
         XDocument fmConfig = dm.getFMConfig(rd);
         String outputCollection = fmConfig.selectString(
               "/fm:formmaker/fm:xstore[@type = 'output']/fm:collection");
         appMap.addNamespace("xsl", "http://www.w3.org/1999/XSL/Transform");
         appMap.addNamespace("xform", "http://www.w3.org/2001/08/xforms");
         for(int i = 0; i < valuesPages.getLength(); i++) {
            Element page = (Element)valuesPages.item(i);
            // Each page's XSL is named after its id in the output collection; for example, page
            // "login" reads login.xsl, and that document's root is imported under the page
            // element.
            XDocument pageDoc = dm.getDocument(outputCollection, page.getAttribute("id") + ".xsl");
            page.appendChild(appMap.getDocument().importNode(pageDoc.getRootNode(), true));
         }
      }
      
      // With false, the mapping gets the wrapper attribute and page-driven actions instead of the
      // pattern's actions.
      manageMappingFile(false, null);
      
      manageXGateConfig();
      
      //copy the required jars and the eForm_wrapper.xsl to the new output
      try {
         // The wrapper XSL is copied into doc, where the wrapper attribute that manageMappingFile
         // writes for web apps refers to it.
         FileIO.copyFile(
            new File(callback.getXAgentHome() + File.separator + "eForm_wrapper.xsl"), 
            new File(rd.getWebserverLocation() + File.separator + "doc/eForm_wrapper.xsl")
         );
         FileIO.copyDirectory(
            callback.getXAgentHome() + File.separator + JARS_DIRECTORY,
            rd.getWebserverLocation() + "/WEB-INF/lib", true
         );
      } catch(IOException ioe) {
         log.error(agentName, "CustomEngine.Deploy.ErrorCopyingJars", ioe, requestID);
         throw new XPlatformException(ioe);
      }      
      
      dm.deployFile(webxml, rd.getWebserverLocation() + "/WEB-INF/web.xml");
   }

   /**
    * Sets up a web service: mapping actions come from the pattern node's actions, web.xml also
    * maps every path to the servlet when newly created, and the jars are copied; no preview
    * directory or wrapper XSL is involved.
    */
   private void deployWebService(Element patternNode) {
      manageMappingFile(true, patternNode);
            
      manageXGateConfig();
      
      //does the application already exist in this location?
      XDocument webxml = getUpdatedWebXML(true);
      
      //copy the required jars to the new output
      try {
         FileIO.copyDirectory(
            callback.getXAgentHome() + File.separator + JARS_DIRECTORY,
            rd.getWebserverLocation() + "/WEB-INF/lib", true
         );
      } catch(IOException ioe) {
         log.error(agentName, "CustomEngine.Deploy.ErrorCopyingJars", ioe, requestID);
         throw new XPlatformException(ioe);
      }      
      
      dm.deployFile(webxml, rd.getWebserverLocation() + "/WEB-INF/web.xml");
   }

   /**
    * Creates or updates doc/mapping.xml under the web server location for the node named by rd.
    * The full node ID joins product, project, pattern and node IDs with hyphens; for example, mvc,
    * p1, pt2 and n3 give mvc-p1-pt2-n3. Web service actions come from patternNode, and web app
    * actions come from the application map's links.
    */
   private void manageMappingFile(boolean webserviceGen, Element patternNode) {
      String fullNodeId = rd.getProduct() + "-" + rd.getProjectID() +
                          "-" + rd.getPatternID() + "-" + rd.getNodeID();
      
      File mappingFile = new File(rd.getWebserverLocation() + "/doc/mapping.xml");
      XDocument mapping;
      // A new mapping starts with three administrative actions; only web apps get the wrapper
      // attribute.
      if(!mappingFile.exists()) {
         StringBuffer sb = new StringBuffer();
         sb.append("<mapping");
         if(!webserviceGen) {
            sb.append(" wrapper=\"eForm_wrapper.xsl\"");
         }
         sb.append("><action desc=\"Refreshes the xplatform log settings\" name=\"refresh_logs\">")
         .append("<destination action=\"refresh_xplatform_log_settings\"></destination>")
         .append("</action>")
         .append("<action desc=\"Retrieves the xplatform status information\" name=\"get_xplatform_info\">")
         .append("<destination action=\"get_xplatform_info\"></destination>")
         .append("</action>")
         .append("<action desc=\"Reloads the application\" name=\"reload_application\">")
         .append("<destination action=\"reload_xgate_application\"></destination>")
         .append("</action>")
         .append("</mapping>");
         mapping = new XDocument(sb.toString());
      } else {
         // Actions whose destination name is this node are removed first, so a redeploy replaces
         // them instead of duplicating them; the administrative actions have no destination name
         // and stay.
         mapping = new XDocument(mappingFile);
         
         //Remove any actions from the mapping file if the destination is for this node
         NodeList existingActions = mapping.selectNodeList(
               "/mapping/action[destination/@name = '" + fullNodeId + "']");
         for(int i = 0; i < existingActions.getLength(); i++) {
            Node ea = existingActions.item(i);
            ea.getParentNode().removeChild(ea);
         }
      }
      
      // One action per pattern action, named by its alias and desc attributes, with a destination
      // that has no Page or Controller parameter.
      if(webserviceGen) {
         //go through all the actions specified in the pattern and add them to the mapping file
         NodeList patternActions = findNodeActions.selectNodeList(patternNode);
         for(int i = 0; i < patternActions.getLength(); i++) {
            Element patAct = (Element)patternActions.item(i);
            mapping.getRootNode().appendChild(createMappingAction(mapping.getDocument(), 
                  patAct.getAttribute("alias"), patAct.getAttribute("desc"), fullNodeId));
         }
         
      } else {
         XDocument appMap = dm.getFMApplication(rd);
         
         //first create the start page action
         String startPage = appMap.selectString(
               "(/fm:application/fm:pages/fm:page[fm:start_page = 'true'])[1]/@id");
         if(startPage != null && !startPage.equals("")) {
            mapping.getRootNode().appendChild(
                  createMappingAction(mapping.getDocument(), "start",
                  "This is the default start action to get to the first screen in the system", 
                  fullNodeId, startPage, null));  
         }
         
         // Selects links from a Page that are painted by this node, either named directly as
         // painter_node or, when a link has no painter_node, through the application's default
         // view painter node.
         NodeList links = appMap.selectNodeList("/fm:application/fm:links/fm:link[fm:source/@type = 'Page']" +
                  "[fm:painter_node = '" + fullNodeId + "' or (not(fm:painter_node) and " +
                  "/fm:application/fm:defaults/fm:default_nodes/fm:view_painter_node = '" + fullNodeId + "')]");


         for(int i = 0; i < links.getLength(); i++) {
            Element link = (Element)links.item(i);
            //the only type of action here is the action name
            String action = findLinkAction.selectString(link);
            String actionDesc = "Performs the " + action + " action";
            Element newAction;
            // Links whose target is a Handler either call an external handler over http or go
            // through a controller node.
            if(findLinkTargetType.selectString(link).equals("Handler")) {
               
               //deal with third party web services
               if(appMap.selectString("/fm:application/fm:handlers/fm:handler[@id = '" +
                     findLinkTarget.selectString(link) + "']/@type").equals("thridparty")) {
                  // Handlers whose type matches the literal tested above get an http destination
                  // to the handler's URL instead of an xagent destination.
                  String targetURL = appMap.selectString("/fm:application/fm:handlers/fm:handler[@id = '" +
                        findLinkTarget.selectString(link) + "']/fm:URL");
                  
                  newAction = mapping.getDocument().createElement("action");
                  newAction.setAttribute("name", action);
                  newAction.setAttribute("desc", actionDesc);
                  
                  Element destination = mapping.getDocument().createElement("destination");
                  destination.setAttribute("name", fullNodeId);
                  destination.setAttribute("desc", "Generated by XGen");
                  destination.setAttribute("type", "http");
                  destination.setAttribute("runtime_instance", targetURL);
                  destination.setAttribute("action", "requestInboundService");
                  newAction.appendChild(destination);
               } else {
                  // Other handlers keep the source page as the Page parameter and use the
                  // handler's fm:node as the Controller.
                  String page = findLinkSource.selectString(link);
                  //the target of this is a handler in the application map
                  //find the correct action node and get its node attribute
                  String controller = appMap.selectString("/fm:application/fm:handlers/fm:handler[@id = '" +
                        findLinkTarget.selectString(link) + "']/fm:node");
                  
                  newAction = createMappingAction(mapping.getDocument(), action, actionDesc, fullNodeId, page, controller);
               }
               
            } else {
               // A subsection target is handled like a handler: the Page is the link source, and
               // the controller is looked up among the handlers using the target id.
               if(appMap.selectString("/fm:application/fm:pages/fm:page[@id = '" + 
                     findLinkTarget.selectString(link) + "']/@type").equals("subsection")) {
                  String page = findLinkSource.selectString(link);
                  //do the same as for the handler
                  String controller = appMap.selectString("/fm:application/fm:handlers/fm:handler[@id = '" +
                        findLinkTarget.selectString(link) + "']/fm:node");
                  
                  newAction = createMappingAction(mapping.getDocument(), action, actionDesc, fullNodeId, page, controller);
               } else {
                  // A plain page target makes the target page the next Page, with no controller.
                  String page = findLinkTarget.selectString(link);
                  newAction = createMappingAction(mapping.getDocument(), action, actionDesc, fullNodeId, page, null);
               }
            }
            
            // Only static instances submitted as values get an xform_instance parameter.
            if(findLinkSubmission.selectString(link) != null &&
               findLinkSubmission.selectString(link).equals("values") &&
               findLinkInstanceType.selectString(link).equals("static")) {
               
                  Element instParam = mapping.getDocument().createElement("param");
                  instParam.setAttribute("name", "xform_instance");
   
                  //add xform information
                  Node xform = appMap.selectSingleNode("(/fm:application/fm:pages/fm:page" + 
                        "[@id = '" + findLinkSource.selectString(link) + "']" +
                        "/xsl:stylesheet/xsl:template//xform:xform)[1]");
                  if(xform != null) {
                     // The import is shallow, so only the xform element and its attributes are
                     // copied; the one chosen instance is added as its only child below.
                     Node importedXForm = mapping.getDocument().importNode(xform, false);
                     Node foundInstance = null;
                     NodeList instances = findXFormInstance.selectNodeList(xform);
                     // The last matching instance wins. An instance matches if its id is blank or
                     // if the action name occurs inside "xga_" + id + "_xga"; for example, id
                     // "order" matches action "order" but not "ordersubmit".
                     for(int j = 0; j < instances.getLength(); j++) {
                        String id = ((Element)instances.item(j)).getAttribute("id");
                        //an instance with a blank id is always taken as a candidate
                        if(id != null && !id.equals("")) {
                           if(("xga_" + id + "_xga").indexOf(action) != -1) {
                              foundInstance = instances.item(j);
                           }
                        } else {
                           foundInstance = instances.item(j);
                        }
                     }
                     
                     //add instance to the xform form template to the action param
                     if(foundInstance != null) {
                        importedXForm.appendChild(mapping.getDocument().importNode(foundInstance, true));
                        instParam.appendChild(importedXForm);
         
                        // The first child of the new action is its destination element, so the
                        // parameter is placed inside the destination.
                        newAction.getFirstChild().appendChild(instParam);
                     }
                  }
               }
            
            // The action is appended whether or not an xform instance was found.
            mapping.getRootNode().appendChild(newAction);
         } 
      }

      //save new mapping file
      dm.deployFile(mapping, rd.getWebserverLocation() + "/doc/mapping.xml");
   }

   /**
    * Builds an action with a destination that carries neither a Page nor a Controller parameter.
    */
   private Element createMappingAction(Document mapping, String name, String desc, String destNode) {
      return createMappingAction(mapping, name, desc, destNode, null, null);
   }
   
   /**
    * Builds an action whose single destination sends requestInboundService to the xagent class
    * named here. A page becomes a Page parameter with .xsl appended, so "checkout" gives
    * "checkout.xsl"; a null page or controller leaves out that parameter.
    */
   private Element createMappingAction(Document mapping, String name, String desc, String destNode,
         String page, String controller) {
      Element newAction = mapping.createElement("action");
      newAction.setAttribute("name", name);
      newAction.setAttribute("desc", desc);
      
      Element destination = mapping.createElement("destination");
      destination.setAttribute("name", destNode);
      destination.setAttribute("desc", "Generated by XGen");
      destination.setAttribute("type", "xagent");
      destination.setAttribute("runtime_instance", "com.ixteza.xagent.StandardXAgent");
      destination.setAttribute("action", "requestInboundService");
      
      if(page != null) {
         Element param = mapping.createElement("param");
         param.setAttribute("name", "Page");
         param.setAttribute("desc", "The XSL to use for the next screen if everything is successfull");
         DOMUtils.setText(param, page + ".xsl");
         destination.appendChild(param);
      }

      if(controller != null) {
         Element param = mapping.createElement("param");
         param.setAttribute("name", "Controller");
         param.setAttribute("desc", "The ID of the controller this action should use");
         DOMUtils.setText(param, controller);
         destination.appendChild(param);
      }
      
      newAction.appendChild(destination);
      return newAction;
   }

   /**
    * Creates doc/xgate.xml if it is missing. Only an mvc web app turns on sxforms and the XHTML
    * doctype, and it sets ensure_html_response to false when any subsection page exists. An
    * existing file is rewritten only in that mvc web app case with a subsection page, and then
    * only its ensure_html_response flag is set to false.
    */
   private void manageXGateConfig() {
      File xgateConfFile = new File(rd.getWebserverLocation() + "/doc/xgate.xml");
      if(!xgateConfFile.exists()) {
         StringBuffer sb = new StringBuffer();
         sb.append("<xgate>")
           .append("<product>").append(rd.getProduct()).append("</product>")
           .append("<plugins>");
         
         //add the plugin items to the config file
         if(rd.getProduct().equals("mvc") && rd.getNodeDeployType() == RequestDetail.NODE_DEPLOY_WEB_APP) {
            sb.append("<sxforms delete_bound=\"true\" mark_unbound=\"true\">true</sxforms>");
            
            //check for subsection pages
            if(dm.getFMApplication(rd).selectSingleNode("/fm:application/fm:pages/fm:page[@type = 'subsection']") !=
               null) {
               sb.append("<ensure_html_response>false</ensure_html_response>");
            } else {
               sb.append("<ensure_html_response>true</ensure_html_response>");
            }
            
            //set doc type for output from xslt
            sb.append("<output_doctype doctype_public=\"-//W3C//DTD XHTML 1.0 Transitional//EN\" ")
               .append("doctype_system=\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"")
               .append(">true</output_doctype>");
            
         } else {
            // Every other product or deploy type gets all three plugins switched off.
            sb.append("<sxforms delete_bound=\"true\" mark_unbound=\"true\">false</sxforms>")
            .append("<ensure_html_response>false</ensure_html_response>")
            .append("<output_doctype doctype_public=\"\" doctype_system=\"\">false</output_doctype>");
         }
         
         // Locale setting is always written as false in a new file.
         sb.append("<set_locale>false</set_locale>"); 
         
         sb.append("</plugins>").append("</xgate>");
         XDocument xgateConf = new XDocument(sb.toString());
         
         dm.deployFile(xgateConf, rd.getWebserverLocation() + "/doc/xgate.xml");
      } else {
         //take the existing file and update it if there is a new subsection page
         XDocument xgateConf = new XDocument(xgateConfFile);
         if(rd.getProduct().equals("mvc") && rd.getNodeDeployType() == RequestDetail.NODE_DEPLOY_WEB_APP &&
            dm.getFMApplication(rd).selectSingleNode("/fm:application/fm:pages/fm:page[@type = 'subsection']") !=
               null) {
            Node flag = xgateConf.selectSingleNode("/xgate/plugins/ensure_html_response");
            DOMUtils.setText(flag, "false");
            dm.deployFile(xgateConf, rd.getWebserverLocation() + "/doc/xgate.xml");
         }
      }
   }

   private XDocument getUpdatedWebXML(boolean webserviceGen) {
      File webxmlFile = new File(rd.getWebserverLocation() + "/WEB-INF/web.xml");
      XDocument webxml;
      if(!webxmlFile.exists()) {
         StringBuffer wxsb = new StringBuffer();
         wxsb.append("<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\"")
           .append(" \"http://java.sun.com/dtd/web-app_2_3.dtd\">")
           .append("<web-app>")
           .append("<servlet>")
           .append("<servlet-name>").append(StringUtils.escapeXMLCharacters(String.valueOf(rd.getProjectName()))).append("</servlet-name>")
           .append("<servlet-class>com.ixteza.xgate.HTTP2Java</servlet-class>")
           .append("<init-param>")
           .append("<param-name>morphyc</param-name>")
           .append("<param-value>").append(rd.getMorphycLocation()).append("</param-value>")
           .append("</init-param>")
           .append("</servlet>")
           .append("<servlet-mapping>")
           .append("<servlet-name>").append(StringUtils.escapeXMLCharacters(String.valueOf(rd.getProjectName()))).append("</servlet-name>")
           .append("<url-pattern>*.do</url-pattern>")
           .append("</servlet-mapping>");
           
         if(webserviceGen) {
            wxsb.append("<servlet-mapping>")
            .append("<servlet-name>").append(StringUtils.escapeXMLCharacters(String.valueOf(rd.getProjectName()))).append("</servlet-name>")
            .append("<url-pattern>/*</url-pattern>")
            .append("</servlet-mapping>");
         }
           
         wxsb.append("<session-config>")
           .append("<session-timeout>30</session-timeout>")
           .append("</session-config>")
           .append("</web-app>");
         webxml = new XDocument(wxsb.toString());
      } else {
         webxml = new XDocument(webxmlFile);
         
         //update the morphyc file reference
         Node pv = webxml.selectSingleNode(
               "/web-app/servlet/init-param[param-name = 'morphyc']/param-value");
         // If the existing file has no morphyc parameter, it is returned unchanged.
         if(pv != null) {
            DOMUtils.setText(pv, rd.getMorphycLocation());
         }
      }
      return webxml;
   }

   /**
    * During pattern deploys, nodes that the blueprint already marks as a proxy are not copied. A
    * node counts as a proxy when a splice sink for it has a runtime_type of soap_service,
    * http_service, inter_project_link or rdbms; such nodes only get their type set to xagent.
    */
   private void deployNode(Element patternNode, Element blueprintPattern, String patternLocation) {
      //check for whether the node is involved in a proxy splice, if it is then don't deploy the code
      Node proxySplice = blueprint.selectSingleNode("/xfact:blueprint/xfact:instance" +
            "[@id = '" + rd.getProjectID() + "']/xfact:pattern_instance/xfact:pattern_splice" +
            "/xfact:sink[@pattern_instance_ref = '" + blueprintPattern.getAttribute("pattern_instance_ref") + "' and " +
                        "@node_ref = '" + patternNode.getAttribute("node_id") + "']" +
            "/@runtime_type[. = 'soap_service' or .= 'http_service' or " +
                           ". = 'inter_project_link' or . = 'rdbms']");
      if(proxySplice == null) {
         deployNodeBasic(patternNode, blueprintPattern, patternLocation);
      } else {
         patternNode.setAttribute("type", "xagent");
      }
      
   }
   
   /**
    * Copies the node's logicsheet and other resources into <pattern location>/<node name> and
    * reports each result. Each name attribute is replaced with the document name returned for it,
    * so the saved pattern file refers to file names. The runtime attributes then point the node at
    * its directory, for example runtime_location Checkout/ for a node named Checkout.
    */
   private void deployNodeBasic(Element patternNode, Element blueprintPattern, String patternLocation) {
      // The parameter array is only built when debug logging is on.
      if(log.isDebug(agentName)) {
         String[][] params = {{"Pattern ID", blueprintPattern.getAttribute("pattern_instance_ref")},
                              {"Node ID", patternNode.getAttribute("node_id")}};
         log.debug(agentName, "CustomEngine.Deploy.StartingBasicNodeDeployment", params, requestID);
      }
   
      String nodeName = patternNode.getAttribute("name");
      String nodeLocation = patternLocation + File.separator + nodeName;
      // Every node deployed this way is expected to have a logicsheet.
      Element logicsheet = (Element)findNodeLogicsheet.selectSingleNode(patternNode);
      //find the collection of the node
      String logicsheetCollection = blueprint.selectString("/xfact:blueprint/xfact:instance" +
                                                 "/xfact:resource_pool[@pool_id = '" + 
                                                 logicsheet.getAttribute("logicsheet_ref") + "']/@content");
      
      String lsName = dm.getDocumentName(logicsheetCollection, logicsheet.getAttribute("name"));
      logicsheet.setAttribute("name", lsName);
      // A failed copy is only reported; the resources are still deployed and the runtime
      // attributes still set.
      boolean lsSuccess = dm.deployFile(logicsheetCollection, lsName, nodeLocation);
      if(lsSuccess) {
         report.addEntry("info", DeployReport.ID_LOGICSHEET_SUCCESS,
               "Successfully deployed file " + logicsheetCollection + "/" + lsName,
               blueprintPattern.getAttribute("pattern_instance_ref"), nodeName);
      } else {
         report.addEntry("error", DeployReport.ID_LOGICSHEET_FAIL,
               "Error deploying file " + logicsheetCollection + "/" + lsName,
               blueprintPattern.getAttribute("pattern_instance_ref"), nodeName);
      }
         
      
      //go through the resources in the current node and deploy their files
      NodeList resources = findNodeResources.selectNodeList(patternNode);
      for(int i = 0; i < resources.getLength(); i++) {
         Element resource = (Element)resources.item(i);
         
         String resCollection = blueprint.selectString("/xfact:blueprint/xfact:instance" +
            "/xfact:resource_pool[@pool_id = '" + resource.getAttribute("resource_ref") + "']/@content");
         // A resource whose pool cannot be found is reported and skipped, and the loop goes on
         // with the next resource.
         if(resCollection == null) {
            report.addEntry("error", DeployReport.ID_RESOURCE_FAIL,
                  "Could not determine collection for file " + resource.getAttribute("name"),
                  blueprintPattern.getAttribute("pattern_instance_ref"), nodeName);
         } else {
            String resName = dm.getDocumentName(resCollection, resource.getAttribute("name"));
            resource.setAttribute("name", resName);
            boolean resSuccess = dm.deployFile(resCollection, resName, nodeLocation);
            if(resSuccess) {
               report.addEntry("info", DeployReport.ID_RESOURCE_SUCCESS,
                     "Successfully deployed file " + resCollection + "/" + resName,
                     blueprintPattern.getAttribute("pattern_instance_ref"), nodeName);
            } else {
               report.addEntry("error", DeployReport.ID_RESOURCE_FAIL,
                     "Error deploying file " + resCollection + "/" + resName,
                     blueprintPattern.getAttribute("pattern_instance_ref"), nodeName);
            }
         }
      }

      
      //set the node's runtime attributes
      patternNode.setAttribute("runtime_location", nodeName + File.separator);
      // These attributes are set whether or not the copies succeeded.
      patternNode.setAttribute("type", "xagent");
      patternNode.setAttribute("protocol", "java");
      patternNode.setAttribute("runtime_instance", "com.ixteza.xagent.XAgent");
   }
   
   /**
    * Deploys the morphyc and blueprint files based on the information stored in the RequestDetail
    *
    */
   public void finishDeploy() {
      //look for the blueprint in the target location, if it's not there save the current blueprint,
      //otherwise open the file and replace the project/pattern or update the proxy splices of the node
      
      String blueprintFilename = rd.getBaseLocation() + File.separator + "blueprint.xml";
      File existingBl = new File(blueprintFilename);
      // An existing blueprint is merged instead of overwritten: a project deploy replaces or
      // appends the project instance, and a pattern deploy replaces the pattern instance or adds
      // it under its instance. If that instance is absent too, the whole instance from the current
      // blueprint is appended.
      if(existingBl.exists()) {
         XDocument existingBlDoc = new XDocument(existingBl);
         existingBlDoc.addNamespace("xfact", "http://www.ixteza.com/xfactory");
         if(rd.getDeployLevel() == RequestDetail.DEPLOY_LEVEL_PROJECT) {
            Node newInstance = blueprint.selectSingleNode("/xfact:blueprint/xfact:instance[@id = '"+
                  rd.getProjectID() + "']");
            Node existingInstance = existingBlDoc.selectSingleNode("/xfact:blueprint/xfact:instance[@id = '"+
                  rd.getProjectID() + "']");
            if(existingInstance != null) {
               existingInstance.getParentNode().replaceChild(
                     existingBlDoc.getDocument().importNode(newInstance, true), existingInstance);
            } else {
               existingBlDoc.getRootNode().appendChild(
                     existingBlDoc.getDocument().importNode(newInstance, true));
            }
         } else if(rd.getDeployLevel() == RequestDetail.DEPLOY_LEVEL_PATTERN) {
            Node newPattern = blueprint.selectSingleNode("/xfact:blueprint/xfact:instance[@id = '"+
                  rd.getProjectID() + "']" + 
                  "/xfact:pattern_instance[@pattern_instance_ref =\'" + rd.getPatternID() + "']");
            Node existingPattern = existingBlDoc.selectSingleNode(
                  "/xfact:blueprint/xfact:instance[@id = '"+ rd.getProjectID() + "']" +
                  "/xfact:pattern_instance[@pattern_instance_ref =\'" + rd.getPatternID() + "']");
            if(existingPattern != null) {
               existingPattern.getParentNode().replaceChild(
                     existingBlDoc.getDocument().importNode(newPattern, true), existingPattern);
            } else {
               Node existingInstance = existingBlDoc.selectSingleNode(
                     "/xfact:blueprint/xfact:instance[@id = '"+ rd.getProjectID() + "']");
               if(existingInstance != null) {
                  existingInstance.appendChild(
                        existingBlDoc.getDocument().importNode(newPattern, true));
               } else {
                  Node newInstance = blueprint.selectSingleNode("/xfact:blueprint/xfact:instance[@id = '"+
                        rd.getProjectID() + "']");
                  existingBlDoc.getRootNode().appendChild(
                        existingBlDoc.getDocument().importNode(newInstance, true));
               }
            }
         } else if(rd.getDeployLevel() == RequestDetail.DEPLOY_LEVEL_NODE) {
            // At node level only proxy deploys touch the existing blueprint; other node deploys
            // leave its content unchanged, though it is still rewritten below.
            if(rd.getNodeDeployType() == RequestDetail.NODE_DEPLOY_WEB_SERVICE_PROXY ||
               rd.getNodeDeployType() == RequestDetail.NODE_DEPLOY_INTER_PROJECT_PROXY ||
               rd.getNodeDeployType() == RequestDetail.NODE_DEPLOY_RDBMS) {
               updateSplicesForProxy(rd.getPatternID(), rd.getNodeID(), existingBlDoc);
            }
         }
         // The merged document is written back even when nothing in it changed.
         dm.deployFile(existingBlDoc, blueprintFilename);
      } else {
         // With no blueprint on disk, the whole in-memory blueprint is written, including any
         // attributes and splices added by the deploy methods.
         dm.deployFile(blueprint, blueprintFilename);
      }
      //open the morphyc file if it exists, if it doesn't then create a default one
      File existingMorphyc = new File(rd.getMorphycLocation());
      XDocument morphycDoc;
      if(existingMorphyc.exists()) {
         morphycDoc = new XDocument(existingMorphyc);
      } else {
         StringBuffer m = new StringBuffer();
         // The default morphyc file pools between 1 and 5 instances, logs at error level, and
         // names its log files after the project.
         m.append("<morphyc xmlns=\"http://www.ixteza.com/xfactory\">")
         .append("<xplatform mode=\"dynamic\">")
         .append("<pooling max=\"5\" min=\"1\" pooled=\"true\"/>")
         .append("<platform_logging check_log_overrides=\"false\" log=\"true\">")
         .append("<log_level>error</log_level>")
         .append("<log_destination>").append(StringUtils.escapeXMLCharacters(String.valueOf(rd.getProjectName()))).append("_log.txt</log_destination>")
         .append("<archive_previous_log>false</archive_previous_log>")
         .append("</platform_logging>")
         .append("<development_logging check_log_overrides=\"false\" log=\"true\">")
         .append("<log_destination>").append(StringUtils.escapeXMLCharacters(String.valueOf(rd.getProjectName()))).append("_log.txt</log_destination>")
         .append("<archive_previous_log>false</archive_previous_log>")
         .append("<log_agent_messages>true</log_agent_messages>")
         .append("<log_rule_messages>true</log_rule_messages>")
         .append("<log_rule_result_messages>true</log_rule_result_messages>")
         .append("<log_rule_checking>true</log_rule_checking>")
         .append("</development_logging>")
         .append("<administration_logging log=\"true\">")
         .append("<log_destination>").append(StringUtils.escapeXMLCharacters(String.valueOf(rd.getProjectName()))).append("_administration_log.txt</log_destination>")
         .append("<archive_previous_log>false</archive_previous_log>")
         .append("<log_session_activity>true</log_session_activity>")
         .append("<log_cache_activity>true</log_cache_activity>")
         .append("<log_asset_activity>true</log_asset_activity>")
         .append("<log_engine_activity>true</log_engine_activity>")
         .append("</administration_logging>")
         .append("</xplatform>")
         .append("<blueprints/>")
         .append("</morphyc>");

         morphycDoc = new XDocument(m.toString());
      }
      // The literal above declares this namespace as its default, so the xfact: queries below
      // match both the default file and one read from disk.
      morphycDoc.addNamespace("xfact", "http://www.ixteza.com/xfactory");
      //add in the current project information
      Node existingProj = morphycDoc.selectSingleNode(
            "/xfact:morphyc/xfact:blueprints/xfact:project" + 
            "[@name = '" + rd.getProduct() + "-" + rd.getProjectID() + "']");
      // The project entry is keyed by product and project ID, so a redeploy updates its user and
      // location in place instead of adding a second entry.
      if(existingProj != null) {
         Element ep = ((Element)existingProj);
         ep.setAttribute("user", rd.getUsername());
         ep.setAttribute("location", rd.getBaseLocation() + "/");
      } else {
         Element newProj = morphycDoc.getDocument().createElementNS("http://www.ixteza.com/xfactory", "project");
         newProj.setAttribute("user", rd.getUsername());
         newProj.setAttribute("location", rd.getBaseLocation() + "/");
         newProj.setAttribute("name", rd.getProduct() + "-" + rd.getProjectID());
         // New entries go under the blueprints element, which the default file creates empty.
         morphycDoc.selectSingleNode("/xfact:morphyc/xfact:blueprints").appendChild(newProj);
      }
      
      dm.deployFile(morphycDoc, rd.getMorphycLocation());
   }
}
