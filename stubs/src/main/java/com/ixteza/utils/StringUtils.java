/*
 * Stand-in for the utility library's string helpers; not the platform's code.
 */
package com.ixteza.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtils {

    public static String escapeXMLCharacters(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    public static String getStackTrace(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /** The text with each character that a file name cannot hold replaced by '_'. */
    public static String escapeForFileName(String text) {
        return text.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
