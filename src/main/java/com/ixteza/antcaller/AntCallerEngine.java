package com.ixteza.antcaller;

import com.ixteza.engine.Engine;
import com.ixteza.utils.RequestIdentification;
import com.ixteza.utils.StringUtils;
import com.ixteza.utils.xml.DOMUtils;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xagent.XAgentCallback;
import com.ixteza.xlog.XLog;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This is an example of an externally deployed custom engine that utilizes
 * functions in XPlatform to execute ant builds.
 * 
 */
public class AntCallerEngine implements Engine 
{

	private XAgentCallback callback;
	private XLog log;

	/**
	 * Special initialization code for the custom engine when it is first loaded
	 * by XOrchestrate.
	 * 
	 * @param logicsheet
	 *            contains the XAgent entry for this agent
	 * @param callback 
	 *            callback object for this agent
	 */
	public void init(XDocument logicsheet, XAgentCallback callback) 
	{
		this.callback = callback;
		this.log = callback.getXPlatformCallback().getXLog();
		log.debug(callback.getXAgentName(), "CustomEngine.AntCaller.EngineInitialised");
	}

	/**
	 * Called by XOrchestrate to execute the custom engine with the specified
	 * message to produce the given response.
	 * 
	 * @param msg
	 *            initial message to the agent
	 * @param response
	 *            response document to be filled in
	 * @param action
	 *            value of the agent/@action attribute in the logicsheet,
	 *            containing extra information about how to execute the agent
	 */
	public void execute(RequestIdentification requestID, XDocument msg,
			XDocument response, String action) 
	{
		msg.addNamespace("xfact", "http://www.ixteza.com/xfactory");

		String buildFileName = msg.selectString("/xfact:ant_request/xfact:build_file");
		File buildFile = new File(buildFileName);
		if (!buildFile.exists())
		{
			returnErrorMessage(response, "Ant build file could not be found");
			return;
		}
		
		Project project = new Project();
		project.setUserProperty("ant.file" , buildFile.getAbsolutePath());
		
		log.info(callback.getXAgentName(), "CustomEngine.AntCaller.StartingBuild", 
				new String[][]{{"build file", buildFile.getAbsolutePath()}}, requestID);
		
		NodeList params = msg.selectNodeList("/xfact:ant_request/xfact:params/xfact:param");
		for (int i=0; i<params.getLength(); i++)
		{
			Element param = (Element) params.item(i);
			if (log.isDebug(callback.getXAgentName()))
			{
				String[][] details = {{"name", param.getAttribute("name")}, {"value",param.getAttribute("value")}}; 
				log.debug(callback.getXAgentName(), "CustomEngine.AntCaller.SettingParameter", details, requestID);
			}
			project.setProperty(param.getAttribute("name"), param.getAttribute("value"));
		}
		
		// Add our listener so that we can get build progress
		AntMonitor monitor = new AntMonitor(callback, requestID);
		project.addBuildListener(monitor);
		
		try
		{
		    // Inform listeners we have started the build
		    project.fireBuildStarted();
		    project.init();
		    ProjectHelper helper = ProjectHelper.getProjectHelper();
		    project.addReference("ant.projectHelper", helper);
		    helper.parse(project, buildFile);
			
			String targetName = msg.selectString("/xfact:ant_request/xfact:target");
			if (targetName != null && !targetName.equals(""))
			{
				if (!project.getTargets().containsKey(targetName))
				{
					returnErrorMessage(response, "Specified build file does not define target " + targetName);
					return;
				}
				project.executeTarget(targetName);
			}
			else
			{
				project.executeTarget(project.getDefaultTarget());
			}
		
			project.fireBuildFinished(null);
		}
		catch(BuildException be)
		{
			// make sure monitor catches the exception
			project.fireBuildFinished(be);
		}
		
		monitor.returnResponse(response);
	}

	/**
	 * Called in order to free up the custom engine when XOrchestrate is informed
	 * that it is no longer being used. At this point it is safe to free any
	 * resources used by the agent.
	 */
	public void freeEngine() 
	{
		// Ant engine has no state or resources that need to be freed up
	}

	private void returnErrorMessage(XDocument response, String message) 
	{
		returnErrorMessage(response, message, null);
	}

	private void returnErrorMessage(XDocument response, String message, String detail) 
	{
		String xml = "<ant_response xmlns=\"http://www.ixteza.com/xfactory\">";
		xml += "<successful>false</successful>";
		xml += "<message>" + StringUtils.escapeXMLCharacters(String.valueOf(message)) + "</message>";
		if (detail != null) 
		{
			xml += "<detail></detail>";
		}
			
		xml += "</ant_response>";
		XDocument err = new XDocument(xml);
		if (detail != null) 
		{
			err.addNamespace("xfact", "http://www.ixteza.com/xfactory");
			DOMUtils.setText(err.selectSingleNode("/xfact:ant_response/xfact:detail"), detail);
		}
	
		response.setDocument(err.getDocument());
	}

}
