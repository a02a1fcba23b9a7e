/*
 * Stand-in for the platform's xstore service; not the platform's code. The xstores are the
 * sub-folders of one folder, a collection is a folder path below an xstore and a document is a
 * file in it.
 */
package com.ixteza.xplatform;

import com.ixteza.utils.xml.DOMUtils;
import com.ixteza.utils.xml.XDocument;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Answers list, read, update and create requests from the folder of xstores.
 */
public class XStoreService {

    static final String NAMESPACE = "http://www.ixteza.com/xstore";

    private final File root;

    public XStoreService(File root) {
        this.root = root;
    }

    /** The file of a document, which may not exist. */
    File file(String xstore, String collection, String document) {
        return new File(new File(new File(root, xstore), collection), document);
    }

    /** Fills the response with the outcome and the content of the request's query. */
    void answer(XDocument request, XDocument response) {
        request.addNamespace("xstore", NAMESPACE);
        String action = request.selectString("/xstore:xstore/xstore:query/xstore:action");
        String xstore = request.selectString("/xstore:xstore/xstore:query/xstore:xstore_name");
        String collection = request.selectString("/xstore:xstore/xstore:query/xstore:collection_name");
        String document = request.selectString("/xstore:xstore/xstore:query/xstore:document_name");
        Node content = request.selectSingleNode("/xstore:xstore/xstore:content/*");

        XDocument answer = new XDocument("<xstore xmlns=\"" + NAMESPACE + "\"><response><outcome/></response><content/></xstore>");
        Node answerContent = answer.getRootNode().getLastChild();
        boolean success = true;
        if ("list".equals(action)) {
            answerContent.appendChild(list(answer, xstore, collection));
        } else if ("read".equals(action)) {
            File file = file(xstore, collection, document);
            success = file.isFile();
            if (success) {
                answerContent.appendChild(answer.getDocument().importNode(new XDocument(file).getRootNode(), true));
            }
        } else if ("update".equals(action)) {
            success = content != null && write(file(xstore, collection, document), content, true);
        } else if ("create".equals(action)) {
            String newName = request.selectString("/xstore:xstore/xstore:query/xstore:new_document_name");
            success = content != null && write(file(xstore, collection, newName), content, false);
        } else {
            success = false;
        }
        DOMUtils.setText(answer.getRootNode().getFirstChild().getFirstChild(), success ? "success" : "fail");
        response.setDocument(answer.getDocument());
    }

    private Element list(XDocument answer, String xstore, String collection) {
        Element index = answer.getDocument().createElementNS(NAMESPACE, "index");
        if (xstore == null) {
            for (File folder : folders(root)) {
                entry(index, "name", folder.getName()).setAttribute("location", folder.getAbsolutePath());
            }
        } else if (collection == null) {
            listCollections(index, new File(root, xstore), "");
        } else {
            File folder = new File(new File(root, xstore), collection);
            File indexFile = new File(folder, "index.xml");
            XDocument ids = indexFile.isFile() ? new XDocument(indexFile) : new XDocument();
            File[] files = folder.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].isFile() && !files[i].getName().equals("index.xml")) {
                    String id = ids.selectString("/index/entry[@docname = '" + files[i].getName() + "']/@id");
                    entry(index, "id", id == null ? files[i].getName() : id).setAttribute("docname", files[i].getName());
                }
            }
        }
        return index;
    }

    private void listCollections(Element index, File folder, String prefix) {
        for (File child : folders(folder)) {
            entry(index, "name", prefix + child.getName());
            listCollections(index, child, prefix + child.getName() + "/");
        }
    }

    private static File[] folders(File folder) {
        File[] folders = folder.listFiles(File::isDirectory);
        if (folders == null) {
            return new File[0];
        }
        java.util.Arrays.sort(folders);
        return folders;
    }

    private static Element entry(Element index, String attribute, String value) {
        Element entry = index.getOwnerDocument().createElementNS(NAMESPACE, "entry");
        entry.setAttribute(attribute, value);
        index.appendChild(entry);
        return entry;
    }

    /** Writes the content to the file, which must exist for an update and must not for a create. */
    private static boolean write(File file, Node content, boolean update) {
        if (file.isFile() != update) {
            return false;
        }
        try {
            file.getParentFile().mkdirs();
            DOMUtils.getSerializer().serialize(new XDocument(content).getDocument(), file);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
