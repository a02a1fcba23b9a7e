package com.ixteza.deploy;

import com.ixteza.utils.FileIO;
import com.ixteza.utils.FileUtils;
import com.ixteza.utils.RequestIdentification;
import com.ixteza.utils.xml.DOMSerializer;
import com.ixteza.utils.xml.DOMUtils;
import com.ixteza.utils.xml.XDocument;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class simplifys the management of data within the Deploy Engine. The data manager
 * obtains the xstore and xde communication objects and a RequestIdentification object. It
 * listens for requests for retrieving or updating stored objects and calls the appropriate
 * communication method to complete this. It also provides support for document caching,
 * so that if an object is used more than once during a deploy process, it is immediately
 * retrievable from memory instead of incurring unnecessary communication overhead.
 */
public class DataManager {
	
	/**
	 * Name of the xstore used by every overload that takes no xstore argument.
	 */
	public static final String DEFAULT_XSTORE = "blueprints";
	
	private XStoreInterface xsi;
	private XDEInterface xde;
	private RequestIdentification requestID;
	/**
	 * Keys are "xstore/collection/document" for documents, "xstore/collection/index.xml" for
	 * collection indexes, and fixed strings for the form maker documents. Entries are never
	 * removed, so the cache lasts as long as this manager.
	 */
	private Map documentCache;
	/**
	 * Maps each xstore name to its location on disk. It is filled once in the constructor and used
	 * by deployFile to build source paths.
	 */
	private Map xstoreLocations;
	
	/**
	 * Instantiates the data manager with the xstore and xde communication objects and
	 * the request identification object. The request identification object will be used to
	 * validate all access to the xstore and xde.
	 * 
	 * @param xsi The XStore interface object
	 * @param xde The XDE interface object
	 * @param requestID The request identification object
	 */
	public DataManager(XStoreInterface xsi, XDEInterface xde, RequestIdentification requestID) {
		this.xsi = xsi;
		this.xde = xde;
		this.requestID = requestID;
		
		documentCache = new HashMap();
		xstoreLocations = new HashMap();
		
		// Constructing a manager always makes one listXStores call, so a manager built per request
		// repeats this call for each request.
		XDocument xstoreList = xsi.listXStores(this.requestID);
		xstoreList.addNamespace("xstore", "http://www.ixteza.com/xstore");
		NodeList nl = xstoreList.selectNodeList("/xstore:index/xstore:entry");
		for (int i = 0; i < nl.getLength(); i++) {
			Element entry = (Element)nl.item(i);
			xstoreLocations.put(entry.getAttribute("name"), entry.getAttribute("location"));
		}
	}
	
	/**
	 * Constructor for derived class
	 */
	protected DataManager() {
		
	}
	
	/**
	 * Retrieves a document from the XStore. If the document is displayed in the cache
	 * of the data manager, it will be returned from here instead. The default xstore
	 * is used
	 * 
	 * @param collection The name of the collection the XStore object is from.
	 * @param document The name of the XStore object
	 * 
	 * @return The retrieved XDocument
	 */
	public XDocument getDocument(String collection, String document) {
		return getDocument(DEFAULT_XSTORE, collection, document);
	}
	
	/**
	 * Retrieves a document from the XStore. If the document is displayed in the cache
	 * of the data manager, it will be returned from here instead
	 * 
	 * @param xstore The name of the xstore the document resides in
	 * @param collection The name of the collection the XStore object is from within the given XStore.
	 * @param document The name or id of the XStore object within the collection in the specified XStore
	 * 
	 * @return The retrieved XDocument
	 */
	public XDocument getDocument(String xstore, String collection, String document) {
		String key = xstore + "/" + collection + "/" + document;
		
		// A hit returns the same object that was stored, so changes a caller makes to a returned
		// document are seen by later callers.
		if (documentCache.containsKey(key)) {
			return (XDocument)documentCache.get(key);
		} else {
			XDocument file = xsi.getDocument(xstore, collection, document, requestID);
			documentCache.put(key, file);
			return file;
		}
	}
	
