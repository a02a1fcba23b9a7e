/*
 * Stand-in for the platform's engine interface; not the platform's code.
 */
package com.ixteza.engine;

import com.ixteza.utils.RequestIdentification;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xagent.XAgentCallback;

/**
 * A custom engine: loaded by class name, initialised with its logicsheet, run once per request
 * and freed when the platform no longer uses it.
 */
public interface Engine {

    void init(XDocument logicsheet, XAgentCallback callback);

    void execute(RequestIdentification requestID, XDocument msg, XDocument response, String action);

    void freeEngine();
}
