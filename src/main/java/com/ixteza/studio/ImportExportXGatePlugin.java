package com.ixteza.studio;

import com.ixteza.utils.FileIO;
import com.ixteza.utils.ZipUtils;
import com.ixteza.utils.xml.DOMUtils;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xgate.XGatePlugin;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * XGate plugin that accommodates the export process by setting an absolute destination used for
 * export staging, and performs some clean up of import / export data from north of xFactory
 */
public class ImportExportXGatePlugin implements XGatePlugin {

	/** The attribute that indicates what the current studio action is */
	private static final String EXPORT_ACTION = "export_instance";
    /** Specifies the import instance action attribute */
    private static final String IMPORT_ACTION = "import_instance";
	
	/**
	 * Records the details needed to finish an import or export once the request has been processed.
	 * 
	 * @param input the xml input document
	 * @param request the HTTP servlet request
	 * @param response the HTTP servlet response
	 */
    public void processInput(XDocument input, HttpServletRequest request, HttpServletResponse response) {
        // Set the xml namespace
        input.addNamespace("xg", "http://www.ixteza.com/xgate");

        // Obtain the "main_action" attribute for the case statement
        String action = input.selectString("/xg:attributes/xg:attribute[@xg:name = 'main_action']");
        
        if (action == null) {
            return; // Without "main_action" this plugin could not be started
        }
        
        // If the action is to be an export, specify a destination based on system property and the session ID
        if (action.equals(EXPORT_ACTION)) {
            // Generate a path based on system property to use when exporting instance data
            String exportPath = System.getProperty("java.io.tmpdir") + "/exporttemp/" +
            					request.getSession().getId() + "export";
            
            // Set the export path as given to the xAgent and as seen by the servlet
            DOMUtils.setText(input.selectSingleNode("/xg:attributes/xg:attribute[@xg:name = 'export_path']"), exportPath);
            
            // Detect used to safely remove the data
            request.setAttribute("ixteza.action", action);
            // Export path used to compress data
            request.setAttribute("ixteza.exportPath", exportPath);
            // Project name used to generate the file name
            request.setAttribute("ixteza.exportProject", input.selectString("/xg:attributes/xg:attribute[@xg:name = 'project_name']"));
        }
        // If the action is to be an import, remember the temporary files so they can be deleted afterwards
        else if (action.equals(IMPORT_ACTION)) {
        	// We need this attribute to delete the temporary import files we just processed
        	if ("zip".equals(input.selectString("/xg:attributes/xg:attribute[@xg:name = 'import_source']"))) {
        		request.setAttribute("ixteza.action", action);
        		request.setAttribute("ixteza.importPath", input.selectString("/xg:attributes/xg:attribute[@xg:name = 'exported_project_location']"));
        	}
        }
    }
    
    /**
     * Cleans up imported files, or streams the exported data to the client as a zip file.
     * 
     * @param output the xml output document
     * @param request the HTTP servlet request
     * @param response the HTTP servlet response
     */
    public void processOutput(XDocument output, HttpServletRequest request, HttpServletResponse response) {
        String action = (String)request.getAttribute("ixteza.action");
        if (action != null) {
            try {
                if (action.equals(IMPORT_ACTION)) {
                	// We need to delete the temporary import files created during the zip import,
                	// which lie inside the temporary folder; any other folder is left as it is
                	File importDir = new File((String)request.getAttribute("ixteza.importPath"));
                	if (importDir.getCanonicalPath().startsWith(new File(System.getProperty("java.io.tmpdir")).getCanonicalPath() + File.separator)) {
                		FileIO.recursiveDelete(importDir);
                	}
                }
                else if (action.equals(EXPORT_ACTION)) {
                    // If we are exporting, create a .zip out of the items stored in the content dir
                    String exportLocation = (String)request.getAttribute("ixteza.exportPath");
                    String exportProject = (String)request.getAttribute("ixteza.exportProject");
                    
                    // Set a default for the export project
                    if (exportProject == null || exportProject.equals("")) {
                        exportProject = "Project";
                    }
                    
                    File exportDir = new File(exportLocation);
                    
                    // Modify the response to be of content type "application/zip"
                    response.setContentType("application/zip");
                    // Set the response header to "attachment" so the user sees a download dialog
                    response.setHeader("Content-Disposition", "attachment; filename=" + exportProject + "_export" + ".zip");
                    // create the .zip and pipe it directly to the response's output stream
                    ZipUtils.createZip(exportDir, response.getOutputStream());
                    
                    // Delete all of the generated files to clean up
                    FileIO.recursiveDelete(exportDir);
                    
                    // Set the output document to null so nothing else is written to the output stream
                    output.setDocument(null);
                }
            }
            catch (Exception e) {
            	e.printStackTrace();
            	// A failed export answers the failure in place of a broken download, and removes what it staged
            	if (request.getAttribute("ixteza.exportPath") != null) {
            		if (!response.isCommitted()) {
            			response.reset();
            			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            		}
            		FileIO.recursiveDelete(new File((String)request.getAttribute("ixteza.exportPath")));
            	}
            }
        }
    }

}