	/**
	 * Retrieves the name of a document in a given collection from the XStore by its id.
	 * The collection index is cached. The default xstore is used
	 * 
	 * @param collection The name of the collection the XStore object is from.
	 * @param documentId The id of the XStore object
	 * 
	 * @return The name of the document with the corresponding id
	 */
	public String getDocumentName(String collection, String documentId) {
		return getDocumentName(DEFAULT_XSTORE, collection, documentId);
	}
	
	/**
	 * Retrieves the name of a document in a given collection from the XStore by its id.
	 * The collection index is cached.
	 * 
	 * @param xstore The name of the xstore the document resides in
	 * @param collection The name of the collection the XStore object is from
	 * @param documentId The id of the XStore object within the collection
	 * 
	 * @return The name of the document with the corresponsing id
	 */
	public String getDocumentName(String xstore, String collection, String documentId) {
		// Same key as getDocumentId, so a single listDocuments call serves both name and id
		// lookups for a collection.
		String key = xstore + "/" + collection + "/index.xml";
		XDocument list;
		
		if (documentCache.containsKey(key)) {
			list = (XDocument)documentCache.get(key);
		} else {
			list = xsi.listDocuments(xstore, collection, requestID);
			// The prefix is registered before caching so that later cache hits can run the
			// xstore-prefixed query directly.
			list.addNamespace("xstore", "http://www.ixteza.com/xstore");
			documentCache.put(key, list);
		}
		
		// The id is wrapped as an XPath literal so quotes inside it cannot end the string early.
		return list.selectString("/xstore:index/xstore:entry[@id =" + toXPathLiteral(documentId) + "]/@docname");
	}
	
	/**
	 * Retrieves the id of a document in a given collection from the XStore by its name.
	 * The collection index is cached. The default xstore is used
	 * 
	 * @param collection The name of the collection the XStore object is from.
	 * @param documentName The name of the XStore object
	 * 
	 * @return The id of the document with the corresponding name
	 */
	public String getDocumentId(String collection, String documentName) {
		return getDocumentId(DEFAULT_XSTORE, collection, documentName);
	}
	
	/**
	 * Retrieves the id of a document in a given collection from the XStore by its name.
	 * The collection index is cached.
	 * 
	 * @param xstore The name of the xstore the document resides in
	 * @param collection The name of the collection the XStore object is from
	 * @param documentName The name of the XStore object within the collection
	 * 
	 * @return The id of the document with the corresponsing name
	 */
	public String getDocumentId(String xstore, String collection, String documentName) {
		String key = xstore + "/" + collection + "/index.xml";
		XDocument list;
		
		if (documentCache.containsKey(key)) {
			list = (XDocument)documentCache.get(key);
		} else {
			list = xsi.listDocuments(xstore, collection, requestID);
			list.addNamespace("xstore", "http://www.ixteza.com/xstore");
			documentCache.put(key, list);
		}
		
		return list.selectString("/xstore:index/xstore:entry[@docname =" + toXPathLiteral(documentName) + "]/@id");
	}
	
	/**
	 * Builds an XPath string literal for the given value, coping with embedded quotes.
	 */
	private static String toXPathLiteral(String value) {
		// XPath 1.0 has no escape characters inside literals. Single quotes are used when the
		// value has no apostrophe, and double quotes when it has an apostrophe but no double
		// quote. A null value becomes the literal 'null'.
		if (value == null || value.indexOf('\'') < 0) {
			return "'" + value + "'";
		}
		if (value.indexOf('"') < 0) {
			return "\"" + value + "\"";
		}
		// With both kinds of quote present, the value is split at each apostrophe, for example
		// a'b"c becomes concat('a', "'", 'b"c').
		return "concat('" + value.replace("'", "', \"'\", '") + "')";
	}
	
	/**
	 * Deploys a file from within the given XStore to the specified location.
	 * 
	 * @param xstore The name of the xstore the file resides in
	 * @param collection The XStore collection to retrieve the file from
	 * @param documentName The name of the file within the XStore to deploy
	 * @param deployLocation The location to deploy the file to
	 */
	
