/*
 * Stand-in for the utility library's DOM helpers; not the platform's code.
 */
package com.ixteza.utils.xml;

import org.w3c.dom.Node;

public class DOMUtils {

    /** The text of an element, or the value of an attribute. */
    public static String getText(Node node) {
        return node.getTextContent();
    }

    /** Replaces the content of an element, or the value of an attribute, with the text. */
    public static void setText(Node node, String text) {
        node.setTextContent(text);
    }

    /** A serializer that writes an XML declaration and does not indent. */
    public static DOMSerializer getSerializer() {
        return new DOMSerializer();
    }

    /** A new serializer for the caller to configure. */
    public static DOMSerializer getSpecificSerializer() {
        return new DOMSerializer();
    }
}
