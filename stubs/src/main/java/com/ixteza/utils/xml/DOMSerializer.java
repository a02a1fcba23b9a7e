/*
 * Stand-in for the utility library's serializer; not the platform's code. Runs on the JDK's
 * identity transformer.
 */
package com.ixteza.utils.xml;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;

/**
 * Writes a DOM as XML text, with or without an XML declaration, pretty printed or as it is.
 */
public class DOMSerializer {

    private boolean xmlDeclaration = true;
    private String lineSeparator = "\n";
    private String indent = "";
    private boolean prettyPrint;

    public void setXmlDeclarationOutput(boolean xmlDeclaration) {
        this.xmlDeclaration = xmlDeclaration;
    }

    public void setLineSeparator(String lineSeparator) {
        this.lineSeparator = lineSeparator;
    }

    public void setIndent(String indent) {
        this.indent = indent;
    }

    public void setPrettyPrint(boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
    }

    public void serialize(Document document, File file) throws IOException {
        transform(document, new StreamResult(file));
    }

    public String serialize(Node node) throws IOException {
        StringWriter out = new StringWriter();
        transform(node, new StreamResult(out));
        return out.toString().replace("\n", lineSeparator);
    }

    private void transform(Node node, StreamResult result) throws IOException {
        if (prettyPrint) {
            // Whitespace already in the input would otherwise come out as blank lines
            node = node.cloneNode(true);
            stripIndentation(node);
        }
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, xmlDeclaration ? "no" : "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, prettyPrint ? "yes" : "no");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(indent.length()));
            DocumentType doctype = node instanceof Document ? ((Document) node).getDoctype() : null;
            if (doctype != null && doctype.getSystemId() != null) {
                transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
                transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
            }
            transformer.transform(new DOMSource(node), result);
        } catch (TransformerException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static void stripIndentation(Node node) {
        Node child = node.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
                node.removeChild(child);
            } else {
                stripIndentation(child);
            }
            child = next;
        }
    }
}
