/*
 * Stand-in for the utility library's zip helper; not the platform's code.
 */
package com.ixteza.utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /** Writes the files of the folder tree as a zip, with entry names relative to the folder. */
    public static void createZip(File folder, OutputStream out) throws IOException {
        if (!folder.isDirectory()) {
            throw new IOException("No such folder: " + folder);
        }
        ZipOutputStream zip = new ZipOutputStream(out);
        add(zip, folder, "");
        zip.finish();
        zip.flush();
    }

    private static void add(ZipOutputStream zip, File folder, String prefix) throws IOException {
        for (File child : folder.listFiles()) {
            if (child.isDirectory()) {
                add(zip, child, prefix + child.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + child.getName()));
                Files.copy(child.toPath(), zip);
                zip.closeEntry();
            }
        }
    }
}
