/*
 * Stand-in for the utility library's XML document; not the platform's code. Runs on the JDK's
 * DOM, XPath and XSLT.
 */
package com.ixteza.utils.xml;

import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathFactory;
import com.ixteza.xplatform.XPlatformException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A DOM document with the namespace prefixes its XPath calls use.
 */
public class XDocument {

    private Document document;

    private final XPathFactory prefixes = XPathFactory.newInstance();

    /** An empty document. */
    public XDocument() {
        document = newBuilder().newDocument();
    }

    /** Parses the given XML text. */
    public XDocument(String xml) {
        document = parse(new InputSource(new StringReader(xml)));
    }

    /** Parses the given file. */
    public XDocument(File file) {
        document = parse(new InputSource(file.toURI().toString()));
    }

    /** Wraps a document; any other node becomes the root of a new document; null gives an empty one. */
    public XDocument(Node node) {
        if (node instanceof Document) {
            document = (Document) node;
        } else {
            document = newBuilder().newDocument();
            if (node != null) {
                document.appendChild(document.importNode(node, true));
            }
        }
    }

    private static DocumentBuilder newBuilder() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // A DOCTYPE may name a remote DTD: it is never fetched
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new XPlatformException(e);
        }
    }

    private static Document parse(InputSource source) {
        try {
            DocumentBuilder builder = newBuilder();
            builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
            return builder.parse(source);
        } catch (SAXException | IOException e) {
            throw new XPlatformException(e);
        }
    }

    public void addNamespace(String prefix, String uri) {
        prefixes.addNamespace(prefix, uri);
    }

    public void setNamespaces(Map namespaces) {
        for (Object prefix : namespaces.keySet()) {
            prefixes.addNamespace((String) prefix, (String) namespaces.get(prefix));
        }
    }

    private XPath xpath(String expression) {
        return prefixes.newXPath(expression);
    }

    /** The string value of the first selected node, null when none is selected. */
    public String selectString(String expression) {
        return xpath(expression).selectString(document);
    }

    public Node selectSingleNode(String expression) {
        return xpath(expression).selectSingleNode(document);
    }

    public NodeList selectNodeList(String expression) {
        return xpath(expression).selectNodeList(document);
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    /** The document element, null when the document is empty or unset. */
    public Element getRootNode() {
        return document == null ? null : document.getDocumentElement();
    }

    /** Runs the given stylesheet on this document. */
    public XDocument transform(Templates templates) {
        try {
            DOMResult result = new DOMResult();
            templates.newTransformer().transform(new DOMSource(document), result);
            return new XDocument(result.getNode());
        } catch (TransformerException e) {
            throw new XPlatformException(e);
        }
    }

    /** The XML of this document, without an XML declaration. */
    public String toString() {
        try {
            DOMSerializer serializer = DOMUtils.getSpecificSerializer();
            serializer.setXmlDeclarationOutput(false);
            return serializer.serialize(document);
        } catch (IOException e) {
            throw new XPlatformException(e);
        }
    }
}
