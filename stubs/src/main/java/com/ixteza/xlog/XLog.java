/*
 * Stand-in for the platform's log; not the platform's code.
 */
package com.ixteza.xlog;

import java.util.Arrays;

/**
 * Writes one line per message to standard error, for messages at or above the level given by
 * the setting xplatform.log.level (internal, debug, info, warning or error; info by default).
 */
public class XLog {

    private static final String[] LEVELS = { "internal", "debug", "info", "warning", "error" };

    private final int level;

    public XLog() {
        level = Math.max(0, Arrays.asList(LEVELS).indexOf(System.getProperty("xplatform.log.level", "info")));
    }

    public boolean isDebug(String agent) {
        return level <= 1;
    }

    public boolean isInfo(String agent) {
        return level <= 2;
    }

    public void internal(String agent, String key, Object... details) {
        write(0, agent, key, details);
    }

    public void debug(String agent, String key, Object... details) {
        write(1, agent, key, details);
    }

    public void info(String agent, String key, Object... details) {
        write(2, agent, key, details);
    }

    public void warning(String agent, String key, Object... details) {
        write(3, agent, key, details);
    }

    public void error(String agent, String key, Object... details) {
        write(4, agent, key, details);
    }

    private void write(int messageLevel, String agent, String key, Object[] details) {
        if (messageLevel < level) {
            return;
        }
        StringBuffer line = new StringBuffer(LEVELS[messageLevel].toUpperCase());
        line.append(' ').append(agent).append(' ').append(key);
        for (Object detail : details) {
            line.append(' ').append(detail instanceof Object[] ? Arrays.deepToString((Object[]) detail) : detail);
        }
        System.err.println(line);
    }
}
