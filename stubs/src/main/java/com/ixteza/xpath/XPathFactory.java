/*
 * Stand-in for the utility library's XPath factory; not the platform's code.
 */
package com.ixteza.xpath;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Compiles XPath expressions with the namespace prefixes given to it so far.
 */
public class XPathFactory {

    private final Map<String, String> namespaces = new HashMap<String, String>();

    public static XPathFactory newInstance() {
        return new XPathFactory();
    }

    public void addNamespace(String prefix, String uri) {
        namespaces.put(prefix, uri);
    }

    /** Takes the prefixes declared on the given node. */
    public void setNamespacePrefix(Node node) {
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
            Attr attr = (Attr) attributes.item(i);
            if ("xmlns".equals(attr.getPrefix())) {
                namespaces.put(attr.getLocalName(), attr.getValue());
            }
        }
    }

    public XPath newXPath(String expression) {
        return new XPath(expression, namespaces);
    }
}