	public boolean deployFile(String xstore, String collection, String documentName, String deployLocation) {
		// The source path is built from the on-disk location recorded for the xstore, bypassing
		// the xstore interface.
		String sourceLocation = xstoreLocations.get(xstore) + File.separator + collection + File.separator + documentName;
		try {
			// The target directory is created before the source is checked, so it can exist even
			// when the call returns false.
			FileIO.createDir(deployLocation);
			File sourceFile = new File(sourceLocation);
			// A missing source, or a directory, gives false rather than an exception.
			if (!sourceFile.exists() || !sourceFile.isFile())
				return false;
			String deployFile = deployLocation + File.separator + FileUtils.removeDirectory(sourceLocation);
			FileIO.copyFile(sourceFile, new File(deployFile));
			return true;
		} catch (IOException ioe) {
			return false;
		}
	}
	
	/**
	 * Deploys a file from within the XStore to the specified location. The default xstore
	 * is used.
	 * 
	 * @param collection The XStore collection to retrieve the file from
	 * @param documentName The name of the file within the XStore to deploy
	 * @param deployLocation The location to deploy the file to
	 */
	public boolean deployFile(String collection, String documentName, String deployLocation) {
		return deployFile(DEFAULT_XSTORE, collection, documentName, deployLocation);
	}
	
	/**
	 * Deploys an XDocument to a specific location
	 * 
	 * @param file The XDocument to deploy
	 * @param deployLocation The location to deploy the file to
	 */
	public boolean deployFile(XDocument file, String deployLocation) {
		// Unlike the other deployFile overloads, deployLocation here is the full path of the
		// output file, not a directory. Only IOException is turned into false; other exceptions
		// reach the caller.
		try {
			//need to create the directory the file will be deployed to if it doesn't 
			//exist.
			FileIO.createDir(FileUtils.stripPath(deployLocation));
					
			DOMSerializer ds = DOMUtils.getSerializer();
			ds.serialize(file.getDocument(), new File(deployLocation));
			
			return true;
		} catch (IOException ioe) {
			return false;
		}
	}
	
	/**
	 * Updates the content of a xstore document with new content. The default xstore
	 * is used.
	 * 
	 * @param collection The collection the XStore object is from
	 * @param document The XStore object to update
	 * @param newContent The new contents to set the XStore object to
	 * 
	 * @return True if the update was sucessful, false if the update failed
	 */
	public boolean updateDocument(String collection, String document, XDocument newContent) {
		return updateDocument(collection, document, newContent, false);
	}
	
	/**
	 * Updates the content of a xstore document with new content. The default xstore
	 * is used.
	 * 
	 * @param collection The collection the XStore object is from
	 * @param document The XStore object to update
	 * @param newContent The new contents to set the XStore object to
	 * @param createFlag Whether the file should be created if it doesn't exist.
	 * 
	 * @return True if the update was sucessful, false if the update failed
	 */
	public boolean updateDocument(String collection, String document, XDocument newContent, boolean createFlag) {
		return updateDocument(DEFAULT_XSTORE, collection, document, newContent, createFlag);
	}
	
	/**
	 * The cache is not updated, so a later getDocument on this manager for the same key still
	 * returns the earlier content.
	 */
	public boolean updateDocument(String xstore, String collection, String document, XDocument newContent, boolean createFlag) {
		if (createFlag) {
			return xsi.createDocument(xstore, collection, document, requestID, newContent);
		} else {
			return xsi.updateDocument(xstore, collection, document, requestID, newContent);
		}
	}
	
	public XDocument getFMApplication(RequestDetail rd) {
		// The key ignores rd, so the first caller's request decides the content returned for the
		// rest of this manager's life.
		String key = "XDE_Service_FM_application";
		
		if (documentCache.containsKey(key)) {
			return (XDocument)documentCache.get(key);
		} else {
			XDocument file = xde.getFMApplication(rd, requestID);
			file.addNamespace("fm", "http://www.ixteza.com/formmaker");
			documentCache.put(key, file);
			return file;
		}
	}
   
	
	public XDocument getFMConfig(RequestDetail rd) {
		// As with the application, the key ignores rd, so the first request's config is reused for
		// the life of this manager.
		String key = "XDE_Service_FM_config";
		
		if (documentCache.containsKey(key)) {
			return (XDocument)documentCache.get(key);
		} else {
			XDocument file = xde.getFMConfig(rd, requestID);
			file.addNamespace("fm", "http://www.ixteza.com/formmaker");
			documentCache.put(key, file);
			return file;
		}
	}
   	
}
