/*
 * Stand-in for the utility library's XPath; not the platform's code. Runs on the JDK's XPath.
 */
package com.ixteza.xpath;

import com.ixteza.xplatform.XPlatformException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A compiled XPath expression, evaluated on a context node.
 */
public class XPath {

    private final XPathExpression expression;

    XPath(String expression, Map<String, String> namespaces) {
        final Map<String, String> prefixes = new HashMap<String, String>(namespaces);
        javax.xml.xpath.XPath xpath = javax.xml.xpath.XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                return prefixes.containsKey(prefix) ? prefixes.get(prefix) : "";
            }

            public String getPrefix(String uri) {
                return null;
            }

            public Iterator<String> getPrefixes(String uri) {
                return null;
            }
        });
        try {
            this.expression = xpath.compile(expression);
        } catch (XPathExpressionException e) {
            throw new XPlatformException("Invalid XPath expression: " + expression);
        }
    }

    /**
     * The string value of the first selected node, null when no node is selected; for an
     * expression that gives a string, number or boolean, that value.
     */
    public String selectString(Node context) {
        if (context == null) {
            return null;
        }
        try {
            NodeList nodes = (NodeList) expression.evaluate(context, XPathConstants.NODESET);
            return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
        } catch (XPathExpressionException notANodeSet) {
            try {
                return expression.evaluate(context);
            } catch (XPathExpressionException e) {
                throw new XPlatformException(e);
            }
        }
    }

    /** The first selected node, null when none. */
    public Node selectSingleNode(Node context) {
        NodeList nodes = selectNodeList(context);
        return nodes.getLength() == 0 ? null : nodes.item(0);
    }

    public NodeList selectNodeList(Node context) {
        if (context == null) {
            return new EmptyNodeList();
        }
        try {
            return (NodeList) expression.evaluate(context, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new XPlatformException(e);
        }
    }

    /** The node list of an empty context. */
    private static class EmptyNodeList implements NodeList {
        public Node item(int index) {
            return null;
        }

        public int getLength() {
            return 0;
        }
    }
}
