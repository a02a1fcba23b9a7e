/*
 * Stand-in for the platform's agent callback; not the platform's code.
 */
package com.ixteza.xagent;

import com.ixteza.xplatform.XPlatformCallback;

/**
 * What an engine knows of the agent that runs it: its name, its home folder and the platform.
 */
public class XAgentCallback {

    private final String name;
    private final String home;
    private final XPlatformCallback platform;

    public XAgentCallback(String name, String home, XPlatformCallback platform) {
        this.name = name;
        this.home = home;
        this.platform = platform;
    }

    public String getXAgentName() {
        return name;
    }

    /** The agent's folder. */
    public String getXAgentHome() {
        return home;
    }

    public XPlatformCallback getXPlatformCallback() {
        return platform;
    }
}
