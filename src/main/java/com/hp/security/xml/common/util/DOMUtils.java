package com.hp.security.xml.common.util;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Helpers for walking and looking at DOM trees.
 *
 */
public final class DOMUtils {

    /**
     * not instantiable, only the static methods are used
     */
    private DOMUtils() {
    }

    /**
     * creates an iterator over the given node and everything beneath it,
     * in document order, with entity references expanded
     *
     * @param start the node to start with
     * @return the iterator, made by the node's document
     */
    public static NodeIterator createNodeIterator(Node start) {

        Document doc = (start.getNodeType() == Node.DOCUMENT_NODE)
            ? (Document) start : start.getOwnerDocument();

        return ((DocumentTraversal) doc).createNodeIterator(
            start, NodeFilter.SHOW_ALL, null, true);
    }

    /**
     * tells whether a node lies beneath another one, at any depth. An
     * attribute or XPath namespace node lies beneath its owner element.
     *
     * @param parent the node that may hold the other one
     * @param node the node to look for
     * @return true if node lies beneath parent, false for null and for parent itself
     */
    public static boolean isChild(Node parent, Node node) {

        if (parent == null || node == null || parent == node) {
            return false;
        }

        while (node != null) {
            node = (node.getNodeType() == Node.ATTRIBUTE_NODE)
                ? ((Attr) node).getOwnerElement() : node.getParentNode();

            if (node == parent) {
                return true;
            }
        }
        return false;
    }

    /**
     * prints the node's type, name and value to standard output
     *
     * @param node the node to print, may be null
     * @param deep whether the node's subtree is printed too
     */
    public static void dump(Node node, boolean deep) {

        if (node == null) {
            System.out.println("null");
            return;
        }
        System.out.println("type=" + node.getNodeType() + " name=" + node.getNodeName()
                           + " value=" + node.getNodeValue());

        if (deep) {
            NodeList children = node.getChildNodes();

            for (int i = 0; i < children.getLength(); i++) {
                dump(children.item(i), true);
            }
        }
    }
}
