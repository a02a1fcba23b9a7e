/*
 * Stand-in for the platform's callback; not the platform's code.
 */
package com.ixteza.xplatform;

import com.ixteza.utils.RequestIdentification;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xasset.AssetResourceManager;
import com.ixteza.xlog.XLog;

import java.io.File;

/**
 * What the platform offers an engine: its log, the agent's assets, the cache and the services
 * that other nodes expose.
 */
public class XPlatformCallback {

    private final XLog log = new XLog();
    private final AssetResourceManager assetRM;
    private final CacheManager cacheManager = new CacheManager();
    private final XStoreService xstore;
    private final FormMakerService formMaker;

    /**
     * @param xstoreFolder the folder whose sub-folders are the xstores
     * @param agentHome the agent's folder, which holds its assets
     */
    public XPlatformCallback(File xstoreFolder, File agentHome) {
        assetRM = new AssetResourceManager(agentHome);
        xstore = new XStoreService(xstoreFolder);
        formMaker = new FormMakerService(xstore);
    }

    public XLog getXLog() {
        return log;
    }

    public AssetResourceManager getAssetRM() {
        return assetRM;
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    /**
     * Sends a request to the node's service, which fills the response.
     *
     * @param params the request and the response XDocument
     */
    public void serviceRequest(String nodeId, String action, Object[] params, RequestIdentification requestID) {
        XDocument request = (XDocument) params[0];
        XDocument response = (XDocument) params[1];
        String namespace = request.getRootNode().getNamespaceURI();
        if (XStoreService.NAMESPACE.equals(namespace)) {
            xstore.answer(request, response);
        } else if (FormMakerService.SOAP.equals(namespace)) {
            formMaker.answer(request, response);
        } else {
            throw new XPlatformException("No service answers this request to " + nodeId);
        }
    }
}
