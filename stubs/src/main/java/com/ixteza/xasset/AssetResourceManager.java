/*
 * Stand-in for the platform's asset manager; not the platform's code.
 */
package com.ixteza.xasset;

import com.ixteza.xplatform.XPlatformException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * Serves the files of the agent's home: a stylesheet is compiled once and its Templates cached.
 */
public class AssetResourceManager {

    private final File home;

    private final Map<String, Object> cache = new HashMap<String, Object>();

    public AssetResourceManager(File home) {
        this.home = home;
    }

    /** The asset of that name: Templates for an .xsl, else the File; null when there is no such file. */
    public synchronized Object getCachedAsset(String name) {
        File file = new File(home, name);
        if (!file.isFile()) {
            return null;
        }
        if (!cache.containsKey(name)) {
            try {
                cache.put(name, name.endsWith(".xsl")
                        ? TransformerFactory.newInstance().newTemplates(new StreamSource(file)) : file);
            } catch (TransformerConfigurationException e) {
                throw new XPlatformException(e);
            }
        }
        return cache.get(name);
    }
}
