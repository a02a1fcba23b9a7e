/*
 * Stand-in for the utility library's file helpers; not the platform's code.
 */
package com.ixteza.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileIO {

    /** Creates the folder with its parents. */
    public static void createDir(String path) throws IOException {
        Files.createDirectories(new File(path).toPath());
    }

    public static void copyFile(File source, File target) throws IOException {
        if (target.getParentFile() != null) {
            createDir(target.getParent());
        }
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void copyDirectory(String source, String target, boolean overwrite) throws IOException {
        copyDirectory(new File(source), new File(target), overwrite);
    }

    public static void copyDirectory(String source, String target, boolean overwrite, boolean subFolders)
            throws IOException {
        copy(new File(source), new File(target), overwrite, subFolders);
    }

    /**
     * Copies a folder tree into the target folder, or one file to the target file where the
     * source is a file.
     */
    public static void copyDirectory(File source, File target, boolean overwrite) throws IOException {
        copy(source, target, overwrite, true);
    }

    private static void copy(File source, File target, boolean overwrite, boolean subFolders) throws IOException {
        if (!source.exists()) {
            throw new IOException("No such file or folder: " + source);
        }
        if (source.isFile()) {
            if (overwrite || !target.exists()) {
                copyFile(source, target);
            }
            return;
        }
        createDir(target.getPath());
        for (File child : source.listFiles()) {
            if (child.isFile() || subFolders) {
                copy(child, new File(target, child.getName()), overwrite, subFolders);
            }
        }
    }

    /** Deletes a file or a folder with all it holds. */
    public static void recursiveDelete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            recursiveDelete(children[i]);
        }
        file.delete();
    }
}
