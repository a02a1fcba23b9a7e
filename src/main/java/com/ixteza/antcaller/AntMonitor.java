/*
 * Turns Ant build events into XML log entries and then writes an ant_response document summarising
 * the build. AntCallerEngine registers an instance on its Project, Ant calls the listener methods
 * during the build, and returnResponse is called last, after fireBuildFinished. The constructor
 * sets a priority threshold from the agent's XLog level. Each listener method passes its event to
 * logEvent, which filters it, appends an entry to details and clears buildSuccessful when the
 * event carries an exception.
 */
package com.ixteza.antcaller;

import com.ixteza.utils.RequestIdentification;
import com.ixteza.utils.StringUtils;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xagent.XAgentCallback;
import com.ixteza.xlog.XLog;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;

public class AntMonitor implements BuildListener 
{
	private XAgentCallback callback;
	private RequestIdentification requestId;
	private XLog log;
	/**
	 * Starts true and is only cleared by an event with an exception, so a build that records no
	 * exception reports success.
	 */
	private boolean buildSuccessful = true;
	private int messagePriorityLevel = Project.MSG_ERR;
	/**
	 * Holds the escaped entry fragments in event order; returnResponse inserts them into the
	 * response unparsed.
	 */
	private StringBuffer details;
	
	public AntMonitor(XAgentCallback callback, RequestIdentification requestId) 
	{
		this.callback = callback;
		this.requestId = requestId;
	    this.log = callback.getXPlatformCallback().getXLog();
	    
	    // In Ant a lower priority number is more severe, so debug logging keeps every message,
	    // info keeps info and above, and any other level keeps only warnings and errors.
	    if (log.isDebug(callback.getXAgentName()))
	    {
	    	messagePriorityLevel = Project.MSG_DEBUG;	
	    }
	    else if (log.isInfo(callback.getXAgentName()))
	    {
	    	messagePriorityLevel = Project.MSG_INFO;
	    }
	    else
	    {
	    	messagePriorityLevel = Project.MSG_WARN;
	    }
		
	    details = new StringBuffer();
	}

	public void buildStarted(BuildEvent event) 
	{
		logEvent("Build Started", event);
	}

	public void buildFinished(BuildEvent event) 
	{
		logEvent("Build Finished", event);
	}

	public void targetStarted(BuildEvent event) 
	{
		logEvent("Target Started", event);
	}

	public void targetFinished(BuildEvent event) 
	{
		logEvent("Target Finished", event);
	}

	public void taskStarted(BuildEvent event) 
	{
		logEvent("Task Started", event);
	}

	public void taskFinished(BuildEvent event) 
	{
		logEvent("Task Finished", event);
	}

	public void messageLogged(BuildEvent event) 
	{
		logEvent(event.getMessage(), event);
	}
	
	private void logEvent(String msg, BuildEvent event)
	{
		// With threshold MSG_WARN (1), an MSG_INFO (2) event is dropped unless it carries an
		// exception, which is always recorded.
		if ((event.getPriority() <= messagePriorityLevel) || (event.getException() != null))
		{
			String priorityName;  
			switch (event.getPriority())
			{
				case Project.MSG_ERR: priorityName = "error"; break; 
				case Project.MSG_WARN: priorityName = "warn"; break;
				case Project.MSG_INFO: priorityName = "info"; break;
				// Verbose and debug priorities both map here.
				default: priorityName = "debug";
			}
			
			String entry = "<entry xmlns=\"http://www.ixteza.com/xfactory\" priority=\"" + priorityName + "\">";
			entry += "<msg>" + StringUtils.escapeXMLCharacters(msg) + "</msg>";
			if (event.getProject() != null && event.getProject().getName() != null)
			{
			    entry += "<project>" + StringUtils.escapeXMLCharacters(event.getProject().getName()) + "</project>";
			}
			if (event.getTarget() != null)
			{
				// String.valueOf turns a null name into the text "null" instead of failing.
				entry += "<target>" + StringUtils.escapeXMLCharacters(String.valueOf(event.getTarget().getName())) + "</target>";
			}
			if (event.getTask() != null)
			{
				entry += "<task>" + StringUtils.escapeXMLCharacters(String.valueOf(event.getTask().getTaskName())) + "</task>";
			}
			if (event.getException() != null)
			{
				buildSuccessful = false;
				entry += "<exception>" + StringUtils.escapeXMLCharacters(StringUtils.getStackTrace(event.getException())) + "</exception>";
			}
			
			entry += "</entry>";
			
			details.append(entry);
		}
	}
	
	public void returnResponse(XDocument response) 
	{
		String baseMsg = "<ant_response xmlns=\"http://www.ixteza.com/xfactory\">";
		if (buildSuccessful)
		{
			baseMsg += "<successful>true</successful>";
			baseMsg += "<message>Ant build completed successfully.</message>";
		}
		else
		{
			baseMsg += "<successful>false</successful>";
			baseMsg += "<message>An error occurred during the ant build process.</message>";
		}
		
		// The detail element is left out when no event passed the filter.
		if (details.length() > 0) 
		{
			baseMsg += "<detail>" + details.toString() + "</detail>";
		}
			
		baseMsg += "</ant_response>";
		
	
		XDocument msgDoc = new XDocument(baseMsg);
		response.setDocument(msgDoc.getDocument());
	}

}
