/*
 * Stand-in for the gateway's plug-in interface; not the platform's code.
 */
package com.ixteza.xgate;

import com.ixteza.utils.xml.XDocument;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Called by the gateway servlet before and after the platform handles each request.
 */
public interface XGatePlugin {

    void processInput(XDocument input, HttpServletRequest request, HttpServletResponse response);

    void processOutput(XDocument output, HttpServletRequest request, HttpServletResponse response);
}
