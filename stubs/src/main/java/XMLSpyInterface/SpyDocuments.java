/*
 * Stand-in for the XMLSpy desktop editor's document list; not XMLSpy's code.
 */
package XMLSpyInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * The documents open in the editor.
 */
public class SpyDocuments {

    private final List<String> files = new ArrayList<String>();

    public synchronized int Count() {
        return files.size();
    }

    public synchronized void OpenFile(String file, boolean show) {
        files.add(file);
        System.out.println("XMLSpy opened " + file);
    }

    synchronized void closeAll() {
        files.clear();
    }
}
