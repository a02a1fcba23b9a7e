package com.ixteza.dbhelper;

import com.ixteza.deploy.XStoreInterface;
import com.ixteza.engine.Engine;
import com.ixteza.utils.DBUtils;
import com.ixteza.utils.RequestIdentification;
import com.ixteza.utils.StringUtils;
import com.ixteza.utils.xml.DOMUtils;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xagent.XAgentCallback;
import com.ixteza.xasset.AssetResourceManager;
import com.ixteza.xlog.XLog;
import com.ixteza.xplatform.XPlatformException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.xml.transform.Templates;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DBHelperEngine implements Engine 
{

	private XAgentCallback callback;
	private XLog log;
	private XStoreInterface xstore;

    /**
     * Special initialization code for the custom engine when it is first loaded by XOrchestrate.
     * @param logicsheet contains the XAgent entry for this agent
     * @param callback callback object for this agent
     */
    public void init(XDocument logicsheet, XAgentCallback callback)
    {
    	this.callback = callback;
        log = callback.getXPlatformCallback().getXLog();
        
        String xstoreNode = "mvc-xstore-xstore_entry-controller";
    	xstore = new XStoreInterface(callback, xstoreNode);
    	
        log.debug(callback.getXAgentName(), "CustomEngine.DBHelper.EngineInitialised");
    }
    
    /**
     * Called by XOrchestrate to execute the custom engine with the specified message to produce the given response.
     * @param msg initial message to the agent
     * @param response response document to be filled in
     * @param action value of the agent/@action attribute in the logicsheet, containing extra information about how to execute the agent 
     */
    public void execute(RequestIdentification requestID, XDocument msg, XDocument response, String action)
    {
    	String dbhAction = msg.selectString("/dbhelper_request/action");
    	String user = msg.selectString("/dbhelper_request/user");
    	String connection = msg.selectString("/dbhelper_request/connection");
    	
    	if (dbhAction == null || dbhAction.equals("") 
    		|| connection == null || connection.equals("")
    		|| user == null || user.equals(""))
    	{
    		returnErrorMessage(response, "Missing connection details");
    		return;
    	}
    	
    	Connection dbConn = null;
    	try
    	{
	    	dbConn = getConnection(connection, user, requestID);
	    	
	    	if (dbhAction.equals("list_tables"))
	    	{
	    		XDocument tablesList = DBUtils.listTables(dbConn);
	    		response.setDocument(tablesList.getDocument());
	    	}
	    	else if (dbhAction.equals("list_columns"))
	    	{
	    		String tableName = msg.selectString("/dbhelper_request/table_name");
	    		if (tableName == null || tableName.equals(""))
	    		{
	    			returnErrorMessage(response, "Missing table name");
	    			return;
	    		}
	    		XDocument colList = DBUtils.listColumns(dbConn, tableName);
	    		
	    		AssetResourceManager assetRM = callback.getXPlatformCallback().getAssetRM();
	    		Templates template = (Templates)
	    			assetRM.getCachedAsset(callback.getXAgentName() + "-FixDBColumnList.xsl");
	    		if (template != null)
	    		{
	    			colList = colList.transform(template);
	    		}
	    		
	    		response.setDocument(colList.getDocument());
	    	}
	    	else
	    	{
	    		returnErrorMessage(response, "Unknown action " + dbhAction);
	    	}
    	}
    	catch(Exception e)
    	{
    		returnErrorMessage(response, e.getMessage(), StringUtils.getStackTrace(e));
    	}
    	finally
    	{
    		if (dbConn != null)
    		{
    			try
    			{
    				dbConn.close();
    			}
    			catch (SQLException sqe)
    			{
    				// DO NOTHING
    			}
    		}
    	}
    }
    
    /**
     * Called in order to free up the custom engine when XOrchestrate is
     * informed that it is no longer being used. At this point it is safe to 
     * free any resources used by the agent.
     */
    public void freeEngine()
    {
        
    }
    
	private void returnErrorMessage(XDocument response, String message) 
	{
		returnErrorMessage(response, message, null);
	}

	private void returnErrorMessage(XDocument response, String message, String detail) 
	{
		String xml = "<dbhelper_error>";
		xml += "<message>" + StringUtils.escapeXMLCharacters(String.valueOf(message)) + "</message>";
		if (detail != null) 
		{
			xml += "<detail></detail>";
		}
			
		xml += "</dbhelper_error>";
		XDocument err = new XDocument(xml);
		if (detail != null) 
		{
			DOMUtils.setText(err.selectSingleNode("/dbhelper_error/detail"), detail);
		}
	
		response.setDocument(err.getDocument());
	}
	
	private Connection getConnection(String connID, String user, RequestIdentification requestID) 
		throws SQLException, ClassNotFoundException
	{
		String[] splitID = connID.split("-");
		
		String colName = user + "/" + splitID[0];
		XDocument blueprint = xstore.getDocument("blueprints", colName, "blueprint.xml", requestID);
		blueprint.addNamespace("xfact", "http://www.ixteza.com/xfactory");
		NodeList spliceSinks = blueprint.selectNodeList(
				"/xfact:blueprint/xfact:instance[@id = '" + splitID[1] + "']" +
				"/xfact:pattern_instance/xfact:pattern_splice/" +
				"xfact:sink[(@pattern_instance_ref = '" + splitID[2] + "') and (@node_ref = '" + splitID[3] + "')]");
		Element connDetails = null;
		for (int i = 0; i < spliceSinks.getLength(); i++)
		{
			Element sink = (Element) spliceSinks.item(i);
			String rt = sink.getAttribute("runtime_type");
			if (rt != null && rt.equals("rdbms"))
			{
				connDetails = sink;
				break;
			}
		}
		
		if (connDetails == null)
		{
			throw new XPlatformException("Unable to find details for this connection");
		}
		String driverName = connDetails.getAttribute("runtime_driver");
		String url = connDetails.getAttribute("runtime_instance");
		String uid = connDetails.getAttribute("runtime_uid");
		String pwd = connDetails.getAttribute("runtime_pwd");
		Class.forName(driverName);
		return DriverManager.getConnection(url, uid, pwd);
	}
}
