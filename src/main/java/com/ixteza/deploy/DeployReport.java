package com.ixteza.deploy;

/**
 * Report encapsulates all of the messages produced by the deploy process. It
 * provides a means of retrieving these messages at the end of the deploy process,
 * so it can be sent back to the deploy tool.
 */
public class DeployReport {

	public static final String LEVEL_INFO = "info";
	public static final String LEVEL_ERROR = "error";
	
	/**
	 * Each id maps to a fixed id string and description in addEntry.
	 */
	public static final int ID_LOGICSHEET_SUCCESS = 1;
	public static final int ID_LOGICSHEET_FAIL = 2;
	public static final int ID_RESOURCE_SUCCESS = 3;
	public static final int ID_RESOURCE_FAIL = 4;
	public static final int ID_MISSING_PATTERN = 5;
	
	/**
	 * Holds the open root element and the messages so far. The closing tag is added only by
	 * getReport.
	 */
	private StringBuffer report;
	
	/**
	 * Create the initial report
	 */
	public DeployReport() {
		report = new StringBuffer();
		report.append("<xgen_report xmlns=\"http://www.ixteza.com/xfactory\">");
	}
	
	/**
	 * Adds an entry to the report when a pattern or node name is not to be included
	 * with the message
	 * 
	 * @param level The message level (info or error)
	 * @param id The id of the message
	 * @param details Detail about what has happened
	 */
	public void addEntry(String level, int id, String details) {
		addEntry(level, id, details, null, null);
	}
	
	/**
	 * Adds an entry to the report when a pattern name is included but a node name is
	 * not to be included
	 * 
	 * @param level The message level
	 * @param id The id of the message
	 * @param details Detail about what has happened
	 * @param patternName The name of the pattern that the message relates to
	 */
	public void addEntry(String level, int id, String details, String patternName) {
		addEntry(level, id, details, patternName, null);
	}
	
	/**
	 * Adds an entry to the report info
	 * 
	 * @param level The message level
	 * @param id The id of the message
	 * @param details Detail about what has happened
	 * @param patternName The name of the pattern that the message relates to
	 * @param nodeName The name of the node that the message relates to
	 */
	public void addEntry(String level, int id, String details, String patternName, String nodeName) {
		// Every branch, including default, assigns idString, so it is always set before use. An
		// unknown id produces empty id and desc elements.
		String idString;
		String desc = "";
		
		switch (id) {
			case ID_LOGICSHEET_SUCCESS:
				desc = "Logicsheet Successfully Deployed";
				idString = "deploy_logicsheet_success";
				break;
			case ID_LOGICSHEET_FAIL:
				desc = "Logicsheet Deployment Failed";
				idString = "deploy_logicsheet_fail";
				break;
			case ID_RESOURCE_SUCCESS:
				desc = "Other Resource Successfully Deployed";
				idString = "deploy_other_resource_success";
				break;
			case ID_RESOURCE_FAIL:
				desc = "Other Resource Deployment Failed";
				idString = "deploy_other_resource_fail";
				break;
			case ID_MISSING_PATTERN:
				desc = "Pattern File Cannot be Found";
				idString = "pattern_file_missing";
				break;
			default:
				desc = "";
				idString = "";
				break;
		}

		report.append("<message>");

		report.append("<level>");
		// Level, details and names are appended as given, so they must already be valid XML text.
		report.append(level);
		report.append("</level>");

		report.append("<id>");
		report.append(idString);
		report.append("</id>");

		report.append("<desc>");
		report.append(desc);
		report.append("</desc>");

		report.append("<details>");
		report.append(details);
		report.append("</details>");

		// A null name omits its element entirely, rather than writing an empty one.
		if (patternName != null) {
			report.append("<pattern_name>");
			report.append(patternName);
			report.append("</pattern_name>");
		}

		if (nodeName != null) {
			report.append("<node_name>");
			report.append(nodeName);
			report.append("</node_name>");
		}

		report.append("</message>");
	}
	
	/**
	 * Retrieves the produced report at the end of the deploy process
	 * 
	 * @return The complete report as a string, NOT wrapped inside SOAP and without an
	 * XML processing instruction
	 */
	public String getReport() {
		// Works on a copy, so the buffer stays open. getReport can be called more than once,
		// entries can still be added afterwards, and each call returns a complete document.
		StringBuffer finalReport = new StringBuffer();
		finalReport.append(report.toString());
		finalReport.append("</xgen_report>");
		
		return finalReport.toString();
	}
	
}
