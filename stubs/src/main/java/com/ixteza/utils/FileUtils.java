/*
 * Stand-in for the utility library's path helpers; not the platform's code.
 */
package com.ixteza.utils;

import java.io.File;

public class FileUtils {

    private static int lastSeparator(String path) {
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    }

    /** The name after the last separator. */
    public static String removeDirectory(String path) {
        return path.substring(lastSeparator(path) + 1);
    }

    /** The folder part of the path, empty when it has none. */
    public static String stripPath(String path) {
        int last = lastSeparator(path);
        return last < 0 ? "" : path.substring(0, last);
    }

    public static String removeExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? name : name.substring(0, dot);
    }

    /** The name inside the folder, unless it is already absolute or there is no folder. */
    public static String makeAbsolute(String name, String folder) {
        return new File(name).isAbsolute() || folder.isEmpty() ? name : new File(folder, name).getPath();
    }

    /** The path with each separator turned into this system's. */
    public static String processFileSeparators(String path) {
        return path == null ? null : path.replace('\\', '/').replace('/', File.separatorChar);
    }
}
