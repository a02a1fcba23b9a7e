package com.ixteza.studio;

import com.ixteza.engine.Engine;
import com.ixteza.utils.FileIO;
import com.ixteza.utils.FileUtils;
import com.ixteza.utils.RequestIdentification;
import com.ixteza.utils.StringUtils;
import com.ixteza.utils.xml.DOMUtils;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xagent.XAgentCallback;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Processes and imports a collection of webapplication files from an import project location
 * into the destination webapp location
 */
public class ImportWebappResourcesEngine implements Engine
{
	/** xAgent Callback */
	private XAgentCallback agent;
	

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
		// Keep the agent callback attached to this engine for retrieval of server variables
	    agent = callback;
	}
	
	/** 
	 * Executes the Engine core processing.
	 * <p> 
	 * Copies the generic webapp resources and the palette template resources
	 * into the webapp location given in the input message.
	 *
	 * @param requestID request identification
	 *
	 * @param inputDocument XDocument encapsulating the SOAP message used as input.
	 *
	 * @param responseDocument XDocument encapsulating the constructed reply.
	 *
	 * @param action URI specifying the SOAP action.
	 */
	public void execute
		(
		RequestIdentification requestID, 
		XDocument inputDocument, 
		XDocument responseDocument, 
		String action)
	{
		try {
	        inputDocument.addNamespace("xfact", "http://www.ixteza.com/xfactory");
	        inputDocument.addNamespace("xstore", "http://www.ixteza.com/xstore");
	        
	        // xFactory parameters
	        String project = inputDocument.selectString("/xfact:migrate_project/xfact:request/xfact:import/xfact:instance");
	        String workspace = inputDocument.selectString("/xfact:migrate_project/xfact:request/xfact:import/xfact:user");
	        String product = inputDocument.selectString("/xfact:migrate_project/xfact:request/xfact:project/xfact:product");
	        // xStore parameters
	        String xstoreLocation = inputDocument.selectString("/xfact:migrate_project/xstore:index/xstore:entry[@name = 'blueprints']/@location");
	        // The location of the built and installed webapplication directory in the application server
	        String webappsLocation = FileUtils.processFileSeparators(inputDocument.selectString("/xfact:migrate_project/xfact:request/xfact:import/xfact:webapps_location"));
	        // Where this process will copy the generic webapplication resources from
	        String genericLocation = FileUtils.processFileSeparators(xstoreLocation + "/generic/mvc/generic");
	        // Used to locate the project's application.xml when jquery files are replaced
	        String projectLocation = FileUtils.processFileSeparators(xstoreLocation + "/" + workspace + "/" + product + "/" + project);
	        
	        // So we first want to go /generic/mvc/generic/webapp and copy those resources to the location
	        File genericWebapp = new File(genericLocation + File.separator + "webapp");
	        File[] children = genericWebapp.listFiles();
	        
	        // The js folder is handled per sub-folder, any other folder
	        // is copied to webapp/<folder> as a whole
	        for (int i = 0; i < children.length; i++) {
	            if (children[i].getName().equalsIgnoreCase("js")) {
	                // We do this so that if we have any of dojo's sub-resources
	                // common or util, we don't nuke their contents
	                File[] jsChildren = children[i].listFiles();
	                for (int j = 0; j < jsChildren.length; j++) {
	                    if (jsChildren[j].getName().equalsIgnoreCase("dojo")) {
	                        // So this is our dojo base - target it explicitly so we don't force
	                        // delete common and util too
	                        File existingDojo = new File(webappsLocation + File.separator + children[i].getName() + 
	                                File.separator + jsChildren[j].getName());
	                        // Only do the below if this directory exists
	                        if (existingDojo.exists()) {
	                            FileIO.recursiveDelete(existingDojo);
	                            // Copy the new dojo location to the webapp directory destination
	                            FileIO.copyDirectory(jsChildren[j], existingDojo, true);
	                        }
	                    }
	                    else {
	                        // Copy the other js sub-folder into the destination
	                        FileIO.copyDirectory(jsChildren[j], new File(webappsLocation + File.separator + children[i].getName() + 
	                                File.separator + jsChildren[j].getName()), true);
	                    }
	                }
	            }
	            else {
	                // Perform the copy straight for everything else remaining
	                FileIO.copyDirectory(children[i], new File(webappsLocation + File.separator + children[i].getName()), true);
	            }
	        }
	        
            // Now we go into the paletteTemplates folder and see which collections we have out there
            File paletteTemplatesDir = new File(genericLocation + File.separator + "paletteTemplates");
            File[] templates = paletteTemplatesDir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    if (name.endsWith("template.xml")) {
                        return true;
                    }
                    return false;
                }
            });
            
            // Here we step through the palette templates and pick out what we need to copy to the webapplication
            for (int i = 0; i < templates.length; i++) {
                XDocument templateDoc = new XDocument(templates[i]);
                templateDoc.addNamespace("fm", "http://www.ixteza.com/formmaker");
                
                // Count how many of the resources the template stipulates already exist in the target
                NodeList resources = templateDoc.selectNodeList("/fm:structure/template_resources/resource");
                
                int paletteEntriesPresent = 0;
                
                for (int j = 0; j < resources.getLength(); j++) {
                    Element resNode = (Element)resources.item(j);
                    String resLocation = webappsLocation + File.separator + resNode.getAttribute("collection_dir") + 
                        File.separator + resNode.getAttribute("filename");
                    
                    if (new File(resLocation).exists()) {
                        paletteEntriesPresent++;
                    }
                }
                
                if (paletteEntriesPresent >= 2 || (paletteEntriesPresent == 1 && resources.getLength() == 2)) {
                    
                    // Step through each resource again, and copy the destination resource
                    for (int j = 0; j < resources.getLength(); j++) {
                        Element resNode = (Element)resources.item(j);
                        String sourceLocation = resNode.getAttribute("store_context") + File.separator + resNode.getAttribute("collection_dir") + 
                                File.separator + resNode.getAttribute("filename");
                        
                        String targetDir = webappsLocation + File.separator + resNode.getAttribute("collection_dir") + File.separator;
                        
                        if (new File(sourceLocation).exists()) {
                            FileIO.copyDirectory(sourceLocation, targetDir + resNode.getAttribute("filename"), true);
                            if (resNode.getAttribute("filename").startsWith("jquery")) {
                                // Delete the old versioned jquery files and point application.xml
                                // at the new file names
                                processJQueryChanges(targetDir, projectLocation);
                            }
                        }
                    }
                }
            }
            
            responseDocument.setDocument(new XDocument("<webapp_resource_update><outcome>success</outcome></webapp_resource_update>").getDocument());
		} catch (Exception e) {
		    responseDocument.setDocument(new XDocument("<webapp_resource_update><outcome>error</outcome><message>"+StringUtils.escapeXMLCharacters(String.valueOf(e.getMessage()))+"</message></webapp_resource_update>").getDocument());
		    agent.getXPlatformCallback().getXLog().error(agent.getXAgentName(), "WebappImport.Error", e, requestID);
		}
	}
	
	/** Free resources used by the engine.
	 */
	public void freeEngine()
	{
	    // Do nothing
	}
	
	/**
	 * Will take in a directory and check for jquery files, if it finds them, it will alter application.xml to accommodate the naming
	 * change and ensuing file delete
	 * 
	 * @param targetDir the target min file's container directory
	 * @param projectLocation The project location
	 * @throws IOException
	 */
	private void processJQueryChanges(String targetDir, String projectLocation) throws IOException {
	    
	    String[] filenames = { "jquery-1.3.2.min.js", "jquery-1.4.1.min.js", "jqueryui-1.4.1.min.js" };
	    String[] replacements = { "jquery.min.js", "jquery.min.js", "jqueryui.min.js" };
	    
	    // First delete the files in the target dir defined above
	    for (int i = 0; i < filenames.length; i++) {
	        File jqTest = new File(targetDir+filenames[i]);
	        if (jqTest.exists()) {
	            jqTest.delete();
	        }
	    }
	    
	    // Now modify any references in application.xml
	    File appFile = new File(projectLocation + File.separator + "application" 
	            + File.separator + "application.xml");
	    XDocument appMap = new XDocument(appFile);
	    appMap.addNamespace("fm", "http://www.ixteza.com/formmaker");
	    
	    for (int i = 0; i < filenames.length; i++) {
	        // Select all nodes containing the filename
	        NodeList matches = appMap.selectNodeList("/fm:application//fm:script_files/fm:script_file[contains(., '"+filenames[i]+"')]");
	        
	        for (int j = 0; j < matches.getLength(); j++) {
	            DOMUtils.setText(matches.item(j), DOMUtils.getText(matches.item(j)).replace(filenames[i], replacements[i]));
	        }
	    }
	    
	    DOMUtils.getSerializer().serialize(appMap.getDocument(), appFile);
	}
}
